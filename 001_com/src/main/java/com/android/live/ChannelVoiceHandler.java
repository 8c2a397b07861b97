/*
 * Turns recognized voice text into live-TV actions for one target package: launching its app,
 * asking its service for the next or previous channel, or finding a channel number and handing it
 * to LiveUtils.checkDefaultInputMethod. handleVoiceText is the entry point and tries each kind of
 * command in a fixed order, stopping at the first that matches. Channel lookup cleans the spoken
 * text in resolveChannelNumber, then findChannelNumber matches it against a JSON channel list read
 * from a file in the app cache directory. The targetPackage set in the constructor or by
 * setTargetPackage is shared by openLive, isTargetInstalled and sendServiceAction.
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

/**
 * @ClassName ChannelVoiceHandler
 * @Description 频道语音控制处理器
 */
public class ChannelVoiceHandler extends LiveSource {
    /** 日志标签 */
    private String logTag = "Shenniao";
    /** 上下文 */
    private Context context;
    /** 目标包名 */
    private String targetPackage;

    /** 频道信息缓存文件名 */
    private final String cacheFileName = "mk_channel_info";

    /**
     * 构造函数
     * @param context 上下文
     */
    public ChannelVoiceHandler(Context context) {
        this.targetPackage = "com.system.tcl.gold.bird.tv";
        this.context = context;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    private void installApp() {
        MyLog.i(logTag, "install openLive");
    }

    @Override
    public void nextChannel() {
        MyLog.i(logTag, "nextChannel Default");
        try {
            Bundle extras = new Bundle();
            extras.putString("from", "Velmora");
            // The Bundle and action are delivered only to targetPackage's service by
            // sendServiceAction; its boolean result is not checked here.
            sendServiceAction(context, "com.qy.kktv.action.CALL_CHANNEL_NEXT", extras);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onChannelInfo(String channelInfo) {
    }

    @Override
    public void sendPreChannel() {
        MyLog.i(logTag, "preChannel Default");
        try {
            Bundle extras = new Bundle();
            extras.putString("from", "Velmora");
            sendServiceAction(context, "com.qy.kktv.action.CALL_CHANNEL_PRE", extras);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean acceptsText(String text) {
        return true;
    }

    @Override
    public void openLive() {
        MyLog.i(logTag, "openLive Default");
        try {
            // getLaunchIntentForPackage returns null when the package has no launcher entry, so
            // addFlags then throws and the empty catch makes openLive do nothing.
            if (!TextUtils.isEmpty(targetPackage)) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(targetPackage);
                // FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public long getTimeoutMillis() {
        return 3000L;
    }

    @Override
    public boolean isTargetInstalled() {
        if (BaseUtils.checkPackageInstalled(context, targetPackage)) {
            return true;
        }
        return false;
    }

    @Override
    public void onLiveState(boolean isPlaying) {
    }

    @Override
    public void setTargetPackage(String packageName) {
        this.targetPackage = packageName;
    }

    @Override
    public void onLiveDataChanged(LiveDataInfo info) {
    }

    @Override
    public boolean handleVoiceText(String packageName, String text) {
        // Checks run in a fixed order and the first match returns true, so an install request for
        // the app wins over a live command, and "next"/"previous" words win over channel-name
        // lookup.
        MyLog.d(logTag, "top:" + packageName + ", " + text);

        // 检查文本是否为空
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        // 安装应用命令
        if (text.contains("神鸟电视") && (text.contains("下载") || text.contains("安装"))) {
            installApp();
            return true;
        }

        // 打开TV命令
        if (LiveUtils.isLiveCommand(text)) {
            openLive();
            return true;
        }

        // 下一频道
        if (text.contains("下一个") || text.contains("下一台") || text.contains("后一个") || text.contains("后一台")) {
            nextChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }

        // 上一频道
        if (text.contains("上一个") || text.contains("上一台") || text.contains("前一个") || text.contains("前一台")) {
            sendPreChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }

        // 解析频道号
        String channelId = resolveChannelNumber(text);
        MyLog.d(logTag, "got :" + channelId);

        if (!TextUtils.isEmpty(channelId)) {
            LiveUtils.checkDefaultInputMethod(context, channelId);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }

        // 尝试从中文数字解析
        String chineseNum = BaseUtils.getChineseNumberString(text);
        if (!TextUtils.isEmpty(chineseNum)) {
            // A numeral inside a question about live content is declined rather than treated as a
            // channel number.
            if (LiveUtils.isLiveQuery(text)) {
                return false;
            }
            // The numeral string is converted to an int and passed on as its decimal text.
            int numValue = BaseUtils.chineseToNumber(chineseNum);
            channelId = String.valueOf(numValue);
            LiveUtils.checkDefaultInputMethod(context, channelId);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }

        return false;
    }

    /**
     * 发送服务Action
     */
    private boolean sendServiceAction(Context context, String action, Bundle extras) {
        try {
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction(action);
            intent.putExtras(extras);
            
            // From API 26 a background app must use startForegroundService, and the started
            // service is then expected to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 解析频道号
     */
    private String resolveChannelNumber(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }

        // The channel list is only read from this cache file here; if it is absent, readFileText
        // yields an empty string, JSON parsing fails and the lookup returns null.
        String cacheDir = context.getCacheDir().getAbsolutePath() + File.separator;
        String cacheFilePath = cacheDir + cacheFileName;
        String cleanedText = text;

        // 清理文本
        cleanedText = WordsUtils.deleteSpecialWord(cleanedText, "我想看");
        cleanedText = WordsUtils.deleteSpecialWord(cleanedText, "我要看");
        cleanedText = WordsUtils.deleteSpecialWord(cleanedText, "频道");
        cleanedText = WordsUtils.deleteSpecialWord(cleanedText, "跳转到");
        cleanedText = WordsUtils.deleteSpecialWord(cleanedText, "打开");
        cleanedText = WordsUtils.deleteSpecialWord(cleanedText, "切换到");
        cleanedText = WordsUtils.deleteSpecialWord(cleanedText, "电视台");
        
        // 保护地区名称，含广东时仍去掉"台"
        if (!cleanedText.contains("烟台") && !cleanedText.contains("台州") && !cleanedText.contains("台山")
                && !cleanedText.contains("台北") && !cleanedText.contains("港台") && !cleanedText.contains("东台")) {
            cleanedText = WordsUtils.deleteSpecialWord(cleanedText, "台");
        } else if (cleanedText.contains("广东")) {
            cleanedText = WordsUtils.deleteSpecialWord(cleanedText, "台");
        }

        cleanedText = WordsUtils.replaceSpecialWord(cleanedText, "央视", "中央");
        cleanedText = WordsUtils.deleteSpecialWord(cleanedText, "套");
        
        String result;
        // 处理中央频道
        if (cleanedText.contains("中央")) {
            String numPart = BaseUtils.getChineseNumberString(cleanedText);
            if (!TextUtils.isEmpty(numPart)) {
                int chineseNum = BaseUtils.chineseToNumber(numPart);
                cleanedText = WordsUtils.replaceSpecialWord(cleanedText, "中央", "CCTV");
                cleanedText = WordsUtils.replaceSpecialWord(cleanedText, numPart, String.valueOf(chineseNum));
            } else {
                cleanedText = WordsUtils.deleteSpecialWord(cleanedText, "中央");
            }
        }

        try {
            // The search text is lowercased to match the lowercased channel names in
            // findChannelNumber.
            result = findChannelNumber(cacheFilePath, cleanedText.toLowerCase());
        } catch (Exception e) {
            result = null;
        }

        return result;
    }

    /**
     * 查找频道号
     */
    private String findChannelNumber(String cacheFilePath, String searchText) {
        if (TextUtils.isEmpty(searchText) || TextUtils.isEmpty(cacheFilePath)) {
            return null;
        }

        MyLog.d(logTag, "get channnel id, raw: " + searchText);
        
        // 检查是否包含中文数字
        String chineseNum = BaseUtils.getChineseNumberString(searchText);
        String targetText;
        boolean isArabicMode = false;

        // Three cases: no numerals means plain matching; text that is only numerals returns null;
        // mixed text switches both sides to Arabic digits so "cctv五" and "CCTV5" compare alike.
        if (TextUtils.isEmpty(chineseNum)) {
            targetText = searchText;
        } else if (chineseNum.length() == searchText.length()) {
            return null;
        } else {
            // 替换阿拉伯数字
            String arabicText = BaseUtils.formatToArabicNumber(searchText);
            targetText = arabicText;
            isArabicMode = true;
        }

        try {
            String fileContent = readFileText(cacheFilePath);
            // Expected shape: an array of groups, each with a "channels" array of objects holding
            // "channelName" and "channelNum".
            JSONArray jsonArray = new JSONArray(fileContent);
            
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONArray channels = jsonArray.getJSONObject(i).getJSONArray("channels");
                    
                    for (int j = 0; j < channels.length(); j++) {
                        JSONObject channel = channels.getJSONObject(j);
                        String channelName = channel.getString("channelName");
                        // Dashes are dropped so a cached name like "CCTV-5" matches the spoken
                        // "cctv5".
                        channelName = WordsUtils.deleteSpecialWord(channelName, "-");
                        
                        if (!TextUtils.isEmpty(channelName)) {
                            if (isArabicMode) {
                                channelName = BaseUtils.formatToArabicNumber(channelName);
                            }

                            // Matching is by substring and the first hit in file order wins, so
                            // "cctv1" also matches a name like "CCTV-13" when that one comes
                            // first.
                            if (channelName.toLowerCase().contains(targetText)) {
                                int channelNum = channel.getInt("channelNum");
                                return String.valueOf(channelNum);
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

    /**
     * 读取文件内容
     */
    private String readFileText(String filePath) {
        BufferedReader reader = null;
        String content = "";

        try {
            FileInputStream fis = new FileInputStream(filePath);
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            reader = new BufferedReader(isr);

            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, which is enough for the JSON parse in
                // findChannelNumber.
                content += line;
            }

            reader.close();
            fis.close();
            isr.close();
        } catch (IOException e) {
            // On a read error the text read so far is returned, or an empty string if nothing was
            // read.
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return content;
    }
}
