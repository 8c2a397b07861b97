/*
 * Supplies a new YibanVideoHandler, bound to the given context, as a VideoController.
 */
package com.android.video;

import android.content.Context;

public class YibanVideoFactory {
    public VideoController createHandler(Context context) {
        return new YibanVideoHandler(context);
    }
}
