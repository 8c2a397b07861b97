/*
 * Static helpers for a voice-controlled karaoke handler: checking whether a package is installed,
 * stripping spoken request phrases from a song query, spotting a request for a karaoke app,
 * turning a spoken Chinese duration into seconds, and finding the longest known singer name in a
 * query. The helpers keep no fields. cleanSongQuery and findSingerName are static synchronized, so
 * they lock the same class object and never run at the same time. findSingerName reads a
 * one-name-per-line file called singername in the app cache directory on every call.
 */
package app.karaoke;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.utils.WordsUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

public abstract class AppInstallChecker {
    /**
     * A null or empty name returns false without asking the package manager. Otherwise
     * getPackageInfo with flags 0 either succeeds (true) or throws NameNotFoundException (false).
     */
    public static boolean isPackageInstalled(Context context, String packageName){
        if (TextUtils.isEmpty(packageName)) {
            return false;
        } else {
            PackageManager pm = context.getPackageManager();
            try {
                pm.getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    public static synchronized String cleanSongQuery(String text) {
        // Each call's result feeds the next, innermost first. The four 一首/一曲 phrases are cut
        // together with everything before them, then thirteen leading phrases such as 我想听, 请播放 and
        // 播放 are stripped, then 立即唱 and 现在唱 are removed, then a leading 搜索 and 查找. Each phrase is
        // applied once, in this fixed order.
        return WordsUtils.deleteStartWords(WordsUtils.deleteStartWords(WordsUtils.deleteSpecialWord(WordsUtils.deleteSpecialWord(WordsUtils.deleteStartWords(WordsUtils.deleteStartWords(WordsUtils.deleteStartWords(WordsUtils.deleteStartWords(WordsUtils.deleteStartWords(WordsUtils.deleteStartWords(WordsUtils.deleteStartWords(WordsUtils.deleteStartWords(WordsUtils.deleteStartWords(WordsUtils.deleteStartWords(WordsUtils.deleteStartWords(WordsUtils.deleteStartWords(WordsUtils.deleteStartWords(WordsUtils.deleteSpecialWordAndBefore(WordsUtils.deleteSpecialWordAndBefore(WordsUtils.deleteSpecialWordAndBefore(WordsUtils.deleteSpecialWordAndBefore(text, "唱一首"), "点一首"), "点一曲"), "来一首"), "点首"), "我想听"), "我要听"), "我想唱"), "我要唱"), "我想看"), "我要看"), "点个"), "我要点"), "帮我点"), "请播放"), "播放"), "来首"), "立即唱"), "现在唱"), "搜索"), "查找");
    }

    public static boolean isKaraokeRequest(String lowerText) {
        // Upper-casing lets the lowercased caller text match the K in K歌 and KTV. The result is
        // true if the text names one of ten listed apps or ends with 唱歌, K歌, 听歌, KTV or 听音乐; for
        // example 打开k歌 becomes 打开K歌 and ends with K歌.
        String upperText = lowerText.toUpperCase();
        return upperText.contains("唱哒K歌") || upperText.contains("金麦客") || upperText.contains("唱享K歌") || upperText.contains("雷石K歌") || upperText.contains("快唱") || upperText.contains("酷狗音乐") || upperText.contains("酷狗K歌") || upperText.contains("当贝音乐") || upperText.contains("咪咕爱唱") || upperText.contains("全民K歌") || (((upperText.endsWith("唱歌") || upperText.endsWith("K歌") || upperText.endsWith("听歌") || upperText.endsWith("听音乐")) && (upperText.contains("我要") || upperText.contains("我想") || upperText.contains("打开") || upperText.contains("开始"))) || upperText.endsWith("唱歌") || upperText.endsWith("K歌") || upperText.endsWith("听歌") || upperText.endsWith("KTV") || upperText.endsWith("听音乐"));
    }

    public static long parseDurationSeconds(String text) {
        // Units are read in the order 小时, 分, 秒, and each consumed part is dropped so the next
        // unit's numeral is not mixed with it. A missing unit adds nothing, and text with no unit
        // gives 0. For 两分三十秒, 两 becomes 二, the part up to 分 gives 2 minutes and the rest, 三十秒,
        // gives 30, so 2*60+30 = 150 if the numeral helpers return 2 and 30.
        String normalized = WordsUtils.replaceSpecialWord(text, "两", "二");
        String hourPart = "";
        if (normalized.contains("小时")) {
            hourPart = WordsUtils.getSpecialWordAndBefore(normalized, "小时");
            normalized = WordsUtils.deleteSpecialWordAndBefore(normalized, "小时");
        }
        String minutePart = "";
        if (normalized.contains("分")) {
            minutePart = WordsUtils.getSpecialWordAndBefore(normalized, "分");
            normalized = WordsUtils.deleteSpecialWordAndBefore(normalized, "分");
        }
        String secondPart = "";
        if (normalized.contains("秒")) {
            secondPart = WordsUtils.getSpecialWordAndBefore(normalized, "秒");
        }

        long seconds = 0;
        if (!TextUtils.isEmpty(hourPart)) {
            int hours = BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(hourPart));
            seconds += hours * 3600;
        }
        if (!TextUtils.isEmpty(minutePart)) {
            int minutes = BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(minutePart));
            seconds += minutes * 60;
        }
        if (!TextUtils.isEmpty(secondPart)) {
            seconds += BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(secondPart));
        }
        return seconds;
    }

    public static synchronized String findSingerName(Context context, String text) {
        String cacheDir = context.getCacheDir().getAbsolutePath() + File.separator;
        String cacheFile = cacheDir + "singername";
        String singerName = "";
        int maxLength = 0;
        try {
            // Keeps the longest non-empty line that text contains; on equal length the first one
            // stays. A missing or unreadable file ends in the catch and gives an empty string.
            List<String> names = FileUtils.readLines(new File(cacheFile), "UTF-8");
            for (int i = 0; i < names.size(); i++) {
                String name = names.get(i);
                if (!TextUtils.isEmpty(name) && text.contains(name)) {
                    int nameLength = name.length();
                    if (nameLength > maxLength) {
                        singerName = name;
                        maxLength = nameLength;
                    }
                }
            }
        } catch (Exception ex) {
            // no readable singer list: no singer found
        }
        return singerName;
    }
}
