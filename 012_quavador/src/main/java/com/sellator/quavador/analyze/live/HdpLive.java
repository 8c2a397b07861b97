/*
 * Handles spoken live-TV requests for one installed live-TV app. It can launch the app, step
 * channels with D-pad key events, or start the app's player activity with a channel number.
 * openByChannelName is the entry point: it checks fixed phrases in order, then turns the request
 * into a keyword and looks it up line by line in a channel list in the app's cache directory. If
 * that finds nothing, it falls back to a Chinese numeral found in the request. The constructor's
 * context is used for every file read, package check and activity start, and the package name
 * field selects the target app.
 */
package com.sellator.quavador.analyze.live;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sellator.quavador.analyze.live.utils.LiveDataInfo;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class HdpLive extends QuavaDorLive {
    private String TAG = "HdpLive";

    /**
     * Name of the channel list file, resolved under the context's cache directory; this class only
     * reads it, and if the file is absent the read throws and the lookup yields null.
     */
    private final String channelInfoFileName = "hdp_channel_info";
    /**
     * Set only by the one-argument constructor; every file read, installed check and activity
     * start goes through it.
     */
    private Context context;
    /**
     * Target app package; setPackageName and setApiPackageName both overwrite it, so the last call
     * wins for launching, the installed check and the player component.
     */
    private String packageName = "com.heibaitv.player";

    public HdpLive() {
    }

    public HdpLive(Context context) {
        this.context = context;
    }

    /**
     * Turns a free-form request into a search keyword and returns the channel number found for it,
     * or null for empty input, no match or any failure. Filler verbs and suffixes are removed
     * first, then 央视 is unified to 中央 and 套 is dropped, so 我想看央视五套 becomes 中央五 before the CCTV
     * rewrite below.
     */
    private String findChannelNumberByName(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }

        String channelFile =context.getCacheDir().getAbsolutePath() + File.separator;
        channelFile += channelInfoFileName;

        String keyword = text;
        keyword = WordsUtils.deleteSpecialWord(keyword, "我想看");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我要看");
        keyword = WordsUtils.deleteSpecialWord(keyword, "频道");
        keyword = WordsUtils.deleteSpecialWord(keyword, "跳转到");
        keyword = WordsUtils.deleteSpecialWord(keyword, "打开");
        keyword = WordsUtils.deleteSpecialWord(keyword, "切换到");
        keyword = WordsUtils.deleteSpecialWord(keyword, "电视台");
        // Keep "台" when it is part of a place name
        if (!keyword.contains("烟台") && !keyword.contains("台州") && !keyword.contains("台山") && !keyword.contains("台北") && !keyword.contains("港台") && !keyword.contains("东台")) {
            keyword = WordsUtils.deleteSpecialWord(keyword, "台");
        } else if (keyword.contains("广东")) {
            keyword = WordsUtils.deleteSpecialWord(keyword, "台");
        }

        keyword = WordsUtils.replaceSpecialWord(keyword, "央视", "中央");
        keyword = WordsUtils.deleteSpecialWord(keyword, "套");

        // A 中央 request with a Chinese numeral becomes CCTV plus Arabic digits, e.g. 中央五 turns into
        // CCTV5 when the numeral found is 五; without a numeral the bare 中央 is dropped so the rest
        // of the name is searched.
        if (keyword.contains("中央")) {
            String pattern = BaseUtils.getChineseNumberString(keyword);
            if (!TextUtils.isEmpty(pattern)) {
                keyword = WordsUtils.replaceSpecialWord(keyword, "中央", "CCTV");
                keyword = WordsUtils.replaceSpecialWord(keyword, pattern, String.valueOf(BaseUtils.chineseToNumber(pattern)));
            } else {
                keyword = WordsUtils.deleteSpecialWord(keyword, "中央");
            }
        }

        // Any exception from the lookup becomes null, which lets openByChannelName fall back to
        // numeral handling.
        try {
            return findChannelNumberInFile(channelFile, keyword);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Scans the file top to bottom and returns the digits of the first matching line, taken from
     * its first space onward; blank lines are skipped and any read or parse failure ends in null.
     */
    private String findChannelNumberInFile(String filepath, String keyword) {
        if (TextUtils.isEmpty(keyword) || TextUtils.isEmpty(filepath)) {
            return null;
        }

        MyLog.d(TAG, "get channnel id, raw: " + keyword);
        String hasChineseNumber = BaseUtils.getChineseNumberString(keyword);
        boolean isNumberStr = false;
        // A keyword that is nothing but a Chinese numeral is refused here so the caller treats it
        // as a plain channel number; a keyword that only contains one is converted to Arabic
        // digits and compared with lines converted the same way, with hyphens removed.
        if (!TextUtils.isEmpty(hasChineseNumber)) {
            if (hasChineseNumber.length() == keyword.length()) {
                return null;
            }
            isNumberStr = true;
            keyword = BaseUtils.formatToArabicNumber(keyword);
        }
        try {
            List<String> contentList = FileUtils.readLines(new File(filepath), "UTF-8");

            for (int i = 0; i < contentList.size(); i++) {
                String line = contentList.get(i);
                if (TextUtils.isEmpty(line)) {
                    continue;
                }

                if (isNumberStr) {
                    if (WordsUtils.deleteSpecialWord(BaseUtils.formatToArabicNumber(line), "-").contains(keyword)) {
                        return BaseUtils.getNumString(line.substring(line.indexOf(" ")));
                    }
                } else {
                    if (line.contains(keyword)) {
                        return BaseUtils.getNumString(line.substring(line.indexOf(" ")));
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    /**
     * Parses the id to an int and starts the target package's player activity with it as the
     * ChannelNum extra; NEW_TASK lets this work from a non-activity context, and any failure is
     * only printed.
     */
    private void startChannelByNumber(Context context, String id) {
        try {
            MyLog.i(TAG, packageName + ",channel num:" + id);
            int tongdaoid = BaseUtils.parseString2Int(id);
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(packageName, "hdp.player.LivePlayerNew"));
            intent.putExtra("ChannelNum", tongdaoid);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the target package is installed, checked through the stored context.
     */
    @Override
    public boolean hasLiveApp() {
        Context context = this.context;
        if (BaseUtils.checkPackageInstalled(context, packageName)) {
            return true;
        }
        return false;
    }

    @Override
    public void liveDataUpdate(boolean cleanMode) {
    }

    @Override
    public boolean needPreRun() {
        return false;
    }

    /**
     * Only logs; channel stepping for this app goes through the D-pad key events sent from
     * openByChannelName.
     */
    @Override
    public void nextChannel() {
        MyLog.i(TAG, "nextChannel");
    }

    /**
     * Resolves a request in a fixed order and returns true once it has acted, false when nothing
     * matched. Open-app phrases come first and next or previous phrases second; checking these
     * before the name lookup keeps a request such as 下一台 away from the numeral fallback, where its
     * 一 could be taken as channel 1.
     */
    @Override
    public boolean openByChannelName(String channelName) {
        if (TextUtils.isEmpty(channelName)) {
            return false;
        }

        if (channelName.contains("打开HDP")
                || channelName.contains("打开hdp")
                || channelName.contains("电视直播")
                || channelName.contains("直播频道")
                || channelName.equals("我要看电视")
                || channelName.equals("我想看电视")
                || channelName.equals("看电视")
                || channelName.contains("央视频道")) {
            openLive();
            return true;
        }

        // Key codes 20 and 19 are D-pad down and up
        if (channelName.contains("下一个")
                || channelName.contains("下一台")
                || channelName.contains("后一个")
                || channelName.contains("后一台")) {
            WordsUtils.requireKeyActionDefault(context, 20);
            // The changing-channel audio cue follows the key event, and the same cue follows every
            // successful switch below.
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        } else if (channelName.contains("上一个")
                || channelName.contains("上一台")
                || channelName.contains("前一个")
                || channelName.contains("前一台")) {
            WordsUtils.requireKeyActionDefault(context, 19);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }
        // A match in the cached list wins; otherwise a Chinese numeral anywhere in the request is
        // used as the channel number, unless LiveUtils.hasFilterKeywords rejects the request,
        // which then returns false.
        String id = findChannelNumberByName(channelName);
        if (TextUtils.isEmpty(id)) {
            String channelNum = BaseUtils.getChineseNumberString(channelName);
            if (!TextUtils.isEmpty(channelNum)) {
                if (LiveUtils.hasFilterKeywords(channelName)) {
                    return false;
                }
                String num = String.valueOf(BaseUtils.chineseToNumber(channelNum));
                startChannelByNumber(context, num);
                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                return true;
            }
        } else {
            startChannelByNumber(context, id);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }

        return false;
    }

    /**
     * Returns true whenever the start call returns, since startChannelByNumber catches its own
     * failures.
     */
    @Override
    public boolean openByChannelNumber(String channelNumber) {
        startChannelByNumber(this.context, channelNumber);
        return true;
    }

    @Override
    public void openLive() {
        try {
            // getLaunchIntentForPackage returns null when the package has no launch activity, so
            // addFlags throws and the catch logs that no app is installed.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.d(TAG, "open live tv failed, no live app installed.");
        }
    }

    @Override
    public void preChannel() {
        MyLog.i(TAG, "preChannel");
    }

    /**
     * Zero milliseconds of delay for this app.
     */
    @Override
    public long getDelayTime() {
        return 0;
    }

    @Override
    public void setApiPackageName(String apiPackageName) {
        this.packageName = apiPackageName;
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public void setLiveDataInfo(LiveDataInfo liveDataInfo) {
    }

    /**
     * The channel name is ignored; only the number is used.
     */
    @Override
    public boolean openByChannelNumber(String channelName, String channelNumber) {
        return openByChannelNumber(channelNumber);
    }

    /**
     * The top text is only logged; matching uses channelName alone.
     */
    @Override
    public boolean openByChannelName(String topText, String channelName) {
        MyLog.d(TAG, "top:" + topText + ", " + channelName);
        return openByChannelName(channelName);
    }
}
