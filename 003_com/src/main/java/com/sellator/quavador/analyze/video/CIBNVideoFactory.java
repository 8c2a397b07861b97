/*
 * Builds CIBNVideo instances; only the Context overload gives one that can act on commands.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;

public class CIBNVideoFactory implements VideoFactory {

    @Override
    public QuavaDorVideo createVideo() {
        return new CIBNVideo();
    }

    @Override
    public QuavaDorVideo createVideo(Context context) {
        return new CIBNVideo(context);
    }
}
