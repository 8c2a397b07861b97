/*
 * Maps voice text to commands for another live-TV app, sending every command as an explicit
 * activity intent with an action and a Bundle of string extras. Channel names are cleaned much as
 * in the JSON-backed provider, then looked up line by line in a plain-text list under the cache
 * directory. The matched line's value is sent as a channel name, and a bare numeral falls back to
 * a channel number. No shown code downloads or writes the list, so names resolve only when the
 * file already exists.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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

//秒看直播
public class MiaokanLiveProvider extends BaseLiveAnalyse {

    private Context context;
    private String logTag = "Miaokan";
    /**
     * Read from context.getCacheDir(), one entry per line, either "name:value" or a bare name.
     */
    private final String cacheFileName = "st_live_tv_channel";
    /**
     * Target of every intent; setPackageName can replace it.
     */
    private String packageName = "com.qy.kktv";

    public MiaokanLiveProvider(Context context) {
        this.context = context;
    }

    /**
     * Returns true once startActivity returns without throwing and false if it throws, for example
     * when no activity handles the action. Most callers ignore the result.
     */
    private boolean sendKktvAction(Context context, String action, Bundle extra) {
        try {
            Intent mIntent = new Intent();
            mIntent.setPackage(packageName);
            mIntent.setAction(action);
            mIntent.putExtras(extra);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(mIntent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Scans the list in file order and returns the first match, or null. A line with ':' matches
     * when the whole uppercased line contains the query, and its text after the first ':' is
     * returned only if that text also contains the query. A line without ':' matches when the
     * query contains it, and is returned as is. With query "CCTV5", the line "5:CCTV5+" gives
     * "CCTV5+", the line "CCTV5:Sports" is skipped, and the line "CCTV" is returned whole.
     */
    private String findChannelIdInFile(String filePath, String channel) {
        if (TextUtils.isEmpty(channel) || TextUtils.isEmpty(filePath)) {
            return null;
        }
        MyLog.d(logTag, "get channnel id, raw: " + channel);
        String cNumber = BaseUtils.getChineseNumberString(channel);
        boolean isCn = false;
        if (!TextUtils.isEmpty(cNumber)) {
            // A query made only of the numeral has no name to search for, so the caller's number
            // fallback handles it.
            if (cNumber.length() == channel.length()) {
                return null;
            }
            isCn = true;
            channel = BaseUtils.formatToArabicNumber(channel);
        }
        try {
            // The whole file is read into memory; a missing file throws, the exception is
            // swallowed and null is returned.
            List<String> lines = FileUtils.readLines(new File(filePath), "UTF-8");
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                if (TextUtils.isEmpty(line)) {
                    continue;
                }
                String key = line.toUpperCase();
                if (isCn) {
                    // Dashes are removed from lines only in the numeral case, so a line "CCTV-5"
                    // can match a query with a Chinese numeral but not a plain "CCTV5".
                    key = WordsUtils.deleteSpecialWord(key, "-");
                    key = BaseUtils.formatToArabicNumber(key);
                }
                if ((key.contains(":") && key.contains(channel)) || (!key.contains(":") && channel.contains(key))) {
                    if (line.contains(":")) {
                        line = line.substring(line.indexOf(":") + 1);
                    } else {
                        return line;
                    }
                    if (isCn) {
                        String normalized = BaseUtils.formatToArabicNumber(line.toUpperCase());
                        normalized = WordsUtils.deleteSpecialWord(normalized, "-");
                        if (normalized.contains(channel)) {
                            return line;
                        }
                    } else {
                        // The value must also contain the query, so a hit only before ':' is
                        // skipped.
                        if (line.toUpperCase().contains(channel)) {
                            return line;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }


    /**
     * Only logs; handleVoiceText still reports the install request as handled.
     */
    private void logInstallOpenLive() {
        MyLog.i(logTag, "install openLive");
    }

    /**
     * Sends the resolved value under "channel_name" with a fixed "from" tag, and returns the
     * result of sendKktvAction.
     */
    private boolean changeChannelByName(Context context, String channel_name) {
        try {
            Bundle extra = new Bundle();
            extra.putString("channel_name", channel_name);
            extra.putString("from", "ExampleVendor");
            return sendKktvAction(context, "com.qy.kktv.action.CHANGE_CHANNEL_BY_NAME", extra);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same as changeChannelByName but with the number as a string under "channel_num".
     */
    private boolean changeChannelByNumber(Context context, String channelNum) {
        try {
            MyLog.d(logTag, "channel " + channelNum);
            Bundle extra = new Bundle();
            extra.putString("channel_num", channelNum);
            extra.putString("from", "ExampleVendor");
            return sendKktvAction(context, "com.qy.kktv.action.CHANGE_CHANNEL_BY_NUM", extra);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Cleans the text like the JSON-backed provider, with three differences: 广东 forces removal of
     * 台, 中央 without a numeral becomes "CCTV" instead of being deleted, and the query is uppercased
     * before the file lookup.
     */
    private String matchChannelName(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        String path = context.getCacheDir().getAbsolutePath() + File.separator;
        String filePath = path + cacheFileName;

        text = WordsUtils.deleteSpecialWord(text, "我想看");
        text = WordsUtils.deleteSpecialWord(text, "我要看");
        text = WordsUtils.deleteSpecialWord(text, "频道");
        text = WordsUtils.deleteSpecialWord(text, "跳转到");
        text = WordsUtils.deleteSpecialWord(text, "打开");
        text = WordsUtils.deleteSpecialWord(text, "切换到");
        text = WordsUtils.deleteSpecialWord(text, "电视台");
        if (!(text.contains("烟台") || text.contains("台州") || text.contains("台山") || text.contains("台北") || text.contains("港台") || text.contains("东台"))) {
            text = WordsUtils.deleteSpecialWord(text, "台");
        } else if (text.contains("广东")){
            text = WordsUtils.deleteSpecialWord(text, "台");
        }
        text = WordsUtils.replaceSpecialWord(text, "央视", "中央");
        text = WordsUtils.deleteSpecialWord(text, "套");
        if (text.contains("中央")) {
            //将中文数字转换为CCTV频道号
            String sNumStr = BaseUtils.getChineseNumberString(text);
            int channelNum = 0;
            if (!TextUtils.isEmpty(sNumStr)) {
                channelNum = BaseUtils.chineseToNumber(sNumStr);
                text = WordsUtils.replaceSpecialWord(text, "中央", "CCTV");
                text = WordsUtils.replaceSpecialWord(text, sNumStr, String.valueOf(channelNum));
            } else {
                // Without a numeral the lookup searches for "CCTV" itself, which matches the first
                // list line that contains it.
                text = WordsUtils.replaceSpecialWord(text, "中央", "CCTV");
            }
        }
        text = LiveChannelUtils.normalizeChannelName(text);
        try {
            //名字文件查找
            //部分，匹配
            return findChannelIdInFile(filePath, text.toUpperCase());
        } catch (Exception e) {
        }
        return null;
    }


    @Override
    public long getTimeout() {
        // Returns 1000 where the JSON-backed provider returns 0.
        return 1000;
    }

    @Override
    public void setAutoSwitch(boolean force) {
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean handleVoiceText(String top, String text) {
        MyLog.d(logTag, "top:" + top + ", " + text);
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        //请求下载或安装秒看电视
        if (text.contains("秒看电视") && (text.contains("下载") || text.contains("安装"))) {
            logInstallOpenLive();
            return true;
        }
        if (LiveChannelUtils.isWatchLiveTvCommand(text)) {
            openDefaultLive();
            return true;
        }
        if ((text.contains("下一个") || text.contains("下一台") || text.contains("后一个") || text.contains("后一台"))) {
            sendNextChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        } else if ((text.contains("上一个") || text.contains("上一台") || text.contains("前一个") || text.contains("前一台"))) {
            sendPreChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        } else {
            String channelId = matchChannelName(text);
            MyLog.d(logTag, "got :" + channelId);
            if (!TextUtils.isEmpty(channelId)) {
                // The value taken from the list is sent as a channel name, not as a numeric id.
                changeChannelByName(context, channelId);
                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                return true;
            } else {
                String num = BaseUtils.getChineseNumberString(text);
                if (TextUtils.isEmpty(num)) {
                    return false;
                }
                if (LiveChannelUtils.isNonChannelQuery(text)) {
                    return false;
                }
                // Numeral fallback: if chineseToNumber gives 5, the string "5" is sent as
                // channel_num.
                int channel = BaseUtils.chineseToNumber(num);
                changeChannelByNumber(context, String.valueOf(channel));
                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                return true;
            }
        }
    }

    @Override
    public void openDefaultLive() {
        MyLog.i(logTag, "openLive Default");
        try {
            if (!TextUtils.isEmpty(packageName)) {
                PackageManager pm = context.getPackageManager();
                Intent intent = pm.getLaunchIntentForPackage(packageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onChannelChanged(String sourceKey) {
    }

    @Override
    public void updateLiveData(LiveDataInfo liveDataInfo) {
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Next and previous are activity starts carrying only the "from" extra, not broadcasts as in
     * the JSON-backed provider.
     */
    public void sendNextChannel() {
        MyLog.i(logTag, "nextChannel Default");
        try {
            Bundle extra = new Bundle();
            extra.putString("from", "ExampleVendor");
            sendKktvAction(context, "com.qy.kktv.action.CHANGE_CHANNEL_NEXT", extra);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of sendNextChannel with the action ending in CHANGE_CHANNEL_PRE.
     */
    public void sendPreChannel() {
        MyLog.i(logTag, "preChannel Default");
        try {
            Bundle extra = new Bundle();
            extra.putString("from", "ExampleVendor");
            sendKktvAction(context, "com.qy.kktv.action.CHANGE_CHANNEL_PRE", extra);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
