package com.quavador;

import android.content.Context;
import android.text.TextUtils;

/**
 * Stand-in for the AISpeech DUILite SDK's entry: c() the core version, f() whether the SDK is
 * authorised, e() authorises it with the app's keys and reports through a_2. There is no AISpeech
 * auth server on this machine: the stand-in authorises when all four keys are set.
 */
public class c_2 {
    private static boolean authorized;

    public interface a_2 {
        void a(String error, String message);

        void b();
    }

    public static String c() {
        return "stand-in";
    }

    public static boolean f(Context context) {
        return authorized;
    }

    public static void e(Context context, b_2 config, a_2 callback) {
        authorized = !TextUtils.isEmpty(config.apiKey) && !TextUtils.isEmpty(config.productId)
                && !TextUtils.isEmpty(config.productKey) && !TextUtils.isEmpty(config.productSecret);
        if (authorized) {
            callback.b();
        } else {
            callback.a("070603", "keys missing");
        }
    }
}
