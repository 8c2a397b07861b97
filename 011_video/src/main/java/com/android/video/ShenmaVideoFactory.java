/*
 * Creates a new ShenmaVideoControl bound to the given Context on each call.
 */
package com.android.video;

import android.content.Context;

public class ShenmaVideoFactory {
    public VideoController createController(Context context) {
        return new ShenmaVideoControl(context);
    }
}
