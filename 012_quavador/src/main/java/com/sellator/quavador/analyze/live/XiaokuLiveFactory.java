/*
 * Builds XiaokuLive controllers; only the Context overload sets the context that the channel
 * commands use.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;

/**
 * 
 * 秒看电视直播 工厂类
 * 
 * 
 */
public class XiaokuLiveFactory implements LiveFactory {

	@Override
	public QuavaDorLive createLive() {
		return new XiaokuLive();
	}

	@Override
	public QuavaDorLive createLive(Context context) {
		return new XiaokuLive(context);
	}
}
