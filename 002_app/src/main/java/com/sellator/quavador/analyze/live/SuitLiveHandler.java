/*
 * Turns a recognized voice command into an intent for a live-TV app whose package is held in
 * packageName. handleVoiceText tries four cases in order: a watch-live phrase, next or previous
 * phrases, a channel name looked up in a comma-separated file in the cache directory, and finally
 * a spoken Chinese numeral. Each case that matches fires an action and asks the synthesizer
 * service to play a changing prompt. Channel-change intents all pass through launchChannelIntent,
 * which records the app with LiveUtils when the start succeeds. The handler reports itself
 * unavailable and leaves the auto-switch, channel-changed and live-data hooks empty.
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

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class SuitLiveHandler extends BaseLiveAnalyse {
    private String logTag = "SuitvLive";
    /**
     * The file is read from the root of the cache directory. A line only counts if it has at least
     * three comma-separated fields, with the returned id in the first field.
     */
    private final String channelInfoFileName = "hx_channel_info";

    private Context context;
    /**
     * Every action string is built by appending to this value, for example packageName +
     * ".action.CHANGE_CHANNEL_NEXT", so setPackageName retargets all intents.
     */
    private String packageName = "com.itv.live";

    public SuitLiveHandler(Context context) {
        this.context = context;
    }

    @Override
    public long getTimeout() {
        return 1000L;
    }

    @Override
    public void setAutoSwitch(boolean force) {
    }

    @Override
    public boolean isAvailable() {
        // Always false, whatever packageName is or whether the app is installed.
        return false;
    }

    @Override
    public boolean handleVoiceText(String topActivity, String command) {
        MyLog.d(logTag, "top:" + topActivity + ", " + command);
        // Null or empty input returns false before toLowerCase, which would throw on null.
        if (TextUtils.isEmpty(command)) {
            return false;
        }
        // Lower-casing only changes Latin letters, so a code like CCTV5 becomes cctv5; this
        // matters because findChannelId compares against lower-cased file lines.
        String cmd = command.toLowerCase();


        if (LiveUtils.isWatchLiveCommand(cmd)) {
            openDefaultLive();
            return true;
        } else if (cmd.contains("下一个") || cmd.contains("下一台") || cmd.contains("后一个") || cmd.contains("后一台")) {
            nextChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        } else if (cmd.contains("上一个") || cmd.contains("上一台") || cmd.contains("前一个") || cmd.contains("前一台")) {
            preChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        } else {
            // The file lookup runs before the numeric fallback, so a numeral is only used as a raw
            // channel number when no file line matched the cleaned command.
            String cid = parseChannelId(cmd);
            MyLog.d(logTag, "got :" + cid);
            if (!TextUtils.isEmpty(cid)) {
                changeChannelByName(context, cid);
                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                return true;
            } else {
                String cidChinese = BaseUtils.getChineseNumberString(cmd);
                if (!TextUtils.isEmpty(cidChinese)) {
                    // A command that contains a numeral but is a query for information is declined
                    // rather than switching channels.
                    if (LiveUtils.isInfoQuery(cmd)) {
                        return false;
                    }
                    int cidInt = BaseUtils.chineseToNumber(cidChinese);
                    // The numeral string from getChineseNumberString is converted by
                    // chineseToNumber and sent as its decimal string in the channel_num extra.
                    changeChannelByNum(context, cidInt + "");
                    WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void openDefaultLive() {
        MyLog.i(logTag, "openLive Default");
        try {
            if (!TextUtils.isEmpty(packageName)) {
                // When the package has no launch intent this returns null, addFlags then throws,
                // and the empty catch leaves nothing launched and nothing logged.
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                context.startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onChannelChanged(String channelId) {
    }

    @Override
    public void updateLiveData(LiveDataInfo liveDataInfo) {
    }

    @Override
    public void setPackageName(String pkgName) {
        this.packageName = pkgName;
    }

    public void nextChannel() {
        MyLog.i(logTag, "nextChannel Default");
        try {
            Bundle bundle = new Bundle();
            bundle.putString("from", "DemoVendor");
            launchChannelIntent(context, packageName + ".action.CHANGE_CHANNEL_NEXT", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void preChannel() {
        MyLog.i(logTag, "preChannel Default");
        try {
            Bundle bundle = new Bundle();
            bundle.putString("from", "DemoVendor");
            launchChannelIntent(context, packageName + ".action.CHANGE_CHANNEL_PRE", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private String parseChannelId(String command) {
        if (!TextUtils.isEmpty(command)) {
            // The directory path ends with a separator, so appending the file name gives
            // cache/hx_channel_info.
            String dialfilePath = context.getCacheDir().getAbsolutePath() + File.separator;
            String filePath = dialfilePath + channelInfoFileName;
            String channel = command;
            // The filler phrases are removed before the single character 台 below, so a phrase such
            // as 电视台 disappears whole and does not leave 电视 behind.
            channel = WordsUtils.deleteSpecialWord(channel, "我想看");
            channel = WordsUtils.deleteSpecialWord(channel, "我要看");
            channel = WordsUtils.deleteSpecialWord(channel, "频道");
            channel = WordsUtils.deleteSpecialWord(channel, "跳转到");
            channel = WordsUtils.deleteSpecialWord(channel, "打开");
            channel = WordsUtils.deleteSpecialWord(channel, "切换到");
            channel = WordsUtils.deleteSpecialWord(channel, "电视台");
            if (channel.contains("烟台") || channel.contains("台州") || channel.contains("台山") || channel.contains("台北") || channel.contains("港台") || channel.contains("东台")) {
                // place names keep the character, unless Guangdong is named too
                if (channel.contains("广东")) {
                    //去除台
                    channel = WordsUtils.deleteSpecialWord(channel, "台");
                }
            } else {
                //去除台
                channel = WordsUtils.deleteSpecialWord(channel, "台");
            }
            //央视合并
            channel = WordsUtils.replaceSpecialWord(channel, "央视", "中央");
            // 套 is dropped after the 央视 merge, so 央视五套 reduces to 中央五 before the CCTV step.
            channel = WordsUtils.deleteSpecialWord(channel, "套");

            // With a numeral present, 中央 becomes CCTV and the numeral is replaced by the number
            // chineseToNumber returns, so 中央五 turns into CCTV plus that number; without a numeral,
            // 中央 is simply deleted.
            if (channel.contains("中央")) {
                String chinese = BaseUtils.getChineseNumberString(channel);
                if (!TextUtils.isEmpty(chinese)) {
                    channel = WordsUtils.replaceSpecialWord(channel, "中央", "CCTV");
                    channel = WordsUtils.replaceSpecialWord(channel, chinese, BaseUtils.chineseToNumber(chinese) + "");
                } else {
                    channel = WordsUtils.deleteSpecialWord(channel, "中央");
                }
            }
            String newname = LiveUtils.toChannelCode(channel);
            try {
                // The code is lower-cased to match the lower-cased file lines, and any exception
                // here yields null.
                return findChannelId(filePath, newname.toLowerCase());
            } catch (Exception e) {

            }
        }
        return null;
    }


    /**
     * Returns the first field of the first file line that passes both the whole-line check and the
     * field check, or null for empty arguments, no match or a read error.
     */
    private String findChannelId(String fileName, String name) {
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(fileName)) {
            MyLog.d(logTag, "get channnel id, raw: " + name);
            String nameStr = name;
            boolean digital = false;
            String chineseNumber = BaseUtils.getChineseNumberString(name);
            if (!TextUtils.isEmpty(chineseNumber)) {
                // A name made up only of a numeral returns null, which leaves handleVoiceText's
                // numeric path to treat it as a channel number.
                if (chineseNumber.length() == nameStr.length()) {
                    return null;
                }
                // In numeral mode the name and each line go through formatToArabicNumber, and
                // hyphens are stripped from the line, so a stored form with a dash can still match
                // a name without one.
                digital = true;
                nameStr = BaseUtils.formatToArabicNumber(nameStr);

            }

            try {
                // The whole file is read again on every call. A missing file throws, the exception
                // is caught and printed, and null is returned.
                List<String> lines = FileUtils.readLines(new File(fileName), "UTF-8");
                for (int i = 0; i < lines.size(); i++) {
                    String line = lines.get(i);
                    if (!TextUtils.isEmpty(line)) {
                        String normalizedLine = line.toLowerCase();
                        if (digital) {
                            normalizedLine = BaseUtils.formatToArabicNumber(WordsUtils.deleteSpecialWord(normalizedLine, "-"));
                        }
                        if (normalizedLine.contains(nameStr)) {
                            // Split uses the raw line, so the returned parts[0] keeps its stored
                            // spelling.
                            String[] parts = line.split(",");
                            // Lines with fewer than three fields are skipped even when their text
                            // matched.
                            if (parts != null && parts.length >= 3) {
                                if (digital) {

                                    String firstPart = BaseUtils.formatToArabicNumber(parts[0].toLowerCase());
                                    String normalizedFirst = WordsUtils.deleteSpecialWord(firstPart, "-");
                                    String secondPart = parts[1].toLowerCase();

                                    // In numeral mode a line is also accepted when its second
                                    // field occurs inside the name, not only when the first field
                                    // contains it.
                                    if (normalizedFirst.contains(nameStr) || nameStr.contains(secondPart)) {
                                        return parts[0];
                                    }
                                } else {
                                    if (parts[0].toLowerCase().contains(nameStr)) {
                                        return parts[0];
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Returns false only from the catch; a failed start is reported and the package's pending
     * entry is removed from LiveController.
     */
    private boolean launchChannelIntent(Context context, String action, Bundle extras) {
        try {
            Intent intent = new Intent();
            // Setting the package limits resolution of the action to that app.
            intent.setPackage(packageName);
            intent.setAction(action);
            intent.putExtras(extras);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(intent);
            // The app is saved only after startActivity returns without throwing.
            LiveUtils.saveLiveApp(this.context, packageName, 1);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            LiveUtils.removeLiveApp(this.context, packageName);
            LiveController.getInstance(this.context).removeTempApp(packageName);
        }
        return false;
    }


    /**
     * Sends the first field from the channel file as the channel_name extra. handleVoiceText
     * ignores the boolean and plays the prompt either way.
     */
    private boolean changeChannelByName(Context context, String channelName) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("channel_name", channelName);
            bundle.putString("from", "DemoVendor");
            return launchChannelIntent(context, packageName + ".action.CHANGE_CHANNEL_BY_NAME", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * channelNum is the decimal string built in handleVoiceText, for example "15" for a spoken
     * fifteen.
     */
    private boolean changeChannelByNum(Context context, String channelNum) {
        try {
            MyLog.d(logTag, "channel " +
                    channelNum
            );
            Bundle bundle = new Bundle();
            bundle.putString("channel_num", channelNum);
            bundle.putString("from", "DemoVendor");
            return launchChannelIntent(context, packageName + ".action.CHANGE_CHANNEL_BY_NUM", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

}
