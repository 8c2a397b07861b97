/*
 * Static helpers for an Android app. They cover launching apps and system settings screens through
 * intents, querying installed packages, network addresses, Wi-Fi and hotspot state, device
 * identifiers and the foreground app, turning digit or Chinese numeral strings into numbers,
 * simple file reads, writes and copies, and drawing QR codes and rounded bitmaps. Many methods
 * catch their own exceptions and return false, null, 0 or an empty string instead of throwing.
 * Methods marked static synchronized, or that wrap their body in a block on BaseUtils.class, share
 * the class lock, so those calls never overlap. Several helpers chain together: the openXxx and
 * runXxx launchers go through openAppPure, getTopApp falls back to getTopAppByEvent,
 * chineseToNumber hands each part to chineseSectionToInt, and getMac prefers the sysfs MAC files
 * read by getWlan0Mac and getEth0Mac.
 */
package com.sellator.quavador.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.WordsUtils;
import com.spreada.utils.chinese.ZHConverter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import model.AppEntry;
import model.NumeralTable;

import org.xmlpull.v1.XmlSerializer;

/**
 * Holds only static members and the nested WIFI_AP_STATE enum; nothing in this class creates an
 * instance of it.
 */
public class BaseUtils {
    /**
     * Name of the shared-preferences file that getSoftUUID passes to SharedPrefsCtl when it looks
     * up the saved soft_uuid value.
     */
    public static final String SETTING_SHAREDPREFS_FILE = "com.sellator.quavador.setting";

    /**
     * Starts a service in the com.sellator.TVManager package and passes the action string in the
     * shell.command.action extra. Returns false without sending anything when context is null,
     * action is empty, or checkPackageInstalled finds no such package. Otherwise returns true once
     * the start call has been made, which says nothing about whether the service handled the
     * action.
     */
    public static boolean sendActionToTVManagerService(Context context, String action){
        if(context == null || TextUtils.isEmpty(action)){
            return false;
        }
        if(!checkPackageInstalled(context, "com.sellator.TVManager")){
            return false;
        }
        Intent intent = new Intent();
        intent.setAction("com.sellator.TVManager.Service");
        intent.setPackage("com.sellator.TVManager");
        intent.putExtra("shell.command.action", action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // startForegroundService exists only from API 26 (Android O), so older devices take the
        // plain startService path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        return true;
    }

    /**
     * Null or empty input gives 0. Any other text that is not a number lets Double.parseDouble
     * throw NumberFormatException to the caller, unlike parseString2Int and parseString2Long,
     * which catch it and return 0.
     */
    public static double parseString2Double(String buff) {
        if (TextUtils.isEmpty(buff)) {
            return 0;
        }
        return Double.parseDouble(buff);
    }

    /**
     * Reads the whole file as UTF-8 and joins its lines with no separator, so line breaks are
     * lost: a file with lines "ab" and "cd" returns "abcd". Any IOException, including a missing
     * file, returns what was read so far, which is "" when opening fails.
     */
    public static String ReadFile(String path) {
        String result = "";
        BufferedReader reader = null;
        try {
            FileInputStream fis = new FileInputStream(path);
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            reader = new BufferedReader(isr);
            String mimeTypeLine = null;
            while ((mimeTypeLine = reader.readLine()) != null) {
                result += mimeTypeLine;
            }
            reader.close();
            fis.close();
            isr.close();
        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Starts the first activity in the package that answers ACTION_MAIN, without requiring the
     * launcher category. Returns true once startActivity has been called. Every exception is
     * caught and gives false: a package that is not installed makes getPackageInfo throw, and an
     * empty match list makes iterator().next() throw.
     */
    public static boolean RunAppPure(Context mContext, String package_name) {
        try {
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(package_name, 0);
            Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
            resolveIntent.setPackage(pi.packageName);
            List<ResolveInfo> list = mContext.getPackageManager().queryIntentActivities(resolveIntent, PackageManager.MATCH_ALL);
            ResolveInfo ri = list.iterator().next();
            if (ri != null) {
                String packageName = ri.activityInfo.packageName;
                String className = ri.activityInfo.name;
                Intent intent = new Intent("android.intent.action.MAIN");
                // Same launch-flag value as the other start helpers in this class.
                intent.setFlags(335544320);
                ComponentName cn = new ComponentName(packageName, className);
                intent.setComponent(cn);
                mContext.startActivity(intent);
            }
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    // Converts a Chinese numeral section (below ten thousand) to an int
    private static int chineseSectionToInt(String section) {
        int temp = 0;
        // A section made only of ASCII digits is parsed directly, so "12" returns 12 without
        // touching the numeral table. An empty section, which chineseToNumber passes for a missing
        // part, skips the loop and yields 0.
        if (checkNumString(section)) {
            return parseString2Int(section);
        }
        // hun holds the last digit value that is waiting for a unit to multiply it.
        int hun = 0;
        int i = 0;
        while (i < section.length()) {
            // Every character must be a key in NumeralTable.charValues. An unknown character gives
            // null, and unboxing it throws NullPointerException to the caller.
            int n = NumeralTable.charValues.get(Character.valueOf(section.charAt(i))).intValue();
            boolean isUnit;
            // Only the values 10, 100 and 1000 count as place units. Every other value is treated
            // as a digit.
            if (n == 10 || n == 100 || n == 1000) {
                isUnit = true;
            } else {
                isUnit = false;
            }
            if (isUnit) {
                // A ten with no pending digit counts as one ten. For the value sequence [10, 5],
                // temp becomes 1*10 = 10 and then the final 5 is added, giving 15.
                if (n == 10 && hun == 0) {
                    hun = 1;
                }
                temp += hun * n;
                hun = 0;
            } else if (i == section.length() - 1) {
                temp += n;
            } else {
                hun = n;
            }
            i++;
        }
        return temp;
    }

    /**
     * Builds the hour with no zero padding, followed by a two-digit minute and no separator. 9:05
     * gives "905" and 21:30 gives "2130", so isPlayTime can compare the time as an HHMM integer.
     */
    private static String getHourMinuteString() {
        StringBuilder hournminute = new StringBuilder();
        Calendar calendar = Calendar.getInstance();
        hournminute.append(calendar.get(Calendar.HOUR_OF_DAY));
        int minute = calendar.get(Calendar.MINUTE);
        if (minute <= 9) {
            hournminute.append("0" + String.valueOf(minute));
        } else {
            hournminute.append(minute);
        }
        return hournminute.toString();
    }

    /**
     * Opens the home screen through the application context. Any failure, such as no activity
     * answering the intent, is swallowed.
     */
    public static void baseLaunchHome(Context context) {
        try {
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.setFlags(335544320);
            intent.addCategory("android.intent.category.HOME");
            context.getApplicationContext().startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Turns one MAC byte into two lowercase hex digits plus a colon. It pads with "00" and keeps
     * the last three characters. The byte 0x0a gives "000a:", trimmed to "0a:". A negative byte
     * such as 0xab becomes the sign-extended int ffffffab in Integer.toHexString, and the last
     * three characters are still "ab:".
     */
    private static String formatMacByte(byte mac) {
        String result = "00" + Integer.toHexString(mac) + ":";
        return result.substring(result.length() - 3);
    }

    /**
     * True only when the path is non-empty and something exists there, whether a file or a
     * directory. Any exception gives false.
     */
    public static boolean checkFileIsExist(String dir) {
        try {
            if (TextUtils.isEmpty(dir)) {
                return false;
            }
            File file = new File(dir);
            return file.exists();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true when the path already exists, even if it is a regular file rather than a
     * folder. Otherwise it creates the path and any missing parents, but only when isAutoCreate is
     * set, and returns what mkdirs reports.
     */
    public static boolean checkFolderExist(String filePath, boolean isAutoCreate) {
        File folder = new File(filePath);
        if (folder.exists()) {
            return true;
        }
        if (isAutoCreate) {
            if (folder.mkdirs()) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * True only for a non-empty string of ASCII digits 0–9. Signs, spaces, decimal points and
     * non-ASCII digits all give false. There is no length limit, so a true result does not mean
     * the value fits in an int for parseString2Int.
     */
    public static boolean checkNumString(String string) {
        if (TextUtils.isEmpty(string)) {
            return false;
        }
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Scans the full installed-package list for an exact package-name match instead of looking the
     * name up directly. An empty name, and any exception, give false.
     */
    public static boolean checkPackageInstalled(Context context, String pkgname) {
        if (TextUtils.isEmpty(pkgname)) {
            return false;
        }
        try {
            List<PackageInfo> pkgList = context.getPackageManager().getInstalledPackages(0);
            for (int i = 0; i < pkgList.size(); i++) {
                PackageInfo packageInfo = (PackageInfo) pkgList.get(i);
                if (packageInfo.applicationInfo.packageName.equals(pkgname)) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true only when ContextCompat reports PERMISSION_GRANTED for the permission. Any
     * exception, such as a null context, gives false.
     */
    public static boolean checkPackagePermission(Context context, String permission) {
        try {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Formats the current device date as yyyyMMdd digits and parses them as a double, so calendar
     * order matches numeric order. Returns true only when that number is greater than the constant
     * in the comparison. The device clock is used as it stands.
     */
    public static boolean checkSystemTime() {
        boolean result;
        synchronized (BaseUtils.class) {
            if (parseString2Double(new SimpleDateFormat("yyyyMMdd").format(new Date())) > 2.0210111E07) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Parses a Chinese numeral string into an int. It strips one character, splits the rest into a
     * part counted in units of 100000000, a part counted in units of 10000 and a remainder, and
     * converts each part with chineseSectionToInt. Null or empty input gives 0.
     */
    public static int chineseToNumber(String chinese) {
        if (TextUtils.isEmpty(chinese)) {
            return 0;
        }
        String chinese2 = chinese;
        String unit = new String();
        String ten = new String();
        String hundred = new String();
        boolean section = true;
        int m = 0;
        int k = 0;
        while (k < chinese2.length()) {
            if ('\u96f6' == chinese2.charAt(k)) {
                chinese2 = chinese2.substring(0, k) + chinese2.substring(k + 1);
            }
            k++;
        }
        for (int i = 0; i < chinese2.length(); i++) {
            if (chinese2.charAt(i) == '\u4ebf') {
                unit = chinese2.substring(0, i);
                hundred = chinese2.substring(i + 1);
                m = i + 1;
                section = false;
            }
            if (chinese2.charAt(i) == '\u4e07') {
                ten = chinese2.substring(m, i);
                hundred = chinese2.substring(i + 1);
                section = false;
            }
        }
        // With no separator at all, the whole string is one section handled as the remainder.
        if (section) {
            hundred = chinese2;
        }
        // Parts that are absent stay empty and count as 0. For parts worth 2, 3050 and 8, the
        // result is 2*100000000 + 3050*10000 + 8 = 230500008. The arithmetic is done in int, so
        // totals above Integer.MAX_VALUE wrap around.
        return (chineseSectionToInt(unit) * 100000000) + (chineseSectionToInt(ten) * 10000) + chineseSectionToInt(hundred);
    }

    /**
     * Runs the chmod binary as a separate process. It does not wait for the process or check its
     * exit status, so returning does not mean the mode changed. Runtime.exec splits the command
     * string on whitespace, so a path containing spaces becomes several arguments. Only a failure
     * to launch is reported, through the stack trace.
     */
    public static void chmod(String permission, String path) {
        try {
            Runtime.getRuntime().exec("chmod " + permission + " " + path);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks a charset from the first bytes of the file, then reads the whole file and appends "\n"
     * after every line, including the last one. A missing path or a directory returns "" at once,
     * and read errors return "". Any other exception returns the text gathered so far.
     */
    public static String convertCodeAndGetText(String filePath) {
        BufferedReader reader;
        String result = "";
        File file = new File(filePath);
        if (!file.exists() || file.isDirectory()) {
            return "";
        }
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        try {
            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);
            // mark(4) lets reset() rewind after the peek, so the chosen reader starts again from
            // the first byte of the file.
            bis.mark(4);
            byte[] first3bytes = new byte[3];
            // A file shorter than three bytes leaves the rest of the array at zero. An empty file
            // therefore falls through to the GBK branch.
            bis.read(first3bytes);
            bis.reset();
            // -17, -69, -65 selects UTF-8, -1 -2 selects the charset named "unicode", and -2 -1
            // selects UTF-16 big-endian. Any other start is read as GBK, except a leading -1 -1
            // pair, which selects UTF-16 little-endian.
            if (first3bytes[0] == -17 && first3bytes[1] == -69 && first3bytes[2] == -65) {
                reader = new BufferedReader(new InputStreamReader(bis, "utf-8"));
            } else if (first3bytes[0] == -1 && first3bytes[1] == -2) {
                reader = new BufferedReader(new InputStreamReader(bis, "unicode"));
            } else if (first3bytes[0] == -2 && first3bytes[1] == -1) {
                reader = new BufferedReader(new InputStreamReader(bis, "utf-16be"));
            } else if (first3bytes[0] != -1 || first3bytes[1] != -1) {
                reader = new BufferedReader(new InputStreamReader(bis, "GBK"));
            } else {
                reader = new BufferedReader(new InputStreamReader(bis, "utf-16le"));
            }
            String text = reader.readLine();
            while (text != null) {
                result = result + text + "\n";
                text = reader.readLine();
            }
            reader.close();
            fis.close();
            bis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "";
        } catch (IOException e2) {
            e2.printStackTrace();
            return "";
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        return result;
    }

    /**
     * Copies a readable regular file byte for byte and overwrites newPath. The buffer is sized
     * from getFileSize, so a typical file is read in one pass, and the running byte total is
     * printed to standard output after each chunk. Returns false when the source is missing, is
     * not a file or cannot be read, and on any exception.
     */
    public static boolean copyFile(String oldPath, String newPath) {
        try {
            File oldFile = new File(oldPath);
            // getFileSize returns 0 for a missing file, and the exists check below then rejects
            // it.
            long fileSize = getFileSize(oldFile);
            if (oldFile.exists()) {
                if (oldFile.isFile()) {
                    if (oldFile.canRead()) {
                        InputStream inStream = new FileInputStream(oldPath);
                        FileOutputStream fs = new FileOutputStream(newPath);
                        // at least one byte, so that reading an empty file reaches end of stream
                        byte[] buffer = new byte[(int) Math.max(fileSize, 1)];
                        int totalSize = 0;
                        while (true) {
                            int byteread = inStream.read(buffer);
                            if (byteread == -1) {
                                inStream.close();
                                fs.close();
                                return true;
                            }
                            totalSize += byteread;
                            System.out.println(totalSize);
                            fs.write(buffer, 0, byteread);
                        }
                    }
                }
            }
            return false;
        } catch (Exception e) {
            System.out.println("copy file error!");
            return false;
        }
    }

    /**
     * Encodes the text as a QR code of widths×widths pixels, with a UTF-8 character-set hint, and
     * paints each module in foregroundColor or backgroundColor. Null or empty text returns null.
     * An encoding failure (WriterException) is printed and also returns null.
     */
    public static Bitmap createQRImage(String url, int widths, int foregroundColor, int backgroundColor) {
        Bitmap bitmap = null;
        try {
            if (url == null || "".equals(url) || url.length() < 1) {
                return bitmap;
            }
            Hashtable<EncodeHintType, String> hashtable = new Hashtable();
            hashtable.put(EncodeHintType.CHARACTER_SET, "utf-8");
            BitMatrix bitMatrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, widths, widths, hashtable);
            // Pixels are stored row by row: column x of row y sits at y*widths+x. For x=3, y=2 on
            // a 100-wide image that is index 203, which matches the stride of widths passed to
            // setPixels.
            int[] pixels = new int[(widths * widths)];
            for (int y = 0; y < widths; y++) {
                for (int x = 0; x < widths; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[(y * widths) + x] = foregroundColor;
                    } else {
                        pixels[(y * widths) + x] = backgroundColor;
                    }
                }
            }
            bitmap = Bitmap.createBitmap(widths, widths, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, widths, 0, 0, widths, widths);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    static String intToBroadcastAddress(int ipAddress) {
        return (ipAddress & 255) + "." + ((ipAddress >> 8) & 255) + "." + ((ipAddress >> 16) & 255) + ".255";
    }

    /**
     * Deletes only regular files. Directories and missing paths return false without any attempt.
     */
    public static boolean deleteFile(String fileName) {
        File file = new File(fileName);
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * Multiplies by the display density and adds 0.5 before truncating, which rounds positive
     * values to the nearest pixel. 11dp at density 1.5 gives 16.5+0.5 = 17.0, so 17.
     */
    public static int dip2px(Context context, float dipValue) {
        return (int) ((dipValue * context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * Lists the package of every activity that answers a MAIN intent in the HOME category. There
     * is one entry per activity, so a package can appear more than once.
     */
    private static List getHomePackageNames(Context context) {
        List<String> names = new ArrayList();
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.HOME");
        List<ResolveInfo> filters = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (int i = 0; i < filters.size(); i++) {
            names.add(filters.get(i).activityInfo.packageName);
        }
        return names;
    }

    /**
     * Keeps only the ASCII digits, so "a1-b2" gives "12". Null or empty input returns null, while
     * input with no digits returns "".
     */
    public static String force2NumString(String string) {
        if (TextUtils.isEmpty(string)) {
            return null;
        }
        String newstring = "";
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (c >= '0' && c <= '9') {
                newstring = newstring + c;
            }
        }
        return newstring;
    }

    /**
     * Replaces each character found in the eleven-character table with its index there, 0 through
     * 10, and keeps every other character as it is. The last table character therefore becomes the
     * two characters "10". Characters are mapped one at a time, so place-value units are not
     * combined.
     */
    public static String formatToArabicNumber(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        String newstring = "";
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if ("\u96f6\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341".contains(String.valueOf(c))) {
                newstring = newstring + "\u96f6\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341".indexOf(c);
            } else {
                newstring = newstring + c;
            }
        }
        return newstring;
    }

    /**
     * Reads the adb_enabled secure setting. Returns its value when it is 0 or more, and -1 when
     * the setting is absent (the -1 default), negative, or the read throws.
     */
    public static synchronized int getAdbStatus(Context context) {
        int adbEnabled;
        // The static synchronized modifier already holds the BaseUtils.class lock. This block
        // takes the same lock again, which Java allows because monitors are reentrant.
        synchronized (BaseUtils.class) {
            try {
                adbEnabled = Settings.Secure.getInt(context.getContentResolver(), "adb_enabled", -1);
                if (adbEnabled >= 0) {
                    MyLog.d("BaseUtils", "debug s0, " + adbEnabled);
                    return adbEnabled;
                }
            } catch (Exception e) {
                adbEnabled = -1;
            }
            adbEnabled = -1;
        }
        return adbEnabled;
    }

    /**
     * Returns the label of the calling app. A null context, or any Throwable during the lookup,
     * gives null.
     */
    public static String getAppName(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
        } catch (Throwable e) {
            MyLog.i("TAG", "getAppName >> e:" + e.toString());
            return null;
        }
    }

    /**
     * Returns the label of another installed package. If the lookup throws, for example because
     * the package is not installed, the package name itself is returned. Only a null context or an
     * empty name give null.
     */
    public static String getApplicationNameByPackageName(Context context, String pkgname) {
        if (context == null || TextUtils.isEmpty(pkgname)) {
            return null;
        }
        final PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(pkgname, PackageManager.GET_META_DATA);
            return packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (Exception e) {
            return pkgname;
        }
    }

    /**
     * Reads the AUTHORIZE_TOOL entry from this app's manifest meta-data and returns true only when
     * its string form is exactly "true". A manifest value of true arrives as a Boolean, whose
     * toString is "true", so it matches too. A missing meta-data bundle or missing entry makes the
     * chain throw NullPointerException, and the generic catch turns that into false.
     */
    public static synchronized boolean getAuthorizeToolRequest(Context context) {
        boolean result = false;
        synchronized (BaseUtils.class) {
            try {
                Object obj = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.get("AUTHORIZE_TOOL");
                String authorize_str = TextUtils.isEmpty(obj.toString()) ? "false" : obj.toString();
                if (authorize_str.equals("true")) {
                    result = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            MyLog.d("QuavaDor", "AUTHORIZE_TOOL_REQUEST \uff1a " + result);
        }
        return result;
    }

    /**
     * Multiplies the block size by the total block count of the data partition, divides by the
     * constant, and formats the result with two decimals followed by "GB". 4096-byte blocks ×
     * 1,000,000 blocks = 4.096e9, which gives about 3.81, so "3.81GB". The ".00" pattern drops a
     * leading zero, so 0.5 prints as ".50GB".
     */
    public static String getAvailableInternalMemorySize(Context context) {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return new DecimalFormat(".00").format((((float) (long) stat.getBlockSize()) * ((long) stat.getBlockCount())) / 1.0737418E9f) + "GB";
    }

    /**
     * Builds the broadcast address from the current Wi-Fi IP using intToBroadcastAddress. A dotted
     * numeric string is parsed directly by getByName, so no DNS lookup takes place.
     */
    public static InetAddress getBroadcastIp(Context context) {
        try {
            return InetAddress.getByName(intToBroadcastAddress(((WifiManager) context.getApplicationContext().getSystemService("wifi")).getConnectionInfo().getIpAddress()));
        } catch (UnknownHostException e) {
            MyLog.e("QuavaDor", "UnknownHostException in getBroadcastIP: " + e);
            return null;
        }
    }

    /**
     * Reads QD_CHANNEL_ID from the manifest meta-data and left-pads it with zeros to six
     * characters. Values of six or more characters are returned unchanged. An empty value is
     * replaced by Constant.DEFAULT_CUSTOMER_ID and then padded like any other. A missing bundle or
     * entry throws, and the catch returns the default without padding.
     */
    public static synchronized String getChannelID(Context context) {
        String result;
        synchronized (BaseUtils.class) {
            try {
                Object obj = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.get("QD_CHANNEL_ID");
                String channel = TextUtils.isEmpty(obj.toString()) ? Constant.DEFAULT_CUSTOMER_ID : obj.toString();
                int channelLength = channel.length();
                if (channelLength < 6) {
                    // The zero count is 6 minus the length: "42" takes four zeros and becomes
                    // "000042".
                    return "000000".substring(0, 6 - channelLength) + channel;
                }
                result = channel;
            } catch (PackageManager.NameNotFoundException e) {
                result = Constant.DEFAULT_CUSTOMER_ID;
                e.printStackTrace();
            } catch (Exception e2) {
                result = Constant.DEFAULT_CUSTOMER_ID;
                e2.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Keeps only ASCII digits and the characters that appear in the literal, dropping everything
     * else. Null or empty input gives null.
     */
    public static String getChineseNumberString(String string) {
        if (TextUtils.isEmpty(string)) {
            return null;
        }
        String newstring = "";
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if ("0123456789\u96f6\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343\u4e07\u4ebf".contains(String.valueOf(c))) {
                newstring = newstring + c;
            }
        }
        return newstring;
    }

    /**
     * Returns PackageManager's enabled-state value for the component. When the component is
     * unknown (IllegalArgumentException) or anything else fails, it returns the literal 2.
     */
    public static synchronized int getComponentEnableSetting(Context context, String pkg_name, String class_name) {
        int result;
        synchronized (BaseUtils.class) {
            try {
                return context.getPackageManager().getComponentEnabledSetting(new ComponentName(pkg_name, class_name));
            } catch (IllegalArgumentException e) {
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            result = 2;
        }
        return result;
    }

    /**
     * Splits the stored input-method id at "/" and keeps the first piece. split never returns
     * null, so a value with no slash is returned whole. An unset or empty setting gives null.
     */
    public static synchronized String getDefaultInputMethodPkgName(Context context) {
        String result;
        synchronized (BaseUtils.class) {
            String inputMethod = Settings.Secure.getString(context.getContentResolver(), "default_input_method");
            if (TextUtils.isEmpty(inputMethod)) {
                result = null;
            } else {
                String[] inputmethods = inputMethod.split("/");
                if (inputmethods != null) {
                    result = inputmethods[0];
                } else {
                    result = null;
                }
            }
        }
        return result;
    }

    /**
     * Reads the ANDROID_ID secure setting under the class lock. The result is passed through
     * unchanged, including null.
     */
    public static synchronized String getDeviceID(Context context) {
        String string;
        synchronized (BaseUtils.class) {
            string = Settings.Secure.getString(context.getContentResolver(), "android_id");
        }
        return string;
    }

    public static String getDeviceModel() {
        String deviceModel = new Build().MODEL;
        deviceModel.toUpperCase();
        return deviceModel;
    }

    public static int getDeviceResolutionHeight(Context mContext) {
        return mContext.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getDeviceResolutionWidth(Context mContext) {
        return mContext.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Reads the first line of the eth0 address file in sysfs. When the file cannot be opened or
     * read, the result is "". An empty file gives null, because readLine returns null at end of
     * stream.
     */
    public static String getEth0Mac() {
        String macSerial = "";
        try {
            FileReader fileReader = new FileReader("/sys/class/net/eth0/address");
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            macSerial = bufferedReader.readLine();
            bufferedReader.close();
            return macSerial;
        } catch (Exception e) {
            MyLog.d("AI", "getEth0Mac failed");
            return macSerial;
        }
    }

    /**
     * Returns the text after the last platform separator, or the whole string when there is none.
     * A path that ends in a separator gives "". Same logic as getPureFileName.
     */
    public static String getFilePureName(String absolutePath) {
        int index = absolutePath.lastIndexOf(File.separator);
        if (index < 0) {
            return absolutePath;
        }
        return absolutePath.substring(index + 1, absolutePath.length());
    }

    /**
     * Returns 0 for a missing path. Otherwise it returns FileInputStream.available(), an int, so
     * the result cannot exceed Integer.MAX_VALUE. Opening a directory throws to the caller.
     */
    public static long getFileSize(File file) throws Exception {
        if (!file.exists()) {
            return 0;
        }
        FileInputStream fis = new FileInputStream(file);
        long fileSize = (long) fis.available();
        fis.close();
        return fileSize;
    }

    /**
     * Downloads and decodes an image. A connect timeout of 0 means no limit while connecting, and
     * reads time out after 5000 ms. Returns null on I/O errors or when the stream is not an image
     * BitmapFactory can decode.
     */
    public static Bitmap getHttpBitmap(String url) {
        URL myFileUrl = null;
        Bitmap bitmap = null;
        try {
            myFileUrl = new URL(url);
        } catch (MalformedURLException e2) {
            e2.printStackTrace();
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setConnectTimeout(0);
            conn.setReadTimeout(5000);
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Walks every interface and address, skipping wildcard, loopback and non-IPv4 addresses. A
     * site-local address, or any other address that is not link-local, ends the scan of that
     * interface. The outer loop keeps going, so the result is the match from the last interface
     * that had one, or null.
     */
    @SuppressLint({"NewApi"})
    public static InetAddress getInetAddress() {
        InetAddress targetAddr = null;
        try {
            Enumeration enNetI = NetworkInterface.getNetworkInterfaces();
            while (enNetI.hasMoreElements()) {
                Enumeration enumIpAddr = ((NetworkInterface) enNetI.nextElement()).getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                    if (!(inetAddress.isAnyLocalAddress() || !(inetAddress instanceof Inet4Address) || inetAddress.isLoopbackAddress())) {
                        if (inetAddress.isSiteLocalAddress()) {
                            targetAddr = inetAddress;
                            break;
                        } else if (!inetAddress.isLinkLocalAddress()) {
                            targetAddr = inetAddress;
                            break;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return targetAddr;
    }

    /**
     * Returns the first non-loopback IPv4 address in enumeration order, whatever its interface or
     * kind. Returns null when there is none or the enumeration throws SocketException.
     */
    public static String getLocal_IPV4_Address() {
        try {
            Enumeration<NetworkInterface> eni = NetworkInterface.getNetworkInterfaces();
            while (eni.hasMoreElements()) {
                Enumeration<InetAddress> eip = eni.nextElement().getInetAddresses();
                while (eip.hasMoreElements()) {
                    InetAddress ip = eip.nextElement();
                    if (!ip.isLoopbackAddress() && (ip instanceof Inet4Address)) {
                        return ip.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            MyLog.e("IpAddress", ex.toString());
        }
        return null;
    }

    /**
     * Same scan as getLocal_IPV4_Address, but for IPv6. Returns null when nothing matches or
     * SocketException is thrown.
     */
    public static String getLocal_IPV6_Address() {
        try {
            Enumeration<NetworkInterface> eni = NetworkInterface.getNetworkInterfaces();
            while (eni.hasMoreElements()) {
                Enumeration<InetAddress> eip = eni.nextElement().getInetAddresses();
                while (eip.hasMoreElements()) {
                    InetAddress ip = eip.nextElement();
                    // Only IPv6 addresses are considered. The first non-loopback, non-link-local
                    // IPv6 address enumerated is returned.
                    if (!ip.isLoopbackAddress() && !ip.isLinkLocalAddress() && (ip instanceof Inet6Address)) {
                        return ip.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            MyLog.e("IpAddress", ex.toString());
        }
        return null;
    }

    /**
     * Looks for a MAC on interfaces that carry a usable IPv4 address. For a site-local address on
     * wlan0 or eth0, the sysfs address string is returned as soon as it is non-empty. Otherwise
     * the hardware address is recorded, and later matches overwrite it. The recorded bytes are
     * formatted as lowercase hex separated by colons, so {0x00,0x1a,0xff} gives "00:1a:ff".
     * Returns null when nothing was recorded.
     */
    @SuppressLint({"NewApi"})
    public static final String getMac() {
        StringBuffer sb = new StringBuffer();
        byte[] mac = null;
        try {
            Enumeration enNetI = NetworkInterface.getNetworkInterfaces();
            while (enNetI.hasMoreElements()) {
                NetworkInterface networkInterface = (NetworkInterface) enNetI.nextElement();
                Enumeration enumIpAddr = networkInterface.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                    if (!inetAddress.isAnyLocalAddress() && (inetAddress instanceof Inet4Address) && !inetAddress.isLoopbackAddress()) {
                        if (inetAddress.isSiteLocalAddress()) {
                            String wlan0mac="";
                            if(networkInterface.getName().equals("wlan0")){
                                wlan0mac = getWlan0Mac();
                            }else if(networkInterface.getName().equals("eth0")){
                                wlan0mac = getEth0Mac();
                            }
                            if(!TextUtils.isEmpty(wlan0mac)){
                                return wlan0mac;
                            }
                            // A site-local address without a sysfs MAC still records the hardware
                            // address, but scanning continues because a later interface may supply
                            // a sysfs value.
                            mac = networkInterface.getHardwareAddress();
                            continue;
                        }
                        // A non-site-local, non-link-local address records its interface's
                        // hardware address and ends that interface's scan.
                        if (!inetAddress.isLinkLocalAddress()) {
                            mac = networkInterface.getHardwareAddress();
                            break;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        if (mac != null) {
            for (byte b : mac) {
                sb.append(formatMacByte(b));
            }
            // Drops the trailing colon left by the last formatMacByte call.
            return sb.substring(0, sb.length() - 1);
        }
        return null;
    }

    /**
     * Same digit filter as force2NumString: "a1-b2" gives "12", input with no digits gives "", and
     * null or empty input gives null.
     */
    public static String getNumString(String string) {
        if (TextUtils.isEmpty(string)) {
            return null;
        }
        String newstring = "";
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (c >= '0' && c <= '9') {
                newstring = newstring + c;
            }
        }
        return newstring;
    }

    public static String getOSVersionDisplayID() {
        return Build.DISPLAY;
    }

    public static String getOSVersionRelease() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Finds an installed app whose launcher label matches the given name. Spaces and hyphens are
     * removed and both sides are upper-cased, and each label also passes through ZHConverter
     * instance 1. A label matches when the query ends with it, so "OPENYOUTUBE" matches "YOUTUBE".
     * Among matches, the longest package name wins, and on equal lengths the first one is kept.
     * Returns "" when nothing matches and null when the cleaned query is empty.
     */
    public static String getPackageByName(Context context, String pkg_name) {
        String name = WordsUtils.deleteSpecialWord(WordsUtils.deleteSpecialWord(pkg_name, " "), "-");
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        name = name.toUpperCase();
        String apppkg = "";
        try {
            PackageManager localPackageManager = context.getPackageManager();
            Intent localIntent = new Intent("android.intent.action.MAIN", null);
            localIntent.addCategory("android.intent.category.LAUNCHER");
            List localList = localPackageManager.queryIntentActivities(localIntent, PackageManager.MATCH_ALL);
            // If no launcher-category activity exists at all, the query is retried over every MAIN
            // activity.
            if (localList.size() == 0) {
                localIntent = new Intent("android.intent.action.MAIN", null);
                localList = localPackageManager.queryIntentActivities(localIntent, PackageManager.MATCH_ALL);
            }
            ZHConverter converter = ZHConverter.getInstance(1);
            for (int i = 0; i < localList.size(); i++) {
                ResolveInfo localResolveInfo = (ResolveInfo) localList.get(i);
                AppEntry appEntry = new AppEntry();
                appEntry.label = localResolveInfo.activityInfo.loadLabel(context.getPackageManager()).toString();
                appEntry.packageName = localResolveInfo.activityInfo.packageName;
                String appname = WordsUtils.deleteSpecialWord(WordsUtils.deleteSpecialWord(appEntry.label, " "), "-").toUpperCase();
                // A label that is empty after cleanup matches any query, because every string ends
                // with "".
                if (name.endsWith(converter.convert(appname))) {
                    String tempapp = appEntry.packageName;
                    if (!TextUtils.isEmpty(tempapp)) {
                        if (TextUtils.isEmpty(apppkg)) {
                            apppkg = tempapp;
                        } else if (apppkg.length() < tempapp.length()) {
                            apppkg = tempapp;
                        }
                    }
                }
            }
            return apppkg;
        } catch (Exception e1) {
            e1.printStackTrace();
            return apppkg;
        }
    }

    /**
     * Returns -1 for a null context or an empty name, 0 when no installed package matches, and
     * otherwise the int versionCode. Exceptions from the package list reach the caller.
     */
    public static int getPackageVersionCode(Context context, String pkgname) {
        if (context == null || TextUtils.isEmpty(pkgname)) {
            return -1;
        }
        for (PackageInfo packageInfo : context.getPackageManager().getInstalledPackages(0)) {
            if (packageInfo.applicationInfo.packageName.equals(pkgname)) {
                return packageInfo.versionCode;
            }
        }
        return 0;
    }

    public static String getPureFileName(String absolutePath) {
        int index = absolutePath.lastIndexOf(File.separator);
        if (index < 0) {
            return absolutePath;
        }
        return absolutePath.substring(index + 1, absolutePath.length());
    }

    /**
     * Returns size random decimal digits, so size 4 might give "0392". Leading zeros are kept.
     * Seeding with currentTimeMillis means two calls in the same millisecond produce the same
     * string. A size of 0 or less gives null.
     */
    public static String getRamNumString(int size) {
        String ram = null;
        if (size <= 0) {
            return null;
        }
        try {
            Random mRandom = new Random(System.currentTimeMillis());
            ram = "";
            for (int i = 0; i < size; i++) {
                ram = ram + mRandom.nextInt(10);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        MyLog.d("RamString", "size: " + size + ", get: " + ram);
        return ram;
    }

    /**
     * Returns a random int in [0, max), or 0 when max is 0 or negative. It uses the same
     * time-based seed as getRamNumString.
     */
    public static int getRamValue(int max) {
        int value = 0;
        if (max <= 0) {
            return 0;
        }
        try {
            value = new Random(System.currentTimeMillis()).nextInt(max);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Reads the Content-Length header, which makes getContentLength send the request itself. A
     * missing header, or one too large for an int, comes back as -1 and is returned as -1. Only
     * exceptions produce 0.
     */
    public static long getRemoteUrlFileSize(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            return (long) conn.getContentLength();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Draws a rounded rectangle of the bitmap's size with the given corner radius, then draws the
     * source over it. The output is a new ARGB_8888 bitmap the same size as the input, with
     * transparent corners; the input is left untouched.
     */
    public static Bitmap getRoundBitmap(Bitmap bitmap, int radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Rect dst = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(dst);
        Paint paint = new Paint();
        PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, 3);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(-16777216);
        canvas.drawRoundRect(rectF, (float) radius, (float) radius, paint);
        // SRC_IN keeps source pixels only where the rounded shape was already drawn. That is why
        // the shape must be drawn before the bitmap: the other order would leave nothing inside.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        paint.setStyle(Paint.Style.FILL);
        canvas.setDrawFilter(pfd);
        canvas.drawBitmap(bitmap, src, dst, paint);
        return output;
    }

    public static int getScreenHeight(Activity mActivity) {
        return mActivity.getWindowManager().getDefaultDisplay().getHeight();
    }

    public static int getScreenWidth(Activity mActivity) {
        return mActivity.getWindowManager().getDefaultDisplay().getWidth();
    }

    /**
     * Returns the soft_uuid stored in the settings preferences when the key exists, and otherwise
     * the value from getUuidByAndroidId. Nothing is written here, so the stored value must be
     * saved elsewhere.
     */
    public static synchronized String getSoftUUID(Context context) {
        String uuid;
        synchronized (BaseUtils.class) {
            uuid = getUuidByAndroidId(context);
            SharedPrefsCtl sharedPrefsCtl = new SharedPrefsCtl(SETTING_SHAREDPREFS_FILE);
            if (sharedPrefsCtl.contains(context, "soft_uuid")) {
                uuid = (String) sharedPrefsCtl.load(context, "soft_uuid", getUuidByAndroidId(context));
            }
        }
        return uuid;
    }

    /**
     * Calls the platform's hidden SystemProperties.get(key, def) through reflection. Because get
     * is static, the receiver passed to invoke is ignored. Any reflection or access failure
     * returns "" rather than def.
     */
    public static synchronized String getSystemProperties(String key, String def) {
        String ret;
        synchronized (BaseUtils.class) {
            try {
                Class c = Class.forName("android.os.SystemProperties");
                ret = (String) c.getMethod("get", new Class[]{String.class, String.class}).invoke(c, new Object[]{key, def});
                MyLog.d("BaseUtils", "got " + ret);
            } catch (Exception e) {
                ret = "";
            }
        }
        return ret;
    }

    public static String getSystemTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public static int getTargetSdkVersion(Context context) {
        return context.getApplicationInfo().targetSdkVersion;
    }

    /**
     * Epoch milliseconds as a decimal string. getTimeStamp2 returns the same value as a long.
     */
    public static String getTimeStamp() {
        return String.valueOf(Calendar.getInstance().getTimeInMillis());
    }

    public static long getTimeStamp2() {
        return Calendar.getInstance().getTimeInMillis();
    }

    /**
     * On API 21 and above, queries usage stats for the last hour, or the last two hours when that
     * is empty, and picks the package used most recently. When that yields nothing it falls back
     * to getTopAppByEvent. Older releases ask ActivityManager for the top task. Returns "" when
     * every path fails.
     */
    public static synchronized String getTopApp(Context context) {
        String topActivity = "";
        synchronized (BaseUtils.class) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                UsageStatsManager usage = (UsageStatsManager) context.getSystemService("usagestats");
                if (usage != null) {
                    long ts = System.currentTimeMillis();
                    List usageStatsList = usage.queryUsageStats(UsageStatsManager.INTERVAL_BEST, ts - 3600000, ts);
                    if (usageStatsList == null || usageStatsList.size() == 0) {
                        usageStatsList = usage.queryUsageStats(UsageStatsManager.INTERVAL_BEST, ts - 7200000, ts);
                    }
                    if (usageStatsList != null && !usageStatsList.isEmpty()) {
                        // Index 0 is the first candidate and is never filtered, so it wins when no
                        // later entry beats it. For last-used times [100, 300, 200], each with
                        // foreground time, index 1 is chosen.
                        int mostRecentUsed = 0;
                        for (int i = 0; i < usageStatsList.size(); i++) {
                            // An entry replaces the candidate only if it had some foreground time,
                            // was used strictly later than the candidate, and is not the "android"
                            // package.
                            if (!(((UsageStats) usageStatsList.get(i)).getTotalTimeInForeground() == 0 || ((UsageStats) usageStatsList.get(i)).getLastTimeUsed() <= ((UsageStats) usageStatsList.get(mostRecentUsed)).getLastTimeUsed() || ((UsageStats) usageStatsList.get(i)).getPackageName().equals("android"))) {
                                mostRecentUsed = i;
                            }
                        }
                        topActivity = ((UsageStats) usageStatsList.get(mostRecentUsed)).getPackageName();
                    }
                    MyLog.i("Utils", "top status running app is : " + topActivity);
                }
                if (TextUtils.isEmpty(topActivity)) {
                    topActivity = getTopAppByEvent(context);
                }
            } else {
                topActivity = getTopAppPackageOldSdk(context);
            }
        }
        return topActivity;
    }

    /**
     * Same one-hour then two-hour window as getTopApp, but over events returned by
     * EventUtils.getEventList. It picks the event with the latest timestamp that is not from
     * "android". Only strictly later timestamps replace the candidate, so among equal timestamps
     * the earlier event wins. Returns "" below API 21 or when the list is empty.
     */
    public static synchronized String getTopAppByEvent(Context context) {
        String topActivity = "";
        synchronized (BaseUtils.class) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                long ts = System.currentTimeMillis();
                List<UsageEvents.Event> usageEvents = EventUtils.getEventList(context, ts - 3600000, ts);
                MyLog.i("Utils", "Running app events : " + usageEvents.size());
                if (usageEvents.size() == 0) {
                    usageEvents = EventUtils.getEventList(context, ts - 7200000, ts);
                    MyLog.i("Utils", "Running app events : " + usageEvents.size());
                }
                if (!usageEvents.isEmpty()) {
                    int mostRecentUsed = 0;
                    for (int i = 0; i < usageEvents.size(); i++) {
                        if (usageEvents.get(i).getTimeStamp() > usageEvents.get(mostRecentUsed).getTimeStamp() && !usageEvents.get(i).getPackageName().equals("android")) {
                            mostRecentUsed = i;
                        }
                    }
                    topActivity = usageEvents.get(mostRecentUsed).getPackageName();
                }
                MyLog.i("Utils", "top event running app is : " + topActivity);
            }
        }
        return topActivity;
    }

    /**
     * getRunningTasks(1) returns at most the top task, and get(0) throws IndexOutOfBoundsException
     * when that list is empty.
     */
    public static synchronized String getTopAppPackageOldSdk(Context context) {
        String packageName;
        synchronized (BaseUtils.class) {
            packageName = ((ActivityManager) context.getSystemService("activity")).getRunningTasks(1).get(0).topActivity.getPackageName();
            MyLog.d("Utils", "get top package:" + packageName);
        }
        return packageName;
    }

    /**
     * Appends Constant.PRODUCT_ID to the Android ID. A null Android ID turns into the text "null"
     * at the start of the result.
     */
    public static synchronized String getUuidByAndroidId(Context context) {
        String str;
        synchronized (BaseUtils.class) {
            str = getDeviceID(context) + Constant.PRODUCT_ID;
        }
        return str;
    }

    /**
     * Calls the hidden getWifiApState method through reflection and maps the integer to this
     * class's enum by ordinal. After the adjustment only 0–4 are valid, so 13 maps to ordinal 3,
     * WIFI_AP_STATE_ENABLED. Any other value throws ArrayIndexOutOfBoundsException, and the catch
     * turns it into WIFI_AP_STATE_FAILED, as it does any reflection failure.
     */
    public static WIFI_AP_STATE getWifiApState(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService("wifi");
            Method method = wifiManager.getClass().getMethod("getWifiApState", new Class[0]);
            int state = ((Integer) method.invoke(wifiManager, new Object[0])).intValue();
            // states above 10 are offset by 10
            if (state > 10) {
                state -= 10;
            }
            return WIFI_AP_STATE.class.getEnumConstants()[state];
        } catch (Exception e) {
            return WIFI_AP_STATE.WIFI_AP_STATE_FAILED;
        }
    }

    /**
     * Returns the RSSI of the current Wi-Fi connection. On any exception it returns 100, which
     * callers can treat as a failure marker.
     */
    public static int getWifiRssi(Context context) {
        try {
            return ((WifiManager) context.getSystemService("wifi")).getConnectionInfo().getRssi();
        } catch (Exception e) {
            e.printStackTrace();
            return 100;
        }
    }

    /**
     * Reads the first line of the wlan0 address file in sysfs. When the file cannot be read, the
     * result is "". An empty file gives null.
     */
    public static String getWlan0Mac() {
        String macSerial = "";
        try {
            FileReader fileReader = new FileReader("/sys/class/net/wlan0/address");
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            macSerial = bufferedReader.readLine();
            bufferedReader.close();
            return macSerial;
        } catch (Exception e) {
            MyLog.d("AI", "getWlan0Mac failed");
            return macSerial;
        }
    }

    public static void installApk(Context context, String absolutePath) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.addFlags(335544320);
        intent.setDataAndType(Uri.parse("file://" + absolutePath), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * Checks the first running process whose name contains pkg_name as a substring, so "com.a"
     * also matches "com.ab". Returns true when that process's importance is not
     * IMPORTANCE_FOREGROUND. A package with no listed process returns false, just as a foreground
     * one does.
     */
    public static boolean isBackground(Context context, String pkg_name) {
        for (ActivityManager.RunningAppProcessInfo appProcess : ((ActivityManager) context.getSystemService("activity")).getRunningAppProcesses()) {
            if (appProcess.processName.contains(pkg_name)) {
                MyLog.i(context.getPackageName(), "This appimportace =" + appProcess.importance + ",context.getClass().getName()=" + context.getClass().getName());
                if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    MyLog.i(context.getPackageName(), "running background " + appProcess.processName);
                    return true;
                }
                MyLog.i(context.getPackageName(), "running foreground " + appProcess.processName);
                return false;
            }
        }
        return false;
    }

    /**
     * Compares the configuration locale's language code with "en". isVietnamese and isZh do the
     * same with "vi" and "zh".
     */
    public static boolean isEnglish(Context context) {
        if (context.getResources().getConfiguration().locale.getLanguage().equals(new Locale("en", "", "").getLanguage())) {
            return true;
        }
        return false;
    }

    /**
     * True only when pkgName is among the packages that answer the HOME intent. An empty name, an
     * empty list or any exception give false.
     */
    public static boolean isHome(Context context, String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return false;
        }
        try {
            List<String> homePackageNames = getHomePackageNames(context);
            if (homePackageNames != null && homePackageNames.size() > 0) {
                return homePackageNames.contains(pkgName);
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true as soon as any network known to ConnectivityManager reports CONNECTED.
     * getAllNetworkInfo covers every network type, not only Wi-Fi.
     */
    public static boolean isNetworkAvailable(Context mContext) {
        Exception e;
        boolean result = false;
        try {
            ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService("connectivity");
            if (connectivity == null) {
                return false;
            }
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info == null) {
                return false;
            }
            for (int i = 0; i < info.length; i++) {
                if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
            return false;
        } catch (Exception e2) {
            e = e2;
            e.printStackTrace();
            return result;
        }
    }

    /**
     * Times are HHMM integers, as built by getHourMinuteString. When begin < end, the current time
     * must fall in [begin, end): with 800 and 1730, 1200 is inside and 1730 is not. When begin >
     * end the window wraps past midnight, so 2200 to 600 accepts 2300 and 500. Equal bounds, empty
     * bounds, or two bounds that both fail to parse (both 0) accept any time.
     */
    public static boolean isPlayTime(String timebeg, String timeend) {
        if (TextUtils.isEmpty(timebeg) || TextUtils.isEmpty(timeend)) {
            return true;
        }
        String hournminute = getHourMinuteString();
        int timebeg_int = parseString2Int(timebeg);
        int timeend_int = parseString2Int(timeend);
        int hournminute_int = parseString2Int(hournminute);
        boolean inWindow = false;
        if (timebeg_int < timeend_int) {
            if (timebeg_int <= hournminute_int && hournminute_int < timeend_int) {
                inWindow = true;
            }
        } else if (timebeg_int == timeend_int) {
            inWindow = true;
        } else if (timebeg_int > timeend_int && (timebeg_int <= hournminute_int || hournminute_int < timeend_int)) {
            inWindow = true;
        }
        if (inWindow) {
            return true;
        }
        return false;
    }

    public static boolean isScreenOn(Context context) {
        return ((PowerManager) context.getSystemService("power")).isScreenOn();
    }

    /**
     * Compares class names with up to 200 running services. Only the class name is compared, not
     * the package that hosts the service.
     */
    public static synchronized boolean isServiceRunning(Context context, Class<?> serviceClass) {
        synchronized (BaseUtils.class) {
            for (ActivityManager.RunningServiceInfo service : ((ActivityManager) context.getSystemService("activity")).getRunningServices(200)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
            return false;
        }
    }

    public static boolean isSystemApp(PackageInfo pi) {
        return (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Set only for a system app whose preinstalled version has been replaced by an update. Such
     * apps also carry FLAG_SYSTEM, which isSystemApp tests.
     */
    public static boolean isSystemUpdateApp(PackageInfo pi) {
        return (pi.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
    }

    public static boolean isVietnamese(Context context) {
        if (context.getResources().getConfiguration().locale.getLanguage().equals(new Locale("vi", "", "").getLanguage())) {
            return true;
        }
        return false;
    }

    /**
     * Calls the hidden isWifiApEnabled method through reflection. Any failure, including a missing
     * method, gives false.
     */
    public static boolean isWifiApEnable(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService("wifi");
            Method method = wifiManager.getClass().getMethod("isWifiApEnabled", new Class[0]);
            return ((Boolean) method.invoke(wifiManager, new Object[0])).booleanValue();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isZh(Context context) {
        if (context.getResources().getConfiguration().locale.getLanguage().equals(new Locale("zh", "", "").getLanguage())) {
            return true;
        }
        return false;
    }

    /**
     * Looks for an exact package match among installed packages, then picks an activity: first
     * MAIN with the LAUNCHER category, then any MAIN activity in the package if there is none.
     * Starts the first result as an explicit component and returns whether startActivity was
     * reached. Returns false when the package is not installed.
     */
    public static boolean openAppPure(Context mContext, String packagename, String appname) {
        PackageManager localPackageManager = mContext.getPackageManager();
        for (PackageInfo packageInfo : localPackageManager.getInstalledPackages(0)) {
            if (packageInfo.applicationInfo.packageName.equals(packagename)) {
                try {
                    packageInfo = mContext.getPackageManager().getPackageInfo(packagename, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    packageInfo = null;
                }
                Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
                resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                resolveIntent.setPackage(packageInfo.packageName);
                List<ResolveInfo> resolveinfoList = localPackageManager.queryIntentActivities(resolveIntent, 131072);
                if (resolveinfoList.size() == 0) {
                    resolveIntent = new Intent(Intent.ACTION_MAIN, null);
                    resolveIntent.setPackage(packageInfo.packageName);
                    resolveinfoList = localPackageManager.queryIntentActivities(resolveIntent, 131072);
                }
                boolean startapp = false;
                try {
                    // An empty list makes next() throw, and the catch below turns that into false.
                    ResolveInfo extra = (ResolveInfo) resolveinfoList.iterator().next();
                    if (extra != null) {
                        Intent intent = new Intent("android.intent.action.MAIN");
                        intent.setFlags(335544320);
                        intent.setComponent(new ComponentName(packagename, extra.activityInfo.name));
                        mContext.startActivity(intent);
                        startapp = true;
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                return startapp;
            }
        }
        if (TextUtils.isEmpty(appname)) {
            return false;
        }
        return false;
    }

    /**
     * Opens the system screen for managing applications. Like the other openXxxSetting helpers, it
     * returns false when no activity handles the action or startActivity throws.
     */
    public static boolean openApplicationSetting(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            intent.setFlags(335544320);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Tries two calendar packages in order and stops at the first one that starts.
     */
    public static boolean openCalendar(Context mContext) {
        if (openAppPure(mContext, "com.android.calendar", null)) {
            return true;
        }
        if (openAppPure(mContext, "com.dazzlewisdom.calendar", null)) {
            return true;
        }
        return false;
    }

    public static boolean openCamera(Context mContext) {
        if (openAppPure(mContext, "com.android.camera2", null)) {
            return true;
        }
        return false;
    }

    public static boolean openDisplaySetting(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
            intent.setFlags(335544320);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean openMyApplications(Context mContext) {
        if (openAppPure(mContext, "com.sellator.NativeApps", null)) {
            return true;
        }
        return false;
    }

    public static boolean openNetworkSetting(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            intent.setFlags(335544320);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean openPrivacySetting(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_PRIVACY_SETTINGS);
            intent.setFlags(335544320);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean openSoundSetting(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_SOUND_SETTINGS);
            intent.setFlags(335544320);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opens the system home-app chooser settings. It follows the same pattern and failure handling
     * as openApplicationSetting.
     */
    public static boolean openSysHomeSetting(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_HOME_SETTINGS);
            intent.setFlags(335544320);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Unlike parseString2Double and parseString2Float, bad text such as "12a" or a value outside
     * the int range is caught and gives 0. A result of 0 therefore cannot tell a failure from a
     * real zero.
     */
    public static int parseString2Int(String buff) {
        try {
            if (TextUtils.isEmpty(buff)) {
                return 0;
            }
            return Integer.parseInt(buff);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Same as parseString2Int but for long: empty or unparsable text gives 0.
     */
    public static long parseString2Long(String buff) {
        try {
            if (TextUtils.isEmpty(buff)) {
                return 0;
            }
            return Long.parseLong(buff);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Null or empty input gives 0. Other text that is not a number makes Float.parseFloat throw to
     * the caller.
     */
    public static float parseString2Float(String buff) {
        if (TextUtils.isEmpty(buff)) {
            return 0.0f;
        }
        return Float.parseFloat(buff);
    }

    /**
     * Inverse of dip2px, with the same +0.5 rounding: 17px at density 1.5 gives 11.33+0.5 = 11.83,
     * truncated to 11.
     */
    public static int px2dip(Context context, float pxValue) {
        return (int) ((pxValue / context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * Leaves Wi-Fi alone when it is already connected or the hotspot is on. Otherwise it turns
     * Wi-Fi off, sleeps the calling thread for one second, and turns it back on.
     */
    public static void refreshWifi(Context context) {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        switch  (networkInfo.getState()) {
            case CONNECTED:
                return;
            default:
                if (isWifiApEnable(context)) {
                    return;
                }
                try {
                    toggleWiFi(context, false);
                    Thread.sleep(1000);
                    toggleWiFi(context, true);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
        }
    }

    public static boolean runLocalVideoPlayer(Context mContext) {
        if (openAppPure(mContext, "com.xiaobaifile.xbplayer", null)) {
            return true;
        }
        return false;
    }

    /**
     * Tries seven candidate file-manager packages in order. The first one that is installed and
     * has a startable MAIN activity wins, so the order sets the priority when several are present.
     */
    public static boolean runTVFileManager(Context mContext) {
        if (openAppPure(mContext, "com.softwinner.TvdFileManager", null)) {
            return true;
        }
        if (openAppPure(mContext, "com.android.rockchip", null)) {
            return true;
        }
        if (openAppPure(mContext, "com.droidlogic.FileBrower", null)) {
            return true;
        }
        if (openAppPure(mContext, "com.tv.filemanager", null)) {
            return true;
        }
        if (openAppPure(mContext, "com.xiaobaifile.tv", null)) {
            return true;
        }
        if (openAppPure(mContext, "com.coresmore.mfile", null)) {
            return true;
        }
        if (openAppPure(mContext, "com.chaozhuo.filemanager", null)) {
            return true;
        }
        return false;
    }

    /**
     * Starts a service in this app's own package with the behavior action, passing "HOME" and
     * category 0 as extras.
     */
    public static void sendHomeActionToBehaviorService(Context context) {
        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        intent.setAction("com.sellator.quavador.action.behavior");
        Bundle bundle = new Bundle();
        bundle.putString("asr.behavior.ai.result", "HOME");
        bundle.putLong("asr.behavior.ai.category", 0);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    /**
     * Returns true without changing anything when the file is neither writable nor executable.
     * That includes a missing file, for which both checks are false. Otherwise it returns the
     * result of setReadOnly.
     */
    public static boolean setFileReadOnly(String path) {
        try {
            File f = new File(path);
            if (f.canWrite() || f.canExecute()) {
                return f.setReadOnly();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns true at once if the file is already writable. Otherwise it asks File.setWritable to
     * set the owner's write bit and returns whether that worked. A missing file is not created,
     * and the call returns false for it.
     */
    public static boolean setFileWritable(String path) {
        try {
            File f = new File(path);
            if (f.canWrite()) {
                return true;
            }
            return f.setWritable(true);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * The second argument goes to File.setWritable's ownerOnly parameter: true limits the write
     * bit to the owner, and false grants it to everyone.
     */
    public static boolean setFileWritable(String path, boolean to_others) {
        try {
            File f = new File(path);
            if (f.canWrite()) {
                return true;
            }
            return f.setWritable(true, to_others);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Calls the hidden SystemProperties.set(key, val) through reflection. Every failure is
     * ignored, so the caller cannot tell whether the property changed.
     */
    public static synchronized void setSystemProperties(String key, String val) {
        synchronized (BaseUtils.class) {
            try {
                Class c = Class.forName("android.os.SystemProperties");
                c.getMethod("set", new Class[]{String.class, String.class}).invoke(c, new Object[]{key, val});
            } catch (Exception e) {
            }
        }
    }

    /**
     * When enabling, turns client Wi-Fi off first. It then reads the current hotspot configuration
     * through the hidden getter and passes it to the hidden setWifiApEnabled, returning that
     * method's result. Any reflection or call failure gives false.
     */
    public static boolean setWifiApEnabled(Context context, boolean enabled) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService("wifi");
            if (enabled) {
                wifiManager.setWifiEnabled(false);
            }
            Method method = wifiManager.getClass().getMethod("getWifiApConfiguration", new Class[0]);
            WifiConfiguration wifiConfig = (WifiConfiguration) method.invoke(wifiManager, new Object[0]);
            Method method2 = wifiManager.getClass().getMethod("setWifiApEnabled", new Class[]{WifiConfiguration.class, Boolean.TYPE});
            return ((Boolean) method2.invoke(wifiManager, new Object[]{wifiConfig, Boolean.valueOf(enabled)})).booleanValue();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean showInstalledAppOnly(Context context) {
        boolean result;
        synchronized (BaseUtils.class) {
            result = true;
        }
        return result;
    }

    /**
     * Requests the system uninstall screen for an installed package. When checkPackageInstalled
     * finds no match, it returns false without prompting. A true result means only that the screen
     * was requested; exceptions from startActivity reach the caller.
     */
    public static boolean uninstallApk(Context context, String pkg) throws Exception {
        if (checkPackageInstalled(context, pkg)) {
            Uri packageURI = Uri.parse("package:" + pkg);
            Intent uninstallIntent = new Intent("android.intent.action.DELETE", packageURI);
            uninstallIntent.addFlags(335544320);
            context.startActivity(uninstallIntent);
            return true;
        }
        return false;
    }

    /**
     * Replaces the file's contents with content followed by the platform line separator, creating
     * the file if it is absent. Every exception is swallowed, so callers get no signal on failure.
     */
    public static void writefile(String filename, String content) {
        Writer fw = null;
        BufferedWriter osw = null;
        try {
            fw = new FileWriter(filename, false);
            osw = new BufferedWriter(fw);
            osw.write(content);
            osw.newLine();
            osw.flush();
            osw.close();
            fw.close();
        } catch (IOException e) {
            try {
                if (osw != null) {
                    osw.close();
                }
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException e2) {
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes the system line separator as a text node, so the serialized XML breaks onto a new
     * line at that point. An IOException is only printed.
     */
    public static void xmlChangeLine(XmlSerializer serializer) {
        try {
            serializer.text(System.getProperty("line.separator"));
        } catch (IOException e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Same as the three-argument form, with a null keyword.
     */
    public static synchronized void startAppInstallServiceForce(Context context, String url) {
        synchronized (BaseUtils.class) {
            startAppInstallServiceForce(context, url, null);
        }
    }

    /**
     * Starts a service in this app's own package with the install action, carrying url and keyword
     * (which may be null) as extras.
     */
    public static synchronized void startAppInstallServiceForce(Context context, String url, String keyword) {
        synchronized (BaseUtils.class) {
            Intent intent = new Intent();
            intent.setPackage(context.getPackageName());
            intent.setAction("com.sellator.quavador.action.app.install");
            Bundle args = new Bundle();
            args.putString("app.install.url.config", url);
            args.putString("app.install.keyword", keyword);
            intent.putExtras(args);
            context.startService(intent);
        }
    }

    /**
     * Calls WifiManager.setWifiEnabled directly and does not return or check its result.
     */
    public static void toggleWiFi(Context context, boolean status) {
        ((WifiManager) context.getSystemService("wifi")).setWifiEnabled(status);
    }

    /**
     * Delegates to the three-argument form with a background value of -1.
     */
    public static Bitmap createQRImage(String url, int widths) {
        return createQRImage(url, widths, -1);
    }

    /**
     * Same encoding and row-by-row pixel layout as the four-argument createQRImage, but with a
     * fixed foreground value; only the background can be chosen. Null or empty text, or a
     * WriterException, returns null.
     */
    public static Bitmap createQRImage(String url, int widths, int backgroundColor) {
        Bitmap bitmap = null;
        try {
            if (url == null || "".equals(url) || url.length() < 1) {
                return null;
            }
            Hashtable<EncodeHintType, String> hashtable = new Hashtable();
            hashtable.put(EncodeHintType.CHARACTER_SET, "utf-8");
            BitMatrix bitMatrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, widths, widths, hashtable);
            int[] pixels = new int[(widths * widths)];
            for (int y = 0; y < widths; y++) {
                for (int x = 0; x < widths; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[(y * widths) + x] = -16777216;
                    } else {
                        pixels[(y * widths) + x] = backgroundColor;
                    }
                }
            }
            bitmap = Bitmap.createBitmap(widths, widths, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, widths, 0, 0, widths, widths);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
            return bitmap;
        }
    }

    /**
     * The order of these constants matters: getWifiApState maps the platform integer to them by
     * ordinal, so reordering or inserting constants changes the mapping.
     */
    public enum WIFI_AP_STATE {
        WIFI_AP_STATE_DISABLING,
        WIFI_AP_STATE_DISABLED,
        WIFI_AP_STATE_ENABLING,
        WIFI_AP_STATE_ENABLED,
        WIFI_AP_STATE_FAILED
    }
}
