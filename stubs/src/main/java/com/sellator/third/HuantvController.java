// Stand-in for the Huan TV vendor SDK (com.sellator.third.HuantvController) that drives the
// tv.huan.broadbandbox live app. The SDK is not served by any registry; this plain stand-in has
// only the members the app calls and reaches no Huan service, so every request reports failure.
package com.sellator.third;

import android.content.Context;

public class HuantvController {
    private static HuantvController instance;

    public static HuantvController getInstance(Context context) {
        if (instance == null) {
            instance = new HuantvController();
        }
        return instance;
    }

    public boolean openLive(String changeType, String arg) {
        return false;
    }
}
