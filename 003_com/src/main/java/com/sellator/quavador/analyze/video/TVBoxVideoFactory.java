/*
 * Builds TVBoxVideo objects for VideoFactory; both forms preset com.ella.tvbox, but only the
 * Context form can search.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;

public class TVBoxVideoFactory implements VideoFactory {

    public QuavaDorVideo createVideo() {
        return new TVBoxVideo();
    }

    public QuavaDorVideo createVideo(Context context) {
        return new TVBoxVideo(context);
    }
}
