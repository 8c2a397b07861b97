/*
 * Turns recognized speech text into commands for an external karaoke app. Each command is sent as
 * a broadcast limited to targetPackage, whose "uri" extra names an action and optional m0/m1
 * parameters. handleText passes text to handleVoiceText, which tests keyword rules in a fixed
 * order where the first match wins, so an earlier, broader rule can shadow a later one. Text that
 * matches no rule is treated as a song request, split into singer and song, and sent as an order.
 * targetPackage and broadcastAction are shared by every send and by the availability and launch
 * methods, and setSource changes both for all later calls.
 */
package app.karaoke;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import app.karaoke2.MusicUtils;

public class KtvVoiceController2 extends VoiceAppHandler {
    /**
     * Used for package checks, speech output, launching, and every broadcast that handleVoiceText
     * triggers.
     */
    private Context context;
    private String TAG = "HeyinKTV";
    /**
     * Intent action carried by every broadcast; setSource may replace it.
     */
    private String broadcastAction = "com.hhc.huiaichang.AI_ACTION";
    /**
     * Package that every broadcast and launch is aimed at, and the one isAvailable checks.
     */
    private String targetPackage = "com.origjoy.local.ktv";

    public KtvVoiceController2(Context context) {
        this.context = context;
    }

    /**
     * Answers a download or install question by speaking one of two fixed replies, chosen by
     * whether targetPackage is installed; nothing is downloaded here.
     */
    private void reportKtvInstalled() {
        if (KaraokeUtils.isPackageInstalled(this.context, this.targetPackage)) {
            WordsUtils.sendAudioTextToSynthesizerService(this.context, "亲，该设备已安装该K歌软件，不需要再次下载安装！");
        } else {
            WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,该设备未找到语音版K歌软件");
        }
    }

    /**
     * Sends one named action. It returns true once sendBroadcast returns without throwing, which
     * says nothing about whether the app received it. Any exception is printed and reported as
     * false.
     */
    private boolean sendActionBroadcast(Context context, String action) {
        try {
            MyLog.d(TAG, "action:" + action);
            Intent intent = new Intent();
            // setPackage restricts delivery to receivers inside targetPackage.
            intent.setPackage(this.targetPackage);
            intent.setAction(broadcastAction);
            intent.putExtra("uri", "huiaichang://?action=" + action);
            intent.addFlags(335544320);
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Orders a song through the order_song action, with the singer in m0 and the song in m1,
     * concatenated into the URI as given.
     */
    private boolean orderSong(Context context, String singer, String song) {
        try {
            MyLog.d(TAG, "search singer:" + singer + ", song:" + song);
            // Empty or null values become "" so the URI never contains the text "null"; for
            // example, singer "A" with no song yields order_song&m0=A&m1=.
            if (TextUtils.isEmpty(singer)) singer = "";
            if (TextUtils.isEmpty(song)) song = "";
            Intent intent = new Intent();
            intent.setPackage(this.targetPackage);
            intent.setAction(broadcastAction);
            intent.putExtra("uri", "huiaichang://?action=order_song&m0=" + singer + "&m1=" + song);
            intent.addFlags(335544320);
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A negative action selects fast_backward, while zero or a positive value selects
     * fast_forward. position is forwarded unchanged as m0 and is in milliseconds when it comes
     * from seekFromText.
     */
    private boolean seekTo(Context context, int action, long position) {
        try {
            MyLog.d(TAG, "seek to:" + position);
            Intent intent = new Intent();
            intent.setPackage(this.targetPackage);
            intent.setAction(broadcastAction);
            intent.putExtra("uri", action < 0 ? "huiaichang://?action=fast_backward&m0=" + position : "huiaichang://?action=fast_forward&m0=" + position);
            intent.addFlags(335544320);
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The index is forwarded as m0 exactly as chineseToNumber produced it, with no range check.
     */
    private boolean selectSong(Context context, int index) {
        try {
            MyLog.d(TAG, "select song index:" + index);
            Intent intent = new Intent();
            intent.setPackage(this.targetPackage);
            intent.setAction(broadcastAction);
            intent.putExtra("uri", "huiaichang://?action=select_item&m0=" + index);
            intent.addFlags(335544320);
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Raise words are tested first, so text containing both raise and lower words sends UpMic.
     * Text with neither returns false without sending anything.
     */
    private boolean adjustMic(Context context, String text) {
        if (TextUtils.isEmpty(text)) return false;
        if (text.contains("大") || text.contains("加")) {
            return sendActionBroadcast(context, "UpMic");
        }
        if (text.contains("小") || text.contains("减")) {
            return sendActionBroadcast(context, "DownMic");
        }
        return false;
    }

    /**
     * Returns false at once for empty text or a null context. Otherwise it returns true when a
     * command was handled, or the broadcast's own result for the branches that return it directly.
     */
    private boolean handleVoiceText(Context context, String text) {
        String singer = "";
        if (TextUtils.isEmpty(text) || context == null) return false;
        // Checked before isKaraokeRequest so that a download or install question is not read as a
        // request to open the app.
        if (text.contains("想唱就唱") && (text.contains("下载") || text.contains("安装"))) {
            reportKtvInstalled();
            return true;
        }

        if (KaraokeUtils.isKaraokeRequest(text)) {
            openApp();
            return true;
        }
        // Because && binds tighter than ||, the length limit under 6 applies only to 首页. The
        // close/exit exclusion applies to all four alternatives, which leaves phrases like 关闭点歌
        // for the close_page rule further down.
        if ((text.contains("首页") && text.length() < 6
                || text.contains("点歌界面")
                || text.contains("点歌页面") || text.contains("点歌台"))
                && !text.contains("关闭") && !text.contains("退出")) {
            sendActionBroadcast(this.context, "open_ordered");
            return true;
        }
        if (text.contains("打开已点")) {
            sendActionBroadcast(this.context, "open_ordered");
            return true;
        }
        if (text.contains("打开已唱")) {
            sendActionBroadcast(this.context, "open_sang");
            return true;
        }
        // Leaves the app only when an app, software, k歌 or 唱歌 word accompanies the exit word; it
        // goes to the home screen instead of sending a broadcast.
        if ((text.contains("退出") || text.contains("结束") || text.contains("关闭"))
                && (text.contains("应用") || text.contains("软件") || text.contains("k歌") || text.contains("唱歌"))) {
            MusicUtils.goHome(this.context);
            return true;
        }
        // A chart request that also mentions 新歌 skips this rule and reaches the Latest rule below.
        if ((text.contains("排行榜") || text.contains("歌曲排行")) && !text.contains("新歌")) {
            return this.sendActionBroadcast(this.context, "Leaderboard");
        }
        if (text.contains("热门歌曲")
                || text.contains("热门榜")
                || text.contains("热门歌")
                || text.contains("最热歌")
                || text.contains("常唱歌")
                || text.contains("常点歌")
                || text.contains("常唱榜")
                || text.contains("常点榜")
                || text.contains("热门点唱")
                || text.contains("热门点歌")
                || (text.contains("常唱") && text.contains("打开"))
                || text.contains("最热榜")) {
            return this.sendActionBroadcast(this.context, "open_recent");
        }
        if (text.contains("新歌速递")
                || text.contains("新歌榜")
                || text.contains("最新发布")
                || text.contains("最近新歌")
                || text.contains("新歌排名")
                || text.contains("新歌排行")
                || text.contains("新歌飙升")
                || text.contains("最新歌")) {
            return this.sendActionBroadcast(this.context, "Latest");
        }
        if (text.contains("下一首")
                || text.contains("切歌")
                || text.contains("不要这首歌")
                || text.contains("换一首")
                || text.contains("跳过这首歌")
                || text.contains("不唱这首歌")
                || text.contains("下一曲")
                || text.contains("下一个")) {
            return this.sendActionBroadcast(this.context, "next");
        }
        // 停止唱 counts only in phrases shorter than 6 characters; longer ones fall through to later
        // rules.
        if (text.contains("暂停")
                || text.contains("停止播放")
                || text.contains("结束播放")
                || text.contains("停止k歌")
                || (text.contains("停止唱") && text.length() < 6)) {
            return this.sendActionBroadcast(this.context, "pause");
        }
        // The limit under 8 characters and the 我想唱/我要唱 exclusions keep longer requests out of
        // replay, so they can reach the song search.
        if ((text.contains("重唱") || text.contains("重听") || text.contains("重播") || text.contains("重新播放")
                || text.contains("重新唱") || text.contains("重新来") || text.contains("重来一遍") || text.contains("再唱一")
                || text.contains("再来一") || text.contains("重来一") || text.contains("再听一"))
                && !text.contains("我想唱")
                && !text.contains("我要唱")
                && text.length() < 8) {
            return this.sendActionBroadcast(this.context, "replay");
        }
        // Enable words are tested before 关 and 消, so text containing both selects original. Text
        // containing neither defaults to original.
        if (text.contains("原唱") || text.contains("原音") || text.contains("原声")) {
            String action = text.contains("开") || text.contains("启用") || text.contains("开启") ? "original"
                    : text.contains("关") || text.contains("消") ? "accomp"
                    : "original";
            return this.sendActionBroadcast(this.context, action);
        }
        // Mirrors the original-voice rule: enable words or no hint select accomp, and 关 or 消
        // select original.
        if (text.contains("伴唱") || text.contains("伴奏") || text.contains("伴音")) {
            String action = text.contains("开") || text.contains("启用") || text.contains("开启") ? "accomp"
                    : text.contains("关") || text.contains("消") ? "original"
                    : "accomp";
            return this.sendActionBroadcast(this.context, action);
        }
        if (text.contains("升一个音调")) {
            return this.sendActionBroadcast(this.context, "UpTone");
        }
        if (text.contains("降一个音调")) {
            return this.sendActionBroadcast(this.context, "DownTone");
        }
        if (text.contains("恢复原调")) {
            return this.sendActionBroadcast(this.context, "OriginTone");
        }
        // The exit check must come before the enter check, because a phrase such as 退出全屏 also
        // contains 全屏.
        if (text.contains("全屏") && (text.contains("退出") || text.contains("结束") || text.contains("关闭"))) {
            return this.sendActionBroadcast(this.context, "exit_full_screen");
        }
        if (text.contains("屏幕缩小")) {
            return this.sendActionBroadcast(this.context, "exit_full_screen");
        }
        if (text.contains("全屏") || text.contains("屏幕放大")) {
            return this.sendActionBroadcast(this.context, "enter_full_screen");
        }
        if (text.contains("上一页") || text.contains("上页") || text.contains("前一页") || text.contains("前面一页")) {
            return this.sendActionBroadcast(this.context, "prev_page");
        }
        if (text.contains("下一页") || text.contains("下页") || text.contains("后一页") || text.contains("后面一页")) {
            return this.sendActionBroadcast(this.context, "next_page");
        }
        if ((text.contains("页面") || text.contains("点歌")) && (text.contains("关闭") || text.contains("退出"))) {
            return this.sendActionBroadcast(this.context, "close_page");
        }
        if (text.contains("开始录音")) {
            return this.sendActionBroadcast(this.context, "StartRec");
        }
        if (text.contains("停止录音")) {
            return this.sendActionBroadcast(this.context, "StopRec");
        }
        // Returns adjustMic's result directly, so a microphone phrase without a raise or lower
        // word ends in false instead of reaching the song search.
        if ((text.contains("麦克风") || text.contains("话筒")) && (text.contains("音量") || text.contains("声音") || text.contains("声"))) {
            return this.adjustMic(this.context, text);
        }
        if (text.contains("上一首") || text.contains("上一曲") || text.contains("上一个")) {
            return this.sendActionBroadcast(this.context, "ToPrevious");
        }
        // Needs both a direction word and a time unit; 快进 alone falls through to later rules.
        if ((text.contains("快进") || text.contains("快退") || text.contains("倒退") || text.contains("后退")
                || text.contains("前进") || text.contains("向前")) && (text.contains("分") || text.contains("秒") || text.contains("小时"))) {
            return this.seekFromText(text);
        }
        // When no Chinese number can be extracted, neither branch returns and the text falls
        // through to the song search. A selection returns true whatever the broadcast outcome. The
        // else block below runs only when 第 appears with neither 首 nor 个.
        if (text.contains("第") && text.contains("首")) {
            String numberString = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(numberString)) {
                int index = BaseUtils.chineseToNumber(numberString);
                this.selectSong(this.context, index);
                return true;
            }
        } else if (text.contains("第") && text.contains("个")) {
            String numberString = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(numberString)) {
                int index = BaseUtils.chineseToNumber(numberString);
                this.selectSong(this.context, index);
                return true;
            }
        } else {
            // && binds tighter than ||, so the length limit under 6 applies to 播放 and to 继续唱, but
            // not to 继续k歌.
            if ((text.contains("播放") && text.length() < 6)
                    || text.contains("继续k歌")
                    || text.contains("继续唱") && text.length() < 6) {
                return this.sendActionBroadcast(this.context, "play");
            }

            if (text.contains("我的收藏")
                    || text.contains("收藏的歌曲")
                    || text.contains("我的歌单")
                    || text.contains("我的最爱")
                    || text.contains("收藏列表")
                    || text.contains("打开收藏")
                    || text.contains("收藏歌单")
            ) {
                return sendActionBroadcast(this.context, "open_fav");
            }
            if (text.contains("收藏这首歌")
                    || text.contains("收藏本首歌")
            ) {
                return sendActionBroadcast(this.context, "AddToFavorites");
            }
            if (text.contains("本地歌曲")
                    || text.contains("打开本地")
            ) {
                return sendActionBroadcast(this.context, "open_local");
            }
            // Short phrases of fewer than 8 characters that start with a stop, back, end, close or
            // exit word, and not with 音乐, become a Back key press instead of a broadcast.
            if (!text.startsWith("音乐") &&
                    (
                            text.startsWith("停止")
                                    || text.startsWith("返回")
                                    || text.startsWith("结束")
                                    || text.startsWith("关闭")
                                    || text.startsWith("退出")
                    ) && text.length() < 8) {
                WordsUtils.requireKeyActionDefault(this.context, KeyEvent.KEYCODE_BACK);
                return true;
            }
        }

        // Song search: KaraokeUtils.stripCommandWords reduces the text to a query, and an empty
        // result returns false.
        String query = KaraokeUtils.stripCommandWords(text);
        if (TextUtils.isEmpty(query)) return false;
        // Song name used when no singer is recognised; cleared when the query asks for a singer's songs
        String fallbackSong = query;
        try {

            // For the "…的歌" form, the marker and a leading 唱 or 听 are passed through the
            // WordsUtils deletion helpers, and the result becomes both query and singer.
            // fallbackSong is cleared, so if no singer survives, the order is sent with an empty
            // song title. An exception is printed and processing continues with whatever values
            // were set.
            if (query.endsWith("的歌")) {
                singer = WordsUtils.deleteEndWords(query, "的歌");
                singer = WordsUtils.deleteStartWords(singer, "唱");
                query = WordsUtils.deleteStartWords(singer, "听");
                singer = query;
                fallbackSong = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String song = WordsUtils.deleteEndWords(query, "的歌");
        if (TextUtils.isEmpty(song)) return false;
        // When the 的歌 form gave no singer, KaraokeUtils.findLongestSingerName searches the song
        // text for one.
        if (TextUtils.isEmpty(singer)) singer = extractSinger(song);
        // With a singer, "singer的" and then the singer itself are removed through
        // deleteSpecialWordAndBefore. Without one, the stripped query (or "" after the 的歌 form) is
        // ordered as the title.
        if (!TextUtils.isEmpty(singer)) {
            song = WordsUtils.deleteSpecialWordAndBefore(song, singer + "的");
            song = WordsUtils.deleteSpecialWordAndBefore(song, singer);
        } else {
            song = fallbackSong;
        }
        return orderSong(this.context, singer, song);
    }

    private String extractSinger(String text) {
        return KaraokeUtils.findLongestSingerName(this.context, text);
    }

    /**
     * Any 退 (快退, 倒退, 后退) means backward, and everything else means forward. For example, if
     * parseDurationSeconds gives 30 for 快退30秒, seekTo receives -1 and 30000 and sends
     * fast_backward&m0=30000. A result that is not positive returns false without a broadcast.
     */
    private boolean seekFromText(String text) {
        int direction = text.contains("退") ? -1 : 1;
        long seconds = KaraokeUtils.parseDurationSeconds(text);
        if (seconds > 0) {
            return seekTo(this.context, direction, seconds * 1000);
        }
        return false;
    }

    @Override
    public long getDelay() {
        return 0;
    }

    @Override
    public String getPackageName() {
        return targetPackage;
    }

    @Override
    public boolean needLaunchFirst() {
        return false;
    }

    /**
     * The packageName argument is not consulted; the result follows the current targetPackage,
     * which setSource can change.
     */
    @Override
    public boolean isAvailable(String packageName) {
        return KaraokeUtils.isPackageInstalled(context, targetPackage);
    }

    /**
     * Always false; a spoken 首页 is instead handled by handleVoiceText's open_ordered rule.
     */
    @Override
    public boolean openHomePage(String text) {
        return false;
    }

    @Override
    public boolean handleText(String text) {
        return handleVoiceText(context, text);
    }

    /**
     * Leaves all state unchanged; targetPackage changes only through setSource.
     */
    @Override
    public void setTargetPackage(String pkg) {

    }

    @Override
    public void setCustomized(boolean enabled) {

    }

    /**
     * Replaces targetPackage and switches broadcastAction for two specific package names. For any
     * other source the previous action stays in place, so it is not restored after one of those
     * two was set.
     */
    @Override
    public void setSource(String source) {
        targetPackage = source;
        if (source.equals("kugou.haiyin.vod.tv") || targetPackage.equals("com.huasheng.vod.tv.hd"))
            broadcastAction = "com.haiyin.AI_ACTION";
    }

    /**
     * getLaunchIntentForPackage returns null when the package has no launch activity, so addFlags
     * throws. That failure, like any failure to start the activity, is answered by the spoken
     * apology in the catch.
     */
    @Override
    public void openApp() {
        MyLog.d(TAG, "open karaoke");
        try {
            Intent intent = this.context.getPackageManager().getLaunchIntentForPackage(targetPackage);
            intent.addFlags(272629760);
            this.context.startActivity(intent);
        } catch (Exception e2) {
            WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,该设备未添加语音K歌功能");
            MyLog.d(TAG, "open music fail, no music app installed!");
        }
    }
}
