package com.android.live;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class PrefsHelper {
    private static String prefsName = "lsapdata";
    private static SharedPreferences prefs;

    private static SharedPreferences getPrefs() {
        if (prefs == null && LiveConfig2.getContext() != null) {
            prefs = LiveConfig2.getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public static int getInt(String key, int defValue) {
        getPrefs();
        return prefs == null ? defValue : prefs.getInt(key, defValue);
    }

    public static void putString(String key, String defValue) {
        getPrefs();
        if (prefs == null) return;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, defValue);
        editor.commit();
    }

    public static String getString(String key, String defValue) {
        getPrefs();
        return prefs == null ? defValue : prefs.getString(key, defValue);
    }

    public static void removeKey(String key) {
        getPrefs();
        if (prefs == null) return;

        SharedPreferences.Editor editor = getPrefs().edit();
        editor.remove(key);
        editor.commit();
    }

    public static void putBoolean(String key, Boolean defValue) {
        getPrefs();
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(key, defValue);
        editor.commit();
    }

    public static void putInt(String key, Integer defValue)  {
        getPrefs();
        if (prefs == null) return;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(key, defValue);
        editor.commit();

    }

    public static boolean getBoolean(String key, boolean defValue) {
        getPrefs();
        return prefs == null ? defValue : prefs.getBoolean(key, defValue);
    }
}
