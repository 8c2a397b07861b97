/*
 * Builds LingxiLive objects; the Context form is needed, since the bare instance has a null
 * context that lookups dereference.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;

public class LingxiLiveFactory implements LiveFactory {

    @Override
    public QuavaDorLive createLive() {
        return new LingxiLive();
    }

    @Override
    public QuavaDorLive createLive(Context context) {
        return new LingxiLive(context);
    }
}
