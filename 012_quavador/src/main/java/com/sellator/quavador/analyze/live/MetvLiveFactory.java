/*
 * Creates MetvLive instances for the LiveFactory interface, with or without a Context.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;

public class MetvLiveFactory implements LiveFactory {
    @Override
    public QuavaDorLive createLive() {
        return new MetvLive();
    }

    @Override
    public QuavaDorLive createLive(Context context) {
        return new MetvLive(context);
    }
}
