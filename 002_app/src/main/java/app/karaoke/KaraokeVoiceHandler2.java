/*
 * Turns recognised voice text into commands for one karaoke app, the package held in packageName,
 * and delivers them mostly as broadcasts carrying JSON. handleVoiceText passes the text to
 * dispatchVoiceCommand, which tests keyword rules in a fixed order where the first match wins. A
 * match either speaks a reply, launches or exits the app, or calls one of four intent builders
 * (sendMusicControl, sendPageControl, turnPage, selectSong). Text that matches no rule ends in a
 * singer and song search through sendMusicSearch. Each builder puts JSON objects with "extra",
 * "clientContext" and "params" keys into an array, stores it as the "voiceResult" string extra,
 * and broadcasts it with resultAction to packageName only.
 */
package app.karaoke;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import audio.AudioFeedback;

public class KaraokeVoiceHandler2 extends BaseVoiceHandler {
    /**
     * Target of every broadcast, install check and launch. setPackageName replaces it, which
     * redirects all of them at once.
     */
    private String packageName = "com.yc.tvwn";
    private String logTag = "MakenKtv";
    /**
     * Action set on every outgoing broadcast. Together with setPackage it decides which receiver
     * gets the command.
     */
    private String resultAction = "com.yctv.ACTION_VOICE_RESULT";

    /**
     * Used by the methods that take no Context argument. handleVoiceText also passes this same
     * object into dispatchVoiceCommand.
     */
    private Context context;

    public KaraokeVoiceHandler2(Context context) {
        super();
        this.context = context;
    }

    /**
     * Speaks one of two replies depending on whether packageName is installed. Nothing is
     * downloaded; it only tells the user the current state.
     */
    private void notifyKaraokeInstalled() {
        if (KaraokeHelper.isPackageInstalled(context, packageName)) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装该K歌软件，不需要再次下载安装！");
        } else {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未找到语音版K歌软件");
        }
    }

    /**
     * Builds the payload [{"extra":"保留","clientContext":"MUSIC_CONTROL","params":cmd}], so cmd "9"
     * is sent as the string "9". Returns true once the broadcast has been sent and false if
     * building or sending threw. It does not report whether the receiver acted on it.
     */
    private boolean sendMusicControl(Context context, String cmd) {
        try {
            MyLog.d(logTag, "control action:" + cmd);
            Intent i = new Intent();
            i.setPackage(packageName);

            JSONArray jsonArray = new JSONArray();
            JSONObject musicControlJson = new JSONObject();
            musicControlJson.put("extra", "保留"); // 保留字段
            musicControlJson.put("clientContext", "MUSIC_CONTROL"); // 控制指令
            musicControlJson.put("params", cmd); // 控制指令

            jsonArray.put(musicControlJson);

            i.setAction(resultAction);
            Bundle data = new Bundle();
            data.putString("voiceResult", jsonArray.toString());
            i.putExtras(data);
            // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the app even while it is in
            // the stopped state. FLAG_RECEIVER_FOREGROUND gives the receiver foreground priority.
            i.addFlags(Intent.FLAG_RECEIVER_FOREGROUND | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(i);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Sends two objects in one array: MUSIC_SEARCH with the song name first, then ACTOR_SEARCH
     * with the singer. Either string may be empty: singer is "" when none was resolved, and
     * songname is "" for "<singer>的歌" queries.
     */
    private boolean sendMusicSearch(Context context, String singer, String songname) {
        try {
            MyLog.d(logTag, "search singer:" + singer + ", song:" + songname);

            Intent i = new Intent();
            i.setPackage(packageName);

            JSONArray jsonArray = new JSONArray();
            JSONObject musicSearchJson = new JSONObject();
            musicSearchJson.put("extra", "保留字段"); // 保留字段
            musicSearchJson.put("clientContext", "MUSIC_SEARCH"); // 搜索指令
            musicSearchJson.put("params", songname);

            jsonArray.put(musicSearchJson);

            JSONObject actorSearchJson = new JSONObject();
            actorSearchJson.put("extra", "保留字段"); // 保留字段
            actorSearchJson.put("clientContext", "ACTOR_SEARCH"); // 搜索指令
            actorSearchJson.put("params", singer);

            jsonArray.put(actorSearchJson);

            i.setAction(resultAction);
            Bundle data = new Bundle();
            data.putString("voiceResult", jsonArray.toString());
            i.putExtras(data);
            i.addFlags(Intent.FLAG_RECEIVER_FOREGROUND | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(i);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * params here is a nested object {"position":index,"topPlay":onTop} rather than a string. The
     * dispatcher's callers ignore the returned flag and report the text as handled anyway.
     */
    private boolean selectSong(Context context, int index, boolean onTop) {
        try {
            MyLog.d(logTag, "select song index:" + index);
            Intent i = new Intent();
            i.setPackage(packageName);

            JSONArray jsonArray = new JSONArray();
            JSONObject favorsJson = new JSONObject();
            favorsJson.put("extra", "保留"); // 保留字段
            favorsJson.put("clientContext", "MEDIA_SEASONS"); // 控制指令
            JSONObject paramJson = new JSONObject();
            paramJson.put("position", index);
            paramJson.put("topPlay", onTop);
            favorsJson.put("params", paramJson); // params

            jsonArray.put(favorsJson);

            i.setAction(resultAction);
            Bundle data = new Bundle();
            data.putString("voiceResult", jsonArray.toString());
            i.putExtras(data);
            i.addFlags(Intent.FLAG_RECEIVER_FOREGROUND | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(i);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Always returns true, so any 麦克风 volume text counts as handled even when it has no direction
     * word and nothing is broadcast. The up words are tested first, so text containing both 大 and
     * 小 raises the volume.
     */
    private boolean adjustMicVolume(Context context, String text) {
        if (TextUtils.isEmpty(text)) {
            return true;
        }

        if (text.contains("大") || text.contains("加")) {
            sendMusicControl(context, "UpMic");
        } else if (text.contains("小") || text.contains("减")) {
            sendMusicControl(context, "DownMic");
        }

        return true;
    }

    /**
     * The rules overlap, so their order decides the outcome; each match returns at once. Returns
     * false for empty text, a null context, or a search query that cleans down to nothing.
     * Otherwise it returns the builder's result, or true for rules that only speak or launch.
     */
    private boolean dispatchVoiceCommand(Context context, String text) {
        if (TextUtils.isEmpty(text) || context == null) {
            return false;
        }

        // This test comes before the isKaraokeRequest test, so download or install requests never
        // reach that test and never launch the app.
        if (text.contains("k歌") && (text.contains("下载") || text.contains("安装"))) {
            notifyKaraokeInstalled();
            return true;
        }

        if (KaraokeHelper.isKaraokeRequest(text)) {
            openKaraoke();
            return true;
        }

        // The length limit of under 6 characters keeps longer sentences that merely mention 首页
        // from switching the page.
        if (text.contains("首页") && text.length() < 6) {
            sendPageControl(context, "0001");
            return true;
        }
        if (text.contains("点歌界面") || text.contains("点歌页面") || text.contains("点歌台")) {
            sendPageControl(context, "0003");
            return true;
        }

        // Both a verb (退出/结束/关闭) and an object word are required. A bare "关闭" falls through to the
        // later rules.
        if ((text.contains("退出") || text.contains("结束") || text.contains("关闭"))
                && (text.contains("应用") || text.contains("软件") || text.contains("k歌") || text.contains("唱歌"))) {
            AudioFeedback.exitApp(context);
            return true;
        }

        // page ctl
        if ((text.contains("排行榜") || text.contains("歌曲排行")) && !text.contains("新歌")) {
            // Text that also contains 新歌 skips this rule, so "新歌排行" reaches the Latest rule below
            // instead of the leaderboard.
            return sendMusicControl(context, "Leaderboard");
        }

        if (text.contains("热门歌曲") || text.contains("热门榜") || text.contains("热门歌") || text.contains("最热歌") ||
                text.contains("常唱歌") || text.contains("常点歌") || text.contains("常唱榜") || text.contains("常点榜") ||
                text.contains("热门点唱") || text.contains("热门点歌") || text.contains("最热榜")) {
            return sendMusicControl(context, "Popular");
        }

        if (text.contains("新歌速递") || text.contains("新歌榜") || text.contains("最新发布") ||
                text.contains("最近新歌") || text.contains("新歌排名") || text.contains("新歌排行")
                || text.contains("新歌飙升") || text.contains("最新歌")) {
            return sendMusicControl(context, "Latest");
        }

        // music ctl
        if (text.contains("下一首") || text.contains("切歌") || text.contains("不要这首歌")
                || text.contains("换一首") || text.contains("跳过这首歌")
                || text.contains("不唱这首歌") || text.contains("下一曲")
                || text.contains("下一个")) {
            return sendMusicControl(context, "9");
        }

        // 停止唱 counts only in short texts. Longer sentences containing it continue down the rules.
        if (text.contains("暂停") || text.contains("停止播放") || text.contains("停止k歌")
                || (text.contains("停止唱") && text.length() < 6)) {
            return sendMusicControl(context, "8");
        }

        // The length limit and the exclusion of 我想唱/我要唱 let longer requests that name a song to
        // sing fall through to the search at the end.
        if ((text.contains("重唱") || text.contains("重听") || text.contains("重新播放")
                || text.contains("重新唱") || text.contains("重新来") || text.contains("重来一遍")
                || text.contains("再唱一") || text.contains("再来一") || text.contains("重来一")
                || text.contains("再听一")) && !(text.contains("我想唱") || text.contains("我要唱")) && text.length() < 8) {
            return sendMusicControl(context, "4");
        }

        // Requests that name both modes plus 切换 are caught here first. Otherwise the 原唱 rule below
        // would take them.
        if (text.contains("原唱") && text.contains("伴唱") && text.contains("切换")) {
            return sendMusicControl(context, "16");
        }

        // Defaults to 5, and 关 or 消 give 6. The accompaniment rule below uses the same two codes
        // mirrored: "关闭原唱" sends 6, which is the same code as turning 伴唱 on.
        if (text.contains("原唱") || text.contains("原音") || text.contains("原声")) {
            int ctl = 5;

            if (text.contains("开") || text.contains("启用") || text.contains("开启")) {
                ctl = 5;
            } else if (text.contains("关") || text.contains("消")) {
                ctl = 6;
            }

            return sendMusicControl(context, String.valueOf(ctl));
        }

        if (text.contains("伴唱") || text.contains("伴奏") || text.contains("伴音")) {
            int ctl = 6;

            if (text.contains("开") || text.contains("启用") || text.contains("开启")) {
                ctl = 6;
            } else if (text.contains("关")) {
                ctl = 5;
            }

            return sendMusicControl(context, String.valueOf(ctl));
        }

        // This rule must stay above the 全屏 rule, because "退出全屏" also contains 全屏 and would
        // otherwise enlarge the screen.
        if ((text.contains("屏幕缩小")) || (text.contains("全屏")
                && (text.contains("退出") || text.contains("结束") || text.contains("关闭")))) {
            return sendMusicControl(context, "17"); // 全屏-》半屏
        }

        if (text.contains("全屏") || text.contains("屏幕放大")) {
            return sendPageControl(context, "0002");
        }

        // Relative paging sends -1 or 1 with seasons false. The "第N页" rule further down sends an
        // absolute number with seasons true.
        if (text.contains("上页") || text.contains("上一页") || text.contains("前一页") || text.contains("前面一页")) {
            return turnPage(context, -1, false);
        }
        if (text.contains("下页") || text.contains("下一页") || text.contains("后一页") || text.contains("后面一页")) {
            return turnPage(context, 1, false);
        }
        if (text.contains("关闭页面")) {
            return sendMusicControl(context, "close_page");
        }
        if (text.contains("单曲循环")) {
            return sendMusicControl(context, "1");
        }
        if (text.contains("顺序播放")) {
            return sendMusicControl(context, "2");
        }
        if (text.contains("列表循环")) {
            return sendMusicControl(context, "13");
        }
        // A bare "录音" must equal the whole text. Longer texts need 开始录音.
        if (text.contains("开始录音") || text.equals("录音")) {
            return sendMusicControl(context, "11");
        }
        if (text.contains("停止录音") || text.contains("结束录音")) {
            return sendMusicControl(context, "12");
        }
        if (text.contains("麦克风") && (text.contains("音量") || text.contains("声音") || text.contains("声"))) {
            return adjustMicVolume(context, text);
        }
        if (text.contains("上一首") || text.contains("上一曲") || text.contains("上一个")) {
            return sendMusicControl(context, "previous");
        }
        // Starts as the unchanged text. It is reassigned to the cleaned search query before the
        // search step.
        String shortTxt = text;
        // Seek requests with a time unit get a spoken refusal and are consumed. Without a unit
        // they fall through to the later rules and may end in a search.
        if (shortTxt.contains("快进") || shortTxt.contains("快退") || shortTxt.contains("倒退") || shortTxt.contains("后退") || shortTxt.contains("前进") || shortTxt.contains("向前")) {
            // seeking by time is not supported
            if (shortTxt.contains("分") || shortTxt.contains("秒") || shortTxt.contains("小时")) {
                WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
                return true;
            }
        }

        // "第…首" and "第…个" both select by position with topPlay true. If no numeral string is
        // found, the text skips the else branch and goes straight to search.
        if (shortTxt.contains("第") && shortTxt.contains("首")) {
            String num = BaseUtils.getChineseNumberString(shortTxt);
            if (!TextUtils.isEmpty(num)) {
                int index = BaseUtils.chineseToNumber(num);
                selectSong(context, index, true);
                return true;
            }
        } else if (shortTxt.contains("第") && shortTxt.contains("个")) {
            String num = BaseUtils.getChineseNumberString(shortTxt);
            if (!TextUtils.isEmpty(num)) {
                int index = BaseUtils.chineseToNumber(num);
                selectSong(context, index, true);
                return true;
            }
        } else if (shortTxt.contains("第") && shortTxt.contains("页")) {
            // The number extracted here is passed to turnPage as an absolute page with seasons
            // true.
            String num = BaseUtils.getChineseNumberString(shortTxt);
            if (!TextUtils.isEmpty(num)) {
                int index = BaseUtils.chineseToNumber(num);
                turnPage(context, index, true);
                return true;
            }
        } else {
            // A text under 6 characters still containing "播放" at this point resumes playback (7);
            // a longer one goes on to song search.
            if ((shortTxt.contains("播放") && shortTxt.length() < 6) || shortTxt.contains("继续k歌") || (shortTxt.contains("继续唱") && shortTxt.length() < 6)) {
                return sendMusicControl(context, "7");
            }

            // 我的收藏
            if (shortTxt.contains("我的收藏") || shortTxt.contains("收藏的歌曲") || shortTxt.contains("我的歌单") || shortTxt.contains("我的最爱") || shortTxt.contains("收藏列表") || shortTxt.contains("打开收藏") || shortTxt.contains("收藏歌单")) {
                // Favourites, recent and sung-list rules run only when the text matched none of
                // the 第 combinations above.
                return sendMusicControl(context, "open_fav");
            }
            // 取消收藏 is checked before the "收藏这首歌" rule, so "取消收藏这首歌" cancels instead of adding.
            if (shortTxt.contains("取消收藏")) {
                return sendMusicControl(context, "15");
            }
            if (shortTxt.contains("收藏这首歌") || shortTxt.contains("收藏本首歌")) {
                return sendMusicControl(context, "14");
            }

            // 点过的歌
            if (shortTxt.contains("打开常唱") || shortTxt.contains("打开我的常唱")) {
                return sendMusicControl(context, "open_recent");
            }
            if (shortTxt.contains("打开已点")) {
                return sendPageControl(context, "0004");
            }

            // 唱过的歌
            if (shortTxt.contains("打开已唱") || shortTxt.contains("最近唱过") || shortTxt.endsWith("历史歌曲")) {
                return sendPageControl(context, "0005");
            }
        }

        // Built from the original text, not the version shaped by the rules. An empty result means
        // nothing usable is left to search.
        shortTxt = KaraokeHelper.cleanSongQuery(text);
        if (TextUtils.isEmpty(shortTxt)) {
            return false;
        }

        String singer = "";
        String songname;

        try {
            // For the "<singer>的歌" form, the 的歌 suffix and a leading 唱 or 听 are removed by the
            // WordsUtils helpers. What remains is both the singer and the keyword, and songname
            // stays empty.
            if (shortTxt.endsWith("的歌")) {
                // "<singer>的歌" searches by singer
                singer = WordsUtils.deleteEndWords(shortTxt, "的歌");
                singer = WordsUtils.deleteStartWords(singer, "唱");
                singer = WordsUtils.deleteStartWords(singer, "听");

                shortTxt = singer;
                songname = "";
            } else {
                songname = shortTxt;
            }
        } catch (Exception e) {
            // If trimming throws, the whole cleaned query is searched as a song name.
            e.printStackTrace();
            songname = shortTxt;
        }

        String keyword = WordsUtils.deleteEndWords(shortTxt, "的歌");
        if (TextUtils.isEmpty(keyword)) {
            return false;
        }

        // A singer lookup is tried only when the 的歌 form gave none. If a singer is found,
        // "<singer>的" or the singer name, plus anything before it, is cut from the keyword. The
        // rest becomes the song name.
        if (TextUtils.isEmpty(singer)) {
            singer = resolveSingerName(keyword);
        }
        if (!TextUtils.isEmpty(singer)) {
            String shorter = WordsUtils.deleteSpecialWordAndBefore(keyword, singer + "的");
            shorter = WordsUtils.deleteSpecialWordAndBefore(shorter, singer);
            songname = shorter;
        }

        return sendMusicSearch(context, singer, songname);
    }

    /**
     * Same envelope as sendMusicControl, but with clientContext PAGE_CHANGE and a four-digit code
     * string as params.
     */
    private boolean sendPageControl(Context context, String cmd) {
        try {
            MyLog.d(logTag, "page ctl action:" + cmd);

            Intent i = new Intent();
            i.setPackage(packageName);

            JSONArray jsonArray = new JSONArray();
            JSONObject pageCtlJson = new JSONObject();
            pageCtlJson.put("extra", "保留"); // 保留字段
            pageCtlJson.put("clientContext", "PAGE_CHANGE"); // 控制指令
            pageCtlJson.put("params", cmd); // 控制指令

            jsonArray.put(pageCtlJson);

            i.setAction(resultAction);
            Bundle data = new Bundle();
            data.putString("voiceResult", jsonArray.toString());
            i.putExtras(data);
            i.addFlags(Intent.FLAG_RECEIVER_FOREGROUND | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(i);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The dispatcher uses seasons false with page -1 or 1 for previous and next, and seasons true
     * with a spoken page number.
     */
    private boolean turnPage(Context context, int page, boolean seasons) {
        try {
            MyLog.d(logTag, "page action:" + page);
            Intent i = new Intent();
            i.setPackage(packageName);

            JSONArray jsonArray = new JSONArray();
            JSONObject pageJson = new JSONObject();
            pageJson.put("extra", "保留"); // 保留字段
            pageJson.put("clientContext", "TURN_PAGE"); // 控制指令
            JSONObject paramJson = new JSONObject();
            paramJson.put("page", page);
            paramJson.put("seasons", seasons);
            pageJson.put("params", paramJson); // params

            jsonArray.put(pageJson);

            i.setAction(resultAction);
            Bundle data = new Bundle();
            data.putString("voiceResult", jsonArray.toString());
            i.putExtras(data);
            i.addFlags(Intent.FLAG_RECEIVER_FOREGROUND | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(i);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Uses the field context, not the Context passed to the dispatcher.
     */
    private String resolveSingerName(String songname) {
        return KaraokeHelper.findSingerName(context, songname);
    }

    @Override
    public long getTimeoutMillis() {
        return 4000;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean isAvailable(String voiceText) {
        return KaraokeHelper.isPackageInstalled(context, packageName);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean handleVoiceText(String voiceText) {
        // Uses the field context, which dispatchVoiceCommand rejects when it is null.
        return dispatchVoiceCommand(context, voiceText);
    }

    @Override
    public boolean shouldInterceptText(String voiceText) {
        // Never intercepts, whatever the text.
        return false;
    }

    @Override
    public void openKaraoke() {
        MyLog.d(logTag, "open karaoke");
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            // FLAG_ACTIVITY_NEW_TASK is required because startActivity may be called from a
            // non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未添加语音K歌功能");
            MyLog.d(logTag, "open music fail, no music app installed!");
        }
    }

    @Override
    public void onTextResult(String text) {
    }

    @Override
    public void onStateChanged(boolean enabled) {
    }

    @Override
    public void setPackageName(String pkg) {
        // Takes effect for all later broadcasts, install checks and launches, because each reads
        // the field at call time.
        this.packageName = pkg;
    }
}
