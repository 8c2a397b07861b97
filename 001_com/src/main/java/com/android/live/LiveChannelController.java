/*
 * Turns recognised voice text into commands for a live-TV player app and sends each command to
 * that app as an intent. handleVoiceCommand matches the text in a fixed order: install wording,
 * open wording, next and previous channel, then a channel-name search, and finally a spoken
 * channel number. The name search cleans the text in resolveChannelName, then scans a cached JSON
 * channel list in findChannelId. Player commands go through startPlayerService to the package held
 * in packageName, which setPackageName can replace. Commands that change channels also ask the
 * speech service to play a "changing" prompt.
 */
package com.android.live;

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

public class LiveChannelController extends LiveChannelBase {
    private Context context;
    private String TAG = "XiaojingLive";

    /**
     * Name of the channel list read from the context's cache directory; nothing here writes it, so
     * a missing file makes every name lookup return null.
     */
    private final String CHANNEL_FILE = "dsj_channel_v10.json";

    private String packageName = "com.xiaojing.tv";

    public LiveChannelController(Context context) {
        this.context = context;
    }

    /**
     * Returns the stored "name" of the first channel, across all groups in file order, whose name
     * contains the query. Dashes are removed and the name is lowercased before the comparison.
     * Returns null on empty input, on an unreadable or unparsable file, or when nothing matches.
     */
    private String findChannelId(String channelFile, String channelName) {
        if (TextUtils.isEmpty(channelName) || TextUtils.isEmpty(channelFile)) {
            return null;
        }
        MyLog.d(TAG, "get channnel id, raw: " + channelName);
        String findChannel = channelName;
        boolean isChineseNumber = false;
        String num = BaseUtils.getChineseNumberString(channelName);
        if (!TextUtils.isEmpty(num)) {
            // A query that is only a Chinese number is left unmatched, so handleVoiceCommand
            // treats it as a channel number rather than a name.
            if (num.length() == channelName.length()) {
                return null;
            }
            isChineseNumber = true;
            // When the query has a Chinese number, both the query and each candidate name are
            // converted to Arabic digits, so the two spellings still compare equal.
            findChannel = BaseUtils.formatToArabicNumber(channelName);
        }
        try {
            String data = readFile(channelFile);
            JSONArray ja = new JSONArray(data);
            for (int i = 0; i < ja.length(); i++) {
                JSONObject js = null;
                // A malformed group is logged and skipped, so one bad entry does not stop the scan
                // of later groups.
                try {
                    js = ja.getJSONObject(i);
                    JSONArray channels = js.getJSONArray("channels");
                    for (int j = 0; j < channels.length(); j++) {
                        JSONObject channel = channels.getJSONObject(j);
                        String name = channel.getString("name");
                        name = WordsUtils.deleteSpecialWord(name, "-");
                        if (TextUtils.isEmpty(name)) {
                            continue;
                        }
                        if (isChineseNumber) {
                            name = BaseUtils.formatToArabicNumber(name);
                        }
                        if (name.toLowerCase().contains(findChannel)) {
                            // Returns the raw name from the file, not the dash-stripped or
                            // converted form that matched.
                            return channel.getString("name");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
        }
        return null;
    }


    /**
     * Only logs the request. handleVoiceCommand still reports install wording as handled.
     */
    private void installOpenLive() {
        MyLog.i(TAG, "install openLive");
    }

    @Override
    public long getWaitTime() {
        return 3000;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void openLive() {
        MyLog.i(TAG, "openLive Default");
        // getLaunchIntentForPackage returns null when the package has no launcher entry, and the
        // resulting exception is caught silently.
        try {if(!TextUtils.isEmpty(packageName)) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                // NEW_TASK is needed because the context may not be an activity. CLEAR_TOP returns
                // to an existing instance of the target activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void preChannel() {
        MyLog.i(TAG, "preChannel Default");
        try {
            Bundle bundle = new Bundle();
            bundle.putString("from", "ExampleVendor");
            startPlayerService(context, "com.dianshijia.newlive.player.PreChannel",bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEnableChanged(boolean isEnable) {

    }

    @Override
    public void setPackageName(String pak) {
        packageName = pak;
    }

    @Override
    public boolean handleVoiceCommand(String topPackage, String asrText) {
        MyLog.d(TAG, "top:" + topPackage + ", " + asrText);
        if (TextUtils.isEmpty(asrText)) {
            return false;
        }

        // Install wording is tested before open wording. Without this order, text that names the
        // app and also says "download" or "install" would open it.
        if (asrText.contains("小鲸电视") && (asrText.contains("下载") || asrText.contains("安装"))) {
            installOpenLive();
            return true;
        } else if ((asrText.contains("打开小鲸电视") || LiveUtils.isLiveCommand(asrText))) {
            openLive();
            return true;
        } else if (asrText.contains("下一个") || asrText.contains("下一台") ||
                asrText.contains("后一个") || asrText.contains("后一台")) {
            nextChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        } else if (asrText.contains("上一个") || asrText.contains("上一台") ||
                asrText.contains("前一个") || asrText.contains("前一台")) {
            preChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        } else {
            // 直接搜索频道名
            String channel = resolveChannelName(asrText);
            MyLog.d(TAG, "got :" + channel);
            if (TextUtils.isEmpty(channel)) {
                // Channel-number fallback, used only when no channel name matched. Text containing
                // a Chinese number is converted to digits and sent as a channel number, unless
                // LiveUtils classes it as a query about live TV.
                String num = BaseUtils.getChineseNumberString(asrText);
                if (!TextUtils.isEmpty(num)) {
                    boolean isQuery = LiveUtils.isLiveQuery(asrText);
                    if (isQuery) {
                        return false;
                    }
                    int n = BaseUtils.chineseToNumber(num);
                    String numstr = String.valueOf(n);
                    changeChannel(context, numstr);
                    WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                    return true;
                }
                return false;
            } else {
                playChannelName(context, channel);
                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                return true;
            }
        }
    }

    /**
     * Asks the player to tune to a channel by name. Returns whether the intent was dispatched, not
     * whether the channel played.
     */
    private boolean playChannelName(Context context, String name) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("channel_name", name);
            bundle.putString("from", "ExampleVendor");
            return startPlayerService(context, "com.dianshijia.newlive.player.PlayChannelName", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private String resolveChannelName(String asr) {
        if (TextUtils.isEmpty(asr)) {
            return null;
        }
        String cache = context.getCacheDir().getAbsolutePath() + File.separator;

        String channelFile = cache + CHANNEL_FILE;

        String channel = asr;
        channel = WordsUtils.deleteSpecialWord(channel, "我想看");
        channel = WordsUtils.deleteSpecialWord(channel, "我要看");
        // Deletions run in this order. Multi-character words such as 电视台 must go before the single
        // 台 below, or they would be only partly removed.
        channel = WordsUtils.deleteSpecialWord(channel, "频道");
        channel = WordsUtils.deleteSpecialWord(channel, "跳转到");
        channel = WordsUtils.deleteSpecialWord(channel, "打开");
        channel = WordsUtils.deleteSpecialWord(channel, "切换到");
        channel = WordsUtils.deleteSpecialWord(channel, "电视台");

        // keep "台" when it is part of a place name, unless the text also names 广东
        if (channel.contains("烟台") || channel.contains("台州") || channel.contains("台山") || channel.contains("台北") ||
                channel.contains("港台") || channel.contains("东台")) {
            if (channel.contains("广东")) {
                channel = WordsUtils.deleteSpecialWord(channel, "台");
            }
        } else {
            channel = WordsUtils.deleteSpecialWord(channel, "台");
        }
        channel = WordsUtils.replaceSpecialWord(channel, "央视", "中央");
        channel = WordsUtils.deleteSpecialWord(channel, "套");
        // 中央 followed by a number becomes a numbered CCTV name. With no number, 中央 is dropped and
        // the rest of the text is searched as an ordinary name.
        if (channel.contains("中央")) {
            String num = BaseUtils.getChineseNumberString(channel);
            if (!TextUtils.isEmpty(num)) {
                channel = WordsUtils.replaceSpecialWord(channel, "中央", "CCTV");
                channel = WordsUtils.replaceSpecialWord(channel, num, String.valueOf(BaseUtils.chineseToNumber(num)));
            } else {
                channel = WordsUtils.deleteSpecialWord(channel, "中央");
            }
        }
        try {
            // The query is lowercased, and candidate names are lowercased for the comparison.
            return findChannelId(channelFile, channel.toLowerCase());
        } catch (Exception exception) {
        }
        return null;
    }

    @Override
    public boolean isAppInstalled() {
        return BaseUtils.checkPackageInstalled(context, packageName) ? true : false;
    }

    /**
     * Sends an intent aimed at packageName with the given action and extras. On Android O and
     * later it uses startForegroundService, which is allowed while the caller is in the
     * background. Returns true once the call returns without throwing.
     */
    private boolean startPlayerService(Context context, String action, Bundle bundle) {
        try {
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction(action);
            intent.putExtras(bundle);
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
     * The channel number travels as a decimal string under "channel_num", for example "5" for 五.
     */
    private boolean changeChannel(Context context, String channel) {
        try {
            MyLog.d(TAG, "channel " + channel);
            Bundle bundle = new Bundle();
            bundle.putString("channel_num", channel);
            bundle.putString("from", "ExampleVendor");
            return startPlayerService(context, "com.dianshijia.newlive.player.ChangeChannel", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void nextChannel() {
        MyLog.i(TAG, "nextChannel Default");
        try {
            Bundle bundle = new Bundle();
            bundle.putString("from", "ExampleVendor");

            startPlayerService(context, "com.dianshijia.newlive.player.NextChannel", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole file as UTF-8 and joins lines without separators, which a JSON parser
     * accepts. On an IO error it returns what was read so far, often an empty string, which the
     * JSON parse in findChannelId then rejects.
     */
    private String readFile(String filePath) {
        String content = "";
        BufferedReader bufferedReader = null;
        FileInputStream fis = null;
        InputStreamReader isr = null;
        try {
            fis = new FileInputStream(filePath);
            isr = new InputStreamReader(fis, "UTF-8");
            bufferedReader = new BufferedReader(isr);
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                content += line;
            }
            bufferedReader.close();
            fis.close();
            isr.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return content;
    }

    @Override
    public boolean canHandle(String asr) {
        return true;
    }

    @Override
    public void onLiveChanged(String live) {

    }

    @Override
    public void onDataUpdated(LiveDataInfo event) {

    }

}
