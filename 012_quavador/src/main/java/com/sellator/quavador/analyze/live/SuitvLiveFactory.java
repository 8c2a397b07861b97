/*
 * Supplies SuitvLive instances; only the Context overload gives one whose context-dependent
 * methods work.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;

public class SuitvLiveFactory implements LiveFactory {
    @Override
    public QuavaDorLive createLive() {
        return new SuitvLive();
    }

    @Override
    public QuavaDorLive createLive(Context c) {
        return new SuitvLive(c);
    }
}
