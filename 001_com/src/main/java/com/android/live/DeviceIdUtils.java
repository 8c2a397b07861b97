package com.android.live;

import android.content.Context;
import android.provider.Settings;

/**
 * @ClassName DeviceIdUtils
 * @Description 设备ID工具
 */
public abstract class DeviceIdUtils {
    /**
     * 获取Android ID
     * @param context 上下文
     * @return Android ID字符串
     */
    public static String getAndroidId(Context context) {
        return Settings.System.getString(context.getContentResolver(), "android_id");
    }
}
