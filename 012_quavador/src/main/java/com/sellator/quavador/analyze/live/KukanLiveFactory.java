/*
 * Supplies KukanLive instances; only the Context variant gives them the context their lookups and
 * launches read.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;

public class KukanLiveFactory implements LiveFactory {

    @Override
    public QuavaDorLive createLive() {
        return new KukanLive();
    }

    @Override
    public QuavaDorLive createLive(Context context) {
        return new KukanLive(context);
    }

}
