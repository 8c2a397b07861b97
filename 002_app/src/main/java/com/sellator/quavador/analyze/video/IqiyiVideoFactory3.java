/*
 * Builds a controller for the fixed tablet video package, bound to the given context.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;

public class IqiyiVideoFactory3 {
	public VideoController create(Context ctx) {
		return new IqiyiVideoController(ctx);
	}
}
