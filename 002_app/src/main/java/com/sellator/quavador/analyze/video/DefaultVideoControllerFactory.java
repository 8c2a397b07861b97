/*
 * Returns a new SohuVideoHandler, typed as a VideoController, for the given Context.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;

public class DefaultVideoControllerFactory {
    public VideoController createController(Context context) {
        return new SohuVideoHandler(context);
    }
}
