/*
 * Turns spoken live-TV requests into commands for the app named by packageName, and keeps a cached
 * channel table current in the background. Construction starts asyncExecute on a new thread. That
 * thread compares the cached table's version with a downloaded one and rewrites the cache only
 * when the remote version is higher. openByChannelName tries these steps in order: opening the
 * app, next or previous channel broadcasts, a name lookup through triggerChannel and search
 * against the cached JSON, and finally a numeral sent as a channel id. Channel launches use
 * explicit intents to the app's main activity, while channel stepping uses broadcasts.
 */
package com.sellator.quavador.analyze.live;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import java.util.Iterator;

import org.json.JSONObject;

public class MetvLive extends QuavaDorLive {
    private String tag = "MetvLive";
    private Context context;
    /**
     * Version of the cached table, set by asyncExecute from the cache file. It stays 0 when no
     * file was read, so any remote version above 0 causes a write.
     */
    private long configVersion;
    /**
     * File name under the app cache dir. asyncExecute writes this file and search reads it, so
     * both depend on the same name.
     */
    private final String channelInfoFileName = "metv_channel_info";


    /**
     * Remote table. asyncExecute and search expect JSON holding a numeric "version" and a "data"
     * object that maps channel names to codes.
     */
    private final String channelInfoUrl = "http://ad.data.vendor.example/apks/preinstall/com.qclive.tv/channel_info.json";
    /**
     * Target of every intent and install check. setPackageName changes it, but both launch methods
     * still pair it with the fixed activity class name.
     */
    private String packageName = "com.qclive.tv";

    /**
     * Leaves context unset; initialize still starts the background refresh.
     */
    public MetvLive() {
        initialize();
    }

    /**
     * Starts the app's main activity with the looked-up code in the "code" extra. Any failure is
     * printed and ignored, so the caller gets no result.
     */
    private void launchChannelByCode(Context context, String adbId) {
        try {
            MyLog.i(tag, "Metv live,channel code:"
                    +adbId);
            Intent stayawakeIntent=new Intent("android.intent.action.MAIN");
            stayawakeIntent.addCategory("android.intent.category.LAUNCHER");
            stayawakeIntent.setPackage(packageName);
            stayawakeIntent.putExtra("code", adbId);
            ComponentName componentName=new ComponentName(
                    packageName,
                "com.qclive.tv.MainActivity");
        stayawakeIntent.setComponent(componentName);
        stayawakeIntent.setFlags(335544320);
        context.startActivity(stayawakeIntent);
    } catch (Exception ee) {
        ee.printStackTrace();
    }

}

    /**
     * Resets the known version before the refresh, so the comparison starts from the cached file's
     * version or from 0.
     */
    private void initialize() {
        configVersion = 0;
        liveDataUpdate(false);
    }


    /**
     * Normalises the request into a channel name and looks it up with search. Returns the code, or
     * null when the input is empty, nothing matches, or the lookup throws.
     */
    private String triggerChannel(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        String result = null;
        // Phrases are removed one at a time. 电视台 must go before the lone 台 below, or it would be
        // left as 电视 and never match.
        String tmp = WordsUtils.deleteSpecialWord(str, "我想看");
        tmp = WordsUtils.deleteSpecialWord(tmp, "我要看");
        tmp = WordsUtils.deleteSpecialWord(tmp, "频道");
        tmp = WordsUtils.deleteSpecialWord(tmp, "跳转到");
        tmp = WordsUtils.deleteSpecialWord(tmp, "打开");
        tmp = WordsUtils.deleteSpecialWord(tmp, "切换到");
        tmp = WordsUtils.deleteSpecialWord(tmp, "电视台");

        // The lone 台 is deleted only when none of these words is present. Each of them contains 台
        // itself, so they survive intact.
        if (!tmp.contains("烟台") && !tmp.contains("台州") && !tmp.contains("台山") && !tmp.contains("台北")
                && !tmp.contains("港台") && !tmp.contains("东台")) {
            tmp = WordsUtils.deleteSpecialWord(tmp, "台");
        }
        // Maps 央视 to 中央 so one branch handles both prefixes, then drops 套.
        tmp = WordsUtils.replaceSpecialWord(tmp, "央视", "中央");
        tmp = WordsUtils.deleteSpecialWord(tmp, "套");

        // With a numeral, 中央 becomes CCTV and the numeral becomes digits. For example, if the
        // numeral found is 五 and it converts to 5, 中央五 turns into CCTV5. Without a numeral, 中央 is
        // removed and the rest is searched as is.
        if(tmp.contains("中央")) {
            String chStr = BaseUtils.getChineseNumberString(tmp);
            if (!TextUtils.isEmpty(chStr)) {
                tmp = WordsUtils.replaceSpecialWord(tmp, "中央", "CCTV");
                tmp = WordsUtils.replaceSpecialWord(tmp, chStr, String.valueOf(BaseUtils.chineseToNumber(chStr)));
            } else {
                tmp = WordsUtils.deleteSpecialWord(tmp, "中央");
            }
        } else if (tmp.contains("CCTV")) {
        }

        // A failing search yields null, which lets openByChannelName fall through to the numeral
        // path.
        try {
            result = search(tmp);
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public boolean openByChannelName(String raw) {
        if (TextUtils.isEmpty(raw)) {
            return false;
        }
        if (raw.contains("电视直播")
                || raw.contains("直播频道") || raw.equals("我要看电视")  || raw.equals("我想看电视")|| raw.contains("央视频道")) {
            openLive();
            return true;
        }
        // This exact phrase returns false instead of opening the app.
        if (raw.equals("打开电视")) {
            return false;
        }
        // The broadcast goes out and the spoken confirmation is requested. True is returned
        // without knowing whether the app reacted.
        if (raw.contains("下一个")||raw.contains("下一台")||raw.contains("后一个")||raw.contains("后一台")) {
            nextChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }
        if (raw.contains("上一个")||raw.contains("上一台")||raw.contains("前一个")||raw.contains("前一台")) {
            preChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }

        String channelCode = triggerChannel(raw);
        if (!TextUtils.isEmpty(channelCode)) {
            launchChannelByCode(context, channelCode);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }

        // Reached when no table entry matched. search returns null for a key that is only a
        // numeral, so such requests land here and are sent as a channel id.
        String chStr = BaseUtils.getChineseNumberString(raw);
        if (!TextUtils.isEmpty(chStr)) {
            // If LiveUtils.hasFilterKeywords flags the text, false is returned and nothing is
            // launched.
            if (LiveUtils.hasFilterKeywords(raw)) {
                return false;
            }
            int channel = BaseUtils.chineseToNumber(chStr);
            launchChannelById(context, channel);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }
        return false;
    }

    @Override
    public boolean openByChannelNumber(String raw) {
        return true;
    }

    @Override
    public boolean openByChannelName(String top, String channelName) {
        MyLog.d(tag, "top:" + top + ", " + channelName);
        return openByChannelName(channelName);
    }

    @Override
    public boolean openByChannelNumber(String top, String channelNum) {
        return openByChannelNumber(channelNum);
    }

    @Override
    public void openLive() {
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent intent=packageManager.getLaunchIntentForPackage(packageName);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.d(tag, "open live tv failed, no live app installed.");
        }
    }

    @Override
    public void preChannel() {
        MyLog.i(tag, "preChannel");
        Intent preChannel=new Intent();
        preChannel.setPackage(packageName);
        preChannel.setAction("action.METV_Order");
        preChannel.putExtra("order", "playPreChannel");
        context.sendBroadcast(preChannel);
    }

    @Override
    public void nextChannel() {
        MyLog.i(tag, "nextChannel");
        Intent preChannel=new Intent();
        preChannel.setPackage(packageName);
        preChannel.setAction("action.METV_Order");
        preChannel.putExtra("order", "playNextChannel");
        context.sendBroadcast(preChannel);
    }

    @Override
    public void liveDataUpdate(boolean update) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        asyncExecute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch ( Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setLiveDataInfo(LiveDataInfo info) {
    }

    /**
     * Like launchChannelByCode, but passes the number as a string "id" extra plus command
     * selectChannelById. For channel 5 the extra is "5".
     */
    private void launchChannelById(Context context, int channelId) {
        try {
            MyLog.i(tag, "Metv live,channel :"
                    +channelId);
            Intent stayawakeIntent=new Intent("android.intent.action.MAIN");
            stayawakeIntent.addCategory("android.intent.category.LAUNCHER");
            stayawakeIntent.setPackage(packageName);
            stayawakeIntent.putExtra("id", String.valueOf(channelId));
            stayawakeIntent.putExtra("command","selectChannelById");
            ComponentName componentName=new ComponentName(
                    packageName,
            "com.qclive.tv.MainActivity");
            stayawakeIntent.setComponent(componentName);
            stayawakeIntent.setFlags(335544320);
            context.startActivity(stayawakeIntent);
        } catch (Exception ee) {
            ee.printStackTrace();
        }

    }



    /**
     * Returns the code of the table entry whose name, with '-' removed, equals the key, else of the
     * first one whose name contains it ("CCTV13" holds "CCTV1"). A
     * key made only of a numeral returns null, so the caller treats it as a channel id. If the key
     * holds a numeral plus other text, both the key and each entry name are converted to Arabic
     * digits before comparing.
     */
    private String search(String key) {
        // When the key also holds other text, isAraby makes the loop convert each entry name the
        // same way, so both sides compare in digits.
        String chStr = BaseUtils.getChineseNumberString(key);
        boolean isAraby = false;
        if (!TextUtils.isEmpty(chStr)) {
            if (chStr.length() == key.length()) {
                return null;
            } else {
                isAraby = true;
            }
            key = BaseUtils.formatToArabicNumber(key);
        }
        // Reads the file asyncExecute writes. A missing or unparsable file ends in the catch, and
        // the method returns null.
        String cacheDir = context.getCacheDir().getAbsolutePath() + File.separator;

        String fileName = cacheDir+channelInfoFileName;
        String partial = null;
        try {
            String fileCont = readFileToString(fileName);
            JSONObject jo = new JSONObject(fileCont);
            jo = jo.getJSONObject("data");
            Iterator<String> keys = jo.keys();
            // Every entry is scanned. An exact match returns at once, while the first containing
            // match is kept as a fallback, so JSONObject key order decides which partial match
            // wins.
            while (keys.hasNext()) {
                String k = keys.next();
                String v = jo.getString(k);
                // Hyphens are dropped from entry names only, so CCTV-5 compares as CCTV5.
                String kk = WordsUtils.deleteSpecialWord(k, "-");
                if (TextUtils.isEmpty(kk)) {
                    continue;
                }
                if (isAraby) {
                    kk = BaseUtils.formatToArabicNumber(kk);
                }
                if (kk.equals(key)) {
                    return v;
                }
                if (partial == null && kk.contains(key)) {
                    partial = v;
                }
            }
        } catch (Exception e) {
        }
        return partial;
    }

    @Override
    public void setPackageName(String name) {
        packageName = name;
    }

    @Override
    public boolean hasLiveApp() {
        return BaseUtils.checkPackageInstalled(context, packageName);
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public void setApiPackageName(String name) {
    }
    /**
     * Sets context before initialize so the background refresh can reach the cache dir and the
     * package manager.
     */
    public MetvLive(Context context) {
        this.context = context;
        initialize();
    }
    /**
     * Runs on the thread from liveDataUpdate. It returns early when packageName is not installed,
     * so nothing is fetched for an absent app.
     */
    private void asyncExecute() {
        if (BaseUtils.checkPackageInstalled(context, packageName) == false) {
            return;
        }
        String cacheDir = context.getCacheDir().getAbsolutePath() + File.separator;
        try {
            String fileName = cacheDir + channelInfoFileName;
            // Loads the cached version if the file exists. A parse failure leaves configVersion
            // unchanged, and the download still runs.
            if (BaseUtils.checkFileIsExist(fileName)) {
                String fileCont = readFileToString(fileName);
                JSONObject jo = new JSONObject(fileCont);
                configVersion = jo.getLong("version");
            }

            MyLog.d(tag, "got remote configure version:" + configVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            URLConnection conn = null;
            InputStream is = null;
            BufferedReader br = null;
            StringBuilder sb = null;

            URL url = null;
            url = new URL(channelInfoUrl);
            conn = url.openConnection();
            // Only the connect phase gets a timeout; reads keep URLConnection's default of no
            // timeout.
            conn.setConnectTimeout(10000);
            is = conn.getInputStream();
            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            sb = new StringBuilder();
            String line = null;
            while ((line = br.readLine()) != null) {
                // Lines are rejoined with a newline so the saved text keeps the downloaded line
                // structure.
                sb.append(line + "\n");
            }
            String fileCont = sb.toString();
            br.close();
            is.close();
            JSONObject jo = new JSONObject(fileCont);
            long remoteConfigVersion = jo.getLong("version");
            MyLog.d(tag, "got remote configure version:" + remoteConfigVersion);
            // An equal or lower remote version leaves the cache untouched: with cached 7 and
            // remote 7, nothing is written.
            if (remoteConfigVersion <= configVersion) {
                return;
            }
            //delete files
            BaseUtils.deleteFile(cacheDir + channelInfoFileName);
            Thread.sleep(100L);
            // Writes the whole downloaded text, version included, under the name search reads. The
            // old file is deleted first, followed by a 100 ms pause.
            BaseUtils.writefile(cacheDir + channelInfoFileName, fileCont);
            return;
        } catch (Exception e) {
            // Network, parse and write failures are only logged here.
            MyLog.d(tag, "getRemoteConfUrl error!");
        }
    }

    /**
     * Returns the file's lines joined with no separator, or whatever was read before an
     * IOException, which is "" if the file could not be opened. Dropping line breaks is harmless
     * for the JSON parsing its callers do.
     */
    private String readFileToString(String filePath) {
        String content = "";
        BufferedReader br = null;
        FileInputStream fis = null;
        InputStreamReader isr = null;
        try {
            fis = new FileInputStream(filePath);
            isr = new InputStreamReader(fis, "UTF-8");
            br = new BufferedReader(isr);
            String line = null;
            while ((line = br.readLine()) != null) {
                content += line;
            }
            br.close();
            fis.close();
            isr.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return content;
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
