/*
 * Controls a separately installed live TV app, by default the package in packageName, from spoken
 * commands. handleVoiceCommand hands the query to handleCommand. That method tries opening the
 * app, then next or previous channel, then a channel name looked up in a cached channel list file,
 * and finally a spoken number. Every channel change is a VIEW broadcast restricted to packageName,
 * whose liveplay2 URI carries next, prev, a name or a number in its cname parameter.
 */
package com.android.live;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sellator.quavador.analyze.live.utils.LiveDataInfo;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class JerryLiveProvider extends LiveChannelBase {
    private String logTag = "JerryLive";
    private Context context;
    /**
     * Target package for every broadcast and the launch intent; setPackageName replaces it.
     */
    private String packageName = "com.jerry.live.dszb";
    private final String cacheFileName = "st_live_tv_channel";

    public JerryLiveProvider(Context context) {
        this.context = context;
    }

    /**
     * Returns the first matching line, or null for empty arguments, a name that is only a numeral,
     * no match, or any read error. The caller uppercases channelName and each line is uppercased
     * before comparing, so case is ignored while the returned text keeps the file's casing. File
     * order decides ties: for the name CCTV5, a plain line CCTV occurs inside the name and is
     * returned if it comes before a CCTV5 line.
     */
    private String findChannelNameInFile(String filePath, String channelName) {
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
            // With a numeral present, the name and later every line go through
            // formatToArabicNumber, so both sides are compared in the same numeral form.
            hasChineseNumber = true;
            channelName = BaseUtils.formatToArabicNumber(channelName);
        }

        try {
            List<String> lines = FileUtils.readLines(new File(filePath), "UTF-8");
            for (int i = 0; i < lines.size(); i ++) {
                String line = lines.get(i);
                // Blank lines are skipped; an empty plain line would otherwise be contained in
                // every name and match at once.
                if (!TextUtils.isEmpty(line)) {
                    String tmp = line.toUpperCase();
                    if (hasChineseNumber)
                        tmp = BaseUtils.formatToArabicNumber(WordsUtils.deleteSpecialWord(tmp, "-"));
                    // lines are either "alias:channel" or a plain channel name
                    if (tmp.contains(":") && tmp.contains(channelName) ||
                        !tmp.contains(":") && channelName.contains(tmp)) {
                        if (!line.contains(":")) {
                            result = line;
                            break;
                        }
                        // For an alias:channel line, the text after the first colon is rechecked
                        // on its own, and if only the alias part matched, scanning moves on. With
                        // the name CCTV5, the line TV:CCTV5 yields CCTV5, while CCTV5:OTHER is
                        // passed over.
                        line = line.substring(line.indexOf(":") + 1);
                        if (hasChineseNumber) {
                            tmp = WordsUtils.deleteSpecialWord(BaseUtils.formatToArabicNumber(line.toUpperCase()), "-");
                            if (tmp.contains(channelName)) {
                                result = line;
                                break;
                            }
                        } else if (line.toUpperCase().contains(channelName)) {
                            result = line;
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) { }
        return result;
    }

    @Override
    public long getDelayMillis() {
        return 0;
    }

    @Override
    public boolean isSeekable() {
        return false;
    }

    /**
     * Like previousChannel, sendChannelName and sendChannelNumber, this builds a VIEW broadcast
     * limited to packageName; here cname is next.
     */
    @Override
    public void nextChannel() {
        MyLog.i(logTag, "nextChannel");
        Intent intent = new Intent();
        intent.setFlags(32);
        intent.setAction("android.intent.action.VIEW");
        intent.setData(Uri.parse("liveplay2://?cname=next"));
        intent.setPackage(packageName);
        context.sendBroadcast(intent);
    }

    @Override
    public void onChannelChanged(String number) {

    }

    /**
     * Any failure to start the package's launch intent is caught and logged as no live app
     * installed, and handleCommand still returns true.
     */
    @Override
    public void openLive() {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            context.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
            MyLog.d(logTag, "open live tv failed, no live app installed.");
        }
    }

    @Override
    public void previousChannel() {
        MyLog.i(logTag, "preChannel");
        Intent intent = new Intent();
        intent.setFlags(32);
        intent.setAction("android.intent.action.VIEW");
        intent.setData(Uri.parse("liveplay2://?cname=prev"));
        intent.setPackage(packageName);
        context.sendBroadcast(intent);
    }

    @Override
    public void setMuted(boolean mute) { }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public void onLiveInfoUpdate(LiveDataInfo info) {

    }

    @Override
    public boolean handleVoiceCommand(String top, String query) {
        MyLog.d(logTag, "top:" + top + ", " + query);
        return handleCommand(query);
    }

    /**
     * Returns true when the command was acted on and false otherwise; the checks run in a fixed
     * order and the first that fits wins. The exact phrase 打开电视 (open TV) returns false unless
     * isLiveCommand already took it. Because the name lookup comes before the number path, a
     * command containing a numeral is sent by name whenever the cache file yields a line.
     */
    public boolean handleCommand(String command) {
        if (TextUtils.isEmpty(command))
            return false;
        if (LiveUtils.isLiveCommand(command)) {
            openLive();
            return true;
        }
        if (command.equals("打开电视"))
            return false;
        // These phrases ask for the next channel. Each successful change also asks the synthesizer
        // service to play the asr.audio.play.changing audio.
        if (command.contains("下一个") || command.contains("下一台") || command.contains("后一个") || command.contains("后一台")) {
            nextChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }
        if (command.contains("上一个") || command.contains("上一台") || command.contains("前一个") || command.contains("前一台")) {
            previousChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }
        String channel = resolveChannelId(command);
        if (!TextUtils.isEmpty(channel)) {
            sendChannelName(context, channel);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        } else {
            // No line matched. A numeral in the command is sent as a channel number, unless
            // LiveUtils.isLiveQuery accepts the command, in which case false is returned instead.
            String number = BaseUtils.getChineseNumberString(command);
            if (!TextUtils.isEmpty(number)) {
                if (LiveUtils.isLiveQuery(command))
                    return false;
                int channelNum = BaseUtils.chineseToNumber(number);
                sendChannelNumber(context, channelNum);
                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isSupported(String command) {
        return true;
    }

    @Override
    public boolean isInstalled() {
        return BaseUtils.checkPackageInstalled(context, packageName);
    }

    /**
     * The name from the cache file and, in sendChannelNumber, the decimal number both travel in
     * the same cname parameter.
     */
    private void sendChannelName(Context context, String channelName) {
        try {
            MyLog.i(logTag, "Jerry live,channel name:" + channelName);
            Intent intent = new Intent();
            intent.setFlags(32);
            intent.setAction("android.intent.action.VIEW");
            intent.setData(Uri.parse("liveplay2://?cname=" + channelName));
            intent.setPackage(packageName);
            context.sendBroadcast(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void sendChannelNumber(Context context, int number) {
        try {
            MyLog.i(logTag, "Jerry live,channel :" + number);
            Intent intent = new Intent();
            intent.setFlags(32);
            intent.setAction("android.intent.action.VIEW");
            intent.setData(Uri.parse("liveplay2://?cname=" + number));
            intent.setPackage(packageName);
            context.sendBroadcast(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String resolveChannelId(String id) {
        String result = null;
        if (TextUtils.isEmpty(id))
            return null;
        String channelFileName = context.getCacheDir().getAbsolutePath() + File.separator + cacheFileName;
        String name = WordsUtils.deleteSpecialWord(id, "我想看");
        name = WordsUtils.deleteSpecialWord(name, "我要看");
        name = WordsUtils.deleteSpecialWord(name, "频道");
        name = WordsUtils.deleteSpecialWord(name, "跳转到");
        name = WordsUtils.deleteSpecialWord(name, "打开");
        name = WordsUtils.deleteSpecialWord(name, "切换到");
        name = WordsUtils.deleteSpecialWord(name, "电视台");
        // keep "台" when it is part of a place name
        if (name.contains("烟台") || name.contains("台州") || name.contains("台山") || name.contains("台北") || name.contains("港台") || name.contains("东台")) {
            if (name.contains("广东"))
                name = WordsUtils.deleteSpecialWord(name, "台");
        } else {
            name = WordsUtils.deleteSpecialWord(name, "台");
        }
        name = WordsUtils.replaceSpecialWord(name, "央视", "中央");
        name = WordsUtils.deleteSpecialWord(name, "套");
        // Without a numeral, 中央 still becomes CCTV here, whereas MiuiIptvLiveProvider deletes it.
        if (name.contains("中央")) {
            String oldNum = BaseUtils.getChineseNumberString(name);
            if (!TextUtils.isEmpty(oldNum)) {
                name = WordsUtils.replaceSpecialWord(name, "中央", "CCTV");
                String numStr = String.valueOf(BaseUtils.chineseToNumber(oldNum));
                name = WordsUtils.replaceSpecialWord(name, oldNum, numStr);
            } else {
                name = WordsUtils.replaceSpecialWord(name, "中央", "CCTV");
            }
        }
        try {
            result = findChannelNameInFile(channelFileName, name.toUpperCase());
            if (TextUtils.isEmpty(result)) { }
        } catch (Exception ex) {}
        return result;
    }
}
