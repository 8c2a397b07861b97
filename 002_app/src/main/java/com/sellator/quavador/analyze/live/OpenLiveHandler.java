/*
 * Turns recognized voice text into live-TV actions. These are an install request, opening the live
 * app, stepping channels with D-pad key presses, and jumping to a channel looked up in a channel
 * list file in the app cache directory. handleVoiceText tests phrases in a fixed order, and if
 * none matches it asks matchChannelName, which strips filler words and rewrites CCTV naming before
 * findChannelId scans the file. A Chinese number found in the text is the last fallback. Channel
 * jumps go as a service intent to livePackage while the default open launches topPackage, so
 * setPackageName and onChannelChanged must run first for either intent to reach an app.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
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

public class OpenLiveHandler extends BaseLiveAnalyse {

    private Context context;
    private String logTag = "OpenLive";
    private final String channelFileName = "st_live_tv_channel";
    private String topPackage = null;
    private String livePackage = null;

    public OpenLiveHandler(Context context) {
        this.context = context;
    }


    /**
     * Returns the first matching entry of the channel file, or null on empty input, no match, a
     * read failure, or a name that is only a Chinese number. For a line with a colon, name must
     * appear in the whole line and also in the part after the first colon, and that part is
     * returned. For a line without a colon, the whole line must sit inside name and is returned as
     * is.
     */
    private String findChannelId(String channelFilePath, String name) {
        String id = null;
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(channelFilePath)) {
            return null;
        }

        MyLog.d(logTag, "get channnel id, raw: " + name);

        boolean hasNameChinese = false;
        String chineseNumber = BaseUtils.getChineseNumberString(name);
        if (!TextUtils.isEmpty(chineseNumber)) {
            // When the whole name is its Chinese number string, no lookup is done, so a bare
            // numeral is never matched against every line that carries that digit.
            if (chineseNumber.length() == name.length()) {
                return null;
            }
            hasNameChinese = true;
            // Names with Chinese numerals are compared in Arabic digits, and each line is
            // converted the same way below so both sides use one form.
            name = BaseUtils.formatToArabicNumber(name);
        }

        try {
            List<String> lines = FileUtils.readLines(new File(channelFilePath), "UTF-8");
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                if (TextUtils.isEmpty(line)) {
                    continue;
                }
                // Lines are uppercased because matchChannelName uppercases the name before
                // calling.
                String temp = line.toUpperCase();
                if (hasNameChinese) {
                    temp = BaseUtils.formatToArabicNumber(WordsUtils.deleteSpecialWord(temp, "-"));
                }
                // Example: with name "ABC", the line "12:ABC" passes here, number becomes "ABC"
                // and is returned. "ABC:12" also passes here but fails the check below, since "12"
                // lacks "ABC". A colon-free line "ABC" matches a name "ABC HD" because the name
                // contains the line.
                if ((temp.contains(":") && temp.contains(name)) || (!temp.contains(":") && name.contains(temp))) {
                    String number = line;
                    if (number.contains(":")) {
                        number = number.substring(number.indexOf(":") + 1);
                    }

                    if (hasNameChinese) {
                        // For a name with Chinese numerals, the part after the colon gets the same
                        // uppercase, Arabic-digit and dash-free form before the containment check.
                        if (!line.contains(":") || WordsUtils.deleteSpecialWord(BaseUtils.formatToArabicNumber(number.toUpperCase()), "-").contains(name)) {
                            id = number;
                            break;
                        }
                    } else if (!line.contains(":") || number.toUpperCase().contains(name)) {
                        id = number;
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }

        return id;
    }

    @Override
    public boolean handleVoiceText(String top, String text) {
        MyLog.d(logTag, "top:" + top + ", " + text);

        if (TextUtils.isEmpty(text)) {
            return false;
        }

        if (text.contains("高清直播") && (text.contains("下载") || text.contains("安装"))) {
            installOpenLive();
            return true;
        } else if (LiveUtils.isWatchLiveCommand(text)) {
            openDefaultLive();
            return true;
        } else if (text.contains("下一个") || text.contains("下一台") || text.contains("后一个") || text.contains("后一台")) {
            // Next maps to the down key and previous to the up key, each followed by the
            // channel-changing audio prompt.
            WordsUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_DPAD_DOWN);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        } else if (text.contains("上一个") || text.contains("上一台") || text.contains("前一个") || text.contains("前一台")) {
            WordsUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_DPAD_UP);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        } else {
            // A channel name is tried before the number fallback, so text such as 中央五 first gets
            // the chance to resolve as a CCTV entry from the file.
            String channelName = matchChannelName(text);
            if (!TextUtils.isEmpty(channelName)) {
                openLiveChannel(context, top, channelName);
                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                return true;
            }

            String chineseNumber = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(chineseNumber)) {
                // Number-bearing information queries return false and stay unhandled here.
                if (LiveUtils.isInfoQuery(text)) {
                    return false;
                }
                // The value from chineseToNumber is sent as a decimal string keyword, in the same
                // search request used for named channels.
                int number = BaseUtils.chineseToNumber(chineseNumber);

                openLiveChannel(context, top, String.valueOf(number));
                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                return true;
            }
        }

        return false;
    }

    private void installOpenLive() {
        MyLog.i(logTag, "install openLive");
    }

    /**
     * Asks the livePackage service, through the custom live action, to search with the channel as
     * keyword. From API 26 a service started from the background must be started as a foreground
     * service, hence the version split.
     */
    private void openLiveChannel(Context context, String top, String channelName) {
        try {
            MyLog.i(logTag, "open live, package:" + topPackage + "channel name:" + channelName);
            Intent intent = new Intent();
            intent.setPackage(livePackage);
            intent.setAction("com.sellator.quavador.action.live");
            Bundle bundle = new Bundle();
            bundle.putString("common", "search");
            bundle.putString("keyword", channelName);
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.e(logTag, MyLog.getStackTraceString(e));
        }
    }

    @Override
    public long getTimeout() {
        return 1000;
    }

    @Override
    public void openDefaultLive() {
        MyLog.i(logTag, "openLive Default");
        try {
            // Nothing is launched until setPackageName has supplied topPackage. If the package has
            // no launch intent, getLaunchIntentForPackage returns null and the resulting exception
            // is caught.
            if (!TextUtils.isEmpty(topPackage)) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(topPackage);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void setAutoSwitch(boolean en) {

    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void onChannelChanged(String packageName) {
        // Empty names are ignored so the last known live package stays in use.
        if (!TextUtils.isEmpty(packageName)) {
            livePackage = packageName;
        }
    }

    @Override
    public void setPackageName(String packageName) {
        topPackage = packageName;
        // livePackage takes topPackage only while it is still empty, so a package set by
        // onChannelChanged is not overwritten by later calls.
        if (TextUtils.isEmpty(livePackage)) {
            livePackage = topPackage;
        }
    }

    @Override
    public void updateLiveData(LiveDataInfo liveDataInfo) {

    }

    /**
     * Reduces spoken text to channel-file form, then looks it up. Example: 我想看央视五套 loses 我想看,
     * becomes 中央五套 and then 中央五 after the trailing 套 is removed, and turns into CCTV plus the
     * chineseToNumber value of 五 before toChannelCode runs.
     */
    private String matchChannelName(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }

        String cacheFilePath = context.getCacheDir().getAbsolutePath() + File.separator;
        String file = cacheFilePath + channelFileName;

        text = WordsUtils.deleteSpecialWord(text, "我想看");
        text = WordsUtils.deleteSpecialWord(text, "我要看");

        // 电视台 is removed before the 台 handling below so that it is not cut down to a stray 电视.
        text = WordsUtils.deleteSpecialWord(text, "频道");
        text = WordsUtils.deleteSpecialWord(text, "跳转到");
        text = WordsUtils.deleteSpecialWord(text, "打开");
        text = WordsUtils.deleteSpecialWord(text, "切换到");
        text = WordsUtils.deleteSpecialWord(text, "电视台");

        // Place and station names that contain 台 keep it, except when 广东 is present, as in 广东8台,
        // where the ending 台 is still dropped.
        if (text.contains("烟台") || text.contains("台州") || text.contains("台山")
                || text.contains("台北") || text.contains("港台") || text.contains("翡翠台") || text.contains("明珠台") || text.contains("东台")) {
            if (text.contains("广东")) {
                // 广东8台
                text = WordsUtils.deleteEndWords(text, "台");
            }
        } else {
            text = WordsUtils.deleteEndWords(text, "台");
        }

        // 央视 becomes 中央 so both spoken forms follow the single CCTV rewrite below.
        text = WordsUtils.replaceSpecialWord(text, "央视", "中央");

        text = WordsUtils.deleteEndWords(text, "套");

        if (text.contains("中央")) {
            String cn = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(cn)) {
                text = WordsUtils.replaceSpecialWord(text, "中央", "CCTV");
                text = WordsUtils.replaceSpecialWord(text, cn, String.valueOf(BaseUtils.chineseToNumber(cn)));
            } else {
                text = WordsUtils.replaceSpecialWord(text, "中央", "CCTV");
            }
        }

        text = LiveUtils.toChannelCode(text);
        
        String id = null;

        try {
            // Uppercased to match the uppercased file lines in findChannelId.
            id = findChannelId(file, text.toUpperCase());
        } catch (Exception e) {
        }

        if (TextUtils.isEmpty(id)) {
        } else {
        }

        return id;
    }
}
