/*
 * Supplies a new IqiyiVideoHandler, bound to the given context, as a VideoController.
 */
package com.android.video;

import android.content.Context;

public class IqiyiVideoFactory {
    public VideoController createHandler(Context context) {
        return new IqiyiVideoHandler(context);
    }
}
