/*
 * Creates a new JushitingVideoController bound to the given context on each create call.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;

public class JushitingVideoFactory {
    public JushitingVideoFactory() {
    }

    public VideoController create(Context context) {
        return new JushitingVideoController(context);
    }
}
