/*
 * Every call builds and returns a new XiaokuLiveHandler for the given context.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;

public class LiveHandlerFactory {

    public BaseLiveAnalyse createLiveHandler(Context context) {
        BaseLiveAnalyse handler;
        handler = new XiaokuLiveHandler(context);
        return handler;
    }
}
