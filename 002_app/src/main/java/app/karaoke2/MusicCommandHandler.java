/*
 * Turns recognized speech text into commands for a separate music app. handleText passes the text
 * to parseVoiceCommand, which tests keyword groups in a fixed order. The first group that matches
 * speaks a reply, opens the app, goes home, or sends a service intent whose "common" extra is
 * "control" or "search". Text that matches no group is cleaned and split into a singer and a song
 * name for a search intent. Every intent uses the shared targetPackage and action fields, so
 * without setPackageName or setTargetPackage the intents carry no package.
 */
package app.karaoke2;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class MusicCommandHandler extends CommandHandler {

    /**
     * Log tag used by every MyLog.d call in this class.
     */
    private String tag = "OpenMusic";
    /**
     * Context used for speech replies, package checks, going home and starting services;
     * handleText passes this same object into parseVoiceCommand as its parameter.
     */
    private Context context;
    /**
     * Package that is launched or checked for install; set by setPackageName.
     */
    private String appPackage = null;
    /**
     * Package the service intents go to. It starts as appPackage and is replaced by any non-empty
     * value from setTargetPackage.
     */
    private String targetPackage = null;
    /**
     * Action set on every outgoing intent; setAction replaces it only with a non-empty value.
     */
    private String action = "com.sellator.quavador.action.music";

    public MusicCommandHandler(Context context) {
        this.context = context;
    }

    /**
     * Speaks one of two fixed replies, depending on whether MusicUtils finds appPackage installed.
     */
    private void announceInstallStatus() {
        if (MusicUtils.isPackageInstalled(context, appPackage)) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装听歌软件，不需要再次下载安装！");
        } else {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未找到语音版听歌软件");
        }
    }

    /**
     * The raise keywords are checked first, so text with both raise and lower keywords sends
     * UpMic. Text with neither sends nothing, yet true is still returned, so the command counts as
     * handled.
     */
    private boolean adjustMicVolume(Context context, String lowerCaseText) {
        if (TextUtils.isEmpty(lowerCaseText)) {
            return true;
        }

        if (lowerCaseText.contains("大") || lowerCaseText.contains("加")) {
            sendControlAction(context, "UpMic");
        } else if (lowerCaseText.contains("小") || lowerCaseText.contains("减")) {
            sendControlAction(context, "DownMic");
        }
        return true;
    }

    /**
     * The "action" extra names the command, e.g. "ToNext". Any exception from building or starting
     * the intent is printed and dropped, so the result is always true whether or not the service
     * started.
     */
    private boolean sendControlAction(Context context, String action) {
        try {
            MyLog.d(tag, "control action:" + action);

            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction(this.action);
            Bundle bundle = new Bundle();
            bundle.putString("common", "control");
            bundle.putString("action", action);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // From Android 8.0 (API 26) background service starts are restricted, so
            // startForegroundService is used there; older versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Same delivery as sendControlAction, but with a "search" command and singer and song extras;
     * either may be empty, and the result is always true.
     */
    private boolean sendSearchSong(Context context, String singer, String songName) {
        try {
            MyLog.d(tag, "search singer:" + singer + ", song:" + songName);

            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction(this.action);
            Bundle bundle = new Bundle();
            bundle.putString("common", "search");
            bundle.putString("singerName", singer);
            bundle.putString("songName", songName);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Sends the index as a decimal string in the PlaySongIndex extra instead of an action extra;
     * e.g. index 3 is sent as "3".
     */
    private boolean selectSongIndex(Context context, int index) {
        try {
            MyLog.d(tag, "select song index:" + index);

            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction(this.action);
            Bundle bundle = new Bundle();
            bundle.putString("common", "control");
            bundle.putString("PlaySongIndex", String.valueOf(index));
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Returns false only for empty text, a null context, or text whose cleaned query or search
     * text is empty; every matched branch returns true. Branches are tried top to bottom and the
     * first match wins, so moving a test changes which command a phrase triggers.
     */
    private boolean parseVoiceCommand(Context context, String text) {
        if (TextUtils.isEmpty(text) || context == null)
            return false;

        // Lowercasing only affects Latin letters, such as the k used in some keywords; Chinese
        // keywords are unchanged.
        String lowerCaseText = text.toLowerCase();

        // Checked before isMusicRequest, so text that names listening or music together with
        // downloading or installing gets the spoken install status, even if it would also count as
        // a music request.
        if ((lowerCaseText.contains("听歌") || lowerCaseText.contains("音乐"))
                && (lowerCaseText.contains("下载") || lowerCaseText.contains("安装"))) {
            announceInstallStatus();
            return true;
        }

        if (MusicUtils.isMusicRequest(lowerCaseText)) {
            openMusicApp();
            return true;
        }

        // The length limit keeps longer sentences that merely mention the home page from opening
        // the app; a 5-character phrase qualifies, a 6-character one does not.
        if ((lowerCaseText.contains("首页") && lowerCaseText.length() < 6)
                || lowerCaseText.contains("点歌界面")
                || lowerCaseText.contains("点歌页面")
                || lowerCaseText.contains("点歌台")
        ) {
            openMusicApp();
            return true;
        }

        // Needs both a quit word and an app word; a bare quit word in short text can instead reach
        // the Return branch below.
        if (((lowerCaseText.contains("退出") || lowerCaseText.contains("结束") || lowerCaseText.contains("关闭"))
                && (lowerCaseText.contains("应用") || lowerCaseText.contains("软件") || lowerCaseText.contains("k歌")
                || lowerCaseText.contains("唱歌")))) {

            MusicUtils.goHome(context);

            return true;
        }

        // Excluding text that mentions new songs lets a new-song chart request fall through to the
        // Latest branch.
        if ((lowerCaseText.contains("排行榜") || lowerCaseText.contains("歌曲排行")) && !lowerCaseText.contains("新歌")) {
            sendControlAction(context, "Leaderboard");
            return true;
        } else if (lowerCaseText.contains("热门歌曲") || lowerCaseText.contains("热门榜") || lowerCaseText.contains("热门歌") || lowerCaseText.contains("最热歌")
                || lowerCaseText.contains("常唱歌") || lowerCaseText.contains("常点歌") || lowerCaseText.contains("常唱榜") || lowerCaseText.contains("常点榜")
                || lowerCaseText.contains("热门点唱") || lowerCaseText.contains("热门点歌") || lowerCaseText.contains("最热榜")) {
            sendControlAction(context, "Popular");
            return true;
        } else if (lowerCaseText.contains("新歌速递") || lowerCaseText.contains("新歌榜") || lowerCaseText.contains("最新发布") || lowerCaseText.contains("最近新歌")
                || lowerCaseText.contains("新歌排名") || lowerCaseText.contains("新歌排行") || lowerCaseText.contains("新歌飙升")
                || lowerCaseText.contains("最新歌")) {
            sendControlAction(context, "Latest");
            return true;
        }

        if (lowerCaseText.contains("下一首") || lowerCaseText.contains("切歌") || lowerCaseText.contains("不要这首歌")
                || lowerCaseText.contains("换一首") || lowerCaseText.contains("跳过这首歌") || lowerCaseText.contains("不唱这首歌")
                || lowerCaseText.contains("下一曲") || lowerCaseText.contains("下一个")) {
            sendControlAction(context, "ToNext");
            return true;
        } else if (lowerCaseText.contains("暂停") || lowerCaseText.contains("停止播放") || lowerCaseText.contains("停止k歌")
                || (lowerCaseText.contains("停止唱") && lowerCaseText.length() < 6)) {
            sendControlAction(context, "Pause");
            return true;
        } else if ((lowerCaseText.contains("重唱") || lowerCaseText.contains("重听") || lowerCaseText.contains("重新播放") || lowerCaseText.contains("重新唱") || lowerCaseText.contains("重新来")
                || lowerCaseText.contains("重来一遍") || lowerCaseText.contains("再唱一") || lowerCaseText.contains("再来一") || lowerCaseText.contains("重来一") || lowerCaseText.contains("再听一"))
                && lowerCaseText.contains("我想唱") == false && lowerCaseText.contains("我要唱") == false && lowerCaseText.length() < 8) {
            // Replay needs text under 8 characters without the want-to-sing phrases, so requests
            // that name a song to sing are left to the later tests and the search path.
            sendControlAction(context, "Replay");
            return true;
        } else if (lowerCaseText.contains("原唱") || lowerCaseText.contains("原音") || lowerCaseText.contains("原声")) {
            // Defaults to OriginTrack; the switch-on words are tested before the switch-off words,
            // so text containing both keeps OriginTrack.
            String command = "OriginTrack";
            if (lowerCaseText.contains("开") || lowerCaseText.contains("启用"))
                command = "OriginTrack";
            else if (lowerCaseText.contains("关") || lowerCaseText.contains("消")) {
                command = "Track";
            }

            sendControlAction(context, command);
            return true;
        } else if (lowerCaseText.contains("伴唱") || lowerCaseText.contains("伴奏")) {
            // Mirror of the original-vocal branch: switching accompaniment off selects
            // OriginTrack, and anything else selects Track.
            String command = "Track";
            if (lowerCaseText.contains("开") || lowerCaseText.contains("启用"))
                command = "Track";
            else if (lowerCaseText.contains("关") || lowerCaseText.contains("消")) {
                command = "OriginTrack";
            }

            sendControlAction(context, command);
            return true;
        } // tone
        else if (lowerCaseText.contains("升一个音调")) {
            sendControlAction(context, "UpTone");
            return true;
        } else if (lowerCaseText.contains("降一个音调")) {
            sendControlAction(context, "DownTone");
            return true;
        } else if (lowerCaseText.contains("恢复原调")) {
            sendControlAction(context, "OriginTone");
            return true;
        } // full screen
        else if (lowerCaseText.contains("全屏") && (lowerCaseText.contains("退出") || lowerCaseText.contains("关闭"))) {
            // Must stay before the plain fullscreen test, which would otherwise catch exit
            // requests as Fullscreen.
            sendControlAction(context, "ExitFullscreen");
            return true;
        } else if (lowerCaseText.contains("全屏")) {
            sendControlAction(context, "Fullscreen");
            return true;
        } else if ((lowerCaseText.contains("停止") || lowerCaseText.contains("返回") || lowerCaseText.contains("结束") || lowerCaseText.contains("退出")) && lowerCaseText.length() < 6
                && !lowerCaseText.contains("停止录音")) {
            // Only for text under 6 characters; the stop-recording exclusion lets that phrase
            // reach StopRec below instead of Return.
            sendControlAction(context, "Return");
            return true;
        } else if (lowerCaseText.contains("上一页") || lowerCaseText.contains("前一页") || lowerCaseText.contains("前面一页")) {
            sendControlAction(context, "PrePage");
            return true;
        } else if (lowerCaseText.contains("下一页") || lowerCaseText.contains("后一页") || lowerCaseText.contains("后面一页")) {
            sendControlAction(context, "NextPage");
            return true;
        } // record
        else if (lowerCaseText.contains("开始录音")) {
            sendControlAction(context, "StartRec");
            return true;
        } else if (lowerCaseText.contains("停止录音")) {
            sendControlAction(context, "StopRec");
            return true;
        } // mic
        else if (lowerCaseText.contains("麦克风") && (lowerCaseText.contains("音量") || lowerCaseText.contains("声音") || lowerCaseText.contains("声"))) {
            // Reached only when the text names the microphone together with a volume or sound
            // word.
            return adjustMicVolume(context, lowerCaseText);
        } // return to previous
        else if (lowerCaseText.contains("上一首") || lowerCaseText.contains("上一曲") || lowerCaseText.contains("上一个")) {
            sendControlAction(context, "ToPrevious");
            return true;
        } // seeking by time is not supported
        else if ((lowerCaseText.contains("快进") || lowerCaseText.contains("快退") || lowerCaseText.contains("倒退") ||
                lowerCaseText.contains("后退") || lowerCaseText.contains("前进") || lowerCaseText.contains("向前"))
                && (lowerCaseText.contains("分") || lowerCaseText.contains("秒") || lowerCaseText.contains("小时"))) {
            // Seeking by a stated amount of minutes, seconds or hours gets a spoken refusal rather
            // than a command.
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            return true;
        } else if (lowerCaseText.contains("第") && lowerCaseText.contains("首")) {
            // If no numeral is found, this branch ends without returning, skipping the remaining
            // keyword tests and going straight to the search path.
            String chineseNumbers = BaseUtils.getChineseNumberString(lowerCaseText);
            if (!TextUtils.isEmpty(chineseNumbers)) {
                int index = BaseUtils.chineseToNumber(chineseNumbers);
                selectSongIndex(this.context, index);
                return true;
            }
        } else if (lowerCaseText.contains("第") && lowerCaseText.contains("个")) {
            // Same as the song-ordinal branch, for 个; phrases such as 下一个 and 上一个 are caught
            // earlier, so they never reach here.
            String chineseNumbers = BaseUtils.getChineseNumberString(lowerCaseText);
            if (!TextUtils.isEmpty(chineseNumbers)) {
                int index = BaseUtils.chineseToNumber(chineseNumbers);
                selectSongIndex(this.context, index);
                return true;
            }
        } // play
        else if ((lowerCaseText.contains("播放") && lowerCaseText.length() < 6) || lowerCaseText.contains("继续k歌") || (lowerCaseText.contains("继续唱") && lowerCaseText.length() < 6)) {
            // Play fires only for short text or explicit continue phrases, so longer sentences
            // containing the play word go on to the later tests and the search path.
            sendControlAction(context, "Play");
            return true;
        } // my favorite
        else if (lowerCaseText.contains("我的收藏") || lowerCaseText.contains("收藏的歌曲") || lowerCaseText.contains("我的歌单")
                || lowerCaseText.contains("我的最爱") || lowerCaseText.contains("收藏列表") || lowerCaseText.contains("收藏歌单")) {
            sendControlAction(context, "MyFavorites");
            return true;
        } // collect
        else if (lowerCaseText.contains("收藏这首歌") || lowerCaseText.contains("收藏本首歌")) {
            sendControlAction(context, "AddToFavorites");
            return true;
        }

        // otherwise search by singer and/or song name
        String lowerCaseTextClean = MusicUtils.cleanQuery(lowerCaseText);
        // An empty cleaned query means nothing searchable remains, so the text is reported as not
        // handled.
        if (TextUtils.isEmpty(lowerCaseTextClean))
            return false;

        String songName = lowerCaseTextClean;
        String singerName = "";

        try {
            // A cleaned query ending in 的歌 is taken as a request for a singer's songs. The suffix
            // is removed, then a leading 唱 and then 听 are stripped, the rest becomes the singer,
            // and the song name is cleared.
            if (lowerCaseTextClean.endsWith("的歌")) {
                singerName = WordsUtils.deleteEndWords(lowerCaseTextClean, "的歌");
                singerName = WordsUtils.deleteStartWords(singerName, "唱");
                lowerCaseTextClean = WordsUtils.deleteStartWords(singerName, "听");
                songName = "";
                singerName = lowerCaseTextClean;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        String searchText = null;
        // In the singer-only case the suffix is already gone, so searchText equals the singer
        // name; otherwise a trailing 的歌 is dropped if present.
        searchText = WordsUtils.deleteEndWords(lowerCaseTextClean, "的歌");
        if (TextUtils.isEmpty(searchText))
            return false;

        // Without a singer from the suffix rule, MusicUtils looks one up in the search text; an
        // empty result leaves a song-only search with the whole search text as the song name.
        if (TextUtils.isEmpty(singerName)) {
            singerName = extractSinger(searchText);
        }
        if (!TextUtils.isEmpty(singerName)) {

            // The singer followed by 的 is tried before the bare singer, and the text left over
            // becomes the song name.
            String singerNameSpecial = singerName + "的";
            songName = WordsUtils.deleteSpecialWordAndBefore(searchText, singerNameSpecial);
            songName = WordsUtils.deleteSpecialWordAndBefore(songName, singerName);
        }

        return sendSearchSong(this.context, singerName, songName);

    }

    private String extractSinger(String text) {
        return MusicUtils.getSingerName(context, text);
    }

    @Override
    public boolean isAvailable() {
        // Reports false unconditionally.
        return false;
    }

    @Override
    public boolean handleText(String text) {
        return parseVoiceCommand(context, text);
    }

    @Override
    public void openMusicApp() {
        MyLog.d(tag, "open music");
        // Any exception from BaseUtils.openAppPure is treated as a missing app and answered with a
        // spoken apology and a log line.
        try {
            BaseUtils.openAppPure(context, appPackage, null);
        } catch (Exception e) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未添加语音听歌功能");
            MyLog.d(tag, "open music fail, no music app installed!");
        }
    }

    @Override
    public void setAction(String action) {
        // Empty or null input is ignored, keeping the current action.
        if (!TextUtils.isEmpty(action))
            this.action = action;
    }

    @Override
    public void setTargetPackage(String targetPackage) {
        // Empty values are ignored, so the existing target stays in place, including one copied
        // from setPackageName.
        if (!TextUtils.isEmpty(targetPackage)) {
            this.targetPackage = targetPackage;
        }
    }

    /**
     * Fills targetPackage only when setTargetPackage has not set it yet, so an earlier target is not
     * overwritten.
     */
    @Override
    public void setPackageName(String appPackage) {
        // appPackage is always replaced, even with null or empty, unlike the target and action
        // setters.
        this.appPackage = appPackage;
        if (TextUtils.isEmpty(targetPackage)) {
            targetPackage = appPackage;
        }
    }

}
