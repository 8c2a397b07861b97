/*
 * Launch helpers: one sends the device to the home screen and then reports the home action to a
 * behavior service, and the other probes a URL and treats status 100 to 399 as reachable.
 */
package com.android.ktv;

import android.content.Context;

import com.sellator.quavador.base.BaseUtils;

import java.net.HttpURLConnection;
import java.net.URL;

public abstract class LaunchUtils {

    public static void goHome(Context context) {
        BaseUtils.baseLaunchHome(context);
        BaseUtils.sendHomeActionToBehaviorService(context);
    }

    public static boolean isUrlReachable(String urlString, int timeoutMs) {
        boolean result = false;
        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            try {
                // Connect errors return false immediately; errors while reading the status code
                // are caught below, so any failure yields false.
                connection.connect();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            int code = connection.getResponseCode();
            result = code >= 100 && code < 400;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
