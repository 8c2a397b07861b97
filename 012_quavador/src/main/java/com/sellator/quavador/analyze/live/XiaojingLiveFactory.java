/*
 * Creates XiaojingLive instances; only the Context overload yields one able to launch the app or
 * send player commands.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;

public class XiaojingLiveFactory implements LiveFactory {

    @Override
    public QuavaDorLive createLive() {
        return new XiaojingLive();
    }


    @Override
    public QuavaDorLive createLive(Context context) {
        return new XiaojingLive(context);
    }
}
