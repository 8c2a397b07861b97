/*
 * Creates DSJLive instances for LiveFactory callers; the no-argument variant leaves its context
 * null.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;

public class DSJLiveFactory implements LiveFactory {

    @Override
    public QuavaDorLive createLive() {
        return new DSJLive();
    }

    @Override
    public QuavaDorLive createLive(Context context) {
        return new DSJLive(context);
    }
}
