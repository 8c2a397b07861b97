package com.sellator.quavador.analyze.video;

import android.content.Context;

/**
 * Creates one QuavaDorVideo handler. The controller uses only the Context variant.
 */
public abstract interface VideoFactory {

	public abstract QuavaDorVideo createVideo();

	public abstract QuavaDorVideo createVideo(Context context);
}
