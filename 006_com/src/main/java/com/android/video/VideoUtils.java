/*
 * Helper routines for voice-driven video control. They record package names under integer values
 * in a private SharedPreferences file, parse spoken Chinese durations into seconds, and hand a
 * search title to another app. tryOpenAndSearch screens out system, system-update, launcher and
 * self packages, then calls searchViaHttp on consecutive loopback ports until one answers with
 * HTTP 200. searchViaBroadcast offers a broadcast route instead. Both search routes share the same
 * filtering: they reject download, open and close requests and strip request words before
 * extracting the title. handleVideoCommand classifies a lowercased utterance and opens a package
 * only for a small set of name suffixes.
 */
package com.android.video;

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

public  abstract class VideoUtils {
    private static String TAG = "VideoUtils";
    /**
     * putAppValue stores int values here, and getPackagesByValue casts each stored value back to
     * int.
     */
    private static String PREFS_NAME = "applist.video";

    /**
     * Stores packageName with seq only if it has no entry yet, so later calls for the same package
     * keep the first value. Empty names and this app's own package are ignored. commit writes
     * synchronously before returning.
     */
    public static void putAppValue(Context context, String packageName, int seq) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
        if (!settings.contains(packageName)) {
            if (packageName.equals(context.getPackageName())) {
                return;
            }

            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(packageName, seq);
            editor.commit();
        }
    }

    /**
     * Deletes the entry for packageName if present; empty names and unknown packages are no-ops.
     */
    public static void removeApp(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
        if (settings.contains(packageName)) {
            settings.edit().remove(packageName).commit();
        }
    }

    /**
     * Scans every stored entry and collects the package names whose value equals the argument. For
     * example, value 2 over {a=1, b=2, c=2} returns b and c, in whatever order getAll iterates. An
     * empty file gives an empty list.
     */
    public static List getPackagesByValue(Context context, int value) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
        Map<String, ?> allPreferences = preferences.getAll();
        List matchingKeys = new ArrayList();

        for (Map.Entry<String, ?> entry : allPreferences.entrySet()) {
            String key = entry.getKey();
            // The unboxing cast expects an Integer, which is what putAppValue writes.
            int seq = (int)entry.getValue();

            if (seq == value) {
                matchingKeys.add(key);
            }
        }

        return matchingKeys;
    }

    /**
     * Lists the package of each activity that resolves for a MAIN intent in the HOME category,
     * meaning the installed launchers. A package appears once per matching activity.
     */
    private static List getHomeApps(Context context) {
        List homeApps = new ArrayList();

        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resolveInfos) {
            homeApps.add(resolveInfo.activityInfo.packageName);
        }

        return homeApps;
    }

    /**
     * Converts a spoken duration such as 一小时二十分 into seconds. Hours, then minutes, then seconds
     * are cut out in that order, each converted through BaseUtils, and the results are summed. If
     * the conversions give 1 and 20, the result is 1*3600 + 20*60 = 4800. Text containing none of
     * the units yields 0.
     */
    public static long parseDurationSeconds(String text) {
        long durationSeconds = 0;
        // 两 is rewritten to 二 first, so a count spoken with 两 reaches the number conversion as 二.
        text = WordsUtils.replaceSpecialWord(text, "两", "二");

        String hoursText = "";
        String minutesText = "";
        String secondsText = "";

        if (text.contains("小时")) {
            hoursText = WordsUtils.getSpecialWordAndBefore(text, "小时");
            // Removing the hour part here keeps it out of the minute text extracted next.
            text = WordsUtils.deleteSpecialWordAndBefore(text, "小时");
        }
        if (text.contains("分")) {
            minutesText = WordsUtils.getSpecialWordAndBefore(text, "分");
            // Likewise, the minute part is removed so the seconds text holds only what follows it.
            text = WordsUtils.deleteSpecialWordAndBefore(text, "分");
        }
        if (text.contains("秒")) {
            secondsText = WordsUtils.getSpecialWordAndBefore(text, "秒");
        }

        if (!TextUtils.isEmpty(hoursText)) {
            hoursText = BaseUtils.getChineseNumberString(hoursText);
            // Hours and minutes are truncated to int before multiplying, while seconds keep the
            // full long value.
            int numberHours = (int)BaseUtils.chineseToNumber(hoursText);
            durationSeconds += numberHours * 3600;
        }
        if (!TextUtils.isEmpty(minutesText)) {
            minutesText = BaseUtils.getChineseNumberString(minutesText);
            int numberMinutes = (int)BaseUtils.chineseToNumber(minutesText);
            durationSeconds += numberMinutes * 60;
        }
        if (!TextUtils.isEmpty(secondsText)) {
            secondsText = BaseUtils.getChineseNumberString(secondsText);
            long numberSeconds = BaseUtils.chineseToNumber(secondsText);
            durationSeconds += numberSeconds;
        }

        return durationSeconds;
    }

    /**
     * Reports whether packageName is one of the launcher packages. An empty name, an empty
     * launcher list or any exception during the query all give false.
     */
    private static boolean isHomeApp(Context context, String packageName) {
        try {
            List homeApps = getHomeApps(context);
            if (homeApps == null || homeApps.size() <= 0 || TextUtils.isEmpty(packageName) ) {
                return false;
            }
            return homeApps.contains(packageName);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Strips prefix once, and only when str starts with it. An empty prefix, or an empty or null
     * str, is returned unchanged. Being static synchronized, concurrent callers serialize on the
     * VideoUtils class lock.
     */
    public static synchronized String removePrefix(String str, String prefix) {
        if(!TextUtils.isEmpty(prefix) && !TextUtils.isEmpty(str)) {
            try {
                if(str.startsWith(prefix)) {
                    str = str.substring(prefix.length());
                }
            } catch (Exception e) {
            }
        }
        return str;
    }

    /**
     * Asks a local HTTP endpoint on the given port to search for the title in word. Returns true
     * only when the endpoint answers 200; any other status, a timeout or any other exception
     * yields false. The response body is read only to be logged alongside packageName.
     */
    public static boolean searchViaHttp(String packageName, String word, int port) {
        MyLog.d(TAG, "search tvb+");

        if (TextUtils.isEmpty(word)) {
            return false;
        }

        // Download, open and close requests are not searches, so they are rejected before any
        // network call.
        if (word.contains("下载")) {
            return false;
        }

        if (word.contains("打开")) {
            return false;
        }

        if (word.contains("关闭")) {
            return false;
        }

        // Request words are stripped first, then a genre word, leaving the title as the search
        // key.
        String wordTrimer = WordsUtils.deleteSpecialWordAndBefore(word, "我想看");
        wordTrimer = WordsUtils.deleteSpecialWordAndBefore(wordTrimer, "我要看");

        String video_key = WordsUtils.deleteSpecialWordAndBefore(wordTrimer, "电影");
        video_key = WordsUtils.deleteSpecialWordAndBefore(video_key, "电视剧");
        // If stripping the genre word leaves nothing, the key falls back to the text from before
        // that step, so the request is still sent.
        video_key = TextUtils.isEmpty(video_key) ? wordTrimer : video_key;

        HttpURLConnection conn = null;
        OutputStream out = null;

        try {
            // The host is always the loopback address, so only a server on this device is reached.
            String server_url = "http://127.0.0.1:" + port + "/action";
            String params = "?word=" + Uri.encode(video_key);

            // append params, and cmd
            params += "&do=search";

            // create url.
            URL url = new URL(server_url + params);
            conn = (HttpURLConnection) url.openConnection();
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("accept", "application/json");


            JSONObject obj = new JSONObject();
            obj.put("word", video_key);
            obj.put("do", "search");

            // The same word and do pairs from the query string are written again as a form-encoded
            // body, with the key percent-encoded by Uri.encode.
            params = "word=" + Uri.encode(video_key) + "&do=search";

            conn.connect();

            // send datas.
            out = conn.getOutputStream();
            // With setDoOutput(true), writing this body makes the POST carry it. The stream is
            // closed before the status is read.
            out.write(params.getBytes(StandardCharsets.UTF_8));
            out.flush();
            out.close();

            //get responses.
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = conn.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    response.append(line + "\n");
                }

                MyLog.d(TAG, packageName + "," + response.toString());

                bufferedReader.close();
                inputStream.close();
            } else {
                return false;
            }

            MyLog.d(TAG, "search tvb, match," + port);
            return true;

        } catch(SocketTimeoutException e) {
            if (conn != null) {
                conn.disconnect();
            }
            return false;
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Broadcast variant of the search. It applies the same filtering and key extraction as
     * searchViaHttp, then sends the key as the title extra to packageName only. It returns true as
     * soon as sendBroadcast returns, without any sign that a receiver handled it.
     */
    public static boolean searchViaBroadcast(Context context, String packageName, String word) {
        MyLog.d(TAG, "search sm+");

        if (TextUtils.isEmpty(word)) {
            return false;
        }

        if (word.contains("下载")) {
            return false;
        }

        if (word.contains("打开")) {
            return false;
        }

        if (word.contains("关闭")) {
            return false;
        }

        String wordTrimer = WordsUtils.deleteSpecialWordAndBefore(word, "我想看");
        wordTrimer = WordsUtils.deleteSpecialWordAndBefore(wordTrimer, "我要看");

        String video_key = WordsUtils.deleteSpecialWordAndBefore(wordTrimer, "电影");
        video_key = WordsUtils.deleteSpecialWordAndBefore(video_key, "电视剧");
        video_key = TextUtils.isEmpty(video_key) ? wordTrimer : video_key;

        try {
            Intent in = new Intent();
            in.setPackage(packageName);
            in.setAction("android.content.movie.search.Action");

            Bundle b = new Bundle();
            b.putString("title", video_key);
            in.putExtras(b);
            // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the target even while it is
            // in the stopped state. FLAG_RECEIVER_FOREGROUND lets receivers run at foreground
            // priority.
            in.addFlags(Intent.FLAG_RECEIVER_FOREGROUND | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

            context.sendBroadcast(in);

            MyLog.d(TAG, "search sm, match");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * An empty name, a package that cannot be looked up, a system or system-update app, a
     * launcher, or this app itself all return false before any request is made. Otherwise the HTTP
     * search is tried on up to six consecutive ports, and the method returns true on the first
     * success.
     */
    public static boolean tryOpenAndSearch(Context context, String packageName, String word) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }

        try {
            PackageManager packageManager = context.getPackageManager();
            // getPackageInfo throws for a package that is not installed, and the catch below turns
            // that into false.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            if (BaseUtils.isSystemApp(packageInfo)) {
                return false;
            }
            if (BaseUtils.isSystemUpdateApp(packageInfo)) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        // check if is home app.
        if (isHomeApp(context, packageName)) {
            return false;
        }

        // check if self
        if (packageName.equals(context.getPackageName())) {
            return false;
        }

        // 发送HTTP请求，通知应用执行搜索
        int port = 9978;
        int count = 0;
        int max_count = 6;
        do {
            if (searchViaHttp(packageName, word, port)) {
                return true;
            } else {
                port++;
                count++;
            }
        } while (count < max_count);

        return false;
    }

    /**
     * Classifies a spoken command as a video-app request; word must be non-null. Each listed app
     * name returns true without doing anything here. The name-suffix branch is the only one that
     * acts: it opens the matched package and returns whether that succeeded. Short genre requests
     * also return true, and everything else returns false.
     */
    public static boolean handleVideoCommand(Context context, String word) {
        // Lowercasing lets the Latin names below match regardless of case.
        String strLower = word.toLowerCase();

        if (strLower.contains("腾讯视频") || strLower.contains("云视听极光")) {
            return true;
        } else if (strLower.contains("b站") || strLower.contains("云视听小电视")) {
            return true;
        } else if (strLower.contains("优酷") || strLower.contains("酷喵")) {
            return true;
        } else if (strLower.contains("南瓜") || strLower.contains("当贝视频")) {
            return true;
        } else if (strLower.contains("乐视视频") || strLower.contains("爱奇艺")) {
            return true;
        } else if (strLower.contains("银河奇异果")) {
            return true;
        } else if (strLower.contains("youtube") || strLower.contains("netflix")) {
            return true;
        } else if (strLower.endsWith("prime video") || strLower.endsWith("disney+") || strLower.endsWith("we tv")
                || strLower.endsWith("mango tv") || strLower.endsWith("disney plus")) {
            // The spelled-out plus suffix is rewritten to the + form before the lookup. The
            // package is opened only if BaseUtils.getPackageByName returns a non-empty name.
            String sword = WordsUtils.replaceSpecialWord(strLower, "disney plus", "disney+");
            String pkg_name = BaseUtils.getPackageByName(context, sword);
            if (!TextUtils.isEmpty(pkg_name)) {
                return BaseUtils.openAppPure(context, pkg_name, null);
            }
            return false;
        } else if (strLower.contains("我要看") || strLower.contains("我想看") || strLower.contains("我要观看") || strLower.contains("我想观看")
                || strLower.contains("搜索") || strLower.contains("打开")
        ) {
            // For a request phrase with a genre word, the leading request words are removed in
            // this fixed order, and true is returned only if fewer than 4 characters remain. For
            // example, 我想看电影 becomes 电影 (2 characters) and returns true. In 搜索打开电影, 打开 is checked
            // before 搜索 and does not yet lead the text, so only 搜索 is removed. That leaves 打开电影 (4
            // characters), which falls through to false.
            if (strLower.contains("动画片") || strLower.contains("电视剧") || strLower.contains("纪录片") || strLower.contains("电影")) {
                String packageName = removePrefix(strLower, "我要看");
                packageName = removePrefix(packageName, "我想看");
                packageName = removePrefix(packageName, "我要观看");
                packageName = removePrefix(packageName, "我想观看");
                packageName = removePrefix(packageName, "打开");
                packageName = removePrefix(packageName, "搜索");
                if (packageName.length() < 4){
                    return true;
                }
            }
        }

        return false;
    }
}
