/*
 * Creates a new PumpkinVideoControl bound to the given Context on each call.
 */
package com.android.video;

import android.content.Context;

public class PumpkinVideoFactory {
    public VideoController createController(Context context) {
        return new PumpkinVideoControl(context);
    }
}
