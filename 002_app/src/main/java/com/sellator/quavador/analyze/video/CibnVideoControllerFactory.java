/*
 * Creates a new CibnVideoController bound to the given Context on each call.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;

public class CibnVideoControllerFactory {
    public VideoController createController(Context context) {
        return new CibnVideoController(context);
    }
}
