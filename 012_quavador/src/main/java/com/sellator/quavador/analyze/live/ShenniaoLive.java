/*
 * Turns a spoken TV request into a command for the live-TV app named by packageName.
 * openByChannelName(topACT, channel) checks the phrase in a fixed order: install request, open the
 * app, next or previous channel, then a specific channel. For a specific channel, resolveChannelId
 * strips filler words and searches the JSON list at cacheDir/mk_channel_info for a channelNum,
 * falling back to a spoken number. Commands reach the app as service intents built in
 * sendChannelAction. Most methods dereference context, so instances must come from the Context
 * constructor.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.analyze.live.utils.LiveDataInfo;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShenniaoLive extends QuavaDorLive {
    private String tag = "Shenniao";
    /**
     * Name of the channel list that resolveChannelId looks for in the app cache directory;
     * searchChannelNumber parses it as a JSON array.
     */
    private final String channelInfoFileName = "mk_channel_info";
    /**
     * Default target of the launch intent, the service intents and the install check;
     * setPackageName replaces it.
     */
    private String packageName = "com.system.tcl.gold.bird.tv";
    private Context context;

    public ShenniaoLive() {
    }

    public ShenniaoLive(Context c) {
        context = c;
    }

    @Override
    public void setLiveDataInfo(LiveDataInfo updater) {
    }

    @Override
    public long getDelayTime() {
        return 3000;
    }

    @Override
    public void setApiPackageName(String pn) {
    }

    private void logInstallOpenLive() {
        MyLog.i(tag, "install openLive");
    }

    /**
     * Returns a channelNum string or null. Worked example: "我想看央视三套" loses "我想看" to give "央视三套".
     * "央视" becomes "中央" and "套" is dropped, giving "中央三". If BaseUtils reads "三" as 3, that
     * becomes "CCTV3", and it is searched as "cctv3". Any failure inside the search yields null.
     */
    private String resolveChannelId(String toparse) {
        if (TextUtils.isEmpty(toparse)) {
            return null;
        }
        String to_search = toparse;
        // Throws if context is null, because this call is outside the try below.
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
            // "台" survives only when one of the listed place names appears without "广东". With "广东"
            // present, every "台" is removed, including the ones inside the place name.
            if (to_search.contains("广东")) {
                to_search = WordsUtils.deleteSpecialWord(to_search, "台");
            }
        } else {
            to_search = WordsUtils.deleteSpecialWord(to_search, "台");
        }
        to_search = WordsUtils.replaceSpecialWord(to_search, "央视", "中央");
        to_search = WordsUtils.deleteSpecialWord(to_search, "套");

        // A CCTV request with a numeral becomes "CCTV" plus Arabic digits. Without a numeral, "中央"
        // is dropped so the remaining words are searched alone.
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
            // Lowercased because searchChannelNumber compares against lowercased channel names.
            resolved = searchChannelNumber(channel_info_file, to_search.toLowerCase());
        } catch (Exception e) {
        }
        return resolved;
    }

    @Override
    public boolean openByChannelName(String channel) {
        // Passes the raw name straight to the app, with no normalisation or list lookup.
        return openChannelByName(context, channel);
    }

    @Override
    public boolean openByChannelNumber(String channel) {
        // Sends nothing and always reports success; openByChannelNumber(topACT, channel) lands
        // here too.
        return true;
    }

    @Override
    public void nextChannel() {
        MyLog.i(tag, "nextChannel Default");
        try {
            Bundle data = new Bundle();
            // Every command bundle carries the same "from" extra; only the action differs between
            // next and previous.
            data.putString("from", "Corvane");
            sendChannelAction(context, "com.qy.kktv.action.CALL_CHANNEL_NEXT", data);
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
            sendChannelAction(context, "com.qy.kktv.action.CALL_CHANNEL_PRE", data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void openLive() {
        MyLog.i(tag, "openLive Default");
        try {
            // getLaunchIntentForPackage returns null when the package has no launch activity. The
            // resulting exception is swallowed, so the call then does nothing. NEW_TASK is needed
            // to start an activity from a non-Activity context.
            if (!TextUtils.isEmpty(packageName)) {
                Intent launchIntent = context.getPackageManager().
                        getLaunchIntentForPackage(packageName);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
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
        // Returns true here, whereas SuitvLive returns false.
        return true;
    }

    @Override
    public void liveDataUpdate(boolean reRun) {
    }

    /**
     * topACT is only logged. The order of checks matters: the install check runs first, so a
     * request to download the app never launches it. The next and previous checks run before
     * resolution, so "下一台" is never searched as a channel name. Returns true when a command was
     * issued or the phrase was handled.
     */
    @Override
    public boolean openByChannelName(String topACT, String channel) {
        MyLog.d(tag, "top:" + topACT + ", " + channel);
        String to_search = channel;
        if (TextUtils.isEmpty(to_search)) {
            return false;
        }

        // Requests that name the app together with download or install are only logged and
        // reported as handled.
        if (to_search.contains("神鸟电视")
                && (to_search.contains("下载") || to_search.contains("安装"))) {
            logInstallOpenLive();
            return true;
        }

        // The short phrases use equals rather than contains, so longer requests that contain them
        // fall through to channel lookup.
        if (to_search.contains("打开神鸟电视")
                || to_search.contains("电视直播")
                || to_search.contains("直播频道")
                || to_search.equals("我要看电视")
                || to_search.equals("我想看电视")
                || to_search.equals("看电视")
                || to_search.contains("央视频道")) {
            openLive();
            return true;
        }
        // After switching, the same "changing" audio prompt is played as for a resolved channel.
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

        // Gets the raw phrase; resolveChannelId does its own normalisation and lowercasing.
        String free = resolveChannelId(channel);
        MyLog.d(tag, "got :" + free);
        if (TextUtils.isEmpty(free)) {
            // Fallback when the list gives no match: a Chinese numeral in the phrase is taken as a
            // channel number, unless LiveUtils.hasFilterKeywords rejects the phrase. For example,
            // "十五" would open channel 15 if BaseUtils converts it that way.
            String number = BaseUtils.getChineseNumberString(channel);
            if (!TextUtils.isEmpty(number)) { // open channel by channel number
                if (LiveUtils.hasFilterKeywords(channel))
                    return false;

                String number_to_open = String.valueOf(BaseUtils.chineseToNumber(number));
                LiveUtils.openByChannelNumber(context, number_to_open);
                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                return true;
            }
            return false;
        } else {
            // A resolved channelNum goes through LiveUtils rather than this class's own service
            // intents.
            LiveUtils.openByChannelNumber(context, free);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }
    }

    @Override
    public boolean openByChannelNumber(String topACT, String channel) {
        return openByChannelNumber(channel);
    }

    private boolean openChannelByName(Context context, String channelName) {
        try {
            Bundle channelData = new Bundle();
            channelData.putString("channel_name", channelName);
            channelData.putString("from", "Corvane");
            return sendChannelAction(context, "com.qy.kktv.action.CALL_CHANNEL_BY_NAME", channelData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Makes the intent explicit by package and carries the extras. From Android O onward the
     * service is started with startForegroundService. Returns true as soon as the start call does
     * not throw, which does not confirm that the app acted on it.
     */
    private boolean sendChannelAction(Context context, String action, Bundle channelData) {
        try {
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction(action);

            intent.putExtras(channelData);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * searchText is the normalised search text. The file is a JSON array of groups, each with a
     * "channels" array of {channelName, channelNum}. Returns channelNum of the first name that
     * contains the text.
     */
    private String searchChannelNumber(String channel_info_file, String searchText) {
        if (TextUtils.isEmpty(searchText) || TextUtils.isEmpty(channel_info_file))
            return null;

        MyLog.d(tag, "get channnel id, raw: " + searchText);
        String chineseNumber = BaseUtils.getChineseNumberString(searchText);
        boolean removeNumber = false;

        try {
            if (!TextUtils.isEmpty(chineseNumber)) {
                // A search text made only of a numeral returns null, so the caller's number
                // fallback handles it. Otherwise numerals on both sides are converted to Arabic
                // digits before comparing.
                if (chineseNumber.length() == searchText.length()) {
                    return null;
                }
                searchText = BaseUtils.formatToArabicNumber(searchText);
                removeNumber = true;
            }

            // A read failure yields "", which makes the JSONArray constructor throw; the outer
            // catch then returns null.
            String json_content = readChannelFile(channel_info_file);

            JSONArray jsonArray = new JSONArray(json_content);
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each group has its own try, so a malformed group, or a channel lacking a field,
                // skips the rest of that group and not the whole file.
                try {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    JSONArray channels = jsonObj.getJSONArray("channels");
                    if (channels != null) {
                        for(int j = 0; j < channels.length(); ++j) {
                            JSONObject channel = channels.getJSONObject(j);
                            String name = channel.getString("channelName");
                            // Hyphens are removed so a name like "CCTV-3" matches "cctv3". The
                            // first containing name in file order wins.
                            name = WordsUtils.deleteSpecialWord(name, "-");

                            if (TextUtils.isEmpty(name)) continue;

                            if (removeNumber)
                                name = BaseUtils.formatToArabicNumber(name);

                            if (name.toLowerCase().contains(searchText)) {
                                return String.valueOf(channel.getInt("channelNum"));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) { }
        return null;
    }

    /**
     * Joins lines without separators, which a JSON parser accepts. Returns "" if the file is
     * missing or unreadable. Closing the BufferedReader also closes the wrapped streams.
     */
    private String readChannelFile(String filePath) {
        String fileContents = "";

        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader bufferedReader = null;
        try {
            fis = new FileInputStream(filePath);
            isr = new InputStreamReader(fis, "UTF-8");
            bufferedReader = new BufferedReader(isr);
            String line = "";
            while((line = bufferedReader.readLine()) != null){
                fileContents += line;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedReader != null)
                    bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return fileContents;
    }
}
