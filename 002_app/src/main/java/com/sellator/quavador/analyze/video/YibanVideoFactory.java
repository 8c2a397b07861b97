/*
 * Each call builds a new YibanVideoApp for the context, typed as VideoController.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;

public class YibanVideoFactory {

	public VideoController createVideoApp(Context context) {
		return new YibanVideoApp(context);
	}
}
