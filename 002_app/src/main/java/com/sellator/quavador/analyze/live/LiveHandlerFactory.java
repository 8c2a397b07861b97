package com.sellator.quavador.analyze.live;

import android.content.Context;

public class LiveHandlerFactory {

    /**
     * Always builds a new XiaokuLiveHandler; no other handler is chosen here.
     */
    public LiveChannelHandler createLiveHandler(Context context) {
        LiveChannelHandler handler;
        handler = new XiaokuLiveHandler(context);
        return handler;
    }
}
