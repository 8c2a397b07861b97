package app.karaoke;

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

public class DbMusicHandler extends VoiceAppHandler {
    private String TAG = "DbMusic";

    private Context context;

    /**
     * Operation codes placed in the type parameter of the operate URI. The MODE_* values go
     * instead into play_mode, paired with type OPERATE_TYPE_PLAY_MODE.
     */
    int ACTION_PAUSE = 1;
    int ACTION_PLAY = 2;
    int ACTION_STOP = 3;
    int ACTION_NEXT = 4;
    int ACTION_PREVIOUS = 5;
    int ACTION_CLOSE = 6;
    int OPERATE_TYPE_PLAY_MODE = 7;
    int ACTION_RESERVED = 8;
    int ACTION_SEEK = 9;
    int ACTION_BACK = 10;
    int ACTION_SEEK_TO = 11;
    int ACTION_FAVORITE = 12;
    int ACTION_UNFAVORITE = 13;
    int ACTION_CHANGE_SONG = 14;
    int ACTION_BACKGROUND_PLAY = 15;
    int ACTION_BACKGROUND_CANCEL = 16;
    int ACTION_SOFT_DECODE = 17;
    int ACTION_HARD_DECODE = 18;
    int ACTION_PLAYLIST = 19;
    int ACTION_SCREENSAVER = 20;
    int MODE_LIST_PLAY = 2;
    int MODE_SINGLE_LOOP = 1;
    int MODE_SHUFFLE = 3;
    private String lastCommand = null;

    public DbMusicHandler(Context context) {
        this.context = context;
    }

    /**
     * Speaks one of two replies depending on whether the music package is installed. Only when it
     * is missing does it also start the install service with a download query.
     */
    private void sendInstallPrompt() {
        if (KaraokeUtils.isPackageInstalled(context, "com.dangbei.dbmusic")) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装当贝音乐，不需要再次下载安装！");
        } else {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未找到语音版音乐软件");
            BaseUtils.startAppInstallServiceForce(context, null, "下载当贝酷狗音乐");
        }
    }

    /**
     * Returns true when the text was handled. It returns false for empty text, a null context, a
     * search with nothing left after cleaning, or a failed launch. Branch order matters because
     * many phrases overlap. The length limits (under 6 or 8 characters) stop short commands such
     * as play or pause from capturing longer sentences, for example song titles that contain the
     * same word.
     */
    private boolean handleVoiceCommand(Context context, String word) {
        if (!TextUtils.isEmpty(word) && context != null) {
            String extra_singer = "";
            // An install request needs both the app name and a download or install verb.
            if ((word.contains("当贝音乐") || word.contains("酷狗音乐")) && (word.contains("下载") || word.contains("安装"))) {
                sendInstallPrompt();
                return true;
            } else if (KaraokeUtils.isKaraokeRequest(word)) {
                // Inside a karaoke request, a close word sends ACTION_CLOSE; anything else opens
                // the app.
                if (word.contains("关闭")) {
                    sendOperateBroadcast(ACTION_CLOSE);
                } else {
                    openApp();
                }
                return true;
            } else if (word.contains("下一首") || word.contains("切歌") || word.contains("不要这首歌") || word.contains("换一首") || word.contains("跳过这首歌") || word.contains("不听这首歌") || word.contains("不唱这首歌") || word.contains("下一曲") || word.contains("下一个")) {
                sendOperateBroadcast(ACTION_NEXT);
                return true;
            } else if ((word.contains("暂停") || word.contains("停止播放") || word.contains("停止k歌") || word.contains("停止唱")) && word.length() < 6) {
                sendOperateBroadcast(ACTION_PAUSE);
                return true;
            } else if ((word.contains("停止") || word.contains("返回") || word.contains("结束") || word.contains("退出")) && word.length() < 6) {
                sendOperateBroadcast(ACTION_STOP);
                return true;
            } else if (word.contains("上一首") || word.contains("上一曲") || word.contains("上一个")) {
                sendOperateBroadcast(ACTION_PREVIOUS);
                return true;
            } else if ((word.contains("换一首") || word.contains("换一曲")) && word.length() < 6) {
                sendOperateBroadcast(ACTION_CHANGE_SONG);
                return true;
            } else if (word.contains("播放列表")) {
                sendOperateBroadcast(ACTION_PLAYLIST);
                return true;
            } else if (word.contains("播放") && word.length() < 6 && !word.contains("列表播放") && !word.contains("随机播放") && !word.contains("单曲播放") && !word.contains("后台播放")) {
                sendOperateBroadcast(ACTION_PLAY);
                return true;
            } else if ((word.contains("快进") || word.contains("前进") || word.contains("向前")) && (word.contains("分") || word.contains("秒") || word.contains("小时"))) {
                handleSeekCommand(word);
                return true;
            } else if ((word.contains("快退") || word.contains("倒退") || word.contains("后退")) && (word.contains("分") || word.contains("秒") || word.contains("小时"))) {
                handleSeekCommand(word);
                return true;
            } else if ((word.contains("快进") || word.contains("前进") || word.contains("向前")) && word.length() < 6) {
                sendOperateBroadcast(ACTION_SEEK);
                return true;
            } else if ((word.contains("快退") || word.contains("倒退") || word.contains("后退")) && word.length() < 6) {
                sendOperateBroadcast(ACTION_BACK);
                return true;
            } else if (word.contains("第") && word.contains("首")) {
                String numStr = BaseUtils.getChineseNumberString(word);
                if (!TextUtils.isEmpty(numStr)) {
                    BaseUtils.chineseToNumber(numStr);
                    WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
                    return true;
                }
            } else if (word.contains("第") && word.contains("个")) {
                String numStr = BaseUtils.getChineseNumberString(word);
                if (!TextUtils.isEmpty(numStr)) {
                    BaseUtils.chineseToNumber(numStr);
                    WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
                    return true;
                }
            } else if ((word.contains("收藏") || word.contains("保存")) && word.contains("这首歌") && !word.contains("取消")) {
                sendOperateBroadcast(ACTION_FAVORITE);
                return true;
            } else if ((word.equals("收藏") || word.contains("存一下")) && word.length() < 8) {
                sendOperateBroadcast(ACTION_FAVORITE);
                return true;
            } else if (word.contains("取消收藏")) {
                sendOperateBroadcast(ACTION_UNFAVORITE);
                return true;
            } else if (word.contains("后台播放")) {
                // Cancel or close turns background play off; otherwise it is turned on.
                if (word.contains("取消") || word.contains("关闭")) {
                    sendOperateBroadcast(ACTION_BACKGROUND_CANCEL);
                } else {
                    sendOperateBroadcast(ACTION_BACKGROUND_PLAY);
                }
                return true;
            } else if (word.contains("切换") && word.contains("软解")) {
                sendOperateBroadcast(ACTION_SOFT_DECODE);
                return true;
            } else if (word.contains("切换") && word.contains("硬解")) {
                sendOperateBroadcast(ACTION_HARD_DECODE);
                return true;
            } else if (word.contains("列表播放")) {
                sendPlayModeBroadcast(MODE_LIST_PLAY);
                return true;
            } else if (word.contains("单曲循环") || word.contains("单曲播放")) {
                sendPlayModeBroadcast(MODE_SINGLE_LOOP);
                return true;
            } else if (word.contains("随机播放")) {
                sendPlayModeBroadcast(MODE_SHUFFLE);
                return true;
            } else if (word.contains("打") && word.contains("屏保")) {
                sendOperateBroadcast(ACTION_SCREENSAVER);
                return true;
            }

            // Anything else is treated as a song search
            String songName = KaraokeUtils.stripCommandWords(word);
            // Nothing left after removing command words means there is nothing to search for.
            if (TextUtils.isEmpty(songName)) {
                return false;
            }
            String songTitle = songName;
            try {
                // Text ending in "的歌" ("songs of") is read as a singer request. For example,
                // "听X的歌" loses the suffix and the leading "听", leaving "X" as both the singer and
                // the search key. songTitle is cleared in this case.
                if (songName.endsWith("的歌")) {
                    extra_singer = WordsUtils.deleteEndWords(songName, "的歌");
                    extra_singer = WordsUtils.deleteStartWords(extra_singer, "唱");
                    extra_singer = WordsUtils.deleteStartWords(extra_singer, "听");
                    songName = extra_singer;
                    songTitle = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This removes the suffix a second time. On the singer path it has already been
            // removed, so an empty singer makes song empty and returns false here.
            String song = WordsUtils.deleteEndWords(songName, "的歌");
            if (TextUtils.isEmpty(song)) {
                return false;
            }
            String singer_word = extra_singer;
            // When no singer came from the suffix, the longest known singer name found in the text
            // is used. This may come back empty.
            if (TextUtils.isEmpty(extra_singer)) {
                singer_word = findSingerName(song);
            }
            // The key is the cleaned text, play_mode is fixed at 2, and the song value is appended
            // at the end. All values are concatenated as they are.
            String url = "music://com.dangbei.dbmusic/search_voice?key=" + song + "&singer=" + singer_word + "&play_mode=2&song=";
            // With a singer, only what follows the singer name (or "singer的") is sent as the song,
            // so "X的Y" sends "Y". Without one, songTitle, the cleaned text, is sent.
            if (!TextUtils.isEmpty(singer_word)) {
                song = WordsUtils.deleteSpecialWordAndBefore(song, singer_word + "的");
                song = WordsUtils.deleteSpecialWordAndBefore(song, singer_word);
            } else {
                song = songTitle;
            }
            // The search activity is started explicitly by class name. If it cannot be found,
            // false is returned instead of a crash.
            Intent i = new Intent();
            try {
                i.setClassName("com.dangbei.dbmusic", "com.dangbei.dbmusic.model.foreign.ForeignPlayActivity");
                i.setAction("com.dangbei.dbmusic.action.foreign_play");
                i.setData(Uri.parse(url + song));
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            } catch (ActivityNotFoundException notFound) {
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Sends OPERATE_TYPE_PLAY_MODE with the chosen MODE_* value, using the same action and
     * receiver as the other senders.
     */
    private void sendPlayModeBroadcast(int mode) {
        Intent intent = new Intent();
        // From API 26 the broadcast targets the receiver explicitly. Since Android 8.0, implicit
        // broadcasts no longer reach manifest-declared receivers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setComponent(new ComponentName("com.dangbei.dbmusic", "com.dangbei.dbmusic.broadcast.MusicOperateBroadcast"));
        }
        String data = "music://com.dangbei.dbmusic/operate?type=" + OPERATE_TYPE_PLAY_MODE + "&play_mode=" + mode;
        intent.setAction("com.dangbei.dbmuisc.play.operate");
        intent.setData(Uri.parse(data));
        context.sendBroadcast(intent);
    }

    private String findSingerName(String song) {
        return KaraokeUtils.findLongestSingerName(context, song);
    }

    // absolute: seek to the given position instead of seeking by an offset
    private void sendTimeSeekBroadcast(String word, int type, int targetTime, boolean absolute) {
        // An absolute seek replaces the forward or back direction with ACTION_SEEK_TO. The time is
        // sent in milliseconds, so 90 seconds becomes time=90000.
        if (absolute) {
            type = ACTION_SEEK_TO;
        }
        int millisPosition = targetTime * 1000;
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setComponent(new ComponentName("com.dangbei.dbmusic", "com.dangbei.dbmusic.broadcast.MusicOperateBroadcast"));
        }
        String data = "music://com.dangbei.dbmusic/operate?type=" + type + "&time=" + millisPosition;
        intent.setAction("com.dangbei.dbmuisc.play.operate");
        intent.setData(Uri.parse(data));
        context.sendBroadcast(intent);
    }

    /**
     * Direction comes from "退" (back), and the amount comes from parseDurationSeconds cast to int.
     * A result of zero or less sends nothing and returns false. "到" ("to") marks an absolute
     * position. If "快进到1分30秒" parses to 90, it sends ACTION_SEEK_TO with time=90000.
     */
    private boolean handleSeekCommand(String text) {
        int type = ACTION_SEEK;
        if (text.contains("退")) {
            type = ACTION_BACK;
        }
        int targetTime = (int) KaraokeUtils.parseDurationSeconds(text);
        if (targetTime <= 0) {
            return false;
        }
        if (text.contains("到")) {
            sendTimeSeekBroadcast(text, type, targetTime, true);
        } else {
            sendTimeSeekBroadcast(text, type, targetTime, false);
        }
        return true;
    }

    /**
     * Sends only an operate type with no extra parameters, and is used by most command branches.
     */
    private void sendOperateBroadcast(int action) {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setComponent(new ComponentName("com.dangbei.dbmusic", "com.dangbei.dbmusic.broadcast.MusicOperateBroadcast"));
        }
        String data = "music://com.dangbei.dbmusic/operate?type=" + action;
        intent.setAction("com.dangbei.dbmuisc.play.operate");
        intent.setData(Uri.parse(data));
        context.sendBroadcast(intent);
    }

    @Override
    public void setCustomized(boolean enabled) {
    }

    @Override
    public void setSource(String source) {
        lastCommand = source;
    }

    @Override
    public boolean handleText(String text) {
        return handleVoiceCommand(context, text);
    }

    @Override
    public void setTargetPackage(String pkg) {
    }

    @Override
    public boolean openHomePage(String command) {
        return false;
    }

    @Override
    public long getDelay() {
        return 0;
    }

    @Override
    public boolean needLaunchFirst() {
        return false;
    }

    @Override
    public String getPackageName() {
        return "com.dangbei.dbmusic";
    }

    /**
     * Availability depends only on the package being installed; the command is ignored.
     */
    @Override
    public boolean isAvailable(String command) {
        return KaraokeUtils.isPackageInstalled(context, "com.dangbei.dbmusic");
    }

    /**
     * getLaunchIntentForPackage returns null when the package is absent or has no launcher entry.
     * The resulting exception is caught and answered with a spoken reply.
     */
    @Override
    public void openApp() {
        MyLog.d(this.TAG, "open karaoke");
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.dangbei.dbmusic");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception exception) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备添加语音音乐功能");
        }
    }
}
