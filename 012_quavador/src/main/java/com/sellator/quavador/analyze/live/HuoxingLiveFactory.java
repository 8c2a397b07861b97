/*
 * Creates HuoxingLive handlers for the LiveFactory interface, either with no context or bound to
 * the given Android context.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;

public class HuoxingLiveFactory implements LiveFactory {
    public HuoxingLiveFactory(){

    }

    @Override
    public QuavaDorLive createLive(){
        return new HuoxingLive();
    }
    @Override
    public QuavaDorLive createLive(Context context){
        return new HuoxingLive(context);
    }
}
