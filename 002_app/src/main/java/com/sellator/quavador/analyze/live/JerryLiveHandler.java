/*
 * Turns recognized voice text into commands for an external live-TV app identified by livePackage.
 * handleVoiceText forwards to handleVoiceCommand, which tries these steps in order: open the app,
 * step to the next or previous channel, look up a named channel through resolveChannelId and
 * findChannelId, and finally use a spoken channel number. Each channel action is a broadcast
 * restricted to livePackage, carrying a liveplay2 URI whose cname parameter holds a name, a
 * number, next or prev. Every handled channel action also asks the synthesizer service to play the
 * changing prompt. The channel list is read again from a file in the app cache directory on each
 * lookup.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sellator.quavador.analyze.live.utils.LiveDataInfo;
import com.sellator.quavador.analyze.live.utils.LiveUtils;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class JerryLiveHandler extends BaseLiveAnalyse {

    private String tag = "JerryLive";
    private Context context;
    /**
     * Name of the channel list file, read straight from the cache directory root; nothing in this
     * class writes it.
     */
    private final String channelFileName = "st_live_tv_channel";
    /**
     * Target package for the launch intent and for every broadcast; setPackageName replaces it at
     * run time.
     */
    private String livePackage = "com.jerry.live.dszb";

    public JerryLiveHandler(Context context) {
        this.context = context;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public long getTimeout() {
        return 0;
    }

    @Override
    public boolean handleVoiceText(String top, String text) {
        MyLog.d(tag, "top:" + top + ", " + text);
        // The text is treated as a voice command. The return value tells the caller whether this
        // handler consumed it.
        return handleVoiceCommand(text);
    }

    @Override
    public void openDefaultLive() {
        try {
            // getLaunchIntentForPackage returns null when the package has no launchable activity,
            // so addFlags then throws and the catch logs that no live app is installed.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(livePackage);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(launchIntent);
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.d(tag, "open live tv failed, no live app installed.");
        }
    }

    @Override
    public void setAutoSwitch(boolean forceUpdate) {
    }

    @Override
    public void onChannelChanged(String last) {

    }


    private void sendChannelNumberBroadcast(Context context, int channelNumber) {

        try {
            MyLog.i(tag, "Jerry live,channel :" + channelNumber);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("liveplay2://?cname=" + channelNumber));
            // Lets the broadcast reach the app even while it is in the stopped state, and
            // setPackage limits delivery to that one package.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.setPackage(livePackage);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendChannelNameBroadcast(Context context, String channelName) {

        try {
            MyLog.i(tag, "Jerry live,channel name:" + channelName);
            // The name goes into the URI exactly as findChannelId returned it, keeping the case of
            // the original file line.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("liveplay2://?cname=" + channelName));
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.setPackage(livePackage);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans the channel file line by line and returns the first matching channel name. It returns
     * null for empty arguments, for a query made only of Chinese numerals, when nothing matches,
     * or on any read error. A line with ':' matches when its uppercased text contains the query,
     * and the part after the first ':' is returned. A line without ':' matches when the query
     * contains the whole line, which is then returned as it is. For example, query ABCD matches
     * line ABC, and query XYZ matches line ABC:XYZ and returns XYZ.
     */
    private String findChannelId(String channelFilePath, String rawChannelName) {

        if (!TextUtils.isEmpty(rawChannelName) && !TextUtils.isEmpty(channelFilePath)) {
            MyLog.d(tag, "get channnel id, raw: " + rawChannelName);

            String chineseNumbers = BaseUtils.getChineseNumberString(rawChannelName);
            boolean checkNumber = false;
            // When the query holds Chinese numerals mixed with other text, the query and each file
            // line are both converted to Arabic digits so they compare in the same form; a query
            // that is nothing but numerals is left to the number fallback in handleVoiceCommand.
            if (!TextUtils.isEmpty(chineseNumbers)) {
                if (chineseNumbers.length() == rawChannelName.length()) {
                    return null;
                }
                rawChannelName = BaseUtils.formatToArabicNumber(rawChannelName);
                checkNumber = true;
            }
            try {
                List<String> stringList = FileUtils.readLines(new File(channelFilePath), "UTF-8");
                for (int i = 0; i < stringList.size(); i++) {
                    String line = stringList.get(i);
                    if (!TextUtils.isEmpty(line)) {
                        String key = line.toUpperCase();

                        if (checkNumber) {
                            // Dashes are dropped before conversion, so a line written with a dash
                            // between letters and number can still match a query without one.
                            String alphaKey = WordsUtils.deleteSpecialWord(key, "-");
                            key= BaseUtils.formatToArabicNumber(alphaKey);
                        }
                        if ((key.contains(":") && key.contains(rawChannelName)) ||
                                (!key.contains(":") && rawChannelName.contains(key))) {

                            // channelName starts from the raw line, not the uppercased key, so the
                            // returned text keeps the file's case.
                            String channelName = line;
                            if (line.contains(":")) {
                                int count = line.indexOf(":");
                                channelName = line.substring(count + 1);
                            }
                            // For a line with ':' the query is checked again against the channel part
                            // alone, so a hit only in the text before ':' is skipped.
                            if (checkNumber) {
                                // Here the order is reversed: numerals are converted first and
                                // dashes removed afterwards, and only on the uppercased channel
                                // part.
                                String alphaKey = WordsUtils.deleteSpecialWord(BaseUtils.formatToArabicNumber(channelName.toUpperCase()), "-");
                                if (!line.contains(":") || alphaKey.contains(rawChannelName)) {
                                    return channelName;
                                }
                            } else {
                                if (!line.contains(":") || channelName.toUpperCase().contains(rawChannelName)) {
                                    return channelName;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        // Reached for empty input, when no line matches, or after a read failure, which the empty
        // catch above swallows.
        return null;
    }


    @Override
    public void updateLiveData(LiveDataInfo dataInfo) {

    }

    /**
     * Strips spoken filler from the command, normalizes CCTV wording, and returns the channel name
     * that findChannelId finds for the result, or null.
     */
    private String resolveChannelId(String command) {
        if (TextUtils.isEmpty(command)) {
            return null;
        }
        // The path is the cache root plus channelFileName, with no package subfolder; if the file
        // is absent, readLines throws inside findChannelId and the lookup yields null.
        String cacheDir = context.getCacheDir().getAbsolutePath() + File.separator;
        String channelInfoFilePathFromSystem = cacheDir + channelFileName;

        // These passes strip filler phrases such as 我想看, 频道 and 打开, so that mostly the channel
        // words remain for matching.
        String preCheckWords = WordsUtils.deleteSpecialWord(command, "我想看");
        preCheckWords = WordsUtils.deleteSpecialWord(preCheckWords, "我要看");

        preCheckWords = WordsUtils.deleteSpecialWord(preCheckWords, "频道");
        preCheckWords = WordsUtils.deleteSpecialWord(preCheckWords, "跳转到");
        preCheckWords = WordsUtils.deleteSpecialWord(preCheckWords, "打开");
        preCheckWords = WordsUtils.deleteSpecialWord(preCheckWords, "切换到");

        // 电视台 is removed before the bare 台, so the whole three-character word goes at once instead
        // of leaving 电视 behind.
        preCheckWords = WordsUtils.deleteSpecialWord(preCheckWords, "电视台");
        // keep "台" when it is part of a place name, unless the words also name 广东
        if (!preCheckWords.contains("烟台") && !preCheckWords.contains("台州") && !preCheckWords.contains("台山") && !preCheckWords.contains("台北") && !preCheckWords.contains("港台") && !preCheckWords.contains("东台")) {
            preCheckWords = WordsUtils.deleteSpecialWord(preCheckWords, "台");
        } else if (preCheckWords.contains("广东")) {
            preCheckWords = WordsUtils.deleteSpecialWord(preCheckWords, "台");
        }

        // 央视 is folded into 中央 first, so both spoken forms reach the CCTV step below, and 套 is
        // then dropped, so 央视五套 becomes 中央五.
        preCheckWords = WordsUtils.replaceSpecialWord(preCheckWords, "央视", "中央");
        preCheckWords = WordsUtils.deleteSpecialWord(preCheckWords, "套");

        // With a numeral present, 中央 becomes CCTV and the numeral is replaced by its
        // chineseToNumber value, so 中央五 becomes CCTV followed by that number; without a numeral,
        // 中央 still becomes CCTV.
        if (preCheckWords.contains("中央")) {
            String chineseNumbers = BaseUtils.getChineseNumberString(preCheckWords);
            if (!TextUtils.isEmpty(chineseNumbers)) {
                String containNumbers = BaseUtils.chineseToNumber(chineseNumbers) + "";
                preCheckWords = WordsUtils.replaceSpecialWord(preCheckWords, "中央", "CCTV");
                preCheckWords = WordsUtils.replaceSpecialWord(preCheckWords, chineseNumbers, containNumbers);
            } else {
                preCheckWords = WordsUtils.replaceSpecialWord(preCheckWords, "中央", "CCTV");
            }
        }
        String channelId = null;
        // The words pass through toChannelCode and are uppercased to match the uppercased file
        // lines in findChannelId.
        String trimedWords = LiveUtils.toChannelCode(preCheckWords);
        try {
            channelId = findChannelId(channelInfoFilePathFromSystem, trimedWords.toUpperCase());
        } catch (Exception e) {
        }
        return channelId;
    }

    @Override
    public void setPackageName(String pkg) {
        // Affects only later launches and broadcasts, since the channel file path here does not
        // depend on the package.
        this.livePackage = pkg;
    }

    /**
     * Asks the app to step forward by sending cname=next to livePackage.
     */
    public void playNextChannel() {
        MyLog.i(tag, "nextChannel");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("liveplay2://?cname=next"));
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setPackage(livePackage);
        context.sendBroadcast(intent);
    }

    /**
     * Returns true when the command was consumed. The checks run in a fixed order, so a phrase
     * containing both a next keyword and a channel name is treated as a next-channel request.
     */
    public boolean handleVoiceCommand(String command) {
        if (TextUtils.isEmpty(command)) {
            return false;
        }

        if (LiveUtils.isWatchLiveCommand(command)) {
            openDefaultLive();
            return true;
        }

        // This exact phrase is returned unconsumed; the check only matters when isWatchLiveCommand
        // did not already take it.
        if (command.equals("打开电视")) {
            return false;
        }

        if (command.contains("下一个") || command.contains("下一台") || command.contains("后一个") || command.contains("后一台")) {
            playNextChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }

        if (command.contains("上一个") || command.contains("上一台") || command.contains("前一个") || command.contains("前一台")) {
            playPreviousChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }

        // A matched channel name wins over a spoken number; the number path runs only when no name
        // matched.
        String channelId = resolveChannelId(command);

        if (TextUtils.isEmpty(channelId)) {
            String chineseNumbers = BaseUtils.getChineseNumberString(command);
            if (!TextUtils.isEmpty(chineseNumbers)) {
                // Commands that LiveUtils classes as info queries return false even when they
                // contain numerals, so they never become channel switches.
                if (LiveUtils.isInfoQuery(command)) {
                    return false;
                }
                // The numeral string found anywhere in the command is converted, and the resulting
                // number is sent as the cname value.
                int channelNumber = BaseUtils.chineseToNumber(chineseNumbers);
                sendChannelNumberBroadcast(context, channelNumber);
                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                return true;
            }
        } else {
            sendChannelNameBroadcast(context, channelId);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }
        return false;
    }

    /**
     * Mirror of playNextChannel that sends cname=prev instead.
     */
    public void playPreviousChannel() {
        MyLog.i(tag, "preChannel");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("liveplay2://?cname=prev"));
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setPackage(livePackage);
        context.sendBroadcast(intent);
    }

}
