/*
 * Creates a new TvbVideoController bound to the given Context on each call.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;

public class TvbVideoControllerFactory {
    public VideoController createController(Context context) {
        return new TvbVideoController(context);
    }
}
