/*
 * Static helpers for voice commands about live TV. saveLiveApp, removeLiveApp and
 * getLiveAppsByType share one private preferences file, keyed by package name with an int type as
 * the value. isWatchLiveCommand and isInfoQuery sort spoken phrases. switchChannelByName sends the
 * spoken channel name to a target app through an explicit intent. checkDefaultInputMethod hands a
 * channel number to WordsUtils.requireNumKeyAction. toChannelCode turns spoken CCTV names into
 * channel codes.
 */
package com.sellator.quavador.analyze.live.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class LiveUtils {
    private static String logTag = "LiveUtils";
    /**
     * Keys in this file are package names and values are ints written by saveLiveApp;
     * getLiveAppsByType depends on every value being an Integer.
     */
    private static String prefsName = "applist.live";
    // Spoken CCTV channel names mapped to their channel codes
    private static final HashMap cctvChannelMap = new HashMap() {
        {
            // Some codes have several spoken aliases: CCTV4, CCTV7, CCTV9, CCTV12 and CCTV17 each
            // have more than one key, so the map only goes from name to code.
            put("CCTV综合", "CCTV1");
            put("CCTV财经", "CCTV2");
            put("CCTV综艺", "CCTV3");
            put("CCTV中文国际", "CCTV4");
            put("CCTV中文", "CCTV4");
            put("CCTV国际", "CCTV4");
            put("CCTV体育", "CCTV5");
            put("CCTV电影", "CCTV6");
            put("CCTV国防军事", "CCTV7");
            put("CCTV军事", "CCTV7");
            put("CCTV国防", "CCTV7");
            put("CCTV电视剧", "CCTV8");
            put("CCTV纪录", "CCTV9");
            put("CCTV记录", "CCTV9");
            put("CCTV科教", "CCTV10");
            put("CCTV戏曲", "CCTV11");
            put("CCTV社会与法", "CCTV12");
            put("CCTV法制", "CCTV12");
            put("CCTV新闻", "CCTV13");
            put("CCTV少儿", "CCTV14");
            put("CCTV音乐", "CCTV15");
            put("CCTV农业农村", "CCTV17");
            put("CCTV农业", "CCTV17");
            put("CCTV农村", "CCTV17");
        }
    };

    public static boolean isAppInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which is turned into false.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void removeLiveApp(Context context, String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            if (sharedPreferences.contains(packageName)) {
                // commit writes synchronously, so a later getLiveAppsByType no longer sees the
                // entry.
                sharedPreferences.edit().remove(packageName).commit();
            }
        }
    }

    /**
     * str must not be null. Both lookups use the unmodified input, and the upper-cased copy is
     * only the fallback. For example, "体育" misses at first, then matches "CCTV体育" and gives
     * "CCTV5", while "cctv1" matches nothing and comes back as "CCTV1".
     */
    public static String toChannelCode(String str) {
        String upperCase = str.toUpperCase();
        HashMap map = cctvChannelMap;
        if (map.containsKey(str)) {
            return (String) map.get(str);
        }
        if (map.containsKey("CCTV" + str)) {
            return (String) map.get("CCTV" + str);
        }
        return upperCase;
    }

    /**
     * packageName is the target package and speech the spoken phrase. The intent action name is
     * built from the package name.
     */
    public static boolean switchChannelByName(Context context, String packageName, String speech) {
        MyLog.d(logTag, "search ai tv+");
        // Phrases that contain download (下载), open (打开) or close (关闭) are left to other handlers,
        // so they never trigger a channel change.
        if (!TextUtils.isEmpty(speech) && !TextUtils.isEmpty(packageName) && !speech.contains("下载") && !speech.contains("打开") && !speech.contains("关闭")) {
            // The speech goes through WordsUtils.deleteSpecialWordAndBefore twice, first with
            // "我想看" and then with "我要看"; an empty result ends the method without launching
            // anything.
            String channelName = WordsUtils.deleteSpecialWordAndBefore(WordsUtils.deleteSpecialWordAndBefore(speech, "我想看"), "我要看");
            if (TextUtils.isEmpty(channelName)) {
                return false;
            }
            try {
                Bundle bundle = new Bundle();
                bundle.putString("channel_name", channelName);
                bundle.putString("from", "Nimbus");
                Intent intent = new Intent();
                intent.setPackage(packageName);
                // For package "a.b", the action is "a.b.action.CHANGE_CHANNEL_BY_NAME"; the target
                // app must declare a matching activity.
                intent.setAction(packageName + ".action.CHANGE_CHANNEL_BY_NAME");
                intent.putExtras(bundle);
                intent.setFlags(272629760);
                context.startActivity(intent);
                MyLog.d(logTag, "search ai tv-, match");
                return true;
            } catch (Exception e) {
                // Any failure of startActivity, such as no activity handling the intent, returns
                // false instead of propagating.
                return false;
            }
        }
        return false;
    }

    /**
     * Returns saved package names whose type equals type, in the preference map's iteration order.
     * The list is empty when none match. Every stored value is cast to Integer.
     */
    public static List getLiveAppsByType(Context context, int type) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        ArrayList arrayList = new ArrayList();
        for (Map.Entry entry : sharedPreferences.getAll().entrySet()) {
            String packageName = (String) entry.getKey();
            // A non-Integer value here throws ClassCastException and aborts the whole listing.
            if (((Integer) entry.getValue()).intValue() == type) {
                arrayList.add(packageName);
            }
        }
        return arrayList;
    }

    public static boolean isInfoQuery(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        // Only "看电影" (watch a movie) must match exactly. Every other keyword counts when it
        // appears anywhere in the string, and "我" together with "学" also counts.
        return str.equals("看电影") || str.contains("听歌") || str.contains("唱歌") || str.contains("音量") || str.contains("声音") || str.contains("大声") || str.contains("小声") || str.contains("一首") || str.contains("一曲") || str.contains("讲一个") || (str.contains("我") && str.contains("学")) || str.contains("天气") || str.contains("车票") || str.contains("航班") || str.contains("笑话");
    }

    public static boolean isWatchLiveCommand(String str) {
        // Turning "想要" into "要" lets "我想要看电视" match the "我要看电视" case below.
        String words = WordsUtils.replaceSpecialWord(str, "想要", "要");
        if (words.equals("我要看电视") || words.equals("我想看电视") || words.equals("打开直播") || words.equals("打开tv") || words.equals("看电视") || words.endsWith("看直播") || words.equals("打开电视") || words.equals("电视家")) {
            return true;
        }
        // Strip leading command verbs before matching the remaining phrase
        String target = WordsUtils.deleteSpecialWordAndBefore(WordsUtils.deleteSpecialWordAndBefore(WordsUtils.deleteSpecialWordAndBefore(WordsUtils.deleteSpecialWordAndBefore(words, "打开"), "看"), "切换到"), "跳转到");
        // The remainder must equal one of these phrases exactly; any extra word left after the
        // stripping makes the method return false.
        return target.equals("直播频道") || target.equals("电视直播") || target.equals("网络电视") || target.equals("网络直播") || target.equals("在线直播") || target.equals("足球直播") || target.equals("高清电视") || target.equals("放电视") || target.equals("播放电视") || target.equals("央视频道");
    }

    /**
     * Returns true when requireNumKeyAction succeeds. When it fails, a toast asks the user to set
     * this app as the default input method. Any exception is only printed.
     */
    public static boolean checkDefaultInputMethod(Context context, String channelNumber) {
        try {
            MyLog.d(logTag, "channel " + channelNumber);
            if (!WordsUtils.requireNumKeyAction(context, channelNumber)) {
                // Only the Chinese toast uses the app's label resource; the English message is a
                // fixed string.
                String appLabel = context.getResources().getString(context.getApplicationInfo().labelRes);
                WordsUtils.toastShow(context, BaseUtils.isZh(context) ? "请将\"" + appLabel + "\"设置为默认输入法！！" : "Please set \"Nimbus Voice\" as the default input method!");
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void saveLiveApp(Context context, String packageName, int type) {
        if (!TextUtils.isEmpty(packageName)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            // The first saved type wins, because an existing key is never overwritten; changing a
            // type needs removeLiveApp first. The app's own package is never stored.
            if (!sharedPreferences.contains(packageName) && !packageName.equals(context.getPackageName())) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putInt(packageName, type);
                edit.commit();
            }
        }
    }
}
