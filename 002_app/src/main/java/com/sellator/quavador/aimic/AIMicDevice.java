package com.sellator.quavador.aimic;

import android.content.Context;

import com.sellator.quavador.superuser.SettingInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;

/**
 * The AI (smart) mic as a wake-up audio source: available when the user enabled it, the same
 * setting that makes AsrRecogService read AIMicInputStream in wake-up mode.
 */
public class AIMicDevice {
    private static AIMicDevice instance;
    private final Context context;

    private AIMicDevice(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AIMicDevice getInstance(Context context) {
        if (instance == null) {
            instance = new AIMicDevice(context);
        }
        return instance;
    }

    public boolean isAvailable() {
        return new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName()).load(context, "enableSmartMic", false);
    }
}
