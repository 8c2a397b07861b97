/*
 * Turns spoken Chinese commands into explicit activity intents for an external live-TV app named
 * by packageName, each intent carrying a "from" extra. handleVoiceText tries these checks in
 * order: an install request, a watch-live command, next and previous phrases, a channel-name
 * lookup, and finally a bare channel number. The name lookup normalizes the text in
 * resolveChannelId and reads an epgId from a JSON file placed directly under the cache directory.
 * Nothing in this class writes or refreshes that file, so name lookups return null until the file
 * exists.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;
import android.content.Intent;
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

public class XiaokuLiveHandler extends BaseLiveAnalyse {

    /**
     * The file is read directly under the cache directory with no package subfolder, so changing
     * packageName does not move it.
     */
    private final String channelInfoFile = "mk_channel_info";
    private Context context;
    private String packageName = "com.system.miui.cool.iptv";
    private String logTag = "Xiaoku";

    public XiaokuLiveHandler(Context context) {
        this.context = context;
    }

    /**
     * The reader joins lines with their breaks dropped; on an IOException it returns "" or partial
     * text, the JSON parse then fails, and the lookup finds no match.
     */
    private String readFile(String filePath) {

        String content = "";
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            String line = null;

            fis = new FileInputStream(filePath);
            // 指定读取文件的编码格式，要和写入的格式一致，以免出现中文乱码
            isr = new InputStreamReader(fis, "UTF-8");
            br = new BufferedReader(isr);
            while ((line = br.readLine()) != null) {
                content += line;
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (fis != null) {
                    fis.close();
                }
                if (isr != null) {
                    isr.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return content;
    }

    /**
     * Only activities of packageName can receive the action. A true result means startActivity did
     * not throw, not that the app acted on the request; when no activity matches, the thrown
     * exception is caught and false is returned.
     */
    private boolean sendIntentAction(Context context, String action, Bundle bundle) {
        boolean openResult = false;
        try {
            Intent mIntent = new Intent();
            mIntent.setPackage(packageName);
            mIntent.setAction(action);
            mIntent.putExtras(bundle);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(mIntent);
            openResult = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return openResult;
    }

    /**
     * Expects a top-level array of groups, each holding "channels" of {channelName, epgId}.
     * Returns the epgId of the first channel, in file order, whose name without "-" contains raw,
     * ignoring case.
     * Returns null otherwise.
     */
    private String findChannelEpgId(String filePath, String raw) {
        String epgId = null;

        if (TextUtils.isEmpty(raw) || TextUtils.isEmpty(filePath)) {
            return epgId;
        }

        MyLog.d(logTag, "get channnel id, raw: " + raw);

        String channelNumberStr = BaseUtils.getChineseNumberString(raw);

        boolean numberInChannel = !TextUtils.isEmpty(channelNumberStr);

        if (numberInChannel) {
            if (channelNumberStr.length() == raw.length()) {  // 频道全是数字
                // Returning null here hands number-only requests to the channel-number branch of
                // handleVoiceText.
                return null;
            } else {
                raw = BaseUtils.formatToArabicNumber(raw);
            }
        }

        try {
            String jsonStr = readFile(filePath);
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                // A JSONException in one group, such as a missing "channels" key, a channel
                // without "channelName", or a match without "epgId", abandons the rest of that
                // group and moves on to the next one.
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    JSONArray channelArray = jsonObject.getJSONArray("channels");
                    for (int j = 0; j < channelArray.length(); j++) {
                        JSONObject channel = channelArray.getJSONObject(j);
                        String channelName = channel.getString("channelName");
                        channelName = WordsUtils.deleteSpecialWord(channelName, "-");
                        if (TextUtils.isEmpty(channelName)) {
                            continue;
                        }

                        // A candidate gets the same number formatting as the query only when the
                        // query held number text.
                        if (numberInChannel) {
                            channelName = BaseUtils.formatToArabicNumber(channelName);
                        }

                        if (channelName.toLowerCase().contains(raw.toLowerCase())) {
                            return channel.getString("epgId");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
        }
        return epgId;
    }

    @Override
    public long getTimeout() {
        return 1000;
    }

    @Override
    public void setAutoSwitch(boolean forceRefresh) {

    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    /**
     * Returns true when the command was handled; top is only logged.
     */
    @Override
    public boolean handleVoiceText(String top, String command) {
        MyLog.d(logTag, "top:" + top + ", " + command);
        if (TextUtils.isEmpty(command)) {
            return false;
        }

        boolean speakContent = false;

        // A download or install request that names the app is only logged, but it still counts as
        // handled, so the later checks never see it.
        if (command.contains("小酷电视") && (command.contains("下载") || command.contains("安装"))) {
            logInstallPrompt();
            return true;
        } else if (LiveUtils.isWatchLiveCommand(command)) {
            // 打开电视
            openDefaultLive();
            return true;
        } else if (command.contains("下一个") || command.contains("下一台") || command.contains("后一个") || command.contains("后一台")) {
            // 下一个频道
            playNextChannel();

            // Next and previous play the changing cue themselves and return, so the shared cue
            // below is skipped; only the 一个 and 一台 phrase forms are recognized here.
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");

            return true;
        } else if (command.contains("上一个") || command.contains("上一台") || command.contains("前一个") || command.contains("前一台")) {
            // 前一个频道
            playPreviousChannel();

            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        } else {
            // The value returned is an epgId, which openChannelById sends as the "channel_id"
            // extra.
            String channelName = resolveChannelId(command);
            MyLog.d(logTag, "got :" + channelName);
            if (!TextUtils.isEmpty(channelName)) {
                // 根据频道名查找频道
                openChannelById(context, channelName);

                speakContent = true;
            } else {
                // Reached only when no epgId matched; the number text is converted to digits here,
                // before openChannelByNumber is called.
                String raw_channel_number = BaseUtils.getChineseNumberString(command);
                String channelNum;
                if (!TextUtils.isEmpty(raw_channel_number)) {
                    // Number text in an information query is left alone, and false is returned
                    // without the cue.
                    if (LiveUtils.isInfoQuery(command)) {
                        return false;
                    }
                    channelNum = String.valueOf(BaseUtils.chineseToNumber(raw_channel_number));

                    // 数字查找频道
                    openChannelByNumber(context, channelNum);

                    speakContent = true;
                }
            }
        }

        // The cue plays after a name or number request even when the intent failed, because the
        // open results are ignored.
        if (speakContent) {
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
        }

        return speakContent;
    }

    private void logInstallPrompt() {
        MyLog.i(logTag, "install openLive");
    }

    /**
     * Does nothing when packageName is empty; a null launch intent for an app that is not
     * installed throws inside the try and is silently ignored.
     */
    @Override
    public void openDefaultLive() {
        MyLog.i(logTag, "openLive Default");
        try {
            if (!TextUtils.isEmpty(packageName)) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                context.startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends the id as the "channel_id" extra with the CALL_CHANNEL_BY_ID action and returns
     * whatever sendIntentAction reports.
     */
    private boolean openChannelById(Context context, String channelId) {
        boolean openResult = false;
        try {
            Bundle mBundle = new Bundle();
            mBundle.putString("channel_id", channelId);
            mBundle.putString("from", "SampleVendor");
            openResult = sendIntentAction(context ,"com.system.miui.cool.iptv.action.CALL_CHANNEL_BY_ID", mBundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return openResult;
    }

    /**
     * channelNum arrives already as digits and is sent as the "channel_num" string extra with the
     * CALL_CHANNEL_BY_NUM action.
     */
    private boolean openChannelByNumber(Context context, String channelNum) {
        boolean openResult = false;
        try {
            MyLog.d(logTag, "channel " + channelNum);
            Bundle mBundle = new Bundle();
            mBundle.putString("channel_num", channelNum);
            mBundle.putString("from", "SampleVendor");
            openResult =  sendIntentAction(context ,"com.system.miui.cool.iptv.action.CALL_CHANNEL_BY_NUM", mBundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return openResult;
    }

    @Override
    public void onChannelChanged(String top) {

    }

    @Override
    public void updateLiveData(LiveDataInfo liveInfo) {

    }

    /**
     * Strips request words, reshapes the rest and searches the cache file for an epgId. Example:
     * "切换到中央五套" loses "切换到" and "套", giving "中央五"; with the number text "五" converted to 5, the
     * pattern becomes "CCTV5".
     */
    private String resolveChannelId(String channelName) {
        if (TextUtils.isEmpty(channelName)) return null;

        String filePath = context.getCacheDir().getAbsolutePath() + File.separator;
        filePath += channelInfoFile;

        // remove invalid words
        channelName = WordsUtils.deleteSpecialWord(channelName, "我想看");
        channelName = WordsUtils.deleteSpecialWord(channelName, "我要看");
        channelName = WordsUtils.deleteSpecialWord(channelName, "频道");
        channelName = WordsUtils.deleteSpecialWord(channelName, "跳转到");
        channelName = WordsUtils.deleteSpecialWord(channelName, "打开");
        channelName = WordsUtils.deleteSpecialWord(channelName, "切换到");
        channelName = WordsUtils.deleteSpecialWord(channelName, "电视台");

        String assumePattern = channelName;
        // Here append is true when a place name containing 台 is present; 台 is then kept, unless
        // the text also contains 广东, in which case it is removed anyway.
        boolean append = assumePattern.contains("烟台") || assumePattern.contains("台州") ||
                assumePattern.contains("台山") || assumePattern.contains("台北") || assumePattern.contains("港台") ||
                assumePattern.contains("东台");

        if (!append) {
            assumePattern = WordsUtils.deleteSpecialWord(assumePattern, "台");
        } else {
            if (assumePattern.contains("广东")) {
                assumePattern = WordsUtils.deleteSpecialWord(assumePattern, "台");
            }
        }

        assumePattern = WordsUtils.replaceSpecialWord(assumePattern, "央视", "中央");
        assumePattern = WordsUtils.deleteSpecialWord(assumePattern, "套");

        boolean cctv = assumePattern.contains("中央");

        if (cctv) {
            String numberInfo = BaseUtils.getChineseNumberString(assumePattern);
            boolean hasNumber = !TextUtils.isEmpty(numberInfo);
            if (hasNumber) {
                assumePattern = WordsUtils.replaceSpecialWord(assumePattern, "中央", "CCTV");
                assumePattern = WordsUtils.replaceSpecialWord(assumePattern, numberInfo, String.valueOf(BaseUtils.chineseToNumber(numberInfo)));
            } else {
                // Without a number, 中央 is deleted rather than turned into CCTV, so the search runs
                // on whatever text remains.
                assumePattern = WordsUtils.deleteSpecialWord(assumePattern, "中央");
            }
        }

        channelName = LiveUtils.toChannelCode(assumePattern);

        try {
            // The query is lower-cased; channel names in the file are matched without regard to case.
            return findChannelEpgId(filePath, channelName.toLowerCase());
        } catch (Exception e) {

        }
        return null;
    }

    @Override
    public void setPackageName(String packageName) {
        // Changes the intent target and the launch package for later calls; the cache file path
        // does not depend on this field.
        this.packageName = packageName;
    }

    /**
     * Sends CALL_CHANNEL_NEXT carrying only the "from" extra, and discards the send result.
     */
    public void playNextChannel() {
        MyLog.i(logTag, "nextChannel Default");
        try {
            Bundle mBundle = new Bundle();
            mBundle.putString("from", "SampleVendor");
            sendIntentAction(context,
                    "com.system.miui.cool.iptv.action.CALL_CHANNEL_NEXT", mBundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors playNextChannel with the CALL_CHANNEL_PRE action.
     */
    public void playPreviousChannel() {
        MyLog.i(logTag, "preChannel Default");
        try {
            Bundle mBundle = new Bundle();
            mBundle.putString("from", "SampleVendor");
            sendIntentAction(context,
                    "com.system.miui.cool.iptv.action.CALL_CHANNEL_PRE", mBundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
