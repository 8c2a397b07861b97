/*
 * Handles voice commands for a second live-TV app with the same flow as the other controller: an
 * install request, an open-app command, next/previous phrases, then channel lookup. The
 * differences are that text is not lowercased up front, next/previous are sent as service intents
 * with fixed action names, and the channel list is a JSON file. A spoken name is normalised in
 * matchChannelFromSpeech, and findChannelNumber returns the channelNum of the first channel whose
 * name contains it. That number, or a spoken Chinese numeral converted to digits, is passed to
 * LiveChannelUtils.checkDefaultInputMethod rather than to an intent.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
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
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShenniaoLiveController extends BaseLiveAnalyse {
    private Context context;
    /**
     * Expected to hold a JSON array whose elements each have a "channels" array of objects with
     * "channelName" and "channelNum".
     */
    private final String channelInfoFileName = "mk_channel_info";
    private String logTag = "Shenniao";
    /**
     * setPackageName replaces this; it is the launch target and the package that the service
     * intents are sent to.
     */
    private String targetPackage = "com.system.tcl.gold.bird.tv";

    public ShenniaoLiveController(Context context) {
        this.context = context;
    }

    @Override
    public long getTimeout() {
        return 3000;
    }

    @Override
    public void setAutoSwitch(boolean active) {
    }

    @Override
    public boolean isAvailable() {
        return true;
    }


    @Override
    public boolean handleVoiceText(String topPackage, String text) {
        MyLog.d(logTag, "top:" + topPackage + ", " + text);
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        // Checked before everything else, so a download or install request that names the app only
        // calls installOpenLive, which just logs.
        if (text.contains("神鸟电视") && (text.contains("下载") || text.contains("安装"))) {
            installOpenLive();
            return true;
        } else if (LiveChannelUtils.isWatchLiveTvCommand(text)) {
            openDefaultLive();
            return true;
        } else if (text.contains("下一个") || text.contains("下一台") || text.contains("后一个") || text.contains("后一台")) {
            nextChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        } else if (text.contains("上一个") || text.contains("上一台") || text.contains("前一个") || text.contains("前一台")) {
            preChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        } else {
            // On success this is a channel number taken from the JSON, not a name.
            String channel = matchChannelFromSpeech(text);
            MyLog.d(logTag, "got :" + channel);
            if (TextUtils.isEmpty(channel)) {
                String numText = BaseUtils.getChineseNumberString(text);
                if (!TextUtils.isEmpty(numText)) {
                    if (LiveChannelUtils.isNonChannelQuery(text)) {
                        return false;
                    }
                    String changeText = String.valueOf(BaseUtils.chineseToNumber(numText));
                    // The spoken numeral, converted to digits, takes the same path as a number
                    // resolved from a name; true is returned without checking the result.
                    LiveChannelUtils.checkDefaultInputMethod(context, changeText);
                    WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                    return true;
                }
            } else {
                LiveChannelUtils.checkDefaultInputMethod(context, channel);
                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                return true;
            }
        }
        return false;
    }

    @Override
    public void openDefaultLive() {
        MyLog.i(logTag, "openLive Default");
        try {
            if (!TextUtils.isEmpty(targetPackage)) {
                Intent mIntent =
                        context.getPackageManager()
                                .getLaunchIntentForPackage(targetPackage);
                // Unlike the other controller, this launch clears activities above the target with
                // CLEAR_TOP instead of using BROUGHT_TO_FRONT.
                mIntent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mIntent);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onChannelChanged(String topPackage) {

    }

    @Override
    public void updateLiveData(LiveDataInfo liveDataInfo) {

    }

    @Override
    public void setPackageName(String tarPackageName) {
        this.targetPackage = tarPackageName;
    }

    public void nextChannel() {
        MyLog.i(logTag, "nextChannel Default");
        try {
            Bundle bundle = new Bundle();
            bundle.putString("from", "Brightvox");
            // The action names are fixed rather than derived from targetPackage, but setPackage
            // still sends them only to targetPackage.
            sendServiceIntent(context, "com.qy.kktv.action.CALL_CHANNEL_NEXT", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void preChannel() {
        MyLog.i(logTag, "preChannel Default");
        try {
            Bundle bundle = new Bundle();
            bundle.putString("from", "Brightvox");
            sendServiceIntent(context, "com.qy.kktv.action.CALL_CHANNEL_PRE", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void installOpenLive() {
        MyLog.i(logTag, "install openLive");
    }

    private String matchChannelFromSpeech(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        String channelInfoPath = context.getCacheDir().getAbsolutePath() + File.separator + channelInfoFileName;
        // 精简 text
        text = WordsUtils.deleteSpecialWord(text, "我想看");
        text = WordsUtils.deleteSpecialWord(text, "我要看");
        text = WordsUtils.deleteSpecialWord(text, "频道");
        text = WordsUtils.deleteSpecialWord(text, "跳转到");
        text = WordsUtils.deleteSpecialWord(text, "打开");
        text = WordsUtils.deleteSpecialWord(text, "切换到");
        text = WordsUtils.deleteSpecialWord(text, "电视台");

        if (text.contains("烟台") || text.contains("台州") || text.contains("台山") || text.contains("台北") || text.contains("港台") || text.contains("东台")) {
            if (text.contains("广东")) {
                text = WordsUtils.deleteSpecialWord(text, "台");
            }
        } else {
            text = WordsUtils.deleteSpecialWord(text, "台");
        }
        String target = text;
        target = WordsUtils.replaceSpecialWord(target, "央视", "中央");
        target = WordsUtils.deleteSpecialWord(target, "套");
        if (target.contains("中央")) {
            String cnNumText = BaseUtils.getChineseNumberString(target);
            if (!TextUtils.isEmpty(cnNumText)) {
                target = WordsUtils.replaceSpecialWord(target, "中央", "CCTV");
                target = WordsUtils.replaceSpecialWord(target, cnNumText, String.valueOf(BaseUtils.chineseToNumber(cnNumText)));
            } else {
                target = WordsUtils.deleteSpecialWord(target, "中央");
            }
        }
        target = LiveChannelUtils.normalizeChannelName(target);
        String channelId;
        try {
            channelId = findChannelNumber(channelInfoPath, target.toLowerCase());
        } catch (Exception e) {
            channelId = null;
        }
        return channelId;
    }

    /**
     * Joins lines with no separator, which JSON parsing accepts because newlines between tokens
     * are only whitespace. If the file can't be opened, the result is "", and parsing that in
     * findChannelNumber throws.
     */
    private String readFileContent(String filePath) {
        String content = "";
        BufferedReader reader = null;
        FileInputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        try {
            inputStream = new FileInputStream(filePath);
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            reader = new BufferedReader(inputStreamReader);
            String line;
            while ((line = reader.readLine()) != null) {
                content += line;
            }
            // The finally block also closes reader on the error path; closing a BufferedReader
            // closes the streams it wraps.
            reader.close();
            inputStream.close();
            inputStreamReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return content;
    }

    // 支持带指定包名的service Intent
    private boolean sendServiceIntent(Context context, String action, Bundle bundle) {
        // On API 26 and later, startForegroundService is used because apps in the background can't
        // start services with startService there. A failure only returns false; unlike the
        // activity path in the other controller, nothing is removed.
        try {
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction(action);
            intent.putExtras(bundle);
            if (Build.VERSION.SDK_INT >= 26) {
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

    private String findChannelNumber(String filePath, String channelName) {
        if (!TextUtils.isEmpty(channelName) && !TextUtils.isEmpty(filePath)) {
            MyLog.d(logTag, "get channnel id, raw: " + channelName);
            // As in the other controller, a name made only of a Chinese number returns null, so
            // handleVoiceText falls back to the number path.
            String numText = BaseUtils.getChineseNumberString(channelName);
            boolean isCn = false;
            if (!TextUtils.isEmpty(numText)) {
                if (numText.length() == channelName.length()) {
                    return null;
                }
                channelName = BaseUtils.formatToArabicNumber(channelName);
                isCn = true;
            }
            try {
                // If reading or parsing fails, control reaches the empty outer catch and the
                // method returns null.
                String layoutInformation = readFileContent(filePath);
                JSONArray jsonArray = new JSONArray(layoutInformation);
                for (int i = 0; i < jsonArray.length(); i++) {
                    String localTemp;
                    try {
                        // A group with missing or malformed fields throws a JSONException that
                        // skips only that group; the scan continues with the next one.
                        JSONArray channelArray = jsonArray.getJSONObject(i).getJSONArray("channels");

                        for (int j = 0; j < channelArray.length(); j++) {
                            JSONObject channelInfo = channelArray.getJSONObject(j);
                            localTemp = channelInfo.getString("channelName");
                            // Hyphens are always removed from stored names here, so "CCTV-5"
                            // becomes "CCTV5" and contains the spoken "cctv5" once lowercased.
                            localTemp = WordsUtils.deleteSpecialWord(localTemp, "-");

                            if (!TextUtils.isEmpty(localTemp)) {
                                if (isCn) {
                                    localTemp = BaseUtils.formatToArabicNumber(localTemp);
                                }
                                if (localTemp.toLowerCase().contains(channelName)) {
                                    // getInt throws if channelNum is missing or not numeric; the
                                    // inner catch then skips the rest of that group.
                                    return String.valueOf(channelInfo.getInt("channelNum"));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
            }
        }
        return null;
    }
}
