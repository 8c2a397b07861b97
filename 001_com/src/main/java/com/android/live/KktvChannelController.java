/*
 * Drives a separate TV app from voice text. handleSpeech sorts the text into install, open, next,
 * previous or channel commands and turns each into an intent aimed at the stored package name.
 * Channel switches go through startActionIntent with a Bundle that carries a "from" tag and either
 * a name or a number. Names are resolved by stripping command words, mapping 央视 and 中央 to CCTV,
 * and scanning a channel list file in the app cache directory line by line. setPackageName changes
 * the target for every later intent and for the install check.
 */
package com.android.live;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.analyze.live.utils.LiveDataInfo;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class KktvChannelController extends LiveSource {

    private String logTag = "Miaokan";
    private Context context;

    /**
     * Default target, replaced by setPackageName.
     */
    private String packageName = "com.qy.kktv";

    public KktvChannelController(Context context) {
        this.context = context;
    }

    @Override
    public void onLiveDataChanged(LiveDataInfo liveDataInfo) {
    }

    @Override
    public boolean isSupportedPlatform() {
        return false;
    }

    @Override
    public void onSpeechStart(String topActivity) {

    }

    @Override
    public long getIntervalMillis() {
        return 1000;
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public void previousChannel() {
        MyLog.i(logTag, "preChannel Default");

        try {
            Bundle b = new Bundle();
            b.putString("from", "Sylelin");
            // startActionIntent already catches launch failures and returns false, and that result
            // is ignored here.
            startActionIntent(context, "com.qy.kktv.action.CHANGE_CHANNEL_PRE",
                    b);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void openLive() {
        MyLog.i(logTag, "openLive Default");

        try {
            if (!TextUtils.isEmpty(packageName)) {
                // This returns null when the package has no launch intent. The next line then
                // throws, the empty catch swallows it, and openLive does nothing.
                Intent intent = context.getPackageManager()
                        .getLaunchIntentForPackage(packageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void nextChannel() {
        MyLog.i(logTag, "nextChannel Default");

        try {
            Bundle b = new Bundle();
            b.putString("from", "Sylelin");
            startActionIntent(context, "com.qy.kktv.action.CHANGE_CHANNEL_NEXT", b);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void logInstallEvent() {
        MyLog.i(logTag, "install openLive");
    }

    private boolean startActionIntent(Context context, String action,
                                      Bundle bundle) {
        try {
            Intent intent = new Intent();
            // setPackage limits resolution to the target app. NEW_TASK is required to start an
            // activity from a non-Activity context such as a service.
            intent.setPackage(packageName);
            intent.setAction(action);
            intent.putExtras(bundle);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // False when no activity in the target package handles the action, or on any other
            // launch error.
            return false;
        }

        return true;
    }

    private boolean startChannelByName(Context context, String channel) {
        try {
            Bundle b = new Bundle();
            b.putString("channel_name", channel);
            b.putString("from", "Sylelin");

            return startActionIntent(context, "com.qy.kktv.action.CHANGE_CHANNEL_BY_NAME", b);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean startChannelByNum(Context context, String num) {
        try {
            MyLog.d(logTag, "channel " + num);
            Bundle b = new Bundle();
            b.putString("channel_num", num);
            b.putString("from", "Sylelin");
            return startActionIntent(context, "com.qy.kktv.action.CHANGE_CHANNEL_BY_NUM", b);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns the channel name taken from the first matching line of fileName, or null when text
     * or fileName is empty, nothing matches or the file cannot be read.
     */
    private String findChannelNameInFile(String fileName, String text) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(fileName)) {
            return null;
        }

        MyLog.d(logTag, "get channnel id, raw: " + text);

        // If the number string found is the whole text, this returns null so handleSpeech can
        // switch by number instead. Text with a number plus other words is converted to Arabic
        // digits and compared in normalized form. Text with no number (isChinese true) is compared
        // as given.
        String num = BaseUtils.getChineseNumberString(text);
        boolean isChinese = false;
        if (!TextUtils.isEmpty(num)) {
            if (num.length() != text.length()) {
                isChinese = false;
                text = BaseUtils.formatToArabicNumber(text);
            } else {
                return null;
            }
        } else {
            isChinese = true;
        }

        try {
            // Each line is either "key:name" or a bare name, and empty lines are skipped.
            List<String> content = FileUtils.readLines(new File(fileName), "UTF-8");
            for (int i = 0; i < content.size(); i++) {
                String line = content.get(i);
                if (TextUtils.isEmpty(line)) continue;
                // The caller passes text already uppercased, so uppercasing the line makes the
                // match case-insensitive.
                String ll = line.toUpperCase();
                if (!isChinese) {
                    ll = BaseUtils.formatToArabicNumber(
                            WordsUtils.deleteSpecialWord(ll, "-"));
                }

                // A line with a colon must contain the text, and a bare line must be contained in
                // the text. For text "CCTV5体育", the bare line "CCTV5" matches, and so does
                // "12:CCTV5" for text "CCTV5".
                if ((ll.contains(":") && ll.contains(text)) || (!ll.contains(":") && text.contains(ll))) {
                    //检查语音中的名字和频道名称是否匹配
                    boolean hasColon = line.contains(":");
                    if (hasColon) {
                        // The value returned is the part after the first colon in its original
                        // case, e.g. "CCTV5" from "12:CCTV5".
                        line = line.substring(line.indexOf(":") + 1);
                    }

                    // The candidate is checked again on the uppercased remainder, so a match
                    // before the colon alone is not accepted.
                    String upper = line.toUpperCase();
                    if (!isChinese) {
                        String normalized = BaseUtils.formatToArabicNumber(upper);
                        normalized = WordsUtils.deleteSpecialWord(normalized, "-");
                        if (hasColon ? normalized.contains(text) : text.contains(normalized)) {
                            return line;
                        }
                    } else {
                        if (hasColon ? upper.contains(text) : text.contains(upper)) {
                            return line;
                        }
                    }
                }
            }
        } catch (Exception e) {

        }

        // Also reached when the file is missing or unreadable, since the catch above is empty.
        return null;
    }

    private String resolveChannelName(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }

        // The channel list is read from st_live_tv_channel in the app cache directory.
        String cacheDir = context.getCacheDir().getAbsolutePath() + File.separator;
        String fileName = cacheDir + cacheFileName;
        // Strips request phrases and the words for channel and TV station, so only the channel
        // name is left for matching.
        text = WordsUtils.deleteSpecialWord(text, "我想看");
        text = WordsUtils.deleteSpecialWord(text, "我要看");
        text = WordsUtils.deleteSpecialWord(text, "频道");
        text = WordsUtils.deleteSpecialWord(text, "跳转到");
        text = WordsUtils.deleteSpecialWord(text, "打开");
        text = WordsUtils.deleteSpecialWord(text, "切换到");
        text = WordsUtils.deleteSpecialWord(text, "电视台");

        if (text.contains("烟台") || text.contains("台州")
                || text.contains("台山")
                || text.contains("台北")
                || text.contains("港台")
                || text.contains("东台")
        ) {
            // 台 is part of these place names; it is only removed when 广东 is mentioned
            if (text.contains("广东")) {
                text = WordsUtils.deleteSpecialWord(text, "台");
            }
        } else {
            text = WordsUtils.deleteSpecialWord(text, "台");
        }

        // 央视 is first unified to 中央, and 套 is removed, so 央视五套 and 中央五 take the same path below.
        text = WordsUtils.deleteSpecialWord(
                WordsUtils.replaceSpecialWord(text, "央视", "中央"), "套");
        // If the number string found in 中央五 is 五 and chineseToNumber gives 5, the text becomes
        // CCTV5, matching how such lines are written in the list file.
        if (text.contains("中央")) {
            String n = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(n)) {
                text = WordsUtils.replaceSpecialWord(text, "中央", "CCTV");
                text = WordsUtils.replaceSpecialWord(text, n, String.valueOf(BaseUtils.chineseToNumber(n)));
            } else {
                text = WordsUtils.replaceSpecialWord(text, "中央", "CCTV");
            }
        }

        String name = null;
        try {
            // Uppercased so findChannelNameInFile can compare it against uppercased lines.
            name = findChannelNameInFile(fileName, text.toUpperCase());
        } catch (Exception e) {
        }

        return name;
    }

    private final String cacheFileName = "st_live_tv_channel";

    @Override
    public void setPackageName(String pkg) {
        packageName = pkg;
    }

    @Override
    public boolean isAppInstalled() {
        boolean installed = BaseUtils.checkPackageInstalled(context, packageName);
        if (installed) {
            return true;
        }

        return false;
    }

    /**
     * The checks run in a fixed order: install request, open command, next, previous, channel
     * name, then bare number. A text matching an earlier check never reaches the later ones.
     * Returning true means the text was handled here.
     */
    @Override
    public boolean handleSpeech(String top, String text) {
        MyLog.d(logTag, "top:" + top + ", " + text);
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        // An install request is only logged, yet still reported as handled.
        if (text.contains("秒看电视") && (text.contains("下载") || text.contains("安装"))) {
            logInstallEvent();
            return true;
        } else {
            if (LiveUtils.isLiveCommand(text)) {
                openLive();
                return true;
            } else if (text.contains("下一个") || text.contains("下一台")
                    || text.contains("后一个") || text.contains("后一台")) {
                nextChannel();
                WordsUtils.sendAudioFileToSynthesizerService(context,
                        "asr.audio.play.changing");
                return true;
            } else if (text.contains("上一个") || text.contains("上一台")
                    || text.contains("前一个") || text.contains("前一台")) {
                previousChannel();
                WordsUtils.sendAudioFileToSynthesizerService(context,
                        "asr.audio.play.changing");
                return true;
            } else {
                // Name lookup runs before the number fallback, so a text like CCTV5 is switched by
                // name when the list file has it.
                String channelName = resolveChannelName(text);
                MyLog.d(logTag, "got :" + channelName);
                if (TextUtils.isEmpty(channelName)) {
                    //检查是不是 跳转到 xxx
                    String num = BaseUtils.getChineseNumberString(text);
                    if (!TextUtils.isEmpty(num)) {
                        // Texts that isLiveQuery accepts are left unhandled even if they contain a
                        // number.
                        if (LiveUtils.isLiveQuery(text)) {
                            return false;
                        }
                        int n = BaseUtils.chineseToNumber(num);
                        String channel = String.valueOf(n);
                        // The launch result is ignored, so the prompt plays and true is returned
                        // even if no activity took the intent.
                        startChannelByNum(context, channel);

                        WordsUtils.sendAudioFileToSynthesizerService(context,
                                "asr.audio.play.changing");
                        return true;
                    }
                } else {
                    startChannelByName(context, channelName);

                    WordsUtils.sendAudioFileToSynthesizerService(context,
                            "asr.audio.play.changing");
                    return true;
                }
            }
        }

        // Reached when no name matched and no number was found, leaving the text for other
        // handlers.
        return false;
    }

    @Override
    public boolean acceptsInput(String text) {
        return true;
    }
}
