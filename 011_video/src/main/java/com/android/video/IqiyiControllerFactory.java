/*
 * Creates a voice-command controller for one video app, bound to the given context.
 */
package com.android.video;

import android.content.Context;

public class IqiyiControllerFactory {
    public VideoController createController(Context context) {
	return new IqiyiVideoController(context);
    }
}
