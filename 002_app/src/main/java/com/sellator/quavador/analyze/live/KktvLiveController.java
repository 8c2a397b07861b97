/*
 * Turns recognised voice text into commands for an external live-TV app, sent as intents aimed at
 * the package held in packageName. handleVoiceText is the entry point and tries its cases in a
 * fixed order: an install phrase, a generic watch-live command, next or previous phrases, a
 * channel name, and finally a spoken number. Each handled case sends an intent and then asks for
 * the "changing" audio prompt. A channel name is normalised by matchChannelName and then searched,
 * line by line, in a cached channel list file by findChannelId. The Context given to the
 * constructor is used for every launch and for the cache directory path.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.analyze.live.utils.LiveDataInfo;
import com.sellator.quavador.analyze.live.utils.LiveUtils;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class KktvLiveController extends BaseLiveAnalyse {
    private String logTag = "Miaokan";
    private Context context;
    /**
     * File name of the channel list under the app cache directory, which matchChannelName joins
     * onto getCacheDir().
     */
    private final String channelCacheName = "st_live_tv_channel";
    /**
     * Default target package; setPackageName replaces it for every later intent.
     */
    private String packageName = "com.qy.kktv";

    public KktvLiveController(Context contextVal) {
        context = contextVal;
    }

    /**
     * Returns true once startActivity returns and false if anything throws, for example when no
     * activity handles the action. NEW_TASK lets the launch start from a non-Activity Context.
     */
    private boolean startActivityWithAction(Context context, String action,
                                            Bundle extras) {
        try {
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction(action);
            intent.putExtras(extras);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns either a whole line with no colon that the query contains, or the part after the
     * first colon of a line whose name part contains the query. Returns null for empty input or a
     * missing or unreadable file. When the query holds Chinese numerals, both sides are compared
     * with Arabic digits and with hyphens removed.
     */
    private String findChannelId(String filePath, String text) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(filePath)) return null;
        MyLog.d(logTag, "get channnel id, raw: " + text);
        String nums = BaseUtils.getChineseNumberString(text);
        boolean change = !TextUtils.isEmpty(nums);
        if (change) {
            // When the numeral substring is as long as the whole query, the query is only a number
            // and no name lookup is tried, so handleVoiceText goes on to its channel-number
            // branch.
            if (nums.length() == text.length()) return null;
            text = BaseUtils.formatToArabicNumber(text);
        }
        try {
            File file = new File(filePath);
            List<String> lines = FileUtils.readLines(file, "UTF-8");
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                if (TextUtils.isEmpty(line)) continue;
                // The query arrives upper-cased from matchChannelName, so each line is upper-cased
                // too, which makes the test ignore case.
                String upperLine = line.toUpperCase();
                if (change) {
                    upperLine = BaseUtils.formatToArabicNumber(WordsUtils.deleteSpecialWord(upperLine, "-"));
                }
                if (upperLine.contains(":") && upperLine.contains(text)
                        || !upperLine.contains(":") && text.contains(upperLine)) {
                    // the channel name follows the colon
                    if (line.contains(":")) {
                        // The original-case line is cut, so the returned name keeps its casing
                        // from the file.
                        line = line.substring(line.indexOf(":") + 1);
                    } else {
                        return line;
                    }

                    if (change) {
                        // Here digits are converted before hyphens are removed, the reverse of the
                        // order used for upperLine.
                        if (WordsUtils.deleteSpecialWord(BaseUtils.formatToArabicNumber(line.toUpperCase()), "-").contains(text)) return line;
                    } else {
                        if (line.toUpperCase().contains(text)) return line;
                    }
                }
            }
        } catch (Exception ex) {
            // missing or unreadable channel list: no match
        }
        return null;
    }

    /**
     * getLaunchIntentForPackage yields null when the package is absent. The addFlags call then
     * throws, and the catch swallows it, so nothing is launched.
     */
    @Override
    public void openDefaultLive() {
        MyLog.i(logTag, "openLive Default");

        try {
            if (!TextUtils.isEmpty(packageName)) {
                Intent intent = context.getPackageManager()
                        .getLaunchIntentForPackage(
                                packageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception ex) {
            // app not installed or not launchable
        }
    }

    /**
     * Only logs, yet handleVoiceText still reports the install request as handled.
     */
    private void installOpenLive() {
        MyLog.i(logTag, "install openLive");
    }

    /**
     * Sends the matched name under "channel_name" with a fixed "from" tag. The caller ignores the
     * boolean result.
     */
    private boolean changeChannelByName(Context context, String name) {
        try {
            Bundle extras = new Bundle();
            extras.putString("channel_name", name);
            extras.putString("from", "Talvero");
            return startActivityWithAction(context, "com.qy.kktv.action.CHANGE_CHANNEL_BY_NAME", extras);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * The number arrives as a decimal string that handleVoiceText has already converted from
     * Chinese numerals.
     */
    private boolean changeChannelByNum(Context context, String channel) {
        try {
            MyLog.d(logTag, "channel " + channel);
            Bundle extras = new Bundle();
            extras.putString("channel_num", channel);
            extras.putString("from", "Talvero");
            return startActivityWithAction(context, "com.qy.kktv.action.CHANGE_CHANNEL_BY_NUM", extras);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * The launch result is discarded, so handleVoiceText returns true even when no activity
     * received the intent.
     */
    public void nextChannel() {
        MyLog.i(logTag, "nextChannel Default");

        try {
            Bundle extras = new Bundle();
            extras.putString("from", "Talvero");
            startActivityWithAction(context, "com.qy.kktv.action.CHANGE_CHANNEL_NEXT", extras);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void preChannel() {
        MyLog.i(logTag, "preChannel Default");

        try {
            Bundle extras = new Bundle();
            extras.putString("from", "Talvero");
            startActivityWithAction(context, "com.qy.kktv.action.CHANGE_CHANNEL_PRE", extras);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Strips request verbs, "channel" and "TV station" words, then the station character 台. It
     * then rewrites 央视 and 中央 with a numeral as a CCTV code and looks the result up in the cached
     * list.
     */
    private String matchChannelName(String text) {
        if (TextUtils.isEmpty(text)) return null;
        String key = context.getCacheDir().getAbsolutePath() + File.separator + channelCacheName;
        text = WordsUtils.deleteSpecialWord(text, "我想看");
        text = WordsUtils.deleteSpecialWord(text, "我要看");
        text = WordsUtils.deleteSpecialWord(text, "频道");
        text = WordsUtils.deleteSpecialWord(text, "跳转到");
        text = WordsUtils.deleteSpecialWord(text, "打开");
        text = WordsUtils.deleteSpecialWord(text, "切换到");
        text = WordsUtils.deleteSpecialWord(text, "电视台");
        // 台 is kept for place names that contain it, unless 广东 also appears, in which case it is
        // still removed.
        if (text.contains("烟台") || text.contains("台州")
                || text.contains("台山") || text.contains("台北")
                || text.contains("港台") || text.contains("东台")) {

            if (text.contains("广东")) {
                text = WordsUtils.deleteSpecialWord(text, "台");
            }
        } else {
            text = WordsUtils.deleteSpecialWord(text, "台");
        }
        // For example, "央视五套" becomes "中央五" here. If getChineseNumberString yields "五" and
        // chineseToNumber gives 5, the next step produces "CCTV5".
        text = WordsUtils.deleteSpecialWord(
                WordsUtils.replaceSpecialWord(text, "央视", "中央"),
                "套");
        if (text.contains("中央")) {
            String number = BaseUtils
                    .getChineseNumberString(text);
            if (!TextUtils.isEmpty(number))
                text = WordsUtils
                        .replaceSpecialWord(
                                WordsUtils
                                        .replaceSpecialWord(
                                                text,
                                                "中央",
                                                "CCTV"),
                                number,
                                String.valueOf(BaseUtils
                                        .chineseToNumber(number)));
            else
                text = WordsUtils.replaceSpecialWord(
                        text, "中央", "CCTV");
        }

        text = LiveUtils.toChannelCode(text);
        try {
            // The query is upper-cased because findChannelId compares it with upper-cased lines.
            String id = findChannelId(key, text.toUpperCase());
            if (!TextUtils.isEmpty(id)) return id;
        } catch (Exception ex) {

        }
        return null;
    }

    @Override
    public void onChannelChanged(String text) {

    }

    @Override
    public void updateLiveData(LiveDataInfo info) {

    }

    /**
     * Returns true when the text was consumed. Next and previous are checked before the name
     * lookup so that phrases like 下一台 are not searched as names, and the name lookup runs before
     * the bare-number fallback.
     */
    @Override
    public boolean handleVoiceText(String top, String text) {
        MyLog.d(logTag, "top:" + top + ", " + text);
        if (TextUtils.isEmpty(text)) return false;
        // The app's own name combined with a download or install verb.
        if ((text.contains("秒看电视") && (text.contains("下载") || text.contains("安装")))) {
            installOpenLive();
            return true;
        }
        if (LiveUtils.isWatchLiveCommand(text)) {
            openDefaultLive();
            return true;
        }

        if (text.contains("下一个") || text.contains("下一台") || text.contains("后一个") || text.contains("后一台")) {
            nextChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        } else if (text.contains("上一个") || text.contains("上一台") || text.contains("前一个") || text.contains("前一台")) {
            preChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        } else {
            String result = matchChannelName(text);
            MyLog.d(logTag, "got :" + result);
            if (!TextUtils.isEmpty(result)) {
                changeChannelByName(context, result);
                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                return true;
            } else {
                String nums = BaseUtils.getChineseNumberString(text);
                if (!TextUtils.isEmpty(nums)) {
                    // A numeral inside a sentence that LiveUtils classes as an information query
                    // is left unhandled instead of switching channel.
                    if (LiveUtils.isInfoQuery(text)) return false;
                    String num = String.valueOf(BaseUtils.chineseToNumber(nums));
                    changeChannelByNum(context, num);
                    WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                    return true;
                }
                return false;
            }
        }
    }

    @Override
    public boolean isAvailable() {
        // Reports false regardless of whether the package is installed.
        return false;
    }

    @Override
    public long getTimeout() {
        return 1000;
    }

    @Override
    public void setAutoSwitch(boolean paused) {

    }

    @Override
    public void setPackageName(String name) {
        // Only the target of later intents changes; the cache file name stays the same.
        packageName = name;
    }

}
