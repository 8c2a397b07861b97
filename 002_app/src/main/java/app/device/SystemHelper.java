/*
 * Static helpers built on BaseUtils that launch settings screens, the launcher and services
 * through intents; copy or sync asset and data files onto disk; read device facts such as the eth0
 * MAC and total memory; and turn the channel ID from getChannelID into channel names, premium and
 * legacy flags and update URLs. Each method stands alone and keeps no state between calls. Most
 * launchers catch every exception and report failure through a false return instead of throwing.
 * The methods marked synchronized share the class lock, so those calls serialize with one another.
 */
package app.device;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.launcher.Launcher;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.update.UpdateInfoProvider;
import com.sellator.quavador.utils.Md5Utils;
import com.sellator.quavador.utils.SpeechUtils;
import com.mibeto.inputmethod.activity.SettingsActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.net.URL;

/**
 * Holds only static methods and is declared abstract, so callers use it through the class and
 * never through an instance.
 */
public abstract class SystemHelper extends BaseUtils {

    /**
     * Does nothing below API 26. Extras are attached only when from is non-empty, and str is added
     * only when it is non-empty too. The target activity is named by class inside this app's own
     * package, so no other app can receive the intent.
     */
    public static synchronized void startTranslucentActivity(Context context, String from, String str) {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                Intent intent = new Intent();
                intent.setAction("com.sylelin.voiceplus.start");
                if (!TextUtils.isEmpty(from)) {
                    Bundle extras = new Bundle();
                    extras.putString("from", from);
                    if (!TextUtils.isEmpty(str)) {
                        extras.putString("msg", str);
                        // The same str is sent twice: as the msg text and as a one-element array
                        // under the permission extra key.
                        extras.putStringArray("com.sellator.quavador.permission.extra_permission", new String[]{str});
                    }
                    intent.putExtras(extras);
                }
                intent.setClassName(context.getPackageName(), "com.sellator.quavador.permissions.PermissionsActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives true for the second OEM channel. For the first OEM channel it gives true only when
     * DeviceModelUtil flags the current model or AppConfig.specialDeviceFlag is set. Every other
     * channel gives false.
     */
    public static synchronized boolean isLegacyDevice(Context context) {
        String channelID = getChannelID(context);
        if (AppConfig.channelOem.equals(channelID)) {
            return DeviceModelUtil.isSpecialModel(getDeviceModel()) || AppConfig.specialDeviceFlag;
        }
        if (AppConfig.channelOem2.equals(channelID)) {
            return true;
        }
        return false;
    }

    /**
     * Never replaces a file that already exists. If the file is missing, it creates the directory
     * and copies the asset. The path is joined to name directly, so it must end with a separator.
     */
    public static void ensureAssetFile(Context context, String name, String path) {
        File file = new File(path + name);
        if (file.exists()) {
            long fileSize = 0;
            try {
                fileSize = getFileSize(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An existing file whose size reads as 0, including one whose size could not be read,
            // is not recopied. Instead, a semantic reload action goes to the monitor service.
            if (fileSize == 0) {
                SpeechUtils.sendActionToMonitorService(context, "asr.action",
                        "asr.action.reload.semantic");
                return;
            }
            return;
        }
        File dir = new File(path);
        if (!dir.exists()) {
            // mkdir creates only the last directory level. If a parent is missing, the stream
            // below fails with FileNotFoundException.
            dir.mkdir();
        }
        try {
            InputStream input = context.getAssets().open(name);
            // An asset that reports zero available bytes is not copied, so no empty file is ever
            // written here.
            if (0 == input.available()) {
                return;
            }
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            // Copies in 1024-byte chunks until read returns zero or less, then flushes and closes
            // both streams before returning.
            while (true) {
                int read = input.read(buffer);
                if (read > 0) {
                    fileOutputStream.write(buffer, 0, read);
                } else {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    input.close();
                    return;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            SpeechUtils.sendActionToMonitorService(context, "asr.action",
                    "asr.action.service.restart");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Copies the asset only when its size differs from the existing copy
    public static void copyAssetFile(Context context, String name, String path, boolean overwrite) {
        File file = new File(path + name);
        // A missing file keeps size 0. So does an unreadable one, because the size exception is
        // logged and ignored.
        long fileSize = 0;
        if (file.exists()) {
            try {
                fileSize = getFileSize(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdir();
        }
        try {
            InputStream input = context.getAssets().open(name);
            // The asset's available() count stands in for its size. For example, an existing
            // 2048-byte file and an asset reporting 2048 means nothing is written, while a report
            // of 2050 rewrites the file. A missing file (0) with an asset reporting 0 is never
            // copied.
            if (fileSize != input.available()) {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = input.read(buffer);
                    if (read > 0) {
                        fileOutputStream.write(buffer, 0, read);
                    } else {
                        fileOutputStream.flush();
                        fileOutputStream.close();
                        input.close();
                        return;
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Copies the file from sourceDir to targetDir when the target is missing or its MD5 differs
    public static void syncFileIfChanged(Context context, String srcName, String targetDir, String sourceDir) {
        // Stays null when the target is missing or hashing it throws, and null routes to the
        // unconditional copy below.
        String targetMD5;
        String sourceMD5 = null;
        File file = new File(targetDir + File.separator + srcName);
        if (file.exists()) {
            try {
                targetMD5 = Md5Utils.getFileMD5(file);
            } catch (Exception e) {
                e.printStackTrace();
                targetMD5 = null;
            }
        } else {
            targetMD5 = null;
        }
        File dir = new File(targetDir);
        if (!dir.exists()) {
            // Creates only the last level of targetDir. Missing parents make copyFile fail, and
            // that failure is logged by the catch below.
            dir.mkdir();
        }
        try {
            // A missing target, or one that could not be hashed, is copied without hashing the
            // source at all.
            if (TextUtils.isEmpty(targetMD5)) {
                BaseUtils.copyFile(sourceDir + File.separator + srcName, targetDir + File.separator + srcName);
                return;
            }
            sourceMD5 = Md5Utils.getFileMD5(new File(sourceDir + File.separator + srcName));
            // The comparison ignores case, so upper- and lowercase hex digests count as equal. A
            // source whose MD5 comes back empty leaves the target as it is.
            if (!TextUtils.isEmpty(sourceMD5) && !targetMD5.equalsIgnoreCase(sourceMD5)) {
                BaseUtils.copyFile(sourceDir + File.separator + srcName, targetDir + File.separator + srcName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Uses the customer-specific URL unless it reports no update info, then the channel's default URL
    public static String getUpdateUrl(Context context) {
        String url;
        String channelID = getChannelID(context);
        if (AppConfig.channelSupreme.equals(channelID)) {
            String customerId = CustomerController.getInstance(context).getCustomerId();
            if (!TextUtils.isEmpty(customerId)) {
                url = "http://ad.data.example/apks/quavador/supreme/" + customerId + "/update.xml";
                try {
                    // If the probe throws instead of returning null, the catch only logs, so the
                    // per-customer URL is still the one returned.
                    if (UpdateInfoProvider.getUpdateInfo(url) == null) {
                        url = "http://ad.data.example/apks/quavador/supreme/update.xml";
                        MyLog.d("QuavaDor", "got customer update channel failed, use default url");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                url = "http://ad.data.example/apks/quavador/supreme/update.xml";
            }
        } else if (AppConfig.channelOfficial.equals(channelID)) {
            String customerId = CustomerController.getInstance(context).getCustomerId();
            if (!TextUtils.isEmpty(customerId)) {
                url = "http://ad.data.example/apks/quavador/official/" + customerId + "/update.xml";
                try {
                    if (UpdateInfoProvider.getUpdateInfo(url) == null) {
                        // The official channel falls back to the root update file, the same one
                        // unknown channels get, not to a file in its own folder.
                        url = "http://ad.data.example/apks/quavador/update.xml";
                        MyLog.d("QuavaDor", "got customer update channel failed, use default url");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                url = "http://ad.data.example/apks/quavador/update.xml";
            }
        } else if (AppConfig.channelOfficial2.equals(channelID)) {
            String customerId = CustomerController.getInstance(context).getCustomerId();
            if (!TextUtils.isEmpty(customerId)) {
                url = "http://ad.data.example/apks/quavador/official2/" + customerId + "/update.xml";
                try {
                    if (UpdateInfoProvider.getUpdateInfo(url) == null) {
                        url = "http://ad.data.example/apks/quavador/official2/update.xml";
                        MyLog.d("QuavaDor", "got customer update channel failed, use default url");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                url = "http://ad.data.example/apks/quavador/official2/update.xml";
            }
        } else if (AppConfig.channelNimble.equals(channelID)) {
            String customerId = CustomerController.getInstance(context).getCustomerId();
            if (!TextUtils.isEmpty(customerId)) {
                url = "http://ad.data.example/apks/quavador/nimble/" + customerId + "/update.xml";
                try {
                    if (UpdateInfoProvider.getUpdateInfo(url) == null) {
                        url = "http://ad.data.example/apks/quavador/nimble/update.xml";
                        MyLog.d("QuavaDor", "got customer update channel failed, use default url");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                url = "http://ad.data.example/apks/quavador/nimble/update.xml";
            }
        } else if (AppConfig.channelMarket2.equals(channelID)) {
            String customerId = CustomerController.getInstance(context).getCustomerId();
            if (!TextUtils.isEmpty(customerId)) {
                url = "http://ad.data.example/apks/quavador/market2/" + customerId + "/update.xml";
                try {
                    if (UpdateInfoProvider.getUpdateInfo(url) == null) {
                        url = "http://ad.data.example/apks/quavador/market2/update.xml";
                        MyLog.d("QuavaDor", "got customer update channel failed, use default url");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                url = "http://ad.data.example/apks/quavador/market2/update.xml";
            }
        } else if (AppConfig.channelKws.equals(channelID)) {
            String customerId = CustomerController.getInstance(context).getCustomerId();
            if (!TextUtils.isEmpty(customerId)) {
                url = "http://ad.data.example/apks/quavador/kws/" + customerId + "/update.xml";
                try {
                    if (UpdateInfoProvider.getUpdateInfo(url) == null) {
                        url = "http://ad.data.example/apks/quavador/kws/update.xml";
                        MyLog.d("QuavaDor", "got customer update channel failed, use default url");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                url = "http://ad.data.example/apks/quavador/kws/update.xml";
            }
        } else if (AppConfig.channelOem.equals(channelID)) {
            url = "http://ad.data.example/apks/quavador/oem/update.xml";
        } else if (AppConfig.channelOem2.equals(channelID)) {
            url = "http://ad.data.example/apks/quavador/oem2/update.xml";
        } else if (AppConfig.channelSupreme2.equals(channelID)) {
            String customerId = CustomerController.getInstance(context).getCustomerId();
            if (!TextUtils.isEmpty(customerId)) {
                url = "http://ad.data.example/apks/quavador/supreme2/" + customerId + "/update.xml";
                try {
                    if (UpdateInfoProvider.getUpdateInfo(url) == null) {
                        url = "http://ad.data.example/apks/quavador/supreme2/update.xml";
                        MyLog.d("QuavaDor", "got customer update channel failed, use default url");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                url = "http://ad.data.example/apks/quavador/supreme2/update.xml";
            }
        } else {
            url = "http://ad.data.example/apks/quavador/update.xml";
        }
        return url;
    }

    /**
     * Tries the file under model_num and manu_name first. If opening that stream throws, it falls
     * back to the model-only file. It then opens whichever URL was chosen once more and returns
     * null if that second open fails, so a non-null result means the chosen URL opened twice. A
     * null argument is formatted as the text null inside the path.
     */
    public static String getBleUpdateUrl(Context context, String model_num, String manu_name) {
        String format = String.format("http://ad.data.example/apks/voiceble/%s/%s/update.xml", model_num, manu_name);
        try {
            new URL(format).openStream();
            MyLog.d("QuavaDor", "ble plugin app, use model_num url");
        } catch (Exception e) {
            format = String.format("http://ad.data.example/apks/voiceble/%s/update.xml", model_num);
            MyLog.d("QuavaDor", "got ble plugin model num update channel failed, use default url, " + model_num );
        }
        try {
            // This second open checks either URL. When the fallback was chosen, a failure here
            // returns null, even though the log text names the manufacturer.
            new URL(format).openStream();
        } catch (Exception e) {
            MyLog.d("QuavaDor", "got ble plugin manufacturer update channel failed, use null");
            format = null;
        }
        return format;
    }

    /**
     * Maps each known channel ID to a fixed lowercase name, the same names getUpdateUrl uses as
     * folder names. Any other ID gives unknown.
     */
    public static synchronized String getChannelName(Context context) {
        String str;
        String channelID = getChannelID(context);
        if (AppConfig.channelSupreme.equals(channelID)) {
            str = "supreme";
        } else if (AppConfig.channelSupreme2.equals(channelID)) {
            str = "supreme2";
        } else if (AppConfig.channelNimble.equals(channelID)) {
            str = "nimble";
        } else if (AppConfig.channelMarket2.equals(channelID)) {
            str = "market2";
        } else if (AppConfig.channelKws.equals(channelID)) {
            str = "kws";
        } else if (AppConfig.channelOfficial.equals(channelID)) {
            str = "official";
        } else if (AppConfig.channelOem.equals(channelID)) {
            str = "oem";
        } else if (AppConfig.channelOem2.equals(channelID)) {
            str = "oem2";
        } else if (AppConfig.channelOfficial2.equals(channelID)) {
            str = "official2";
        } else {
            str = "unknown";
        }
        return str;
    }

    /**
     * Prefers BaseUtils.getEth0Mac. Only when that is empty does it read the eth0 interface
     * itself.
     */
    public static String readEth0Mac() {
        String eth0Mac = BaseUtils.getEth0Mac();
        if (TextUtils.isEmpty(eth0Mac)) {
            try {
                // getByName returns null when there is no eth0 interface. The resulting exception
                // is swallowed, so the empty value from BaseUtils is returned unchanged.
                byte[] hardwareAddress = NetworkInterface.getByName("eth0").getHardwareAddress();
                StringBuilder stringBuilder = new StringBuilder("");
                for (int i = 0; i < hardwareAddress.length; i++) {
                    // Masking with 255 turns the signed byte into 0..255, so -1 prints as FF.
                    // Single digits get a leading 0, so 0x0A becomes 0A.
                    String hex = Integer.toHexString(hardwareAddress[i] & 255).toUpperCase();
                    if (hex.length() < 2) {
                        stringBuilder.append(0);
                    }
                    stringBuilder.append(hex);
                    stringBuilder.append(":");
                }
                // Drops the trailing colon, so bytes 0x0A and 0xFF give 0A:FF. An empty address
                // makes substring throw, and that exception is swallowed too.
                eth0Mac = stringBuilder.substring(0, stringBuilder.length() - 1);
            } catch (Exception e) {
            }
        }
        return eth0Mac;
    }

    // Reads MemTotal (kB) from /proc/meminfo and rounds it up to whole GB
    public static String getTotalMemory() {
        String totalMemory = null;
        try {
            FileReader fileReader = new FileReader("/proc/meminfo");
            BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
            // Only the first line is read. The second whitespace-separated field on it is taken as
            // the MemTotal value in kB.
            totalMemory = bufferedReader.readLine().split("\\s+")[1];
            bufferedReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        int memory = 0;
        if (totalMemory != null) {
            // 1048576 kB make one GB and the result is rounded up. For example, 3921508 kB is
            // about 3.74, which gives 4 and returns 4GB. A failed read leaves memory at 0 and
            // returns 0GB.
            memory = (int) Math.ceil(new Float(Float.valueOf(totalMemory).floatValue() / 1048576.0f).doubleValue());
        }
        return memory + "GB";
    }

    /**
     * Gives false only when starting the activity throws, for example when no activity handles the
     * action. True means only that the start call returned.
     */
    public static boolean openDisplaySetting(Context context) {
        try {
            Intent intent = new Intent("android.settings.DISPLAY_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same pattern as openDisplaySetting, using the wireless settings action.
     */
    public static boolean openNetworkSetting(Context context) {
        try {
            Intent intent = new Intent("android.settings.WIRELESS_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same pattern as openDisplaySetting, using the sound settings action. It also prints a line
     * to standard output first.
     */
    public static boolean openSoundSetting(Context context) {
        try {
            System.out.print("open sound settings");
            Intent intent = new Intent("android.settings.SOUND_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Home is launched first, and only then is the speech side told through
     * SpeechUtils.sendHomeBehavior.
     */
    public static void goHome(Context context) {
        BaseUtils.baseLaunchHome(context);
        SpeechUtils.sendHomeBehavior(context);
    }

    /**
     * If the external settings package checked here is installed, its Bluetooth activity is opened
     * by class name. Otherwise the standard Bluetooth settings action is used. Any exception,
     * whether ActivityNotFoundException or another, gives false.
     */
    public static boolean openBluetoothSetting(Context context) {
        boolean result = true;
        try {
            if (BaseUtils.checkPackageInstalled(context, "com.selenview.settings")) {
                Intent intent = new Intent();
                intent.setClassName( "com.selenview.settings",
                        "com.selenview.settings.bluetooth.BluetoothActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            } else {
                Intent settingsIntent = new Intent("android.settings.BLUETOOTH_SETTINGS");
                settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(settingsIntent);
            }
        } catch (ActivityNotFoundException e) {
            result = false;
            e.printStackTrace();
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Uses the installed external settings package's date-time activity when present, else the
     * standard date settings action. Any exception gives false.
     */
    public static boolean openDateSetting(Context context) {
        try {
            if (BaseUtils.checkPackageInstalled(context, "com.selenview.settings")) {
                Intent intent = new Intent();
                intent.setClassName( "com.selenview.settings",
                        "com.selenview.settings.datetime.DateTimeActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            } else {
                Intent settingsIntent = new Intent("android.settings.DATE_SETTINGS");
                settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(settingsIntent);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Without the external settings package no activity is started at all. A device-info display
     * action goes through SpeechUtils instead, and true is still returned.
     */
    public static boolean openAboutSetting(Context context) {
        try {
            if (BaseUtils.checkPackageInstalled(context, "com.selenview.settings")) {
                Intent intent = new Intent();
                intent.setClassName("com.selenview.settings",
                        "com.selenview.settings.abouttv.AboutTvActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            } else {
                SpeechUtils.sendPopDisplayAction(context, "asr.display.device.info");
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Always returns false, whatever the channel is.
     */
    public static synchronized boolean showInstalledAppOnly(Context context) {
        getChannelID(context);
        return false;
    }

    /**
     * Opens SettingsActivity by class, which needs no package check. It gives false only if the
     * start throws.
     */
    public static boolean openSettingsActivity(Context context) {
        try {
            Intent intent = new Intent();
            intent.setClass(context, SettingsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Uses the external package's language and input activity when it is installed, otherwise the
     * standard locale settings action.
     */
    public static boolean openLocaleSetting(Context context) {
        try {
            if (BaseUtils.checkPackageInstalled(context, "com.selenview.settings")) {
                Intent intent = new Intent();
                intent.setClassName("com.selenview.settings", "com.selenview.settings.language.LanguageAndInputMethodActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                return true;
            }
            Intent settingsIntent = new Intent("android.settings.LOCALE_SETTINGS");
            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(settingsIntent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Checks four settings packages in a fixed order and opens the first one installed. The system
     * settings action is used only when none is present. Any exception gives false.
     */
    public static boolean openSystemSettings(Context context) {
        try {
            if (BaseUtils.checkPackageInstalled(context, "com.rk_itvui.settings")) {
                BaseUtils.RunAppPure(context, "com.rk_itvui.settings");
                return true;
            } else if (BaseUtils.checkPackageInstalled(context, "com.selenview.settings")) {
                BaseUtils.RunAppPure(context, "com.selenview.settings");
                return true;
            } else if (BaseUtils.checkPackageInstalled(context, "com.stellamore.setting")) {
                // getLaunchIntentForPackage returns null for a package without a launcher
                // activity. The exception from addFlags is then caught and the method returns
                // false.
                Intent launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage("com.stellamore.setting");
                launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(launchIntentForPackage);
                return true;
            } else if (BaseUtils.checkPackageInstalled(context, "com.joyar.general.settings")) {
                BaseUtils.RunAppPure(context, "com.joyar.general.settings");
                return true;
            } else {
                Intent intent = new Intent("android.settings.SETTINGS");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Uses the external package's network activity when it is installed, otherwise the standard
     * Wi-Fi settings action.
     */
    public static boolean openWifiSetting(Context context) {
        try {
            if (BaseUtils.checkPackageInstalled(context, "com.selenview.settings")) {
                Intent intent = new Intent();
                intent.setClassName("com.selenview.settings", "com.selenview.settings.network.NetworkSettingsActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                return true;
            }
            Intent settingsIntent = new Intent("android.settings.WIFI_SETTINGS");
            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(settingsIntent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends a custom power action as a broadcast. True means only that sendBroadcast did not
     * throw; whether anything powers down depends on whatever receives it.
     */
    public static boolean sendPowerDownBroadcast(Context context) {
        try {
            MyLog.d("QuavaDor", "sendBroadcast: power down ");
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("com.sellator.POWER");
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * msg is attached only together with a non-empty from, so an empty from sends no extras at
     * all. CLEAR_TOP closes any activities above an existing Launcher in its task instead of
     * stacking a new copy.
     */
    public static synchronized void startLauncher(Context context, String from, String msg) {
        try {
            Intent intent = new Intent();
            intent.setClass(context, Launcher.class);
            if (!TextUtils.isEmpty(from)) {
                Bundle extras = new Bundle();
                extras.putString("from", from);
                if (!TextUtils.isEmpty(msg)) {
                    extras.putString("msg", msg);
                }
                intent.putExtras(extras);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless the manager package is installed. The service is addressed by action and
     * package together, so only that package can handle it.
     */
    public static synchronized void startDeepCleanService(Context context, boolean deepClean) {
        try {
            if (BaseUtils.checkPackageInstalled(context, "com.sellator.TVManager")) {
                MyLog.d("QuavaDor", "Start TVManagerService");
                String extraName = "DeepCleanTask";
                // The flag is sent as the string True or False, not as a boolean extra, so the
                // receiver must read it as a string.
                String extraValue = !deepClean ? "False" : "True";
                Intent intent = new Intent();
                intent.setAction("com.sellator.TVManager.Service");
                intent.setPackage("com.sellator.TVManager");
                intent.putExtra(extraName, extraValue);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // From API 26 this uses startForegroundService, which requires the started service
                // to call startForeground soon after it starts.
                if (Build.VERSION.SDK_INT >= 26) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True for both supreme channels, the second OEM channel, nimble, kws and market2. The
     * official channels, the first OEM channel and unknown IDs give false.
     */
    public static synchronized boolean isPremiumChannel(Context context) {
        boolean result;
        synchronized (SystemHelper.class) {
            boolean isPremium;
            String channelID = getChannelID(context);
            if (AppConfig.channelSupreme.equals(channelID) || AppConfig.channelSupreme2.equals(channelID) || AppConfig.channelOem2.equals(channelID) || AppConfig.channelNimble.equals(channelID) || AppConfig.channelKws.equals(channelID) || AppConfig.channelMarket2.equals(channelID)) {
                isPremium = true;
            } else {
                isPremium = false;
            }
            result = isPremium;
        }
        return result;
    }

    /** An OEM customer's own build (its channel is one of the OEM channels). */
    public static boolean isCustomChannel(Context context) {
        String channel = BaseUtils.getChannelID(context);
        // Checks for an empty ID first, so equals is never called on null. Unlike isLegacyDevice,
        // it ignores the device model and the special-device flag.
        return !TextUtils.isEmpty(channel)
                && (channel.equals(AppConfig.channelOem) || channel.equals(AppConfig.channelOem2));
    }
}
