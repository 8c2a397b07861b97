/*
 * Supplies XiaodianshiVideo handlers; the controller calls the Context variant and maps the result
 * to one package.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;

public class XiaodianshiFactory implements VideoFactory {

	public QuavaDorVideo createVideo() {
		return new XiaodianshiVideo();
	}

	public QuavaDorVideo createVideo(Context context) {
		return new XiaodianshiVideo(context);
	}
}
