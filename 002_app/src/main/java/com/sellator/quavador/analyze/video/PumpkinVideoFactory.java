/*
 * Creates a PumpkinVideoHandler for the given context and returns it as a VideoController.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;

public class PumpkinVideoFactory {
    public VideoController create(Context context) {
        return new PumpkinVideoHandler(context);
    }
}
