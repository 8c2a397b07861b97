/*
 * Turns recognized Chinese voice commands into live-TV actions: it launches the live app named by
 * setPackageName, steps channels with D-pad key events, or maps a spoken channel name to a channel
 * number through a JSON list cached in the app's cache folder. handleVoiceText is the entry point.
 * resolveChannelNumber cleans up the text, and findChannelNumber then scans the cached "channels"
 * array. A background thread started by setAutoSwitch waits a delay, then downloads a newer list
 * from the LiveDataInfo URL. It needs updateLiveData(LiveDataInfo) and setPackageName to have been
 * called by then, or it does nothing. The configLoaded flag is shared by the reader, the updater
 * thread and setAutoSwitch.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.sellator.quavador.analyze.live.utils.LiveChannelUtils;
import com.sellator.quavador.analyze.live.utils.LiveDataInfo;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeneralLiveHandler extends BaseLiveAnalyse {
    private Context context;
    private String logTag = "GeneralLive";
    /**
     * Bare cache file name taken from dataInfo.dataFile; it is prefixed with the cache folder path
     * at each use.
     */
    private String dataFileName = "";
    /**
     * Package of the live app: it is launched by openDefaultLive, must be installed for a refresh,
     * and must equal the downloaded JSON's "appid".
     */
    private String appId = null;
    private LiveDataInfo dataInfo = null;
    /**
     * Becomes true once a cached file is found or a download is written, and false again on a read
     * error; setAutoSwitch checks it to decide whether to schedule a refresh.
     */
    private boolean configLoaded = false;

    public GeneralLiveHandler(Context context) {
        this.context = context;
        // The flag is still false here, so this schedules the first delayed refresh.
        init();
    }

    /**
     * Joins lines with no separator, which is enough for JSON parsing. On IOException it returns
     * whatever was read, which is empty if opening failed, marks the config unloaded and schedules
     * an immediate refresh.
     */
    private String readFileText(String fileName) {
        String res = "";
        BufferedReader reader = null;
        try {
            FileInputStream fis = new FileInputStream(fileName);
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            reader = new BufferedReader(isr);
            String line = "";
            while ((line = reader.readLine()) != null) {
                res += line;
            }
            reader.close();
            fis.close();
            isr.close();
        } catch (IOException e) {
            MyLog.d(logTag, "read live data file error!");
            configLoaded = false;
            setAutoSwitch(true);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return res;
    }

    private String findChannelNumber(String fileName, String raw) {
        if (TextUtils.isEmpty(raw)) {
            return null;
        }
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        MyLog.d(logTag, "get channnel num, raw: " + raw);
        // When set, numerals in both the query and each channel name are converted to Arabic
        // digits, so the two sides compare in the same form.
        boolean isChineseNumber = false;
        String numberString = BaseUtils.getChineseNumberString(raw);
        if (!TextUtils.isEmpty(numberString)) {
            // A query made of numerals only, e.g. "五", has a numeral string as long as itself and
            // returns null here. handleVoiceText then falls back to turning the numeral into a
            // channel number directly.
            if (numberString.length() != raw.length()) {
                isChineseNumber = true;
                raw = BaseUtils.formatToArabicNumber(raw);
            } else {
                return null;
            }
        }

        try {
            String s = readFileText(fileName);
            JSONObject json = new JSONObject(s);
            JSONArray result = json.getJSONArray("channels");
            for (int i = 0; i < result.length(); i++) {
                JSONObject channel = result.getJSONObject(i);
                String tempName = channel.getString("name");
                // Names are lowercased and stripped of "-" before matching; resolveChannelNumber
                // lowercases the query the same way.
                tempName = WordsUtils.deleteSpecialWord(tempName.toLowerCase(), "-");
                if (!TextUtils.isEmpty(tempName)) {
                    if (isChineseNumber) {
                        tempName  = BaseUtils.formatToArabicNumber(tempName);
                    }
                    // Substring match, so the first entry whose name contains the query wins, and
                    // the array order decides which of several channels is picked.
                    if (tempName.contains(raw)) {
                        raw = channel.getString("num");
                        return raw;
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Runs on the thread started by setAutoSwitch, so network access stays off the caller's
     * thread.
     */
    private void updateLiveData() {
        if (BaseUtils.checkPackageInstalled(context, appId) == false) {
            return;
        }
        if (dataInfo == null) {
            return;
        }

        String cacheFolder = context.getCacheDir().getAbsolutePath() + File.separator;
        // Stays 0 when no cached file exists or it can't be parsed, so any positive advertised
        // version triggers a download.
        long localVersion = 0;
        try {
            String localFileName = cacheFolder + dataFileName;
            if (BaseUtils.checkFileIsExist(localFileName)) {
                configLoaded = true;
                String s = readFileText(localFileName);
                JSONObject json = new JSONObject(s);
                localVersion = json.getLong("version");
            }
            MyLog.d(logTag, "got remote configure version:" + localVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Example: cached version 3 and dataInfo.dataVersion 5 go on to download; a cached version
        // of 5 or more stops here.
        if (localVersion >= dataInfo.dataVersion) {
            MyLog.d(logTag, "live data is up to date");
            return;
        }

        InputStream inputStream = null;
        try {
            String configurl = dataInfo.dataUrl;
            URL myurl = new URL(configurl);
            URLConnection ucon = myurl.openConnection();
            ucon.setConnectTimeout(10000);
            inputStream = ucon.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder buffer = new StringBuilder();
            String line = "";
            while ((line = in.readLine()) != null){
                // Newlines are kept so the exact downloaded text is what gets written to the
                // cache.
                buffer.append(line + "\n");
            }
            String s = buffer.toString();
            in.close();
            inputStream.close();

            JSONObject json = new JSONObject(s);
            long remoteVersion = json.getLong("version");
            String appId = json.getString("appid");
            // A list built for another package is dropped, and the cache stays as it was.
            if (!appId.equals(this.appId)) {
                MyLog.d(logTag, "appid not match, ignore update");
                return;
            }
            MyLog.d(logTag, "got remote configure version:" + remoteVersion);
            // Compared against the cached version, not dataInfo.dataVersion: with cached 3, a
            // remote 4 is written, but a remote 3 is not.
            if (remoteVersion > localVersion) {
                BaseUtils.deleteFile(cacheFolder + dataFileName);
                // The old file is deleted first and the new text written a second later.
                Thread.sleep(1000);
                BaseUtils.writefile(cacheFolder + dataFileName, s);
                configLoaded = true;
            }
        } catch (Exception e) {
            MyLog.d(logTag, "getRemoteConfUrl error!");
        }
    }

    private void init() {
        setAutoSwitch(false);
    }

    /**
     * Strips request phrases and suffixes so that only the channel name is left, then looks it up
     * in the cached list. Returns the channel's "num" or null.
     */
    private String resolveChannelNumber(String command) {
        String channelName = null;
        if (TextUtils.isEmpty(command)) {
            return channelName;
        }

        String fileName = this.dataFileName;
        String cacheFolder = context.getCacheDir().getAbsolutePath() + File.separator;
        fileName = cacheFolder + fileName;
        command = WordsUtils.deleteSpecialWord(command, "我想看");
        command = WordsUtils.deleteSpecialWord(command, "我要看");
        command = WordsUtils.deleteSpecialWord(command, "频道");
        command = WordsUtils.deleteSpecialWord(command, "跳转到");
        command = WordsUtils.deleteSpecialWord(command, "打开");
        command = WordsUtils.deleteSpecialWord(command, "切换到");
        command = WordsUtils.deleteSpecialWord(command, "电视台");
        // "台" is kept when it is part of a place name, unless "广东" is mentioned
        if (!command.contains("烟台") && !command.contains("台州") && !command.contains("台山") && !command.contains("台北")
            && !command.contains("港台") && !command.contains("东台")) {
            command = WordsUtils.deleteSpecialWord(command, "台");
        } else if (command.contains("广东")) {
            command = WordsUtils.deleteSpecialWord(command, "台");
        }

        // "央视" is rewritten to "中央", and "套" is dropped, so a request like "央视五套" reaches the next
        // step as "中央" plus a numeral.
        command = WordsUtils.replaceSpecialWord(command, "央视", "中央");
        command = WordsUtils.deleteSpecialWord(command, "套");

        if (command.contains("中央")) {
            String number = BaseUtils.getChineseNumberString(command);
            // With a numeral, "中央" becomes "CCTV" and the numeral becomes its chineseToNumber
            // value. Without one, "中央" is removed so the rest of the name can still match.
            if (!TextUtils.isEmpty(number)) {
                command = WordsUtils.replaceSpecialWord(command, "中央", "CCTV");
                command = WordsUtils.replaceSpecialWord(command, number, String.valueOf(BaseUtils.chineseToNumber(number)));
            } else {
                command = WordsUtils.deleteSpecialWord(command, "中央");
            }
        }

        channelName = LiveChannelUtils.normalizeChannelName(command);

        try {
            channelName = channelName.toLowerCase();
            channelName = findChannelNumber(fileName, channelName);
        } catch (Exception e) {
            channelName = null;
        }
        return channelName;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean handleVoiceText(String top, String command) {
        String channelName = command;
        MyLog.d(logTag, "top:" + top + ", " + command);
        if (TextUtils.isEmpty(channelName)) {
            return false;
        }

        // 下载软件
        if (channelName.contains("下载") || channelName.contains("安装")) {
            return true;
        }
        boolean isLiveTop = LiveChannelUtils.isWatchLiveTvCommand(channelName);
        if (isLiveTop) {
            openDefaultLive();
            return true;
        }

        if (channelName.contains("下一个") || channelName.contains("下一台") || channelName.contains("后一个") || channelName.contains("后一台")) {
            nextChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }

        if (channelName.contains("上一个") || channelName.contains("上一台") || channelName.contains("前一个") || channelName.contains("前一台")) {
            previousChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }

        String channelNumber = resolveChannelNumber(channelName);
        MyLog.d(logTag, "got :" + channelNumber);
        // If no name matched, a Chinese numeral in the original command is used as the channel
        // number, unless isNonChannelQuery rejects the command.
        if (TextUtils.isEmpty(channelNumber)) {
            String chineseNum = BaseUtils.getChineseNumberString(command);
            if (TextUtils.isEmpty(chineseNum)) {
                return false;
            } else {
                if (LiveChannelUtils.isNonChannelQuery(command)) {
                    return false;
                }
                channelNumber = String.valueOf(BaseUtils.chineseToNumber(chineseNum));
                openChannelByNumber(channelNumber);
                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                return true;
            }
        } else {
            openChannelByNumber(channelNumber);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }
    }

    @Override
    public long getTimeout() {
        return 3000;
    }

    /**
     * Once a config is loaded, only immediate=true schedules a refresh. Until then, every call
     * starts a new thread.
     */
    @Override
    public void setAutoSwitch(boolean immediate) {
        if (configLoaded) {
            if (!immediate) {
                return;
            }
        }
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Waits a number of seconds taken from BaseUtils.getRamValue(5) before
                        // refreshing.
                        Thread.sleep(BaseUtils.getRamValue(5) * 1000);
                        updateLiveData();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onChannelChanged(String channel) {
    }

    @Override
    public void openDefaultLive() {
        MyLog.i(logTag, "openLive Default");
        try {
            // With no package set, nothing is launched. Any failure to build or start the launch
            // intent is caught and ignored.
            if (!TextUtils.isEmpty(appId)) {
                PackageManager manager = context.getPackageManager();
                Intent liveIntent = manager.getLaunchIntentForPackage(appId);
                liveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                context.startActivity(liveIntent);
            }
        } catch (Exception e) {}
    }

    @Override
    public void updateLiveData(LiveDataInfo dataInfo) {
        this.dataInfo = dataInfo;
        if (dataInfo != null) {
            dataFileName = dataInfo.dataFile;
        }
    }

    @Override
    public void setPackageName(String appId) {
        this.appId = appId;
    }

    /**
     * Moves to the next channel by sending a D-pad down key to the app in front; previousChannel
     * uses D-pad up.
     */
    public void nextChannel() {
        MyLog.i(logTag, "nextChannel Default");
        WordsUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_DPAD_DOWN);
    }

    /**
     * Passes the number to LiveChannelUtils.checkDefaultInputMethod and reports success whatever
     * that call does.
     */
    public boolean openChannelByNumber(String channelNumber) {
        MyLog.i(logTag, "openByChannelNumber Default " + channelNumber);
        LiveChannelUtils.checkDefaultInputMethod(context, channelNumber);
        return true;
    }

    public void previousChannel() {
        MyLog.i(logTag, "preChannel Default");
        WordsUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_DPAD_UP);
    }
}
