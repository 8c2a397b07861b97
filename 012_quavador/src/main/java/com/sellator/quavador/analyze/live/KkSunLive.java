/*
 * Drives another live-TV app by starting activities with package-specific actions and extras for
 * change-by-name, change-by-number, next and previous. The two-argument openByChannelName sorts a
 * spoken phrase into open-app, next, previous or specific-channel requests. For a specific
 * channel, resolveChannelName normalizes the text and findChannelId searches a comma-separated
 * cache file, returning the first field of the matching line. If no line matches, a Chinese
 * numeral in the phrase is sent as a channel number. Every channel-change request goes through
 * sendChannelAction, which uses the shared targetPackage and Context.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.analyze.live.utils.LiveDataInfo;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class KkSunLive extends QuavaDorLive {
    private String logTag = KkSunLive.class.getSimpleName();
    /**
     * Set only by the one-argument constructor; it stays null with the no-argument one, and
     * methods that dereference it then fail.
     */
    private Context context;
    /**
     * Package every intent is addressed to; setPackageName replaces it.
     */
    private String targetPackage = "com.kklive.sun";
    /**
     * Name of the comma-separated lookup file in the app cache directory, read by findChannelId.
     */
    private final String cacheFileName = "hx_channel_info";

    public KkSunLive() {}
    public KkSunLive(Context context) {
        this.context = context;
    }

    /**
     * Sends the channel as the channel_name extra, together with a fixed from extra. Returns
     * sendChannelAction's result, or false if building the request throws.
     */
    private boolean sendChannelByName(Context context, String channel) {
        try {
            Bundle args = new Bundle();
            args.putString("channel_name", channel);
            args.putString("from", "ExampleVendor");
            return sendChannelAction(context, "com.kklive.sun.action.CHANGE_CHANNEL_BY_NAME", args);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same as sendChannelByName, but the value goes in channel_num as a string, for example "5".
     */
    private boolean sendChannelNumber(Context context, String channel) {
        try {
            MyLog.d(logTag, "channel " + channel);
            Bundle args = new Bundle();
            args.putString("channel_num", channel);
            args.putString("from", "ExampleVendor");
            return sendChannelAction(context, "com.kklive.sun.action.CHANGE_CHANNEL_BY_NUM", args);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Starts an activity, not a broadcast, addressed by targetPackage and the given action. It
     * carries the bundle as extras, and the numeric flag value replaces any existing flags.
     * Returns true once startActivity returns, and false if it throws, for example when no
     * activity handles the action.
     */
    private boolean sendChannelAction(Context context, String action, Bundle bundle) {
        try {
            Intent intent = new Intent();
            intent.setPackage(this.targetPackage);
            intent.setAction(action);
            intent.putExtras(bundle);
            intent.setFlags(272629760);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Uses the same command-word stripping as JerryLive. For example, 我要看湖南卫视频道 loses 我要看 and then
     * 频道, leaving 湖南卫视. The lookup text is lower-cased here instead of upper-cased.
     */
    private String resolveChannelName(String channelName) {
        if (TextUtils.isEmpty(channelName)) {
            return null;
        }
        String filePath = context.getCacheDir().getAbsolutePath() + File.separator;
        String cacheFile = filePath + cacheFileName;
        String channelInfo = WordsUtils.deleteSpecialWord(channelName, "我想看");
        String channelInfo2 = WordsUtils.deleteSpecialWord(channelInfo, "我要看");
        String channelInfo3 = WordsUtils.deleteSpecialWord(channelInfo2, "频道");
        String channelInfo4 = WordsUtils.deleteSpecialWord(channelInfo3, "跳转到");
        String channelInfo5 = WordsUtils.deleteSpecialWord(channelInfo4, "打开");
        String channelInfo6 = WordsUtils.deleteSpecialWord(channelInfo5, "切换到");
        String channelInfo7 = WordsUtils.deleteSpecialWord(channelInfo6, "电视台");
        if (channelInfo7.contains("烟台") || channelInfo7.contains("台州") || channelInfo7.contains("台山") || channelInfo7.contains("台北") || channelInfo7.contains("港台") || channelInfo7.contains("东台")) {
            if (channelInfo7.contains("广东")) {
                channelInfo7 = WordsUtils.deleteSpecialWord(channelInfo7, "台");
            }
        } else {
            channelInfo7 = WordsUtils.deleteSpecialWord(channelInfo7, "台");
        }
        String channelInfo8 = WordsUtils.deleteSpecialWord(WordsUtils.replaceSpecialWord(channelInfo7, "央视", "中央"), "套");
        if (channelInfo8.contains("中央")) {
            String number = BaseUtils.getChineseNumberString(channelInfo8);
            if (!TextUtils.isEmpty(number)) {
                int num = BaseUtils.chineseToNumber(number);
                channelInfo8 = WordsUtils.replaceSpecialWord(WordsUtils.replaceSpecialWord(channelInfo8, "中央", "CCTV"), number, String.valueOf(num));
            } else {
                // Without a numeral, 中央 is deleted rather than turned into CCTV; for example,
                // 中央新闻, if no numeral is found in it, is looked up as 新闻.
                channelInfo8 = WordsUtils.deleteSpecialWord(channelInfo8, "中央");
            }
        }
        String result = null;
        try {
            // Lower-cased to match the lower-cased cache lines; any exception leaves result null.
            result = findChannelId(cacheFile, channelInfo8.toLowerCase());
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns the original-case first field of the first line that passes both a whole-line match
     * and a field match. Returns null for empty arguments, for no match, or when reading fails, in
     * which case the stack trace is printed.
     */
    private String findChannelId(String path, String channelName) {
        String line;
        int index;
        String command;
        if (!TextUtils.isEmpty(channelName) && !TextUtils.isEmpty(path)) {
            MyLog.d(logTag, "get channnel id, raw: " + channelName);
            String chineseNum = BaseUtils.getChineseNumberString(channelName);
            boolean isContainChineseNum;
            try {
                if (!TextUtils.isEmpty(chineseNum)) {
                    // A pure-numeral query is rejected so the caller can send it as a channel
                    // number instead.
                    if (chineseNum.length() == channelName.length()) {
                        return null;
                    }
                    isContainChineseNum = true;
                    channelName = BaseUtils.formatToArabicNumber(channelName);
                } else {
                    isContainChineseNum = false;
                }
                List<String> list = FileUtils.readLines(new File(path), "UTF-8");
                for(index = 0; index < list.size(); ++index) {
                    line = list.get(index);
                    if (!TextUtils.isEmpty(line)) {
                        // The whole line must contain the query. With a numeral in the query, the
                        // line is first lower-cased, stripped of dashes and converted to Arabic
                        // digits.
                        command = isContainChineseNum ? BaseUtils.formatToArabicNumber(WordsUtils.deleteSpecialWord(line.toLowerCase(), "-")) : line.toLowerCase();
                        if (command.contains(channelName)) {
                            // Each line: number,name,... (at least three fields)
                            String[] item = line.split(",");
                            // A matching line with fewer than three comma fields is skipped, and
                            // the scan continues.
                            if (item == null || item.length < 3) {
                                continue;
                            }
                            // For numeral queries, the line is accepted if the normalized first
                            // field contains the query or the query contains the lower-cased
                            // second field. For other queries, the lower-cased first field must
                            // contain the query; for example, query cctv5 and line CCTV5,体育,x
                            // return CCTV5.
                            if (isContainChineseNum) {
                                String itemNumber = WordsUtils.deleteSpecialWord(BaseUtils.formatToArabicNumber(item[0].toLowerCase()), "-");
                                String itemName = item[1].toLowerCase();
                                if (itemNumber.contains(channelName) || channelName.contains(itemName)) {
                                    return item[0];
                                }
                            } else if (item[0].toLowerCase().contains(channelName)) {
                                return item[0];
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        } else {
            return null;
        }
    }

    @Override
    public void setPackageName(String packageName) {
        this.targetPackage = packageName;
    }

    /**
     * top is only logged. The phrase is lower-cased before every check, so exact phrases such as
     * 看电视 are compared after lower-casing. Unlike the one-argument overload, this path goes
     * through the keyword checks and the cache.
     */
    @Override
    public boolean openByChannelName(String top, String channelName) {
        MyLog.d(logTag, "top:" + top + ", " + channelName);
        if (TextUtils.isEmpty(channelName)) {
            return false;
        }
        channelName = channelName.toLowerCase();
        if (channelName.contains("电视直播")
                || channelName.contains("直播频道")
                || channelName.equals("我要看电视")
                || channelName.equals("我想看电视")
                || channelName.equals("看电视")
                || channelName.contains("央视频道")) {
            openLive();
            return true;
        } else if (channelName.contains("下一个")
                || channelName.contains("下一台")
                || channelName.contains("后一个")
                || channelName.contains("后一台")) {
            nextChannel();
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
            // name is the first field of a cache line, which sendChannelByName then sends as
            // channel_name.
            String name = resolveChannelName(channelName);
            MyLog.d(logTag, "got :" + name);
            if (TextUtils.isEmpty(name)) {
                String chineseNum = BaseUtils.getChineseNumberString(channelName);
                if (!TextUtils.isEmpty(chineseNum)) {
                    // A numeral is sent as a channel number only when LiveUtils.hasFilterKeywords
                    // does not flag the phrase.
                    if (LiveUtils.hasFilterKeywords(channelName)) {
                        return false;
                    }
                    int number = BaseUtils.chineseToNumber(chineseNum);
                    sendChannelNumber(context, String.valueOf(number));
                    WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                    return true;
                }
            } else {
                sendChannelByName(context, name);
                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                return true;
            }
        }
        // Reached when neither a cache entry nor a Chinese numeral was found.
        return false;
    }

    /**
     * Sends the phrase as is, skipping the keyword checks and the cache lookup that the
     * two-argument overload performs.
     */
    @Override
    public boolean openByChannelName(String channelName) {
        return sendChannelByName(context, channelName);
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
    public String getPackageName() {
        return this.targetPackage;
    }

    @Override
    public void setApiPackageName(String name) {
    }

    @Override
    public void setLiveDataInfo(LiveDataInfo info) {
    }

    /**
     * True only when the package in targetPackage is installed, as reported by BaseUtils.
     */
    @Override
    public boolean hasLiveApp() {
        if (BaseUtils.checkPackageInstalled(context, this.targetPackage)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The result of sendChannelAction is ignored, so a failure shows only as its printed stack
     * trace.
     */
    @Override
    public void nextChannel() {
        MyLog.i(logTag, "nextChannel Default");
        try {
            Bundle args = new Bundle();
            args.putString("from", "ExampleVendor");
            sendChannelAction(context, "com.kklive.sun.action.CHANGE_CHANNEL_NEXT", args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors nextChannel with the CHANGE_CHANNEL_PRE action.
     */
    @Override
    public void preChannel() {
        MyLog.i(logTag, "preChannel Default");
        try {
            Bundle args = new Bundle();
            args.putString("from", "ExampleVendor");
            sendChannelAction(context, "com.kklive.sun.action.CHANGE_CHANNEL_PRE", args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Launches the package's main activity with the same flag value that sendChannelAction uses,
     * and does nothing for an empty targetPackage. Exceptions, including one from a missing launch
     * intent, are swallowed without logging.
     */
    @Override
    public void openLive() {
        MyLog.i(logTag, "openLive Default");
        try {
            if (!TextUtils.isEmpty(this.targetPackage)) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(this.targetPackage);
                intent.addFlags(272629760);
                context.startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fixed at 1000, whereas JerryLive returns 0.
     */
    @Override
    public long getDelayTime() {
        return 1000;
    }

    @Override
    public boolean needPreRun() {
        return false;
    }

    @Override
    public void liveDataUpdate(boolean isUpdate) {
    }
}
