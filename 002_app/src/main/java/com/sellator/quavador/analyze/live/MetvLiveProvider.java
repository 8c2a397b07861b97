/*
 * Turns recognized voice text into commands for an installed live-TV app. Next and previous go out
 * as broadcasts. A spoken channel name is resolved to a code through a JSON map cached in the
 * app's cache directory, and a bare numeral is sent as a channel id, both through explicit
 * activity intents. The cached map is refreshed on a background thread started by setAutoSwitch,
 * which runs once from the constructor and again whenever a lookup finds no cache file.
 * fetchRemoteConfig keeps remoteVersion as the cached "version" and rewrites the file only when
 * the downloaded version is larger.
 */
package com.sellator.quavador.analyze.live;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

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
import java.util.Iterator;

import org.json.JSONObject;

public class MetvLiveProvider extends BaseLiveAnalyse {

    /**
     * Name of the cached channel map under context.getCacheDir(); the reader and the downloader
     * both build the same path from it.
     */
    private final String cacheFileName = "metv_channel_info";
    /**
     * Source of the channel map; its JSON must carry a numeric "version" and a "data" object whose
     * keys are channel names and whose string values are channel codes.
     */
    private final String configUrl = "http://config.vendor.example/apks/preinstall/com.qclive.tv/channel_info.json";
    /**
     * Target of every intent and broadcast; setPackageName can replace it, but the activity class
     * set in the launch methods stays fixed.
     */
    private String packageName = "com.qclive.tv";
    private Context context;
    /**
     * Version of the map on disk as last read; initialize sets it to 0, so when no cache file
     * exists any positive downloaded version is written.
     */
    private long remoteVersion;
    private String logTag = "MetvLive";

    public MetvLiveProvider(Context context) {
        this.context = context;
        initialize();
    }

    /**
     * Reads the whole file as UTF-8 and joins its lines with no separator, so line breaks
     * disappear from the result; on an IOException it returns whatever was read so far, or "" if
     * opening failed.
     */
    private String readFileContent(String filePath) {
        BufferedReader bReader = null;
        FileInputStream fis = null;
        InputStreamReader streamReader = null;
        String lineTXT = "";
        try {
            fis = new FileInputStream(filePath);
            streamReader = new InputStreamReader(fis, "UTF-8"); //字符流
            bReader = new BufferedReader(streamReader);
            String text = null;
            while ((text = bReader.readLine()) != null) {
                lineTXT += text;
            }
            bReader.close();
            fis.close();
            streamReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != bReader) {
                try {
                    bReader.close(); //关闭文件
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return lineTXT;
    }

    /**
     * Resolves a cleaned channel name to the code stored in the cached map, or returns null. When
     * the query holds a numeral string, both the query and each key go through
     * formatToArabicNumber so they compare in the same form.
     */
    private String lookupChannelUrl(String channel) {
        String cNumber = BaseUtils.getChineseNumberString(channel);
        boolean isCn = false;
        if (!TextUtils.isEmpty(cNumber)) {
            // A query that is nothing but the numeral leaves no name to match, so null is returned
            // and handleVoiceCommand falls back to launching by channel id.
            if (cNumber.length() == channel.length()) {
                return null;
            }
            isCn = true;
            channel = BaseUtils.formatToArabicNumber(channel);
        }
        String path = context.getCacheDir().getAbsolutePath() + File.separator;
        String filePath = path + cacheFileName;
        // With no cache file, a background download is started and this request gets null; later
        // commands can use the file once it is written.
        if (!BaseUtils.checkFileIsExist(filePath)) {
            setAutoSwitch(true);
            return null;
        }
        String partialUrl = null;
        try {
            String content = readFileContent(filePath);
            JSONObject jsonObject = new JSONObject(content);
            JSONObject dataObject = jsonObject.getJSONObject("data");
            Iterator<String> keys = dataObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String channelUrl = dataObject.getString(key);

                // Dashes are removed from every key, but the query is left as it is, so a query
                // containing "-" cannot match any key.
                key = WordsUtils.deleteSpecialWord(key, "-");
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                if (isCn) {
                    key = BaseUtils.formatToArabicNumber(key);
                }
                // A dash-free key equal to the query wins. Otherwise the first key in JSONObject
                // iteration order that contains it is kept: "CCTV-13" becomes "CCTV13", which also
                // contains the query "CCTV1", so "CCTV-1" is taken before it. The value is sent
                // unchanged as the "code" extra.
                if (key.equals(channel)) {
                    return channelUrl;
                }
                if (partialUrl == null && key.contains(channel)) {
                    partialUrl = channelUrl;
                }
            }
        } catch (Exception e) {
        }
        // Any parse failure, such as a missing "data" object, is swallowed and ends the loop, so
        // the partial match found up to that point is returned, often null.
        return partialUrl;
    }

    /**
     * Runs on the thread started by setAutoSwitch and does blocking file and network I/O; it
     * returns at once if the target package is not installed.
     */
    private void fetchRemoteConfig() {
        if (!BaseUtils.checkPackageInstalled(context, packageName)) {
            return;
        }
        String path = context.getCacheDir().getAbsolutePath() + File.separator;
        try {
            String curFilePath = path + cacheFileName;
            // The cached version is read first so the download below can be compared with what is
            // on disk.
            if (BaseUtils.checkFileIsExist(curFilePath)) {
                String content = readFileContent(curFilePath);
                JSONObject jsonObject = new JSONObject(content);
                remoteVersion = jsonObject.getLong("version");
            }
            MyLog.d(logTag, "got remote configure version:" + remoteVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            URL url = new URL(configUrl);
            URLConnection connection = url.openConnection();
            // Only the connect timeout is set, to 10 seconds; reads use the connection's default
            // timeout.
            connection.setConnectTimeout(10000);
            InputStream inputStream = connection.getInputStream();

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder stringBuilder = new StringBuilder();
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line + "\n");
            }
            String jsonData = stringBuilder.toString();
            bufferedReader.close();
            inputStream.close();
            JSONObject jsonObject = new JSONObject(jsonData);
            long newVersion = jsonObject.getLong("version");
            MyLog.d(logTag, "got remote configure version:" + newVersion);
            // Only a strictly newer version replaces the cache: with 3 cached, a remote 3 is
            // ignored, while a remote 4 deletes the file, waits one second and writes the new
            // JSON.
            if (newVersion > remoteVersion) {
                String filePath = path + cacheFileName;
                BaseUtils.deleteFile(filePath);
                Thread.sleep(1000);
                BaseUtils.writefile(filePath, jsonData);
            }
        } catch (Exception e) {
            // Any network or parse failure leaves the existing cache file untouched.
            MyLog.d(logTag, "getRemoteConfUrl error!");
        }
    }

    /**
     * Resets the version and starts the first background refresh; setAutoSwitch ignores its
     * argument, so false has no special effect.
     */
    private void initialize() {
        remoteVersion = 0;
        setAutoSwitch(false);
    }

    /**
     * Sends the number as the string extra "id" along with the command "selectChannelById";
     * NEW_TASK lets the start succeed from a non-activity context.
     */
    private void launchChannelById(Context context, int id) {
        try {
            MyLog.i(logTag, "Metv live,channel :" + id);
            Intent metvIntent = new Intent("android.intent.action.MAIN");
            metvIntent.addCategory("android.intent.category.LAUNCHER");
            metvIntent.setPackage(packageName);
            metvIntent.putExtra("id", String.valueOf(id));
            metvIntent.putExtra("command", "selectChannelById");
            metvIntent.setComponent(new ComponentName(packageName, "com.qclive.tv.MainActivity"));
            metvIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(metvIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the looked-up value unchanged as the "code" extra with no command extra; a failed
     * start is only printed, and the caller still reports success.
     */
    private void launchChannelByCode(Context context, String channelCode) {
        try {
            MyLog.i(logTag, "Metv live,channel code:" + channelCode);
            Intent metvIntent = new Intent("android.intent.action.MAIN");
            metvIntent.addCategory("android.intent.category.LAUNCHER");
            metvIntent.setPackage(packageName);
            metvIntent.putExtra("code", channelCode);
            metvIntent.setComponent(new ComponentName(packageName, "com.qclive.tv.MainActivity"));
            metvIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(metvIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Strips request phrases such as "我想看" and "频道" from the text, maps 中央 or 央视 numbers to CCTV
     * form, normalizes the name and looks it up. If getChineseNumberString returns "五" and
     * chineseToNumber returns 5, "我想看中央五套" becomes "中央五", then "CCTV五", then "CCTV5".
     */
    private String matchChannelUrl(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        text = WordsUtils.deleteSpecialWord(text, "我想看");
        text = WordsUtils.deleteSpecialWord(text, "我要看");
        text = WordsUtils.deleteSpecialWord(text, "频道");
        text = WordsUtils.deleteSpecialWord(text, "跳转到");
        text = WordsUtils.deleteSpecialWord(text, "打开");
        text = WordsUtils.deleteSpecialWord(text, "切换到");
        text = WordsUtils.deleteSpecialWord(text, "电视台");
        // The single character 台 is dropped only when the text holds none of the listed place
        // names, so names in which 台 is part of the place survive.
        if (!(text.contains("烟台") || text.contains("台州") || text.contains("台山") || text.contains("台北") || text.contains("港台") || text.contains("东台"))) {
            text = WordsUtils.deleteSpecialWord(text, "台");
        }
        // 央视 is rewritten to 中央 so both spellings reach the CCTV branch below.
        text = WordsUtils.replaceSpecialWord(text, "央视", "中央");
        text = WordsUtils.deleteSpecialWord(text, "套");
        if (text.contains("中央")) {
            //将中文数字转换为CCTV频道号
            String sNumStr = BaseUtils.getChineseNumberString(text);
            int channelNum = 0;
            if (!TextUtils.isEmpty(sNumStr)) {
                channelNum = BaseUtils.chineseToNumber(sNumStr);
                text = WordsUtils.replaceSpecialWord(text, "中央", "CCTV");
                text = WordsUtils.replaceSpecialWord(text, sNumStr, String.valueOf(channelNum));
            } else {
                // Without a numeral, 中央 is simply removed, leaving the rest of the name to match.
                text = WordsUtils.deleteSpecialWord(text, "中央");
            }
        } else if (text.contains("CCTV")) {
        }
        text = LiveChannelUtils.normalizeChannelName(text);
        try {
            return lookupChannelUrl(text);
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public long getTimeout() {
        return 0;
    }

    @Override
    public void setAutoSwitch(boolean force) {
        if (!BaseUtils.checkPackageInstalled(context, packageName)) {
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
        // getLaunchIntentForPackage returns null when the package has no launch intent; the
        // resulting exception is caught and logged as no app installed.
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.d(logTag, "open live tv failed, no live app installed.");
        }
    }

    @Override
    public void onChannelChanged(String sourceKey) {
    }

    @Override
    public void updateLiveData(LiveDataInfo liveDataInfo) {
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Broadcast limited to the target package with action "action.METV_Order" and an "order"
     * extra; no activity is started.
     */
    public void sendNextChannel() {
        MyLog.i(logTag, "nextChannel");
        Intent intent = new Intent();
        intent.setPackage(packageName);
        intent.setAction("action.METV_Order");
        intent.putExtra("order", "playNextChannel");
        context.sendBroadcast(intent);
    }

    /**
     * Tries, in order: the watch-live-TV phrase, the exact "打开电视" (declined), next and previous
     * keywords, a name lookup, then a numeral as channel id. Each success plays the "changing"
     * audio cue and returns true.
     */
    public boolean handleVoiceCommand(String command) {
        if (TextUtils.isEmpty(command)) {
            return false;
        }
        if (LiveChannelUtils.isWatchLiveTvCommand(command)) {
            openDefaultLive();
            return true;
        }
        // Reached only when isWatchLiveTvCommand rejected the text, and returning false leaves
        // this exact phrase to other handlers.
        if (command.equals("打开电视")) {
            return false;
        }
        if ((command.contains("下一个") || command.contains("下一台") || command.contains("后一个") || command.contains("后一台"))) {
            sendNextChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        } else if ((command.contains("上一个") || command.contains("上一台") || command.contains("前一个") || command.contains("前一台"))) {
            sendPreChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        } else {
            String url = matchChannelUrl(command);
            if (!TextUtils.isEmpty(url)) {
                launchChannelByCode(context, url);
                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                return true;
            } else {
                String num = BaseUtils.getChineseNumberString(command);
                if (TextUtils.isEmpty(num)) {
                    return false;
                }
                // Numeral fallback: if getChineseNumberString yields "五" and chineseToNumber gives
                // 5, the id "5" is sent, unless isNonChannelQuery flags the text first.
                if (LiveChannelUtils.isNonChannelQuery(command)) {
                    return false;
                }
                int channel = BaseUtils.chineseToNumber(num);
                launchChannelById(context, channel);
                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                return true;
            }
        }
    }

    /**
     * Mirror of sendNextChannel, with the order "playPreChannel".
     */
    public void sendPreChannel() {
        MyLog.i(logTag, "preChannel");
        Intent intent = new Intent();
        intent.setPackage(packageName);
        intent.setAction("action.METV_Order");
        intent.putExtra("order", "playPreChannel");
        context.sendBroadcast(intent);
    }
}
