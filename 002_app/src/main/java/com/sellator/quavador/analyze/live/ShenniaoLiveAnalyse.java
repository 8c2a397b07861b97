/*
 * Turns recognised voice text into commands for an external live-TV app. handleVoiceText tries, in
 * order: an install request (only logged), a watch-live command (launches the app), next or
 * previous channel (service intents to packageName), and otherwise a channel lookup. For the
 * lookup, resolveChannelNumber normalises the text and findChannelId searches a JSON channel list
 * in the cache directory. A found or spoken number goes to LiveUtils.checkDefaultInputMethod, and
 * a "changing" audio cue is played.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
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
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShenniaoLiveAnalyse extends BaseLiveAnalyse {
    private Context context;
    private String logTag = "Shenniao";
    private final String channelInfoFileName = "mk_channel_info";
    /**
     * Both the launch intent and the channel service intents target this package; setPackageName
     * replaces it.
     */
    private String packageName = "com.system.tcl.gold.bird.tv";

    public ShenniaoLiveAnalyse(Context context) {
        this.context = context;
    }

    /**
     * Lines are joined with no separator. On an IOException the text read so far is returned,
     * possibly empty; an empty result makes the JSONArray parse in findChannelId throw, and
     * findChannelId then returns null.
     */
    private String readFileToString(String filePath) {
        String fileContent = "";
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            fis = new FileInputStream(filePath);
            isr = new InputStreamReader(fis, "UTF-8");
            br = new BufferedReader(isr);
            String line = "";
            while ((line = br.readLine()) != null) {
                fileContent += line;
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
        return fileContent;
    }

    /**
     * From Android 8 (API 26) on, background apps cannot use startService, so
     * startForegroundService is used there. Returns false if the start throws, but the channel
     * methods ignore the result.
     */
    private boolean startChannelService(Context context, String action, Bundle bundle) {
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
     * Expects an array of groups, each holding a "channels" array of objects with "channelName"
     * and "channelNum". It returns the channelNum of the first channel, in file order, whose
     * processed name contains channelCode. A group missing these keys is skipped by the inner
     * catch; a missing or unparsable file yields null.
     */
    private String findChannelId(String channelInfoFilePath, String channelCode) {
        if (TextUtils.isEmpty(channelCode) || TextUtils.isEmpty(channelInfoFilePath)) return null;
        MyLog.d(logTag, "get channnel id, raw: " + channelCode);
        String chineseChannelCode = "";
        boolean hasChineseNumber = false;
        chineseChannelCode = BaseUtils.getChineseNumberString(channelCode);
        if (!TextUtils.isEmpty(chineseChannelCode)) {
            hasChineseNumber = true;
            // If the Chinese number string is as long as the whole code, the code is a bare
            // number, so null is returned and handleVoiceText falls back to its numeric path.
            if (chineseChannelCode.length() == channelCode.length()) {
                return null;
            }
            channelCode = BaseUtils.formatToArabicNumber(channelCode);
        }
        try {
            String channelInfo = readFileToString(channelInfoFilePath);
            JSONArray jsonArray = new JSONArray(channelInfo);
            for (int i = 0; i < jsonArray.length(); ++i) {
                try {
                    JSONObject joTmp = jsonArray.getJSONObject(i);
                    JSONArray jsonSubArray = joTmp.getJSONArray("channels");
                    for (int j = 0; j < jsonSubArray.length(); ++j) {
                        JSONObject joSub = jsonSubArray.getJSONObject(j);
                        String subChannelName = joSub.getString("channelName");
                        subChannelName = WordsUtils.deleteSpecialWord(subChannelName, "-");
                        if (!TextUtils.isEmpty(subChannelName)) {
                            if (hasChineseNumber) {
                                subChannelName = BaseUtils.formatToArabicNumber(subChannelName);
                            }
                            // Each name has "-" deleted and is lowercased before the test. For
                            // example, if deleteSpecialWord turns "CCTV-5" into "CCTV5", a code of
                            // "cctv5" matches.
                            if (subChannelName.toLowerCase().contains(channelCode)) {
                                return String.valueOf(joSub.getInt("channelNum"));
                            }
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

    private void logInstallOpenLive() {
        MyLog.i(logTag, "install openLive");
    }

    private String resolveChannelNumber(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        String channelInfoFilePath = context.getCacheDir().getAbsolutePath() + File.separator + channelInfoFileName;
        // Strips request verbs and the words for channel and station, so mostly the channel's own
        // name remains.
        content = WordsUtils.deleteSpecialWord(content, "我想看");
        content = WordsUtils.deleteSpecialWord(content, "我要看");
        content = WordsUtils.deleteSpecialWord(content, "频道");
        content = WordsUtils.deleteSpecialWord(content, "跳转到");
        content = WordsUtils.deleteSpecialWord(content, "打开");
        content = WordsUtils.deleteSpecialWord(content, "切换到");
        content = WordsUtils.deleteSpecialWord(content, "电视台");
        // A lone "台" is dropped unless the text contains one of these place names that include it.
        // If "广东" is also present, the character is removed anyway.
        if (!content.contains("烟台") && !content.contains("台州") && !content.contains("台山") && !content.contains("台北")
                && !content.contains("港台") && !content.contains("东台")) {
            content = WordsUtils.deleteSpecialWord(content, "台");
        }
        else if (content.contains("广东")) {
            content = WordsUtils.deleteSpecialWord(content, "台");
        }
        // Unifies spoken forms of the central channels. "央视" becomes "中央" and "套" is removed. If
        // there is a Chinese numeral, "中央" becomes "CCTV" and the numeral becomes
        // chineseToNumber's digits: "央视五套" becomes "中央五", then "CCTV5" if that returns 5. Without
        // a numeral, "中央" is simply dropped.
        content = WordsUtils.replaceSpecialWord(content, "央视", "中央");
        content = WordsUtils.deleteSpecialWord(content, "套");
        if (content.contains("中央")) {
            String chineseNumber = "";
            chineseNumber = BaseUtils.getChineseNumberString(content);
            if (!TextUtils.isEmpty(chineseNumber)) {
                content = WordsUtils.replaceSpecialWord(content, "中央", "CCTV");
                int intValue = BaseUtils.chineseToNumber(chineseNumber);
                String numberText = String.valueOf(intValue);
                content = WordsUtils.replaceSpecialWord(content, chineseNumber, numberText);
            } else {
                content = WordsUtils.deleteSpecialWord(content, "中央");
            }
        }
        String channelCode = LiveUtils.toChannelCode(content);
        try {
            // Lowercasing matches the lowercased channel names; if toChannelCode returns null, the
            // exception here is caught and null is returned.
            return findChannelId(channelInfoFilePath, channelCode.toLowerCase());
        } catch (Exception e) {

        }
        return null;
    }

    @Override
    public long getTimeout() {
        return 3000;
    }

    /**
     * No-op; auto-switch, channel-change and live-data updates are ignored by this handler.
     */
    @Override
    public void setAutoSwitch(boolean isAutoSwitch) {

    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    /**
     * Install requests are checked before watch commands, and next/previous phrases before the
     * channel lookup, so those phrases never reach the file search.
     */
    @Override
    public boolean handleVoiceText(String top, String content) {
        MyLog.d(logTag, "top:" + top + ", " + content);
        if (TextUtils.isEmpty(content)) return false;
        // The request is only logged, yet it is still reported as handled.
        if (content.contains("神鸟电视") && (content.contains("下载") || content.contains("安装"))) {
            logInstallOpenLive();
            return true;
        }
        if (LiveUtils.isWatchLiveCommand(content)) {
            openDefaultLive();
            return true;
        }
        if (content.contains("下一个") || content.contains("下一台") || content.contains("后一个") || content.contains("后一台")) {
            nextChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        } else if (content.contains("上一个") || content.contains("上一台") || content.contains("前一个") || content.contains("前一台")) {
            preChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        } else {
            String channelNumber = resolveChannelNumber(content);
            MyLog.d(logTag, "got :" + channelNumber);
            // When no name matched, any Chinese numeral in the text is used as the channel number.
            // Info queries return false instead, so the caller can handle them elsewhere.
            if (TextUtils.isEmpty(channelNumber)) {
                String chineseChannelNumber = BaseUtils.getChineseNumberString(content);
                if (!TextUtils.isEmpty(chineseChannelNumber)) {
                    if (LiveUtils.isInfoQuery(content)) {
                        return false;
                    }
                    String arabicChannelNumber = String.valueOf(BaseUtils.chineseToNumber(chineseChannelNumber));
                    LiveUtils.checkDefaultInputMethod(context, arabicChannelNumber);
                    WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                    return true;
                } else {
                    return false;
                }
            } else {
                LiveUtils.checkDefaultInputMethod(context, channelNumber);
                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                return true;
            }
        }
    }

    /**
     * getLaunchIntentForPackage returns null when the package has no launch activity, and the
     * resulting exception is swallowed. NEW_TASK is needed because the context may not be an
     * activity.
     */
    @Override
    public void openDefaultLive() {
        MyLog.i(logTag, "openLive Default");
        try {
            if (!TextUtils.isEmpty(packageName)) {
                PackageManager packageManager = context.getPackageManager();
                Intent intent = packageManager.getLaunchIntentForPackage(packageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.startActivity(intent);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onChannelChanged(String channelInfo) {

    }

    @Override
    public void updateLiveData(LiveDataInfo info) {

    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Sends the action as an explicit service intent carrying a "from" extra; any failure is only
     * logged.
     */
    public void nextChannel() {
        MyLog.i(logTag, "nextChannel Default");
        try {
            Bundle bundle = new Bundle();
            bundle.putString("from", "Examplecorp");
            startChannelService(context, "com.qy.kktv.action.CALL_CHANNEL_NEXT", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void preChannel() {
        MyLog.i(logTag, "preChannel Default");
        try {
            Bundle bundle = new Bundle();
            bundle.putString("from", "Examplecorp");
            startChannelService(context, "com.qy.kktv.action.CALL_CHANNEL_PRE", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
