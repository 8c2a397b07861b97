/*
 * Drives a second live-TV app the same way as VstLive, from spoken Chinese queries. The defaults
 * differ: packageName starts as com.live.zd, while the explicit launch still names the class
 * com.vst.live.VstLiveActivity inside that package. Queries are sorted into app opening, channel
 * stepping, name lookup and number lookup. Both lookups read the same cached vst_channel_info
 * file, where each line splits on two spaces into name, id and number fields. The context from the
 * Context constructor is needed before any lookup or launch.
 */
package com.sellator.quavador.analyze.live;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.sellator.quavador.analyze.live.utils.LiveDataInfo;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class VstLive2 extends QuavaDorLive {
    private String logTag = VstLive2.class.getSimpleName();
    private Context context;

    /**
     * The file name is the same one VstLive reads, so both classes share one cached channel list
     * in the app cache directory.
     */
    private final String channelInfoFileName = "vst_channel_info";
    /**
     * This value serves as the install check target, the launcher package and the component
     * package. setPackageName replaces it.
     */
    private String packageName = "com.live.zd";

    /**
     * Errors are printed and swallowed, so a missing activity in the current package goes
     * unreported to callers.
     */
    private void startLiveActivity(Context cxt, String channelId) {
        try {
            MyLog.i(logTag, "vst live,channel id:" + channelId);

            Intent intent = new Intent();
            // The component pairs the current packageName with a fixed class name.
            ComponentName cm = new ComponentName(packageName, "com.vst.live.VstLiveActivity");
            intent.setComponent(cm);
            intent.setAction("myvst.intent.action.Live");
            intent.putExtra("isCustom", 0);
            intent.putExtra("vid", channelId);
            // NEW_TASK lets a non-Activity Context start the activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            cxt.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Strips request words, handles 台, then rewrites CCTV names. For example, 打开央视五套 becomes 央视五套,
     * then 中央五, and if 五 converts to 5, the key becomes CCTV5. Returns null when nothing matches.
     */
    private String findChannelIdByName(String raw) {
        if (TextUtils.isEmpty(raw)) return null;

        String pathDir = context.getCacheDir().getAbsolutePath() + File.separator;
        String fullFileName = pathDir + channelInfoFileName;
        raw = WordsUtils.deleteSpecialWord(raw, "我想看");
        raw = WordsUtils.deleteSpecialWord(raw, "我要看");
        raw = WordsUtils.deleteSpecialWord(raw, "频道");
        raw = WordsUtils.deleteSpecialWord(raw, "跳转到");
        raw = WordsUtils.deleteSpecialWord(raw, "打开");
        raw = WordsUtils.deleteSpecialWord(raw, "切换到");
        // Removing the whole phrase first keeps the lone 台 deletion from leaving 电视 in the key.
        raw = WordsUtils.deleteSpecialWord(raw, "电视台");
        // keep "台" when it is part of a place name, unless the name also mentions 广东
        if (raw.contains("烟台")
                || raw.contains("台州")
                || raw.contains("台山")
                || raw.contains("台北")
                || raw.contains("港台")
                || raw.contains("东台")) {
            if (raw.contains("广东")) {
                raw = WordsUtils.deleteSpecialWord(raw, "台");
            }
        } else {
            raw = WordsUtils.deleteSpecialWord(raw, "台");
        }
        raw = WordsUtils.replaceSpecialWord(raw, "央视", "中央");
        // Without this step the final key would keep 套, as in CCTV5套.
        raw = WordsUtils.deleteSpecialWord(raw, "套");
        if (raw.contains("中央")) {
            String chineseNumber = BaseUtils.getChineseNumberString(raw);
            if (!TextUtils.isEmpty(chineseNumber)) {
                String num = String.valueOf(BaseUtils.chineseToNumber(chineseNumber));
                // With no number found, 中央 alone is dropped instead, and the remaining name is
                // searched.
                raw = WordsUtils.replaceSpecialWord(raw, "中央", "CCTV");
                raw = WordsUtils.replaceSpecialWord(raw, chineseNumber, num);
            } else {
                raw = WordsUtils.deleteSpecialWord(raw, "中央");
            }
        }

        String channelId = null;
        try {
            channelId = findChannelIdInFile(fullFileName, raw);
        } catch (Exception e) {

        }
        return channelId;
    }

    @Override
    public boolean hasLiveApp() {
        if (BaseUtils.checkPackageInstalled(context, packageName)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean needPreRun() {
        return false;
    }

    @Override
    public boolean openByChannelName(String top, String channelName) {
        MyLog.d(logTag, "top:" + top + ", " + channelName);
        return openByChannelName(channelName);
    }

    @Override
    public boolean openByChannelNumber(String top, String channelNumber) {
        return openByChannelNumber(channelNumber);
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    /**
     * Handled queries return true. Empty input, unmatched names or numbers, and number queries
     * with LiveUtils filter keywords return false. A true result after a launch only means an id
     * was found.
     */
    @Override
    public boolean openByChannelName(String query) {
        if (TextUtils.isEmpty(query)) return false;

        // The three 看电视 forms are compared with equals, while the other phrases are found anywhere
        // in the query.
        if ((query.contains("小薇直播")) || (query.contains("电视直播")) || (query.contains("直播频道"))
                || (query.equals("我要看电视")) || (query.equals("我想看电视")) || (query.equals("看电视"))
                || (query.contains("央视频道"))) {
            openLive();
        } else if (query.contains("下一个") || query.contains("下一台")
                || query.contains("后一个") || query.contains("后一台")) {
            // Key code 20 goes with next-style words and 19 with previous-style words. Both then
            // play the changing prompt.
            WordsUtils.requireKeyActionDefault(context, 20);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
        } else if (query.contains("上一个") || query.contains("上一台")
                || query.contains("前一个") || query.contains("前一台")) {
            WordsUtils.requireKeyActionDefault(context, 19);
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
        } else {
            String channelId = findChannelIdByName(query);
            if (!TextUtils.isEmpty(channelId)) {
                startLiveActivity(context, channelId);
                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
                return true;
            }

            // This is the fallback after a failed name lookup. A bare number such as 十二 is refused
            // by findChannelIdInFile, then looked up here as 12 if it converts so, against the
            // third field.
            String num = BaseUtils.getChineseNumberString(query);
            if (!TextUtils.isEmpty(num)) {
                if (LiveUtils.hasFilterKeywords(query)) {
                    return false;
                }

                String chNum = String.valueOf(BaseUtils.chineseToNumber(num));
                String id = findChannelNumber(chNum);
                if (TextUtils.isEmpty(id)) {
                    return false;
                }
                startLiveActivity(context, id);
                WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean openByChannelNumber(String numStr) {
        return true;
    }

    /**
     * A missing launch intent or a failed start is logged, and nothing is thrown to the caller.
     */
    @Override
    public void openLive() {
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.d(logTag, "open live tv failed, no live app installed.");
        }
    }

    @Override
    public void nextChannel() {
        MyLog.i(logTag, "nextChannel");
    }

    @Override
    public void preChannel() {
        MyLog.i(logTag, "preChannel");
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public void liveDataUpdate(boolean force) {
    }

    /**
     * The first line whose name field contains the key wins. Since matching is by substring, the
     * file's line order decides ties. Its field 1 passes through getNumString to become the vid.
     */
    private String findChannelIdInFile(String fullFileName, String channelName) {
        if (TextUtils.isEmpty(channelName) || TextUtils.isEmpty(fullFileName)) {
            return null;
        }

        MyLog.d(logTag, "get channnel id, raw: " + channelName);
        String num = BaseUtils.getChineseNumberString(channelName);
        boolean isChineseNum = false;
        if (!TextUtils.isEmpty(num)) {
            // Keys that are only a Chinese number return null here, so openByChannelName's number
            // path handles them.
            if (num.length() == channelName.length()) {
                return null;
            }
            // The key and the compared lines are both converted to Arabic digits, and the lines
            // also drop hyphens, so numbers match across forms.
            channelName = BaseUtils.formatToArabicNumber(channelName);
            isChineseNum = true;
        }

        try {
            List<String> itemList = FileUtils.readLines(new File(fullFileName), "UTF-8");
            for (int i = 0; i < itemList.size(); i++) {
                String item = itemList.get(i);

                if (TextUtils.isEmpty(item)) {
                    continue;
                }

                String itemTmp = isChineseNum ? BaseUtils.formatToArabicNumber(
                        WordsUtils.deleteSpecialWord(item, "-")) : item;
                // The whole-line test only filters. Field 0 is rechecked so matches only in the id
                // or number fields are ignored.
                if (itemTmp.contains(channelName)) {
                    String[] content = item.split("  ");
                    if ((content != null) && (content.length >= 3)) {
                        if (isChineseNum) {
                            String temp = BaseUtils.formatToArabicNumber(content[0]);
                            temp = WordsUtils.deleteSpecialWord(temp, "-");
                            if (temp.contains(channelName)) {
                                return BaseUtils.getNumString(content[1]);
                            }
                        } else if (content[0].contains(channelName)) {
                            return BaseUtils.getNumString(content[1]);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The number must equal the third field exactly, so 3 does not pick a line numbered 13. The id
     * comes from field 1, and errors give null.
     */
    private String findChannelNumber(String channelName) {
        if (TextUtils.isEmpty(channelName)) return null;

        MyLog.d(logTag, "get channnel num, raw: " + channelName);
        String pathDir = context.getCacheDir().getAbsolutePath() + File.separator;
        String fullFileName = pathDir + channelInfoFileName;

        try {
            List<String> itemList = FileUtils.readLines(new File(fullFileName), "UTF-8");
            for (int i = 0; i < itemList.size(); i++) {
                String item = itemList.get(i);

                if (TextUtils.isEmpty(item)) {
                    continue;
                }

                if (item.contains(channelName)) {
                    String[] content = item.split("  ");
                    if ((content != null) && (content.length >= 3)) {
                        if (content[2].equals(channelName)) {
                            return BaseUtils.getNumString(content[1]);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return null;
    }

    @Override
    public void setApiPackageName(String packageName) {
        // not used
    }

    @Override
    public void setLiveDataInfo(LiveDataInfo liveDataInfo) {
        // do nothing
    }

    @Override
    public long getDelayTime() {
        return 0;
    }

    /**
     * Leaves context null, so lookups and launches need the Context constructor instead.
     */
    public VstLive2() {

    }

    public VstLive2(Context cxt) {
        this.context = cxt;
    }
}
