/*
 * Turns recognised speech into launches of one TV app. The constructor checks that the app is
 * installed and reads its channelId meta-data to pick one pair of channel and category id tables,
 * which stay fixed for the object's life. handleVoiceText tries, in order: a watch-live command,
 * next/previous phrases, the category table, the channel table after name normalisation, and a
 * cached channel file. Every panel match ends in openPanel, which picks a URI intent or an
 * explicit component intent depending on the installed version code. setPackageName changes the
 * package used for launches and version checks, but not the tables already chosen.
 */
package com.sellator.quavador.analyze.live;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.analyze.live.utils.LiveChannelUtils;
import com.sellator.quavador.analyze.live.utils.LiveDataInfo;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class NewTvLiveHandler extends BaseLiveAnalyse {
    private final String channelFileName;
    private String logTag = "NewTvLive";
    private String packageName;
    private Context context;
    /**
     * Default channel table. Keys are upper case with Arabic numerals because findChannelByName
     * puts names into that form before the lookup. Several spellings share one id: both the 央视 and
     * CCTV prefixes, and both 4K and 四K.
     */
    private static final HashMap channelIdsDefault = new HashMap() {
        {
            put("CCTV1", "3320");
            put("CCTV2", "3321");
            put("CCTV3", "3322");
            put("CCTV4", "3323");
            put("CCTV5", "3324");
            put("CCTV6", "3325");
            put("CCTV7", "3326");
            put("CCTV8", "3327");
            put("CCTV9", "3328");
            put("CCTV10", "3329");
            put("CCTV11", "3330");
            put("CCTV12", "3331");
            put("CCTV13", "3332");
            put("CCTV14", "3333");
            put("CCTV15", "3334");
            put("CCTV16", "13751");
            put("CCTV17", "3412");
            put("央视网", "3492");
            put("央视4K", "6090");
            put("央视四K", "6090");
            put("央视精选", "20424");

            put("CCTV网", "3492");
            put("CCTV4K", "6090");
            put("CCTV四K", "6090");
            put("CCTV精选", "20424");
        }
    };

    /**
     * Alternative channel table with the same keys as channelIdsDefault. initChannelMap selects it
     * only for one meta-data value.
     */
    private static final HashMap channelIdsAlt = new HashMap() {
        {
            put("CCTV1", "5163");
            put("CCTV2", "5164");
            put("CCTV3", "5165");
            put("CCTV4", "5166");
            put("CCTV5", "5167");
            put("CCTV6", "5168");
            put("CCTV7", "5169");
            put("CCTV8", "5170");
            put("CCTV9", "5171");
            put("CCTV10", "5172");
            put("CCTV11", "5173");
            put("CCTV12", "5174");
            put("CCTV13", "5175");
            put("CCTV14", "5176");
            put("CCTV15", "5177");
            put("CCTV16", "13827");
            put("CCTV17", "5178");
            put("央视网", "5161");
            put("央视4K", "6313");
            put("央视四K", "6313");
            put("央视精选", "20210");

            put("CCTV网", "5161");
            put("CCTV4K", "6313");
            put("CCTV四K", "6313");
            put("CCTV精选", "20210");
        }
    };

    /**
     * Default category table, keyed by spoken category names. Both "VIP" and the spaced "V I P"
     * map to one id. openCategory upper-cases its input, so a lower-case "vip" also matches.
     */
    private static final HashMap categoryIds = new HashMap() {
        {
            put("首页", "3218");
            put("电影", "3222");
            put("电视剧", "3223");
            put("综艺", "3224");
            put("动漫", "3225");
            put("少儿", "3226");
            put("纪录片", "3229");
            put("央视网", "3492");
            put("广场舞", "3765");
            put("VIP", "6003");
            put("V I P", "6003");
            put("新闻", "12137");
            put("央央好物", "13518");
            put("免费专区", "14562");
            put("看国足", "16583");
            put("付费单片", "18708");
            put("口碑王", "20495");
        }
    };

    /**
     * Alternative category table. Its keys match categoryIds except for two entries: 看国乒 replaces
     * 看国足 and 棋士 replaces 口碑王.
     */
    private static final HashMap categoryIdsAlt = new HashMap() {
        {
            put("首页", "5162");
            put("电影", "5147");
            put("电视剧", "18387");
            put("综艺", "5148");
            put("动漫", "5150");
            put("少儿", "5149");
            put("纪录片", "5152");
            put("央视网", "5161");
            put("广场舞", "5157");
            put("VIP", "12976");
            put("V I P", "12976");
            put("新闻", "12155");
            put("央央好物", "13955");
            put("免费专区", "17035");
            put("看国乒", "16607");
            put("付费单片", "18720");
            put("棋士", "20500");
        }
    };


    /**
     * Both maps are set only in initChannelMap. They stay null when the target package is not
     * installed.
     */
    private HashMap channelIds = null;
    private HashMap categoryIdMap = null;

    /**
     * The tables are chosen here for the default package name. A later setPackageName call does
     * not re-read the meta-data.
     */
    public NewTvLiveHandler(Context context) {
        channelFileName = "st_live_tv_channel";
        packageName = "com.newtv.cboxtv";
        this.context = context;
        initChannelMap(context);
    }

    /**
     * Returns the id for an exact key, or null. If channelIds is null, the exception from calling
     * size() is caught and null is returned.
     */
    private String findChannelIdInMap(String channelName) {
        try {
            for (int i = 0; i < channelIds.size(); i++) {
                if (channelIds.containsKey(channelName)) {
                    return (String) channelIds.get(channelName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns matching line text from the cached file, not an id. The caller only tests it for
     * emptiness. A read failure is swallowed and yields null.
     */
    private String findChannelIdInFile(String filePath, String channelName) {
        if (!TextUtils.isEmpty(channelName) && !TextUtils.isEmpty(filePath)) {
            MyLog.d(logTag, "get channnel id, raw: " + channelName);
            channelName = channelName.toUpperCase();
            String chineseNumber = BaseUtils.getChineseNumberString(channelName);
            boolean chineseMode = !TextUtils.isEmpty(chineseNumber);
            // In numeral mode, the name goes through formatToArabicNumber, and each line also
            // loses its hyphens first, so both sides are compared in one form.
            if (chineseMode) {
                // A name made up only of the numeral would match too broadly, so it is rejected.
                if(chineseNumber.length() == channelName.length()) {
                    return null;
                }
                channelName = BaseUtils.formatToArabicNumber(channelName);
            }

            try {
                List<String> lines = FileUtils.readLines(new File(filePath), "UTF-8");

                for (int i = 0; i < lines.size(); i++) {
                    String line = lines.get(i);
                    if (!TextUtils.isEmpty(line)) {
                        String upperLine = line.toUpperCase();
                        String nLine = chineseMode
                                ? BaseUtils.formatToArabicNumber(WordsUtils.deleteSpecialWord(upperLine, "-"))
                                : upperLine;
                        // A line with a colon must contain the name. A line without one must be
                        // contained in the name. For example, the name "CCTV5体育" matches the line
                        // "CCTV5", and that whole line is returned at once.
                        if (nLine.contains(":") && nLine.contains(channelName)
                                || !nLine.contains(":") && channelName.contains(nLine)) {
                            // For colon lines, only the text after the first colon is re-checked,
                            // so a name found only in the prefix is not a match. The returned text
                            // keeps its original case.
                            if (line.contains(":")) {
                                line = line.substring(line.indexOf(":") + 1);
                            } else {
                                return line;
                            }
                            if (chineseMode) {
                                String l = WordsUtils.deleteSpecialWord(BaseUtils.formatToArabicNumber(line.toUpperCase()), "-");
                                if (l.contains(channelName)) {
                                    return line;
                                }
                            } else {
                                if (line.toUpperCase().contains(channelName)) {
                                    return line;
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Leaves both tables null when the package is missing. Bundle.getInt gives 0 for an absent
     * key, and a null metaData bundle throws and is caught. Both cases, like any value other than
     * 50000116, fall through to the default tables.
     */
    private void initChannelMap(Context context) {
        boolean installed = BaseUtils.checkPackageInstalled(context, packageName);
        if (!installed) {
            return;
        }

        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle appMetaData = applicationInfo.metaData;
            int appId = appMetaData.getInt("channelId");
            MyLog.d(logTag, "got meta channelId, " + appId);
            // The return is needed so that the default assignment below does not overwrite the
            // alternative tables.
            if (appId == 50000116) {
                categoryIdMap = categoryIdsAlt;
                channelIds = channelIdsAlt;
                return;
            } else if (appId == 50000194) {
            }
        } catch (Exception e) {
            MyLog.d(logTag, "app not exist");
        }

        categoryIdMap = categoryIds;
        channelIds = channelIdsDefault;
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public void onChannelChanged(String targetPackage) {
    }

    @Override
    public void updateLiveData(LiveDataInfo info) {
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public long getTimeout() {
        return 1000L;
    }

    @Override
    public void setAutoSwitch(boolean active) {
    }

    /**
     * The top argument is only logged. Returns true as soon as an action is launched, and false
     * when nothing matched or the text is empty.
     */
    @Override
    public boolean handleVoiceText(String top, String text) {
        MyLog.d(logTag, "top:" + top + ", " + text);
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        // Lower-casing only affects Latin letters. Later lookups upper-case again, so the net
        // effect is case-insensitive matching.
        String lower = text.toLowerCase();
        if (LiveChannelUtils.isWatchLiveTvCommand(lower)) {
            openDefaultLive();
            return true;
        }

        // Next and previous are checked before any name lookup, so these phrases never reach the
        // channel tables. Both play methods only log, but the spoken "changing" prompt is still
        // sent.
        if (lower.contains("下一个") || lower.contains("下一台") || lower.contains("后一个") || lower.contains("后一台")) {
            playNextChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }
        if (lower.contains("上一个") || lower.contains("上一台") || lower.contains("前一个") || lower.contains("前一台")) {
            playPreviousChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        }


        // Lead-in phrases are passed to deleteStartWords in a fixed order, then the trailing 电视台
        // is passed to deleteEndWords. Each phrase is handled once, in that order.
        String channelName = WordsUtils.deleteEndWords(
                WordsUtils.deleteStartWords(
                        WordsUtils.deleteStartWords(
                                WordsUtils.deleteStartWords(
                                        WordsUtils.deleteStartWords(
                                                WordsUtils.deleteStartWords(lower, "我想看"),
                                                "我要看"),
                                        "跳转到"),
                                "打开"),
                        "切换到")
                , "电视台");

        // Categories come before channels. A name such as 央视网, present in both category and
        // channel tables, therefore opens as a category panel with an empty fid.
        if(openCategory(context, channelName)) {
            return true;
        }

        // A table hit is used as the fid of the home panel, not as a panel id.
        String id = findChannelByName(channelName);
        MyLog.d(logTag, "got :" + id);
        if (!(TextUtils.isEmpty(id))) {
            if (openHomePanel(context, id)) {
                return true;
            }
        }

        // This local name hides the field of the same name. The path points to the app's cache
        // directory.
        String channelFileName = context.getCacheDir().getAbsolutePath() + File.separator + "st_live_tv_channel";
        String fileChannel = findChannelIdInFile(channelFileName, channelName);
        if (!TextUtils.isEmpty(fileChannel)) {
            // A match in the file opens the home panel with this fixed id, whatever line matched.
            // The id is the active table's 央视精选 entry.
            if (openHomePanel(context, channelIds != null ? (String) channelIds.get("央视精选") : "20424")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing when packageName is empty. getLaunchIntentForPackage returns null for a package
     * without a launcher, and the resulting exception is swallowed.
     */
    @Override
    public void openDefaultLive() {
        MyLog.i(logTag, "openLive Default");
        try {
            if(!TextUtils.isEmpty(packageName)) {
                PackageManager packageManager = context.getPackageManager();
                Intent intent = packageManager.getLaunchIntentForPackage(packageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                context.startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only logs; no channel switch is sent.
     */
    public void playNextChannel() {
        MyLog.i(logTag, "nextChannel Default");
    }

    /**
     * Only logs; no channel switch is sent.
     */
    public void playPreviousChannel() {
        MyLog.i(logTag, "preChannel");
    }

    /**
     * The version code is read for packageName. At 4400 or above, a VIEW intent limited to that
     * package carries id and fid in a URI. Below that, a fixed component receives them as extras.
     * Returns true once startActivity does not throw, and false on any exception.
     */
    private boolean openPanel(Context context, String id, String fid) {
        int vCode = BaseUtils.getPackageVersionCode(context, packageName);
        if (vCode >= 4400) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setPackage(packageName);

                // For example, id "3218" with fid "3320" gives
                // "...&action=panel&id=3218&fid=3320".
                String dest = "newtv://cboxtv/jump?cbox_jump_version=4.4&action=panel&id=" + id + "&fid=" + fid;
                Uri data = Uri.parse(dest);
                intent.setData(data);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            try {
                Intent intent = new Intent();
                // This branch always targets this fixed package and activity, whatever packageName
                // holds.
                ComponentName componentName = new ComponentName("com.newtv.cboxtv", "tv.newtv.cboxtv.SplashActivity");
                intent.setComponent(componentName);
                intent.putExtra("newtvtype", "panel");
                intent.putExtra("newtvparams", "8&4");
                intent.putExtra("newtvparams", "id=" + id + "&fid=" + fid);
                intent.putExtra("cbox_jump_version", "4.4");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);

                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    private boolean openHomePanel(Context context, String fid) {
        // This is the active category table's 首页 id, or the default table's when no table is set.
        final String HOME_PANEL_ID = categoryIdMap != null && categoryIdMap.containsKey("首页")
                ? (String) categoryIdMap.get("首页") : "3218";
        return openPanel(context, HOME_PANEL_ID, fid);
    }

    /**
     * Upper-casing lets "vip" match "VIP", and leaves Chinese names unchanged. The panel opens
     * with an empty fid. A null table throws inside the try and the method returns false.
     */
    private boolean openCategory(Context context, String name) {

        if (TextUtils.isEmpty(name)) {
            return false;
        }

        try {
            String eName = name.toUpperCase();
            if (categoryIdMap.containsKey(eName)) {
                String id = (String) categoryIdMap.get(eName);
                MyLog.d(logTag, "got " + id);
                return openPanel(context, id, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Normalises a spoken name before lookup. Drops a trailing 频道. Drops a trailing 台 unless the
     * name holds a place name containing 台, with 广东 names still stripped. Rewrites 央视 to 中央 and
     * drops a trailing 套. Then turns 中央 plus a Chinese numeral into CCTV plus digits. For example,
     * 央视五套 becomes 中央五, then CCTV5, which maps to 3324 in the default table.
     */
    private String findChannelByName(String channelName) {
        if (TextUtils.isEmpty(channelName)) {
            return null;
        }

        channelName = WordsUtils.deleteEndWords(channelName, "频道");
        if (!channelName.contains("烟台") && !channelName.contains("台州") && !channelName.contains("台山")
                && !channelName.contains("台北") && !channelName.contains("港台") && !channelName.contains("东台")) {
            channelName = WordsUtils.deleteEndWords(channelName, "台");
        } else if (channelName.contains("广东")) {
            channelName = WordsUtils.deleteEndWords(channelName, "台");
        }

        channelName = WordsUtils.deleteEndWords(
                WordsUtils.replaceSpecialWord(channelName, "央视", "中央")
                , "套");
        if (channelName.contains("中央")) {
            String chineseNumber = BaseUtils.getChineseNumberString(channelName);
            if (!TextUtils.isEmpty(chineseNumber)) {
                channelName = WordsUtils.replaceSpecialWord(channelName, "中央", "CCTV");
                channelName = WordsUtils.replaceSpecialWord(channelName, chineseNumber, String.valueOf(BaseUtils.chineseToNumber(chineseNumber)));
            } else {
                // Without a numeral, the 中央 prefix is removed and the rest goes to
                // normalizeChannelName.
                channelName = WordsUtils.deleteSpecialWord(channelName, "中央");
            }
        }

        String normalizedChannel = LiveChannelUtils.normalizeChannelName(channelName);
        String result = null;
        try {
            // Upper-casing makes the lookup match the CCTV-form keys. Any failure during the
            // lookup, such as a null name, yields null.
            result = findChannelIdInMap(normalizedChannel.toUpperCase());
        } catch (Exception e) {
            result = null;
        }

        return result;
    }
}
