/*
 * Turns a spoken TV request into an activity intent for the live-TV app named by packageName. The
 * request is lowercased and routed through fixed checks: open the app, next or previous, then a
 * specific channel. For a specific channel, resolveChannelId normalises the text and searches the
 * comma-separated lines of cacheDir/hx_channel_info, returning a channel name that is sent with
 * CHANGE_CHANNEL_BY_NAME. Without a match, a spoken numeral is sent as CHANGE_CHANNEL_BY_NUM. All
 * commands go through sendChannelAction, and need the Context constructor.
 */
package com.sellator.quavador.analyze.live;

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

public class SuitvLive extends QuavaDorLive {
    private String tag = "SuitvLive";
    /**
     * Plain text list read line by line; each usable line has at least three comma-separated
     * fields, with the channel name first and its number second.
     */
    private final String channelInfoFileName = "hx_channel_info";
    private String packageName = "com.itv.live";
    private Context context;

    public SuitvLive() {
    }

    public SuitvLive(Context c) {
        context = c;
    }

    @Override
    public void setLiveDataInfo(LiveDataInfo updater) {
    }

    @Override
    public long getDelayTime() {
        return 1000;
    }

    @Override
    public void setApiPackageName(String pn) {
    }

    /**
     * Same normalisation as the other live handlers, but it returns a channel name taken from the
     * list, not a number. The input is already lowercased by the caller, and "CCTV" inserted here
     * is lowercased again before the search.
     */
    private String resolveChannelId(String toparse) {
        if (TextUtils.isEmpty(toparse)) {
            return null;
        }
        String to_search = toparse;
        String destDir = context.getCacheDir().getAbsolutePath() + File.separator;
        String channel_info_file = destDir + channelInfoFileName;
        to_search = WordsUtils.deleteSpecialWord(to_search, "我想看");
        to_search = WordsUtils.deleteSpecialWord(to_search, "我要看");
        to_search = WordsUtils.deleteSpecialWord(to_search, "频道");
        to_search = WordsUtils.deleteSpecialWord(to_search, "跳转到");
        to_search = WordsUtils.deleteSpecialWord(to_search, "打开");
        to_search = WordsUtils.deleteSpecialWord(to_search, "切换到");
        to_search = WordsUtils.deleteSpecialWord(to_search, "电视台");
        // keep "台" when it is part of a place name
        if (to_search.contains("烟台")
                || to_search.contains("台州")
                || to_search.contains("台山")
                || to_search.contains("台北")
                || to_search.contains("港台")
                || to_search.contains("东台")) {
            if (to_search.contains("广东")) {
                to_search = WordsUtils.deleteSpecialWord(to_search, "台");
            }
        } else {
            to_search = WordsUtils.deleteSpecialWord(to_search, "台");
        }
        to_search = WordsUtils.replaceSpecialWord(to_search, "央视", "中央");
        to_search = WordsUtils.deleteSpecialWord(to_search, "套");

        if (to_search.contains("中央")) {
            String number = BaseUtils.getChineseNumberString(to_search);
            if (!TextUtils.isEmpty(number)) {
                to_search = WordsUtils.replaceSpecialWord(to_search, "中央", "CCTV");
                to_search = WordsUtils.replaceSpecialWord(to_search, number, String.valueOf(BaseUtils.chineseToNumber(number)));
            } else {
                to_search = WordsUtils.deleteSpecialWord(to_search, "中央");
            }
        }

        String resolved = null;
        try {
            resolved = searchChannelNumber(channel_info_file, to_search.toLowerCase());
        } catch (Exception e) {
        }
        return resolved;
    }

    @Override
    public boolean openByChannelName(String channel) {
        return openChannelByName(context, channel);
    }

    @Override
    public boolean openByChannelNumber(String channel) {
        // Sends nothing and always reports success; the two-argument overload delegates here.
        return true;
    }

    @Override
    public void nextChannel() {
        MyLog.i(tag, "nextChannel Default");
        try {
            Bundle data = new Bundle();
            data.putString("from", "Corvane");
            // The next and previous commands carry only the "from" extra, with no channel data.
            sendChannelAction(context, "com.itv.live.action.CHANGE_CHANNEL_NEXT", data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void preChannel() {
        MyLog.i(tag, "preChannel Default");
        try {
            Bundle data = new Bundle();
            data.putString("from", "Corvane");
            sendChannelAction(context, "com.itv.live.action.CHANGE_CHANNEL_PRE", data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void openLive() {
        MyLog.i(tag, "openLive Default");
        try {
            // Differs from the other handler in using BROUGHT_TO_FRONT instead of CLEAR_TOP. A
            // missing launch intent causes an exception that is silently swallowed.
            if (!TextUtils.isEmpty(packageName)) {
                Intent launchIntent = context.getPackageManager().
                        getLaunchIntentForPackage(packageName);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                context.startActivity(launchIntent);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean hasLiveApp() {
        if (BaseUtils.checkPackageInstalled(context, packageName))
            return true;
        return false;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public boolean needPreRun() {
        // Returns false, unlike ShenniaoLive.
        return false;
    }

    @Override
    public void liveDataUpdate(boolean reRun) {
    }

    /**
     * Has no install-request check and no app-name open phrase. Lowercasing first makes Latin
     * letters such as "CCTV" match regardless of case in every later check.
     */
    @Override
    public boolean openByChannelName(String topACT, String channel) {
        MyLog.d(tag, "top:" + topACT + ", " + channel);
        String to_search = channel;
        if (TextUtils.isEmpty(to_search)) {
            return false;
        }
        to_search = to_search.toLowerCase();

        if (to_search.contains("电视直播")
                || to_search.contains("直播频道")
                || to_search.equals("我要看电视")
                || to_search.equals("我想看电视")
                || to_search.equals("看电视")
                || to_search.contains("央视频道")) {
            openLive();
            return true;
        }
        if (to_search.contains("下一个") || to_search.contains("下一台")
                || to_search.contains("后一个") || to_search.contains("后一台")) {
            nextChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }
        if (to_search.contains("上一个") || to_search.contains("上一台")
                || to_search.contains("前一个") || to_search.contains("前一台")) {
            preChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }

        // A non-empty result is a channel name from the list, which is why it is sent by name
        // below.
        String free = resolveChannelId(to_search);
        MyLog.d(tag, "got :" + free);
        if (TextUtils.isEmpty(free)) {
            String number = BaseUtils.getChineseNumberString(to_search);
            // Number fallback, which this class sends with its own intent rather than through
            // LiveUtils.
            if (!TextUtils.isEmpty(number)) { // open channel by channel number
                if (LiveUtils.hasFilterKeywords(to_search))
                    return false;

                String number_to_open = String.valueOf(BaseUtils.chineseToNumber(number));
                sendChannelNumber(context, number_to_open);
                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                return true;
            }
            return false;
        } else {
            openChannelByName(context, free);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }
    }

    @Override
    public boolean openByChannelNumber(String topACT, String channel) {
        return openByChannelNumber(channel);
    }

    /**
     * Sends the number as the "channel_num" string extra.
     */
    private boolean sendChannelNumber(Context context, String channel) {
        try {
            MyLog.d(tag, "channel " + channel);
            Bundle channelData = new Bundle();
            channelData.putString("channel_num", channel);
            channelData.putString("from", "Corvane");
            return sendChannelAction(context, "com.itv.live.action.CHANGE_CHANNEL_BY_NUM", channelData);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean openChannelByName(Context context, String channelName) {
        try {
            Bundle channelData = new Bundle();
            channelData.putString("channel_name", channelName);
            channelData.putString("from", "Corvane");
            return sendChannelAction(context, "com.itv.live.action.CHANGE_CHANNEL_BY_NAME", channelData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Delivered as an activity intent, and setFlags replaces any earlier flags. Returns false only
     * if startActivity throws, for example when no activity in the package handles the action.
     */
    private boolean sendChannelAction(Context context, String action, Bundle channelData) {
        try {
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction(action);

            intent.putExtras(channelData);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the first field of the matching line, a channel name, despite the method name.
     */
    private String searchChannelNumber(String channel_info_file, String searchText) {
        if (TextUtils.isEmpty(searchText)
                || TextUtils.isEmpty(channel_info_file))
            return null;

        MyLog.d(tag, "get channnel id, raw: " + searchText);
        String chineseNumber = BaseUtils.getChineseNumberString(searchText);
        boolean removeNumber = false;

        // Worked example, assuming BaseUtils maps "二" to 2: "cctv二" becomes "cctv2". The line
        // "CCTV-2,2,…" lowercased without hyphens is "cctv2,2,…", which contains it, so "CCTV-2"
        // is returned.
        if (!TextUtils.isEmpty(chineseNumber)) {
            // A search text made only of a numeral returns null, leaving it to the caller's number
            // fallback.
            if (chineseNumber.length() == searchText.length()) {
                return null;
            }
            searchText = BaseUtils.formatToArabicNumber(searchText);
            removeNumber = true;
        }

        try {
            File info_file = new File(channel_info_file);
            // A missing or unreadable file throws here, is printed, and ends in null.
            List<String> lines = FileUtils.readLines(info_file, "UTF-8");
            for (int i = 0; i < lines.size(); ++i) {
                String line = lines.get(i);
                if (TextUtils.isEmpty(line)) continue;

                String name = line.toLowerCase();
                // Without a number the lowercased line is used, hyphens kept; with one, hyphens go
                // and numbers are converted on both sides.
                if (removeNumber)
                    name = BaseUtils.formatToArabicNumber(WordsUtils.deleteSpecialWord(name, "-"));

                // The whole line is tested first as a cheap filter; the checks below confirm the
                // match against individual fields.
                if (name.contains(searchText)) {
                    String[] channels = line.split(",");
                    // Lines with fewer than three fields are skipped even when they contain the
                    // text.
                    if (channels == null || channels.length < 3) continue;
                    if (removeNumber) {
                        String last = WordsUtils.deleteSpecialWord(BaseUtils.formatToArabicNumber(channels[0].toLowerCase()), "-");
                        String num = channels[1].toLowerCase();
                        // With a numeral, a line is accepted when its converted name contains the
                        // text or the text contains the number field. Otherwise the line is
                        // skipped without the plain name test.
                        if (last.contains(searchText) || searchText.contains(num)) {
                            return channels[0];
                        }
                        continue;
                    }
                    // Without a numeral, the match must lie in the name field itself, not only
                    // somewhere else in the line.
                    if (channels[0].toLowerCase().contains(searchText)) {
                        return channels[0];
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
