/*
 * Supplies VstLive objects through LiveFactory, and only the Context overload gives them a
 * context.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;

public class VstLiveFactory implements LiveFactory {
    @Override
    public QuavaDorLive createLive() {
        return new VstLive();
    }

    @Override
    public QuavaDorLive createLive(Context cxt) {
        return new VstLive(cxt);
    }
}
