/*
 * Handles voice commands for a live-TV app in livePackage by opening it, simulating remote up and
 * down keys, or passing a channel number to LiveUtils.checkDefaultInputMethod. The constructor
 * starts a background refresh of the channel list through LiveFilesUpdater, and resolveChannelId
 * starts another whenever the per-package list file is missing. Channel lookup first cleans the
 * spoken command, then findChannelNumber scans the list file and returns the numeral from the
 * matching line's title as decimal digits. If no line matches, a numeral spoken in the command is
 * used directly. Every handled action also asks the synthesizer service to play the changing
 * prompt.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.sellator.quavador.analyze.live.utils.LiveDataInfo;
import com.sellator.quavador.analyze.live.utils.LiveUtils;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class JwLiveHandler extends BaseLiveAnalyse {

    private String tag = "JwLive";
    private Context context;
    /**
     * List file name; resolveChannelId looks for it first in a folder named after livePackage
     * inside the cache directory, then at the cache root.
     */
    private final String channelFileName = "vst_channel_info";
    /**
     * Package that is checked for installation, handed to the updater and launched; setPackageName
     * replaces it.
     */
    private String livePackage = "com.jd.live";

    public JwLiveHandler(Context context) {
        this.context = context;
        // Starts the background list refresh as soon as the handler is built, so the file may not
        // exist yet when the first command arrives.
        initChannelData();
    }

    private void initChannelData() {
        setAutoSwitch(false);
    }

    @Override
    public long getTimeout() {
        return 3000;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean handleVoiceText(String top, String text) {
        MyLog.d(tag, "top:" + top + ", " + text);
        return handleVoiceCommand(text);
    }

    @Override
    public void updateLiveData(LiveDataInfo dataInfo) {

    }

    @Override
    public void setPackageName(String pkg) {
        this.livePackage = pkg;
    }

    @Override
    public void openDefaultLive() {
        try {
            if (!TextUtils.isEmpty(livePackage)) {
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(livePackage);
                // CLEAR_TOP brings the app back to its root activity if it is already running; a
                // null launch intent for an uninstalled package throws here and is only printed.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(launchIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the refresh on a new thread for each call, so repeated calls from resolveChannelId
     * while the file is still missing can start several updaters at the same time.
     */
    @Override
    public void setAutoSwitch(boolean forceUpdate) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Waits 500 ms before the install check; if livePackage is not installed,
                        // the thread ends without updating anything.
                        Thread.sleep(500);
                        if (!LiveUtils.isAppInstalled(context, livePackage)) {
                            return;
                        }
                        // Each run builds a fresh updater and sets the package and file name
                        // before updater.run() is called directly, so its work happens on this
                        // background thread.
                        LiveFilesUpdater updater = new LiveFilesUpdater(context);
                        updater.setChannel(livePackage);
                        updater.setFileName(channelFileName);
                        updater.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onChannelChanged(String last) {

    }

    /**
     * Lines are split on two spaces and need at least three fields: field 0 is the id and field 2
     * the title. The whole line and the id must both contain the query. Only the Chinese-number
     * part of the title is returned, as decimal digits. Matching is case-sensitive here, and the
     * first hit wins.
     */
    private String findChannelNumber(String channelFilePath, String rawChannelName) {

        if (!TextUtils.isEmpty(rawChannelName) && !TextUtils.isEmpty(channelFilePath)) {
            MyLog.d(tag, "get channnel id, raw: " + rawChannelName);

            // A query made only of Chinese numerals returns null so that handleVoiceCommand uses
            // its number fallback; mixed queries are converted to digits and switch the scan to
            // the normalized branch.
            String chineseNumbers = BaseUtils.getChineseNumberString(rawChannelName);
            boolean checkNumber = false;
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
                        String key = line;

                        if (checkNumber) {
                            // For the whole-line test, dashes are removed before numerals are
                            // converted, while the id below is converted first and has its dashes
                            // removed after.
                            key = WordsUtils.deleteSpecialWord(key, "-");
                            String alphaKey = BaseUtils.formatToArabicNumber(key);

                            if (alphaKey.contains(rawChannelName)) {
                                // Fields are separated by exactly two spaces, so a line using
                                // single spaces or tabs yields fewer than three fields and is
                                // skipped. For example, ABC  news  五 splits into ABC, news and 五,
                                // and query AB returns the chineseToNumber value of 五.
                                String[] infoArr = line.split("  ");
                                if (infoArr != null && infoArr.length >= 3) {
                                    String id = infoArr[0];
                                    String channelTitle = infoArr[2];
                                    id = BaseUtils.formatToArabicNumber(id);
                                    id = WordsUtils.deleteSpecialWord(id, "-");

                                    if (id.contains(rawChannelName)) {
                                        // If the title holds no numerals, that empty result is
                                        // returned unconverted, and handleVoiceCommand then treats
                                        // it as no match.
                                        channelTitle = BaseUtils.getChineseNumberString(channelTitle);
                                        if (!TextUtils.isEmpty(channelTitle)) channelTitle = BaseUtils.chineseToNumber(channelTitle) + "";
                                        return channelTitle;
                                    }
                                }
                            }
                        } else {
                            if (key.contains(rawChannelName)) {
                                String[] infoArr = line.split("  ");
                                if (infoArr != null && infoArr.length >= 3) {
                                    String id = infoArr[0];
                                    String channelTitle = infoArr[2];
                                    if (id.contains(rawChannelName)) {
                                        channelTitle = BaseUtils.getChineseNumberString(channelTitle);
                                        if (!TextUtils.isEmpty(channelTitle)) channelTitle = BaseUtils.chineseToNumber(channelTitle) + "";
                                        return channelTitle;
                                    }
                                }

                            }
                        }

                    }
                }
            } catch (Exception e) {
                // Read or parse failures are printed, and the method falls through to return null.
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Builds the list path, starts a refresh when the per-package file is missing, cleans the
     * command, and returns the digits that findChannelNumber yields, or null.
     */
    private String resolveChannelId(String command) {
        if (TextUtils.isEmpty(command)) {
            return null;
        }
        String cacheDir = context.getCacheDir().getAbsolutePath() + File.separator;
        String channelInfoFilePathFromSystem = cacheDir + livePackage + File.separator + channelFileName;
        try {
            // When the per-package file is absent, the root-level file is read instead and a new
            // refresh thread is started; this lookup does not wait for that thread.
            if (!BaseUtils.checkFileIsExist(channelInfoFilePathFromSystem)) {
                channelInfoFilePathFromSystem = cacheDir + channelFileName;
                setAutoSwitch(true);
            }
        } catch (Exception e) {
        }

        String preCheckWords = WordsUtils.deleteSpecialWord(command, "我想看");
        preCheckWords = WordsUtils.deleteSpecialWord(preCheckWords, "我要看");

        preCheckWords = WordsUtils.deleteSpecialWord(preCheckWords, "频道");
        preCheckWords = WordsUtils.deleteSpecialWord(preCheckWords, "跳转到");
        preCheckWords = WordsUtils.deleteSpecialWord(preCheckWords, "打开");
        preCheckWords = WordsUtils.deleteSpecialWord(preCheckWords, "切换到");

        preCheckWords = WordsUtils.deleteSpecialWord(preCheckWords, "电视台");
        // keep "台" when it is part of a place name, unless the words also name 广东
        if (!preCheckWords.contains("烟台") && !preCheckWords.contains("台州") && !preCheckWords.contains("台山") && !preCheckWords.contains("台北") && !preCheckWords.contains("港台") && !preCheckWords.contains("东台")) {
            preCheckWords = WordsUtils.deleteSpecialWord(preCheckWords, "台");
        } else if (preCheckWords.contains("广东")) {
            preCheckWords = WordsUtils.deleteSpecialWord(preCheckWords, "台");
        }

        preCheckWords = WordsUtils.replaceSpecialWord(preCheckWords, "央视", "中央");
        preCheckWords = WordsUtils.deleteSpecialWord(preCheckWords, "套");

        if (preCheckWords.contains("中央")) {
            String chineseNumbers = BaseUtils.getChineseNumberString(preCheckWords);
            if (!TextUtils.isEmpty(chineseNumbers)) {
                String containNumbers = BaseUtils.chineseToNumber(chineseNumbers) + "";
                preCheckWords = WordsUtils.replaceSpecialWord(preCheckWords, "中央", "CCTV");
                preCheckWords = WordsUtils.replaceSpecialWord(preCheckWords, chineseNumbers, containNumbers);
            } else {
                // Unlike JerryLiveHandler, 中央 without a numeral is simply deleted here rather than
                // turned into CCTV.
                preCheckWords = WordsUtils.deleteSpecialWord(preCheckWords, "中央");
            }
        }

        String channelId = null;
        // The toChannelCode output is passed on as it is, without the uppercasing that
        // JerryLiveHandler applies.
        String trimedWords = LiveUtils.toChannelCode(preCheckWords);
        try {
            channelId = findChannelNumber(channelInfoFilePathFromSystem, trimedWords);
        } catch (Exception e) {
        }
        return channelId;
    }

    /**
     * Returns true when the command was consumed. The checks run in order, so next and previous
     * keywords win over any channel name or number in the same command.
     */
    public boolean handleVoiceCommand(String command) {
        if (TextUtils.isEmpty(command)) {
            return false;
        }

        if (LiveUtils.isWatchLiveCommand(command)) {
            openDefaultLive();
            return true;
        }

        if (command.contains("下一个") || command.contains("下一台") || command.contains("后一个") || command.contains("后一台")) {
            // Channel stepping uses simulated DPAD key presses, down for next and up for previous,
            // instead of broadcasts.
            WordsUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_DPAD_DOWN);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }

        if (command.contains("上一个") || command.contains("上一台") || command.contains("前一个") || command.contains("前一台")) {
            WordsUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_DPAD_UP);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }

        // Even a found channel yields only digits, taken from the title field of the matching list
        // line.
        String channelId = resolveChannelId(command);

        if (TextUtils.isEmpty(channelId)) {
            String chineseNumbers = BaseUtils.getChineseNumberString(command);
            if (!TextUtils.isEmpty(chineseNumbers)) {
                // Info queries that contain numerals are left unconsumed instead of switching the
                // channel.
                if (LiveUtils.isInfoQuery(command)) {
                    return false;
                }
                int channelNumber = BaseUtils.chineseToNumber(chineseNumbers);
                // The spoken number is turned into decimal text and passed to
                // checkDefaultInputMethod, the same path the looked-up digits take below.
                LiveUtils.checkDefaultInputMethod(context, channelNumber+"");
                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                return true;
            }
        } else {
            LiveUtils.checkDefaultInputMethod(context, channelId);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }
        return false;
    }

}
