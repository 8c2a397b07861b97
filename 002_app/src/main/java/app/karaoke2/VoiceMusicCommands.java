/*
 * Turns recognized speech text into control of one external music app. handleText passes the text
 * to dispatchCommand, which tests keyword branches in a fixed order and acts on the first match. A
 * match may broadcast an operate URI through sendAction, sendPlayMode or sendSeek, launch the app
 * through openMusicApp, or send a spoken reply to the speech synthesizer. Text that matches no
 * branch is cleaned into a search query and sent to the app's search activity. Every call goes
 * through the Context given to the constructor.
 */
package app.karaoke2;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class VoiceMusicCommands extends CommandHandler {
    private String TAG = "DbMusic";

    /**
     * Operation codes placed in the type= parameter of the operate URI sent to the music app's
     * receiver.
     */
    int ACTION_PAUSE = 1;
    int ACTION_PLAY = 2;
    int ACTION_STOP = 3;
    int ACTION_NEXT = 4;
    int ACTION_PREVIOUS = 5;
    int ACTION_CLOSE = 6;
    int ACTION_PLAY_MODE = 7; // 0x7
    int ACTION_RESERVED_8 = 8; // 0x08
    int ACTION_SEEK_START = 9; // 0x9  fastforward
    int ACTION_REWIND = 10; // 0x0A // 后退
    int ACTION_SEEK_ABSOLUTE = 11;// 0x0b  seek to ....
    int ACTION_FAVORITE = 12; // 0x0c
    int ACTION_UNFAVORITE = 13;
    int ACTION_CHANGE_SONG = 14; // 0xE
    int ACTION_BACKGROUND_PLAY = 15;
    int ACTION_CANCEL_BACKGROUND = 16;
    int ACTION_SOFT_DECODE = 17; // 0x11
    int ACTION_HARD_DECODE = 18; // 0x12
    int ACTION_SHOW_PLAYLIST = 19; // 0x13
    int ACTION_SCREENSAVER = 20; // 0x14

    /**
     * Values for the play_mode parameter sent by sendPlayMode; the search URI in dispatchCommand
     * always sends 2, the list value.
     */
    int PLAY_MODE_LIST = 2; // 列表播放
    int PLAY_MODE_SINGLE = 1; // 单曲播放
    int PLAY_MODE_RANDOM = 3; // 随机播放

    /**
     * Holds whatever was last passed to setPackageName.
     */
    private String pendingText = null;

    private Context context;

    public VoiceMusicCommands(Context context) {
        this.context = context;
    }

    /**
     * Speaks whether the music app package is installed; when it is missing it also forces the
     * install service to fetch it.
     */
    private void replyInstallStatus() {
        if (MusicUtils.isPackageInstalled(context, "com.dangbei.dbmusic")) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装当贝音乐，不需要再次下载安装！");
        } else {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未找到语音版音乐软件");
            BaseUtils.startAppInstallServiceForce(context, null, "下载当贝酷狗音乐");
        }
    }

    /**
     * Returns true when the text was acted on. Branches are checked top to bottom and the first
     * match wins, so their order settles conflicts. The length < 6 guards keep short spoken
     * commands apart from longer sentences, which fall through to the search at the end. A null
     * context or empty text returns false.
     */
    private boolean dispatchCommand(Context context, String cmd) {
        if (TextUtils.isEmpty(cmd) || null == context) {
            return false;
        }
        // Download or install requests that name the app are answered first, so they never reach
        // the general music-request check.
        if ((cmd.contains("当贝音乐") || cmd.contains("酷狗音乐")) && (cmd.contains("下载") || cmd.contains("安装"))) {
            replyInstallStatus();
            return true;
        } else if (MusicUtils.isMusicRequest(cmd)) {
            if (cmd.contains("关闭")) {
                sendAction(ACTION_CLOSE);
            } else {
                openMusicApp();
            }
            return true;
        } else if (cmd.contains("下一首") || cmd.contains("切歌") || cmd.contains("不要这首歌")
                || cmd.contains("换一首") || cmd.contains("跳过这首歌") || cmd.contains("不听这首歌")
                || cmd.contains("不唱这首歌") || cmd.contains("下一曲") || cmd.contains("下一个")) {
            // Because 换一首 is already matched here, the change-song branch below is reached only by
            // phrasings such as 换一曲.
            sendAction(ACTION_NEXT);
            return true;
        } else if ((cmd.contains("暂停") || cmd.contains("停止播放") || cmd.contains("停止k歌") || cmd.contains("停止唱"))
                && cmd.length() < 6) {
            // Example: 停止播放 (4 characters) matches here and pauses, while a bare 停止 misses every
            // word in this test and reaches the stop branch below.
            sendAction(ACTION_PAUSE);
            return true;
        } else if ((cmd.contains("停止") || cmd.contains("返回") || cmd.contains("结束") || cmd.contains("退出"))
                && cmd.length() < 6) {
            sendAction(ACTION_STOP);
            return true;
        } else if (cmd.contains("上一首") || cmd.contains("上一曲") || cmd.contains("上一个")) {
            sendAction(ACTION_PREVIOUS);
            return true;
        } else if ((cmd.contains("换一首") || cmd.contains("换一曲")) && cmd.length() < 6) {
            sendAction(ACTION_CHANGE_SONG);
            return true;
        } else if (cmd.contains("播放列表")) {
            sendAction(ACTION_SHOW_PLAYLIST);
            return true;
        } else if (cmd.contains("播放") && cmd.length() < 6 && !cmd.contains("后台播放") && !cmd.contains("列表播放")
                && !cmd.contains("单曲播放") && !cmd.contains("随机播放")) {
            // Play-mode phrases are excluded so that 列表播放, which is short and contains 播放, reaches
            // the play-mode branch instead of plain play.
            sendAction(ACTION_PLAY);
            return true;
        } else if ((cmd.contains("快进") || cmd.contains("前进") || cmd.contains("向前"))
                && (cmd.contains("分") || cmd.contains("秒") || cmd.contains("小时"))) {
            // Timed seeks are tested before the untimed ones below, so 快进30秒 seeks by an amount
            // while a bare 快进 sends ACTION_SEEK_START. handleSeek's result is ignored, so this
            // branch reports success even when no duration was parsed.
            handleSeek(cmd);
            return true;
        } else if ((cmd.contains("快退") || cmd.contains("倒退") || cmd.contains("后退"))
                && (cmd.contains("分") || cmd.contains("秒") || cmd.contains("小时"))) {
            handleSeek(cmd);
            return true;
        } else if ((cmd.contains("快进") || cmd.contains("前进") || cmd.contains("向前")) && cmd.length() < 6) {
            sendAction(ACTION_SEEK_START);
            return true;
        } else if ((cmd.contains("快退") || cmd.contains("倒退") || cmd.contains("后退")) && cmd.length() < 6) {
            sendAction(ACTION_REWIND);
            return true;
        } else if (cmd.contains("第") && cmd.contains("首")) {
            // The parsed ordinal is not used; the user hears that the page is unsupported. If no
            // number is found, the chain ends here and the text goes on to the search below.
            String temp = BaseUtils.getChineseNumberString(cmd);
            if (!TextUtils.isEmpty(temp)) {
                BaseUtils.chineseToNumber(temp);
                WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
                return true;
            }
        } else if (cmd.contains("第") && cmd.contains("个")) {
            String temp = BaseUtils.getChineseNumberString(cmd);
            if (!TextUtils.isEmpty(temp)) {
                BaseUtils.chineseToNumber(temp);
                WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
                return true;
            }
        } else if ((cmd.contains("收藏") || cmd.contains("保存")) && cmd.contains("这首歌") && !cmd.contains("取消收藏")) {
            // Also needs 这首歌, and excludes 取消收藏 so that cancel requests reach the unfavorite
            // branch.
            sendAction(ACTION_FAVORITE);
            return true;
        } else if ((cmd.equals("收藏") || cmd.contains("存一下")) && cmd.length() < 8) {
            sendAction(ACTION_FAVORITE);
            return true;
        } else if (cmd.contains("取消收藏")) {
            sendAction(ACTION_UNFAVORITE);
            return true;
        } else if (cmd.contains("后台播放")) {
            if (cmd.contains("取消") || cmd.contains("关闭")) {
                sendAction(ACTION_CANCEL_BACKGROUND);
            } else {
                sendAction(ACTION_BACKGROUND_PLAY);
            }
            return true;
        } else if (cmd.contains("切换") && cmd.contains("软解")) {
            sendAction(ACTION_SOFT_DECODE);
            return true;
        } else if (cmd.contains("切换") && cmd.contains("硬解")) {
            sendAction(ACTION_HARD_DECODE);
            return true;
        } else if (cmd.contains("列表播放")) { // 1 单曲播放 2 列表播放 3 随机播放
            // The three mode branches map to the PLAY_MODE values; 单曲循环 and 单曲播放 both select
            // single-song mode.
            sendPlayMode(PLAY_MODE_LIST);
            return true;
        } else if (cmd.contains("单曲循环") || cmd.contains("单曲播放")) {
            sendPlayMode(PLAY_MODE_SINGLE);
            return true;
        } else if (cmd.contains("随机播放")) {
            sendPlayMode(PLAY_MODE_RANDOM);
            return true;
        } else if (cmd.contains("打") && cmd.contains("屏保")) {
            sendAction(ACTION_SCREENSAVER);
            return true;
        }

        // Search fallback: an empty cleaned query leaves nothing to search, so the text is
        // reported unhandled.
        String song = MusicUtils.cleanQuery(cmd);
        if (TextUtils.isEmpty(song)) {
            return false;
        }
        String artistName = "";
        String songName;
        try {
            // For text ending in 的歌, the suffix and a leading 唱 or 听 are stripped, so 听A的歌 yields
            // singer A with an empty song title. Any exception leaves the whole query as the song
            // title.
            if (song.endsWith("的歌")) {
                // "<singer>的歌": search by singer, without a song title
                artistName = WordsUtils.deleteEndWords(song, "的歌");
                artistName = WordsUtils.deleteStartWords(artistName, "唱");
                artistName = WordsUtils.deleteStartWords(artistName, "听");
                song = artistName;
                songName = "";
            } else {
                songName = song;
            }
        } catch (Exception e) {
            e.printStackTrace();
            songName = song;
        }
        // key is the query minus a trailing 的歌; in the singer case it equals the singer name.
        String key = WordsUtils.deleteEndWords(song, "的歌");
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        // When the suffix gave no singer, MusicUtils.getSingerName is asked to find one in the
        // key.
        if (TextUtils.isEmpty(artistName)) {
            artistName = findSingerName(key);
        }
        String name = key;
        // The song parameter is songName only when no singer is known. Otherwise it is the key
        // passed through deleteSpecialWordAndBefore, first with the singer plus 的 and then with
        // the singer alone. play_mode=2 matches PLAY_MODE_LIST.
        String uri = "music://com.dangbei.dbmusic/search_voice?key="
                + key + "&singer=" + artistName + "&play_mode=2" + "&song="
                + (TextUtils.isEmpty(artistName) ? songName
                : WordsUtils.deleteSpecialWordAndBefore(WordsUtils.deleteSpecialWordAndBefore(name, artistName + "的"), artistName)
        );
        try {
            Intent intent = new Intent();
            // The explicit class and action address the app's external play activity directly.
            intent.setClassName("com.dangbei.dbmusic", "com.dangbei.dbmusic.model.foreign.ForeignPlayActivity");
            intent.setAction("com.dangbei.dbmusic.action.foreign_play");
            intent.setData(Uri.parse(uri));
            // NEW_TASK is needed because the Context may not be an Activity; CLEAR_TOP clears
            // activities above an already running instance of the target.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // A missing activity reports the text unhandled; other exceptions are printed and also
            // end in false.
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends ACTION_PLAY_MODE with the chosen mode, e.g. type=7&play_mode=3 for random play.
     */
    private void sendPlayMode(int playMode) {
        Intent intent = new Intent();
        // Above API 26 the broadcast names its receiver explicitly, since Android 8 and later do
        // not deliver most implicit broadcasts to manifest-declared receivers. On 26 and below it
        // goes out by action alone.
        if (Build.VERSION.SDK_INT > 26) { // Build.VERSION_CODES.O
            intent.setComponent(new ComponentName("com.dangbei.dbmusic",
                    "com.dangbei.dbmusic.broadcast.MusicOperateBroadcast"));
        }
        String uri = "music://com.dangbei.dbmusic/operate?type="
                + ACTION_PLAY_MODE + "&play_mode=" + playMode;
        intent.setAction("com.dangbei.dbmuisc.play.operate");
        intent.setData(Uri.parse(uri));
        context.sendBroadcast(intent);
    }

    private String findSingerName(String keyword) {
        return MusicUtils.getSingerName(context, keyword);
    }

    /**
     * The cmd parameter is not read. An absolute seek replaces mode with ACTION_SEEK_ABSOLUTE
     * whatever the direction.
     */
    private void sendSeek(String cmd, int mode, int sec, boolean isAbs) {
        if (isAbs) {
            mode = ACTION_SEEK_ABSOLUTE;
        }
        // Seconds become milliseconds: with 90 seconds parsed, a relative forward seek sends
        // type=9&time=90000 and an absolute one sends type=11&time=90000.
        int amount = sec * 1000;
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT > 26) {// Build.VERSION_CODES.O
            intent.setComponent(new ComponentName("com.dangbei.dbmusic",
                    "com.dangbei.dbmusic.broadcast.MusicOperateBroadcast"));
        }
        String uri = "music://com.dangbei.dbmusic/operate?type=" + mode + "&time=" + amount;
        intent.setAction("com.dangbei.dbmuisc.play.operate");
        intent.setData(Uri.parse(uri));
        context.sendBroadcast(intent);
    }

    /**
     * Direction comes from 退, which covers 快退, 倒退 and 后退; 到 marks a target position instead of an
     * offset. Returns false and sends nothing when the parsed duration is zero or negative.
     */
    private boolean handleSeek(String cmd) { // 快进 快退 分钟 秒钟 小时
        int mode = ACTION_SEEK_START;
        if (cmd.contains("退")) {
            mode = ACTION_REWIND;
        }
        int sec = (int) MusicUtils.parseDuration(cmd);
        if (sec > 0) {
            if (cmd.contains("到")) {
                sendSeek(cmd, mode, sec, true);
            } else {
                sendSeek(cmd, mode, sec, false);
            }
            return true;
        }
        return false;
    }

    /**
     * Sends a bare operation code; for example, ACTION_NEXT gives operate?type=4.
     */
    private void sendAction(int mode) {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT > 26) { // Build.VERSION_CODES.O
            intent.setComponent(new ComponentName("com.dangbei.dbmusic",
                    "com.dangbei.dbmusic.broadcast.MusicOperateBroadcast"));
        }
        String uri = "music://com.dangbei.dbmusic/operate?type=" + mode;
        intent.setAction("com.dangbei.dbmuisc.play.operate");
        intent.setData(Uri.parse(uri));
        context.sendBroadcast(intent);
    }

    /**
     * Always reports false.
     */
    @Override
    public boolean isAvailable() {
        return false;
    }

    /**
     * Entry point for recognized text; delegates to dispatchCommand with the constructor's
     * Context.
     */
    @Override
    public boolean handleText(String text) {
        return dispatchCommand(context, text);
    }

    @Override
    public void openMusicApp() {
        MyLog.d(TAG, "open music");
        try {
            // getLaunchIntentForPackage returns null when the package is absent, so addFlags then
            // throws and the catch speaks an apology instead.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.dangbei.dbmusic");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备添加语音音乐功能");
        }
    }

    @Override
    public void setAction(String action) {
        // Not implemented
    }

    @Override
    public void setTargetPackage(String targetPackage) {
        // Not implemented
    }

    /**
     * Only this setter stores anything; the value goes to pendingText.
     */
    @Override
    public void setPackageName(String packageName) {
        this.pendingText = packageName;
    }
}
