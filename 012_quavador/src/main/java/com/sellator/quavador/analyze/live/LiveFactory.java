package com.sellator.quavador.analyze.live;

import android.content.Context;

/**
 * Builds one QuavaDorLive handler. The controller only calls the Context variant.
 */
public interface LiveFactory {
    QuavaDorLive createLive();
    QuavaDorLive createLive(Context context);
}
