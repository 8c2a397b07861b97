/*
 * Returns a device identifier that is computed once and then cached under the "uuid" preference
 * key, so later calls return the stored value. The first call tries the telephony device ID, then
 * the SIM serial number, and finally a random UUID, storing whichever it obtains first. Each
 * telephony call has its own catch, so a refused or failing call falls through to the next source
 * instead of ending the method.
 */
package com.android.live;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

/**
 * @ClassName DeviceUuidUtils
 * @Description 设备UUID工具
 */
public abstract class DeviceUuidUtils {
    /**
     * 获取设备唯一标识
     * @return 设备UUID字符串
     */
    public static String getDeviceUuid() {
        // 从偏好设置中获取已存储的UUID
        String storedUuid = PrefsHelper.getString("uuid", "");
        
        // Once any value is stored, including a random UUID, it is reused as long as the
        // preference survives.
        if (!TextUtils.isEmpty(storedUuid)) {
            return storedUuid;
        }

        Context context = LiveConfig2.getContext();
        StringBuilder sb = new StringBuilder();

        try {
            // Without a context the telephony sources are skipped and a random UUID is used.
            if (context != null) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService("phone");
                
                // 尝试获取设备ID
                try {
                    String deviceId = tm.getDeviceId();
                    if (!TextUtils.isEmpty(deviceId)) {
                        sb.append(deviceId);
                        DebugLog.debugLog("getDeviceId : ", sb.toString());
                        PrefsHelper.putString("uuid", sb.toString());
                        return sb.toString();
                    }
                } catch (Exception e) {
                    DebugLog.debugLog("DeviceUUID", e.getMessage());
                }
                
                // 尝试获取SIM卡序列号
                try {
                    String simSerial = tm.getSimSerialNumber();
                    if (!TextUtils.isEmpty(simSerial)) {
                        sb.append(simSerial);
                        DebugLog.debugLog("getDeviceId : ", sb.toString());
                        PrefsHelper.putString("uuid", sb.toString());
                        return sb.toString();
                    }
                } catch (Exception e) {
                    DebugLog.debugLog("DeviceUUID", e.getMessage());
                }
            }
            
            // 使用随机生成的UUID
            String wifiMac = generateRandomUuid();
            // The random UUID string is never empty, so this branch normally returns.
            if (!TextUtils.isEmpty(wifiMac)) {
                sb.append(wifiMac);
                DebugLog.debugLog("getDeviceId : ", sb.toString());
                PrefsHelper.putString("uuid", sb.toString());
                return sb.toString();
            }
        } catch (Exception e) {
            // 如果获取失败，使用随机生成的UUID
            sb.append(generateRandomUuid());
        }

        // Reached after the outer catch, which has appended a fresh random UUID; that value is
        // stored like the others.
        DebugLog.debugLog("getDeviceId : ", sb.toString());
        PrefsHelper.putString("uuid", sb.toString());
        return sb.toString();
    }
    
    /**
     * 生成随机UUID
     * @return UUID字符串
     */
    private static String generateRandomUuid() {
        return UUID.randomUUID().toString();
    }
}
