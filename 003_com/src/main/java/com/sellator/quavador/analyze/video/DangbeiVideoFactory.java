/*
 * Supplies DangbeiVideo instances through VideoFactory, either with no Context or bound to the
 * Context passed in.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;

public class DangbeiVideoFactory implements VideoFactory {
    @Override
    public QuavaDorVideo createVideo() {
        return new DangbeiVideo();
    }

    @Override
    public QuavaDorVideo createVideo(Context context) {
        return new DangbeiVideo(context);
    }
}
