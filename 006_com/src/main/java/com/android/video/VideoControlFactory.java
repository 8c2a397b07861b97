/*
 * Always returns a new TencentVideoControl bound to the given context.
 */
package com.android.video;

import android.content.Context;

public class VideoControlFactory {
    public VideoAppBase createController(Context context) {
        return new TencentVideoControl(context);
    }
}
