/*
 * Static helpers that decide whether a text query asks for video and pass the remaining title to
 * an installed app, either by a broadcast aimed at that package or by an HTTP POST to a service on
 * the loopback interface, tried across a run of ports. They also convert a Chinese duration phrase
 * to seconds and check whether a URL answers. A SharedPreferences file named by prefsName maps
 * package names to int values. putPackageValue writes each entry once, removePackage deletes it,
 * and getPackagesWithValue lists packages by value. tryLocalSearch screens the target package
 * before searchLocalService probes its ports.
 */
package app.video2;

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

public abstract class VideoUtils {
    /**
     * Name of the preferences file whose keys are package names and whose values are ints written
     * by putPackageValue.
     */
    private static String prefsName = "applist.video";
    private static String logTag = "VideoUtils";

    /**
     * Redirects are followed, so the status tested is that of the final response. Codes 100 to 399
     * count as reachable, so 200 gives true and 404 or 503 gives false. A malformed URL or a
     * failed connect also gives false. The timeout is applied to both connecting and reading.
     */
    public static boolean isUrlReachable(String url, int timeoutMillis) {
        try {
            URL u = new URL(url);
            HttpURLConnection huc = (HttpURLConnection) u.openConnection();
            huc.setUseCaches(false);
            huc.setInstanceFollowRedirects(true);
            huc.setConnectTimeout(timeoutMillis);
            huc.setReadTimeout(timeoutMillis);
            try {
                huc.connect();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            int code = huc.getResponseCode();
            if (code >= 100 && code < 400)
                return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Does nothing for an empty name, and skips the write when the key is absent. commit() writes
     * synchronously on the calling thread.
     */
    public static void removePackage(Context context, String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return;
        }

        SharedPreferences sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (sp.contains(pkg)) {
            sp.edit().remove(pkg).commit();
        }
    }

    /**
     * Strips at most one leading occurrence. For example, removePrefix("abcabc", "abc") returns
     * "abc". An empty or null origin or prefix returns origin unchanged, and any exception also
     * falls back to origin.
     */
    public static synchronized String removePrefix(String origin, String prefix) {
        try {
            if (TextUtils.isEmpty(prefix) || TextUtils.isEmpty(origin)) {
                return origin;
            }

            if (origin.startsWith(prefix))
                return origin.substring(prefix.length());
            else
                return origin;
        } catch (Exception e) {
            return origin;
        }
    }

    /**
     * Passes a null package, so the package exclusion in the third branch of isVideoQueryInPackage
     * never applies here.
     */
    public static boolean isVideoQuery(Context context, String query) {
        return isVideoQueryInPackage(context, query, null);
    }

    /**
     * Collects the keys whose stored int equals value, in the map's iteration order, as a raw List
     * of Strings. The cast assumes every entry is an Integer, as putPackageValue stores with
     * putInt. An empty preferences file yields an empty list.
     */
    public static List getPackagesWithValue(Context context, int value) {
        SharedPreferences sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        List list = new ArrayList();
        for (Map.Entry<String, ?> entry : sp.getAll().entrySet()) {
            String key = entry.getKey();
            int mode = (Integer) entry.getValue();
            if (mode == value) {
                list.add(key);
            }
        }
        return list;
    }
    /**
     * Lists the package of each activity that answers MAIN with CATEGORY_HOME, meaning the
     * installed home-screen apps. A package appears once per matching activity, so duplicates are
     * possible.
     */
    private static List getLauncherPackages(Context context) {
        List list = new ArrayList();
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resolveInfoList) {
            list.add(resolveInfo.activityInfo.packageName);
        }

        return list;
    }

    /**
     * Any exception from the package query is treated as not a home-screen app, and an empty name
     * or an empty list also gives false.
     */
    private static boolean isLauncherPackage(Context context, String packageName) {
        try {
            List launcherList = getLauncherPackages(context);
            if (launcherList != null && launcherList.size() > 0 && !TextUtils.isEmpty(packageName)) {
                return launcherList.contains(packageName);
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Query must be non-null. The first suffix list returns true outright. The second resolves a
     * package from the query and returns whether launching it succeeded. The third needs both a
     * request phrase and a content-category word, strips the request phrases, and treats a
     * remainder shorter than 4 characters as a generic video request.
     */
    public static boolean isVideoQueryInPackage(Context context, String query, String pkg) {
        if (query.toLowerCase().endsWith("腾讯视频")
                || query.toLowerCase().endsWith("云视听极光")
                || query.toLowerCase().endsWith("b站")
                || query.toLowerCase().endsWith("云视听小电视")
                || query.toLowerCase().endsWith("优酷")
                || query.toLowerCase().endsWith("酷喵")
                || query.toLowerCase().endsWith("南瓜电影")
                || query.toLowerCase().endsWith("当贝视频")
                || query.toLowerCase().endsWith("乐视视频")
                || query.toLowerCase().endsWith("搜狐视频")
                || query.toLowerCase().endsWith("爱奇艺")
                || query.toLowerCase().endsWith("银河奇异果")
                || query.toLowerCase().endsWith("youtube")
                || query.toLowerCase().endsWith("netflix")
        ) {
            return true;
        } else if (query.toLowerCase().endsWith("prime video") ||
                query.toLowerCase().endsWith("disney+") ||
                query.toLowerCase().endsWith("we tv") ||
                query.toLowerCase().endsWith("mango tv") ||
                query.toLowerCase().endsWith("disney+") ||
                query.toLowerCase().endsWith("disney plus")
        ) {
            // Before the lookup, the spelled-out "plus" form is rewritten to the "+" form, so both
            // spellings resolve to the same package name.
            String pack = BaseUtils.getPackageByName(context, WordsUtils.replaceSpecialWord(query.toLowerCase(), "disney plus", "disney+"));
            if (TextUtils.isEmpty(pack)) {
                return false;
            } else {
                return BaseUtils.openAppPure(context, pack, null);
            }
        } else if ((query.contains("我要看") ||
                query.contains("我想看") ||
                query.contains("我要观看") ||
                query.contains("我想观看") ||
                query.contains("搜索") ||
                query.contains("看") ||
                query.contains("打开")) &&
                (query.contains("动画片") ||
                        query.contains("电视剧") ||
                        query.contains("纪录片") ||
                        query.contains("点播") ||
                        query.contains("影视") ||
                        query.contains("电影"))) {
            // Each removal runs on the result of the previous one, so order matters. For "搜索看电影",
            // removing "搜索" leaves "看电影", and removing "看" then leaves "电影". That is 2 characters,
            // so the result is true.
            query = removePrefix(query.toLowerCase(), "我要看");
            query = removePrefix(query, "我想看");
            query = removePrefix(query, "我要观看");
            query = removePrefix(query, "我想观看");
            query = removePrefix(query, "打开");
            query = removePrefix(query, "搜索");
            query = removePrefix(query, "看");
            // A short remainder means only a category word was left, with no title. Callers
            // passing one of the listed packages get false in that case.
            if (query.length() < 4){
                if (!TextUtils.isEmpty(pkg) && (pkg.equals("com.gitvdemo.video") || pkg.equals("com.huanwang.activityapi")
                    || pkg.equals("com.sohuott.tv.vod") || pkg.equals("com.sohuott.tv.lite") || pkg.equals("com.tvxm.launcher") )) {
                    return false;
                }
                return true;
            } else {

                return false;
            }
        } else
            return false;
    }

    /**
     * The text is cut at each unit marker in turn: hours, then minutes on what is left, then
     * seconds. Each part is converted with BaseUtils and scaled. If the parts give h=1 and m=30,
     * the result is 3600+1800=5400. Absent units add 0, and a phrase with no markers returns 0.
     */
    public static long parseDurationSeconds(String numString){
        String numStr = numString;
        // Replaces 两 with 二 so that both ways of writing two reach the numeral converter in the
        // same form.
        numStr = WordsUtils.replaceSpecialWord(numStr, "两", "二");
        String hourString = new String();
        String minuteString = new String();
        String secondString = new String();
        if (numStr.contains("小时")) {
            hourString = WordsUtils.getSpecialWordAndBefore(numStr, "小时");
            numStr = WordsUtils.deleteSpecialWordAndBefore(numStr, "小时");
        }
        if (numStr.contains("分")) {
            minuteString = WordsUtils.getSpecialWordAndBefore(numStr, "分");
            numStr = WordsUtils.deleteSpecialWordAndBefore(numStr, "分");
        }
        if (numStr.contains("秒")) {
            secondString = WordsUtils.getSpecialWordAndBefore(numStr, "秒");
        }

        long seconds = 0;
        if (!TextUtils.isEmpty(hourString)) {
            long h = BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(hourString));
            seconds += h * 3600;
        }
        if (!TextUtils.isEmpty(minuteString)) {
            long m = BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(minuteString));
            seconds += m * 60;
        }
        if (!TextUtils.isEmpty(secondString)) {
            long s = BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(secondString));
            seconds += s;
        }
        return seconds;
    }
    /**
     * The first value stored for a package wins, because an existing key is never overwritten. The
     * app's own package is never recorded.
     */
    public static void putPackageValue(Context context, String packageName, int i) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        SharedPreferences sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (sp.contains(packageName) || packageName.equals(context.getPackageName())) {
            return;
        }

        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(packageName, i);
        editor.commit();
    }

    /**
     * Returns true once the broadcast is sent, not when a receiver handles it. Empty text, or text
     * with a download, open or close command word, is rejected first.
     */
    public static boolean sendSearchBroadcast(Context context, String packageName, String text) {

        MyLog.d(logTag, "search sm+");
        if (TextUtils.isEmpty(text))
            return false;

        if (text.contains("下载") || text.contains("打开") || text.contains("关闭")) {
            return false;
        }

        String tmp = text;
        tmp = WordsUtils.deleteSpecialWordAndBefore(tmp, "我想看");
        tmp = WordsUtils.deleteSpecialWordAndBefore(tmp, "我要看");
        // Text up to the category word is dropped only if something remains. So for "我想看电影", tmp1
        // comes out empty and the title sent is "电影".
        String tmp1 = WordsUtils.deleteSpecialWordAndBefore(tmp, "电影");
        tmp1 = WordsUtils.deleteSpecialWordAndBefore(tmp1, "电视剧");
        if (!TextUtils.isEmpty(tmp1))
            tmp = tmp1;
        try {
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction("android.content.movie.search.Action");
            Bundle bundle = new Bundle();
            bundle.putString("title", tmp);
            intent.putExtras(bundle);
            // FLAG_INCLUDE_STOPPED_PACKAGES lets a target app that has not been started since
            // install or force-stop still receive the broadcast.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.sendBroadcast(intent);
            MyLog.d(logTag, "search sm, match");
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Refuses an empty name, a package the PackageManager cannot find (getPackageInfo throws),
     * system apps and their updates, home-screen apps, and this app itself. Only then does it
     * probe the ports, stopping at the first that answers 200.
     */
    public static boolean tryLocalSearch(Context context, String packageName, String text) {
        if (TextUtils.isEmpty(packageName))
            return false;

        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            if (BaseUtils.isSystemApp(pi)) {
                return false;
            } else if (BaseUtils.isSystemUpdateApp(pi)){
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        if (isLauncherPackage(context, packageName)) {
            return false;
        }
        if (packageName.equals(context.getPackageName())) {
            return false;
        }
        // probe the local search service on six consecutive ports starting at 9978
        for (int i = 0, p = 9978; i < 6; i++, p++) {
            if (searchLocalService(packageName, text, p)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Applies the same command-word filter and title stripping as sendSearchBroadcast. It then
     * POSTs the title to /action on the given loopback port, sending it both in the query string
     * and as a form body. Each attempt can wait up to 3 s to connect and 3 s to read, so six ports
     * in tryLocalSearch can take up to 36 s.
     */
    public static boolean searchLocalService(String packageName, String text, int localPort) {
        MyLog.d(logTag, "search tvb+");
        if (TextUtils.isEmpty(text))
            return false;

        if (text.contains("下载") || text.contains("打开") || text.contains("关闭")) {
            return false;
        }

        String tmp = text;
        tmp = WordsUtils.deleteSpecialWordAndBefore(tmp, "我想看");
        tmp = WordsUtils.deleteSpecialWordAndBefore(tmp, "我要看");
        String tmp1 = WordsUtils.deleteSpecialWordAndBefore(tmp, "电影");
        tmp1 = WordsUtils.deleteSpecialWordAndBefore(tmp1, "电视剧");
        if (!TextUtils.isEmpty(tmp1))
            tmp = tmp1;

        HttpURLConnection httpURLConnection = null;
        try {
            String urlStr = "http://127.0.0.1:" + localPort + "/action";
            urlStr += "?word=" + Uri.encode(tmp) + "&do=search";
            URL url = new URL(urlStr);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setConnectTimeout(3 * 1000);
            httpURLConnection.setReadTimeout(3 * 1000);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("Charset", "UTF-8");
            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            httpURLConnection.setRequestProperty("accept", "application/json");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("word", tmp);
            jsonObject.put("do", "search");
            String paramString = "word=" + Uri.encode(tmp) + "&do=search";
            // Connecting before getOutputStream is allowed, because doOutput was set beforehand.
            httpURLConnection.connect();
            OutputStream outputStream = httpURLConnection.getOutputStream();
            outputStream.write(paramString.getBytes(StandardCharsets.UTF_8));
            outputStream.flush();
            outputStream.close();
            // Only status 200 counts as a match. The body is read in full only to log it, and its
            // content does not affect the result.
            if (httpURLConnection.getResponseCode() == 200) {
                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                StringBuilder stringBuilder = new StringBuilder();
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line != null) {
                        stringBuilder.append(line + "\n");
                        continue;
                    }
                    String result = stringBuilder.toString();
                    MyLog.d(logTag, packageName + "," + result);
                    bufferedReader.close();
                    inputStream.close();
                    break;
                }
                MyLog.d(logTag, "search tvb, match," + localPort);
                return true;
            }
            return false;
        } catch (SocketTimeoutException e) {
            // timed out: close the connection below
        } catch (Exception e) {
            // Other failures, including a refused connection on an unused port, return false so
            // the caller moves on to the next port.
            return false;
        }
        if (httpURLConnection != null)
            httpURLConnection.disconnect();

        return false;
    }
}
