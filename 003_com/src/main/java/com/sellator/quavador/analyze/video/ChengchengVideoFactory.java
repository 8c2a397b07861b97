/*
 * Builds ChengchengVideo instances; only the Context overload gives one that can act on commands.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;

public class ChengchengVideoFactory implements VideoFactory {

    @Override
    public QuavaDorVideo createVideo() {
        return new ChengchengVideo();
    }

    @Override
    public QuavaDorVideo createVideo(Context context) {
        return new ChengchengVideo(context);
    }
}
