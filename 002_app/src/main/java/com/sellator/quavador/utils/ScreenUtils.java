/*
 * Rewrites the context's DisplayMetrics in place so that later dp conversions through those
 * Resources use shorter side / 1080 in portrait or longer side / 1920 otherwise, and reports the
 * matching scale factor.
 */
package com.sellator.quavador.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.sellator.quavador.log.MyLog;

public class ScreenUtils {

	public static boolean isRTL;

	private static void applyDensity(Context context, boolean land) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int target = land ? Math.max(metrics.widthPixels, metrics.heightPixels)
				: Math.min(metrics.widthPixels, metrics.heightPixels);
		int base = land ? 1920 : 1080;
		// Example: portrait 720 x 1280 gives 720 / 1080 = 0.667 and densityDpi 106; landscape 2560
		// x 1440 gives 2560 / 1920 = 1.333 and densityDpi 213.
		float scale = target / (float) base;
		metrics.density = scale;
		metrics.scaledDensity = metrics.density;
		metrics.densityDpi = (int) (160 * metrics.density);
	}

	public static float getScaledDensity(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Always uses the longer side against 1920 whatever the orientation, so it matches only
		// the landscape branch of applyDensity.
		int target = Math.max(metrics.widthPixels, metrics.heightPixels);
		int base = 1920;
		float scale = target / (float) base;
		MyLog.d("ScreenUtils", "scaleDensity " + scale);
		return scale;
	}

	public static void setCustomDensity(Context context) {
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			applyDensity(context, false);
		} else {
			applyDensity(context, true);
		}
	}


}
