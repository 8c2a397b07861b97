/*
 * Turns voice text into panel launches in another TV app, using id tables chosen from that app's
 * manifest meta-data when the controller is built. handleVoiceText strips lead-in phrases and then
 * tries three lookups in order: a category name, a channel code in the in-memory channel table,
 * and the cached channel list file. Any hit opens a panel through startPanel. startPanel chooses
 * between a URI deep link and an explicit component, depending on the installed version code.
 * channelIdMap and categoryIdMap are set once by initChannelMaps and stay null if the app was
 * absent at construction. Next and previous channel only log.
 */
package com.sellator.quavador.analyze.live;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.sellator.quavador.analyze.live.utils.LiveDataInfo;
import com.sellator.quavador.analyze.live.utils.LiveUtils;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class NewTvLiveController extends BaseLiveAnalyse {
    private String logTag = "NewTvLive";
    private final String channelCacheName = "st_live_tv_channel";
    private String packageName = "com.newtv.cboxtv";

    private Context context = null;

    /**
     * Points at one of the static channel tables after initChannelMaps runs. It stays null if the
     * package was not installed at construction time.
     */
    private HashMap channelIdMap = null;
    private HashMap categoryIdMap = null;

    /**
     * Maps channel codes and spoken aliases to channel ids. Several aliases share one id, for
     * example both 4K spellings. The table is a raw HashMap, so values are cast to String when
     * read.
     */
    private static final HashMap channelIdsV1 = new HashMap() {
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
     * Has the same keys as channelIdsV1 but different ids. initChannelMaps selects it for one
     * specific meta-data value.
     */
    private static final HashMap channelIdsV2 = new HashMap() {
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
     * Maps category names to panel ids, and both "VIP" and "V I P" map to one id. Lookups are
     * exact after upper-casing, so spoken "vip" reaches the "VIP" key.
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
     * An alternative category table. It mostly shares keys with categoryIds, but a few entries
     * differ: 看国乒 and 棋士 here against 看国足 and 口碑王 there.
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

    public NewTvLiveController(Context contextVal) {
        context = contextVal;
        // The tables are chosen only here, with the default package name, so a later
        // setPackageName does not re-select them.
        initChannelMaps(context);
    }

    /**
     * Returns the id for an exact key, or null when the key is absent. If channelIdMap was never
     * set, the exception is caught and null is returned.
     */
    private String lookupChannelId(String channelKey) {
        try {
            for (int i = 0; i < channelIdMap.size(); i++) {
                if (channelIdMap.containsKey(channelKey)) {
                    return (String) channelIdMap.get(channelKey);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Same matching as the other live controller's list search, except that the query is
     * upper-cased here rather than by the caller. A bare line the query contains is returned
     * whole; otherwise the part after the first colon must contain the query.
     */
    private String findChannelId(String filePath, String text) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(filePath)) return null;
        text = text.toUpperCase();
        MyLog.d(logTag, "get channnel id, raw: " + text);
        String nums = BaseUtils.getChineseNumberString(text);
        boolean change = !TextUtils.isEmpty(nums);
        if (change) {
            // When the numeral substring is as long as the query, the query is only a number and
            // null is returned without reading the file.
            if (nums.length() == text.length()) return null;
            text = BaseUtils.formatToArabicNumber(text);
        }
        try {
            File file = new File(filePath);
            List<String> lines = FileUtils.readLines(file, "UTF-8");
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                if (TextUtils.isEmpty(line)) continue;
                String upperLine = line.toUpperCase();
                if (change) {
                    upperLine = BaseUtils.formatToArabicNumber(WordsUtils.deleteSpecialWord(upperLine, "-"));
                }
                // For example, with the query "CCTV5", the line "01:CCTV5" matches and returns
                // "CCTV5". The line "CCTV5:X" passes this test but fails the name-part check
                // below.
                if (upperLine.contains(":") && upperLine.contains(text)
                        || !upperLine.contains(":") && text.contains(upperLine)) {
                    // the channel name follows the colon
                    if (line.contains(":")) {
                        line = line.substring(line.indexOf(":") + 1);
                    } else {
                        return line;
                    }

                    if (change) {
                        if (WordsUtils.deleteSpecialWord(BaseUtils.formatToArabicNumber(line.toUpperCase()), "-").contains(text)) return line;
                    } else {
                        if (line.toUpperCase().contains(text)) return line;
                    }
                }
            }
        } catch (Exception ex) {
            // missing or unreadable channel list: no match
        }
        return null;
    }

    /**
     * Reads the integer meta-data "channelId" from the app's manifest. One listed value selects
     * categoryIdsAlt and channelIdsV2; every other value, including a missing key (getInt gives
     * 0), selects categoryIds and channelIdsV1.
     */
    private void initChannelMaps(Context context) {
        // Returning here leaves both maps null, which the lookups rely on their catch blocks or
        // null checks to handle.
        if (!LiveUtils.isAppInstalled(context, packageName)) return;

        PackageManager packageManager = context.getPackageManager();
        try {
            // metaData is null when the app declares none. getInt then throws, and the catch below
            // installs the default tables.
            int metaData = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                    .metaData.getInt("channelId");
            MyLog.d(logTag, "got meta channelId, " + metaData);
            if (metaData == 50000116) {
                categoryIdMap = categoryIdsAlt;
                channelIdMap = channelIdsV2;
            } else if (metaData == 50000194) {
                categoryIdMap = categoryIds;
                channelIdMap = channelIdsV1;
            } else {
                categoryIdMap = categoryIds;
                channelIdMap = channelIdsV1;
            }
        } catch (Exception ex) {
            MyLog.d(logTag, "app not exist");
            categoryIdMap = categoryIds;
            channelIdMap = channelIdsV1;
        }
    }

    /**
     * Version 4400 and above gets a VIEW intent whose URI carries panelId as id and categoryId as
     * fid. Older versions get an explicit component with the same pair in extras. Returns false
     * only if the launch throws.
     */
    private boolean startPanel(Context context, String panelId, String categoryId) {
        int version = BaseUtils.getPackageVersionCode(context, packageName);
        if (version >= 4400) {
            try {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setPackage(packageName);
                intent.setData(Uri.parse("newtv://cboxtv/jump?"
                        + "cbox_jump_version=" + "4.4"
                        + "&action=panel"
                        + "&id=" + panelId
                        + "&fid=" + categoryId));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        } else {
            try {
                Intent intent = new Intent();
                // This branch names a fixed package and activity, so setPackageName does not
                // affect it.
                intent.setComponent(new ComponentName(
                        "com.newtv.cboxtv",
                        "tv.newtv.cboxtv.SplashActivity"));
                intent.putExtra("newtvtype", "panel");
                intent.putExtra("newtvparams", "8&4");
                // Reusing the "newtvparams" key replaces the "8&4" value put just before, so only
                // the id/fid string is sent.
                intent.putExtra("newtvparams",
                        "id=" + panelId
                        + "&fid=" + categoryId);
                intent.putExtra("cbox_jump_version", "4.4");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return false;
        }
    }

    /**
     * The panel id is the 首页 id of the chosen category table; the channel id travels as fid.
     */
    private boolean openHomePanel(Context context, String channel) {
        // With no table chosen, the literal fallback equals the 首页 id in categoryIds.
        return startPanel(context, categoryIdMap != null ? (String) categoryIdMap.get("首页") : "3218", channel);
    }

    /**
     * Opens a category panel with an empty fid. Returns false for an unknown name, and also when
     * categoryIdMap is null, because that exception is caught.
     */
    private boolean openCategoryByName(Context context, String category) {
        if (TextUtils.isEmpty(category)) return false;
        try {
            String key = category.toUpperCase();
            String id = null;
            if (categoryIdMap.containsKey(key)) {
                id = (String) categoryIdMap.get(key);
                MyLog.d(logTag, "got " + id);
                return startPanel(context, id, "");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Unlike the file lookup, this path resolves only names that normalise to a key in
     * channelIdMap. The result is a channel id, not a display name.
     */
    private String matchChannelName(String text) {
        if (TextUtils.isEmpty(text)) return null;

        text = WordsUtils.deleteEndWords(text, "频道");
        if (text.contains("烟台") || text.contains("台州")
                || text.contains("台山") || text.contains("台北")
                || text.contains("港台") || text.contains("东台")) {
            if (text.contains("广东")) {
                text = WordsUtils.deleteEndWords(text, "台");
            }
        } else {
            text = WordsUtils.deleteEndWords(text, "台");
        }
        text = WordsUtils.deleteEndWords(
                WordsUtils.replaceSpecialWord(text, "央视", "中央"),
                "套");
        // When no numeral follows, 中央 is removed instead of being rewritten as CCTV. For example,
        // "中央五" becomes "CCTV5", while "央视精选" is reduced to "精选".
        if (text.contains("中央")) {
            String number = BaseUtils
                    .getChineseNumberString(text);
            if (!TextUtils.isEmpty(number))
                text = WordsUtils
                        .replaceSpecialWord(
                                WordsUtils
                                        .replaceSpecialWord(
                                                text,
                                                "中央",
                                                "CCTV"),
                                number,
                                String.valueOf(BaseUtils
                                        .chineseToNumber(number)));
            else
                text = WordsUtils.deleteSpecialWord(text,
                        "中央");
        }

        text = LiveUtils.toChannelCode(text);
        try {
            // The table keys are upper-case, so the normalised text is upper-cased before the
            // exact lookup.
            return lookupChannelId(text.toUpperCase());
        } catch (Exception ex) {

        }
        return null;
    }

    @Override
    public void openDefaultLive() {
        MyLog.i(logTag, "openLive Default");

        try {
            if (!TextUtils.isEmpty(packageName)) {
                Intent intent = context.getPackageManager()
                        .getLaunchIntentForPackage(
                                packageName);
                // This controller uses BROUGHT_TO_FRONT instead of CLEAR_TOP. A null launch intent
                // throws here and is swallowed by the catch.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                context.startActivity(intent);
            }
        } catch (Exception ex) {
            // app not installed or not launchable
        }
    }

    /**
     * Only logs, yet handleVoiceText still plays the changing prompt and returns true.
     */
    public void nextChannel() {
        MyLog.i(logTag, "nextChannel Default");
    }

    public void preChannel() {
        MyLog.i(logTag, "preChannel");
    }

    @Override
    public void onChannelChanged(String text) {

    }

    @Override
    public void updateLiveData(LiveDataInfo info) {

    }

    @Override
    public boolean handleVoiceText(String top, String text) {
        MyLog.d(logTag, "top:" + top + ", " + text);
        if (TextUtils.isEmpty(text)) return false;
        // Lower-casing here pairs with the upper-casing in the lookups, so Latin letters match
        // whatever case the recogniser produced.
        text = text.toLowerCase();
        if (LiveUtils.isWatchLiveCommand(text)) {
            openDefaultLive();
            return true;
        }
        if (text.contains("下一个") || text.contains("下一台") || text.contains("后一个") || text.contains("后一台")) {
            nextChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        } else if (text.contains("上一个") || text.contains("上一台") || text.contains("前一个") || text.contains("前一台")) {
            preChannel();
            WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
            return true;
        } else {
            // Removes leading request phrases and a trailing "TV station". newText is what all
            // three lookups below receive.
            String newText = WordsUtils.deleteStartWords(text, "我想看");
            newText = WordsUtils.deleteStartWords(newText, "我要看");
            newText = WordsUtils.deleteStartWords(newText, "跳转到");
            newText = WordsUtils.deleteStartWords(newText, "打开");
            newText = WordsUtils.deleteStartWords(newText, "切换到");
            newText = WordsUtils.deleteEndWords(newText, "电视台");

            if (openCategoryByName(context, newText)) {
                return true;
            }

            String result = matchChannelName(newText);
            MyLog.d(logTag, "got :" + result);
            if (!TextUtils.isEmpty(result)) {
                // If this panel launch fails, control falls through to the cached file lookup
                // instead of returning false.
                if (openHomePanel(context, result)) return true;
            }

            String key = context.getCacheDir().getAbsolutePath() + File.separator + channelCacheName;
            // newText is not upper-cased here because findChannelId does that itself.
            String id = findChannelId(key, newText);
            if (!TextUtils.isEmpty(id)) {
                // A match in the cached list opens this fixed fid whatever line matched. It is the
                // value listed for 央视精选 in the chosen channel table.
                if (openHomePanel(context, channelIdMap != null ? (String) channelIdMap.get("央视精选") : "20424")) return true;
            }

            return false;
        }
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public long getTimeout() {
        return 1000;
    }

    @Override
    public void setAutoSwitch(boolean paused) {

    }

    @Override
    public void setPackageName(String name) {
        packageName = name;
    }
}
