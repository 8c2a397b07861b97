/*
 * Turns recognized speech text into commands for the external "com.cloudmedia.videoplayer" app: it
 * launches the app, steps to the next or previous channel, tunes by number or tunes by channel
 * name, each through an intent sent to that package, and queues a spoken "changing" cue after each
 * switch. Channel names are normalized and then looked up in a JSON file in the app cache, and the
 * "target" of the first entry whose "voice" text contains the normalized name is sent. That file
 * is kept current by a background thread started from the constructor. The thread downloads a
 * config and rewrites the cache copy only when the downloaded "version" is higher than the cached
 * one. If the file is missing or cannot be parsed, the name lookup yields null and handling falls
 * back to the number path.
 */
package com.android.live;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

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
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudMediaLiveSource extends LiveChannelBase {
    private Context context;
    private String tag = "CloudMediaLive";
    /**
     * Maps CCTV codes to their spoken Chinese forms; filled once in initChannelMap.
     */
    private HashMap channelNames;
    private final String configFileName = "CloudMediaLive.json";
    private final String configUrl = "http://update.config-host.example/work/app/update/yuyin/yuyin.json";
    /**
     * Holds whatever setPackageName last stored.
     */
    private String currentChannel = null;
    /**
     * Version of the cached config file. It is reset in initChannelMap, then read from the file
     * and compared against the download inside updateRemoteConfig, on the background thread.
     */
    private long remoteVersion;

    public CloudMediaLiveSource(Context context) {
        this.context = context;
        // Starts the background config refresh, so constructing this object triggers network
        // access.
        initChannelMap();
    }

    @Override
    public boolean isAvailable() {
        // The source is usable only while the target player package is installed.
        return BaseUtils.checkPackageInstalled(context, "com.cloudmedia.videoplayer");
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
     * Tries interpretations in a fixed order and returns true once one is handled: a generic live
     * command, an exact "打开电视" (declined), next or previous keywords, a named channel, then a bare
     * spoken number. Name lookup comes before the number path, so "中央五" tunes by name when the
     * config has a match and by number only otherwise.
     */
    public boolean handleVoiceCommand(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        if (LiveUtils.isLiveCommand(text)) {
            launchPlayer();
            return true;
        }

        // This is an exact comparison, so longer phrases containing these words still reach the
        // checks below.
        if (text.equals("打开电视")) {
            return false;
        }

        if (text.contains("下一个") || text.contains("下一台") || text.contains("后一个") || text.contains("后一台")) {
            playNextChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }

        if (text.contains("上一个") || text.contains("上一台") || text.contains("前一个") || text.contains("前一台")) {
            playPreChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }

        String channelName = resolveChannelTarget(text);
        if (TextUtils.isEmpty(channelName)) {
            // Reached when no name matched. Text with a Chinese number is treated as a channel
            // number unless it is a live query. For example, "十五" converts through chineseToNumber
            // to 15 and is sent as "15".
            String chineseNumber = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(chineseNumber)) {
                if (LiveUtils.isLiveQuery(text)) {
                    return false;
                }
                int channel = BaseUtils.chineseToNumber(chineseNumber);
                sendChannelChange(context, channel);
                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                return true;
            }
            return false;
        }
        sendChannelName(context, channelName);
        WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
        return true;
    }

    @Override
    public boolean processCommand(String top, String text) {
        // top is only logged; dispatch depends on text alone.
        MyLog.d(tag, "top:" + top + ", " + text);
        return handleVoiceCommand(text);
    }

    @Override
    public void launchPlayer() {
        try {
            // Any exception from resolving or starting the launch intent is caught and logged
            // instead of propagating.
            Intent starter = context.getPackageManager().getLaunchIntentForPackage("com.cloudmedia.videoplayer");
            context.startActivity(starter);
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.d(tag, "open live tv failed, no live app installed.");
        }
    }

    @Override
    public void playNextChannel() {
        MyLog.i(tag, "nextChannel");
        Intent intent = new Intent();
        intent.setAction("com.cloudmedia.videoplayer.NextChannel");
        intent.setPackage("com.cloudmedia.videoplayer");
        // Every command intent carries the player's own package as "from".
        intent.putExtra("from", getPlayerPackage());
        intent.setFlags(335544320);
        // From Android O, starting a service from the background requires startForegroundService;
        // older releases use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void playPreChannel() {
        MyLog.i(tag, "preChannel");
        Intent intent = new Intent();
        intent.setAction("com.cloudmedia.videoplayer.PreChannel");
        intent.setPackage("com.cloudmedia.videoplayer");
        intent.putExtra("from", getPlayerPackage());
        intent.setFlags(335544320);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    private void sendChannelChange(Context context, int channel) {
        try {
            MyLog.i(tag, "CloudMedia live,channel :" + channel);

            Intent intent = new Intent();
            intent.setAction("com.cloudmedia.videoplayer.ChangeChannel");
            intent.setPackage("com.cloudmedia.videoplayer");
            // The number travels as a string extra, not an int.
            intent.putExtra("channel_num", String.valueOf(channel));
            intent.putExtra("from", getPlayerPackage());
            intent.setFlags(335544320);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendChannelName(Context context, String channelName) {
        try {
            MyLog.i(tag, "CloudMedia live,channel name:" + channelName);

            Intent intent = new Intent();
            intent.setAction("com.cloudmedia.videoplayer.PlayChannelName");
            intent.setPackage("com.cloudmedia.videoplayer");
            intent.putExtra("channel_name", channelName);
            intent.putExtra("from", getPlayerPackage());
            intent.setFlags(335544320);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getPlayerPackage() {
        return "com.cloudmedia.videoplayer";
    }

    /**
     * Each call starts a new thread, so the network and file work in updateRemoteConfig never runs
     * on the caller's thread.
     */
    @Override
    public void refreshRemoteConfig(boolean isForceRefresh) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        updateRemoteConfig();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }).start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void setPackageName(String channel) {
        currentChannel = channel;
    }

    @Override
    public void onLiveInfo(LiveDataInfo info) {

    }

    @Override
    public void onAudioState(String state) {

    }

    /**
     * Strips request phrases and suffixes so only the channel name is left, then rewrites
     * central-channel phrases that contain a number into the "CCTV<n>" form. Trace: "我想看中央五套"
     * loses "我想看" and "套" to become "中央五", then "CCTV五", then "CCTV5".
     */
    private String resolveChannelTarget(String rawText) {
        if (TextUtils.isEmpty(rawText))
            return null;

        String tmpText = rawText;
        tmpText = WordsUtils.deleteSpecialWord(tmpText, "我想看");
        tmpText = WordsUtils.deleteSpecialWord(tmpText, "我要看");
        tmpText = WordsUtils.deleteSpecialWord(tmpText, "频道");
        tmpText = WordsUtils.deleteSpecialWord(tmpText, "跳转到");
        tmpText = WordsUtils.deleteSpecialWord(tmpText, "打开");
        tmpText = WordsUtils.deleteSpecialWord(tmpText, "切换到");
        tmpText = WordsUtils.deleteSpecialWord(tmpText, "电视台");

        // keep "台" when it is part of a place name
        if (!tmpText.contains("烟台") && !tmpText.contains("台州") && !tmpText.contains("台山")
                && !tmpText.contains("台北") && !tmpText.contains("港台") && !tmpText.contains("东台")) {
            tmpText = WordsUtils.deleteSpecialWord(tmpText, "台");
        }

        // Both spellings of the central network are unified so they match config entries that
        // findTargetByVoice rewrites the same way.
        tmpText = WordsUtils.replaceSpecialWord(tmpText, "央视", "中央");
        tmpText = WordsUtils.deleteSpecialWord(tmpText, "套");

        // "中央" is converted only when a Chinese number is present; without one the text is
        // searched as it stands.
        if (tmpText.contains("中央")) {
            String temp = BaseUtils.getChineseNumberString(tmpText);
            if (!TextUtils.isEmpty(temp)) {
                tmpText = WordsUtils.replaceSpecialWord(tmpText, "中央", "CCTV");
                tmpText = WordsUtils.replaceSpecialWord(tmpText, temp, String.valueOf(BaseUtils.chineseToNumber(temp)));
            }
        }

        String channel = null;
        try {
            // Lookup failures are swallowed and reported as no match (null).
            channel = findTargetByVoice(tmpText);
        } catch (Exception e) {
        }
        return channel;
    }

    /**
     * The refresh is started before the map is filled. It runs on another thread and does not
     * depend on channelNames.
     */
    private void initChannelMap() {
        remoteVersion = 0;
        refreshRemoteConfig(false);

        channelNames = new HashMap();
        channelNames.put("CCTV1", "中央一");
        channelNames.put("CCTV2", "中央二");
        channelNames.put("CCTV3", "中央三");
        channelNames.put("CCTV4", "中央四");
        channelNames.put("CCTV5", "中央五");
        channelNames.put("CCTV6", "中央六");
        channelNames.put("CCTV7", "中央七");
        channelNames.put("CCTV8", "中央八");
        channelNames.put("CCTV9", "中央九");
        channelNames.put("CCTV10", "中央十");
        channelNames.put("CCTV11", "中央十一");
        channelNames.put("CCTV12", "中央十二");
        channelNames.put("CCTV13", "中央十三");
        channelNames.put("CCTV14", "中央十四");
        channelNames.put("CCTV15", "中央十五");
        channelNames.put("CCTV17", "中央十七");
        channelNames.put("CCTV5+", "中央五加");
    }

    /**
     * Returns null when the text is nothing but a Chinese number, which leaves such input to the
     * numeric path in handleVoiceCommand.
     */
    private String findTargetByVoice(String voiceText) {
        String chineseNumber = BaseUtils.getChineseNumberString(voiceText);
        if (!TextUtils.isEmpty(chineseNumber)) {
            if (chineseNumber.length() == voiceText.length()) {
                return null;
            }
        }

        // The config file is re-read and re-parsed on every lookup, so a rewrite by the refresh
        // thread takes effect on the next command.
        String filePath = context.getCacheDir().getAbsolutePath() + File.separator;
        String configPath = filePath + configFileName;
        String channelCode = null;

        try {
            String configText = readFileText(configPath);
            JSONObject rootObj = new JSONObject(configText);
            JSONArray dataArray = rootObj.getJSONArray("data");
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject dataObj = dataArray.getJSONObject(i);
                String voiceStr = dataObj.getString("voice");
                if (!TextUtils.isEmpty(voiceStr)) {
                    // Entry text gets the same "央视"→"中央" rewrite as the spoken text so the two
                    // forms compare alike.
                    if (voiceStr.contains("央视")) {
                        voiceStr = WordsUtils.replaceSpecialWord(voiceStr, "央视", "中央");
                    }
                    // Matching is by substring and the first entry in array order wins, so a short
                    // name such as "CCTV1" matches the first entry whose voice contains it,
                    // including one that also contains "CCTV10".
                    if (voiceStr.contains(voiceText)) {
                        channelCode = dataObj.getString("target");
                        break;
                    }
                }
            }
        }catch (Exception e) {
        }

        return channelCode;
    }

    /**
     * Joins lines with no separator and returns "" when the file cannot be read. Callers then fail
     * in the JSON parse and fall into their own catch blocks.
     */
    private String readFileText(String filePath) {
        String fileText = "";
        BufferedReader br = null;
        try {
            FileInputStream fis = new FileInputStream(filePath);
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            br = new BufferedReader(isr);
            String line = "";
            while ((line = br.readLine()) != null) {
                fileText += line;
            }
            br.close();
            fis.close();
            isr.close();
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
        return fileText;
    }

    /**
     * Runs only while the player is installed. It reads the cached version first, so a missing or
     * unreadable cache leaves remoteVersion at its current value (0 after construction) and any
     * download replaces it.
     */
    private void updateRemoteConfig() {
        if (!BaseUtils.checkPackageInstalled(context, "com.cloudmedia.videoplayer")) {
            return;
        }
        String filePath = context.getCacheDir().getAbsolutePath() + File.separator;
        String configPath = "";

        try {
            configPath = filePath + configFileName;
            if (BaseUtils.checkFileIsExist(configPath)) {
                String configString = readFileText(configPath);
                JSONObject dataobj = new JSONObject(configString);
                remoteVersion = dataobj.getLong("version");
            }
            MyLog.d(tag, "got remote configure version:" + remoteVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            URL url = new URL(configUrl);
            URLConnection urlConnection = url.openConnection();
            // Only the connect phase has a 10-second limit; the read is not bounded here.
            urlConnection.setConnectTimeout(10000);
            InputStream is = urlConnection.getInputStream();
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            BufferedReader br = new BufferedReader(isr);

            String inputLine = "";
            StringBuilder sb = new StringBuilder();
            while ((inputLine = br.readLine()) != null) {
                sb.append(inputLine + "\n");
            }
            br.close();
            is.close();
            String configString = sb.toString();
            JSONObject dataobj = new JSONObject(configString);
            long tempVersion = dataobj.getLong("version");
            MyLog.d(tag, "got remote configure version:" + tempVersion);
            // The file is replaced only for a strictly newer version, so an equal version keeps
            // the existing copy. remoteVersion itself is not updated here; the next run picks up
            // the new value from the rewritten file.
            if (tempVersion > remoteVersion) {
                BaseUtils.deleteFile(filePath + configFileName);
                Thread.sleep(100);
                BaseUtils.writefile(filePath + configFileName, configString);
            }
        } catch (Exception e) {
            // Network, parse or write errors are only logged, and the existing cache file stays as
            // it was.
            MyLog.d(tag, "getRemoteConfUrl error!");
        }
    }
}
