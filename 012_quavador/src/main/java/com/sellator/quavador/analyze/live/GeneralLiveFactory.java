/*
 * Supplies GeneralLive instances, with or without a Context, through the LiveFactory interface.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;

public class GeneralLiveFactory implements LiveFactory {

	@Override
	public QuavaDorLive createLive() {
		return new GeneralLive();
	}

	@Override
	public QuavaDorLive createLive(Context context) {
		return new GeneralLive(context);
	}
}
