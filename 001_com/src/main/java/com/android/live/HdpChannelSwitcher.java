/*
 * Handles voice commands for a live-TV player app. handleVoiceCommand opens the app, steps
 * channels with DPAD key events, or resolves a channel name to a number and launches the player's
 * activity with it. Names are resolved by normalising the spoken text in queryChannelNumber, then
 * searching the hdp_channel_info file in the app cache directory in findChannelNumber.
 * playerPackage is shared by every launch and can be replaced by either setter. The playback-state
 * overrides are stubs.
 */
package com.android.live;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.sellator.quavador.analyze.live.utils.LiveDataInfo;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class HdpChannelSwitcher extends LiveChannelBase {

    private String TAG = "HdpLive";
    private Context context;
    private final String CHANNEL_FILE = "hdp_channel_info";
    private String playerPackage = "com.heibaitv.player";

    public HdpChannelSwitcher(Context context) {
        this.context = context;
    }

    /**
     * The flag is true when the name has no Chinese numerals; then the raw name is matched against
     * each line as-is. Otherwise the name and each line are converted to Arabic digits, with
     * hyphens removed from the line, before matching. The first matching line wins.
     */
    private String findChannelNumber(String filePath, String channelName) {

        if (TextUtils.isEmpty(channelName) || TextUtils.isEmpty(filePath)) {
            return null;
        }
        MyLog.d(TAG, "get channnel id, raw: " + channelName);

        String chneseNumber = BaseUtils.getChineseNumberString(channelName);
        boolean isChineseNumberChannelName;
        if (!TextUtils.isEmpty(chneseNumber)) {
            // A name made only of numerals returns null. handleVoiceCommand then treats it as a
            // plain channel number.
            if (chneseNumber.length() == channelName.length()) {
                return null;
            }
            isChineseNumberChannelName = false;
            channelName = BaseUtils.formatToArabicNumber(channelName);
        } else {
            isChineseNumberChannelName = true;
        }

        try {
            List<String> lines = FileUtils.readLines(new File(filePath), "UTF-8");
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                if (!TextUtils.isEmpty(line)) {
                    if (isChineseNumberChannelName) {
                        if (line.contains(channelName)) {
                            // The number is read from the text starting at the first space. A
                            // matching line with no space makes substring throw, and the catch
                            // turns that into null.
                            return BaseUtils.getNumString(line.substring(line.indexOf(" ")));
                        }
                    } else {
                        String arabicLine = BaseUtils.formatToArabicNumber(line);
                        arabicLine = WordsUtils.deleteSpecialWord(arabicLine, "-");
                        if (arabicLine.contains(channelName)) {
                            return BaseUtils.getNumString(line.substring(line.indexOf(" ")));
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public long getProgress() {
        return 0L;
    }

    @Override
    public void setMuted(boolean mute) {

    }

    /**
     * Only logs. Voice-driven channel stepping goes through the DPAD key events in
     * handleVoiceCommand instead.
     */
    @Override
    public void nextChannel() {
        MyLog.i(TAG, "nextChannel");
    }

    @Override
    public void preChannel() {
        MyLog.i(TAG, "preChannel");
    }

    @Override
    public void setPackageName(String packageName) {
        playerPackage = packageName;
    }

    @Override
    public boolean handleTopActivity(String topClass, String voiceCommand) {
        MyLog.d(TAG, "top:" + topClass + ", " + voiceCommand);
        return handleVoiceCommand(voiceCommand);
    }

    @Override
    public void onLiveInfo(LiveDataInfo liveInfo) {

    }

    @Override
    public void openLiveTv() {
        try {
            // If the package is not installed, the launch intent is null. The exception that
            // follows is caught and logged.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(playerPackage);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.d(TAG, "open live tv failed, no live app installed.");
        }
    }
    
    /**
     * Checks in order: a live-TV command, next-channel phrases, previous-channel phrases, then a
     * channel lookup. It returns true when it acted, and each channel change also plays the
     * "asr.audio.play.changing" prompt.
     */
    public boolean handleVoiceCommand(String command) {
        if (TextUtils.isEmpty(command)) {
            return false;
        }

        if (LiveUtils.isLiveCommand(command)) {
            openLiveTv();
            return true;
        } else if (command.contains("下一个") || command.contains("下一台")
                || command.contains("后一个") || command.contains("后一台")) {

            // Next channel is sent as DPAD down and previous as DPAD up, so the player's own list
            // order decides the direction.
            WordsUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_DPAD_DOWN);
            WordsUtils.sendAudioFileToSynthesizerService(context,
                    "asr.audio.play.changing");

            return true;
        } else if (command.contains("上一个") || command.contains("上一台")
                || command.contains("前一个") || command.contains("前一台")) {

            WordsUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_DPAD_UP);
            WordsUtils.sendAudioFileToSynthesizerService(context,
                    "asr.audio.play.changing");

            return true;
        } else {
            String channelName = queryChannelNumber(command);
            if (TextUtils.isEmpty(channelName)) {
                // If the file lookup fails, a Chinese numeral in the command is used directly as
                // the channel number. A live query is left unhandled, returning false.
                String strNumber = BaseUtils.getChineseNumberString(command);
                if (!TextUtils.isEmpty(strNumber)) {
                    if (LiveUtils.isLiveQuery(command)) {
                        return false;
                    }
                    int arabicNumber = BaseUtils.chineseToNumber(strNumber);
                    startChannelPlayer(context, String.valueOf(arabicNumber));

                    WordsUtils.sendAudioFileToSynthesizerService(context,
                            "asr.audio.play.changing");
                    return true;
                }
                return false;
            }

            startChannelPlayer(context, channelName);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }
    }

    @Override
    public boolean playChannelByName(String channelName) {
        startChannelPlayer(context, channelName);
        return true;
    }

    /**
     * Strips request words and "台" from the command, then rewrites CCTV names. For example, "央视五套"
     * becomes "中央五套", then "中央五", then "CCTV5".
     */
    private String queryChannelNumber(String channelName) {

        if (TextUtils.isEmpty(channelName)) {
            return null;
        }

        File pathFile = context.getCacheDir();
        String path = pathFile.getAbsolutePath() + File.separator;
        String channelFilePath = path + CHANNEL_FILE;

        channelName = WordsUtils.deleteSpecialWord(channelName, "我想看");
        channelName = WordsUtils.deleteSpecialWord(channelName, "我要看");
        channelName = WordsUtils.deleteSpecialWord(channelName, "频道");
        channelName = WordsUtils.deleteSpecialWord(channelName, "跳转到");
        channelName = WordsUtils.deleteSpecialWord(channelName, "打开");
        channelName = WordsUtils.deleteSpecialWord(channelName, "切换到");
        channelName = WordsUtils.deleteSpecialWord(channelName, "电视台");

        // Keep "台" when it is part of a place name
        if (channelName.contains("烟台") || channelName.contains("台州")
                || channelName.contains("台山") || channelName.contains("台北")
                || channelName.contains("港台") || channelName.contains("东台")) {
            // Even inside a place-name phrase, "台" is still removed when the text also contains
            // "广东".
            if (channelName.contains("广东")) {
                channelName = WordsUtils.deleteSpecialWord(channelName, "台");
            }
        } else {
            channelName = WordsUtils.deleteSpecialWord(channelName, "台");
        }
        channelName = WordsUtils.replaceSpecialWord(channelName, "央视", "中央");
        channelName = WordsUtils.deleteSpecialWord(channelName, "套");
        // A "中央" name without a numeral loses the word "中央" entirely and is matched on what
        // remains.
        if (channelName.contains("中央")) {
            String strNumber = BaseUtils.getChineseNumberString(channelName);
            if (!TextUtils.isEmpty(strNumber)) {
                int arabicNumber = BaseUtils.chineseToNumber(strNumber);
                channelName = WordsUtils.replaceSpecialWord(channelName, "中央", "CCTV");
                channelName = WordsUtils.replaceSpecialWord(channelName, strNumber, String.valueOf(arabicNumber));
            } else {
                channelName = WordsUtils.deleteSpecialWord(channelName, "中央");
            }
        }

        try {
            return findChannelNumber(channelFilePath, channelName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Launches the player's hdp.player.LivePlayerNew activity with the parsed number as the int
     * extra "ChannelNum". Launch failures are only printed.
     */
    private void startChannelPlayer(Context context, String strArabicNumber) {
        try {
            MyLog.i(TAG, this.playerPackage + ",channel num:" + strArabicNumber);
            int num = BaseUtils.parseString2Int(strArabicNumber);
            Intent activityIntent = new Intent();
            activityIntent.setComponent(new ComponentName(this.playerPackage, "hdp.player.LivePlayerNew"));
            activityIntent.putExtra("ChannelNum", num);
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(activityIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean isPlayerInstalled() {
        return BaseUtils.checkPackageInstalled(context, playerPackage);
    }

    @Override
    public void setPlayerPackage(String playerPackage) {
        this.playerPackage = playerPackage;
    }
}
