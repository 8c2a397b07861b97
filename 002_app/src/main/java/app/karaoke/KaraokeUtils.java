/*
 * Static helpers for the karaoke handler. They check installs, probe a URL, strip command words
 * from song requests, recognise "open karaoke" phrases, convert Chinese durations to seconds, and
 * match the longest known singer name. The singer names come from a file in the app cache
 * directory. The only field is a constant file name; stripCommandWords and findLongestSingerName
 * are synchronized on the class.
 */
package app.karaoke;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.utils.WordsUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.commons.io.FileUtils;

public abstract class KaraokeUtils {
    /**
     * 确定包是否安装
     *
     * @param context     上下文
     * @param packageName 要检查的包名
     * @return 已安装返回true
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        // Empty or null names return false without querying PackageManager.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            // A NameNotFoundException means the package is not installed; any other exception
            // propagates to the caller.
            pm.getPackageInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * The timeout is in milliseconds and applies to both connect and read. Only a status of 100 to
     * 399 counts as reachable, after any followed redirects. A bad URL, a failed connect or an
     * error reading the status returns false.
     */
    public static boolean isUrlReachable(String strUrl, int timeout) {
        boolean result = false;
        try {
            URL url = new URL(strUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            try {
                conn.connect();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return (conn.getResponseCode() >= 100 && conn.getResponseCode() < 400);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Each removal is tried once, in the listed order. Cutting "唱一首" and the text before it turns
     * "唱一首刘德华的忘情水" into "刘德华的忘情水".
     */
    public static synchronized String stripCommandWords(String text) {
        // Sample: "唱一首刘德华的忘情水"
        // 删除特定字符串和前面的字符串
        text = WordsUtils.deleteSpecialWordAndBefore(text, "唱一首");
        text = WordsUtils.deleteSpecialWordAndBefore(text, "点一首");
        text = WordsUtils.deleteSpecialWordAndBefore(text, "点一曲");
        text = WordsUtils.deleteSpecialWordAndBefore(text, "来一首");

        // 删除开头字符
        text = WordsUtils.deleteStartWords(text, "点首");
        text = WordsUtils.deleteStartWords(text, "我想听");
        text = WordsUtils.deleteStartWords(text, "我要听");
        text = WordsUtils.deleteStartWords(text, "我想唱");
        text = WordsUtils.deleteStartWords(text, "我要唱");
        text = WordsUtils.deleteStartWords(text, "我想看");
        text = WordsUtils.deleteStartWords(text, "我要看");
        text = WordsUtils.deleteStartWords(text, "点个");
        text = WordsUtils.deleteStartWords(text, "我要点");
        text = WordsUtils.deleteStartWords(text, "帮我点");
        text = WordsUtils.deleteStartWords(text, "请播放");
        text = WordsUtils.deleteStartWords(text, "播放");
        text = WordsUtils.deleteStartWords(text, "来首");

        // Unlike the start-only removals around them, these use deleteSpecialWord for "立即唱" and
        // "现在唱".
        text = WordsUtils.deleteSpecialWord(text, "立即唱");
        text = WordsUtils.deleteSpecialWord(text, "现在唱");

        text = WordsUtils.deleteStartWords(text, "搜索");
        text = WordsUtils.deleteStartWords(text, "查找");
        return text;
    }

    public static boolean isKaraokeRequest(String text) {
        // 匹配K歌相关命令
        String RESULT_UPPER = text.toUpperCase();
        // && binds tighter than ||. Because the plain endsWith checks follow, any text ending in
        // 唱歌, K歌, 听歌, KTV or 听音乐 matches whatever precedes it, e.g. a bare "听歌".
        if (RESULT_UPPER.contains("唱哒K歌") ||
                RESULT_UPPER.contains("金麦客") ||
                RESULT_UPPER.contains("唱享K歌") ||
                RESULT_UPPER.contains("雷石K歌") ||
                RESULT_UPPER.contains("快唱") ||
                RESULT_UPPER.contains("酷狗音乐") ||
                RESULT_UPPER.contains("酷狗K歌") ||
                RESULT_UPPER.contains("当贝音乐") ||
                RESULT_UPPER.contains("咪咕爱唱") ||
                RESULT_UPPER.contains("全民K歌") ||
                (RESULT_UPPER.endsWith("唱歌") || RESULT_UPPER.endsWith("K歌") || RESULT_UPPER.endsWith("听歌") || RESULT_UPPER.endsWith("听音乐")) && (RESULT_UPPER.contains("我要") || RESULT_UPPER.contains("我想") || RESULT_UPPER.contains("打开") || RESULT_UPPER.contains("开始")) ||
                RESULT_UPPER.endsWith("唱歌") || RESULT_UPPER.endsWith("K歌") || RESULT_UPPER.endsWith("听歌") || RESULT_UPPER.endsWith("KTV") ||
                RESULT_UPPER.endsWith("听音乐")) {
            return true;
        }
        return false;
    }

    public static long parseDurationSeconds(String duration) {
        // "两" is turned into "二" before the numbers are parsed.
        duration = WordsUtils.replaceSpecialWord(duration, "两", "二");
        String SHI_STR = "";
        String FEN_STR = "";
        String MIAO_STR = "";
        // Units are cut in order hours, minutes, seconds, so each later search runs on the text
        // left after the earlier cut. "一小时两分三十秒" yields 1×3600 + 2×60 + 30 = 3750.
        if (duration.contains("小时")) {
            SHI_STR = WordsUtils.getSpecialWordAndBefore(duration, "小时");
            duration = WordsUtils.deleteSpecialWordAndBefore(duration, "小时");
        }
        if (duration.contains("分")) {
            FEN_STR = WordsUtils.getSpecialWordAndBefore(duration, "分");
            duration = WordsUtils.deleteSpecialWordAndBefore(duration, "分");
        }
        if (duration.contains("秒")) {
            MIAO_STR = WordsUtils.getSpecialWordAndBefore(duration, "秒");
        }

        // Missing units add nothing, so text with no unit returns 0.
        long time = 0;
        if (!TextUtils.isEmpty(SHI_STR)) {
            time += BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(SHI_STR)) * 3600;
        }
        if (!TextUtils.isEmpty(FEN_STR)) {
            time += BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(FEN_STR)) * 60;
        }
        if (!TextUtils.isEmpty(MIAO_STR)) {
            time += BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(MIAO_STR));
        }
        return time;
    }

    /**
     * Name of the singer list file in the app cache directory, read as UTF-8 with one name per
     * line.
     */
    private static final String filter_singername = "singername";

    /**
     * Returns "" when no listed name occurs in the text, or when the file is missing or
     * unreadable.
     */
    public static synchronized String findLongestSingerName(Context context, String text) {
        String longestSingerName = "";
        int maxLength = 0;

        String base = context.getCacheDir().getAbsolutePath() + File.separator;
        String singername_filename = base + filter_singername;
        try {
            File singername_file = new File(singername_filename);
            List<String> lines = FileUtils.readLines(singername_file, "UTF-8");
            for (int i = 0; i < lines.size(); i++) {
                String singername = lines.get(i);
                if (!TextUtils.isEmpty(singername)) {
                    // The strict > keeps the longest contained name, and the first in file order
                    // on a tie. If both "周杰" and "周杰伦" occur, "周杰伦" wins.
                    if (text.contains(singername)) {
                        int len = singername.length();
                        if (len > maxLength) {
                            longestSingerName = singername;
                            maxLength = len;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // 读取失败时返回已找到的结果
        }
        return longestSingerName;
    }
}
