/*
 * Builds MiaokanLive handlers for the LiveFactory interface, with or without an Android Context.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;

public class MiaokanLiveFactory implements LiveFactory {
    @Override
    public QuavaDorLive createLive() {
        return new MiaokanLive();
    }

    @Override
    public QuavaDorLive createLive(Context context) {
        return new MiaokanLive(context);
    }
}
