/*
 * Maps recognized speech to karaoke actions. handleVoiceCommand lowercases the text and runs it
 * through an ordered chain of keyword tests, and the first match wins. Most branches call
 * sendControlCommand with an action name. Others open or close the app, speak a reply through the
 * synthesizer service, or pick a song by its spoken ordinal. Text that matches no branch is parsed
 * as a song name, with an optional singer, and sent by sendSearchCommand. The three senders build
 * the same service intent addressed to ktvPackage, so a package setter must run before any command
 * is sent.
 */
package app.karaoke;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import app.closer.AppCloser;

/**
 * Voice handler for a karaoke app. It turns recognized text into service intents with the action
 * "com.sellator.quavador.action.ktv", sent to ktvPackage. Their extras carry "common" set to
 * "control" or "search".
 */
public class KaraokeController2 extends AppHandler {
    private String tag = "OpenKaraok";
    private Context context;
    /**
     * Stays null until setPackageName runs. openKaraoke, isAppInstalled and
     * announceInstalledStatus all read it, so they act on no package before then.
     */
    private String packageName = null;
    /**
     * Only stored and reported by isEnabled; handleInput does not consult it before acting on
     * text.
     */
    private boolean enabled = false;
    // Package that receives the KTV commands; defaults to packageName
    private String ktvPackage = null;

    @Override
    public long getLatency() {
        return 0L;
    }

    public KaraokeController2(Context context) {
        this.context = context;
    }

    @Override
    public String getPackageName() {
        return this.packageName;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public boolean handleInput(String txt) {
        return handleVoiceCommand(this.context, txt);
    }

    @Override
    public boolean needsDownload(String txt) {
        return false;
    }

    @Override
    public void openKaraoke() {
        MyLog.d(this.tag, "open karaoke");
        // Any exception from the open call is caught here, so the caller never sees a failure. The
        // user hears a spoken apology instead.
        try {
            BaseUtils.openAppPure(this.context, this.packageName, null);
            return;
        } catch (Exception e) {
            WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,该设备未添加语音K歌功能");
            MyLog.d(this.tag, "open music fail, no music app installed!");
            return;
        }
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
        // ktvPackage is filled from packageName only while it is still empty. If setKtvPackage ran
        // first, its value survives this call. If this runs first and setKtvPackage follows, the
        // later value replaces the default.
        if (TextUtils.isEmpty(this.ktvPackage)) {
            this.ktvPackage = this.packageName;
        }
    }

    @Override
    public void setKtvPackage(String packageName) {
        // Null or empty names are ignored, so an earlier or default target is never wiped out.
        if (!TextUtils.isEmpty(packageName)) {
            this.ktvPackage = packageName;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isAppInstalled(String txt) {
        return BaseUtils.checkPackageInstalled(this.context, this.packageName);
    }

    private boolean handleVoiceCommand(Context context, String content) {
        // Starts true, so every branch that returns without calling a sender reports the input as
        // handled.
        boolean handled = true;
        // Null or empty text, or a null context, skips the whole chain and falls to the final
        // false.
        if (!TextUtils.isEmpty(content) && context != null) {
            // Lowercasing lets the English phrase tests and the mixed tokens such as "k歌" match
            // whatever case the recognizer produced. For example, "K歌" becomes "k歌".
            content = content.toLowerCase();
            // Needs both a singing word and a download or install word. The reply is spoken only;
            // no intent is sent.
            if ((content.contains("唱歌") || content.contains("k歌")) && (content.contains("下载") || content.contains("安装"))) {
                announceInstalledStatus();
                return handled;
            } else if (VoiceTextUtils.isOpenCommand(content)) {
                openKaraoke();
                return handled;
            } else if ((content.contains("首页") && content.length() < 6) || content.contains("点歌界面") || content.contains("点歌页面") || content.contains("点歌台")) {
                openKaraoke();
                return handled;
            } else if ((content.contains("退出") || content.contains("结束") || content.contains("关闭")) && (content.contains("应用") || content.contains("软件") || content.contains("k歌") || content.contains("唱歌"))) {
                AppCloser.close(this.context);
                return handled;
            } else if ((content.contains("排行榜") || content.contains("歌曲排行")) && !content.contains("新歌排行")) {
                handled = sendControlCommand(this.context, "Leaderboard");
                return handled;
            } else if (content.contains("热门歌曲") || content.contains("热门榜") || content.contains("热门歌") || content.contains("最热歌") || content.contains("常唱歌") || content.contains("常点歌") || content.contains("常唱榜") || content.contains("常点榜") || content.contains("热门点唱") || content.contains("热门点歌") || content.contains("最热榜")) {
                handled = sendControlCommand(this.context, "Popular");
                return handled;
            } else if (content.contains("新歌速递") || content.contains("新歌榜") || content.contains("最新发布") || content.contains("最近新歌") || content.contains("新歌排名") || content.contains("新歌排行") || content.contains("新歌飙升") || content.contains("最新歌")) {
                handled = sendControlCommand(this.context, "Latest");
                return handled;
            } else if (content.contains("下一首") || content.contains("切歌") || content.contains("不要这首歌") || content.contains("跳过这首歌") || content.contains("不唱这首歌") || content.contains("下一曲") || content.contains("下一个")) {
                handled = sendControlCommand(this.context, "ToNext");
                return handled;
            } else if (content.equals("skip song") || content.equals("skip") || content.equals("next") || content.equals("next song") || (content.startsWith("skip") && content.contains("song"))) {
                handled = sendControlCommand(this.context, "ToNext");
                return handled;
            } else if (content.contains("暂停") || content.contains("停止播放") || content.contains("停止k歌") || (content.contains("停止唱") && content.length() < 6)) {
                handled = sendControlCommand(this.context, "Pause");
                return handled;
            } else if (content.equals("pause") || content.equals("stop") || (content.startsWith("pause") && content.contains("song"))) {
                handled = sendControlCommand(this.context, "Pause");
                return handled;
            } else if ((content.contains("重唱") || content.contains("重听") || content.contains("重新播放") || content.contains("重新唱") || content.contains("重新来") || content.contains("重来一遍") || content.contains("再唱一") || content.contains("再来一") || content.contains("重来一") || content.contains("再听一")) && !content.contains("我想唱") && !content.contains("我要唱") && content.length() < 8) {
                handled = sendControlCommand(this.context, "Replay");
                return handled;
            } else if (content.equals("replay") || (content.startsWith("replay") && content.contains("song"))) {
                handled = sendControlCommand(this.context, "Replay");
                return handled;
            } else if (content.contains("原唱") || content.contains("原音") || content.contains("原声")) {
                String str;
                // The original track is chosen unless the text has an off or cancel word and no on
                // word. For example, text with both "开" and "关" still sends OriginTrack, and text
                // with neither also sends OriginTrack.
                if (content.contains("开") || content.contains("启用") || content.contains("开启") || !(content.contains("关") || content.contains("消"))) {
                    str = "OriginTrack";
                } else {
                    str = "Track";
                }
                handled = sendControlCommand(this.context, str);
                return handled;
            } else if (content.contains("original vocals") || content.contains("original track") || content.contains("artist vocals")) {
                String str2;
                // In English, only the word "off" flips the choice to the backing Track; any other
                // mention of original vocals sends OriginTrack.
                if (content.contains("off")) {
                    str2 = "Track";
                } else {
                    str2 = "OriginTrack";
                }
                handled = sendControlCommand(this.context, str2);
                return handled;
            } else if (content.contains("伴唱") || content.contains("伴奏") || content.contains("伴音")) {
                String str3;
                // Mirror of the original-vocal rule: the backing track is chosen unless "关"
                // appears without an on word, in which case OriginTrack is sent.
                if (content.contains("开") || content.contains("启用") || content.contains("开启") || !content.contains("关")) {
                    str3 = "Track";
                } else {
                    str3 = "OriginTrack";
                }
                handled = sendControlCommand(this.context, str3);
                return handled;
            } else if (content.contains("backing vocals") || content.contains("backing track") || content.contains("switch to instrumental")) {
                String str4;
                // "off" with backing vocals switches to the original track; anything else sends
                // Track.
                if (content.contains("off")) {
                    str4 = "OriginTrack";
                } else {
                    str4 = "Track";
                }
                handled = sendControlCommand(this.context, str4);
                return handled;
            } else if (content.contains("升一个音调")) {
                handled = sendControlCommand(this.context, "UpTone");
                return handled;
            } else if (content.contains("降一个音调")) {
                handled = sendControlCommand(this.context, "DownTone");
                return handled;
            } else if (content.contains("恢复原调")) {
                handled = sendControlCommand(this.context, "OriginTone");
                return handled;
            } else if (content.contains("全屏") && (content.contains("退出") || content.contains("关闭") || content.contains("取消"))) {
                handled = sendControlCommand(this.context, "ExitFullscreen");
                return handled;
            } else if (content.contains("全屏")) {
                handled = sendControlCommand(this.context, "Fullscreen");
                return handled;
            } else if ((content.contains("停止") || content.contains("返回") || content.contains("结束") || content.contains("退出")) && content.length() < 6 && !content.contains("停止录音")) {
                handled = sendControlCommand(this.context, "Return");
                return handled;
            } else if (content.equals("stop") || content.equals("close") || content.equals("exit")) {
                handled = sendControlCommand(this.context, "Return");
                return handled;
            } else if (content.contains("上一页") || content.contains("前一页") || content.contains("前面一页")) {
                handled = sendControlCommand(this.context, "PrePage");
                return handled;
            } else if (content.contains("下一页") || content.contains("后一页") || content.contains("后面一页")) {
                handled = sendControlCommand(this.context, "NextPage");
                return handled;
            } else if (content.contains("开始录音")) {
                handled = sendControlCommand(this.context, "StartRec");
                return handled;
            } else if (content.contains("停止录音")) {
                handled = sendControlCommand(this.context, "StopRec");
                return handled;
            } else if (content.contains("play back recording") || content.contains("start recording") || content.contains("record my performance")) {
                handled = sendControlCommand(this.context, "StartRec");
                return handled;
            } else if (content.contains("stop recording")) {
                handled = sendControlCommand(this.context, "StopRec");
                return handled;
            } else if (content.contains("麦克风") && (content.contains("音量") || content.contains("声音") || content.contains("声"))) {
                // The whole text is passed on so that adjustMicVolume can look for its own up or
                // down words.
                handled = adjustMicVolume(this.context, content);
                return handled;
            } else if (content.contains("上一首") || content.contains("上一曲") || content.contains("上一个")) {
                handled = sendControlCommand(this.context, "ToPrevious");
                return handled;
            } else if ((content.contains("快进") || content.contains("快退") || content.contains("倒退") || content.contains("后退") || content.contains("前进") || content.contains("向前")) && (content.contains("分") || content.contains("秒") || content.contains("小时"))) {
                // Seeking by time is refused with a spoken reply and is still reported as handled.
                WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,当前页面不支持");
                return handled;
            } else if (content.contains("第") && content.contains("首")) {
                String numberTxt = BaseUtils.getChineseNumberString(content);
                if (!TextUtils.isEmpty(numberTxt)) {
                    handled = selectSongByIndex(this.context, BaseUtils.chineseToNumber(numberTxt));
                    return handled;
                }
            } else if (content.contains("第") && content.contains("个")) {
                String numberTxt = BaseUtils.getChineseNumberString(content);
                if (!TextUtils.isEmpty(numberTxt)) {
                    handled = selectSongByIndex(this.context, BaseUtils.chineseToNumber(numberTxt));
                    return handled;
                }
            } else if ((content.contains("播放") && content.length() < 6) || content.contains("继续k歌") || (content.contains("继续唱") && content.length() < 6)) {
                handled = sendControlCommand(this.context, "Play");
                return handled;
            } else if (content.equals("play") || content.equals("resume") || (content.startsWith("play") && content.contains("song"))) {
                handled = sendControlCommand(this.context, "Play");
                return handled;
            } else if (content.contains("我的收藏") || content.contains("收藏的歌曲") || content.contains("我的歌单") || content.contains("我的最爱") || content.contains("收藏列表") || content.contains("收藏歌单")) {
                handled = sendControlCommand(this.context, "MyFavorites");
                return handled;
            } else if (content.contains("收藏这首歌") || content.contains("收藏本首歌")) {
                handled = sendControlCommand(this.context, "AddToFavorites");
                return handled;
            }

            // Anything else is treated as a song search
            String songName = VoiceTextUtils.extractSongName(content);
            if (TextUtils.isEmpty(songName)) {
                handled = false;
                return handled;
            }
            String singerName = "";
            String originSongName;
            try {
                // A name ending in "的歌" is read as a request for a singer's songs. The suffix and
                // a leading sing or listen word are stripped to give the singer, and that singer
                // then stands in as songName.
                if (songName.endsWith("的歌")) {
                    singerName = WordsUtils.deleteEndWords(songName, "的歌");
                    singerName = WordsUtils.deleteStartWords(singerName, "唱");
                    singerName = WordsUtils.deleteStartWords(singerName, "听");
                    originSongName = "";
                    songName = singerName;
                } else {
                    originSongName = songName;
                }
            } catch (Exception e) {
                e.printStackTrace();
                originSongName = songName;
            }
            // The suffix is stripped again, so a title that was nothing but the suffix ends here
            // as unhandled.
            String sclearSongName = WordsUtils.deleteEndWords(songName, "的歌");
            if (TextUtils.isEmpty(sclearSongName)) {
                handled = false;
                return handled;
            }
            if (TextUtils.isEmpty(singerName)) {
                // A singer is looked up only when none came from the "的歌" form.
                singerName = resolveSingerName(sclearSongName);
            }
            if (!TextUtils.isEmpty(singerName)) {
                // With a singer known, the title is recomputed from the cleaned name, first
                // against the singer plus "的" and then against the singer alone. This also applies
                // when the singer was found by lookup.
                originSongName = WordsUtils.deleteSpecialWordAndBefore(WordsUtils.deleteSpecialWordAndBefore(sclearSongName, singerName + "的"), singerName);
            }
            handled = sendSearchCommand(this.context, singerName, originSongName);
            return handled;
        }
        handled = false;
        return handled;
    }

    /**
     * Thin wrapper that supplies this handler's context to the singer lookup.
     */
    private String resolveSingerName(String songName) {
        return VoiceTextUtils.findSingerName(this.context, songName);
    }

    /**
     * Only speaks a reply; it never starts a download or install itself.
     */
    private void announceInstalledStatus() {
        Context context;
        String message;
        if (BaseUtils.checkPackageInstalled(this.context, this.packageName)) {
            context = this.context;
            message = "亲，该设备已安装K歌软件，不需要再次下载安装！";
        } else {
            context = this.context;
            message = "抱歉,该设备未找到语音版K歌软件";
        }
        WordsUtils.sendAudioTextToSynthesizerService(context, message);
    }

    /**
     * Builds the shared KTV service intent with "common" set to "control" and "action" set to the
     * given name. From API 26 it is started with startForegroundService, which requires the target
     * service to call startForeground promptly; earlier releases use startService.
     */
    private boolean sendControlCommand(Context context, String action) {
        try {
            MyLog.d(this.tag, "control action:" + action);
            Intent intent = new Intent();
            intent.setPackage(this.ktvPackage);
            intent.setAction("com.sellator.quavador.action.ktv");
            Bundle bundle = new Bundle();
            bundle.putString("common", "control");
            bundle.putString("action", action);
            intent.putExtras(bundle);
            intent.addFlags(335544320);
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Same intent shape as sendControlCommand, but "common" is "search" and the singer and song
     * are passed as separate extras. Either of them may be an empty string.
     */
    private boolean sendSearchCommand(Context context, String singerName, String songName) {
        try {
            MyLog.d(this.tag, "search singer:" + singerName + ", song:" + songName);
            Intent intent = new Intent();
            intent.setPackage(this.ktvPackage);
            intent.setAction("com.sellator.quavador.action.ktv");
            Bundle bundle = new Bundle();
            bundle.putString("common", "search");
            bundle.putString("singerName", singerName);
            bundle.putString("songName", songName);
            intent.putExtras(bundle);
            intent.addFlags(335544320);
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }


    /**
     * Sends the spoken ordinal as a decimal string in the "PlaySongIndex" extra, under "common"
     * set to "control" but with no "action" extra.
     */
    private boolean selectSongByIndex(Context context, int index) {
        try {
            MyLog.d(this.tag, "select song index:" + index);
            Intent intent = new Intent();
            intent.setPackage(this.ktvPackage);
            intent.setAction("com.sellator.quavador.action.ktv");
            Bundle bundle = new Bundle();
            bundle.putString("common", "control");
            bundle.putString("PlaySongIndex", String.valueOf(index));
            intent.putExtras(bundle);
            intent.addFlags(335544320);
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Returns true on every path, even when no command is sent.
     */
    private boolean adjustMicVolume(Context context, String content) {
        if (TextUtils.isEmpty(content)) {
            return true;
        }
        // A raise word ("大" or "加") wins over a lower word. For example, text holding both "加" and
        // "小" sends UpMic. Text with "小" or "减" alone sends DownMic, and text with none of these
        // sends nothing.
        if (!content.contains("大")) {
            if (!content.contains("加")) {
                if (content.contains("小") || content.contains("减")) {
                    sendControlCommand(context, "DownMic");
                }
                return true;
            }
        }
        sendControlCommand(context, "UpMic");
        return true;
    }
}
