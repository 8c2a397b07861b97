/*
 * Helpers that interpret recognized speech text for karaoke use: they strip command phrases to
 * leave a song or singer query, classify an utterance as a karaoke or play request, convert a
 * spoken duration into seconds, and match the longest cached singer name. Two more helpers check
 * whether a package is installed and whether a URL answers with a status below 400. The methods
 * are static and independent of one another. The two synchronized methods share the class lock, so
 * they never run at the same time.
 */
package com.android.ktv;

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

public abstract class KtvTextUtils {

    /**
     * Runs the text through a fixed chain of WordsUtils calls, each fed the result of the one
     * before, so the order of the phrases decides which one acts on the text first.
     */
    public static synchronized String stripCommandWords(String input) {
        String text = input;
        text = WordsUtils.deleteSpecialWordAndBefore(text, "唱一首");
        text = WordsUtils.deleteSpecialWordAndBefore(text, "点一首");
        text = WordsUtils.deleteSpecialWordAndBefore(text, "点一曲");
        text = WordsUtils.deleteSpecialWordAndBefore(text, "来一首");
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
        text = WordsUtils.deleteSpecialWord(text, "立即唱");
        text = WordsUtils.deleteSpecialWord(text, "现在唱");
        text = WordsUtils.deleteStartWords(text, "搜索");
        return WordsUtils.deleteStartWords(text, "查找");
    }

    public static boolean isKtvRequest(String asr) {
        // Upper-casing lets lowercase input such as "k歌" or "ktv" match the uppercase Latin
        // letters in the phrases; a null argument throws here.
        String upper = asr.toUpperCase();
        if (upper.contains("唱哒K歌")
                || upper.contains("金麦客")
                || upper.contains("唱享K歌")
                || upper.contains("雷石K歌")) {
            return true;
        }
        if (upper.contains("快唱")
                || upper.contains("酷狗音乐")
                || upper.contains("酷狗K歌")
                || upper.contains("当贝音乐")
                || upper.contains("咪咕爱唱")
                || upper.contains("全民K歌")) {
            return true;
        }
        if ((upper.endsWith("唱歌") || upper.endsWith("K歌") || upper.endsWith("听歌") || upper.endsWith("听音乐"))
                && (upper.contains("我要") || upper.contains("我想") || upper.contains("打开") || upper.contains("开始"))) {
            return true;
        }
        // Any text ending in one of these words counts, with or without a verb before it; "我想k歌"
        // becomes "我想K歌" and returns true.
        return upper.endsWith("唱歌") || upper.endsWith("K歌") || upper.endsWith("听歌") || upper.endsWith("KTV") || upper.endsWith("听音乐");
    }

    public static boolean isPlayCommand(String raw) {
        // Requiring fewer than 6 characters stops longer sentences that merely contain the phrase
        // from counting, so "播放" matches; the input is not upper-cased, so only the lowercase
        // "继续k歌" matches here.
        return (raw.contains("播放") && raw.length() < 6) || raw.contains("继续k歌") || (raw.contains("继续唱") && raw.length() < 6);
    }

    public static long parseDurationSeconds(String durationText) {
        String text = WordsUtils.replaceSpecialWord(durationText, "两", "二");
        String hourText = "";
        String minuteText = "";
        String secondText = "";
        if (text.contains("小时")) {
            hourText = WordsUtils.getSpecialWordAndBefore(text, "小时");
            // The text is reduced after the hour segment so that the minute search works only on
            // what remains.
            text = WordsUtils.deleteSpecialWordAndBefore(text, "小时");
        }
        if (text.contains("分")) {
            minuteText = WordsUtils.getSpecialWordAndBefore(text, "分");
            text = WordsUtils.deleteSpecialWordAndBefore(text, "分");
        }
        if (text.contains("秒")) {
            secondText = WordsUtils.getSpecialWordAndBefore(text, "秒");
        }
        // Absent units keep an empty string and add nothing, so text with no unit word returns 0;
        // one hour and thirty minutes sums to 3600 + 30 × 60 = 5400.
        long total = 0;
        if (!TextUtils.isEmpty(hourText)) {
            String hourChinese = BaseUtils.getChineseNumberString(hourText);
            total += BaseUtils.chineseToNumber(hourChinese) * 3600;
        }
        if (!TextUtils.isEmpty(minuteText)) {
            String minuteChinese = BaseUtils.getChineseNumberString(minuteText);
            total += (long) (BaseUtils.chineseToNumber(minuteChinese) * 60);
        }
        if (!TextUtils.isEmpty(secondText)) {
            String secondChinese = BaseUtils.getChineseNumberString(secondText);
            total += BaseUtils.chineseToNumber(secondChinese);
        }
        return total;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        // Null or empty names return false without asking PackageManager; otherwise a
        // NameNotFoundException from the lookup means the package is absent.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // Returns the longest singer name from the cached list that occurs in the text.
    public static synchronized String findSingerName(Context context, String asr) {
        // Names come from a file called singername in the app cache directory, read as UTF-8 with
        // one name per line; a missing or unreadable file is swallowed and yields an empty string.
        String cacheDir = context.getCacheDir().getAbsolutePath() + File.separator;
        String filePath = cacheDir + "singername";
        String best = "";
        int maxLen = 0;
        try {
            List<String> lines = FileUtils.readLines(new File(filePath), "UTF-8");
            for (int i = 0; i < lines.size(); i++) {
                String singer = lines.get(i);
                if (!TextUtils.isEmpty(singer) && asr.contains(singer)) {
                    int len = singer.length();
                    // Strictly greater keeps the first of equally long matches; with lines "A" and
                    // "AB" and text containing "AB", the result is "AB".
                    if (len > maxLen) {
                        best = singer;
                        maxLen = len;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return best;
    }

    public static boolean isUrlReachable(String urlString, int timeoutMs) {
        boolean result = false;
        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            try {
                // A failed connect returns false at once; later failures, such as a read timeout
                // while fetching the status, fall through to the outer catch and also leave false.
                connection.connect();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            int code = connection.getResponseCode();
            // Informational, success and redirect codes count as reachable, so 200 or 304 give
            // true and 404 or 500 give false.
            result = code >= 100 && code < 400;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
