/*
 * Drives a separately installed IPTV app, by default the package in packageName, from spoken
 * commands by starting its activities with package-specific actions. handleVoiceCommand checks, in
 * order, an install request, an open-live command, next or previous phrases, a channel looked up
 * in a cached JSON channel list, and finally a spoken channel number. A matched channel is sent by
 * its epgId through the by-id action, and a bare number through the by-number action. Those two
 * and the previous and next actions all go through startIptvAction, each adding from=ExampleVoice
 * to its extras.
 */
package com.android.live;

import android.content.Context;
import android.content.Intent;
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

public class MiuiIptvLiveProvider extends LiveChannelBase {
    private String logTag = "Xiaoku";
    /**
     * File name, under the context's cache directory, of the JSON channel list read by
     * findEpgIdByName.
     */
    private final String cacheFileName = "mk_channel_info";
    private Context context;
    /**
     * Target package for each action and for the launch intent; setPackageName replaces it.
     */
    private String packageName = "com.system.miui.cool.iptv";

    public MiuiIptvLiveProvider(Context context) {
        this.context = context;
    }

    /**
     * Starts an activity in packageName for the given action with the bundle as extras, returning
     * false rather than throwing on any failure. NEW_TASK is what allows an activity to be started
     * from a non-activity Context.
     */
    private boolean startIptvAction(Context context, String action, Bundle bundle) {
        try {
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction(action);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the epgId of the first channel whose name, with hyphens removed and then lowercased,
     * contains channelName, or null. The file must hold a JSON array of groups, each with a
     * channels array of objects carrying channelName and epgId. An unreadable file ends in null,
     * because readFileToString then returns an empty string that JSONArray rejects.
     */
    private String findEpgIdByName(String filePath, String channelName) {
        String result = null;
        if (TextUtils.isEmpty(channelName) || TextUtils.isEmpty(filePath))
            return result;
        MyLog.d(logTag, "get channnel id, raw: " + channelName);
        String number = BaseUtils.getChineseNumberString(channelName);
        boolean hasChineseNumber = false;
        if (!TextUtils.isEmpty(number)) {
            // the name is only a number, nothing to look up
            if (number.length() == channelName.length())
                return result;
            // With a numeral present, channel names are also converted below with
            // formatToArabicNumber, so both sides are compared in the same numeral form.
            channelName = BaseUtils.formatToArabicNumber(channelName);
            hasChineseNumber = true;
        }
        try {
            String content = readFileToString(filePath);
            JSONArray channelGroups = new JSONArray(content);
            for (int i = 0; i < channelGroups.length(); i ++) {
                try {
                    JSONObject group = channelGroups.getJSONObject(i);
                    JSONArray channels = group.getJSONArray("channels");
                    for (int j = 0; j < channels.length(); j ++) {
                        JSONObject channel = channels.getJSONObject(j);
                        String name = channel.getString("channelName");
                        name = WordsUtils.deleteSpecialWord(name, "-");
                        if (!TextUtils.isEmpty(name)) {
                            if (hasChineseNumber)
                                name = BaseUtils.formatToArabicNumber(name);
                            // Containment runs one way: the stored name must contain the query. So
                            // cctv1 is found in both CCTV1 and CCTV15, and whichever comes first
                            // in the file is returned.
                            if (name.toLowerCase().contains(channelName)) {
                                return channel.getString("epgId");
                            }
                        }
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
            }
        } catch (Exception e3) { }
        return result;
    }

    /**
     * Only logs, yet handleVoiceCommand still reports the install request as handled.
     */
    private void promptInstall() {
        MyLog.i(logTag, "install openLive");
    }

    @Override
    public long getDelayMillis() {
        return 1000;
    }

    @Override
    public void setMuted(boolean muted) { }

    @Override
    public boolean isSeekable() {
        return false;
    }

    @Override
    public void onChannelChanged(String channel) { }

    /**
     * When the package has no launch intent, getLaunchIntentForPackage returns null and addFlags
     * then throws. The empty catch means nothing happens and nothing is logged.
     */
    @Override
    public void openLive() {
        MyLog.i(logTag, "openLive Default");
        try {
            if (!TextUtils.isEmpty(packageName)) {
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                context.startActivity(launchIntent);
            }
        } catch (Exception ex) { }
    }

    /**
     * The result of startIptvAction is dropped here and in nextChannel, so a failed launch passes
     * silently.
     */
    @Override
    public void previousChannel() {
        MyLog.i(logTag, "preChannel Default");
        try {
            Bundle bundle = new Bundle();
            bundle.putString("from", "ExampleVoice");
            startIptvAction(context,"com.system.miui.cool.iptv.action.CALL_CHANNEL_PRE", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void nextChannel() {
        MyLog.i(logTag, "nextChannel Default");
        try {
            Bundle bundle = new Bundle();
            bundle.putString("from", "ExampleVoice");
            startIptvAction(context,"com.system.miui.cool.iptv.action.CALL_CHANNEL_NEXT", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLiveInfoUpdate(LiveDataInfo info) {}

    @Override
    public void setPackageName(String packageName) { this.packageName = packageName; }

    /**
     * Checks run in order and the first that fits wins. A query naming the app together with 下载
     * (download) or 安装 (install) is answered true, even though promptInstall only logs. The next
     * and previous phrases match those in JerryLiveProvider.
     */
    @Override
    public boolean handleVoiceCommand(String top, String query) {
        MyLog.d(logTag, "top:" + top + ", " + query);
        if (TextUtils.isEmpty(query))
            return false;
        if (query.contains("小酷电视") && (query.contains("下载") || query.contains("安装"))) {
            promptInstall();
            return true;
        }
        if (LiveUtils.isLiveCommand(query)) {
            openLive();
            return true;
        }
        if (query.contains("下一个") || query.contains("下一台") || query.contains("后一个") || query.contains("后一台")) {
            nextChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }
        if (query.contains("上一个") || query.contains("上一台") || query.contains("前一个") || query.contains("前一台")) {
            previousChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }
        String channel = resolveChannelId(query);
        MyLog.d(logTag, "got :" + channel);
        // No channel matched. A numeral in the query is sent as a channel number unless
        // LiveUtils.isLiveQuery accepts the query, in which case false is returned. For example, a
        // numeral converting to 12 is sent as channel_num "12".
        if (TextUtils.isEmpty(channel)) {
            String number = BaseUtils.getChineseNumberString(query);
            if (!TextUtils.isEmpty(number)) {
                if (LiveUtils.isLiveQuery(query))
                    return false;
                channel = String.valueOf(BaseUtils.chineseToNumber(number));
                callChannelByNum(context, channel);
                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                return true;
            }
        } else {
            // The result of callChannelById is ignored, so true is returned even if the activity
            // could not be started.
            callChannelById(context, channel);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }
        return false;
    }

    /**
     * Builds the lookup key the same way as JerryLiveProvider, except that 中央 with no numeral is
     * deleted instead of becoming CCTV. The key is also lowercased to match the lowercased channel
     * names. For example, 打开中央 loses 打开, and with no numeral found the remaining 中央 is deleted.
     * The empty key then makes findEpgIdByName return null, and the number path gets its turn.
     */
    private String resolveChannelId(String id) {
        if (TextUtils.isEmpty(id))
            return null;
        String base = context.getCacheDir().getAbsolutePath() + File.separator;
        String file = base + cacheFileName;
        String input = WordsUtils.deleteSpecialWord(id, "我想看");
        input = WordsUtils.deleteSpecialWord(input, "我要看");
        input = WordsUtils.deleteSpecialWord(input, "频道");
        input = WordsUtils.deleteSpecialWord(input, "跳转到");
        input = WordsUtils.deleteSpecialWord(input, "打开");
        input = WordsUtils.deleteSpecialWord(input, "切换到");
        input = WordsUtils.deleteSpecialWord(input, "电视台");
        // keep "台" when it is part of a place name
        if (input.contains("烟台") || input.contains("台州") || input.contains("台山") || input.contains("台北") || input.contains("港台") || input.contains("东台")) {
            // When 广东 is also present, every 台 is removed despite the place-name match.
            if (input.contains("广东")) {
                input = WordsUtils.deleteSpecialWord(input, "台");
            }
        } else {
            input = WordsUtils.deleteSpecialWord(input, "台");
        }
        input = WordsUtils.replaceSpecialWord(input, "央视", "中央");
        input = WordsUtils.deleteSpecialWord(input, "套");
        if (input.contains("中央")) {
            String number = BaseUtils.getChineseNumberString(input);
            if (!TextUtils.isEmpty(number)) {
                input = WordsUtils.replaceSpecialWord(input, "中央", "CCTV");
                input = WordsUtils.replaceSpecialWord(input, number, String.valueOf(BaseUtils.chineseToNumber(number)));
            } else {
                input = WordsUtils.deleteSpecialWord(input, "中央");
            }
        }
        String name = null;
        try {
            name = findEpgIdByName(file, input.toLowerCase());
        } catch (Exception e) { }
        return name;
    }

    @Override
    public boolean isSupported(String command) {
        return true;
    }

    @Override
    public boolean isInstalled() {
        if (BaseUtils.checkPackageInstalled(context, packageName))
            return true;
        return false;
    }

    /**
     * Sends the number as the string extra channel_num and returns whether the activity started.
     */
    private boolean callChannelByNum(Context context, String channelNumber) {
        try {
            MyLog.d(logTag, "channel " + channelNumber);
            Bundle bundle = new Bundle();
            bundle.putString("channel_num", channelNumber);
            bundle.putString("from", "ExampleVoice");
            return startIptvAction(context, "com.system.miui.cool.iptv.action.CALL_CHANNEL_BY_NUM", bundle);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Sends an epgId from the channel list as the extra channel_id and returns whether the
     * activity started.
     */
    private boolean callChannelById(Context context, String channelId) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("channel_id", channelId);
            bundle.putString("from", "ExampleVoice");
            return startIptvAction(context, "com.system.miui.cool.iptv.action.CALL_CHANNEL_BY_ID", bundle);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the file as UTF-8 and joins its lines with no separator. Returns an empty string when
     * the file cannot be opened, and keeps whatever text was read before a read failure.
     */
    private String readFileToString(String filePath) {
        FileInputStream fileInputStream = null;
        String string = "";
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            fileInputStream = new FileInputStream(filePath);
            inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
            bufferedReader = new BufferedReader(inputStreamReader);
            while (true) {
                String tempString = bufferedReader.readLine();
                if (tempString == null) {
                    break;
                }
                string = string + tempString;
            }
            bufferedReader.close();
            fileInputStream.close();
            inputStreamReader.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return string;
    }
}
