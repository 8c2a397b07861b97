/*
 * Builds YuansuLive controllers; only the Context overload sets the context that the channel
 * commands use.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;

/**
 * 
 * YuansuLive 工厂类
 * 
 * 
 */
public class YuansuLiveFactory implements LiveFactory {

	@Override
	public QuavaDorLive createLive() {
		return new YuansuLive();
	}

	@Override
	public QuavaDorLive createLive(Context context) {
		return new YuansuLive(context);
	}
}
