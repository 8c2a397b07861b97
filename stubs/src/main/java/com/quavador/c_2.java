package com.quavador;

import android.content.Context;

/**
 * Stand-in for the AISpeech DUILite SDK's entry: c() the core version, f() whether the SDK is
 * authorised, e() asks for authorisation with the app's keys and reports through a_2. The SDK's
 * authorisation is its maker's licence server, which can't be had here: like every licence
 * stand-in it always refuses.
 */
public class c_2 {

    public interface a_2 {
        void a(String error, String message);

        void b();
    }

    public static String c() {
        return "stand-in";
    }

    public static boolean f(Context context) {
        return false;
    }

    public static void e(Context context, b_2 config, a_2 callback) {
        callback.a("070603", "authorisation refused");
    }
}
