/*
 * Creates HdpLive handlers for the LiveFactory interface, either with no context or bound to the
 * given Android context.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;

public class HdpLiveFactory implements LiveFactory {
    public HdpLiveFactory(){

    }

    @Override
    public QuavaDorLive createLive(){
        return new HdpLive();
    }
    @Override
    public QuavaDorLive createLive(Context context){
        return new HdpLive(context);
    }
}
