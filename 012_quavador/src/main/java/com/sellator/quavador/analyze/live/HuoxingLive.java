/*
 * Drives another live-TV app by sending it activity intents that carry channel actions, limited to
 * its package. The two-argument openByChannelName is the full entry point: it lowercases the
 * request, handles open, next and previous phrases, then looks up a keyword in a comma-separated
 * channel list in the cache directory. It switches by the first field's name, or by a Chinese
 * numeral in the request when nothing is found. Every channel request goes through
 * sendChannelIntent, which uses the stored context and package name.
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

public class HuoxingLive extends QuavaDorLive {
    private String TAG = "HuoxingLive";

    /**
     * Channel list file in the context's cache directory; a usable line has at least three
     * comma-separated fields, and only the first two are examined.
     */
    private final String channelInfoFileName = "hx_channel_info";
    /**
     * Target package for launching, the installed check and every channel intent; only
     * setPackageName changes it.
     */
    private String packageName = "com.xiaojie.tv";
    /**
     * Set only by the one-argument constructor and used for the file read, package check and every
     * activity start.
     */
    private Context context;

    public HuoxingLive() {
    }

    public HuoxingLive(Context context) {
        this.context = context;
    }

    /**
     * Strips filler phrases and 台 outside place names, unifies 央视 to 中央, drops 套, and turns 中央
     * plus a numeral into CCTV plus digits. Returns the matching channel name from the list, or
     * null on empty input, no match or any failure.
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

        if (keyword.contains("中央")) {
            String pattern = BaseUtils.getChineseNumberString(keyword);
            if (!TextUtils.isEmpty(pattern)) {
                keyword = WordsUtils.replaceSpecialWord(keyword, "中央", "CCTV");
                keyword = WordsUtils.replaceSpecialWord(keyword, pattern, String.valueOf(BaseUtils.chineseToNumber(pattern)));
            } else {
                keyword = WordsUtils.deleteSpecialWord(keyword, "中央");
            }
        }

        try {
            // Lower-casing after the rewrite turns the inserted "CCTV" into "cctv" to match the
            // already lower-cased request. File lines are lower-cased for the comparison.
            return findChannelNumberInFile(channelFile, keyword.toLowerCase());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Searches the list in file order and returns the first field, in its original case, of the
     * first line that passes both the line check and the field check; lines with fewer than three
     * fields are passed over even when they contain the keyword.
     */
    private String findChannelNumberInFile(String filepath, String keyword) {
        if (TextUtils.isEmpty(keyword) || TextUtils.isEmpty(filepath)) {
            return null;
        }

        MyLog.d(TAG, "get channnel id, raw: " + keyword);
        String hasChineseNumber = BaseUtils.getChineseNumberString(keyword);
        boolean isNumberStr = false;
        // A bare numeral keyword is refused so the caller uses it as a channel number; otherwise
        // the keyword is turned into Arabic digits and each line is compared in the same
        // lowercased, hyphen-free, Arabic form.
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

                String matchLine = line.toLowerCase();
                if (isNumberStr) {
                    matchLine = BaseUtils.formatToArabicNumber(WordsUtils.deleteSpecialWord(matchLine, "-"));
                }

                // The whole-line match only narrows the search; the fields are checked next, so a
                // keyword found only in a later field leads to the next line.
                if (matchLine.contains(keyword)) {
                    String[] items = line.split(",");
                    if (items != null && items.length >= 3) {
                        // For a numeric keyword a line passes when the normalized first field
                        // contains the keyword, or when the keyword contains the lowercased second
                        // field; if the keyword normalizes to abc5, a first field ABC-5 passes
                        // because removing the hyphen gives abc5.
                        if (isNumberStr) {
                            String arabicNumber = WordsUtils.deleteSpecialWord(BaseUtils.formatToArabicNumber(items[0].toLowerCase()), "-");
                            String chineseNumber = items[1].toLowerCase();
                            if (!arabicNumber.contains(keyword) && !keyword.contains(chineseNumber)) {
                                continue;
                            }
                        } else {
                            // For a plain keyword the first field itself must contain it, so cctv5
                            // also accepts an earlier line whose first field is CCTV5+.
                            if (!items[0].toLowerCase().contains(keyword)) {
                                continue;
                            }
                        }

                        return items[0];
                    }
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    /**
     * Requests a switch through the app's by-number action, passing the number as a string extra
     * with a fixed source tag; returns whether the intent was started.
     */
    private boolean sendChangeChannelByNum(Context context, String id) {
        try {
            MyLog.d(TAG, "channel " + id);
            Bundle bundle = new Bundle();
            bundle.putString("channel_num", id);
            bundle.putString("from", "Lumatek");
            return sendChannelIntent(context, "com.xiaojie.tv.action.CHANGE_CHANNEL_BY_NUM", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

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
     * Steps forward through the app's next-channel action; preChannel does the same with the
     * previous-channel action, and both ignore the send result.
     */
    @Override
    public void nextChannel() {
        MyLog.i(TAG, "nextChannel Default");

        try {
            Bundle bundle = new Bundle();
            bundle.putString("from", "Lumatek");
            sendChannelIntent(context, "com.xiaojie.tv.action.CHANGE_CHANNEL_NEXT", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the raw text to the app's by-name action, without the phrase handling and lookup of
     * the two-argument overload.
     */
    @Override
    public boolean openByChannelName(String channelName) {
        return sendChangeChannelByName(context, channelName);
    }

    @Override
    public boolean openByChannelNumber(String channelNumber) {
        return true;
    }

    @Override
    public void openLive() {
        MyLog.i(TAG, "openLive Default");
        try {
            String liveAppPkg = packageName;
            // An empty package name skips the launch; a null launch intent throws at addFlags and
            // is caught silently.
            if (!TextUtils.isEmpty(liveAppPkg)) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(liveAppPkg);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                context.startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void preChannel() {
        MyLog.i(TAG, "preChannel Default");
        try {
            Bundle bundle = new Bundle();
            bundle.putString("from", "Lumatek");
            sendChannelIntent(context, "com.xiaojie.tv.action.CHANGE_CHANNEL_PRE", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The value is ignored; the target package comes only from setPackageName.
     */
    @Override
    public void setApiPackageName(String apiPackageName) {
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * One second, in milliseconds.
     */
    @Override
    public long getDelayTime() {
        return 1 * 1000l;
    }

    @Override
    public void setLiveDataInfo(LiveDataInfo liveDataInfo) {
    }

    @Override
    public boolean openByChannelNumber(String channelName, String channelNumber) {
        return openByChannelNumber(channelNumber);
    }

    /**
     * Lowercases once so the phrase checks and the keyword lookup see the same text. Next and
     * previous phrases are checked before the lookup so that 下一台 cannot reach the numeral fallback
     * and switch to channel 1. Unlike the other handler there is no open-app check on the app name
     * itself.
     */
    @Override
    public boolean openByChannelName(String topText, String channelName) {
        MyLog.d(TAG, "top:" + topText + ", " + channelName);
        if (TextUtils.isEmpty(channelName)) {
            return false;
        }
        String localChannelName = channelName.toLowerCase();

        if (localChannelName.contains("电视直播")
                || localChannelName.contains("直播频道")
                || localChannelName.equals("我要看电视")
                || localChannelName.equals("我想看电视")
                || localChannelName.equals("看电视")
                || localChannelName.contains("央视频道")) {
            openLive();
            return true;
        }

        if (localChannelName.contains("下一个")
                || localChannelName.contains("下一台")
                || localChannelName.contains("后一个")
                || localChannelName.contains("后一台")) {
            nextChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        } else if (localChannelName.contains("上一个")
                || localChannelName.contains("上一台")
                || localChannelName.contains("前一个")
                || localChannelName.contains("前一台")) {
            preChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }

        String id = findChannelNumberByName(localChannelName);
        MyLog.d(TAG, "got :" + id);
        if (TextUtils.isEmpty(id)) {
            String channelNum = BaseUtils.getChineseNumberString(localChannelName);
            if (!TextUtils.isEmpty(channelNum)) {
                if (LiveUtils.hasFilterKeywords(localChannelName)) {
                    return false;
                }
                String num = String.valueOf(BaseUtils.chineseToNumber(channelNum));
                sendChangeChannelByNum(context, num);
                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                return true;
            }
        } else {
            // The id is the first field from the list, that is a channel name, so it goes through
            // the by-name action rather than the by-number one.
            sendChangeChannelByName(context, id);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }

        return false;
    }

    private boolean sendChangeChannelByName(Context context, String channelName) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("channel_name", channelName);
            bundle.putString("from", "Lumatek");
            return sendChannelIntent(context, "com.xiaojie.tv.action.CHANGE_CHANNEL_BY_NAME", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Starts an activity for the action, limited to the target package and carrying the given
     * extras; true means only that startActivity did not throw, not that the app changed channel.
     */
    private boolean sendChannelIntent(Context context, String action, Bundle bundle) {
        try {
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction(action);
            intent.putExtras(bundle);
            // NEW_TASK lets the start work from a non-activity context; BROUGHT_TO_FRONT brings an
            // existing task of the app forward.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
