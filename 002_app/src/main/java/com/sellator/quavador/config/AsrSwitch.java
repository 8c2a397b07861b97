package com.sellator.quavador.config;

import android.content.Context;

import com.sellator.quavador.superuser.SettingInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;

/**
 * Vendor speech keys given to the device ("appid|key|secret") and their notice, kept in the settings. Empty when
 * none was given, and the engines then use their built-in keys.
 */
public class AsrSwitch {
    private static AsrSwitch instance;
    private final Context context;

    private AsrSwitch(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AsrSwitch getInstance(Context context) {
        if (instance == null) {
            instance = new AsrSwitch(context);
        }
        return instance;
    }

    public String getTtsKeys() {
        return new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName()).load(context, "ttsKeys", "");
    }

    /** The notice given with the keys, shown on the Baidu overlay; null when there is none. */
    public Notice getNotice() {
        String msg = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName()).load(context, "asrNotice", "");
        if (msg.isEmpty()) {
            return null;
        }
        Notice notice = new Notice();
        notice.msg = msg;
        return notice;
    }

    public String getRemoteKey() {
        return new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName()).load(context, "remoteKey", "");
    }
}
