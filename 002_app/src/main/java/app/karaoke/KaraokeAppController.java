package app.karaoke;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import apps.AppCloser;

/**
 * Holds the context, package and action that every intent built here uses; the AppHandler
 * overrides near the end expose these values and route text into handleVoiceCommand.
 */
public class KaraokeAppController extends AppHandler{
    /**
     * Used for broadcasts, speech, launching and install checks; a null value makes
     * handleVoiceCommand return false before any matching.
     */
    private Context context;

    private String logTag = "HeyinKaraokTV";
    /**
     * Action set on every broadcast; setKaraokePackage swaps it for one specific package and
     * nothing in this class sets it back.
     */
    private String broadcastAction = "com.hhc.huiaichang.AI_ACTION";
    /**
     * Target package for every broadcast, launch and install check; replaceable through
     * setKaraokePackage.
     */
    private String karaokePackage = "com.origjoy.local.ktv";
    public KaraokeAppController(Context context) {
        this.context = context;
    }

    /**
     * Speaks one of two fixed messages depending on whether the karaoke package is installed; it
     * returns nothing, so its caller reports the command as handled either way.
     */
    private void announceInstallStatus() {
        boolean isInstalled = BaseUtils.checkPackageInstalled(context, karaokePackage);
        if (isInstalled) {
            WordsUtils.sendAudioTextToSynthesizerService(context,
                    "亲，该设备已安装该K歌软件，不需要再次下载安装！");
        } else {
            WordsUtils.sendAudioTextToSynthesizerService(context,
                    "抱歉,该设备未找到语音版K歌软件");
        }
    }

    private boolean sendUriAction(Context context, String action) {
        try {
            MyLog.d(logTag, "action:" + action);
            Intent intent = new Intent();
            intent.setPackage(karaokePackage);
            intent.setAction(broadcastAction);
            intent.putExtra("uri", "huiaichang://?action=" + action);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean sendOrderSong(Context context, String singer, String song) {
        try {
            MyLog.d(logTag, "search singer:" + singer + ", song:" + song);
            Intent intent = new Intent();
            intent.setPackage(karaokePackage);
            intent.setAction(broadcastAction);
            intent.putExtra("uri", "huiaichang://?action=order_song&m0="
                    + (TextUtils.isEmpty(singer) ? "" : singer) + "&m1="
                    + (TextUtils.isEmpty(song) ? "" : song));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A negative dir selects fast_backward and zero or positive selects fast_forward; pos goes
     * unchanged into m0, and seekByTime passes it in milliseconds.
     */
    private boolean seekTo(Context context, int dir, long pos) {
        try {
            MyLog.d(logTag, "seek to:" + pos);
            Intent intent = new Intent();
            intent.setPackage(karaokePackage);
            intent.setAction(broadcastAction);
            intent.putExtra("uri", dir < 0 ?
                    ("huiaichang://?action=fast_backward&m0=" + pos) :
                    ("huiaichang://?action=fast_forward&m0=" + pos));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends select_item with the index as m0, exactly as the caller parsed it.
     */
    private boolean selectSongIndex(Context context, int index) {
        try {
            MyLog.d(logTag, "select song index:" + index);
            Intent intent = new Intent();
            intent.setPackage(karaokePackage);
            intent.setAction(broadcastAction);
            intent.putExtra("uri",
                    "huiaichang://?action=select_item&m0=" + index);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Raise words (大, 加) are tested before lower words (小, 减), so a phrase holding both raises;
     * text with neither returns false without sending.
     */
    private boolean adjustMicVolume(Context context, String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        if (text.contains("大") || text.contains("加")) {
            return sendUriAction(context, "UpMic");
        } else if (text.contains("小") || text.contains("减")) {
            return sendUriAction(context, "DownMic");
        }

        return false;
    }

    /**
     * The first matching branch of the else-if chain wins, so branch order settles overlapping
     * phrases. Text matching no branch falls through to song-request parsing, as does a 第…首 or 第…个
     * phrase without a number. Only the null check uses the context argument; every send goes
     * through the field.
     */
    private boolean handleVoiceCommand(Context context, String text) {
        if (TextUtils.isEmpty(text) || context == null) {
            return false;
        }

        if (text.contains("想唱就唱") && (text.contains("下载") || text.contains("安装"))) {
            announceInstallStatus();
            return true;
        } else if (SongTextParser.isKaraokeOpenRequest(text)) {
            openKaraoke();
            return true;
        } else if (((text.contains("首页") && text.length() < 6)
                || text.contains("点歌界面")
                || text.contains("点歌页面")
                || text.contains("点歌台"))
                && !text.contains("关闭") && !text.contains("退出")
        ) {
            // Short 首页 requests (under six characters) and order-page phrases open the ordered
            // list unless they also ask to close or exit.
            sendUriAction(this.context, "open_ordered");
            return true;
        } else if (text.contains("打开已点")) {
            sendUriAction(this.context, "open_ordered");
            return true;
        } else if (text.contains("打开已唱")) {
            sendUriAction(this.context, "open_sang");
            return true;
        } else if ((text.contains("退出") || text.contains("结束") || text.contains("关闭"))
                && (text.contains("应用") || text.contains("软件") || text.contains("k歌")
                || text.contains("唱歌")) ) {
            // Exit words paired with an app or singing word close the whole app; because this test
            // comes first, the page-close and full-screen-exit branches only see texts without
            // those words.
            AppCloser.closeApp(this.context);
            return true;
        } else if ((text.contains("排行榜") || text.contains("歌曲排行")) && !text.contains("新歌")) {
            // Ranking phrases that also mention 新歌 skip this branch and reach the new-song branch
            // below, which sends Latest.
            return sendUriAction(this.context, "Leaderboard");
        } else if (text.contains("热门歌曲") || text.contains("热门榜")
                || text.contains("热门歌") || text.contains("最热歌")
                || text.contains("常唱歌") || text.contains("常点歌")
                || text.contains("常唱榜") || text.contains("常点榜")
                || text.contains("热门点唱") || text.contains("热门点歌")
                || (text.contains("常唱") && text.contains("打开"))
                || text.contains("最热榜")) {
            return sendUriAction(this.context, "open_recent");
        } else if (text.contains("新歌速递") || text.contains("新歌榜")
                || text.contains("最新发布") || text.contains("最近新歌")
                || text.contains("新歌排名") || text.contains("新歌排行")
                || text.contains("新歌飙升")
                || text.contains("最新歌")) {
            return sendUriAction(this.context, "Latest");
        } else if (text.contains("下一首") || text.contains("切歌")
                || text.contains("不要这首歌") || text.contains("跳过这首歌")
                || text.contains("不唱这首歌") || text.contains("下一曲")
                || text.contains("下一个")) {
            return sendUriAction(this.context, "next");
        } else if (text.contains("暂停") || text.contains("停止播放")
                || text.contains("结束播放") || text.contains("停止k歌")
                || (text.contains("停止唱") && text.length() < 6)) {
            return sendUriAction(this.context, "pause");
        } else if ((text.contains("重唱") || text.contains("重听")
                || text.contains("重播") || text.contains("重新播放")
                || text.contains("重新唱") || text.contains("重新来")
                || text.contains("重来一遍") || text.contains("再唱一")
                || text.contains("再来一") || text.contains("重来一")
                || text.contains("再听一"))
                && (!text.contains("我想唱") && !text.contains("我要唱") && text.length() < 8)) {
            return sendUriAction(this.context, "replay");
        } else if (text.contains("原唱") || text.contains("原音") || text.contains("原声")) {
            // Defaults to original when only the topic is named; 开-style words are checked before
            // 关 or 消, so 关闭原唱 maps to accomp while 开启原唱 stays original.
            String action = "original";
            if (text.contains("开") || text.contains("启用") || text.contains("开启")) {
                action = "original";
            } else if (text.contains("关") || text.contains("消")) {
                action = "accomp";
            }
            return sendUriAction(this.context, action);
        } else if (text.contains("伴唱") || text.contains("伴奏") || text.contains("伴音")) {
            // Mirrors the branch above: 关闭伴奏 maps to original, and without 关 the action stays
            // accomp.
            String action = "accomp";
            if (text.contains("开") || text.contains("启用") || text.contains("开启")) {
                action = "accomp";
            } else if (text.contains("关")) {
                action = "original";
            }
            return sendUriAction(this.context, action);
        } else if (text.contains("升一个音调")) {
            return sendUriAction(this.context, "UpTone");
        } else if (text.contains("降一个音调")) {
            return sendUriAction(this.context, "DownTone");
        } else if (text.contains("恢复原调")) {
            return sendUriAction(this.context, "OriginTone");
        } else if (text.contains("全屏") && (text.contains("退出") || text.contains("结束") || text.contains("关闭"))) {
            // Exiting full screen is tested before plain 全屏 because both phrases contain it; in
            // the other order, 退出全屏 would enter full screen.
            return sendUriAction(this.context, "exit_full_screen");
        } else if (text.contains("屏幕缩小")) {
            return sendUriAction(this.context, "exit_full_screen");
        } else if (text.contains("全屏") || text.contains("屏幕放大")) {
            return sendUriAction(this.context, "enter_full_screen");
        } else if (text.contains("上一页") || text.contains("上页")
                || text.contains("前一页") || text.contains("前面一页")) {
            return sendUriAction(this.context, "prev_page");
        } else if (text.contains("下一页") || text.contains("下页")
                || text.contains("后一页") || text.contains("后面一页")) {
            return sendUriAction(this.context, "next_page");
        } else if ((text.contains("页面") || text.contains("点歌"))
                && (text.contains("关闭") || text.contains("退出"))) {
            return sendUriAction(this.context, "close_page");
        } else if (text.contains("开始录音")) {
            return sendUriAction(this.context, "StartRec");
        } else if (text.contains("停止录音") ) {
            return sendUriAction(this.context, "StopRec");
        } else if ((text.contains("麦克风") || text.contains("话筒"))
                && (text.contains("音量") || text.contains("声音") || text.contains("声"))) {
            // Reached only when a microphone word and a volume word appear together;
            // adjustMicVolume picks the direction and may return false.
            return adjustMicVolume(this.context, text);
        } else if (text.contains("上一首")
                || text.contains("上一曲")
                || text.contains("上一个")) {
            return sendUriAction(this.context, "ToPrevious");
        } else if ((text.contains("快进") || text.contains("快退")
                || text.contains("倒退") || text.contains("后退")
                || text.contains("前进") || text.contains("向前"))
                && (text.contains("分") || text.contains("秒") || text.contains("小时"))
                ) {
            // Needs both a seek verb and a time unit; a seek verb without a unit goes on to the
            // later branches.
            return seekByTime(text);
        } else if (text.contains("第") && text.contains("首")) {
            // BaseUtils extracts and converts the number in the text; if extraction is empty, the
            // chain ends here and the text is parsed as a song request.
            String text_num_string = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(text_num_string)) {
                int index = BaseUtils.chineseToNumber(text_num_string);
                selectSongIndex(this.context, index);
                return true;
            }
        } else if (text.contains("第") && text.contains("个")){
            // Same handling as the 第…首 branch, for items counted with 个.
            String text_num_string = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(text_num_string)) {
                int index = BaseUtils.chineseToNumber(text_num_string);
                selectSongIndex(this.context, index);
                return true;
            }
        }
        // Handle playback commands
        else if ((text.contains("播放") && text.length() < 6) || text.contains("继续k歌")
                || (text.contains("继续唱") && text.length() < 6)) {
            // The length limits stop longer sentences containing 播放 or 继续唱 from becoming plain
            // play and leave them for song parsing.
            return sendUriAction(this.context, "play");
        }
        // Handle favorites commands
        else if (text.contains("我的收藏") || text.contains("收藏的歌曲")
                || text.contains("我的歌单") || text.contains("我的最爱")
                || text.contains("收藏列表") || text.contains("打开收藏")
                || text.contains("收藏歌单")) {
            return sendUriAction(this.context, "open_fav");
        } else if (text.contains("收藏这首歌") || text.contains("收藏本首歌")) {
            return sendUriAction(this.context, "AddToFavorites");
        }
        // Handle local music commands
        else if (text.contains("本地歌曲") || text.contains("打开本地")) {
            return sendUriAction(this.context, "open_local");
        }
        else if (!text.startsWith("音乐") && (text.startsWith("停止")
                || text.startsWith("返回")
                || text.startsWith("结束")
                || text.startsWith("关闭")
                || text.startsWith("退出")) && text.length() < 8) {
            // Last-resort navigation: short texts (under eight characters) that start with a stop,
            // back or exit word, except those starting with 音乐, send a back key event through
            // WordsUtils instead of a broadcast.
            WordsUtils.requireKeyActionDefault(this.context, KeyEvent.KEYCODE_BACK);
            return true;
        }

        // Whatever SongTextParser keeps of the text becomes the search string; an empty result
        // means the text is not handled.
        String songText = SongTextParser.extractSongText(text);
        if (TextUtils.isEmpty(songText))
            return  false;
        // Handle ordinary text
        String singer = "";
        String song = songText;

        try {
            if (songText.endsWith("的歌")) {
                // "...的歌" names a singer, not a song
                singer = WordsUtils.deleteEndWords(songText, "的歌");
                // Leading 唱 and then 听 are removed, and songText becomes the singer, so the
                // keywords below are the singer alone; 唱X的歌 gives singer X.
                singer = WordsUtils.deleteStartWords(singer, "唱");
                singer = WordsUtils.deleteStartWords(singer, "听");
                songText = singer;
                song = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Strips any 的歌 still trailing songText; if nothing remains, the request is dropped.
        String keywords = WordsUtils.deleteEndWords(songText, "的歌");
        if (TextUtils.isEmpty(keywords)) {
            return false;
        }
        // The SongTextParser singer lookup runs only when the 的歌 form has not already supplied a
        // singer.
        if (TextUtils.isEmpty(singer)) singer = extractSingerName(keywords);

        if (!TextUtils.isEmpty(singer)) {
            // Whenever a singer is known, song is recomputed from keywords by removing the singer
            // followed by 的, then the bare singer, together with whatever precedes each; this
            // replaces the empty song set in the 的歌 case.
            song = WordsUtils.deleteSpecialWordAndBefore(keywords, singer + "的");
            song = WordsUtils.deleteSpecialWordAndBefore(song, singer);
        }

        return sendOrderSong(this.context, singer, song);
    }

    private String extractSingerName(String songText) {
        return SongTextParser.extractSingerName(context, songText);
    }

    /**
     * Direction comes from 退, which 快退, 倒退 and 后退 all contain. SongTextParser supplies the amount
     * in seconds, which is converted to milliseconds, so 30 seconds back sends fast_backward with
     * m0=30000. A non-positive amount sends nothing and returns false.
     */
    private boolean seekByTime(String text) {
        int v = 1;
        if (text.contains("退")) {
            v = -1;
        }
        long seconds = SongTextParser.parseSeekSeconds(text);
        if (seconds > 0) {
            return seekTo(context, v, seconds * 1000);
        }

        return false;
    }

    @Override
    public long getSeekOffset() {
        return 0;
    }

    @Override
    public String getKaraokePackage() {
        return karaokePackage;
    }

    @Override
    public boolean isAppBusy() {
        return false;
    }

    @Override
    public boolean isAppInstalled(String pkg) {
        return BaseUtils.checkPackageInstalled(context, karaokePackage);
    }

    @Override
    public void onSongTitle(String title) {

    }

    @Override
    public boolean handleCommand(String text) {
        // Entry point for recognized text; runs the keyword chain with the stored context.
        return handleVoiceCommand(context, text);
    }

    @Override
    public boolean isPlaybackCommand(String text) {
        return false;
    }

    @Override
    public void onFullScreenChanged(boolean isFullScreen) {

    }

    @Override
    public void openKaraoke() {
        MyLog.d(logTag, "open karaoke");
        try {
            // getLaunchIntentForPackage returns null when the package is absent or has no launcher
            // entry, so addFlags throws and the catch speaks the apology; any other launch failure
            // ends the same way.
            Intent it = context.getPackageManager().getLaunchIntentForPackage(karaokePackage);
            it.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT |Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it);
        } catch (Exception e) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未添加语音K歌功能");
            MyLog.d(logTag,"open music fail, no music app installed!");
        }
    }

    @Override
    public void setKaraokePackage(String pkg) {
        // Replacing the package keeps the current broadcast action unless the new package is the
        // one mapped to a different action; switching away from it later does not restore the
        // default.
        karaokePackage = pkg;
        if (karaokePackage.equals("kugou.haiyin.vod.tv")) {
            broadcastAction = "com.haiyin.AI_ACTION";
        }
    }
}
