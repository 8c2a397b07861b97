/*
 * Drives a live-TV app, named by packageName, by starting activities with channel actions and
 * extras. The two-argument openByChannelName parses a spoken request in this order: install
 * request, open-app phrases, next and previous, a name lookup in a cached channel list, then a
 * numeral sent as a channel number. findChannelCode normalises the text, and matchChannelInFile
 * scans the cache file line by line. Channel commands all pass through sendChannelIntent, which
 * starts an activity filtered to packageName.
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

public class MiaokanLive extends QuavaDorLive {
    private Context context;
    private String tag = "Miaokan";

    /**
     * Cache file read by matchChannelInFile. Each line is either a plain channel name or a pair of
     * the form A:B.
     */
    private final String channelInfoFileName = "st_live_tv_channel";

    private String packageName = "com.qy.kktv";

    /**
     * Leaves context unset; the Context constructor chains here and then sets it.
     */
    public MiaokanLive() {
    }

    /**
     * Only logs. openByChannelName still reports the install request as handled.
     */
    private void showInstallHint() {
        MyLog.i(tag, "install openLive");
    }

    /**
     * Sends the number as a string "channel_num" extra and returns whether the activity start
     * succeeded.
     */
    private boolean changeChannelByNumber(Context context, String channelNumber) {
        try {
            MyLog.d(tag, "channel "+channelNumber);
            Bundle b = new Bundle();
            b.putString("channel_num", channelNumber);
            b.putString("from", "ExampleVendor");
            return sendChannelIntent(context, "com.qy.kktv.action.CHANGE_CHANNEL_BY_NUM", b);
        }  catch (Exception ee) {
            ee.printStackTrace();
            return false;
        }
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean hasLiveApp() {
        if (BaseUtils.checkPackageInstalled(context, packageName) == false) {
            return false;
        }
        return true;
    }

    @Override
    public void nextChannel() {
        MyLog.i(tag, "nextChannel Default");
        try {
            Bundle b = new Bundle();
            b.putString("from", "ExampleVendor");
            sendChannelIntent(context, "com.qy.kktv.action.CHANGE_CHANNEL_NEXT", b);
        }  catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    @Override
    public boolean openByChannelName(String raw) {
            return changeChannelByName(context, raw);
    }

    @Override
    public boolean openByChannelNumber(String raw) {
        return true;
    }

    @Override
    public void openLive() {
        MyLog.i(tag, "openLive Default");
        try {
            if (!TextUtils.isEmpty(packageName)) {
                Intent stayawakeIntent=context.getPackageManager().getLaunchIntentForPackage(packageName);
                stayawakeIntent.addFlags(335544320);
                context.startActivity(stayawakeIntent);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void preChannel() {
        MyLog.i(tag, "preChannel Default");
        try {
            Bundle b = new Bundle();
            b.putString("from", "ExampleVendor");
            sendChannelIntent(context, "com.qy.kktv.action.CHANGE_CHANNEL_PRE", b);
        }  catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    @Override
    public void setPackageName(String name) {
        packageName = name;
    }

    @Override
    public void liveDataUpdate(boolean update) {
    }

    @Override
    public void setLiveDataInfo(LiveDataInfo info) {
    }


    @Override
    public void setApiPackageName(String name) {
    }

    private String findChannelCode(String rawString) {
        // Returns the value matched in the cache file, or null for empty input, no match, or an
        // error.
        if (TextUtils.isEmpty(rawString)) {
            return null;
        }
        String cacheDir = context.getCacheDir().getAbsolutePath() + File.separator;
        String fullPath = cacheDir + channelInfoFileName;

        // As in MetvLive, 电视台 is removed before the lone 台, so it is not left behind as 电视.
        String channelName = WordsUtils.deleteSpecialWord(rawString, "我想看");
        channelName = WordsUtils.deleteSpecialWord(channelName, "我要看");
        channelName = WordsUtils.deleteSpecialWord(channelName, "频道");
        channelName = WordsUtils.deleteSpecialWord(channelName, "跳转到");
        channelName = WordsUtils.deleteSpecialWord(channelName, "打开");
        channelName = WordsUtils.deleteSpecialWord(channelName, "切换到");
        channelName = WordsUtils.deleteSpecialWord(channelName, "电视台");

        // The lone 台 stays when a word containing it is present, unless 广东 also appears; then 台 is
        // still deleted.
        if (!channelName.contains("烟台") && !channelName.contains("台州") && !channelName.contains("台山")
                && !channelName.contains("台北") && !channelName.contains("港台")
                && !channelName.contains("东台")) {
            channelName = WordsUtils.deleteSpecialWord(channelName, "台");
        } else if (channelName.contains("广东")) {
            channelName = WordsUtils.deleteSpecialWord(channelName, "台");
        }
        channelName = WordsUtils.replaceSpecialWord(channelName, "央视", "中央");
        channelName = WordsUtils.deleteSpecialWord(channelName, "套");
        // 中央 becomes CCTV even without a numeral, so 中央 on its own is looked up as CCTV.
        if(channelName.contains("中央")) {
            String chStr = BaseUtils.getChineseNumberString(channelName);
            if (!TextUtils.isEmpty(chStr)) {
                channelName = WordsUtils.replaceSpecialWord(channelName, "中央", "CCTV");
                channelName = WordsUtils.replaceSpecialWord(channelName, chStr, String.valueOf(BaseUtils.chineseToNumber(chStr)));
            } else {
                channelName = WordsUtils.replaceSpecialWord(channelName, "中央", "CCTV");
            }
        }

        try {
            // Uppercased to line up with the uppercased file lines in matchChannelInFile.
            return matchChannelInFile(fullPath, channelName.toUpperCase());
        } catch (Exception e) {
        }
        return null;
    }



    @Override
    public boolean openByChannelName(String top, String channelName) {
        MyLog.d(tag, "top:" + top + ", " + channelName);
        if (TextUtils.isEmpty(channelName)) {
            return false;
        }
        // Install requests are checked first, so 秒看电视 combined with 下载 never reaches the open-app
        // check.
        if (channelName.contains("秒看电视") && (channelName.contains("下载") ||
                channelName.contains("安装"))) {
            showInstallHint();
            return true;
        }

        if (channelName.contains("打开秒看电视") ||  channelName.contains("电视直播")
                || channelName.contains("直播频道") || channelName.equals("我要看电视")  || channelName.equals("我想看电视")
                || channelName.equals("看电视")|| channelName.contains("央视频道")) {
            openLive();
            return true;
        }

        if (channelName.contains("下一个")||channelName.contains("下一台")||channelName.contains("后一个")||channelName.contains("后一台")) {
            nextChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }
        if (channelName.contains("上一个")||channelName.contains("上一台")||channelName.contains("前一个")||channelName.contains("前一台")) {
            preChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }

        {
            // On a match, the found value is sent as the channel name. Its return value is not
            // checked, so true comes back even if the start failed.
            String channelCode = findChannelCode(channelName);
            MyLog.d(tag, "got :" + channelCode);
            if (!TextUtils.isEmpty(channelCode)) {
                changeChannelByName(context, channelCode);
                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                return true;
            } else {
                // Reached when no line matched. matchChannelInFile returns null for a query that
                // is only a numeral, so 五, if it converts to 5, is sent here as channel number
                // "5".
                String chStr = BaseUtils.getChineseNumberString(channelName);
                if (!TextUtils.isEmpty(chStr)) {
                    if (LiveUtils.hasFilterKeywords(channelName)) {
                        return false;
                    }
                    chStr = String.valueOf(BaseUtils.chineseToNumber(chStr));
                    changeChannelByNumber(context, chStr);
                    WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public boolean openByChannelNumber(String top, String channelNum) {
        return openByChannelNumber(channelNum);
    }
    public MiaokanLive(Context context) {
        this();
        this.context = context;
    }
    /**
     * Sends the name in the "channel_name" extra and returns whether the activity start succeeded.
     */
    private boolean changeChannelByName(Context context, String channelName) {
        try {
            Bundle b = new Bundle();
            b.putString("channel_name", channelName);
            b.putString("from", "ExampleVendor");
            return sendChannelIntent(context, "com.qy.kktv.action.CHANGE_CHANNEL_BY_NAME", b);
        }  catch (Exception ee) {
            ee.printStackTrace();
            return false;
        }
    }

    /**
     * Builds an intent limited to packageName, copies the extras and starts it as an activity.
     * Returns false only when startActivity throws, for example when no activity handles the
     * action.
     */
    private boolean sendChannelIntent(Context context, String action, Bundle b) {
        try{
            Intent preChannel=new Intent();
            preChannel.setPackage(packageName);
            preChannel.setAction(action);
            preChannel.putExtras(b);
            preChannel.addFlags(335544320);
            context.startActivity(preChannel);
            return true;
        } catch (Exception ee) {
            ee.printStackTrace();
            return false;
        }
    }

    /**
     * Expects raw already uppercased by the caller. Returns null for empty arguments or a query
     * made only of a numeral.
     */
    private String matchChannelInFile(String fileName, String raw) {
            if (TextUtils.isEmpty(raw) || TextUtils.isEmpty(fileName)) {
                return null;
            }
        MyLog.d(tag, "get channnel id, raw: "+raw);
            String chStr = BaseUtils.getChineseNumberString(raw);
            boolean isAraby = false;
            if (!TextUtils.isEmpty(chStr)) {
                if (chStr.length() == raw.length()) {
                    return null;
                } else {
                    // When the query holds other text besides the numeral, both the query and each
                    // line are converted to digits, and the lines lose their hyphens, so both
                    // sides compare alike.
                    raw = BaseUtils.formatToArabicNumber(raw);
                    isAraby = true;
                }
            }
            try {
                List<String> lines = FileUtils.readLines(new File(fileName), "UTF-8");

                // Lines are checked in file order and the first one that qualifies is returned, so
                // file order decides between overlapping names.
                for (int i = 0; i < lines.size(); i++) {
                    String tmp = lines.get(i);
                    if (TextUtils.isEmpty(tmp)) {
                        continue;
                    }
                    tmp = tmp.toUpperCase();

                    if (isAraby) {
                        tmp = WordsUtils.deleteSpecialWord(tmp, "-");
                        tmp = BaseUtils.formatToArabicNumber(tmp);
                    }

                    // The match direction differs. A pair line must contain the query, while a
                    // plain line must be contained in the query. So a plain line CCTV5 matches the
                    // query CCTV5体育.
                    if (tmp.contains(":")) {
                        if (!tmp.contains(raw)) {
                            continue;
                        }
                    } else {
                        if (!raw.contains(tmp)) {
                            continue;
                        }
                    }
                    // The returned value is the original line, or the part after its first colon,
                    // in its original case. The part after the colon must itself contain the
                    // query, so a line A:B is skipped when the match lies only in A.
                    if (!lines.get(i).contains(":")) {
                        return lines.get(i);
                    } else {
                        tmp = lines.get(i).substring(lines.get(i).indexOf(":") +1);
                    }
                    // The tail goes through the same uppercasing, digit conversion and hyphen
                    // removal as the whole line before being checked.
                    if (isAraby) {
                        if (WordsUtils.deleteSpecialWord(BaseUtils.formatToArabicNumber(tmp.toUpperCase()), "-").contains(raw)) {
                            return tmp;
                        }
                    } else {
                        if (tmp.toUpperCase().contains(raw)) {
                            return tmp;

                        }
                    }
                }
            } catch (Exception ee) {
            }
                return null;
    }

    @Override
    public boolean needPreRun() {
        return false;
    }

    @Override
    public long getDelayTime() {
        return 1000;
    }
}
