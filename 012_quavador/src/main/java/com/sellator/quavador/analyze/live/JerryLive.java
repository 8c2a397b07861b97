/*
 * Drives a separate live-TV app by sending it broadcast intents whose liveplay2 URI carries a
 * channel name, a channel number, or next/prev. openByChannelName is the entry point. It sorts a
 * spoken phrase into open-app, next, previous or specific-channel requests. For a specific
 * channel, resolveChannelName strips command words, normalizes CCTV wording and looks the result
 * up in a cache file through findChannelName. When no cached entry matches, a Chinese numeral in
 * the phrase is sent as a channel number instead. All calls share the Context given at
 * construction and targetPackage.
 */
package com.sellator.quavador.analyze.live;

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

public class JerryLive extends QuavaDorLive {
    private String logTag = JerryLive.class.getSimpleName();
    /**
     * Set only by the one-argument constructor. The no-argument constructor leaves it null, and
     * methods that dereference it, such as nextChannel or resolveChannelName, then throw.
     */
    private Context context;
    /**
     * Name of the lookup file inside the app cache directory; findChannelName reads it line by
     * line as UTF-8.
     */
    private final String cacheFileName = "st_live_tv_channel";
    /**
     * Receiver package for every intent this class sends; setPackageName replaces it and
     * hasLiveApp checks it.
     */
    private String targetPackage = "com.jerry.live.dszb";

    public JerryLive() {
    }
    public JerryLive(Context context) {
        this.context = context;
    }

    /**
     * Broadcasts a resolved cache entry as the cname query value, appended to the URI as is. Any
     * exception is caught and printed, so the method always returns normally.
     */
    private void sendChannelName(Context context, String name) {
        try {
            MyLog.i(logTag, "Jerry live,channel name:" + name);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("liveplay2://?cname=" + name));
            // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast also reach the app while it is in
            // the stopped state.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            // Setting the package makes the broadcast explicit, so only receivers in that package
            // get it.
            intent.setPackage(this.targetPackage);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendChannelNumber(Context context, int number) {
        try {
            MyLog.i(logTag, "Jerry live,channel :" + number);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("liveplay2://?cname=" + number));
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.setPackage(this.targetPackage);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getPackageName() {
        return this.targetPackage;
    }

    @Override
    public boolean hasLiveApp() {
        // True only if the package currently in targetPackage is installed, as reported by
        // BaseUtils.
        return BaseUtils.checkPackageInstalled(context, this.targetPackage);
    }

    /**
     * Unlike the send helpers, this is not wrapped in try/catch, so an exception from
     * sendBroadcast propagates to openByChannelName.
     */
    @Override
    public void nextChannel() {
        MyLog.i(logTag, "nextChannel");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("liveplay2://?cname=next"));
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setPackage(this.targetPackage);
        context.sendBroadcast(intent);
    }

    /**
     * Mirrors nextChannel with the value prev.
     */
    @Override
    public void preChannel() {
        MyLog.i(logTag, "preChannel");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("liveplay2://?cname=prev"));
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setPackage(this.targetPackage);
        context.sendBroadcast(intent);
    }

    /**
     * Starts the package's launcher activity. Any exception from looking it up or starting it is
     * caught and only logged.
     */
    @Override
    public void openLive() {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(this.targetPackage);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.d(logTag, "open live tv failed, no live app installed.");
        }
    }

    /**
     * Turns a spoken request into a lookup key and searches the cache file with it. Returns null
     * for empty input, when nothing matches, or when the lookup throws.
     */
    private String resolveChannelName(String channelName) {
        if (TextUtils.isEmpty(channelName)) {
            return null;
        }
        // The path comes from the Context's cache directory, so context must be set.
        String filePath = context.getCacheDir().getAbsolutePath() + File.separator;
        String cacheFile = filePath + cacheFileName;
        // Command words are removed in turn. 电视台 is removed before the lone 台 below, so the longer
        // word goes as a whole.
        String channelInfo = WordsUtils.deleteSpecialWord(channelName, "我想看");
        String channelInfo2 = WordsUtils.deleteSpecialWord(channelInfo, "我要看");
        String channelInfo3 = WordsUtils.deleteSpecialWord(channelInfo2, "频道");
        String channelInfo4 = WordsUtils.deleteSpecialWord(channelInfo3, "跳转到");
        String channelInfo5 = WordsUtils.deleteSpecialWord(channelInfo4, "打开");
        String channelInfo6 = WordsUtils.deleteSpecialWord(channelInfo5, "切换到");
        String channelInfo7 = WordsUtils.deleteSpecialWord(channelInfo6, "电视台");
        // A lone 台 is normally stripped, but it is kept when it is part of one of these place
        // names, unless the text also contains 广东, in which case it is stripped anyway.
        if (channelInfo7.contains("烟台") || channelInfo7.contains("台州") || channelInfo7.contains("台山") || channelInfo7.contains("台北") || channelInfo7.contains("港台") || channelInfo7.contains("东台")) {
            if (channelInfo7.contains("广东")) {
                channelInfo7 = WordsUtils.deleteSpecialWord(channelInfo7, "台");
            }
        } else {
            channelInfo7 = WordsUtils.deleteSpecialWord(channelInfo7, "台");
        }
        // 央视 is rewritten to 中央 and 套 is dropped; for example, 我想看央视五套 has become 中央五 by this
        // point.
        String channelInfo8 = WordsUtils.deleteSpecialWord(WordsUtils.replaceSpecialWord(channelInfo7, "央视", "中央"), "套");
        // With a Chinese numeral present, 中央 becomes CCTV and the numeral text is replaced by the
        // value chineseToNumber returns. Without one, only 中央 becomes CCTV.
        if (channelInfo8.contains("中央")) {
            String number = BaseUtils.getChineseNumberString(channelInfo8);
            if (!TextUtils.isEmpty(number)) {
                int num = BaseUtils.chineseToNumber(number);
                channelInfo8 = WordsUtils.replaceSpecialWord(WordsUtils.replaceSpecialWord(channelInfo8, "中央", "CCTV"), number, String.valueOf(num));
            } else {
                channelInfo8 = WordsUtils.replaceSpecialWord(channelInfo8, "中央", "CCTV");
            }
        }
        String result = null;
        try {
            // Upper-cased to match the upper-cased cache lines; any exception leaves result null.
            result = findChannelName(cacheFile, channelInfo8.toUpperCase());
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Scans the cache file and returns, from the first line that matches, either the whole line or
     * the text after its first colon. Returns null when either argument is empty, when nothing
     * matches, or when reading fails.
     */
    private String findChannelName(String path, String channelName) {
        if (!TextUtils.isEmpty(channelName) && !TextUtils.isEmpty(path)) {
            MyLog.d(logTag, "get channnel id, raw: " + channelName);
            String chineseNum = BaseUtils.getChineseNumberString(channelName);
            boolean isContainChineseNum;
            try {
                if (!TextUtils.isEmpty(chineseNum)) {
                    // A query made only of a Chinese numeral is rejected here, and
                    // openByChannelName then sends it as a channel number instead.
                    if (chineseNum.length() == channelName.length()) {
                        return null;
                    }
                    isContainChineseNum = true;
                    // The query's numerals become Arabic digits, and each line below gets the same
                    // conversion with dashes removed, so both sides are compared in one form.
                    channelName = BaseUtils.formatToArabicNumber(channelName);
                } else {
                    isContainChineseNum = false;
                }

                List<String> list = FileUtils.readLines(new File(path), "UTF-8");
                for(int index = 0; index < list.size(); ++index) {
                    String info = list.get(index);
                    if (!TextUtils.isEmpty(info)) {
                        String command = info.toUpperCase();
                        if (isContainChineseNum) {
                            command = BaseUtils.formatToArabicNumber(WordsUtils.deleteSpecialWord(command, "-"));
                        }
                        // A line with a colon matches when it contains the query. A line without
                        // one matches when the query contains it; for example, line 湖南 matches
                        // query 湖南卫视.
                        if ((command.contains(":") && command.contains(channelName)) || (!command.contains(":") && channelName.contains(command))) {
                            // A colon-free line is returned unchanged, in its original case.
                            if (!info.contains(":")) {
                                return info;
                            }
                            // For key:value lines only the value is returned, and only if it also
                            // contains the query; otherwise the scan moves on to the next line.
                            info = info.substring(info.indexOf(":") + 1);
                            if (isContainChineseNum) {
                                if (WordsUtils.deleteSpecialWord(BaseUtils.formatToArabicNumber(info.toUpperCase()), "-").contains(channelName)) {
                                    return info;
                                }
                            } else if (info.toUpperCase().contains(channelName)) {
                                return info;
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Affects later intents and later hasLiveApp checks.
     */
    @Override
    public void setPackageName(String packageName) {
        this.targetPackage = packageName;
    }

    /**
     * top is only logged.
     */
    @Override
    public boolean openByChannelName(String top, String name) {
        MyLog.d(logTag, "top:" + top + ", " + name);
        return openByChannelName(name);
    }

    /**
     * The checks run in a fixed order: open-app phrases first, then the exact phrase 打开电视, then
     * next and previous, and only then the cache lookup. A true result does not depend on whether
     * the broadcast succeeded.
     */
    @Override
    public boolean openByChannelName(String channelName) {
        if (TextUtils.isEmpty(channelName)) {
            return false;
        }
        if (channelName.contains("电视直播")
                || channelName.contains("直播频道")
                || channelName.equals("我要看电视")
                || channelName.equals("我想看电视")
                || channelName.contains("央视频道")) {
            openLive();
            return true;
        } else if (channelName.equals("打开电视")) {
            // This exact phrase returns false without sending anything.
            return false;
        } else if (channelName.contains("下一个")
                || channelName.contains("下一台")
                || channelName.contains("后一个")
                || channelName.contains("后一台")) {
            nextChannel();
            // The asr.audio.play.changing key is passed to WordsUtils after each channel change.
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        } else if (channelName.contains("上一个")
                || channelName.contains("上一台")
                || channelName.contains("前一个")
                || channelName.contains("前一台")) {
            preChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        } else {
            String name = resolveChannelName(channelName);
            // With no cache match, a Chinese numeral in the phrase is sent as a channel number,
            // unless LiveUtils.hasFilterKeywords flags the phrase. With no numeral the result is
            // false.
            if (TextUtils.isEmpty(name)) {
                String chineseNum = BaseUtils.getChineseNumberString(channelName);
                if (!TextUtils.isEmpty(chineseNum)) {
                    if (LiveUtils.hasFilterKeywords(channelName)) {
                        return false;
                    }
                    int num = BaseUtils.chineseToNumber(chineseNum);
                    sendChannelNumber(context, num);
                    WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                    return true;
                } else {
                    return false;
                }
            } else {
                sendChannelName(context, name);
                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                return true;
            }
        }
    }

    /**
     * top is ignored.
     */
    @Override
    public boolean openByChannelNumber(String top, String number) {
        return openByChannelNumber(number);
    }

    @Override
    public boolean openByChannelNumber(String channelNumber) {
        return true;
    }

    @Override
    public long getDelayTime() {
        return 0L;
    }

    @Override
    public boolean needPreRun() {
        return false;
    }

    @Override
    public void liveDataUpdate(boolean isUpdate) {
    }

    @Override
    public void setApiPackageName(String name) {
    }

    @Override
    public void setLiveDataInfo(LiveDataInfo info) {
    }
}
