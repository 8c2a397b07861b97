/*
 * Creates a ShenmaVideoHandler for the given context and returns it as a VideoController.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;

public class ShenmaVideoFactory {
    public VideoController create(Context context) {
        return new ShenmaVideoHandler(context);
    }
}
