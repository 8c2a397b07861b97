/*
 * Creates OpenLive handlers; only the Context overload gives one that can launch apps or read
 * channel files.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;

public class OpenLiveFactory implements LiveFactory {
    @Override
    public QuavaDorLive createLive() {
        return new OpenLive();
    }

    @Override
    public QuavaDorLive createLive(Context context) {
        return new OpenLive(context);
    }
}
