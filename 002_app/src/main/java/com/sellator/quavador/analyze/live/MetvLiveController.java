/*
 * Turns recognized voice text into commands for an external live-TV app. Next and previous channel
 * go out as package-targeted broadcasts, and a specific channel is opened by launching the app's
 * main activity with either a channel code or a numeric id. Channel codes are looked up in a JSON
 * file cached in the app's cache directory, whose "data" object maps names to codes. A background
 * thread refreshes that file by downloading a remote copy and replacing the cache only when the
 * remote "version" is higher. The constructor triggers the first refresh, and a lookup that finds
 * no cached file triggers another.
 */
package com.sellator.quavador.analyze.live;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sellator.quavador.analyze.live.utils.LiveDataInfo;
import com.sellator.quavador.analyze.live.utils.LiveUtils;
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
import java.util.Iterator;

import org.json.JSONObject;

public class MetvLiveController extends BaseLiveAnalyse {

    /**
     * Used for broadcasts, activity launches, the cache directory and package checks, so it must
     * stay valid for the controller's lifetime.
     */
    private Context context;
    private String logTag = "MetvLive";
    /**
     * Default target package; setPackageName can replace it, and every broadcast, launch and
     * install check reads it.
     */
    private String targetPackage = "com.qclive.tv";
    /**
     * Version of the cached channel file, read by the refresh thread and compared with the
     * downloaded version to decide whether to overwrite.
     */
    private long configVersion;

    /**
     * File name inside the context cache directory; the lookup and the refresh both build the same
     * path from it.
     */
    private final String configFileName = "metv_channel_info";
    private final String configUrl = "http://ad-data.example/apks/preinstall/com.qclive.tv/channel_info.json";

    public MetvLiveController(Context context) {
        this.context = context;
        initConfig();
    }

    /**
     * The receiving app reads the "order" extra to decide the action; this broadcast and
     * playPreChannel differ only in that value.
     */
    public void playNextChannel() {
        MyLog.i(logTag, "nextChannel");
        Intent intent = new Intent();
        intent.setPackage(targetPackage);
        intent.setAction("action.METV_Order");
        intent.putExtra("order", "playNextChannel");
        this.context.sendBroadcast(intent);
    }

    public void playPreChannel() {
        MyLog.i(logTag, "preChannel");
        Intent intent = new Intent();
        intent.setPackage(targetPackage);
        intent.setAction("action.METV_Order");
        intent.putExtra("order", "playPreChannel");
        this.context.sendBroadcast(intent);
    }

    /**
     * Lines are joined with no separator, which is harmless for JSON. On an IOException the text
     * read so far is returned, and that is an empty string if opening fails.
     */
    private String readFileText(String fileName) {

        String text = "";
        BufferedReader br = null;
        try {

            FileInputStream fis = new FileInputStream(fileName);
            InputStreamReader in = new InputStreamReader(fis, "UTF-8");
            br = new BufferedReader(in);

            String line = null;
            while ((line = br.readLine()) != null) {

                text += line;
            }

            br.close();
            fis.close();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {

            if (br != null) {

                try {
                    br.close();
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }
        return text;
    }

    /**
     * Returns the code of the first key equal to the name, otherwise the first key containing it,
     * otherwise null. A JSON error or an empty file also ends the scan, returning any partial
     * match found before it.
     */
    private String findChannelCode(String channelName) {

        boolean bChinese = false;
        String temp = BaseUtils.getChineseNumberString(channelName);
        if (!TextUtils.isEmpty(temp)) {

            // A name made only of Chinese numerals, e.g. just "五", is too vague to match and
            // yields null before any file access.
            if (temp.length() == channelName.length()) {

                return null;//只有中文数字的频道播放模糊
            }

            // Both the spoken name and every key are converted to Arabic digits, so a spoken name
            // with numerals still compares like for like.
            channelName = BaseUtils.formatToArabicNumber(channelName);
            bChinese = true;
        }

        String cacheDir = context.getCacheDir().getAbsolutePath() + File.separator;
        String fileName = cacheDir + configFileName;
        // With no cached file there is nothing to search, so a refresh is started for later calls
        // and this lookup fails.
        if (!BaseUtils.checkFileIsExist(fileName)) {

            setAutoSwitch(true);
            return null;
        }

        String partialValue = null;
        try {

            String text = readFileText(fileName);
            JSONObject jsonObject = new JSONObject(text);
            JSONObject channelInfos = jsonObject.getJSONObject("data");
            Iterator<String> iterator = channelInfos.keys();
            while (iterator.hasNext()) {

                String key = iterator.next();
                String value = channelInfos.getString(key);

                // Keys are compared with "-" removed, so a key written with a hyphen can still
                // equal a spoken name written without one.
                key = WordsUtils.deleteSpecialWord(key, "-");
                if (TextUtils.isEmpty(key)) {

                    continue;
                }

                if (bChinese) {

                    key = BaseUtils.formatToArabicNumber(key);
                }

                // 搜索关键字: an equal key wins over one that only contains it ("CCTV13" holds "CCTV1")
                if (key.equals(channelName)) {
                    return value;
                }
                if (partialValue == null && key.contains(channelName)) {
                    partialValue = value;
                }
            }
        } catch (Exception e) {
        }
        return partialValue;
    }

    /**
     * Runs on the thread started by setAutoSwitch and does network I/O, so it must not be called
     * on the main thread.
     */
    private void fetchRemoteConfig() {

        boolean bExist = LiveUtils.isAppInstalled(context, targetPackage);
        // With the target app absent there is nothing to launch, so no download is attempted.
        if (!bExist) {

            return;
        }

        String cacheDir = context.getCacheDir().getAbsolutePath() + File.separator;
        try {

            String fileName = cacheDir + configFileName;
            // Without a cached file configVersion keeps its value, 0 after initConfig, so any
            // remote version of 1 or more gets written.
            if (BaseUtils.checkFileIsExist(fileName)) {

                String text = readFileText(fileName);
                JSONObject jsonObject = new JSONObject(text);
                configVersion = jsonObject.getLong("version");
            }

            MyLog.d(logTag, "got remote configure version:" + configVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            URL url = new URL(configUrl);
            URLConnection conn = url.openConnection();
            // Only the connect timeout is bounded, at 10 seconds; the read uses the connection's
            // default.
            conn.setConnectTimeout(10000);
            InputStream in = conn.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null) {

                sb.append(line + "\n");
            }
            String text = sb.toString();
            bufferedReader.close();
            in.close();

            JSONObject jsonObject = new JSONObject(text);
            long rVersion = jsonObject.getLong("version");
            MyLog.d(logTag, "got remote configure version:" + rVersion);

            // Strictly greater: with local 3 and remote 3 nothing is written, and with remote 4
            // the file is deleted and rewritten with the downloaded text.
            if (rVersion > configVersion) {

                BaseUtils.deleteFile(cacheDir + configFileName);
                Thread.sleep(1000);
                String filePath = cacheDir + configFileName;
                BaseUtils.writefile(filePath, text);
            }
        } catch (Exception e) {

            MyLog.d(logTag, "getRemoteConfUrl error!");
        }
    }

    /**
     * Resets the version before the first refresh so a missing cache compares against 0.
     */
    private void initConfig() {

        configVersion = 0;
        setAutoSwitch(false);
    }

    private void launchChannelById(Context context, int channelId) {

        try {
            MyLog.i(logTag, "Metv live,channel :" + channelId);
            // The explicit component pins the activity inside the target package.
            // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity, and
            // CLEAR_TOP reuses an existing instance of that activity.
            Intent it = new Intent(Intent.ACTION_MAIN);
            it.addCategory(Intent.CATEGORY_LAUNCHER);
            it.setPackage(targetPackage);
            // The id travels as a string together with the "selectChannelById" command;
            // launchChannelByCode instead sends only a "code" extra.
            it.putExtra("id", String.valueOf(channelId));
            it.putExtra("command", "selectChannelById");
            ComponentName componentName = new ComponentName(targetPackage, "com.qclive.tv.MainActivity");
            it.setComponent(componentName);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(it);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void launchChannelByCode(Context context, String channelCode) {

        try {
            MyLog.i(logTag, "Metv live,channel code:" + channelCode);
            Intent it = new Intent(Intent.ACTION_MAIN);
            it.addCategory(Intent.CATEGORY_LAUNCHER);
            it.setPackage(targetPackage);
            it.putExtra("code", channelCode);
            ComponentName componentName = new ComponentName(targetPackage, "com.qclive.tv.MainActivity");
            it.setComponent(componentName);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(it);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String parseChannelCode(String channelName) {

        if (TextUtils.isEmpty(channelName)) {

            return null;
        }

        channelName = WordsUtils.deleteSpecialWord(channelName, "我想看");
        channelName = WordsUtils.deleteSpecialWord(channelName, "我要看");
        channelName = WordsUtils.deleteSpecialWord(channelName, "频道");
        channelName = WordsUtils.deleteSpecialWord(channelName, "跳转到");
        channelName = WordsUtils.deleteSpecialWord(channelName, "打开");
        channelName = WordsUtils.deleteSpecialWord(channelName, "切换到");
        channelName = WordsUtils.deleteSpecialWord(channelName, "电视台");
        String newChannelName = channelName;
        // The lone character "台" is removed only when it is not part of a place or region name
        // listed here, so names such as 烟台 keep it.
        if (!newChannelName.contains("烟台") &&
                !newChannelName.contains("台州") &&
                !newChannelName.contains("台山") &&
                !newChannelName.contains("台北") &&
                !newChannelName.contains("港台") &&
                !newChannelName.contains("东台")) {
            newChannelName = WordsUtils.deleteSpecialWord(newChannelName, "台");
        }
        newChannelName = WordsUtils.replaceSpecialWord(newChannelName, "央视", "中央");
        newChannelName = WordsUtils.deleteSpecialWord(newChannelName, "套");
        if (newChannelName.contains("中央")) {

            String numberString = BaseUtils.getChineseNumberString(newChannelName);
            if (!TextUtils.isEmpty(numberString)) {
                newChannelName = WordsUtils.replaceSpecialWord(newChannelName, "中央", "CCTV");
                newChannelName = WordsUtils.replaceSpecialWord(newChannelName, numberString,
                        String.valueOf(BaseUtils.chineseToNumber(numberString)));
            } else {

                // "中央" with no numeral after it is dropped and the rest of the name is searched.
                newChannelName = WordsUtils.deleteSpecialWord(newChannelName, "中央");
            }
        } else if (newChannelName.contains("CCTV")) {

        }

        newChannelName = LiveUtils.toChannelCode(newChannelName);
        try {
            return findChannelCode(newChannelName);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public long getTimeout() {
        return 0;
    }

    @Override
    public void setAutoSwitch(boolean force) {

        boolean bExist = LiveUtils.isAppInstalled(context, targetPackage);
        if (!bExist) {

            return;
        }

        try {

            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {

                        fetchRemoteConfig();

                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean handleVoiceText(String top, String text) {

        MyLog.d(logTag, "top:" + top + ", " + text);
        return handleVoiceCommand(text);
    }

    @Override
    public void openDefaultLive() {

        try {

            // getLaunchIntentForPackage returns null when the package has no launch activity or is
            // not installed; the resulting NullPointerException lands in the catch and is logged.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(targetPackage);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.d(logTag,"open live tv failed, no live app installed.");
        }
    }

    @Override
    public void onChannelChanged(String text) {

    }

    @Override
    public void updateLiveData(LiveDataInfo dataInfo) {

    }

    @Override
    public void setPackageName(String targetPackage) {
        // Only the package changes; both launch methods still name the same fixed activity class
        // inside it.
        this.targetPackage = targetPackage;
    }

    /**
     * Returns true when the command was handled here, so the caller can stop looking for another
     * handler. Checks run in a fixed order: a generic watch-live request, then the plain "open TV"
     * phrase, then next, then previous, then a channel-name lookup, then a bare numeral.
     */
    public boolean handleVoiceCommand(String command) {

        if (TextUtils.isEmpty(command)) {

            return false;
        }

        if (LiveUtils.isWatchLiveCommand(command)) {

            openDefaultLive();
            return true;
        }

        // The plain "open TV" phrase is left for another handler rather than opening live TV.
        if (command.equals("打开电视")) {

            return false;
        }

        // Matches "next one" and "next channel" forms anywhere in the text, e.g. "换下一台" switches
        // forward. Because this runs before the previous-channel check, text containing both forms
        // goes forward.
        if (command.contains("下一个") || command.contains("下一台") ||
                command.contains("后一个") || command.contains("后一台")) {

            playNextChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }

        if (command.contains("上一个") || command.contains("上一台") ||
                command.contains("前一个") || command.contains("前一台")) {

            playPreChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }

        String channelCode = parseChannelCode(command);
        // With no matching code, a spoken numeral is treated as a channel number: "十五" opens id 15
        // if the conversion gives 15. Questions that contain a number are declined instead of
        // changing the channel.
        if (TextUtils.isEmpty(channelCode)) {

            String numberString = BaseUtils.getChineseNumberString(command);
            if (!TextUtils.isEmpty(numberString)) {

                if (LiveUtils.isInfoQuery(command)) {

                    return false;
                }

                int id = BaseUtils.chineseToNumber(numberString);
                launchChannelById(context, id);

                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                return true;
            }
            return false;
        }

        launchChannelByCode(context, channelCode);
        WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
        return true;
    }
}
