/*
 * Creates JerryLive instances for LiveFactory; only the Context overload gives a usable Context.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;

public class JerryLiveFactory implements LiveFactory {
    @Override
    public QuavaDorLive createLive() {
        return new JerryLive();
    }

    @Override
    public QuavaDorLive createLive(Context context) {
        return new JerryLive(context);
    }
}
