/*
 * Builds OpenVideo objects for VideoFactory; the no-argument form leaves the Context null, so its
 * voice commands return false.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;

public class OpenVideoFactory implements VideoFactory {

    public QuavaDorVideo createVideo() {
        return new OpenVideo();
    }

    public QuavaDorVideo createVideo(Context context) {
        return new OpenVideo(context);
    }
}
