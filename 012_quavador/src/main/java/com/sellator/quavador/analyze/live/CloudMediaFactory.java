/*
 * Creates CloudMediaLive instances and passes the Context through when one is given; both paths
 * start that object's background config refresh.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;

public class CloudMediaFactory implements LiveFactory {
    @Override
    public QuavaDorLive createLive() {
        return new CloudMediaLive();
    }

    @Override
    public QuavaDorLive createLive(Context context) {
        return new CloudMediaLive(context);
    }
}
