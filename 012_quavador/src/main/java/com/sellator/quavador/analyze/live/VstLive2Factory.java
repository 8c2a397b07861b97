/*
 * Supplies VstLive2 objects through LiveFactory, and only the Context overload gives them a
 * context.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;

public class VstLive2Factory implements LiveFactory {
    @Override
    public QuavaDorLive createLive() {
        return new VstLive2();
    }

    @Override
    public QuavaDorLive createLive(Context cxt) {
        return new VstLive2(cxt);
    }
}
