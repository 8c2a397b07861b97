/*
 * Supplies TencentVideo instances through VideoFactory; the no-argument variant leaves the
 * instance without a Context.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;

public class TencentVideoFactory implements VideoFactory {
    @Override
    public QuavaDorVideo createVideo() {
        return new TencentVideo();
    }

    @Override
    public QuavaDorVideo createVideo(Context context) {
        return new TencentVideo(context);
    }
}
