/*
 * Handles voice commands for a live-TV app named by packageName, mostly by looking up a channel
 * file whose fields are separated by two spaces. The constructor starts a background thread that
 * waits 500 ms and, if the app is installed, runs a LiveFilesUpdater set with the package and file
 * name. handleCommand opens the app, sends simulated DPAD up or down keys for previous or next, or
 * resolves a channel name or spoken number to text from the file's second field, which
 * startVstLive sends as the vid extra. Name lookup reads cache/<packageName>/vst_channel_info and,
 * when that is absent, falls back to the file at the cache root and starts another updater run.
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

public class VstLiveHandler extends BaseLiveAnalyse {
    private String logTag = "VstLive";
    /**
     * Lines are split on two spaces. Field 0 is matched against channel names, field 1 supplies
     * the returned text, and field 2 is compared exactly with a spoken number in
     * lookupChannelName.
     */
    private final String channelInfoFileName = "vst_channel_info";

    private Context context;
    private String packageName = "com.vst.live";


    public VstLiveHandler(Context context) {
        this.context = context;
        initChannelInfo();
    }

    @Override
    public long getTimeout() {
        return 0;
    }

    private void initChannelInfo() {
        // setAutoSwitch ignores its flag, so this behaves the same as the forced call in
        // resolveChannelNum.
        setAutoSwitch(false);
    }


    @Override
    public void setAutoSwitch(boolean force) {
        try {
            // Each call starts its own thread and returns at once, so the current lookup never
            // waits for the updater.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An interruption during the sleep, or a failure in the updater, is caught
                        // and printed inside the thread.
                        Thread.sleep(500);
                        boolean result = LiveUtils.isAppInstalled(context, packageName);
                        if (!result) {
                            return;
                        }
                        LiveFilesUpdater updater = new LiveFilesUpdater(context);
                        updater.setChannel(packageName);
                        updater.setFileName(channelInfoFileName);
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
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean handleVoiceText(String topActivity, String command) {
        MyLog.d(logTag, "top:" + topActivity + ", " + command);
        // The command is passed on unchanged and never lower-cased, so any Latin letters in it
        // must match the file's case exactly.
        return handleCommand(command);
    }

    @Override
    public void openDefaultLive() {
        try {
            if (!TextUtils.isEmpty(packageName)) {
                // A missing launch intent makes addFlags throw; the exception is printed and
                // nothing starts.
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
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

    /**
     * Mirrors the comma-file lookup but splits on two spaces, applies no lower-casing, and returns
     * getChineseNumberString of field 1 instead of the name field.
     */
    private String findChannelNum(String fileName, String name) {
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(fileName)) {
            MyLog.d(logTag, "get channnel id, raw: " + name);
            String nameStr = name;
            boolean digital = false;
            String chineseNumber = BaseUtils.getChineseNumberString(name);
            if (!TextUtils.isEmpty(chineseNumber)) {
                // A name that is only a numeral returns null, so handleCommand falls through to
                // the number-to-channel path.
                if (chineseNumber.length() == nameStr.length()) {
                    return null;
                }
                digital = true;
                nameStr = BaseUtils.formatToArabicNumber(nameStr);

            }

            try {
                List<String> lines = FileUtils.readLines(new File(fileName), "UTF-8");
                for (int i = 0; i < lines.size(); i++) {
                    String line = lines.get(i);
                    if (!TextUtils.isEmpty(line)) {
                        String normalizedLine = line;
                        if (digital) {
                            // In numeral mode, hyphens are removed from the line before numerals
                            // are converted, so the whole-line check compares like forms.
                            normalizedLine = BaseUtils.formatToArabicNumber(WordsUtils.deleteSpecialWord(normalizedLine, "-"));
                        }
                        // The whole-line check is only a prefilter; a line must also pass the
                        // narrower check on field 0 below.
                        if (normalizedLine.contains(nameStr)) {
                            String[] parts = line.split("  ");
                            if (parts != null && parts.length >= 3) {
                                if (digital) {

                                    String firstPart = BaseUtils.formatToArabicNumber(parts[0]);
                                    String normalizedFirst = WordsUtils.deleteSpecialWord(firstPart, "-");


                                    if (normalizedFirst.contains(nameStr)) {
                                        return BaseUtils.getChineseNumberString(parts[1]);
                                    }
                                } else {
                                    if (parts[0].contains(nameStr)) {
                                        return BaseUtils.getChineseNumberString(parts[1]);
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


    public boolean handleCommand(String command) {
        if (TextUtils.isEmpty(command)) {
            return false;
        }
        // This fixed phrase opens the app just as a generic watch-live command does, but it is
        // checked first.
        if (command.contains("小薇直播")) {
            openDefaultLive();
            return true;
        } else if (LiveUtils.isWatchLiveCommand(command)) {
            openDefaultLive();
            return true;
        } else if (command.contains("下一个") || command.contains("下一台") || command.contains("后一个") || command.contains("后一台")) {
            // Next maps to DPAD_DOWN and previous to DPAD_UP, sent as simulated key actions rather
            // than intents to the app.
            WordsUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_DPAD_DOWN);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        } else if (command.contains("上一个") || command.contains("上一台") || command.contains("前一个") || command.contains("前一台")) {
            WordsUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_DPAD_UP);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        } else {
            // The returned text from field 1 goes straight into the vid extra.
            String cid = resolveChannelNum(command);
            if (!TextUtils.isEmpty(cid)) {
                startVstLive(context, cid);
                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                return true;
            } else {
                String cidChinese = BaseUtils.getChineseNumberString(command);
                if (!TextUtils.isEmpty(cidChinese)) {
                    // A numeric information query is declined before any lookup.
                    if (LiveUtils.isInfoQuery(command)) {
                        return false;
                    }
                    int cidInt = BaseUtils.chineseToNumber(cidChinese);
                    // The spoken number goes to lookupChannelName as a decimal string. If no line
                    // has it in field 2, the method returns false and plays no prompt.
                    String cin = lookupChannelName(cidInt + "");
                    if (!TextUtils.isEmpty(cin)) {
                        startVstLive(context, cin);
                        WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private String resolveChannelNum(String command) {
        if (TextUtils.isEmpty(command)) {
            return null;
        }
        String dialfilePath = context.getCacheDir().getAbsolutePath() + File.separator;
        String filePath = dialfilePath + packageName + File.separator + channelInfoFileName;
        try {
            // If the per-package file is absent, the root-level file is used for this lookup and a
            // background refresh starts. If that file is missing too, findChannelNum catches the
            // read error and returns null.
            if (!BaseUtils.checkFileIsExist(filePath)) {
                filePath = dialfilePath + channelInfoFileName;
                setAutoSwitch(true);
            }
        } catch (Exception ex) {
        }
        String channel = command;
        channel = WordsUtils.deleteSpecialWord(channel, "我想看");
        channel = WordsUtils.deleteSpecialWord(channel, "我要看");
        channel = WordsUtils.deleteSpecialWord(channel, "频道");
        channel = WordsUtils.deleteSpecialWord(channel, "跳转到");
        channel = WordsUtils.deleteSpecialWord(channel, "打开");
        channel = WordsUtils.deleteSpecialWord(channel, "切换到");
        channel = WordsUtils.deleteSpecialWord(channel, "电视台");
        // 台 is removed except inside the listed place names, which keep it unless 广东 also appears.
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
        channel = WordsUtils.deleteSpecialWord(channel, "套");

        // 中央 plus a numeral becomes CCTV followed by the converted number; 中央 alone is deleted.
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
            return findChannelNum(filePath, newname);
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Only vid and isCustom are sent. A start failure is printed, not reported, so handleCommand
     * plays the prompt regardless.
     */
    private void startVstLive(Context context, String vid) {
        try {
            MyLog.i(logTag, "vst live,channel id:" + vid);
            Intent intentVst = new Intent();
            intentVst.setPackage(packageName);
            intentVst.setAction("myvst.intent.action.Live");
            intentVst.putExtra("isCustom", 0);
            intentVst.putExtra("vid", vid);
            intentVst.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(intentVst);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Despite its name, this takes a decimal number string such as "15" and returns the field 1
     * text of the first line whose field 2 equals it exactly. The contains check is a prefilter,
     * and the exact test keeps "5" from matching a line numbered "15". Only the per-package file
     * is read; there is no fallback to the cache root.
     */
    private String lookupChannelName(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        MyLog.d(logTag, "get channnel num, raw: " + name);
        String dialfilePath = context.getCacheDir().getAbsolutePath() + File.separator;
        String filePath = dialfilePath + packageName + File.separator + channelInfoFileName;
        try {
            List<String> lines = FileUtils.readLines(new File(filePath), "UTF-8");
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                if (!TextUtils.isEmpty(line)) {
                    if (line.contains(name)) {
                        String[] sts = line.split("  ");
                        if (sts != null && sts.length >= 3) {
                            if (sts[2].equals(name)) {
                                return BaseUtils.getChineseNumberString(sts[1]);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
