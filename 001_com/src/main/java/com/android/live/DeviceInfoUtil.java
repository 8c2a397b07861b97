/*
 * Gathers device identity, network, display and location fields into a DeviceInfo record for the
 * SDK's requests. Several static caches are shared across calls: the MAC, the resolution, and an
 * LSAPDeviceInfo supplied through setDeviceInfo. setDeviceInfo has to run before buildDeviceInfo,
 * getDeviceSize or getResolution can use the supplied chip, size, brand, model and resolution. The
 * MAC is looked up through a chain of fallbacks, and values containing ":00:00:00" count as
 * missing. getDeviceId turns that MAC into an ID, or falls back to a UUID when no MAC is found.
 */
package com.android.live;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.wellemex.data.AreaInfo;
import com.wellemex.data.DeviceInfo;
import com.wellemex.data.LSAPDeviceInfo;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;

public abstract class DeviceInfoUtil {

    /**
     * Holds the formatted MAC from getMacAddress. It stays empty while lookups fail, so every call
     * retries until one succeeds.
     */
    private static String macCache = "";
    private static LSAPDeviceInfo deviceInfo;
    /**
     * Returned as-is until display metrics have been read once. It is width first, while the
     * computed value puts height first.
     */
    private static String resolutionCache = "1920*1080";
    private static boolean resolutionResolved = false;
    private static String rpDeviceId = "";

    public static String getMacAddress() {
        if (TextUtils.isEmpty(macCache)) {
            try {
                InetAddress inet = getLocalInetAddress();
                NetworkInterface ne = NetworkInterface.getByInetAddress(inet);
                byte[] mac = ne.getHardwareAddress();
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < mac.length; i++) {
                    if (i != 0) {
                        sb.append(":");
                    }
                    // Masking with 0xFF stops negative bytes from sign-extending. "0 + s" pads
                    // one-digit values, so byte 0x0A gives "a", then "0a", then "0A" after
                    // toUpperCase.
                    String s = Integer.toHexString(mac[i] & 0xFF);
                    sb.append(s.length() == 1 ? 0 + s : s);
                }
                macCache = sb.toString().toUpperCase();
            } catch (Exception e) {
            }
        }
        return macCache;
    }

    /**
     * Fills the record field by field inside a single try. Any exception stops filling at that
     * point, and the partly filled record is still returned.
     */
    public static DeviceInfo buildDeviceInfo(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo();
        try {
            deviceInfo.setAppkey(AppContextHolder.getAppKey());
            deviceInfo.setAppVersion("1.0.10");
            deviceInfo.setAppVersionCode(1 + "");
            deviceInfo.setChannel("sspAD");
            deviceInfo.setDeviceID(getDeviceId());
            deviceInfo.setMac(getMac());
            deviceInfo.setSdkVersion("1.0.10");
            deviceInfo.setSystemVersion(getSystemSdkVersion() + "");
            deviceInfo.setSerialNumber(getSerialNumber());
            deviceInfo.setOsVersion(Build.VERSION.RELEASE);
            deviceInfo.setAndroidID(getAndroidId(context));
            deviceInfo.setDeviceName(Build.DEVICE);
            String resoult = getResolution();
            deviceInfo.setResulotion(resoult);
            deviceInfo.setDeviceSize(getDeviceSize());

            // These three reads need setDeviceInfo to have run first. Otherwise the null static
            // record throws here, and the catch below leaves chip, model, brand and all location
            // fields unset.
            deviceInfo.setDeviceChip(DeviceInfoUtil.deviceInfo.getChip());
            deviceInfo.setModel(DeviceInfoUtil.deviceInfo.getModel());
            deviceInfo.setBrand(DeviceInfoUtil.deviceInfo.getBrand());

            // Location fields come from the string stored under the "areainfo" preference key.
            // When nothing is stored, they are left unset.
            String areaInfoStr = PrefsHelper.getString("areainfo", "");
            if (!TextUtils.isEmpty(areaInfoStr)) {
                AreaInfo areaInfo = new com.wellemex.utils.gson.d().a(areaInfoStr, AreaInfo.class);
                if (null != areaInfo) {
                    deviceInfo.setCity(areaInfo.getData().getCity());
                    deviceInfo.setIsp(areaInfo.getData().getIsp());
                    deviceInfo.setCity_id(areaInfo.getData().getCity_id());
                    deviceInfo.setRegion_id(areaInfo.getData().getRegion_id());
                    deviceInfo.setRegion(areaInfo.getData().getRegion());
                    deviceInfo.setArea(areaInfo.getData().getArea());
                    deviceInfo.setArea_id(areaInfo.getData().getArea_id());
                    deviceInfo.setCounty(areaInfo.getData().getCounty());
                    deviceInfo.setCounty_id(areaInfo.getData().getCounty_id());
                    deviceInfo.setIp(areaInfo.getData().getIp());
                }
            }
        } catch (Exception e) {
            DebugLog.debugLog("DeviceUtil", "e:" + e.getMessage());
        }
        return deviceInfo;
    }

    public static String getDeviceSize() {
        // Returns "" when no LSAP record has been set or its size is empty.
        if (null != deviceInfo && !deviceInfo.getSize().isEmpty()) {
            return deviceInfo.getSize();
        }
        return "";
    }

    // Returns the first non-loopback address whose host address contains ':'
    private static InetAddress getLocalInetAddress() {
        InetAddress ip = null;
        try {
            Enumeration<NetworkInterface> en_netInterface = NetworkInterface.getNetworkInterfaces();
            while (en_netInterface.hasMoreElements()) {
                NetworkInterface ni = (NetworkInterface) en_netInterface.nextElement();
                Enumeration<InetAddress> en_ip = ni.getInetAddresses();
                while (en_ip.hasMoreElements()) {
                    // Each non-matching address resets ip to null. After the inner loop, ip is
                    // therefore non-null only on a match, which is what ends the outer loop.
                    ip = en_ip.nextElement();
                    if (!ip.isLoopbackAddress() && ip.getHostAddress().indexOf(":") != -1) {
                        break;
                    } else {
                        ip = null;
                    }
                }
                if (ip != null) {
                    break;
                }
            }
        } catch (Exception e) {
        }
        return ip;
    }

    /**
     * Tries sources in order: the persist.customize.device.mac system property, eth0 in sysfs,
     * wlan0 in sysfs, then the wlan0 interface. A property value is returned unchanged. Other
     * sources have their colons stripped, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
     */
    public static String getMac() {
        String macAddress = "";
        try {
            String mac = SystemPropUtil.getSystemProperty("persist.customize.device.mac", "");
            if (!mac.isEmpty()) {
                return mac;
            }
        } catch (Exception e) {
            DebugLog.debugLog("DeviceUtil", "getMac err:" + e.getMessage());
        }
        try {
            String stringMac = execForMac("cat /sys/class/net/eth0/address");
            macAddress = stringMac;
            DebugLog.debugLog("DeviceUtil", "有线 mac:" + macAddress);
            // execForMac returns "02:00:00:00:00:00" on failure, so this substring check catches
            // both failed reads and zeroed addresses.
            if (macAddress.contains(":00:00:00")) {
                stringMac = execForMac("cat /sys/class/net/wlan0/address");
                macAddress = stringMac;
                DebugLog.debugLog("DeviceUtil", "wifi mac:" + macAddress);
            }
            if (macAddress.contains(":00:00:00")) {
                macAddress = getWlanMacFromInterfaces();
                DebugLog.debugLog("DeviceUtil", "遍历wifi mac:" + macAddress);
            }

            // Any value that is still empty or still holds the zero pattern after every fallback
            // becomes "", which makes getDeviceId use the UUID.
            if (!macAddress.isEmpty() && !macAddress.contains(":00:00:00")) {
                macAddress = macAddress.replace(":", "");
            } else {
                macAddress = "";
            }
        } catch (Exception e) {
            DebugLog.debugLog("DeviceUtil", "getMac err:" + e.getMessage());
        }


        DebugLog.debugLog("DeviceUtil", "getMac:" + macAddress);
        return macAddress;
    }

    /**
     * Only the interface named wlan0 is considered. A null hardware address gives "", and an
     * absent interface or an exception gives the zero placeholder, which getMac rejects.
     */
    private static String getWlanMacFromInterfaces() {

        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!intf.getName().equalsIgnoreCase("wlan0"))
                    continue;

                byte[] mac = intf.getHardwareAddress();
                if (mac == null)
                    return "";

                StringBuilder buf = new StringBuilder();
                // Each byte is written as two uppercase hex digits followed by a colon, and the
                // trailing colon is removed, for example "AA:BB:CC:DD:EE:FF".
                for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "02:00:00:00:00:00";
    }

    public static String getResolution() {
        // A resolution from the LSAP record takes priority over the display metrics.
        if (null != deviceInfo && !deviceInfo.getResolution().isEmpty()) {
            return deviceInfo.getResolution();
        }

        try {
            // Metrics are read at most once. If no context is set yet, the "1920*1080" default is
            // returned and a later call tries again.
            if (AppContextHolder.getContext() != null && !resolutionResolved) {
                DisplayMetrics dm = AppContextHolder.getContext().getResources().getDisplayMetrics();
                int w2 = dm.widthPixels;
                int h2 = dm.heightPixels;
                // Height comes first: a display 1920 wide and 1080 high gives "1080*1920".
                resolutionCache = h2 + "*" + w2;
                resolutionResolved = true;
                Log.d("DeviceUtil", "getResolution :" + resolutionCache);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return resolutionCache;
    }

    public static String getRpDeviceId() {
        return rpDeviceId;
    }

    public static int getSystemSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * The serial number is the device UUID, the same value getDeviceId falls back to.
     */
    public static String getSerialNumber() {
        String sn = DeviceUuidUtils.getDeviceUuid();
        DebugLog.debugLog("DeviceUtil", "serialnumber =" + sn);
        return sn;
    }

    public static String getWifiInfo() {
        try {
            WifiManager wifiManager = (WifiManager) AppContextHolder.getContext().getApplicationContext().
                    getSystemService(Context.WIFI_SERVICE);
            WifiManager wifi = (WifiManager) AppContextHolder.getContext().getApplicationContext().
                    getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            String ssid = info.getSSID();
            // Only a quoted SSID is kept, with its quotes removed. Any other form becomes empty,
            // and the method then returns the empty default string.
            if (ssid.length() > 2 && ssid.charAt(0) == '"' && ssid.charAt(ssid.length() - 1) == '"')
                ssid = ssid.substring(1, ssid.length() - 1);
            else {
                ssid = "";
            }
            int rssi = info.getRssi();
            String bssid = info.getBSSID();
            DebugLog.debugLog("DeviceUtil", "ssid:" + ssid + ", rssid:" + rssi + ",bssid:" + bssid + ", isWifiEnabled:" + wifiManager.isWifiEnabled());
            if (!ssid.isEmpty()) {
                // For example, SSID "Home", RSSI -50 and BSSID b give
                // "ssid=Home&rssid=-50&bssid=b".
                return "ssid=" + ssid + "&rssid=" + rssi + "" + "&bssid=" + bssid + "";
            }
        } catch (Exception e) {
            DebugLog.debugLog("DeviceUtil", e.getMessage());
        }
        return "ssid=&rssid=&bssid=";
    }


    public static String getAndroidId(Context context) {
        // Any exception leaves the result as "".
        String androidId = "";
        try {
            androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }
        return androidId;
    }

    /**
     * Uses the colon-free MAC from getMac, or the device UUID when no MAC was found.
     */
    public static String getDeviceId() {

        String devid = getMac();
        if (TextUtils.isEmpty(devid)) {
            devid = DeviceUuidUtils.getDeviceUuid();
        }

        DebugLog.debugLog("DeviceUtil", "getDevId =" + devid);
        return devid;
    }

    /**
     * Runs the command and returns only the first output line, trimmed. No output or an exception
     * returns the zero placeholder.
     */
    private static String execForMac(String cmd) {
        try {
            Process pp = Runtime.getRuntime().exec(cmd);
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            for (String str = ""; str != null; ) {
                str = input.readLine();
                if (str != null) {
                    return str.trim();
                }
            }
        } catch (Exception e) {
            DebugLog.debugLog("DeviceUtil", "getMacFromCMD get err:" + e.getMessage());
        }
        return "02:00:00:00:00:00";
    }

    public static void setRpDeviceId(String devId) {
        DebugLog.debugLog("DeviceUtil", "setRpDeviceId devid:" + devId);
        rpDeviceId = devId;
    }

    /**
     * A null argument installs a default record with empty chip and size and brand and model from
     * Build, so later field reads find a non-null record.
     */
    public static void setDeviceInfo(LSAPDeviceInfo info) {
        if (null == info) {
            deviceInfo = new LSAPDeviceInfo();
            deviceInfo.setChip("");
            deviceInfo.setSize("");
            deviceInfo.setBrand(android.os.Build.BRAND);
            deviceInfo.setModel(android.os.Build.MODEL);
        } else {
            deviceInfo = info;
        }
    }
}
