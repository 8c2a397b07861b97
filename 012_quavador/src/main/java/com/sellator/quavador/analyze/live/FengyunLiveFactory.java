/*
 * Supplies FengyunLive instances, with or without a Context, through the LiveFactory interface.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;

public class FengyunLiveFactory implements LiveFactory {

	@Override
	public QuavaDorLive createLive() {
		return new FengyunLive();
	}

	@Override
	public QuavaDorLive createLive(Context context) {
		return new FengyunLive(context);
	}

}
