/*
 * Turns recognized speech text into commands for an external live-TV app by starting activities in
 * the package held in packageName. handleVoiceText is the entry point. It first checks for open,
 * next and previous phrases. Otherwise it cleans the text with resolveChannelName and looks it up
 * line by line in a channel file in the cache dir through findChannelName. A match is played by
 * name; failing that, a Chinese number found in the text is played by channel number. Channel
 * changes go through sendIntent, and the Context given to the constructor is used for the cache
 * dir, for launching and for audio feedback.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.analyze.live.utils.LiveChannelUtils;
import com.sellator.quavador.analyze.live.utils.LiveDataInfo;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Qx live tv adapter
 */

public class QxLiveHandler extends BaseLiveAnalyse {
    private String logTag = "QxLive";
    /**
     * Name of the channel list file read from the app cache dir; usable lines hold at least three
     * comma-separated fields, the first being the name sent to the player.
     */
    private final String channelFileName = "hx_channel_info";

    /**
     * Target of every intent and of the launch lookup; setPackageName replaces it.
     */
    private String packageName = "com.tv.qx";

    private Context context;

    public QxLiveHandler(Context context) {
        this.context = context;
    }

    /**
     * Builds an intent restricted to packageName, carrying the given action and extras, and starts
     * it as an activity; NEW_TASK is needed because the context need not be an Activity. Any
     * failure, such as ActivityNotFoundException when nothing handles the action, is logged and
     * reported as false.
     */
    private boolean sendIntent(Context context, String action, Bundle bundle) {
        try {

            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction(action);
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }


    }

    /**
     * Returns the first field of the first matching line, keeping the file's casing, or null for
     * empty input, a query made only of a Chinese number, no match or any read error.
     */
    private String findChannelName(String filePath, String rawChannelName) {
        if (TextUtils.isEmpty(rawChannelName)
                || TextUtils.isEmpty(filePath)) {
            return null;
        }
        MyLog.d(logTag, "get channnel name, raw: " + rawChannelName);

        String numberString = BaseUtils.getChineseNumberString(rawChannelName);
        boolean isChineseNumberMode = false;
        if (!TextUtils.isEmpty(numberString)) {
            // A query that is only a number yields null here, so handleVoiceText falls through to
            // playing by channel number.
            if (numberString.length() == rawChannelName.length()) {
                return null;
            }
            // In Chinese-number mode both the query and each line are converted to Arabic digits,
            // and lines also lose "-", so the two sides compare in the same form.
            rawChannelName = BaseUtils.formatToArabicNumber(rawChannelName);
            isChineseNumberMode = true;
        }


        List<String> lines = null;

        try {
            lines = FileUtils.readLines(new File(filePath), "UTF-8");
            for (int i = 0; i < lines.size(); i++) {
                String channel = lines.get(i);


                if (!TextUtils.isEmpty(channel)) {
                    String cacheChannel = channel.toLowerCase();
                    if (isChineseNumberMode) {
                        cacheChannel = BaseUtils.formatToArabicNumber(
                                WordsUtils.deleteSpecialWord(cacheChannel, "-"));
                    }

                    // The whole lowercased line is a cheap prefilter; a hit only counts if the
                    // first field (or, in number mode, the second field) also matches. For
                    // example, query "cctv-5" and line "CCTV-5,cctv5,x" return "CCTV-5".
                    if (cacheChannel.contains(rawChannelName)) {
                        String channels[] = channel.split(",");

                        // Lines with fewer than three fields are skipped even when the prefilter
                        // matched.
                        if (channels != null && channels.length >= 3) {
                            if (isChineseNumberMode) {
                                cacheChannel = WordsUtils.deleteSpecialWord(
                                        BaseUtils.formatToArabicNumber(channels[0].toLowerCase()), "-");
                                String extendName = channels[1].toLowerCase();
                                // In number mode a line also matches when the query contains the
                                // line's second field.
                                if (cacheChannel.contains(rawChannelName) ||
                                        rawChannelName.contains(extendName)) {
                                    channel = channels[0];
                                    return channel;
                                }
                            } else {
                                if (channels[0].toLowerCase().contains(rawChannelName)) {
                                    channel = channels[0];
                                    return channel;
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
     * Sends the name under the "name" extra with the CHANNEL_NAME action; the result is
     * sendIntent's success flag, or false if building the request throws.
     */
    private boolean playChannelByName(Context context, String channelName) {
        try {

            channelName = WordsUtils.replaceSpecialWord(channelName, "CCTV-9纪录", "CCTV-9记录");


            Bundle bundle = new Bundle();
            bundle.putString("name", channelName);
            bundle.putString("from", "Brightwave");
            return sendIntent(context, packageName + ".action.CHANNEL_NAME", bundle);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same as playing by name but sends the number under "num" with the CHANNEL_NUM action.
     */
    private boolean playChannelByNumber(Context context, int channelNo) {
        try {
            MyLog.d(logTag, "channel " + channelNo);
            Bundle bundle = new Bundle();
            bundle.putInt("num", channelNo);
            bundle.putString("from", "Brightwave");
            return sendIntent(context, packageName + ".action.CHANNEL_NUM", bundle);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Strips command phrases from the spoken text, rewrites central-channel wording to "CCTV" plus
     * digits, and maps the result to a name from the channel file, or returns null.
     */
    private String resolveChannelName(String raw) {

        if (TextUtils.isEmpty(raw)) {
            return null;
        }


        String filePath = context.getCacheDir().getAbsolutePath() + File.separator;
        String filePathFull = filePath + channelFileName;
        String channel = raw;

        channel = WordsUtils.deleteSpecialWord(channel, "我想看");
        channel = WordsUtils.deleteSpecialWord(channel, "我要看");
        channel = WordsUtils.deleteSpecialWord(channel, "频道");
        channel = WordsUtils.deleteSpecialWord(channel, "跳转到");
        channel = WordsUtils.deleteSpecialWord(channel, "打开");
        channel = WordsUtils.deleteSpecialWord(channel, "切换到");
        channel = WordsUtils.deleteSpecialWord(channel, "电视台");

        // "台" is kept when it is part of a listed place name, unless the text also contains "广东";
        // in every other case it is removed.
        if (channel.contains("烟台") || channel.contains("台州") || channel.contains("台山") || channel.contains("台北") || channel.contains("港台") || channel.contains("东台")) {
            if (channel.contains("广东")) {
                channel = WordsUtils.deleteSpecialWord(channel, "台");
            }
        } else {
            channel = WordsUtils.deleteSpecialWord(channel, "台");
        }
        channel = WordsUtils.replaceSpecialWord(channel, "央视", "中央");
        channel = WordsUtils.deleteSpecialWord(channel, "套");


        if (channel.contains("中央")) {
            // For example, if the number string is 五 and converts to 5, "中央五" becomes "CCTV五" and
            // then "CCTV5"; with no number, "中央" is simply dropped.
            String number = BaseUtils.getChineseNumberString(channel);

            if (!TextUtils.isEmpty(number)) {
                channel = WordsUtils.replaceSpecialWord(channel, "中央", "CCTV");

                int iChannelNumber = BaseUtils.chineseToNumber(number);
                channel = WordsUtils.replaceSpecialWord(channel, number, String.valueOf(iChannelNumber));
            } else {
                channel = WordsUtils.deleteSpecialWord(channel, "中央");
            }
        }
        channel = LiveChannelUtils.normalizeChannelName(channel);

        try {
            // The query is lowercased to match the lowercased command. File lines are lowercased
            // for the comparison.
            channel = findChannelName(filePathFull, channel.toLowerCase());
        } catch (Exception e) {
            // Any lookup failure is treated like no match so the caller can still try a channel
            // number.
            channel = null;

        }

        return channel;
    }

    //handle speech string exclude dispatch special keywords
    @Override
    public boolean handleVoiceText(String activity, String raw) {
        // The open, next and previous phrases are tested before any lookup, so they never reach
        // the channel file. True means the text was handled.
        MyLog.d(logTag, "top:" + activity + ", " + raw);
        if (TextUtils.isEmpty(raw)) {
            return false;
        }

        String cmd = raw.toLowerCase();


        if (LiveChannelUtils.isWatchLiveTvCommand(cmd)) {
            openDefaultLive();
            return true;
        } else if (cmd.contains("下一个") || cmd.contains("下一台") || cmd.contains("后一个") || cmd.contains("后一台")) {
            nextChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        } else if (cmd.contains("上一个") || cmd.contains("上一台") || cmd.contains("前一个") || cmd.contains("前一台")) {
            previousChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }


        String channel = resolveChannelName(cmd);
        MyLog.d(logTag, "got :" + channel);

        // No channel name matched: a Chinese number in the text is played as a channel number
        // unless isNonChannelQuery rejects the text.
        if (TextUtils.isEmpty(channel)) {

            String numberString = BaseUtils.getChineseNumberString(cmd);
            if (!TextUtils.isEmpty(numberString)) {
                if (LiveChannelUtils.isNonChannelQuery(cmd)) {
                    return false;
                }
                int iChannelNumber = BaseUtils.chineseToNumber(numberString);
                // The outcome of the intent is not checked; once a number was found, the method
                // reports success and plays the switching sound.
                playChannelByNumber(context, iChannelNumber);
                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                return true;
            }
            return false;
        }
        playChannelByName(context, channel);
        WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
        return true;
    }


    @Override
    public void openDefaultLive() {
        MyLog.i(logTag, "openLive Default");

        try {
            if (!TextUtils.isEmpty(packageName)) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                context.startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public long getTimeout() {
        // Fixed value, independent of the target package.
        return 1000;
    }

    @Override
    public void onChannelChanged(String raw) {

    }

    @Override
    public void updateLiveData(LiveDataInfo info) {

    }


    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public void setAutoSwitch(boolean active) {
    }

    @Override
    public boolean isAvailable() {
        // Always false, whatever packageName holds.
        return false;
    }


    /**
     * Sends the CHANNEL_NEXT action; a failed send is only logged, and handleVoiceText still
     * reports success.
     */
    public void nextChannel() {
        MyLog.i(logTag, "nextChannel Default");

        try {
            Bundle bundle = new Bundle();
            bundle.putString("from", "Brightwave");

            sendIntent(context, packageName + ".action.CHANNEL_NEXT", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of nextChannel using the CHANNEL_PRE action.
     */
    public void previousChannel() {
        MyLog.i(logTag, "preChannel");
        try {
            Bundle bundle = new Bundle();
            bundle.putString("from", "Brightwave");

            sendIntent(context, packageName + ".action.CHANNEL_PRE", bundle);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
