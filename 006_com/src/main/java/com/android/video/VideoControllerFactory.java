/*
 * Builds a new XiaodianshiVideoController from the given context on every call.
 */
package com.android.video;

import android.content.Context;

public class VideoControllerFactory {
    public VideoController createController(Context context) {
        return new XiaodianshiVideoController(context);
    }
}
