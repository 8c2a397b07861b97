/*
 * Handles speech text for a live-TV app whose package defaults to "com.vst.live" and can be
 * replaced through setPackageName. It can launch the app, change channel up or down through key
 * actions, or open a specific channel by starting the app's live activity with a channel id.
 * Channel ids come from the plain-text file "vst_channel_info" in the cache directory. Each line
 * of that file is split on two spaces into at least three fields: field 0 is searched for names,
 * field 2 is compared with spoken numbers, and the digits of field 1 are the id. Nothing in this
 * class writes that file, and refreshRemoteConfig does nothing.
 */
package com.android.live;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sellator.quavador.analyze.live.utils.LiveDataInfo;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class VstLiveSource extends LiveChannelBase {
    private Context context;
    private String tag = "VstLive";
    private final String channelInfoFileName = "vst_channel_info";
    /**
     * Used for the install check, the launch intent and the package of the explicit live-activity
     * component.
     */
    private String packageName = "com.vst.live";

    public VstLiveSource(Context context) {
        this.context = context;
    }

    @Override
    public boolean isAvailable() {
        String pkg = packageName;
        if (BaseUtils.checkPackageInstalled(context, pkg)) {
            return true;
        }
        return false;
    }

    @Override
    public long getVersion() {
        return 0;
    }

    @Override
    public boolean isPlaybackSupported() {
        return false;
    }

    @Override
    public boolean supportsCommand(String command) {
        return true;
    }

    /**
     * Checks run in order: launch (also triggered by "小薇直播"), next or previous keywords, a name
     * lookup, then a spoken number. Only the first match acts, and true means the text was
     * handled.
     */
    public boolean handleVoiceCommand(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        if (text.contains("小薇直播") || LiveUtils.isLiveCommand(text)) {
            launchPlayer();
            return true;
        }

        if (text.contains("下一个") || text.contains("下一台") || text.contains("后一个") || text.contains("后一台")) {
            // Next and previous go through WordsUtils key actions rather than intents;
            // playNextChannel and playPreChannel here only log.
            WordsUtils.requireKeyActionDefault(context, 20);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }

        if (text.contains("上一个") || text.contains("上一台") || text.contains("前一个") || text.contains("前一台")) {
            WordsUtils.requireKeyActionDefault(context, 19);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }

        String channelid = resolveChannelId(text);
        if (TextUtils.isEmpty(channelid)) {
            // The number path needs a line in the info file: "二十" becomes 20, and
            // lookupChannelNumber("20") must find a line whose field 2 is exactly "20". If none
            // exists the command is declined and nothing is sent.
            String chineseNumber = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(chineseNumber)) {
                if (LiveUtils.isLiveQuery(text)) {
                    return false;
                }
                int num = BaseUtils.chineseToNumber(chineseNumber);
                String cid = lookupChannelNumber(String.valueOf(num));
                if (TextUtils.isEmpty(cid)) {
                    return false;
                }
                sendChannelId(context, cid);
                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                return true;
            }
            return false;
        }
        sendChannelId(context, channelid);
        WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
        return true;
    }

    @Override
    public boolean processCommand(String top, String text) {
        MyLog.d(tag, "top:" + top + ", " + text);
        return handleVoiceCommand(text);
    }

    @Override
    public void launchPlayer() {
        try {
            // Any exception while resolving or starting the launch intent is caught and logged.
            Intent starter = context.getPackageManager().getLaunchIntentForPackage(packageName);
            context.startActivity(starter);
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.d(tag, "open live tv failed, no live app installed.");
        }
    }

    @Override
    public void playNextChannel() {
        MyLog.i(tag, "nextChannel");
    }

    @Override
    public void playPreChannel() {
        MyLog.i(tag, "preChannel");
    }

    @Override
    public void setPackageName(String pkgName) {
        packageName = pkgName;
    }

    @Override
    public void refreshRemoteConfig(boolean isForceRefresh) {

    }

    @Override
    public void onLiveInfo(LiveDataInfo info) {

    }

    @Override
    public void onAudioState(String state) {

    }

    /**
     * Opens the channel through an explicit activity in the current package, passing the id as
     * "vid" with "isCustom" 0. Start failures are caught and printed.
     */
    private void sendChannelId(Context context, String cid) {
        try {
            MyLog.i(tag, "vst live,channel id:" + cid);
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(packageName, "com.vst.live.VstLiveActivity"));
            intent.setAction("myvst.intent.action.Live");
            intent.putExtra("isCustom", 0);
            intent.putExtra("vid", cid);
            intent.setFlags(272629760);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Normalizes the text the same way for every lookup: it strips request words and "套", and maps
     * "央视" to "中央". "中央" plus a number becomes "CCTV<n>", while "中央" without a number is removed,
     * so "央视新闻" becomes "新闻".
     */
    private String resolveChannelId(String rawText) {
        if (TextUtils.isEmpty(rawText))
            return null;

        String filePath = context.getCacheDir().getAbsolutePath() + File.separator;
        String configPath = filePath + channelInfoFileName;
        String tmpText = rawText;
        tmpText = WordsUtils.deleteSpecialWord(tmpText, "我想看");
        tmpText = WordsUtils.deleteSpecialWord(tmpText, "我要看");
        tmpText = WordsUtils.deleteSpecialWord(tmpText, "频道");
        tmpText = WordsUtils.deleteSpecialWord(tmpText, "跳转到");
        tmpText = WordsUtils.deleteSpecialWord(tmpText, "打开");
        tmpText = WordsUtils.deleteSpecialWord(tmpText, "切换到");
        tmpText = WordsUtils.deleteSpecialWord(tmpText, "电视台");
        // keep "台" when it is part of a place name, except for 广东
        if (!tmpText.contains("烟台") && !tmpText.contains("台州") && !tmpText.contains("台山")
                && !tmpText.contains("台北") && !tmpText.contains("港台") && !tmpText.contains("东台")) {
            tmpText = WordsUtils.deleteSpecialWord(tmpText, "台");
        } else if (tmpText.contains("广东")) {
            tmpText = WordsUtils.deleteSpecialWord(tmpText, "台");
        }

        tmpText = WordsUtils.replaceSpecialWord(tmpText, "央视", "中央");
        tmpText = WordsUtils.deleteSpecialWord(tmpText, "套");

        if (tmpText.contains("中央")) {
            String temp = BaseUtils.getChineseNumberString(tmpText);
            if (!TextUtils.isEmpty(temp)) {
                tmpText = WordsUtils.replaceSpecialWord(tmpText, "中央", "CCTV");
                tmpText = WordsUtils.replaceSpecialWord(tmpText, temp, String.valueOf(BaseUtils.chineseToNumber(temp)));
            } else {
                tmpText = WordsUtils.deleteSpecialWord(tmpText, "中央");
            }
        }

        String channelid = null;
        try {
            // Any exception in the lookup yields null, which sends handleVoiceCommand to the
            // number path.
            channelid = matchChannelNumber(configPath, tmpText);
        } catch (Exception e) {
        }
        return channelid;
    }

    /**
     * Text made only of a Chinese number is rejected here. Text containing one is converted to
     * Arabic digits, and each line is converted the same way with "-" removed, so spoken numbers
     * can match hyphenated channel names. A line must first contain the text as a whole, and then
     * field 0 must contain it. The first line to pass both checks supplies the id.
     */
    private String matchChannelNumber(String infoPath, String text) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(infoPath)) {
            return null;
        }
        MyLog.d(tag, "get channnel id, raw: " + text);
        boolean hasChineseNum = false;
        String chineseNumber = BaseUtils.getChineseNumberString(text);
        if (!TextUtils.isEmpty(chineseNumber)) {
            if (chineseNumber.length() == text.length()) {
                return null;
            }
            hasChineseNum = true;
            text = BaseUtils.formatToArabicNumber(text);
        }

        String channelId = null;

        try {
            List<String> lines = FileUtils.readLines(new File(infoPath), "UTF-8");
            for (int i = 0; i < lines.size(); i++) {
                String line = (String) lines.get(i);
                if (TextUtils.isEmpty(line)) {
                    continue;
                }
                String tempLine = line;
                if (hasChineseNum) {
                    tempLine = BaseUtils.formatToArabicNumber(WordsUtils.deleteSpecialWord(tempLine, "-"));
                }
                if (tempLine.contains(text)) {
                    // Fields are separated by exactly two spaces; lines that split into fewer than
                    // three parts are skipped.
                    String[] arrayOfLine = line.split("  ");
                    if ((arrayOfLine != null) && (arrayOfLine.length >= 3)) {
                        if (hasChineseNum) {
                            String arabicNum = BaseUtils.formatToArabicNumber(arrayOfLine[0]);
                            arabicNum = WordsUtils.deleteSpecialWord(arabicNum, "-");
                            if (arabicNum.contains(text)) {
                                channelId = BaseUtils.getNumString(arrayOfLine[1]);
                                break;
                            }
                        } else {
                            if (arrayOfLine[0].contains(text)) {
                                channelId = BaseUtils.getNumString(arrayOfLine[1]);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channelId;
    }

    /**
     * Maps a channel number to an id. The substring test is only a quick filter: field 2 must
     * equal the number exactly, so "1" does not select a line numbered "10".
     */
    private String lookupChannelNumber(String rawText) {
        if (TextUtils.isEmpty(rawText))
            return null;
        MyLog.d(tag, "get channnel num, raw: " + rawText);
        String filePath = context.getCacheDir().getAbsolutePath() + File.separator;
        String configPath = filePath + channelInfoFileName;
        String channelNumber = null;
        try {
            List<String> lines = FileUtils.readLines(new File(configPath), "UTF-8");
            for (int i = 0; i < lines.size(); i++) {
                String line = (String) lines.get(i);
                if (TextUtils.isEmpty(line)) {
                    continue;
                }
                String tempLine = line;
                if (tempLine.contains(rawText)) {
                    String[] arrayOfLine = line.split("  ");
                    if ((arrayOfLine != null) && (arrayOfLine.length >= 3)) {
                        if (arrayOfLine[2].equals(rawText)) {
                            channelNumber = BaseUtils.getNumString(arrayOfLine[1]);
                            break;
                        }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channelNumber;
    }
}
