/*
 * Supplies LetvVideo instances through VideoFactory; only the Context overload gives the video a
 * Context for launching and searching.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;

public class LetvVideoFactory implements VideoFactory {
    @Override
    public QuavaDorVideo createVideo() {
        return new LetvVideo();
    }

    @Override
    public QuavaDorVideo createVideo(Context context) {
        return new LetvVideo(context);
    }
}
