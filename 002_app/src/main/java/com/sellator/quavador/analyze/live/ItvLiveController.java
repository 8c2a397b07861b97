/*
 * Turns recognised voice text into commands for a live-TV app: open the app, step to the next or
 * previous channel, or tune by channel name or number. handleVoiceText tries these in a fixed
 * order and returns true when it has acted, so the caller knows the text was handled. A spoken
 * name is normalised in matchChannelFromSpeech and looked up in a comma-separated channel file in
 * the cache directory; the first field of the matching line is sent as the channel name. Every
 * channel change goes through startChannelIntent, which starts an activity in targetPackage and
 * either saves or drops that package depending on whether the start succeeded. setPackageName
 * replaces targetPackage, which changes both the launch target and the action strings.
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

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class ItvLiveController extends BaseLiveAnalyse {
    private Context context;
    /**
     * Read from the context's cache directory on every lookup; each non-empty line needs at least
     * three comma-separated fields, with the channel name first and a second name used only on the
     * Chinese-number path.
     */
    private final String channelInfoFileName = "hx_channel_info";
    private String logTag = "SuitvLive";
    /**
     * Besides being the launch target, this prefixes every channel-change action, so the
     * next-channel action is targetPackage + ".action.CHANGE_CHANNEL_NEXT".
     */
    private String targetPackage = "com.itv.live";

    public ItvLiveController(Context context) {
        this.context = context;
    }

    @Override
    public long getTimeout() {
        return 1000;
    }

    @Override
    public void setAutoSwitch(boolean active) {
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean handleVoiceText(String topPackage, String text) {
        MyLog.d(logTag, "top:" + topPackage + ", " + text);
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        // Lowercasing here lets a spoken "CCTV" match the lowercased file lines later on; the
        // Chinese phrase checks are unaffected.
        text = text.toLowerCase();
        // The watch-live command is checked first, so text that also contains a next/previous
        // phrase only opens the app.
        if (LiveChannelUtils.isWatchLiveTvCommand(text)) {
            openDefaultLive();
            return true;
        } else if (text.contains("下一个") || text.contains("下一台") || text.contains("后一个") || text.contains("后一台")) {
            nextChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        } else if (text.contains("上一个") || text.contains("上一台") || text.contains("前一个") || text.contains("前一台")) {
            preChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        } else {
            // A name lookup is tried before a bare number, so text that resolves through the
            // channel file is tuned by name even if it contains a numeral.
            String channel = matchChannelFromSpeech(text);
            MyLog.d(logTag, "got :" + channel);
            if (TextUtils.isEmpty(channel)) {
                // Fallback when no name matched: a Chinese numeral in the text becomes a channel
                // number, unless isNonChannelQuery flags the text, in which case false is returned
                // and the text is left for other handlers.
                String numText = BaseUtils.getChineseNumberString(text);
                if (!TextUtils.isEmpty(numText)) {
                    if (LiveChannelUtils.isNonChannelQuery(text)) {
                        return false;
                    }
                    // The numeral is converted to digits and sent as the channel_num string extra;
                    // the result of the switch is not checked before returning true.
                    String changeText = String.valueOf(BaseUtils.chineseToNumber(numText));
                    changeChannelByNum(context, changeText);
                    WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                    return true;
                }
            } else {
                changeChannelByName(context, channel);
                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                return true;
            }
        }
        // Reached only when no channel name matched and the text holds no Chinese numeral.
        return false;
    }

    @Override
    public void openDefaultLive() {
        MyLog.i(logTag, "openLive Default");
        try {
            // getLaunchIntentForPackage returns null when the package has no launch activity; the
            // empty catch then absorbs the exception, so nothing happens and nothing is logged.
            if (!TextUtils.isEmpty(targetPackage)) {
                Intent mIntent =
                        context.getPackageManager()
                                .getLaunchIntentForPackage(targetPackage);
                mIntent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                context.startActivity(mIntent);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onChannelChanged(String topPackage) {

    }

    @Override
    public void updateLiveData(LiveDataInfo liveDataInfo) {

    }

    @Override
    public void setPackageName(String tarPackageName) {
        this.targetPackage = tarPackageName;
    }

    public void nextChannel() {
        MyLog.i(logTag, "nextChannel Default");
        try {
            Bundle bundle = new Bundle();
            // Same "from" extra as the by-name and by-number requests; the failure handling of
            // startChannelIntent applies here too.
            bundle.putString("from", "Brightvox");
            startChannelIntent(context, targetPackage + ".action.CHANGE_CHANNEL_NEXT", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void preChannel() {
        MyLog.i(logTag, "preChannel Default");
        try {
            Bundle bundle = new Bundle();
            bundle.putString("from", "Brightvox");
            startChannelIntent(context, targetPackage + ".action.CHANGE_CHANNEL_PRE", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 支持带指定包名的activity Intent
    private boolean startChannelIntent(Context context, String action, Bundle bundle) {
        // Setting the package makes the intent reach only targetPackage. On success the package is
        // saved through saveLiveApp with value 1 and true is returned. If startActivity throws,
        // for example because no activity handles the action, control falls past the catch: the
        // package is removed from LiveChannelUtils' list and from LiveController's temporary apps,
        // and false is returned.
        try {
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction(action);
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(intent);
            LiveChannelUtils.saveLiveApp(this.context, targetPackage, 1);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 删除包名
        LiveChannelUtils.removeLiveApp(this.context, targetPackage);
        LiveController.getInstance(this.context).removeTempApp(targetPackage);
        return false;
    }

    private boolean changeChannelByName(Context context, String targetName) {
        try {
            Bundle bundle = new Bundle();
            // targetName is the first field of a line in the channel file, in its original case,
            // not the spoken text.
            bundle.putString("channel_name", targetName);
            bundle.putString("from", "Brightvox");
            return startChannelIntent(context, targetPackage + ".action.CHANGE_CHANNEL_BY_NAME", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean changeChannelByNum(Context context, String targetNum) {
        try {
            MyLog.d(logTag, "channel " + targetNum);
            Bundle bundle = new Bundle();
            bundle.putString("channel_num", targetNum);
            bundle.putString("from", "Brightvox");
            return startChannelIntent(context, targetPackage + ".action.CHANGE_CHANNEL_BY_NUM", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private String matchChannelFromSpeech(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        // Both the file name and the cache directory are fixed, so the file must be written there
        // by other code before any name can match.
        String channelInfoPath = context.getCacheDir().getAbsolutePath() + File.separator + channelInfoFileName;
        // 精简 text
        text = WordsUtils.deleteSpecialWord(text, "我想看");
        text = WordsUtils.deleteSpecialWord(text, "我要看");
        text = WordsUtils.deleteSpecialWord(text, "频道");
        text = WordsUtils.deleteSpecialWord(text, "跳转到");
        text = WordsUtils.deleteSpecialWord(text, "打开");
        text = WordsUtils.deleteSpecialWord(text, "切换到");
        text = WordsUtils.deleteSpecialWord(text, "电视台");
        // 台州，台山，台北
        if (text.contains("烟台") || text.contains("台州") || text.contains("台山") || text.contains("台北") || text.contains("港台") || text.contains("东台")) {
            if (text.contains("广东")) {
                text = WordsUtils.deleteSpecialWord(text, "台");
            }
        } else {
            text = WordsUtils.deleteSpecialWord(text, "台");
        }
        String targetText = text;
        // Example: "央视五套" becomes "中央五" here. If getChineseNumberString returns "五", the steps
        // below turn it into "CCTV5", and it is then lowercased to "cctv5" for the lookup.
        targetText = WordsUtils.replaceSpecialWord(targetText, "央视", "中央");
        targetText = WordsUtils.deleteSpecialWord(targetText, "套");
        if (targetText.contains("中央")) {
            String cnNumText = BaseUtils.getChineseNumberString(targetText);
            if (!TextUtils.isEmpty(cnNumText)) {
                targetText = WordsUtils.replaceSpecialWord(targetText, "中央", "CCTV");
                targetText = WordsUtils.replaceSpecialWord(targetText, cnNumText, String.valueOf(BaseUtils.chineseToNumber(cnNumText)));
            } else {
                // "中央" without a numeral is dropped, leaving only the remaining words to match.
                targetText = WordsUtils.deleteSpecialWord(targetText, "中央");
            }
        }
        targetText = LiveChannelUtils.normalizeChannelName(targetText);
        String channelId;
        // Any exception during the lookup counts as no match, which sends handleVoiceText to its
        // number fallback.
        try {
            channelId = findChannelIdInFile(channelInfoPath, targetText.toLowerCase());
        } catch (Exception e) {
            channelId = null;
        }
        return channelId;
    }

    private String findChannelIdInFile(String filePath, String channelName) {
        if (!TextUtils.isEmpty(channelName) && !TextUtils.isEmpty(filePath)) {
            MyLog.d(logTag, "get channnel id, raw: " + channelName);
            String numText = BaseUtils.getChineseNumberString(channelName);
            boolean isCn = false;
            if (!TextUtils.isEmpty(numText)) {
                // A name that is nothing but a Chinese number, such as "五", returns null here so
                // handleVoiceText treats it as a channel number rather than a name.
                if (numText.length() == channelName.length()) {
                    return null;
                }
                // The name is converted to Arabic digits so it compares equal to file lines
                // converted the same way below.
                channelName = BaseUtils.formatToArabicNumber(channelName);
                isCn = true;
            }
            try {
                // The whole file is read on each call; the first line that passes the checks wins.
                List<String> lines = FileUtils.readLines(new File(filePath), "UTF-8");
                for (int i = 0; i < lines.size(); i++) {
                    String line = lines.get(i);
                    if (!TextUtils.isEmpty(line)) {
                        String matchLine = line.toLowerCase();
                        if (isCn) {
                            // Only the Chinese-number path strips hyphens and converts numbers.
                            // The other path compares the lowercased line, then requires the
                            // first field itself to contain the name.
                            matchLine = BaseUtils.formatToArabicNumber(WordsUtils.deleteSpecialWord(matchLine, "-"));
                        }
                        if (matchLine.contains(channelName)) {
                            // Splits the original line, not matchLine, so the returned first field
                            // keeps its original case and hyphens.
                            String[] channelInfo = line.split(",");
                            if (channelInfo != null) {
                                if (channelInfo.length >= 3) {
                                    if (isCn) {
                                        String name = BaseUtils.formatToArabicNumber(channelInfo[0].toLowerCase());
                                        name = WordsUtils.deleteSpecialWord(name, "-");
                                        String oriName = channelInfo[1].toLowerCase();
                                        // On the number path a line also matches when the spoken
                                        // name contains the line's second field.
                                        if (name.contains(channelName) || channelName.contains(oriName)) {
                                            return channelInfo[0];
                                        }
                                    } else {
                                        if (channelInfo[0].toLowerCase().contains(channelName)) {
                                            return channelInfo[0];
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Read errors end the scan and return null.
                e.printStackTrace();
            }
        }
        return null;
    }
}
