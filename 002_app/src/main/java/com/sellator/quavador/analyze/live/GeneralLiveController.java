/*
 * Handles voice commands for a generic live-TV app: it sends D-pad presses to step channels,
 * launches the app by package name, and turns a spoken channel name into a channel number by
 * searching a JSON channel list cached in the app's cache directory. updateLiveData supplies the
 * LiveDataInfo whose dataFile names that cache file and whose dataUrl and dataVersion drive
 * fetchRemoteConfig. fetchRemoteConfig runs on a delayed background thread started by
 * setAutoSwitch. handleVoiceText tries fixed phrases first, then the chain matchChannel,
 * findChannelNumber and readFileText, and finally a bare spoken number. The localDataLoaded flag,
 * shared with that thread, decides whether another fetch is started.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;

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

import org.json.JSONArray;
import org.json.JSONObject;

public class GeneralLiveController extends BaseLiveAnalyse {
    private Context context;
    private String TAG = "GeneralLive";
    /**
     * File name relative to the cache directory; it stays empty until updateLiveData receives
     * non-null info.
     */
    private String fileName = "";
    private String packageName = null;
    private LiveDataInfo liveDataInfo = null;
    /**
     * Set once a cached file is found or written; while it is true, setAutoSwitch(false) starts no
     * fetch. A failed read in readFileText clears it.
     */
    private boolean localDataLoaded = false;
    /**
     * setAutoSwitch(false) runs here while liveDataInfo is still null, so updateLiveData must be
     * called before the delayed thread wakes, or fetchRemoteConfig returns without fetching.
     */
    public GeneralLiveController(Context context) {
        this.context = context;
        initLiveData();
    }

    /**
     * Reads the file as UTF-8 and joins the lines without separators. This suits JSON, whose
     * tokens do not need newlines. On an IOException it returns whatever was read so far, usually
     * an empty string, and forces a background refetch through setAutoSwitch(true).
     */
    private String readFileText(String fileName)
    {
        BufferedReader reader;
        FileInputStream fis;
        InputStreamReader isr;
        String configs = "";
        reader = null;
        try
        {
            fis = new FileInputStream(fileName);
            isr = new InputStreamReader(fis,"UTF-8");
            reader = new BufferedReader(isr);


            String line;
            while ((line = reader.readLine()) != null)
            {
                configs += line;
            }
            reader.close();
            fis.close();
            isr.close();
        } catch (IOException e) {
            MyLog.d(TAG, "read live data file error!");
            localDataLoaded = false;
            setAutoSwitch(true);
        }
        finally
        {
            // Closes the reader again here so it is released even when an exception skipped the
            // closes above.
            if ( reader!= null)
            {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return configs;
    }

    /**
     * Returns the "num" of the first entry in the "channels" array whose name, with "-" removed
     * and lowercased, contains the query. It returns null for empty inputs, a numerals-only name,
     * no match, or any read or parse error, because the catch swallows everything.
     */
    private String findChannelNumber(String fileName, String name) {
        String res = null;
        boolean isNumberMode = false;
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(fileName)) {
            MyLog.d(TAG, "get channnel num, raw: " + name);
            String chineseNumber = BaseUtils.getChineseNumberString(name);
            String formatName = name;
            if (!TextUtils.isEmpty(chineseNumber)) {
                // 数字频道
                if (chineseNumber.length() == name.length()) { // 纯中文数字
                    return null;
                }
                // 名字中有数字
                formatName = BaseUtils.formatToArabicNumber(name);
                isNumberMode = true;
            }
            try {
                String configs = readFileText(fileName);
                JSONObject jsonObject = new JSONObject(configs);
                JSONArray json = jsonObject.getJSONArray("channels");
                for (int x = 0; x < json.length(); x++) {
                    JSONObject channelJson = json.getJSONObject(x);
                    // Only the channel side is lowercased here; matchChannel already passes a
                    // lowercased query, so any other caller must do the same.
                    String channelName = WordsUtils.deleteSpecialWord(channelJson.getString("name"), "-");
                    if (!TextUtils.isEmpty(channelName)) {
                        if (isNumberMode) {
                            channelName = BaseUtils.formatToArabicNumber(channelName);
                        }
                        // A plain substring test, so the first hit in file order wins. If "cctv13"
                        // were listed before "cctv1", the query "cctv1" would return cctv13's
                        // number.
                        if (channelName.toLowerCase().contains(formatName)) {
                            res = channelJson.getString("num");
                            return res;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return res;
    }

    public void nextChannel() {
        MyLog.i(TAG, "nextChannel Default");
        WordsUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_DPAD_DOWN);
    }

    /**
     * Hands the number to LiveUtils.checkDefaultInputMethod and reports success whatever that call
     * does.
     */
    public boolean openByChannelNumber(String code) {
        MyLog.i(TAG, "openByChannelNumber Default " + code);
        LiveUtils.checkDefaultInputMethod(context, code);
        return true;
    }
    public void preChannel() {
        MyLog.i(TAG, "preChannel Default");
        WordsUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_DPAD_UP);
    }

    @Override
    public long getTimeout() {
        return 3000;
    }

    @Override
    public void setAutoSwitch(boolean force) {
        if (localDataLoaded && !force) {
            return;
        }
        try {
            Thread dataLoadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000 * BaseUtils.getRamValue(5));
                        fetchRemoteConfig();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            dataLoadThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void openDefaultLive() {
        MyLog.i(TAG, "openLive Default");
        try {
            // getLaunchIntentForPackage returns null for a package with no launch activity; the
            // resulting exception is swallowed, so the call then does nothing.
            if (!TextUtils.isEmpty(packageName)) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-Activity
                // context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                context.startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public boolean handleVoiceText(String top, String text) {
        MyLog.d(TAG, "top:" + top + ", " + text);
        // Checks run in a fixed order and return true when the text is consumed. Download and
        // install requests are claimed without any action. Then come the watch-live command, next,
        // previous, name lookup, and the bare-number fallback. Earlier checks win: text containing
        // "下一个" steps to the next channel before any lookup is tried.
        if (!TextUtils.isEmpty(text)) {
            boolean isProcessed = false;
            if (text.contains("下载") || text.contains("安装")) {
                return true;
            }
            if (LiveUtils.isWatchLiveCommand(text)) {
                openDefaultLive();
                return true;
            }
            if (text.contains("下一个") || text.contains("下一台") || text.contains("后一个") || text.contains("后一台")) {
                nextChannel();
                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                return true;
            }
            if (text.contains("上一个") || text.contains("上一台") || text.contains("前一个") || text.contains("前一台")) {
                preChannel();
                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                return true;
            }
            String channelNumber = matchChannel(text);
            MyLog.d(TAG, "got :" + channelNumber);
            if (!TextUtils.isEmpty(channelNumber)) {
                openByChannelNumber(channelNumber);
                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                isProcessed = true;
            } else {
                // auto
                String chineseNum = BaseUtils.getChineseNumberString(text);
                if (!TextUtils.isEmpty(chineseNum)) {
                    if (LiveUtils.isInfoQuery(text)) {
                        return false;
                    }
                    // The string concatenation turns chineseToNumber's result into the decimal
                    // text that openByChannelNumber expects.
                    String chineseNumLongStr = BaseUtils.chineseToNumber(chineseNum) + "";
                    openByChannelNumber(chineseNumLongStr);
                    WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                    isProcessed = true;
                }
            }
            return isProcessed;
        }

        return false;
    }

    @Override
    public void onChannelChanged(String top) {

    }

    @Override
    public void updateLiveData(LiveDataInfo liveDataInfo) {
        this.liveDataInfo = liveDataInfo;
        // With null info the previous fileName is kept while liveDataInfo becomes null, which
        // makes fetchRemoteConfig return early.
        if (liveDataInfo != null) {
            fileName = liveDataInfo.dataFile;
        }
    }

    /**
     * Downloads the channel list only when liveDataInfo.dataVersion is higher than the "version"
     * in the cached file. The file is rewritten only if the downloaded "appid" matches packageName
     * and its version is newer than the cache.
     */
    private void fetchRemoteConfig() {
        if (!BaseUtils.checkPackageInstalled(context, packageName) || liveDataInfo == null) {
            return;
        }
        String path = context.getCacheDir().getAbsolutePath() + File.separator;
        InputStream is = null;
        BufferedReader reader = null;
        long oldVersion = 0;
        long newVersion = 0;
        try {
            String localFile = path + fileName;
            // A cached file sets localDataLoaded even if it fails to parse; a parse failure leaves
            // oldVersion at 0, so the download still happens. For example, cached version 3 with
            // dataVersion 3 stops below, while dataVersion 4 downloads.
            if (BaseUtils.checkFileIsExist(localFile)) {
                localDataLoaded = true;
                String localFileContent = readFileText(localFile);
                JSONObject jsonObject = new JSONObject(localFileContent);
                oldVersion = jsonObject.getLong("version");
            }
            MyLog.d(TAG, "got remote configure version:" + oldVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (oldVersion >= liveDataInfo.dataVersion) {
            MyLog.d(TAG, "live data is up to date");
            return;
        }

        try {
            String confUrl = liveDataInfo.dataUrl;
            URL url = new URL(confUrl);
            URLConnection conn = url.openConnection();
            // Only the connect timeout is set; reads use the connection's default timeout.
            conn.setConnectTimeout(10000);
            is = conn.getInputStream();
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Unlike readFileText, this keeps the newlines, so the cached file keeps its line
                // layout.
                builder.append(line + "\n");
            }
            String config = builder.toString();
            reader.close();
            is.close();
            JSONObject jsonObject = new JSONObject(config);
            newVersion = jsonObject.getLong("version");
            String id = jsonObject.getString("appid");
            // A configuration whose appid names a different package is never cached under this
            // controller's file name.
            if (!id.equals(packageName)) {
                MyLog.d(TAG, "appid not match, ignore update");
                return;
            }
            MyLog.d(TAG, "got remote configure version:" + newVersion);
            // 比较版本
            if (newVersion > oldVersion) {
                BaseUtils.deleteFile(path + fileName);
                // Waiting for deleting
                Thread.sleep(1000L);
                BaseUtils.writefile(path + fileName, config);
                localDataLoaded = true;
            }
        } catch (Exception e) {
            MyLog.d(TAG, "getRemoteConfUrl error!");
        }
    }

    private void initLiveData() {
        setAutoSwitch(false);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    /**
     * Normalises the utterance before the lookup. It strips request words such as "我想看", "打开" and
     * "频道", then "台", then "套", and maps "央视" to "中央". For example, "我想看央视五套" is reduced to "中央五"
     * before the CCTV step below.
     */
    private String matchChannel(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        String dataFile = fileName;
        String filePath = context.getCacheDir().getAbsolutePath() + File.separator;
        String channelName = name;
        channelName = WordsUtils.deleteSpecialWord(channelName, "我想看");
        channelName = WordsUtils.deleteSpecialWord(channelName, "我要看");
        channelName = WordsUtils.deleteSpecialWord(channelName, "频道");
        channelName = WordsUtils.deleteSpecialWord(channelName, "跳转到");
        channelName = WordsUtils.deleteSpecialWord(channelName, "打开");
        channelName = WordsUtils.deleteSpecialWord(channelName, "切换到");
        channelName = WordsUtils.deleteSpecialWord(channelName, "电视台");
        // 台州
        if (channelName.contains("烟台") || channelName.contains("台州") || channelName.contains("台山")
                || channelName.contains("台北") || channelName.contains("港台") || channelName.contains("东台")) {
            if (channelName.contains("广东")) {
                channelName= WordsUtils.deleteSpecialWord(channelName, "台");
            }
        } else {
            channelName = WordsUtils.deleteSpecialWord(channelName, "台");
        }
        channelName= WordsUtils.replaceSpecialWord(channelName, "央视", "中央");
        channelName= WordsUtils.deleteSpecialWord(channelName, "套");
        // "中央" followed by a numeral becomes "CCTV" plus the converted number. Without a numeral,
        // "中央" is dropped so the remaining words match on their own.
        if (channelName.contains("中央")) {
            String chineseNum = BaseUtils.getChineseNumberString(channelName);
            if (!TextUtils.isEmpty(chineseNum)) {
                channelName= WordsUtils.replaceSpecialWord(channelName, "中央", "CCTV");
                channelName= WordsUtils.replaceSpecialWord(channelName, chineseNum, BaseUtils.chineseToNumber(chineseNum) + "");
            } else {
                channelName= WordsUtils.deleteSpecialWord(channelName, "中央");
            }
        }

        channelName = LiveUtils.toChannelCode(channelName);
        String r = null;
        try {
            // Lowercased here because findChannelNumber lowercases only the channel names from the
            // file.
            r = findChannelNumber(filePath + dataFile, channelName.toLowerCase());
        } catch (Exception e) {
        }
        return r;
    }
}
