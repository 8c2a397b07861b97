/*
 * Creates KkSunLive instances for LiveFactory; only the Context overload gives a usable Context.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;

public class KkSunLiveFactory implements LiveFactory {

    @Override
    public QuavaDorLive createLive() {
        return new KkSunLive();
    }

    @Override
    public QuavaDorLive createLive(Context context) {
        return new KkSunLive(context);
    }
}
