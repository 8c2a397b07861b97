/*
 * Turns recognized voice text into control of an external live-TV player app. handleVoiceText
 * passes the text to handleCommand, which checks in a fixed order: a watch-TV request, then
 * next/previous phrases (sent as DPAD down/up key presses), then a channel name, and finally a
 * spoken number. Channel names go through findChannel, which strips filler words and rewrites CCTV
 * forms. findChannelName then looks the cleaned name up line by line in a cached file and returns
 * a channel number. startLivePlayer launches the player with that number, and playerPackage, which
 * setPackageName and onChannelChanged can replace, decides which app each launch targets.
 */
package com.sellator.quavador.analyze.live;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.sellator.quavador.analyze.live.utils.LiveChannelUtils;
import com.sellator.quavador.analyze.live.utils.LiveDataInfo;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class HdpLiveController extends BaseLiveAnalyse {
    /**
     * Supplies the package manager, the cache directory that holds the channel file, and
     * startActivity for every launch; it is set once in the constructor.
     */
    private Context context;
    private String logTag = "HdpLive";

    private final String channelInfoFileName = "hdp_channel_info";
    /**
     * Package that both launch paths target; setPackageName and onChannelChanged both overwrite
     * it.
     */
    private String playerPackage = "com.heibaitv.player";

    @Override
    public boolean handleVoiceText(String topName, String text) {
        MyLog.d(logTag, "top:" + topName + ", " + text);
        return handleCommand(text);
    }

    @Override
    public void setAutoSwitch(boolean autoSwitch) {
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public void openDefaultLive() {
        try {
            // getLaunchIntentForPackage returns null when the package has no launcher activity, so
            // addFlags throws and the catch logs that no live app is installed.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(playerPackage);
            // FLAG_ACTIVITY_NEW_TASK is required because the context is not necessarily an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.d(logTag, "open live tv failed, no live app installed.");
        }
    }

    @Override
    public long getTimeout() {
        return 0;
    }

    public HdpLiveController(Context context) {
        this.context = context;
    }

    @Override
    public void onChannelChanged(String name) {
        this.playerPackage = name;
    }

    @Override
    public void updateLiveData(LiveDataInfo info) {

    }

    @Override
    public void setPackageName(String name) {
        playerPackage = name;
    }

    /**
     * Returns true when the text was acted on. Returns false for empty text, for text whose number
     * belongs to a non-channel query, and for text with neither a known channel nor a number. The
     * first three branches fall through to the final return true, including openDefaultLive when
     * its launch failed.
     */
    public boolean handleCommand(String text) {
        if (TextUtils.isEmpty(text)) return false;
        if (LiveChannelUtils.isWatchLiveTvCommand(text)) openDefaultLive();
        else if (text.contains("下一个") || text.contains("下一台") || text.contains("后一个") || text.contains("后一台")) {
            // Channel stepping injects a DPAD key press rather than sending an intent to the
            // player.
            WordsUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_DPAD_DOWN);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
        } else if (text.contains("上一个") || text.contains("上一台") || text.contains("前一个") || text.contains("前一台")) {
            WordsUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_DPAD_UP);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
        } else {
            //play channel
            String channelName = findChannel(text);
            // With no name match, the code falls back to a number spoken in the text.
            // isNonChannelQuery gets a veto first, so number-bearing text that is not a channel
            // request is reported as unhandled.
            if (TextUtils.isEmpty(channelName)) {
                String chineseNumber = BaseUtils.getChineseNumberString(text);
                if (!TextUtils.isEmpty(chineseNumber)) {
                    if (LiveChannelUtils.isNonChannelQuery(text)) return false;
                    int chanelNum = BaseUtils.chineseToNumber(chineseNumber);
                    startLivePlayer(context, String.valueOf(chanelNum));
                    WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                    return true;
                } else return false;

            } else {
                startLivePlayer(context, channelName);
                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                return true;
            }
        }
        return true;
    }

    /**
     * Reduces a spoken request to a search key and looks it up. Returns the channel number string
     * from the file, or null when the text is empty or nothing matches. The file is read from the
     * cache directory under channelInfoFileName, so it must exist there before any lookup can
     * succeed.
     */
    private String findChannel(String channel) {
        if (TextUtils.isEmpty(channel)) return null;
        String directory = context.getCacheDir().getAbsolutePath() + File.separator;
        String channelInfoFile = directory + channelInfoFileName;

        // Request phrases (want to watch, channel, jump to, open, switch to, TV station) are
        // stripped. 电视台 goes before the lone 台 below so the whole word is removed at once.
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

        // 央视 is rewritten to 中央 so both spellings take the CCTV path, and the numbering suffix 套
        // is dropped, e.g. 央视五套 becomes 中央五.
        name = WordsUtils.deleteSpecialWord(WordsUtils.replaceSpecialWord(name, "央视", "中央"), "套");

        // With a number present, 中央五 becomes CCTV五 and then CCTV plus the chineseToNumber value of
        // 五. Without a number, only 中央 is dropped and the rest of the name is searched.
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
            return findChannelName(channelInfoFile, searchTxt);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns on the first file line that contains the key. The result is the number string found
     * in that line from its first space on, so lines are expected as a name, a space, then a
     * number. Any read or parse exception yields null.
     */
    private String findChannelName(String filePath, String channelName) {
        if (TextUtils.isEmpty(channelName) || TextUtils.isEmpty(filePath)) return null;
        MyLog.d(logTag, "get channnel id, raw: " + channelName);
        boolean isNum;
        String chineseNumber = BaseUtils.getChineseNumberString(channelName);
        if (TextUtils.isEmpty(chineseNumber)) isNum = false;
        else {
            // A key made only of a number is refused, so handleCommand falls back to treating the
            // text as a spoken channel number.
            if (chineseNumber.length() == channelName.length()) return null;
            else isNum = true;

            // The key and each line are converted to Arabic digits, and lines lose their dashes,
            // so a key such as CCTV5 matches a line written CCTV-5.
            channelName = BaseUtils.formatToArabicNumber(channelName);
        }

        try {
            List<String> channelLists = FileUtils.readLines(new File(filePath), "UTF-8");
            for (int i = 0; i < channelLists.size(); i++) {
                String channel = channelLists.get(i);
                if (TextUtils.isEmpty(channel)) continue;
                if (isNum) {
                    String formatted = BaseUtils.formatToArabicNumber(channel);
                    formatted = WordsUtils.deleteSpecialWord(formatted, "-");
                    if (formatted.contains(channelName))
                        return BaseUtils.getChineseNumberString(channel.substring(channel.indexOf(" ")));
                } else {
                    if (channel.contains(channelName))
                        return BaseUtils.getChineseNumberString(channel.substring(channel.indexOf(" ")));
                }

            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    private void startLivePlayer(Context context, String channelName) {//String channel number
        try {
            MyLog.i(logTag, playerPackage + "," + "channel num:" + channelName);
            // channelName holds a number string from findChannelName or handleCommand; it is
            // converted to the int that the ChannelNum extra carries.
            int channelNum = BaseUtils.chineseToNumber(channelName);
            Intent intent = new Intent();
            // Targets a fixed activity class inside playerPackage. If startActivity throws, the
            // exception is only printed, and callers still return true and play the audio cue.
            intent.setComponent(new ComponentName(playerPackage, "hdp.player.LivePlayerNew"));
            intent.putExtra("ChannelNum", channelNum);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
