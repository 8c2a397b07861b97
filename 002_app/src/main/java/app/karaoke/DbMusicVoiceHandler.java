/*
 * Turns recognized speech text into commands for an external music app package. Transport,
 * favorite and play-mode requests become broadcasts whose data URI carries a numeric operation
 * type, and unmatched text is cleaned into a song query that opens the app's search activity.
 * handleCommand forwards to handleVoiceCommand, whose ordered keyword chain takes the first
 * matching branch, so earlier checks shadow later ones. sendOperateBroadcast,
 * sendPlayModeBroadcast and sendSeekBroadcast all build their intents the same way from the stored
 * context, and spoken replies go through the speech synthesizer helper.
 */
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

public class DbMusicVoiceHandler extends BaseVoiceHandler {
    /**
     * Set once in the constructor and used for every broadcast, activity start and spoken prompt.
     */
    private Context context;
    private String logTag = "DbMusic";

    /**
     * Values for the type query parameter of the operate URI; the receiving app interprets them,
     * so changing a number changes which action it performs.
     */
    int pauseCode = 1;
    int playCode = 2;
    int stopCode = 3;
    int closeCode = 4;
    int previousCode = 5;
    int exitCode = 6;
    /**
     * Not a command by itself: sendPlayModeBroadcast sends it as the type, and the concrete mode
     * goes in play_mode.
     */
    int playModeType = 7;
    int shuffleCode = 8;
    int nextCode = 9;
    int prevCode = 10;
    int seekCode = 11;
    int favoriteCode = 12;
    int unfavoriteCode = 13;
    int switchCode = 14;
    int backgroundCode = 15;
    int cancelBackgroundCode = 16;
    int softDecodeCode = 17;
    int hardDecodeCode = 18;
    int playlistCode = 19;
    int screensaverCode = 20;

    /**
     * Values for the play_mode parameter that goes with playModeType.
     */
    int listLoopMode = 2;        // 列表播放
    int singleLoopMode = 1;      // 单曲循环
    int randomMode = 3;          // 随机播放

    public DbMusicVoiceHandler(Context context) {
        this.context = context;
    }

    /**
     * If the package is already present, the user only hears that it is installed; otherwise a
     * not-found prompt is spoken and the install service is started.
     */
    private void promptInstall() {
        if (KaraokeHelper.isPackageInstalled(this.context, "com.dangbei.dbmusic")) {
            WordsUtils.sendAudioTextToSynthesizerService(this.context, "亲，该设备已安装当贝音乐，不需要再次下载安装！");
            return;
        }
        WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,该设备未找到语音版音乐软件");
        BaseUtils.startAppInstallServiceForce(this.context, null, "下载当贝酷狗音乐");
    }

    /**
     * Returns true when a branch consumed the text. Order decides the result: "暂停播放" (4 chars)
     * hits the pause branch and sends type 1, while "停止" (2 chars) matches none of the pause
     * phrases and falls to the stop branch, which sends type 3.
     */
    private boolean handleVoiceCommand(Context context, String str) {
        if (TextUtils.isEmpty(str) || context == null) {
            return false;
        }
        // A download or install request naming either app is checked before every command branch.
        if ((str.contains("当贝音乐") || str.contains("酷狗音乐")) && (str.contains("下载") || str.contains("安装"))) {
            promptInstall();
            return true;
        }
        // 识别是否是卡拉OK的指令
        if (KaraokeHelper.isKaraokeRequest(str)) {
            // 关闭卡拉OK
            if (str.contains("关闭")) {
                sendOperateBroadcast(exitCode);
            }
            // 打开卡拉OK
            else {
                openApp();
            }
            return true;
            // 下一首
        } else if (str.contains("下一首") || str.contains("切歌")
                || str.contains("不要这首歌") || str.contains("换一首")
                || str.contains("跳过这首歌") || str.contains("不听这首歌")
                || str.contains("不唱这首歌") || str.contains("下一曲")
                || str.contains("下一个")) {
            sendOperateBroadcast(closeCode);
            return true;
        }
        // 暂停
        else if ((str.contains("暂停") || str.contains("停止播放") || str.contains("停止k歌") || str.contains("停止唱"))
                && str.length() < 6) {
            // The length limit under 6 characters keeps longer sentences that only contain the
            // word from being taken as a bare command; such text falls through to later branches
            // or the song search.
            sendOperateBroadcast(pauseCode);
            return true;
        }
        // 停止
        else if ((str.contains("停止") || str.contains("返回") || str.contains("结束") || str.contains("退出")) && str.length() < 6) {
            sendOperateBroadcast(stopCode);
            return true;
        }
        // 上一首
        else if (str.contains("上一首") || str.contains("上一曲") || str.contains("上一个")) {
            sendOperateBroadcast(previousCode);
            return true;
        }
        // 换一曲
        else if ((str.contains("换一首") || str.contains("换一曲")) && str.length() < 6) {
            sendOperateBroadcast(switchCode);
            return true;
        }
        // 播放
        else if (str.contains("播放列表")) {
            // Checked before the bare play branch so that "播放列表" opens the playlist instead of
            // sending playCode.
            sendOperateBroadcast(playlistCode);
            return true;
        } else if (str.contains("播放") && str.length() < 6 && !str.contains("列表播放") && !str.contains("随机播放")
                && !str.contains("单曲播放") && !str.contains("后台播放")) {
            // The excluded phrases are left for the play-mode and background branches further
            // down.
            sendOperateBroadcast(playCode);
            return true;
        }
        // 快进
        else if ((str.contains("快进") || str.contains("前进") || str.contains("向前")) && (str.contains("分") || str.contains("秒") || str.contains("小时"))) {
            // When a time unit is present, the amount is parsed and sent as a seek. This branch
            // returns true even if no duration is parsed, so such text never reaches the song
            // search.
            handleSeekByText(str);
            return true;
        }
        // 快退
        else if ((str.contains("快退") || str.contains("倒退") || str.contains("后退")) && (str.contains("分") || str.contains("秒") || str.contains("小时"))) {
            handleSeekByText(str);
            return true;
        }
        // 快进
        else if ((str.contains("快进") || str.contains("前进") || str.contains("向前")) && str.length() < 6) {
            // Without a time unit, short phrases send a plain step forward (nextCode) or back
            // (prevCode).
            sendOperateBroadcast(nextCode);
            return true;
        }
        // 快退
        else if ((str.contains("快退") || str.contains("倒退") || str.contains("后退")) && str.length() < 6) {
            sendOperateBroadcast(prevCode);
            return true;
        } else if (str.contains("第") && str.contains("首")) {
            // Ordinal requests such as "第三首" get a spoken "not supported on this page" reply. If
            // no numeral is extracted, the text skips the remaining branches and goes to the song
            // search.
            String chineseNumberString = BaseUtils.getChineseNumberString(str);
            if (!TextUtils.isEmpty(chineseNumberString)) {
                BaseUtils.chineseToNumber(chineseNumberString);
                WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,当前页面不支持");
                return true;
            }
        } else if (str.contains("第") && str.contains("个")) {
            String chineseNumberString = BaseUtils.getChineseNumberString(str);
            if (!TextUtils.isEmpty(chineseNumberString)) {
                BaseUtils.chineseToNumber(chineseNumberString);
                WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,当前页面不支持");
                return true;
            }
        } else if ((str.contains("收藏") || str.contains("保存")) && str.contains("这首歌") && !str.contains("取消")) {
            sendOperateBroadcast(favoriteCode);
            return true;
        } else if ((str.equals("收藏") || str.contains("存一下")) && str.length() < 8) {
            sendOperateBroadcast(favoriteCode);
            return true;
        } else if (str.contains("取消收藏")) {
            sendOperateBroadcast(unfavoriteCode);
            return true;
        } else if (str.contains("后台播放")) {
            // "取消" or "关闭" together with background play cancels it; otherwise background play is
            // turned on.
            if (str.contains("取消") || str.contains("关闭")) {
                sendOperateBroadcast(cancelBackgroundCode);
            } else {
                sendOperateBroadcast(backgroundCode);
            }
            return true;
        } else if (str.contains("切换") && str.contains("软解")) {
            sendOperateBroadcast(this.softDecodeCode);
            return true;
        } else if (str.contains("切换") && str.contains("硬解")) {
            sendOperateBroadcast(this.hardDecodeCode);
            return true;
        } else if (str.contains("列表播放")) {
            sendPlayModeBroadcast(this.listLoopMode);
            return true;
        } else if (!str.contains("单曲循环") && !str.contains("单曲播放")) {
            if (str.contains("随机播放")) {
                sendPlayModeBroadcast(this.randomMode);
                return true;
            } else if (str.contains("打") && str.contains("屏保")) {
                sendOperateBroadcast(this.screensaverCode);
                return true;
            }
        } else {
            sendPlayModeBroadcast(this.singleLoopMode);
            return true;
        }

        // Reached only when no command branch returned. An empty cleaned query means there is
        // nothing to search.
        String musicKeyword = KaraokeHelper.cleanSongQuery(str);
        if (TextUtils.isEmpty(musicKeyword)) {
            return false;
        }
        String singer = "";
        String song;

        try {
            // "xxx的歌"：把 xxx 当作歌手名，歌曲名留空
            if (musicKeyword.endsWith("的歌")) {
                // Example: "听X的歌" loses the suffix to become "听X". No leading "唱" is present, so
                // only the leading "听" is stripped, giving singer "X" and an empty song.
                singer = WordsUtils.deleteEndWords(musicKeyword, "的歌");
                singer = WordsUtils.deleteStartWords(singer, "唱");
                singer = WordsUtils.deleteStartWords(singer, "听");
                musicKeyword = singer;
                song = "";
            } else {
                song = musicKeyword;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If a helper throws, the whole keyword is used as the song name.
            song = musicKeyword;
        }
        String searchKey = WordsUtils.deleteEndWords(musicKeyword, "的歌");
        if (TextUtils.isEmpty(searchKey)) {
            return false;
        }
        if (TextUtils.isEmpty(singer)) {
            // A singer not taken from the "的歌" pattern is looked up from the key, and the lookup
            // may come back empty.
            singer = findSinger(searchKey);
        }
        // With a singer, the song value is derived from the key through two helper passes, first
        // on the singer plus "的" and then on the singer alone; without one, the earlier song value
        // is used. play_mode is fixed at 2, the same number as listLoopMode.
        String uri = "music://com.dangbei.dbmusic/search_voice?key=" + searchKey + "&singer=" + singer + "&play_mode=2&song=" + (!TextUtils.isEmpty(singer) ? WordsUtils.deleteSpecialWordAndBefore(WordsUtils.deleteSpecialWordAndBefore(searchKey, singer + "的"), singer) : song);
        try {
            Intent intent = new Intent();
            // The explicit class and action target the search activity. If it is absent,
            // ActivityNotFoundException is swallowed and the method returns false.
            intent.setClassName("com.dangbei.dbmusic", "com.dangbei.dbmusic.model.foreign.ForeignPlayActivity");
            intent.setAction("com.dangbei.dbmusic.action.foreign_play");
            intent.setData(Uri.parse(uri));
            intent.addFlags(335544320);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // 未安装当贝音乐时不处理
        } catch (Exception e) {
            e.printStackTrace();
        }

        // False lets the caller treat the text as not handled.
        return false;
    }

    private void sendPlayModeBroadcast(int i) {
        // Example: listLoopMode gives "...operate?type=7&play_mode=2".
        String str = "music://com.dangbei.dbmusic/operate?type=" + this.playModeType + "&play_mode=" + i;
        Intent intent = new Intent();
        // From API 26 on, the broadcast is addressed to the receiver class explicitly. Below 26
        // it stays implicit and is matched by action only. All three senders use the same
        // component and action.
        if (Build.VERSION.SDK_INT >= 26) {
            intent.setComponent(new ComponentName("com.dangbei.dbmusic", "com.dangbei.dbmusic.broadcast.MusicOperateBroadcast"));
        }
        intent.setAction("com.dangbei.dbmuisc.play.operate");
        intent.setData(Uri.parse(str));
        this.context.sendBroadcast(intent);
    }

    private String findSinger(String keyword) {
        return KaraokeHelper.findSingerName(this.context, keyword);
    }


    // 根据语音命令发送对应的 seek 广播
    private void sendSeekBroadcast(String str, int defaultDirection, int seconds, boolean hasTo) {
        int direction = defaultDirection;
        // Seconds become milliseconds: 90 s gives time=90000.
        int jumpTime = (int) (seconds * 1000);
        if (hasTo) {
            // "到" marks an absolute target, so type becomes seekCode (11) instead of a relative
            // step. If the parser yields 120 for "快进到2分钟", the URI ends in "type=11&time=120000".
            direction = seekCode;
        }
        String str2 = "music://com.dangbei.dbmusic/operate?type=" + direction + "&time=" + jumpTime;
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= 26) {
            intent.setComponent(new ComponentName("com.dangbei.dbmusic", "com.dangbei.dbmusic.broadcast.MusicOperateBroadcast"));
        }
        intent.setAction("com.dangbei.dbmuisc.play.operate");
        intent.setData(Uri.parse(str2));
        this.context.sendBroadcast(intent);
    }

    private boolean handleSeekByText(String text) {
        int direction = nextCode;  // 默认快进

        // Any "退" selects backward, which covers 快退, 倒退 and 后退.
        if (text.contains("退")) {
            direction = prevCode;
        }

        // The cast truncates any fractional seconds.
        int seconds = (int) KaraokeHelper.parseDurationSeconds(text);

        // For zero or a negative duration nothing is sent, and false is returned.
        if (seconds > 0) {
            if (text.contains("到")) {
                sendSeekBroadcast(text, direction, seconds, true);
            } else {
                sendSeekBroadcast(text, direction, seconds, false);
            }

            return true;
        }

        return false;
    }


    private void sendOperateBroadcast(int i) {
        // Example: pauseCode gives "...operate?type=1".
        String str = "music://com.dangbei.dbmusic/operate?type=" + i;
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= 26) {
            intent.setComponent(new ComponentName("com.dangbei.dbmusic", "com.dangbei.dbmusic.broadcast.MusicOperateBroadcast"));
        }
        intent.setAction("com.dangbei.dbmuisc.play.operate");
        intent.setData(Uri.parse(str));
        this.context.sendBroadcast(intent);
    }

    private String pendingText = null;

    @Override
    public void setPendingText(String pendingText) {
        this.pendingText = pendingText;
    }

    @Override
    public boolean isInstalled(String packageNamePrefix) {
        // Checks the fixed package whatever prefix is passed.
        return KaraokeHelper.isPackageInstalled(this.context, "com.dangbei.dbmusic");
    }

    @Override
    public boolean handleCommand(String text) {
        return handleVoiceCommand(context, text);
    }

    @Override
    public boolean isExclusive() {
        return false;
    }

    @Override
    public boolean isTextHandled(String text) {
        return false;
    }

    @Override
    public void openApp() {
        MyLog.d(logTag, "open karaoke");
        try {
            // When no launch intent exists, the call below it fails, and the catch speaks an error
            // prompt instead.
            Intent launchIntentForPackage = this.context.getPackageManager().getLaunchIntentForPackage("com.dangbei.dbmusic");
            launchIntentForPackage.addFlags(335544320);
            this.context.startActivity(launchIntentForPackage);
        } catch (Exception e) {
            WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,该设备添加语音音乐功能");
        }
    }

    @Override
    public void onState(final boolean isRunning) {

    }

    @Override
    public void onResult(String text) {

    }

    @Override
    public long getPriority() {
        // Fixed priority of zero.
        return 0l;
    }

    @Override
    public String getTargetPackage() {
        // The same package that every intent in this class addresses.
        return "com.dangbei.dbmusic";
    }
}
