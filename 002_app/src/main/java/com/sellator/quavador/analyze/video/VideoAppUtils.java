/*
 * Helpers for recognizing spoken video commands and passing searches to installed video apps. A
 * private preferences file maps package names to version codes: cachePackage adds an entry only
 * once, removeCachedPackage deletes it, and getPackagesByValue lists the packages whose stored
 * number equals a given value. isVideoAppNameWithPackage classifies lowercased command text by
 * fixed app-name suffixes and by pairs of request and category words, using stripPrefix to trim
 * request words. searchInPackage screens out system, updated-system, home-launcher and this app's
 * own packages, then tries searchViaLocalHttp on consecutive loopback ports; searchViaBroadcast is
 * a separate path that sends an intent instead.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class VideoAppUtils {
    /**
     * Name of the preferences file shared by the cache methods; keys are package names and values
     * are the ints written by cachePackage.
     */
    private static String preferencesName = "applist.video";
    private static String logTag = "VideoUtils";

    /**
     * Returns true for any final status from 100 to 399, so a 200 passes and a 404 or 500 fails.
     * Any failure to open, connect or read the status yields false. timeout is in milliseconds and
     * applies to both connecting and reading.
     */
    public static boolean isUrlReachable(String url, int timeout) {
        try {
            URL urlObj = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            try {
                conn.connect();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            // getResponseCode sends the request and blocks for up to the read timeout waiting for
            // the reply.
            int code = conn.getResponseCode();
            return (code >= 100) && (code < 400);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes the package's entry synchronously with commit; an empty name or an absent key leaves
     * the file untouched.
     */
    public static void removeCachedPackage(Context context, String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            SharedPreferences sp = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
            if (sp.contains(packageName)) {
                sp.edit().remove(packageName).commit();
            }
        }
    }

    /**
     * Removes strPrefix once, and only when speech starts with it; e.g. ("打开电影", "打开") gives "电影".
     * An empty or null argument returns speech unchanged, and a repeated prefix loses only its
     * first copy.
     */
    static public synchronized String stripPrefix(String speech, String strPrefix) {
        if (!TextUtils.isEmpty(strPrefix) && !TextUtils.isEmpty(speech)) {
            try {
                if (speech.startsWith(strPrefix)) {
                    speech = speech.substring(strPrefix.length());
                }
            } catch (Exception e) {
                return speech;
            }
        }
        return speech;
    }

    /**
     * Scans every stored entry and collects the keys whose value equals value, e.g. packages
     * cached with a given version code. Each value is cast to Integer, so the file is expected to
     * hold only the ints written by cachePackage; result order follows the map's iteration.
     */
    public static List getPackagesByValue(Context context, int value) {
        SharedPreferences sp = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        List<String> appNames = new ArrayList<>();
        Map<String, ?> map = sp.getAll();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            String packageName = entry.getKey();
            Integer intValue = (Integer) entry.getValue();
            if (intValue == value) {
                appNames.add(packageName);
            }
        }
        return appNames;
    }

    /**
     * Asks the package manager for activities that answer a MAIN intent in the HOME category and
     * returns their package names, one per matching activity, so a package can appear more than
     * once.
     */
    private static List getHomeLauncherPackages(Context context) {
        List packageNames = new ArrayList();
        PackageManager mPackageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        List<ResolveInfo> resolveinfoList = mPackageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : resolveinfoList) {
            packageNames.add(info.activityInfo.packageName);
        }
        return packageNames;
    }

    /***
     * 判断是否系统桌面应用程序
     */
    private static boolean isHomeLauncherPackage(Context context, String packageName) {
        // An exception from the query, an empty launcher list, or an empty name each produce
        // false.
        try {
            List<String> homeLauncherPackageList = getHomeLauncherPackages(context);
            if (null != homeLauncherPackageList && homeLauncherPackageList.size() > 0) {
                if (!TextUtils.isEmpty(packageName)) {
                    return homeLauncherPackageList.contains(packageName);
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean isVideoAppName(Context context, String appName) {
        return isVideoAppNameWithPackage(context, appName, null);
    }

    /**
     * Returns true when the lowercased command names a known video app by suffix, or asks to watch
     * or open a video category with little else said. appName must not be null. packageName
     * matters only in the category branch, where one of five listed packages turns a match into
     * false; passing null, as isVideoAppName does, skips that check.
     */
    public static boolean isVideoAppNameWithPackage(Context context, String appName, String packageName) {
        String cmdtext = appName.toLowerCase();
        if (cmdtext.endsWith("腾讯视频") || cmdtext.endsWith("云视听极光") || cmdtext.endsWith("b站") || cmdtext.endsWith("云视听小电视")
                || cmdtext.endsWith("优酷") || cmdtext.endsWith("酷喵") || cmdtext.endsWith("南瓜电影")
                || cmdtext.endsWith("当贝视频") || cmdtext.endsWith("乐视视频") || cmdtext.endsWith("搜狐视频")
                || cmdtext.endsWith("爱奇艺") || cmdtext.endsWith("银河奇异果") || cmdtext.endsWith("youtube")
                || cmdtext.endsWith("netflix")) {
            return true;
        } else if (cmdtext.endsWith("prime video") || cmdtext.endsWith("disney+") || cmdtext.endsWith("we tv")
                || cmdtext.endsWith("mango tv") || cmdtext.endsWith("disney+") || cmdtext.endsWith("disney plus")) {
            String matchedPackage = BaseUtils.getPackageByName(context, WordsUtils.replaceSpecialWord(cmdtext, "disney plus", "disney+"));
            if (!TextUtils.isEmpty(matchedPackage)) {
                return BaseUtils.openAppPure(context, matchedPackage, null);
            } else {
                return false;
            }
        } else if ((cmdtext.contains("我要看") || cmdtext.contains("我想看") || cmdtext.contains("我要观看")
                || cmdtext.contains("我想观看") || cmdtext.contains("搜索") || cmdtext.contains("看") || cmdtext.contains("打开"))
                && (cmdtext.contains("动画片") || cmdtext.contains("电视剧") || cmdtext.contains("纪录片")
                || cmdtext.contains("点播") || cmdtext.contains("影视") || cmdtext.contains("电影"))) {
            // Prefixes are stripped in this fixed order, each at most once and only at the very
            // start. So 我要看电影 becomes 电影 after the first call, and the later calls leave it alone.
            String searchData = stripPrefix(cmdtext, "我要看");
            String tmpStr = stripPrefix(searchData, "我想看");
            tmpStr = stripPrefix(tmpStr, "我要观看");
            tmpStr = stripPrefix(tmpStr, "我想观看");
            tmpStr = stripPrefix(tmpStr, "打开");
            tmpStr = stripPrefix(tmpStr, "搜索");
            tmpStr = stripPrefix(tmpStr, "看");

            // A remainder of fewer than four characters means nothing beyond the category was
            // asked for; e.g. 电影 has two and matches. A longer remainder, such as a title, falls
            // through to false.
            if (tmpStr.length() < 4) {
                if (!TextUtils.isEmpty(packageName)) {
                    if (packageName.equals("com.gitvdemo.video") ||
                            packageName.equals("com.huanwang.activityapi") ||
                            packageName.equals("com.sohuott.tv.vod") ||
                            packageName.equals("com.sohuott.tv.lite") ||
                            packageName.equals("com.tvxm.launcher"))
                        return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Converts a Chinese duration phrase into seconds by pulling out the hour, minute and second
     * parts in that order. Missing parts count as zero. For example, parts parsing to 1 hour, 20
     * minutes and 5 seconds give 3600 + 1200 + 5 = 4805.
     */
    public static long parseDurationSeconds(String duration) {
        //将“两”替换为“二”
        duration = WordsUtils.replaceSpecialWord(duration, "两", "二");

        String hourStr = "";
        String minuteStr = "";
        String secondStr = "";
        if (duration.contains("小时")) {
            hourStr = WordsUtils.getSpecialWordAndBefore(duration, "小时");
            duration = WordsUtils.deleteSpecialWordAndBefore(duration, "小时");
        }
        // Because the hour part was already deleted, the minute search examines only the text
        // after it.
        if (duration.contains("分")) {
            minuteStr = WordsUtils.getSpecialWordAndBefore(duration, "分");
            duration = WordsUtils.deleteSpecialWordAndBefore(duration, "分");
        }
        if (duration.contains("秒")) {
            // Seconds are taken without a delete, since nothing is parsed after them.
            secondStr = WordsUtils.getSpecialWordAndBefore(duration, "秒");
        }
        long delaySeconds = 0;
        if (!TextUtils.isEmpty(hourStr)) {
            int hour = BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(hourStr));
            delaySeconds = 3600 * hour;
        }
        if (!TextUtils.isEmpty(minuteStr)) {
            int minute = BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(minuteStr));
            delaySeconds += 60 * minute;
        }
        if (!TextUtils.isEmpty(secondStr)) {
            int second = BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(secondStr));
            delaySeconds += second;
        }
        return delaySeconds;
    }

    /**
     * Records packageName with versionCode only the first time it is seen. An existing entry is
     * never overwritten, so a later version code is ignored until removeCachedPackage clears it.
     * This app's own package and empty names are never stored.
     */
    public static void cachePackage(Context context, String packageName, int versionCode) {
        if (!TextUtils.isEmpty(packageName)) {
            SharedPreferences sp = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
            if (!sp.contains(packageName)) {
                if (!packageName.equals(context.getPackageName())) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt(packageName, versionCode);
                    editor.commit();
                }
            }
        }
    }

    //搜尋
    public static boolean searchViaBroadcast(Context context, String packageName, String cmdtext) {
        // Sends a search broadcast to packageName and returns true as soon as sendBroadcast
        // returns, whether or not any receiver handles it. Empty text and commands containing 下载,
        // 打开 or 关闭 are rejected first.
        MyLog.d(logTag, "search sm+");
        if (TextUtils.isEmpty(cmdtext)) {
            return false;
        }
        if (cmdtext.contains("下载") || cmdtext.contains("打开") || cmdtext.contains("关闭")) {
            return false;
        }
        // Text up to and including 我想看 or 我要看 is dropped, then the same for 电影 and 电视剧. If that
        // last step leaves an empty string, the text from before the category removal is used
        // instead.
        String searchData = WordsUtils.deleteSpecialWordAndBefore(cmdtext, "我想看");
        searchData = WordsUtils.deleteSpecialWordAndBefore(searchData, "我要看");
        String srcSearchData = searchData;
        searchData = WordsUtils.deleteSpecialWordAndBefore(searchData, "电影");
        searchData = WordsUtils.deleteSpecialWordAndBefore(searchData, "电视剧");
        if (TextUtils.isEmpty(searchData)) {
            searchData = srcSearchData;
        }
        // The search text travels as a string extra named title on this action, addressed to the
        // one package.
        String action = "android.content.movie.search.Action";
        try {
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction(action);
            Bundle bundle = new Bundle();
            bundle.putString("title", searchData);
            intent.putExtras(bundle);
            // This value matches Android's include-stopped-packages flag, which lets the broadcast
            // reach a package that has not run since install or a force stop. The foreground flag
            // places it in the higher-priority broadcast queue.
            int FLAG_INCLUDE_STOPPED_PACKAGES = 0x00000020;
            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND |
                    FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
            MyLog.d(logTag, "search sm, match");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    //搜尋
    public static boolean searchInPackage(Context context, String packageName, String cmdtext) {
        // Returns false without any network call for an empty name, a package that cannot be
        // looked up, a system or updated system app, a home launcher, or this app itself.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            if (BaseUtils.isSystemApp(info)) {
                return false;
            }
            if (BaseUtils.isSystemUpdateApp(info)) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        if (isHomeLauncherPackage(context, packageName)) {
            return false;
        }

        if (packageName.equals(context.getPackageName())) {
            return false;
        }

        // Tries ports 9978 through 9983 in order and stops at the first that answers 200. Each
        // attempt can block up to 3 s connecting and 3 s reading, so the caller must run this off
        // the main thread.
        int port = 9978;

        for (int i = 0; i < 6; i++) {
            if (searchViaLocalHttp(packageName, cmdtext, port + i)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Posts the search word to a local HTTP endpoint on port and returns true only for status 200;
     * any other status or exception gives false. The word and the do=search field are sent both in
     * the query string and in the body, URL-encoded each time.
     */
    public static boolean searchViaLocalHttp(String packageName, String cmdtext, int port) {
        MyLog.d(logTag, "search tvb+");
        if (TextUtils.isEmpty(cmdtext)) {
            return false;
        }
        if (cmdtext.contains("下载") || cmdtext.contains("打开") || cmdtext.contains("关闭")) {
            return false;
        }
        // Uses the same word extraction and the same rejected commands as searchViaBroadcast, so a
        // command yields the same search text on either path.
        String searchData = WordsUtils.deleteSpecialWordAndBefore(cmdtext, "我想看");
        searchData = WordsUtils.deleteSpecialWordAndBefore(searchData, "我要看");
        String srcSearchData = searchData;
        searchData = WordsUtils.deleteSpecialWordAndBefore(searchData, "电影");
        searchData = WordsUtils.deleteSpecialWordAndBefore(searchData, "电视剧");
        if (TextUtils.isEmpty(searchData)) {
            searchData = srcSearchData;
        }
        HttpURLConnection conn = null;
        try {
            String hostUrl = "http://127.0.0.1:" + port + "/action";
            String action = hostUrl + "?word=" + Uri.encode(searchData) + "&do=search";
            URL searchUrl = new URL(action);
            conn = (HttpURLConnection) searchUrl.openConnection();
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("accept", "application/json");
            JSONObject json = new JSONObject();
            json.put("word", searchData);
            json.put("do", "search");
            String tmp = "word=" + Uri.encode(searchData) + "&do=search";
            // The connection opens before the body is written; getOutputStream then streams the
            // form text, and getResponseCode completes the exchange.
            conn.connect();
            OutputStream os = conn.getOutputStream();
            os.write(tmp.getBytes(StandardCharsets.UTF_8));
            os.flush();
            os.close();
            int code = conn.getResponseCode();
            if (code == 200) {
                InputStream is = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line = null;
                // The reply body is only read and logged; its contents do not affect the result.
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
                MyLog.d(logTag, packageName + "," + sb.toString());
                br.close();
                is.close();
            } else {
                return false;
            }
            MyLog.d(logTag, "search tvb, match," + port);
            return true;
        } catch (SocketTimeoutException e) {
            // timed out: disconnect below and report no match
        } catch (Exception e) {
            return false;
        }
        // This point is reached only after a socket timeout, which is reported as no match.
        if (conn != null) {
            conn.disconnect();
        }
        return false;
    }
}
