/*
 * Turns a recognized voice phrase into a live TV action on a configurable app: it can launch the
 * app, send D-pad up or down key events to change channel, or start a search service with a
 * channel id or number. openByChannelName(top, name) is the entry point. It tries fixed phrase
 * groups first, then findChannelId, which strips filler words, normalizes CCTV names and passes
 * the key to lookupChannelId, which scans the cached channel file line by line. setPackageName
 * sets the launch target and apiPackageName sets the service target, so they must be set before
 * anything is opened. The Context constructor must be used.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.sellator.quavador.analyze.live.utils.LiveDataInfo;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class OpenLive extends QuavaDorLive {
    private String tag = "OpenLive";
    private Context context;
    /**
     * Name of the channel list file, read from the app cache directory on every lookup.
     */
    private final String channelFileName = "st_live_tv_channel";

    /**
     * App started by openLive; also the default value for apiPackageName.
     */
    private String packageName = null;
    /**
     * Package that receives the search service intent; setApiPackageName sets it, and
     * setPackageName copies its value here while this is still empty.
     */
    private String apiPackageName = null;

    /**
     * Leaves context null; methods that read context need the Context constructor instead.
     */
    public OpenLive() {

    }

    /**
     * Only logs; install phrases are acknowledged with no further action.
     */
    private void installLive() {
        MyLog.i(tag, "install openLive");
    }

    @Override
    public boolean hasLiveApp() {
        return false;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public void nextChannel() {
        MyLog.i(tag, "nextChannel Default");
    }

    @Override
    public boolean openByChannelName(String s) {
        // Returns true without any lookup; channel names are handled by the two-argument form.
        return true;
    }

    @Override
    public boolean openByChannelNumber(String s) {
        return true;
    }

    /**
     * Starts packageName's launch activity in a new task, clearing activities above it. Does
     * nothing when packageName is empty, and drops any exception, such as the null launch intent
     * returned for an uninstalled package.
     */
    @Override
    public void openLive() {
        MyLog.i(tag, "openLive Default");

        try {
            if (!TextUtils.isEmpty(packageName)) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                context.startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void preChannel() {
        MyLog.i(tag, "preChannel Default");
    }

    /**
     * Ignores empty values, so a configured API package is never cleared.
     */
    @Override
    public void setApiPackageName(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            this.apiPackageName = packageName;
        }
    }

    /**
     * Stores the launch package and reuses it as the service target only while apiPackageName is
     * still empty. A later setApiPackageName overrides that default, but a later setPackageName
     * does not.
     */
    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
        if (TextUtils.isEmpty(apiPackageName)) {
            apiPackageName = packageName;
        }
    }

    /**
     * Sends a service intent to apiPackageName with action com.sellator.quavador.action.live and
     * extras common=search and keyword=channelName; top is not used. On Android O and later it
     * goes through startForegroundService, because background service starts are restricted there.
     * Failures are logged, not thrown.
     */
    private void launchChannelSearch(Context context, String top, String channelName) {
        try {
            MyLog.i(tag, "open live, package:" + packageName + "channel name:" + channelName);
            Intent intent = new Intent();
            intent.setPackage(apiPackageName);
            intent.setAction("com.sellator.quavador.action.live");

            Bundle bundle = new Bundle();
            bundle.putString("common", "search");
            bundle.putString("keyword", channelName);
            intent.putExtras(bundle);

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.e(tag, MyLog.getStackTraceString(e));
        }
    }

    /**
     * The first matching rule decides the result, so order matters. Install phrases (live plus
     * download or install) come first, then open phrases, then next and previous phrases, which
     * are handled as key presses before any channel lookup. Returns false for empty input,
     * filtered numeric phrases or no match.
     */
    @Override
    public boolean openByChannelName(String top, String channelName) {
        MyLog.d(tag, "top:" + top + ", " + channelName);

        if (TextUtils.isEmpty(channelName)) {
            return false;
        }

        if (channelName.contains("高清直播") && (channelName.contains("下载") || channelName.contains("安装"))) {
            installLive();
            return true;
        }

        if (channelName.contains("打开高清直播") || channelName.contains("电视直播") || channelName.contains("直播频道") || channelName.equals("我要看电视") || channelName.equals("我想看电视") || channelName.equals("看电视") || channelName.contains("央视频道")) {
            openLive();
            return true;
        }

        // Next channel maps to D-pad down and previous to D-pad up, each followed by the
        // channel-changing audio prompt.
        if (channelName.contains("下一个") || channelName.contains("下一台") || channelName.contains("后一个") || channelName.contains("后一台")) {
            WordsUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_DPAD_DOWN);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }

        if (channelName.contains("上一个") || channelName.contains("上一台") || channelName.contains("前一个") || channelName.contains("前一台")) {
            WordsUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_DPAD_UP);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }

        // The channel file lookup runs first; only when it finds nothing is the phrase treated as
        // a spoken channel number.
        String id = findChannelId(channelName);
        if (!TextUtils.isEmpty(id)) {
            launchChannelSearch(context, top, id);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }

        // Fallback: a Chinese numeral in the phrase is converted to digits and sent as the search
        // keyword, unless LiveUtils.hasFilterKeywords rejects the phrase, which returns false.
        String chinese = BaseUtils.getChineseNumberString(channelName);
        if (!TextUtils.isEmpty(chinese)) {
            if (LiveUtils.hasFilterKeywords(channelName)) {
                return false;
            }
            int num = BaseUtils.chineseToNumber(chinese);
            launchChannelSearch(context, top, String.valueOf(num));
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }
        return false;
    }

    @Override
    public boolean openByChannelNumber(String top, String numOfLive) {
        // Ignores top and forwards to the one-argument form, which returns true.
        return this.openByChannelNumber(numOfLive);
    }

    @Override
    public long getDelayTime() {
        return 1000;
    }

    @Override
    public void liveDataUpdate(boolean status) {
    }

    @Override
    public void setLiveDataInfo(LiveDataInfo liveDataInfo) {

    }

    @Override
    public boolean needPreRun() {
        return true;
    }

    /**
     * Constructor used by OpenLiveFactory.createLive(Context). The stored Context is used for
     * launching, key events, audio prompts and the cache directory.
     */
    public OpenLive(Context context) {
        this.context = context;
    }

    /**
     * Normalizes the spoken phrase into a lookup key. It strips request verbs and the words for
     * channel and TV station, drops the station suffix 台 unless a place name containing 台 appears,
     * turns 央视 into 中央, removes 套, then rewrites 中央 as CCTV. A lookup exception or an empty result
     * gives null.
     */
    private String findChannelId(String voice) {
        if (TextUtils.isEmpty(voice)) {
            return null;
        }

        String path = context.getCacheDir().getAbsolutePath() + File.separator;
        String fileName = path + channelFileName;

        String newVoice = WordsUtils.deleteSpecialWord(voice, "我想看");
        newVoice = WordsUtils.deleteSpecialWord(newVoice, "我要看");
        newVoice = WordsUtils.deleteSpecialWord(newVoice, "频道");
        newVoice = WordsUtils.deleteSpecialWord(newVoice, "跳转到");
        newVoice = WordsUtils.deleteSpecialWord(newVoice, "打开");
        newVoice = WordsUtils.deleteSpecialWord(newVoice, "切换到");
        newVoice = WordsUtils.deleteSpecialWord(newVoice, "电视台");


        // Removing 台 would break place names that contain it, so the bare 台 is kept for them; if
        // 广东 also appears, the 台 is removed anyway.
        if (newVoice.contains("烟台") || newVoice.contains("台州") || newVoice.contains("台山") || newVoice.contains("台北") || newVoice.contains("港台") || newVoice.contains("东台")) {
            if (newVoice.contains("广东")) {
                newVoice = WordsUtils.deleteSpecialWord(newVoice, "台");
            }
        } else {
            newVoice = WordsUtils.deleteSpecialWord(newVoice, "台");
        }


        // Example, assuming the numeral helpers map 五 to 5: 打开中央五套 becomes 中央五套 after the filler
        // pass, 中央五 once 套 is removed, then CCTV五, and finally CCTV5, which is upper-cased before
        // lookup.
        String xyIndex = newVoice;
        xyIndex = WordsUtils.replaceSpecialWord(xyIndex, "央视", "中央");
        xyIndex = WordsUtils.deleteSpecialWord(xyIndex, "套");


        String chineseNum = null;
        if (xyIndex.contains("中央")) {
            chineseNum = BaseUtils.getChineseNumberString(xyIndex);
            if (!TextUtils.isEmpty(chineseNum)) {
                xyIndex = WordsUtils.replaceSpecialWord(xyIndex, "中央", "CCTV");
                xyIndex = WordsUtils.replaceSpecialWord(xyIndex, chineseNum, String.valueOf(BaseUtils.chineseToNumber(chineseNum)));
            } else {
                xyIndex = WordsUtils.replaceSpecialWord(xyIndex, "中央", "CCTV");
            }
        }

        String value = null;
        try {
            value = lookupChannelId(fileName, xyIndex.toUpperCase());
        } catch (Exception e) {
        }

        return TextUtils.isEmpty(value) ? null : value;
    }

    /**
     * Returns the first matching entry in the channel file. A line with a colon is read as name:id
     * and matches when the whole line contains the key and the id part does too. A line without a
     * colon matches when the key contains the whole line, and is returned unchanged. Returns null
     * on empty arguments, a read error or no match.
     */
    private String lookupChannelId(String fileName, String key) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(fileName)) {
            return null;
        }

        MyLog.d(tag, "get channnel id, raw: " + key);

        // If the key holds a Chinese numeral, the key and each line are converted to Arabic
        // digits, and lines also lose '-', so written numerals and digits compare equal. A key
        // that is nothing but a numeral is rejected outright.
        boolean isChinese = false;
        String chinese = null;
        chinese = BaseUtils.getChineseNumberString(key);
        if (!TextUtils.isEmpty(chinese)) {
            if (chinese.length() == key.length()) {
                return null;
            }
            key = BaseUtils.formatToArabicNumber(key);
            isChinese = true;
        }

        try {
            // The file is reread on every call; a missing file throws into the catch below and
            // yields null.
            List<String> lines = FileUtils.readLines(new File(fileName), "UTF-8");
            for (int i = 0; i < lines.size(); ++i) {
                String line = lines.get(i);
                if (!TextUtils.isEmpty(line)) {
                    String uc = line.toUpperCase();
                    if (isChinese) {
                        uc = BaseUtils.formatToArabicNumber(WordsUtils.deleteSpecialWord(uc, "-"));
                    }

                    if ((uc.contains(":") && uc.contains(key)) || (!uc.contains(":") && key.contains(uc))) {
                        String ret = line;
                        if (line.contains(":")) {
                            // The id is everything after the first ":"; it must itself contain the
                            // key, compared in upper case.
                            ret = line.substring(line.indexOf(":") + 1);
                        }

                        // The numeral branch converts the id to digits and removes '-' before
                        // checking it, so the id is compared in the same form as the key.
                        if (isChinese) {
                            if (!line.contains(":") || WordsUtils.deleteSpecialWord(BaseUtils.formatToArabicNumber(ret.toUpperCase()), "-").contains(key)) {
                                return ret;
                            }
                        } else {
                            if (!line.contains(":") || ret.toUpperCase().contains(key)) {
                                return ret;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        return null;
    }
}
