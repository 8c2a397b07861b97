/*
 * Builds a controller for the fixed movie player package, bound to the given context.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;

public class YingnnVideoFactory {
	public VideoController create(Context ctx) {
		return new YingnnVideoController(ctx);
	}
}
