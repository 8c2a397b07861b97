package com.android.live;

import android.util.Log;

/**
 * Writes at error level under the OkHttp tag, only while enabled is true; it defaults to false.
 */
public abstract class OkHttpLogger {
    private static boolean enabled;

    public static void log(String message) {
        if (enabled) {
            Log.e("OkHttp", message);
        }
    }
}
