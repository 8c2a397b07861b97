package com.android.live;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.sellator.quavador.analyze.live.utils.LiveDataInfo;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Voice control for an external live-TV app. It changes channels by key events, or by starting its
 * activity with a value looked up in a cache file.
 */
public class LiveChannelSwitcher extends LiveChannelBase {
    private String tag = "VstLive2";
    private Context context;
    private final String channelFile = "vst_channel_info";
    private String packageName = "com.live.zd";

    public LiveChannelSwitcher(Context context) {
        this.context = context;
    }

    /**
     * Looks up a spoken channel name in the channel file. Each line there holds at least three
     * fields separated by two spaces. Returns the digits of the second field, or null when nothing
     * matches or the read fails.
     */
    private String findChannelId(String channelFile, String channelNum) {
        if (TextUtils.isEmpty(channelNum) || TextUtils.isEmpty(channelFile)) {
            return null;
        }

        MyLog.d(tag, "get channnel id, raw: " + channelNum);

        boolean isArbic = true;
        String chineseStr = BaseUtils.getChineseNumberString(channelNum);
        if (!TextUtils.isEmpty(chineseStr)) {
            // Input that is only a Chinese number has no name to match here, so it is left to the
            // numeric fallback in handleVoiceCommand.
            if (chineseStr.length() == channelNum.length()) {
                return null;
            }
            isArbic = true;
            channelNum = BaseUtils.formatToArabicNumber(channelNum);
        } else {
            isArbic = false;
        }

        try {
            List<String> items = FileUtils.readLines(new File(channelFile), "UTF-8");
            for (int i = 0; i < items.size(); i++) {
                String item = items.get(i);
                if (!TextUtils.isEmpty(item)) {
                    String newItem = item;
                    if (isArbic) {
                        // Dashes are removed so a file entry such as "CCTV-1" can match the query
                        // "CCTV1".
                        newItem = BaseUtils.formatToArabicNumber(WordsUtils.deleteSpecialWord(newItem, "-"));
                    }
                    // This is a quick test on the whole line; the name field is checked below.
                    // Matching is by substring, so the first line in file order whose name
                    // contains the query wins.
                    if (newItem.contains(channelNum)) {
                        String[] info = item.split("  ");
                        if ((info != null) && (info.length >= 3)) {
                            if (isArbic) {
                                String channelName = BaseUtils.formatToArabicNumber(info[0]);
                                if (WordsUtils.deleteSpecialWord(channelName, "-").contains(channelNum)) {
                                    return BaseUtils.getNumString(info[1]);
                                }
                            } else {
                                if (info[0].contains(channelNum)) {
                                    return BaseUtils.getNumString(info[1]);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reverse lookup. Finds the line whose third field equals channelId exactly and returns the
     * digits of its second field.
     */
    private String getChannelNumber(String channelId) {
        if (TextUtils.isEmpty(channelId)) {
            return null;
        }

        MyLog.d(tag, "get channnel num, raw: " + channelId);
        String dir = context.getCacheDir().getAbsolutePath() + File.separator;
        String channelFilePath = dir + channelFile;

        try {
            // The file is read again on every call, and a missing file just yields null.
            List<String> items = FileUtils.readLines(new File(channelFilePath), "UTF-8");
            for (int i = 0; i < items.size(); i++) {
                String item = items.get(i);
                if (!TextUtils.isEmpty(item)) {
                    // This substring test only filters lines; the exact comparison is on the third
                    // field.
                    if (item.contains(channelId)) {
                        String[] info = item.split("  ");
                        if ((info != null) && (info.length >= 3)) {
                            if (info[2].equals(channelId)) {
                                return BaseUtils.getNumString(info[1]);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getDelayMillis() {
        return 0;
    }

    @Override
    public boolean isPlaybackSupported() {
        return false;
    }

    public boolean handleVoiceCommand(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        // Order matters: app launch, then next and previous, then lookup by name, and only then a
        // bare number. Names containing numbers, such as CCTV5, are therefore resolved by name
        // first.
        if (text.contains("小薇直播") || LiveUtils.isLiveCommand(text)) {
            openLiveTv();
            return true;
        }

        // Next is sent as DPAD_DOWN and previous as DPAD_UP.
        if (text.contains("下一个") || text.contains("下一台") ||
            text.contains("后一个") || text.contains("后一台")) {
            // next channel
            WordsUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_DPAD_DOWN);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }
        if (text.contains("上一个") || text.contains("上一台") ||
            text.contains("前一个") || text.contains("前一台")) {
            // pre channel
            WordsUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_DPAD_UP);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }

        String channelId = resolveChannelId(text);
        if (!TextUtils.isEmpty(channelId)) {
            startChannelPlayer(context, channelId);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }

        String cn = BaseUtils.getChineseNumberString(text);
        if (TextUtils.isEmpty(cn)) {
            return false;
        }
        // Questions about live content can contain numbers too, but they are not channel switches.
        if (LiveUtils.isLiveQuery(text)) {
            return false;
        }

        // For example, "五" gives 5, which is compared with the third field of each line.
        int cnNum = BaseUtils.chineseToNumber(cn);
        channelId = getChannelNumber(String.valueOf(cnNum));
        if (TextUtils.isEmpty(channelId)) {
            return false;
        }
        startChannelPlayer(context, channelId);
        WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");

        return true;
    }

    /**
     * Only logs. Voice-driven stepping goes through key events in handleVoiceCommand.
     */
    @Override
    public void playPreChannel() {
        MyLog.i(tag, "preChannel");
    }

    @Override
    public void playNextChannel() {
        MyLog.i(tag, "nextChannel");
    }

    @Override
    public void setMuted(boolean enable) {
    }

    @Override
    public void onLiveInfo(LiveDataInfo info) {
    }

    @Override
    public void setPackageName(String name) {
        packageName = name;
    }

    @Override
    public void onAudioState(String status) {
    }

    @Override
    public boolean handleTopActivity(String type, String asr) {
        MyLog.d(tag, "top:" + type + ", " + asr);
        return handleVoiceCommand(asr);
    }

    @Override
    public void openLiveTv() {
        Intent intent = null;
        try {
            PackageManager pm = context.getPackageManager();
            intent = pm.getLaunchIntentForPackage(packageName);
            // getLaunchIntentForPackage gives null when the package has no launch activity. The
            // failure that startActivity then raises is caught and logged.
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.d(tag, "open live tv failed, no live app installed.");
        }
    }

    @Override
    public boolean isSupported(String clazzName) {
        return true;
    }

    private void startChannelPlayer(Context context, String channel) {
        try {
            MyLog.i(tag, "vst live,channel id:" + channel);
            Intent intent = new Intent();
            // The activity class is fixed; setPackageName only changes the package it is resolved
            // in.
            intent.setComponent(new ComponentName(packageName, "com.vst.live.VstLiveActivity"));
            intent.setAction("myvst.intent.action.Live");
            intent.putExtra("isCustom", 0);
            intent.putExtra("vid", channel);
            // NEW_TASK is required because context may not be an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Strips command words and normalises CCTV names before the file lookup. Returns null when
     * nothing matches.
     */
    private String resolveChannelId(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }

        String dir = context.getCacheDir().getAbsolutePath() + File.separator;
        String channelFilePath = dir + channelFile;

        String channel = text;

        ////////////////////////////////////////////////////////////////////////
        // strip command words to get the channel name

        channel = WordsUtils.deleteSpecialWord(channel, "我想看");
        channel = WordsUtils.deleteSpecialWord(channel, "我要看");

        channel = WordsUtils.deleteSpecialWord(channel, "频道");
        channel = WordsUtils.deleteSpecialWord(channel, "跳转到");
        channel = WordsUtils.deleteSpecialWord(channel, "打开");
        channel = WordsUtils.deleteSpecialWord(channel, "切换到");
        channel = WordsUtils.deleteSpecialWord(channel, "电视台");

        // keep "台" when it is part of a place name, unless the name is in 广东
        if (!channel.contains("烟台") && !channel.contains("台州") && !channel.contains("台山")
                && !channel.contains("台北") && !channel.contains("港台") && !channel.contains("东台")) {
            channel = WordsUtils.deleteSpecialWord(channel, "台");
        } else if (channel.contains("广东")) {
            channel = WordsUtils.deleteSpecialWord(channel, "台");
        }

        // Example: "我想看央视五套" becomes "央视五套", then "中央五套", "中央五" and finally "CCTV5". This must run
        // before "套" is removed and before the 中央 check below.
        channel = WordsUtils.replaceSpecialWord(channel, "央视", "中央");
        channel = WordsUtils.deleteSpecialWord(channel, "套");

        if (channel.contains("中央")) {
            String chineseChannelId = BaseUtils.getChineseNumberString(channel);
            if (!TextUtils.isEmpty(chineseChannelId)) {
                // e.g. 中央一 -> CCTV1
                channel = WordsUtils.replaceSpecialWord(channel, "中央", "CCTV");
                channel = WordsUtils.replaceSpecialWord(channel, chineseChannelId,
                        String.valueOf(BaseUtils.chineseToNumber(chineseChannelId)));
            } else {
                // With no number, 中央 is dropped and the rest is matched as a name, so "中央新闻"
                // becomes "新闻".
                channel = WordsUtils.deleteSpecialWord(channel, "中央");
            }
        }

        ////////////////////////////////////////////////////////////////////////
        String channelId;
        // Also catches exceptions from number conversion at the start of findChannelId, which sits
        // outside its own try block.
        try {
            channelId = findChannelId(channelFilePath, channel);
        } catch (Exception e) {
            channelId = null;
        }
        return channelId;
    }

    @Override
    public boolean isAvailable() {
        if (BaseUtils.checkPackageInstalled(context, packageName)) {
            return true;
        }
        return false;
    }
}
