/*
 * Maps voice text to commands for an IPTV player app, mostly through intent actions addressed to
 * playerPackage. handleVoiceText tests the text in a fixed order: an install request (only
 * logged), then a watch-TV request, then next/previous phrases, then a channel name, and finally a
 * spoken number. Name lookups run findChannelId, which cleans the request, and then
 * findChannelEpgId, which searches a cached JSON channel list for an epgId. Each channel command
 * is wrapped by sendIptvAction into an activity intent with a Bundle carrying a source tag, and
 * successful channel commands also play an audio cue.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;
import android.content.Intent;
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

public class XiaokuLiveController extends BaseLiveAnalyse {
    private String logTag = "Xiaoku";

    private final String channelInfoFileName = "mk_channel_info";
    /**
     * Package that launch and action intents are addressed to; setPackageName replaces it.
     */
    private String playerPackage = "com.system.miui.cool.iptv";
    /**
     * Needed for the package manager, the cache directory holding the channel list, and every
     * startActivity call.
     */
    private Context context;

    public XiaokuLiveController(Context context) {
        this.context = context;
    }

    @Override
    public boolean handleVoiceText(String topName, String text) {
        MyLog.d(logTag, "top:" + topName + ", " + text);
        // Stays false for empty text, unmatched text, and number-bearing text that
        // isNonChannelQuery rejects. It becomes true as soon as a branch is taken, whether or not
        // the intent actually started.
        boolean isValid = false;
        if (!TextUtils.isEmpty(text)) {

            // The install check runs first. A sentence naming the player together with download or
            // install is only logged and counted as handled, never treated as a channel request.
            if (text.contains("小酷电视") && (text.contains("下载") || text.contains("安装"))) {
                logInstallOpenLive();
                isValid = true;
            } else if (LiveChannelUtils.isWatchLiveTvCommand(text)) {
                openDefaultLive();
                isValid = true;
            } else if (text.contains("下一个") || text.contains("下一台") || text.contains("后一个") || text.contains("后一台")) {
                nextChannel();
                isValid = true;
                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            } else if (text.contains("上一个") || text.contains("上一台") || text.contains("前一个") || text.contains("前一台")) {
                preChannel();
                isValid = true;
                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            } else {
                // The name lookup runs before the number fallback, so text such as CCTV5 resolves
                // through the channel list by epgId before its digit is used as a channel number.
                String channelEpgId = findChannelId(text);
                MyLog.d(logTag, "got :" + channelEpgId);
                if (!TextUtils.isEmpty(channelEpgId)) {
                    playChannelById(context, channelEpgId);
                    WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                    isValid = true;
                } else {
                    // Fallback by number: the spoken number is converted with chineseToNumber and
                    // sent as its decimal string.
                    String num = BaseUtils.getChineseNumberString(text);
                    if (!TextUtils.isEmpty(num)) {
                        if (LiveChannelUtils.isNonChannelQuery(text)) {
                            isValid = false;
                        } else {
                            int channelNum = BaseUtils.chineseToNumber(num);
                            playChannelByNum(context, String.valueOf(channelNum));
                            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                            isValid = true;
                        }
                    }
                }
            }
        }

        return isValid;
    }

    @Override
    public long getTimeout() {
        return 1000L;
    }

    @Override
    public void onChannelChanged(String name) {

    }

    @Override
    public void updateLiveData(LiveDataInfo info) {

    }

    @Override
    public void setAutoSwitch(boolean autoSwitch) {
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public void setPackageName(String name) {
        this.playerPackage = name;
    }

    @Override
    public void openDefaultLive() {
        MyLog.i(logTag, "openLive Default");

        try {
            // An empty package skips the launch. A null launch intent makes addFlags throw, and
            // that exception is silently dropped.
            if (!TextUtils.isEmpty(playerPackage)) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(playerPackage);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                context.startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Steps the player forward one channel through its next-channel action; any failure is printed
     * and ignored.
     */
    public void nextChannel() {
        MyLog.i(logTag, "nextChannel Default");
        try {
            Bundle b = new Bundle();
            b.putString("from", "Contoso");
            sendIptvAction(context, "com.system.miui.cool.iptv.action.CALL_CHANNEL_NEXT", b);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Steps the player back one channel through its previous-channel action, with the same failure
     * handling as nextChannel.
     */
    public void preChannel() {
        MyLog.i(logTag, "preChannel Default");

        try {
            Bundle b = new Bundle();
            b.putString("from", "Contoso");
            sendIptvAction(context, "com.system.miui.cool.iptv.action.CALL_CHANNEL_PRE", b);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void logInstallOpenLive() {
        MyLog.i(logTag, "install openLive");
    }

    /**
     * Builds an activity intent limited to playerPackage with the given action and extras. Returns
     * false when startActivity throws, for example when nothing in that package handles the
     * action. NEW_TASK is needed because the context is not necessarily an Activity.
     */
    private boolean sendIptvAction(Context context, String action, Bundle b) {
        try {
            Intent intent = new Intent();
            intent.setPackage(playerPackage);
            intent.setAction(action);
            intent.putExtras(b);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Joins all lines with no separator, which is enough for the single JSON document it is used
     * for. On IOException it returns whatever was read so far, possibly empty, and the JSON parse
     * in findChannelEpgId then fails.
     */
    private String readFileContent(String filePath) {
        String content = "";
        FileInputStream is;
        BufferedReader br = null;
        try {
            is = new FileInputStream(filePath);
            InputStreamReader ir = new InputStreamReader(is, "UTF-8");
            br = new BufferedReader(ir);
            String line = "";
            while ((line = br.readLine()) != null) {
                content += line;
            }
            br.close();
            is.close();
            ir.close();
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

        return content;
    }

    /**
     * Asks the player to play the channel with this epgId and returns sendIptvAction's result.
     */
    private boolean playChannelById(Context context, String id) {
        try {
            Bundle b = new Bundle();
            b.putString("channel_id", id); // id 对应 epgId
            b.putString("from", "Contoso"); // 来源标志
            return sendIptvAction(context, "com.system.miui.cool.iptv.action.CALL_CHANNEL_BY_ID", b);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends the number as a string under channel_num, whereas the lookup path sends an epgId under
     * channel_id.
     */
    private boolean playChannelByNum(Context context, String num) {
        try {
            MyLog.d(logTag, "channel " + num);
            Bundle b = new Bundle();
            b.putString("channel_num", num);
            b.putString("from", "Contoso");
            return sendIptvAction(context, "com.system.miui.cool.iptv.action.CALL_CHANNEL_BY_NUM", b);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Applies the same request cleanup as HdpLiveController.findChannel and returns an epgId or
     * null. The key is lowercased so that it matches the lowercased channel names in
     * findChannelEpgId, e.g. CCTV5 is searched as cctv5.
     */
    private String findChannelId(String channel) {
        if (TextUtils.isEmpty(channel)) return null;
        String directory = context.getCacheDir().getAbsolutePath() + File.separator;
        String channelInfoFile = directory + channelInfoFileName;

        String name = WordsUtils.deleteSpecialWord(channel, "我想看");
        name = WordsUtils.deleteSpecialWord(name, "我要看");
        name = WordsUtils.deleteSpecialWord(name, "频道");
        name = WordsUtils.deleteSpecialWord(name, "跳转到");
        name = WordsUtils.deleteSpecialWord(name, "打开");
        name = WordsUtils.deleteSpecialWord(name, "切换到");
        name = WordsUtils.deleteSpecialWord(name, "电视台");

        // keep "台" when it is part of a place name, unless it is a Guangdong channel
        if (!name.contains("烟台") && !name.contains("台州") && !name.contains("台山")
                && !name.contains("台北") && !name.contains("港台")
                && !name.contains("东台")
        ) name = WordsUtils.deleteSpecialWord(name, "台");
        else if (name.contains("广东")) name = WordsUtils.deleteSpecialWord(name, "台");

        name = WordsUtils.deleteSpecialWord(WordsUtils.replaceSpecialWord(name, "央视", "中央"), "套");

        // 中央 plus a number becomes CCTV plus the converted number; 中央 with no number is simply
        // dropped.
        if (name.contains("中央")) {
            String num = BaseUtils.getChineseNumberString(name);

            if (!TextUtils.isEmpty(num)) {
                name = WordsUtils.replaceSpecialWord(name, "中央", "CCTV");
                name = WordsUtils.replaceSpecialWord(name, num, String.valueOf(BaseUtils.chineseToNumber(num)));
            } else
                name = WordsUtils.deleteSpecialWord(name, "中央");
        }

        String searchTxt = LiveChannelUtils.normalizeChannelName(name);

        try {
            return findChannelEpgId(channelInfoFile, searchTxt.toLowerCase());
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Expects a JSON array of groups, each holding a channels array of objects with channelName
     * and epgId. Returns the epgId of the first channel whose dash-free, lowercased name contains
     * the key.
     */
    private String findChannelEpgId(String filePath, String channelName) {
        if (TextUtils.isEmpty(channelName) || TextUtils.isEmpty(filePath)) return null;
        MyLog.d(logTag, "get channnel id, raw: " + channelName);
        boolean isNum;
        String chineseNumber = BaseUtils.getChineseNumberString(channelName);
        if (TextUtils.isEmpty(chineseNumber)) isNum = false;
        else {
            // A key made only of a number returns null, which leaves handleVoiceText to use
            // playChannelByNum.
            if (chineseNumber.length() == channelName.length()) return null;
            else isNum = true;

            channelName = BaseUtils.formatToArabicNumber(channelName);
        }

        try {
            String jsonData = readFileContent(filePath);
            JSONArray channelArrays = new JSONArray(jsonData);

            for (int i = 0; i < channelArrays.length(); i++) {
                try {
                    // A group without channels, or with a malformed entry, throws JSONException,
                    // which abandons only the rest of that group; later groups are still searched.
                    JSONArray channelInfos = channelArrays.getJSONObject(i).getJSONArray("channels");
                    for (int j = 0; j < channelInfos.length(); j++) {
                        JSONObject channelInfo = channelInfos.getJSONObject(j);
                        String channel = WordsUtils.deleteSpecialWord(channelInfo.getString("channelName"), "-");
                        if (TextUtils.isEmpty(channel)) continue;
                        if (isNum) {
                            // Channel names are converted to Arabic digits only when the key held
                            // a number, matching the conversion applied to the key above.
                            channel = BaseUtils.formatToArabicNumber(channel);
                        }
                        if (channel.toLowerCase().contains(channelName))
                            return channelInfo.getString("epgId");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Empty or unreadable content makes the JSONArray constructor throw, so the search
            // ends with null.
            return null;
        }
        return null;
    }
}
