package app.karaoke2;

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

public abstract class MusicUtils {
    public static boolean isPackageInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    public static boolean isUrlReachable(String url, int timeoutMillis) {
        boolean result = false;

        try {
            URL u = new URL(url);
            HttpURLConnection huc = (HttpURLConnection) u.openConnection();
            huc.setUseCaches(false);
            huc.setInstanceFollowRedirects(true);
            huc.setConnectTimeout(timeoutMillis);
            huc.setReadTimeout(timeoutMillis);

            try {
                huc.connect();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            int code = huc.getResponseCode();
            result = (code >= 100 && code < 400);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static synchronized String cleanQuery(String query) {
        String text = query;
        text = WordsUtils.deleteSpecialWordAndBefore(text, "唱一首");
        text = WordsUtils.deleteSpecialWordAndBefore(text, "点一首");
        text = WordsUtils.deleteSpecialWordAndBefore(text, "点一曲");
        text = WordsUtils.deleteSpecialWordAndBefore(text, "来一首");
        text = WordsUtils.deleteStartWords(text, "点首");
        text = WordsUtils.deleteStartWords(text, "我想听");
        text = WordsUtils.deleteStartWords(text, "我要听");
        text = WordsUtils.deleteStartWords(text, "我想唱");
        text = WordsUtils.deleteStartWords(text, "我要唱");
        text = WordsUtils.deleteStartWords(text, "点个");
        text = WordsUtils.deleteStartWords(text, "我要点");
        text = WordsUtils.deleteStartWords(text, "帮我点");
        text = WordsUtils.deleteStartWords(text, "请播放");
        text = WordsUtils.deleteStartWords(text, "播放");
        text = WordsUtils.deleteStartWords(text, "来首");

        text = WordsUtils.deleteSpecialWord(text, "立即唱");
        text = WordsUtils.deleteSpecialWord(text, "现在唱");

        text = WordsUtils.deleteStartWords(text, "搜索");
        text = WordsUtils.deleteStartWords(text, "查找");
        return text;
    }

    public static boolean isMusicRequest(String category) {
        boolean result = false;
        category = category.toUpperCase();
        if (category.contains("QQ音乐")
                || category.contains("酷狗音乐")
                || category.contains("唱哒K歌")
                || category.endsWith("SPOTIFY")
                || category.contains("当贝音乐")) {
            result = true;
        } else if ((category.endsWith("唱歌")
                || category.endsWith("K歌")
                || category.endsWith("听歌")
                || category.endsWith("听音乐"))
                && (category.contains("我要")
                || category.contains("我想")
                || category.contains("打开")
                || category.contains("开始"))) {
            result = true;
        } else if (category.endsWith("OPEN MUSIC")
                || category.endsWith("PLAY MUSIC")
                || category.endsWith("PLAY SONG")
                || category.endsWith("唱歌")
                || category.endsWith("K歌")
                || category.endsWith("听歌")
                || category.endsWith("KTV")
                || category.endsWith("听音乐")) {
            result = true;
        }
        return result;
    }

    public static void goHome(Context context) {
        BaseUtils.baseLaunchHome(context);
        BaseUtils.sendHomeActionToBehaviorService(context);
    }

    public static long parseDuration(String searchKey) {
        long durationInSeconds = 0;
        searchKey = WordsUtils.replaceSpecialWord(searchKey, "两", "二");

        String hourStr = "";
        String minuteStr = "";
        String secondStr = "";

        if (searchKey.contains("小时")) {
            hourStr = WordsUtils.getSpecialWordAndBefore(searchKey, "小时");
            searchKey = WordsUtils.deleteSpecialWordAndBefore(searchKey, "小时");
        }
        if (searchKey.contains("分")) {
            minuteStr = WordsUtils.getSpecialWordAndBefore(searchKey, "分");
            searchKey = WordsUtils.deleteSpecialWordAndBefore(searchKey, "分");
        }
        if (searchKey.contains("秒")) {
            secondStr = WordsUtils.getSpecialWordAndBefore(searchKey, "秒");
        }
        if (!TextUtils.isEmpty(hourStr)) {
            String hourChinese = BaseUtils.getChineseNumberString(hourStr);
            int hour = BaseUtils.chineseToNumber(hourChinese);
            durationInSeconds += hour * 60 * 60;
        }
        if (!TextUtils.isEmpty(minuteStr)) {
            String minuteChinese = BaseUtils.getChineseNumberString(minuteStr);
            int minute = BaseUtils.chineseToNumber(minuteChinese);
            durationInSeconds += minute * 60;
        }
        if (!TextUtils.isEmpty(secondStr)) {
            String secondChinese = BaseUtils.getChineseNumberString(secondStr);
            int second = BaseUtils.chineseToNumber(secondChinese);
            durationInSeconds += second;
        }

        return durationInSeconds;
    }

    public static synchronized String getSingerName(Context context, String keyWord) {
        String singerName = "";
        int maxLength = 0;

        try {
            String filePath = context.getCacheDir().getAbsolutePath() + File.separator + "singername";
            List<String> lines = FileUtils.readLines(new File(filePath), "UTF-8");

            // keep the longest singer name contained in the keyword
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                if (TextUtils.isEmpty(line)) {
                    continue;
                }
                if (keyWord.contains(line)) {
                    if (line.length() > maxLength) {
                        singerName = line;
                        maxLength = line.length();
                    }
                }
            }
        } catch (Exception e) {
        }

        return singerName;
    }
}
