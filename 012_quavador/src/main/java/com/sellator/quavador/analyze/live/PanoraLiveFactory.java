/*
 * Creates PanoraLive handlers; only the Context overload yields one that can launch the app or
 * read channels.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;

public class PanoraLiveFactory implements LiveFactory {
    @Override
    public QuavaDorLive createLive() {
        return new PanoraLive();
    }

    @Override
    public QuavaDorLive createLive(Context context) {
        return new PanoraLive(context);
    }
}
