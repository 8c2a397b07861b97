/*
 * Helpers for a voice-command video feature. They check whether a package is installed or a URL
 * answers, and keep a preferences-backed list that maps package names to integer types. They also
 * strip spoken words from a command to leave a title, decide whether a command is a video request,
 * and turn a spoken duration into seconds. A title reaches another app either by broadcast
 * (searchByBroadcast) or by HTTP POST to loopback ports (searchOnLocalPorts, which filters the
 * package and then calls searchOnPort on six consecutive ports). addToAppList and
 * removeFromAppList write the app list and getAppsByType reads it, all through the preferences
 * file named by appListPrefName.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Declared abstract and holds only static members, so callers use it without creating instances.
 */
public abstract class VideoUtils {
    private static String logTag = "VideoUtils";

    /**
     * Name of the SharedPreferences file behind the app list; each key is a package name and each
     * value is the int type passed to addToAppList.
     */
    private static String appListPrefName = "applist.video";

    /**
     * Relies on getPackageInfo throwing NameNotFoundException for an unknown package; a null or
     * empty name returns false without any lookup.
     */
    public static boolean isPackageInstalled(Context con, String packageName) {
        if (TextUtils.isEmpty(packageName)) return false;
        PackageManager packageManager = con.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Reports true for any final status from 100 to 399, with redirects followed. Failing to build
     * the URL, connect or read the status, including a timeout, returns false. The timeout in
     * milliseconds applies to both connecting and reading.
     */
    public static boolean isUrlReachable(String url, int timeout) {
        try {
            URL urlObj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) urlObj.openConnection();
            // Caching is turned off so each check goes to the server rather than a stored
            // response.
            con.setUseCaches(false);
            con.setInstanceFollowRedirects(true);
            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);
            try {
                con.connect();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            int responseCode = con.getResponseCode();
            return ((responseCode >= 100) && (responseCode < 400));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Edits and commits synchronously only when the key exists, so removing an absent or empty
     * name writes nothing.
     */
    public static void removeFromAppList(Context con, String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            SharedPreferences appListPref = con.getSharedPreferences(appListPrefName, 0);
            if (appListPref.contains(packageName)) {
                SharedPreferences.Editor editor = appListPref.edit();
                editor.remove(packageName);
                editor.commit();
            }
        }
    }

    public static String cleanVideoName(String text) {
        String newText = text;

        newText = WordsUtils.deleteStartWords(newText, "播放");
        newText = WordsUtils.deleteStartWords(newText, "搜索");
        newText = WordsUtils.deleteStartWords(newText, "查询");
        newText = WordsUtils.deleteStartWords(newText, "打开");
        newText = WordsUtils.deleteStartWords(newText, "我要观看");
        newText = WordsUtils.deleteStartWords(newText, "我想观看");
        newText = WordsUtils.deleteStartWords(newText, "我要看");
        newText = WordsUtils.deleteStartWords(newText, "我想看");
        newText = WordsUtils.deleteStartWords(newText, "我要学");
        newText = WordsUtils.deleteStartWords(newText, "我想学");
        newText = deleteStartWord(newText, "i want to watch ");
        newText = deleteStartWord(newText, "i want to see ");
        newText = WordsUtils.deleteEndWords(newText, "的电影");
        newText = WordsUtils.deleteEndWords(newText, "的电视剧");
        newText = WordsUtils.deleteEndWords(newText, "的综艺");
        newText = WordsUtils.deleteStartWords(newText, "电影");
        newText = WordsUtils.deleteStartWords(newText, "电视剧");
        newText = WordsUtils.deleteStartWords(newText, "动画片");

        return newText;
    }

    /**
     * Removes only one leading occurrence, so a repeated prefix keeps its second copy: ("看看剧",
     * "看") gives "看剧". A null or empty text or words returns text unchanged.
     */
    public static synchronized String deleteStartWord(String text, String words) {
        if (TextUtils.isEmpty(words) || TextUtils.isEmpty(text)) {
            return text;
        }
        try {
            if (text.startsWith(words)) {
                return text.substring(words.length());
            }
            return text;
        } catch (Exception e) {
            return text;
        }
    }

    /**
     * Returns the package names whose stored value equals type, in the map's undefined iteration
     * order. Each value is cast to Integer, so every entry in this preferences file has to be
     * stored as an int, as addToAppList does. The raw list holds Strings.
     */
    public static List getAppsByType(Context con, int type) {
        SharedPreferences appListPref = con.getSharedPreferences(appListPrefName, 0);
        Map map = appListPref.getAll();
        List suppApps = new ArrayList();
        Iterator iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String key = (String) entry.getKey();
            Integer val = (Integer) entry.getValue();
            // val is unboxed for this comparison with the int type.
            if (val == type) {
                suppApps.add(key);
            }
        }
        return suppApps;
    }

    /**
     * Collects the package of each activity that answers the HOME intent with the default
     * category, which identifies the installed launchers. A package with several such activities
     * appears more than once.
     */
    private static List getLauncherPackages(Context con) {
        List home = new ArrayList();
        PackageManager packageManager = con.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo ri : resolveInfo) {
            home.add(ri.activityInfo.packageName);
        }
        return home;
    }

    /**
     * Any exception while querying is swallowed and yields false, as do an empty package name and
     * an empty launcher list.
     */
    private static boolean isLauncherApp(Context con, String packageName) {
        boolean isLauncher = false;
        try {
            List luncherApps = getLauncherPackages(con);
            if (luncherApps != null && luncherApps.size() > 0) {
                if (!TextUtils.isEmpty(packageName)) {
                    isLauncher = luncherApps.contains(packageName);
                }
            }
        } catch (Exception e) {
        }
        return isLauncher;
    }

    /**
     * Passes no package, so the package exclusion in the short-title case never applies.
     */
    public static boolean canHandleVideo(Context con, String cmd) {
        return canHandleVideoInPackage(con, cmd, null);
    }

    /**
     * Lowercases the command and tests three cases in order: ending with a name from a first set
     * of apps, ending with a name from a second set that must be resolved and launched, or
     * containing both a viewing verb and a genre word with a short remaining title. cmd must not
     * be null.
     */
    public static boolean canHandleVideoInPackage(Context con, String cmd, String packageName) {
        String newCmd = cmd.toLowerCase();

        // A command ending in any name of this first set counts as handled without launching
        // anything.
        if (newCmd.endsWith("腾讯视频") || newCmd.endsWith("云视听极光") || newCmd.endsWith("b站") || newCmd.endsWith("云视听小电视") ||
                newCmd.endsWith("优酷") || newCmd.endsWith("酷喵") || newCmd.endsWith("南瓜电影") || newCmd.endsWith("当贝视频") || newCmd.endsWith("乐视视频") || newCmd.endsWith("搜狐视频") || newCmd.endsWith("爱奇艺") ||
                newCmd.endsWith("银河奇异果") || newCmd.endsWith("youtube") || newCmd.endsWith("netflix")) {
            return true;
        }
        // For this second set the result comes from a side effect. The package is looked up from
        // the command text, with the spelled-out plus form rewritten to the "+" form, and then
        // opened. The method returns whatever openAppPure reports, or false if no package is
        // found.
        if (newCmd.endsWith("prime video") || newCmd.endsWith("disney+") || newCmd.endsWith("we tv") || newCmd.endsWith("mango tv") ||
                newCmd.endsWith("disney+") || newCmd.endsWith("disney plus")) {
            String packageByName = BaseUtils.getPackageByName(con, WordsUtils.replaceSpecialWord(newCmd, "disney plus", "disney+"));
            if (TextUtils.isEmpty(packageByName)) {
                return false;
            }
            return BaseUtils.openAppPure(con, packageByName, null);
        }
        // A verb word and a genre word must both appear anywhere in the command; the single
        // character "看" alone satisfies the verb side.
        if ((newCmd.contains("我要看") || newCmd.contains("我想看") || newCmd.contains("我要观看") || newCmd.contains("我想观看") || newCmd.contains("搜索") || newCmd.contains("查询") || newCmd.contains("看") || newCmd.contains("播放") || newCmd.contains("打开"))
                && (newCmd.contains("动画片") || newCmd.contains("电视剧") || newCmd.contains("纪录片") || newCmd.contains("点播") || newCmd.contains("影视") || newCmd.contains("电影"))) {
            // Each leading verb is stripped at most once, in this order, and the genre word itself
            // stays. "看电影" therefore becomes "电影", of length 2, and passes the short-title check.
            String videoName = deleteStartWord(newCmd, "打开");
            videoName = deleteStartWord(videoName, "搜索");
            videoName = deleteStartWord(videoName, "播放");
            videoName = deleteStartWord(videoName, "查询");
            videoName = deleteStartWord(videoName, "我要看");
            videoName = deleteStartWord(videoName, "我想看");
            videoName = deleteStartWord(videoName, "我要观看");
            videoName = deleteStartWord(videoName, "我想观看");
            videoName = deleteStartWord(videoName, "看");
            // A remainder under four characters counts as a generic request rather than a named
            // title. It is reported as not handled for the listed packages and as handled for any
            // other package, including null. Longer remainders fall through to false.
            if (videoName.length() < 4) {
                if (!TextUtils.isEmpty(packageName) && (packageName.equals("com.gitvdemo.video") || packageName.equals("com.huanwang.activityapi") || packageName.equals("com.sohuott.tv.vod")
                        || packageName.equals("com.sohuott.tv.lite") || packageName.equals("com.tvxm.launcher"))) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Splits the command at the hour, minute and second markers, converts each piece from Chinese
     * numerals and sums the seconds. "两" is first replaced by "二" before conversion. If the hour
     * and minute pieces convert to 1 and 20, the result is 1*3600 + 20*60 = 4200. A missing unit
     * adds nothing, so a command with none of the markers returns 0.
     */
    public static long parseDurationSeconds(String cmd) {
        cmd = WordsUtils.replaceSpecialWord(cmd, "两", "二");

        String hourStr = "";
        String minuteStr = "";
        String secondStr = "";

        if (cmd.contains("小时")) {
            hourStr = WordsUtils.getSpecialWordAndBefore(cmd, "小时");
            // The hour segment is cut away before the minute marker is searched, and the minute
            // segment before the second marker, so each later lookup works on the remaining text.
            cmd = WordsUtils.deleteSpecialWordAndBefore(cmd, "小时");
        }

        if (cmd.contains("分")) {
            minuteStr = WordsUtils.getSpecialWordAndBefore(cmd, "分");
            cmd = WordsUtils.deleteSpecialWordAndBefore(cmd, "分");
        }

        if (cmd.contains("秒")) {
            // cmd is not trimmed after the seconds lookup because nothing reads it afterwards.
            secondStr = WordsUtils.getSpecialWordAndBefore(cmd, "秒");
        }

        long totalDuration = 0;
        if (!TextUtils.isEmpty(hourStr)) {
            int hour = BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(hourStr));
            // hour * 60 * 60 is computed as an int and widened to long only when it is added.
            totalDuration += hour * 60 * 60;
        }

        if (!TextUtils.isEmpty(minuteStr)) {
            int minute = BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(minuteStr));
            totalDuration += minute * 60;
        }

        if (!TextUtils.isEmpty(secondStr)) {
            int second = BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(secondStr));
            totalDuration += second;
        }

        return totalDuration;
    }

    /**
     * Inserts only new names, so an existing entry keeps its old type and changing a type takes a
     * removeFromAppList call first. The app's own package is never stored, and commit writes
     * synchronously.
     */
    public static void addToAppList(Context con, String packageName, int type) {
        if (!TextUtils.isEmpty(packageName)) {
            SharedPreferences appListPref = con.getSharedPreferences(appListPrefName, 0);
            if (!appListPref.contains(packageName)) {
                // 自己的应用不加入列表
                if (packageName.equals(con.getPackageName()))
                    return;

                SharedPreferences.Editor editor = appListPref.edit();
                editor.putInt(packageName, type);
                editor.commit();
            }
        }
    }


    /**
     * Sends a search broadcast carrying the cleaned title to the given package.
     *
     * @param con
     * @param packageName
     * @param searchRst
     * @return
     */
    public static boolean searchByBroadcast(Context con, String packageName, String searchRst) {
        MyLog.d(logTag, "search sm+");
        if (TextUtils.isEmpty(searchRst)) {
            return false;
        }

        // 下载、打开、关闭指令不处理
        if (searchRst.contains("下载") || searchRst.contains("打开") || searchRst.contains("关闭")) {
            return false;
        }

        // The command is trimmed around the verb words and then around the genre words. If the
        // genre pass leaves an empty title, the verb-trimmed text is used instead.
        searchRst = WordsUtils.deleteSpecialWordAndBefore(WordsUtils.deleteSpecialWordAndBefore(searchRst, "我想看"), "我要看");
        String searchWord = WordsUtils.deleteSpecialWordAndBefore(WordsUtils.deleteSpecialWordAndBefore(searchRst, "电影"), "电视剧");
        if (TextUtils.isEmpty(searchWord)) {
            searchWord = searchRst;
        }
        try {
            Intent intent = new Intent();
            intent.setPackage(packageName);
            // The broadcast is restricted to packageName and carries the title in the "title"
            // extra. FLAG_INCLUDE_STOPPED_PACKAGES lets it reach an app that has not been started.
            // A true result means the broadcast was sent, not that any receiver handled it.
            intent.setAction("android.content.movie.search.Action");
            Bundle bundle = new Bundle();
            bundle.putString("title", searchWord);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            con.sendBroadcast(intent);
            MyLog.d(logTag, "search sm, match");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Tries the search request on local ports 9978 to 9983 for a non-system, non-launcher package.
     *
     * @param con
     * @param packageName
     * @param searchRst
     * @return
     */

    public static boolean searchOnLocalPorts(Context con, String packageName, String searchRst) {
        // Before probing, rejects system apps, updated system apps, launchers and this app itself;
        // a package that cannot be looked up also returns false.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }

        try {
            PackageInfo packageInfo = con.getPackageManager().getPackageInfo(packageName, 0);
            if (BaseUtils.isSystemApp(packageInfo)) {
                return false;
            }

            if (BaseUtils.isSystemUpdateApp(packageInfo)) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        if (isLauncherApp(con, packageName)) {
            return false;
        }

        if (packageName.equals(con.getPackageName())) {
            return false;
        }

        // Tries ports 9978 through 9983 in order and stops at the first that answers HTTP 200.
        // That means at most six requests, each with up to three seconds to connect and three to
        // read.
        for (int port = 9978, count = 0; count < 6; port++, count++) {
            if (searchOnPort(packageName, searchRst, port)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Repeats the same rejection of download, open and close commands and the same title trimming
     * as searchByBroadcast. It then POSTs to the /action path on the loopback address at the given
     * port, with the title both in the query string and in the body.
     */
    public static boolean searchOnPort(String packageName, String searchRst, int port) {
        MyLog.d(logTag, "search tvb+");

        if (TextUtils.isEmpty(searchRst)) {
            return false;
        }

        if (searchRst.contains("下载") || searchRst.contains("打开") || searchRst.contains("关闭")) {
            return false;
        }

        searchRst = WordsUtils.deleteSpecialWordAndBefore(WordsUtils.deleteSpecialWordAndBefore(searchRst, "我想看"), "我要看");
        String searchWord = WordsUtils.deleteSpecialWordAndBefore(WordsUtils.deleteSpecialWordAndBefore(searchRst, "电影"), "电视剧");
        if (TextUtils.isEmpty(searchWord)) {
            searchWord = searchRst;
        }

        HttpURLConnection con = null;
        try {
            String urlStr = "http://127.0.0.1:" + port + "/action";
            urlStr += "?word=" + Uri.encode(searchWord) + "&do=search";

            URL url = new URL(urlStr);
            con = (HttpURLConnection) url.openConnection();
            con.setUseCaches(false);
            con.setDoOutput(true);
            con.setConnectTimeout(3000);
            con.setReadTimeout(3000);
            // POST请求
            con.setRequestMethod("POST");
            con.setRequestProperty("Charset", "UTF-8");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("accept", "application/json");

            JSONObject params = new JSONObject();
            params.put("word", searchWord);
            params.put("do", "search");
            String encodedParams = "word=" + Uri.encode(searchWord) + "&do=search";


            // After the explicit connect, the body is written through the output stream, and
            // getResponseCode then completes the exchange.
            con.connect();

            // 发送参数数据
            OutputStream output = con.getOutputStream();
            output.write(encodedParams.getBytes(StandardCharsets.UTF_8));
            output.flush();
            output.close();

            // Only HTTP 200 counts as a match; the response body is read only so it can be logged.
            int resCode = con.getResponseCode();
            if (resCode == HttpURLConnection.HTTP_OK) {
                InputStream input = con.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
                String line = "";
                StringBuilder sb = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                MyLog.d(logTag, packageName + "," + sb.toString());
                reader.close();
                input.close();
                MyLog.d(logTag, "search tvb, match," + port);
                return true;
            }
            return false;
        } catch (SocketTimeoutException e) {
        } catch (Exception e) {
            return false;
        }
        // Reached only after a SocketTimeoutException, which falls through to disconnect and
        // return false; any other exception returns false directly.
        if (con != null) {
            con.disconnect();
        }
        return false;
    }

}
