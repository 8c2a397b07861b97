/*
 * Builds a device ID by hashing brand, model, MAC, Android ID and a fixed suffix with MD5, and
 * stores it in a file named by the MD5 of the package name. A stored ID is reused until the file
 * is empty.
 */
package com.android.live;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;

public abstract class DeviceIdUtil {

    public static String cachedDeviceId;

    public static String buildDeviceId(Context context) {
        String mac = DeviceMacUtils.getDeviceMac(context);
        String deviceInfo = Build.BRAND + Build.MODEL + mac + FileHelper.getAndroidId(context) + "SDKO";
        return Md5Utils.stringMd5(deviceInfo);
    }

    public static String getDeviceId(Context context) {

        // The static cache is filled only when a new ID is generated. An ID read back from the
        // file is returned without caching it, so later calls read the file again.
        if (!TextUtils.isEmpty(cachedDeviceId)) {
            return cachedDeviceId;
        }

        String pack = context.getPackageName();
        String md5 = Md5Utils.stringMd5(pack);
        File file = new File(FileHelper.getHonorDir(context), md5);
        String oldId = FileHelper.readFile(file);
        if (TextUtils.isEmpty(oldId)) {
            String newId = buildDeviceId(context);
            oldId = newId;
            cachedDeviceId = oldId;
            FileHelper.writeFile(file, newId);
        }
        return oldId;
    }
}
