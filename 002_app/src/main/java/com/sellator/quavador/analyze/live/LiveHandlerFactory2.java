/*
 * Builds the live-TV handler, always a JwLiveHandler bound to the given context.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;

public class LiveHandlerFactory2 {

    public BaseLiveAnalyse createHandler(Context context) {
        return new JwLiveHandler(context);
    }
}
