/*
 * Returns a new controller for the default package on each call, typed as VideoController.
 */
package com.android.video;

import android.content.Context;

public class CibnVideoFactory {
    public VideoController createController(Context context) {
        return new CibnVideoController(context);
    }
}
