/*
 * Each call builds a new IqiyiVideoApp for the context, typed as VideoController.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;

public class IqiyiVideoFactory2 {

	public VideoController createVideoApp(Context context) {
		return new IqiyiVideoApp(context);
	}
}
