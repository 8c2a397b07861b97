/*
 * Keeps a private preference store that maps live-TV app package names to an integer type, and
 * interprets spoken commands for live TV. The save, remove and type-query methods all read and
 * write the same "applist.live" store. The voice helpers sort a phrase into a non-channel request
 * or a watch-live command. They map CCTV channel aliases to channel numbers and pass a channel
 * name to a chosen live app through an activity intent. checkDefaultInputMethod reports whether a
 * channel number can go out as key input, and shows a localized toast when it cannot.
 */
package com.sellator.quavador.analyze.live.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class LiveChannelUtils {

    private static String TAG = "LiveUtils";
    private static String prefsName = "applist.live";

    public static void removeLiveApp(Context context, String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            if (sharedPreferences.contains(packageName)) {
                // The contains check skips the editor when the key is absent; commit writes
                // synchronously before returning.
                sharedPreferences.edit().remove(packageName).commit();
            }
        }
    }

    public static void saveLiveApp(Context context, String packageName, int type) {
        if (!TextUtils.isEmpty(packageName)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            // The first saved type for a package is kept: a second save with another type changes
            // nothing. This app's own package is never stored.
            if (!sharedPreferences.contains(packageName) && !packageName.equals(context.getPackageName())) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putInt(packageName, type);
                edit.commit();
            }
        }
    }

    /**
     * Returns the package names saved with this type, in no set order, or an empty list when none
     * match.
     */
    public static List getLiveAppsByType(Context context, int type) {
        Map<String, ?> all = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getAll();
        List arrayList = new ArrayList();
        for (Map.Entry entry : all.entrySet()) {
            String packageName = (String) entry.getKey();
            // Each stored value is cast to Integer, which holds because saveLiveApp writes only
            // ints into this store.
            if (((Integer) entry.getValue()).intValue() == type) {
                arrayList.add(packageName);
            }
        }
        return arrayList;
    }

    public static boolean sendChangeChannelIntent(Context context, String launchLiveApp, String speech) {
        MyLog.d(TAG, "search ai tv+");
        // Phrases containing a download, open or close verb are treated as app commands, not
        // channel requests, so no intent is sent.
        if (TextUtils.isEmpty(speech) || TextUtils.isEmpty(launchLiveApp) || speech.contains("下载") || speech.contains("打开") || speech.contains("关闭")) {
            return false;
        }
        String afterWantToSee = WordsUtils.deleteSpecialWordAndBefore(speech, "我想看");
        // The two "want to see" prefixes are stripped in turn, so whatever follows either one
        // becomes the channel name; if nothing remains, no intent is sent.
        String channelName = WordsUtils.deleteSpecialWordAndBefore(afterWantToSee, "我要看");
        if (TextUtils.isEmpty(channelName)) {
            return false;
        }
        try {
            Bundle bundle = new Bundle();
            bundle.putString("channel_name", channelName);
            bundle.putString("from", "Contoso");
            Intent intent = new Intent();
            intent.setPackage(launchLiveApp);
            // The action is derived from the target package, e.g. package "a.b" gives
            // "a.b.action.CHANGE_CHANNEL_BY_NAME".
            intent.setAction(launchLiveApp + ".action.CHANGE_CHANNEL_BY_NAME");
            intent.putExtras(bundle);
            intent.setFlags(272629760);
            context.startActivity(intent);
            MyLog.d(TAG, "search ai tv-, match");
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    public static boolean isNonChannelQuery(String command) {
        if (TextUtils.isEmpty(command))
            return false;

        // 是其它指令的情况
        boolean hasOtherIntent = command.equals("看电影") ||
                command.contains("听歌") ||
                command.contains("唱歌") ||
                command.contains("音量") ||
                command.contains("声音") ||
                command.contains("大声") ||
                command.contains("小声") ||
                command.contains("一首") ||
                command.contains("一曲") ||
                command.contains("讲一个") ||
                (command.contains("我") && command.contains("学"));
        if (hasOtherIntent) {
            return true;
        }

        // 其它询问
        return command.contains("天气") ||
                command.contains("车票") ||
                command.contains("航班") ||
                command.contains("笑话");
    }

    public static boolean isWatchLiveTvCommand(String command) {
        // Collapsing the longer "want" form into the short one first lets one literal list cover
        // both phrasings.
        String words = WordsUtils.replaceSpecialWord(command, "想要", "要");
        if (words.equals("我要看电视") ||
                words.equals("我想看电视") ||
                words.equals("打开直播") ||
                words.equals("看电视") ||
                words.endsWith("看直播") ||
                words.equals("打开电视") ||
                words.equals("电视家") ||
                words.equals("打开tv")) {
            return true;
        }
        // 去掉动作词及其之前的内容后再匹配
        String target = WordsUtils.deleteSpecialWordAndBefore(WordsUtils.deleteSpecialWordAndBefore(WordsUtils.deleteSpecialWordAndBefore(WordsUtils.deleteSpecialWordAndBefore(words,
                "打开"), "看"), "切换到"), "跳转到");
        return target.equals("直播频道") ||
                target.equals("电视直播") ||
                target.equals("网络电视") ||
                target.equals("网络直播") ||
                target.equals("在线直播") ||
                target.equals("足球直播") ||
                target.equals("高清电视") ||
                target.equals("放电视") ||
                target.equals("播放电视") ||
                target.equals("央视频道");
    }

    /**
     * 央视频道别名到频道号的映射
     */
    private static final HashMap<String, String> cctvChannelAliases = new HashMap<String, String>() {{
        put("CCTV综合", "CCTV1");
        put("CCTV财经", "CCTV2");
        put("CCTV综艺", "CCTV3");
        // 同义词
        put("CCTV中文国际", "CCTV4");
        put("CCTV中文", "CCTV4");
        put("CCTV国际", "CCTV4");
        put("CCTV体育", "CCTV5");
        put("CCTV电影", "CCTV6");
        // 同义词
        put("CCTV国防军事", "CCTV7");
        put("CCTV军事", "CCTV7");
        put("CCTV国防", "CCTV7");
        put("CCTV电视剧", "CCTV8");
        put("CCTV纪录", "CCTV9");
        // 同义词
        put("CCTV记录", "CCTV9");
        put("CCTV科教", "CCTV10");
        put("CCTV戏曲", "CCTV11");
        put("CCTV社会与法", "CCTV12");
        // 同义词
        put("CCTV法制", "CCTV12");
        put("CCTV新闻", "CCTV13");
        put("CCTV少儿", "CCTV14");
        put("CCTV音乐", "CCTV15");
        put("CCTV农业农村", "CCTV17");
        // 同义词
        put("CCTV农业", "CCTV17");
        put("CCTV农村", "CCTV17");
    }};

    public static String normalizeChannelName(String channelName) {
        String upperName = channelName.toUpperCase();

        String name = channelName;
        // Lookup tries the name as given, then with "CCTV" prepended, e.g. "体育" misses, "CCTV体育"
        // hits and returns "CCTV5". When both miss, the upper-cased input is returned, so "cctv5"
        // becomes "CCTV5".
        if (cctvChannelAliases.containsKey(name)) {
            return cctvChannelAliases.get(name);
        }
        name = "CCTV" + channelName;
        if (cctvChannelAliases.containsKey(name)) {
            return cctvChannelAliases.get(name);
        }
        return upperName;
    }

    public static boolean checkDefaultInputMethod(Context context, String channelNumber) {
        try {
            MyLog.d(TAG, "channel " + channelNumber);
            // Returns true only when WordsUtils.requireNumKeyAction accepts the number; otherwise
            // a toast asks the user to make this app the default input method.
            if (!WordsUtils.requireNumKeyAction(context, channelNumber)) {
                // The Chinese prompt uses the app's label resource, while the English prompt uses
                // a fixed name.
                String appLabel = context.getResources().getString(context.getApplicationInfo().labelRes);
                WordsUtils.toastShow(context, BaseUtils.isZh(context) ? "请将\"" + appLabel + "\"设置为默认输入法！！" : "Please set \"Contoso Assistant\" as the default input method!");
            } else {
                return true;
            }
        } catch (Exception e) {
            // Any exception here, including a label lookup failure, falls through to return false.
            e.printStackTrace();
        }
        return false;
    }
}
