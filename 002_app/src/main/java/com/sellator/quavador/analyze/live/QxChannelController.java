/*
 * Turns recognised speech into commands for a live-TV app, sent only as explicit activity intents.
 * handleVoiceText lowercases the speech and routes it to opening the app, next, previous, or a
 * switch by channel name or number. resolveChannelName normalises the phrase, and findChannelName
 * returns the first matching line of a comma-separated cache file. switchToChannelName and
 * switchToChannelNum then send the name or number with an action built from the current package
 * name, so setPackageName changes both the target package and every action string. isAvailable
 * reports false.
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

public class QxChannelController extends BaseLiveAnalyse {
    private String logTag = "QxLive";
    private final String cacheFileName = "hx_channel_info";
    /**
     * Default package, also used as the prefix of every action string.
     */
    private String packageName = "com.tv.qx";
    private Context context;

    /**
     * Opens an activity of the target package rather than a service. Returns true only if
     * startActivity did not throw, which it does when no activity answers the action.
     */
    private boolean startActivityWithAction(Context context, String action, Bundle bundle) {
        boolean success = false;
        try {
            Intent intent = new Intent();
            intent.setPackage(this.packageName);
            intent.setAction(action);
            intent.putExtras(bundle);
            intent.setFlags(0x10400000);
            context.startActivity(intent);
            success = true;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Each cache line holds comma-separated fields, and the first field is the channel name
     * returned on a match. The whole lowercased line must first contain the query. With at least
     * three fields, the first field must then contain the query, or, when numerals are present,
     * the query may instead contain the second field. Returns the first field in its original
     * case, or null.
     */
    private String findChannelName(String cacheFileName, String name) {
        if(TextUtils.isEmpty(name) != true) {
            if(TextUtils.isEmpty(cacheFileName) == true) {
            } else {
                MyLog.d(this.logTag, "get channnel name, raw: " + name);
                String chineseNumber = BaseUtils.getChineseNumberString(name);
                boolean hasNumber = false;
                if(TextUtils.isEmpty(chineseNumber) == false) {
                    // A name made only of Chinese numerals has nothing to match, so it is left to
                    // the numeral fallback in handleVoiceText.
                    if(chineseNumber.length() == name.length()) {
                        return null;
                    }

                    name = BaseUtils.formatToArabicNumber(name);
                    hasNumber = true;
                }

                try {
                    List<String> lines = FileUtils.readLines(new File(cacheFileName), "UTF-8");
                    int i = 0;
                    while(i < lines.size()) {
                        String line = lines.get(i).toLowerCase();
                        if(TextUtils.isEmpty(line) == false) {
                            if(hasNumber) {
                                // Numeral queries compare against lines with "-" removed and
                                // digits converted by formatToArabicNumber, so both sides use one
                                // digit form.
                                line = BaseUtils.formatToArabicNumber(WordsUtils.deleteSpecialWord(line, "-"));
                            }

                            // The whole-line test is only a prefilter: a hit in any field must
                            // still pass the field checks below, otherwise the scan moves to the
                            // next line.
                            if(line.contains(name)) {
                                String rawLine = lines.get(i);
                                String[] parts = rawLine.split(",");
                                if(parts == null) {
                                } else if(parts.length < 3) {
                                } else {
                                    if(hasNumber) {
                                        String firstPart = BaseUtils.formatToArabicNumber(parts[0]);
                                        String normalizedFirst = WordsUtils.deleteSpecialWord(firstPart, "-").toLowerCase();
                                        String secondPart = parts[1].toLowerCase();
                                        // The second test lets a short value in the second field
                                        // match a longer spoken query that contains it.
                                        if(normalizedFirst.contains(name) == true) {
                                            return parts[0];
                                        } else if(name.contains(secondPart)) {
                                            return parts[0];
                                        }
                                    } else if(parts[0].toLowerCase().contains(name)) {
                                        return parts[0];
                                    }
                                }
                            }
                        }

                        ++i;
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Sends the name under the key name with the CHANNEL_NAME action and returns whether the
     * activity start succeeded.
     */
    private boolean switchToChannelName(Context context, String name) {
        boolean success;
        try {
            // Only the exact text CCTV-9纪录 is rewritten, to CCTV-9记录; all other names are sent as
            // cached.
            String channelName = WordsUtils.replaceSpecialWord(name, "CCTV-9纪录", "CCTV-9记录");
            Bundle bundle = new Bundle();
            bundle.putString("name", channelName);
            bundle.putString("from", "ExampleVoice");
            success = this.startActivityWithAction(context, this.packageName + ".action.CHANNEL_NAME", bundle);
        } catch(Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    /**
     * Sends the number as the int extra num with the CHANNEL_NUM action.
     */
    private boolean switchToChannelNum(Context context, int channelNum) {
        boolean success;
        try {
            MyLog.d(this.logTag, "channel " + channelNum);
            Bundle bundle = new Bundle();
            bundle.putInt("num", channelNum);
            bundle.putString("from", "ExampleVoice");
            success = this.startActivityWithAction(context, this.packageName + ".action.CHANNEL_NUM", bundle);
        } catch(Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    @Override public long getTimeout() {
        return 1000;
    }

    @Override public void setAutoSwitch(boolean active) {
    }

    @Override public boolean isAvailable() {
        return false;
    }

    /**
     * Uses the same branch order as BirdChannelController but has no install branch. All matching
     * is done on the lowercased speech, so Latin letters in keywords and names compare without
     * regard to case.
     */
    @Override public boolean handleVoiceText(String view, String speech) {
        boolean handled;
        MyLog.d(this.logTag, "top:" + view + ", " + speech);
        if(TextUtils.isEmpty(speech) == true) {
        } else {
            String lowerSpeech = speech.toLowerCase();
            if(LiveUtils.isWatchLiveCommand(lowerSpeech) == true) {
                this.openDefaultLive();
                handled = true;
            } else if(lowerSpeech.contains("下一个") || lowerSpeech.contains("下一台") || lowerSpeech.contains("后一个") || lowerSpeech.contains("后一台")) {
                this.nextChannel();
                WordsUtils.sendAudioFileToSynthesizerService(this.context, "asr.audio.play.changing");
                handled = true;
            } else if(!lowerSpeech.contains("上一个") && !lowerSpeech.contains("上一台") && !lowerSpeech.contains("前一个")) {
                if(lowerSpeech.contains("前一台")) {
                    this.preChannel();
                    WordsUtils.sendAudioFileToSynthesizerService(this.context, "asr.audio.play.changing");
                    handled = true;
                } else {
                    String channelName = this.resolveChannelName(lowerSpeech);
                    MyLog.d(this.logTag, "got :" + channelName);
                    // With no cached name, a Chinese numeral becomes the channel number unless
                    // LiveUtils.isInfoQuery marks the phrase as a question.
                    if(TextUtils.isEmpty(channelName)) {
                        String chineseNumber = BaseUtils.getChineseNumberString(lowerSpeech);
                        if(TextUtils.isEmpty(chineseNumber) == true) {
                            handled = false;
                        } else if(LiveUtils.isInfoQuery(lowerSpeech)) {
                            handled = false;
                        } else {
                            this.switchToChannelNum(this.context, BaseUtils.chineseToNumber(chineseNumber));
                            WordsUtils.sendAudioFileToSynthesizerService(this.context, "asr.audio.play.changing");
                            handled = true;
                        }
                    } else {
                        // The switch result is ignored: finding a cached name is enough to report
                        // the phrase as handled.
                        this.switchToChannelName(this.context, channelName);
                        WordsUtils.sendAudioFileToSynthesizerService(this.context, "asr.audio.play.changing");
                        return true;
                    }
                }
            } else {
                this.preChannel();
                WordsUtils.sendAudioFileToSynthesizerService(this.context, "asr.audio.play.changing");
                handled = true;
            }

            return handled;
        }

        // Reached only for empty speech.
        handled = false;
        return handled;
    }

    /**
     * If the package has no launchable activity, getLaunchIntentForPackage returns null, addFlags
     * throws, and the empty catch leaves the request unanswered.
     */
    @Override public void openDefaultLive() {
        MyLog.i(this.logTag, "openLive Default");
        try {
            if(TextUtils.isEmpty(this.packageName) == true) {
            } else {
                Intent launchIntent = this.context.getPackageManager().getLaunchIntentForPackage(this.packageName);
                launchIntent.addFlags(0x10400000);
                this.context.startActivity(launchIntent);
            }
        } catch(Exception e) {
        }
    }

    @Override public void onChannelChanged(String payload) {
    }

    @Override public void updateLiveData(LiveDataInfo info) {
    }

    public QxChannelController(Context context) {
        super();
        this.context = context;
    }

    @Override public void setPackageName(String name) {
        this.packageName = name;
    }

    /**
     * Next and previous carry only the from extra, and their actions are built from the current
     * package name.
     */
    public void nextChannel() {
        MyLog.i(this.logTag, "nextChannel Default");
        try {
            Bundle bundle = new Bundle();
            bundle.putString("from", "ExampleVoice");
            this.startActivityWithAction(this.context, this.packageName + ".action.CHANNEL_NEXT", bundle);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void preChannel() {
        MyLog.i(this.logTag, "preChannel");
        try {
            Bundle bundle = new Bundle();
            bundle.putString("from", "ExampleVoice");
            this.startActivityWithAction(this.context, this.packageName + ".action.CHANNEL_PRE", bundle);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the same normalisation as BirdChannelController.resolveChannelId against the
     * hx_channel_info cache file, but returns the matched channel name itself rather than a
     * number.
     */
    private String resolveChannelName(String input) {
        String result;
        if(TextUtils.isEmpty(input) == true) {
            result = null;
        } else {
            String cacheFileName = this.context.getCacheDir().getAbsolutePath() + File.separator + "hx_channel_info";
            String text = WordsUtils.deleteSpecialWord(input, "我想看");
            text = WordsUtils.deleteSpecialWord(text, "我要看");
            text = WordsUtils.deleteSpecialWord(text, "频道");
            text = WordsUtils.deleteSpecialWord(text, "跳转到");
            text = WordsUtils.deleteSpecialWord(text, "打开");
            text = WordsUtils.deleteSpecialWord(text, "切换到");
            text = WordsUtils.deleteSpecialWord(text, "电视台");
            // Keep "台" when it is part of a place name
            if(!text.contains("烟台") && !text.contains("台州") && !text.contains("台山")
                    && !text.contains("台北") && !text.contains("港台") && !text.contains("东台")) {
                text = WordsUtils.deleteSpecialWord(text, "台");
            } else if(text.contains("广东")) {
                text = WordsUtils.deleteSpecialWord(text, "台");
            }

            // 央视 becomes 中央 and 套 is dropped, so 央视三套 and 中央三 reach the next step as the same
            // text.
            text = WordsUtils.deleteSpecialWord(WordsUtils.replaceSpecialWord(text, "央视", "中央"), "套");
            if(text.contains("中央")) {
                String chineseNumber = BaseUtils.getChineseNumberString(text);
                if(TextUtils.isEmpty(chineseNumber) == true) {
                    text = WordsUtils.deleteSpecialWord(text, "中央");
                } else {
                    text = WordsUtils.replaceSpecialWord(WordsUtils.replaceSpecialWord(text, "中央", "CCTV"), chineseNumber, String.valueOf(BaseUtils.chineseToNumber(chineseNumber)));
                }
            }

            text = LiveUtils.toChannelCode(text);
            try {
                // A null code from toChannelCode would throw on toLowerCase, and that ends as null
                // like any other lookup failure.
                result = this.findChannelName(cacheFileName, text.toLowerCase());
            } catch(Exception e) {
                result = null;
                return result;
            }
        }

        return result;
    }
}
