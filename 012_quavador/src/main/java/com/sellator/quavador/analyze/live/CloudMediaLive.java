/*
 * Turns recognized speech into commands for an external live-TV player: spoken text is normalized
 * into a channel name or number and sent to the player's service as an Intent action. Channel
 * names are resolved through a JSON list cached in the app's cache directory. Every constructor
 * starts a background thread that replaces this list from a remote URL when the remote version
 * number is higher. openByChannelName is the main entry point; it tries fixed phrases first, then
 * the cached name list, then a bare numeral. Every launch, lookup and refresh reads the context
 * field, which only the Context constructor sets.
 */
package com.sellator.quavador.analyze.live;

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

public class CloudMediaLive extends QuavaDorLive {

    private String logTag = "CloudMediaLive";
    private HashMap channelNameMap;
    private String packageName = null;
    private Context context;

    public CloudMediaLive() {
        initChannelNameMap();
    }

    /**
     * Name of the cached channel list inside getCacheDir(); refreshRemoteConfig writes it and
     * findChannelTarget reads it.
     */
    private final String configFileName = "CloudMediaLive.json";
    private final String configUrl = "http://download.tvconfig.example/work/app/update/yuyin/yuyin.json";
    /**
     * Version of the cached list as last read by refreshRemoteConfig; it is reset to 0 on
     * construction, so with no cache file any remote version above 0 gets saved.
     */
    private long remoteVersion;

    /**
     * Asks the player to tune to a target returned by findChannelTarget through a PlayChannelName
     * service intent; any exception, including one from a null context, is printed and swallowed.
     */
    private void launchChannelByName(Context context, String channelName) {
        try {
            MyLog.i(logTag, "CloudMedia live,channel name:" + channelName);
            Intent startVideo = new Intent();
            startVideo.setAction("com.cloudmedia.videoplayer.PlayChannelName");
            startVideo.setPackage("com.cloudmedia.videoplayer");
            startVideo.putExtra("channel_name", channelName);
            startVideo.putExtra("from", getPackageName());
            startVideo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Android 8.0 and later restrict starting services from the background, so
            // startForegroundService is used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(startVideo);
            } else {
                context.startService(startVideo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initChannelNameMap() {
        // remoteVersion is reset before the refresh thread starts, because that thread compares
        // the download against it.
        remoteVersion = 0;
        liveDataUpdate(false);
        channelNameMap = new HashMap();
        channelNameMap.put("CCTV1", "中央一");
        channelNameMap.put("CCTV2", "中央二");
        channelNameMap.put("CCTV3", "中央三");
        channelNameMap.put("CCTV4", "中央四");
        channelNameMap.put("CCTV5", "中央五");
        channelNameMap.put("CCTV6", "中央六");
        channelNameMap.put("CCTV7", "中央七");
        channelNameMap.put("CCTV8", "中央八");
        channelNameMap.put("CCTV9", "中央九");
        channelNameMap.put("CCTV10", "中央十");
        channelNameMap.put("CCTV11", "中央十一");
        channelNameMap.put("CCTV12", "中央十二");
        channelNameMap.put("CCTV13", "中央十三");
        channelNameMap.put("CCTV14", "中央十四");
        channelNameMap.put("CCTV15", "中央十五");
        channelNameMap.put("CCTV17", "中央十七");
        channelNameMap.put("CCTV5+", "中央五加");
    }

    /**
     * Normalizes an utterance into the form used by the cached voice entries and then resolves it
     * through findChannelTarget; returns null for empty text or when no entry matches.
     */
    private String parseChannelName(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        // Strips request verbs and filler words such as 我想看, 打开 and 频道 so that only the channel
        // part remains.
        String stripped = WordsUtils.deleteSpecialWord(WordsUtils.deleteSpecialWord(WordsUtils.deleteSpecialWord(WordsUtils.deleteSpecialWord(WordsUtils.deleteSpecialWord(WordsUtils.deleteSpecialWord(WordsUtils.deleteSpecialWord(text,
                "我想看"), "我要看"), "频道"), "跳转到"), "打开"),
                "切换到"), "电视台");
        // Removing 台 keeps a trailing station suffix from blocking the match; the check below
        // restores the text when 台 belongs to the place.
        String channelText = WordsUtils.deleteSpecialWord(stripped, "台");
        // keep "台" when it is part of a place name
        if (stripped.contains("烟台") || stripped.contains("台州") || stripped.contains("台山")
                || stripped.contains("台北") || stripped.contains("港台") || stripped.contains("东台")) {
            channelText = stripped;
        }
        // 央视 and 中央 are unified here, the same rewrite findChannelTarget applies to each voice
        // entry, so both sides compare alike.
        channelText = WordsUtils.replaceSpecialWord(channelText, "央视", "中央");
        channelText = WordsUtils.deleteSpecialWord(channelText, "套");
        // For central channels the Chinese numeral becomes digits under a CCTV prefix; for example
        // 中央五 becomes CCTV五 and then CCTV5 when the numeral found is 五 and it converts to 5.
        if (channelText.contains("中央")) {
            String numeral = BaseUtils.getChineseNumberString(channelText);
            if (!TextUtils.isEmpty(numeral)) {
                int number = BaseUtils.chineseToNumber(numeral);
                channelText = WordsUtils.replaceSpecialWord(channelText, "中央", "CCTV");
                channelText = WordsUtils.replaceSpecialWord(channelText, numeral, String.valueOf(number));
            }
        }
        String channelName = null;
        // Any lookup error counts as no match, which leaves openByChannelName free to try the
        // numeral path.
        try {
            channelName = findChannelTarget(channelText);
        } catch (Exception e) {
        }
        return channelName;
    }

    @Override
    public String getPackageName() {
        return "com.cloudmedia.videoplayer";
    }

    @Override
    public boolean hasLiveApp() {
        return BaseUtils.checkPackageInstalled(context, getPackageName());
    }

    @Override
    public void liveDataUpdate(boolean isForce) {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        refreshRemoteConfig();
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
    public void nextChannel() {
        MyLog.i(logTag, "nextChannel");
        Intent intent = new Intent();
        intent.setAction("com.cloudmedia.videoplayer.NextChannel");
        intent.setPackage("com.cloudmedia.videoplayer");
        intent.putExtra("from", getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public boolean openByChannelName(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        // General requests to watch live TV only bring the player to the front.
        if (text.contains("电视直播") || text.contains("直播频道") || text.equals("我要看电视")
                || text.equals("我想看电视") || text.contains("央视频道")) {
            openLive();
            return true;
        }
        if (text.equals("打开电视")) {
            return false;
        }
        // Next and previous phrases are tested before the name and numeral parsing below, so those
        // phrases never reach it; each switch is followed by the spoken changing cue.
        if (text.contains("下一个")
                || text.contains("下一台")
                || text.contains("后一个") || text.contains("后一台")) {
            nextChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context,
                    "asr.audio.play.changing");
            return true;
        }
        if (text.contains("上一个")
                || text.contains("上一台")
                || text.contains("前一个") || text.contains("前一台")) {
            preChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context,
                    "asr.audio.play.changing");
            return true;
        }

        // Name lookup comes first; only when it finds nothing does a numeral anywhere in the text
        // become a channel number, and LiveUtils.hasFilterKeywords can still reject the text.
        String channelName = parseChannelName(text);
        if (TextUtils.isEmpty(channelName)) {
            String numeral = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(numeral)) {
                if (LiveUtils.hasFilterKeywords(text)) {
                    return false;
                }
                int channelNumber = BaseUtils.chineseToNumber(numeral);
                launchChannelByNumber(context, channelNumber);
                WordsUtils.sendAudioFileToSynthesizerService(context,
                        "asr.audio.play.changing");
                return true;
            }
        } else {
            launchChannelByName(context, channelName);
            WordsUtils.sendAudioFileToSynthesizerService(context,
                    "asr.audio.play.changing");
            return true;
        }
        // Reached when no name matched and the text holds no numeral.
        return false;
    }

    @Override
    public boolean openByChannelNumber(String channelName) {
        return true;
    }

    @Override
    public void openLive() {
        try {
            Intent intent = context.getPackageManager()
                    .getLaunchIntentForPackage(getPackageName());
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.d(logTag, "open live tv failed, no live app installed.");
        }
    }

    @Override
    public void preChannel() {
        MyLog.i(logTag, "preChannel");
        Intent intent = new Intent();
        intent.setAction("com.cloudmedia.videoplayer.PreChannel");
        intent.setPackage("com.cloudmedia.videoplayer");

        intent.putExtra("from", getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public boolean openByChannelNumber(String top, String channelNum) {
        return openByChannelNumber(channelNum);
    }

    /**
     * Sends the number as the string extra channel_num in a ChangeChannel intent, so 5 becomes
     * "5"; errors are printed and swallowed as in launchChannelByName.
     */
    private void launchChannelByNumber(Context context, int number) {
        try {
            MyLog.i(logTag, "CloudMedia live,channel :" + number);
            Intent startVideo = new Intent();
            startVideo.setAction("com.cloudmedia.videoplayer.ChangeChannel");
            startVideo.setPackage("com.cloudmedia.videoplayer");
            startVideo.putExtra("channel_num", String.valueOf(number));
            startVideo.putExtra("from", getPackageName());
            startVideo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(startVideo);
            } else {
                context.startService(startVideo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the target of the first entry in the cached data array whose voice, after 央视 is
     * rewritten to 中央, contains channelText; later matching entries are never seen.
     */
    private String findChannelTarget(String channelText) {
        String channelNum = BaseUtils.getChineseNumberString(channelText);
        // a bare number is not a channel name
        if (!TextUtils.isEmpty(channelNum)
                && channelNum.length() == channelText.length()) {
            return null;
        }
        // A missing file yields no text, and an unparsable list or an entry lacking voice or
        // target throws; each case ends in the catch, which stops the whole search and returns
        // null.
        String path = context.getCacheDir().getAbsolutePath() + File.separator;
        String fileName = path + configFileName;
        try {
            String jsonStr = readFileText(fileName);
            JSONObject jSONObject = new JSONObject(jsonStr);
            JSONArray data = jSONObject.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                String voice = item.getString("voice");
                if (!TextUtils.isEmpty(voice)) {
                    if (voice.contains("央视"))
                        voice = WordsUtils.replaceSpecialWord(voice, "央视", "中央");
                    if (voice.contains(channelText)) {
                        return item.getString("target");
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    public CloudMediaLive(Context context) {
        // context must be assigned before initChannelNameMap, because the refresh thread it starts
        // reads this.context.
        this.context = context;
        initChannelNameMap();
    }

    /**
     * Does nothing when the player is not installed. Otherwise it reads the cached version,
     * downloads the remote list and replaces the cache only when the remote version is strictly
     * greater: with cached 5, remote 7 rewrites the file and remote 5 keeps it.
     */
    private void refreshRemoteConfig() {
        if (!BaseUtils.checkPackageInstalled(this.context, getPackageName())) {
            return;
        }
        String path = this.context.getCacheDir().getAbsolutePath()
                + File.separator;
        String fileName = path + configFileName;
        try {
            if (BaseUtils.checkFileIsExist(fileName)) {
                String cfgStr = readFileText(fileName);
                JSONObject jSONObject = new JSONObject(cfgStr);
                remoteVersion = jSONObject.getLong("version");
            }
            MyLog.d(logTag, "got remote configure version:" + remoteVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Only the 10-second connect timeout is set; no read timeout is set, so a stalled read
            // blocks this background thread.
            URL url = new URL(configUrl);
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(10000);
            InputStream in = conn.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(in,
                    "UTF-8"));
            StringBuilder rsb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                // Newlines are kept so the saved file mirrors the download; readFileText later
                // joins the lines without them, which JSON parsing tolerates.
                rsb.append(line + "\n");
            }
            br.close();
            in.close();
            String tempConfigStr = rsb.toString();
            JSONObject jSONObject = new JSONObject(tempConfigStr);
            long version = jSONObject.getLong("version");
            MyLog.d(logTag, "got remote configure version:" + version);
            if (version > remoteVersion) {
                BaseUtils.deleteFile(path + configFileName);
                Thread.sleep(100);
                BaseUtils.writefile(path + configFileName, tempConfigStr);
            }
        } catch (Exception e) {
            // Network and parse failures only log, leaving the cached file as it was.
            MyLog.d(logTag, "getRemoteConfUrl error!");
        }
    }

    @Override
    public boolean openByChannelName(String top, String channelName) {
        MyLog.d(logTag, "top:" + top + ", " + channelName);
        return openByChannelName(channelName);
    }

    /**
     * Reads the whole file as UTF-8 with line breaks dropped; on an IOException, such as a missing
     * file, it returns whatever was read so far, often nothing.
     */
    private String readFileText(String name) {
        String lineStr = "";
        BufferedReader bufferedReader = null;
        try {
            FileInputStream fileInputStream = new FileInputStream(name);
            InputStreamReader inputStreamReader = new InputStreamReader(
                    fileInputStream, "UTF-8");
            bufferedReader = new BufferedReader(inputStreamReader);
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                lineStr += line;
            }
            bufferedReader.close();
            fileInputStream.close();
            inputStreamReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing again here releases the reader when reading throws partway through.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return lineStr;
    }

    @Override
    public void setApiPackageName(String packageName) {
    }

    @Override
    public void setLiveDataInfo(LiveDataInfo liveDataInfo) {
    }

    @Override
    public boolean needPreRun() {
        return false;
    }

    @Override
    public long getDelayTime() {
        return 0;
    }
}
