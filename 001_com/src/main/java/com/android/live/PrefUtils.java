/*
 * Reads and writes integer settings in one shared-preferences file whose name is an MD5 hash of a
 * fixed string.
 */
package com.android.live;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class PrefUtils {

    /** 应用记录文件名 */
    public static final String PREF_NAME = Md5Utils.stringMd5("share_date_core");

    /** 获取整型偏好设置项 */
    public synchronized static int getIntPref(Context context, String key, int defaultValue) {
        // Both methods synchronize on the class and open the file with MODE_MULTI_PROCESS, which
        // asks the platform to reload it when another process has changed it.
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);
        return sp.getInt(key, defaultValue);
    }

    /** 保存整型偏好设置项 */
    public synchronized static void putIntPref(Context context, String key, int value) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        // apply() updates memory at once but writes to disk in the background, so a read right
        // after put sees the new value.
        editor.apply();
    }
}
