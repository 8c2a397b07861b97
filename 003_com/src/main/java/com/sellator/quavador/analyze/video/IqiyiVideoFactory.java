/*
 * Supplies IqiyiVideo instances through VideoFactory; only the Context overload gives the video a
 * Context for launching and searching.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;

public class IqiyiVideoFactory implements VideoFactory {
    @Override
    public QuavaDorVideo createVideo() {
        return new IqiyiVideo();
    }

    @Override
    public QuavaDorVideo createVideo(Context context) {
        return new IqiyiVideo(context);
    }
}
