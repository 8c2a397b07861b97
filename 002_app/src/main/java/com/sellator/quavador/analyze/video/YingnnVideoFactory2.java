/*
 * Creates a new YingnnVideoController2 bound to the given context on each create call.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;

public class YingnnVideoFactory2 {
    public YingnnVideoFactory2() {
    }

    public VideoController create(Context context) {
        return new YingnnVideoController2(context);
    }
}
