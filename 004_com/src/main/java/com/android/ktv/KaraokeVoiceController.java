/*
 * Turns a spoken or typed command into requests for a karaoke app. parseCommand lowercases the
 * text and tests it against an ordered chain of keyword checks. The first check that matches
 * either speaks a reply through the synthesizer, opens the app, goes home, or sends a service
 * intent carrying a control action, a list index or a search. Text that matches no command has its
 * command words stripped and becomes a category, singer or song search. All three intent senders
 * address targetPackage, which setPackageName fills from packageName only when setTargetPackage
 * has not already stored a non-empty value, so the order of these two calls decides where intents
 * go.
 */
package com.android.ktv;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class KaraokeVoiceController extends KtvController {
    private String TAG = "ChangxKaraok";
    private Context context;
    /**
     * Package opened by open() and checked by hasApp and announceInstallStatus; null until
     * setPackageName is called.
     */
    private String packageName = null;
    private boolean launchFirst = false;
    /**
     * Package that every intent is addressed to; stays null until setTargetPackage or
     * setPackageName supplies a value.
     */
    private String targetPackage = null;

    public KaraokeVoiceController(Context context) {
        this.context = context;
    }

    /**
     * Maps cleaned text to one of three fixed category searches sent with an empty singer, testing
     * dance, then opera, then children, so text matching two groups gets the first. Some phrases
     * must be the whole text and others only a suffix: "我想看广场舞" ends with "广场舞" and searches
     * dance, while "我想跳舞" matches none of the dance tests. A false result lets the caller go on to
     * a singer or song search.
     */
    private boolean searchCategory(String input) {
        if (input.equals("跳舞") || input.endsWith("广场舞") || input.endsWith("打开广场舞") || input.endsWith("打开跳舞")) {
            sendSearchIntent(context, "", "广场舞");
            return true;
        } else if (input.endsWith("打开戏曲") || input.endsWith("戏曲") || input.endsWith("唱戏") || input.endsWith("听戏")) {
            sendSearchIntent(context, "", "戏曲");
            return true;
        } else if (input.equals("儿童") || input.endsWith("儿童歌曲") || input.equals("儿歌") || input.endsWith("少儿歌曲") || input.equals("打开儿童") || input.equals("打开儿歌") || input.equals("打开少儿歌曲") || input.equals("打开儿童歌曲")) {
            sendSearchIntent(context, "", "少儿歌曲");
            return true;
        } else {
            return false;
        }
    }

    private String findSinger(String plainText) {
        return KtvTextUtils.findSingerName(context, plainText);
    }

    @Override
    public boolean hasApp(String targetApp) {
        // Answers from packageName, the value given to setPackageName, rather than from the
        // argument.
        return KtvTextUtils.isPackageInstalled(context, packageName);
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean needLaunchFirst() {
        return launchFirst;
    }

    @Override
    public void nextSong() {
        MyLog.i(TAG, "nextSong");
    }

    @Override
    public boolean openHomePage(String plainText) {
        return false;
    }

    @Override
    public void setTargetPackage(String targetPackage) {
        // Empty values are ignored, so an earlier target is kept.
        if (!TextUtils.isEmpty(targetPackage)) {
            this.targetPackage = targetPackage;
        }
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
        // Only fills an unset target, so a later setTargetPackage call overrides it, while a
        // target set earlier survives this call.
        if (TextUtils.isEmpty(targetPackage)) {
            targetPackage = this.packageName;
        }
    }

    @Override
    public void setCustomized(boolean enabled) {
        launchFirst = enabled;
    }

    @Override
    public boolean openByRawName(String plainText) {
        // All three open-by methods share one parser, so the kind of name passed makes no
        // difference to the result.
        return parseCommand(context, plainText);
    }

    @Override
    public boolean openBySingerName(String command) {
        return parseCommand(context, command);
    }

    @Override
    public boolean openBySongName(String input) {
        return parseCommand(context, input);
    }

    @Override
    public void open() {
        MyLog.d(TAG, "open karaoke");
        // A failed launch is turned into a spoken apology instead of propagating the exception.
        try {
            BaseUtils.openAppPure(context, packageName, null);
        } catch (Exception e) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未添加语音K歌功能");
            MyLog.d(TAG, "open music fail, no music app installed!");
        }
    }

    /**
     * "大" and "加" are tested before "小" and "减", so text with both kinds of word raises the
     * volume. The method always returns true, even when no direction word is found and no intent
     * is sent, so the command still counts as handled.
     */
    private boolean adjustMicVolume(Context context, String plainText) {
        if (TextUtils.isEmpty(plainText)) {
            return true;
        }
        if (plainText.contains("大") || plainText.contains("加")) {
            sendControlAction(context, "UpMic");
        } else if (plainText.contains("小") || plainText.contains("减")) {
            sendControlAction(context, "DownMic");
        }
        return true;
    }

    private boolean parseCommand(Context context, String input) {
        // Empty or null input, or a null context, skips every check and returns false at the end.
        if (!TextUtils.isEmpty(input) && context != null) {
            // Lowercasing lets "K歌" match the "k歌" literals and English commands match their
            // lower-case forms.
            String plainText = input.toLowerCase();
            // Checked before the open and exit checks, so a question about downloading or
            // installing is answered instead of opening or closing the app.
            if ((plainText.contains("唱歌") || plainText.contains("k歌")) && (plainText.contains("下载") || plainText.contains("安装"))) {
                announceInstallStatus();
                return true;
            }
            if (KtvTextUtils.isKtvRequest(plainText)) {
                open();
                return true;
            }
            // && binds tighter than ||, so "首页" counts only in texts under 6 characters, while the
            // 点歌 phrases match at any length.
            if (plainText.contains("首页") && plainText.length() < 6 || plainText.contains("点歌界面") || plainText.contains("点歌页面") || plainText.contains("点歌台")) {
                open();
                return true;
            }
            // An exit word with no app word does not go home; such text can still reach the short
            // "Return" check further down.
            if (plainText.contains("退出") || plainText.contains("结束") || plainText.contains("关闭")) {
                if (plainText.contains("应用") || plainText.contains("软件") || plainText.contains("k歌") || plainText.contains("唱歌")) {
                    LaunchUtils.goHome(this.context);
                    return true;
                }
            }
            // Texts with "新歌" are excluded so that "新歌排行" reaches the Latest check below.
            if ((plainText.contains("排行榜") || plainText.contains("歌曲排行")) && !plainText.contains("新歌")) {
                return sendControlAction(this.context, "Leaderboard");
            }
            if (plainText.contains("热门歌曲") || plainText.contains("热门榜") || plainText.contains("热门歌") || plainText.contains("最热歌") || plainText.contains("常唱歌") || plainText.contains("常点歌") || plainText.contains("常唱榜") || plainText.contains("常点榜") || plainText.contains("热门点唱") || plainText.contains("热门点歌") || plainText.contains("最热榜")) {
                return sendControlAction(this.context, "Popular");
            }
            if (plainText.contains("新歌速递") || plainText.contains("新歌榜") || plainText.contains("最新发布") || plainText.contains("最近新歌") || plainText.contains("新歌排名") || plainText.contains("新歌排行") || plainText.contains("新歌飙升") || plainText.contains("最新歌")) {
                return sendControlAction(this.context, "Latest");
            }
            // && binds tighter than ||, so the final case needs text that both starts with "skip"
            // and contains "song".
            if (plainText.contains("下一首") || plainText.contains("切歌") || plainText.contains("不要这首歌") || plainText.contains("换一首") || plainText.contains("跳过这首歌") || plainText.contains("不唱这首歌") || plainText.contains("下一曲") || plainText.contains("下一个") || plainText.equals("skip song") || plainText.equals("skip") || plainText.equals("next") || plainText.equals("next song") || plainText.startsWith("skip") && plainText.contains("song")) {
                return sendControlAction(this.context, "ToNext");
            }
            // The length limit applies only to "停止唱". Because "stop" matches here, it is sent as
            // Pause before the Return check is reached.
            if (plainText.contains("暂停") || plainText.contains("停止播放") || plainText.contains("停止k歌") || plainText.contains("停止唱") && plainText.length() < 6 || plainText.equals("pause") || plainText.equals("stop") || plainText.startsWith("pause") && plainText.contains("song")) {
                return sendControlAction(this.context, "Pause");
            }
            // The Chinese phrases need text under 8 characters without "我想唱" or "我要唱", so a
            // request like "我想唱…再来一…" falls through to search. The English replay forms skip those
            // limits.
            if ((plainText.contains("重唱") || plainText.contains("重听") || plainText.contains("重新播放") || plainText.contains("重新唱") || plainText.contains("重来一遍") || plainText.contains("重新来") || plainText.contains("再唱一") || plainText.contains("再听一") || plainText.contains("再来一") || plainText.contains("重来一")) && !plainText.contains("我想唱") && !plainText.contains("我要唱") && plainText.length() < 8 || plainText.equals("replay") || plainText.startsWith("replay") && plainText.contains("song")) {
                return sendControlAction(this.context, "Replay");
            }
            // "OriginTrack" switches to the original vocals, "Track" to the backing track
            if (plainText.contains("原唱") || plainText.contains("原音") || plainText.contains("原声")) {
                String track;
                // Any enable word selects the original vocals. Text with neither an enable word
                // nor "关"/"消" also selects them, so only off words without on words give the
                // backing track, e.g. "关闭原唱" sends Track.
                if (plainText.contains("开") || plainText.contains("启用") || plainText.contains("开启")) {
                    track = "OriginTrack";
                } else if (!plainText.contains("关") && !plainText.contains("消")) {
                    track = "OriginTrack";
                } else {
                    track = "Track";
                }
                return sendControlAction(this.context, track);
            }
            if (plainText.contains("original vocals") || plainText.contains("original track") || plainText.contains("artist vocals")) {
                return sendControlAction(this.context, !plainText.contains("off") ? "OriginTrack" : "Track");
            }
            if (plainText.contains("伴唱") || plainText.contains("伴奏") || plainText.contains("伴音")) {
                // The reverse of the original-vocals rule: backing words select Track unless the
                // text has "关" and no enable word, e.g. "关闭伴奏" sends OriginTrack.
                return sendControlAction(this.context, !plainText.contains("开") && !plainText.contains("启用") && !plainText.contains("开启") && plainText.contains("关") ? "OriginTrack" : "Track");
            }
            if (plainText.contains("backing vocals") || plainText.contains("backing track") || plainText.contains("switch to instrumental")) {
                // "off" flips the English backing request to the original vocals.
                return sendControlAction(this.context, plainText.contains("off") ? "OriginTrack" : "Track");
            }
            if (plainText.contains("升一个音调")) {
                return sendControlAction(this.context, "UpTone");
            }
            if (plainText.contains("降一个音调")) {
                return sendControlAction(this.context, "DownTone");
            }
            if (plainText.contains("恢复原调")) {
                return sendControlAction(this.context, "OriginTone");
            }
            // Must come before the plain fullscreen check, since "退出全屏" also contains "全屏".
            if (plainText.contains("全屏") && (plainText.contains("退出") || plainText.contains("关闭"))) {
                return sendControlAction(this.context, "ExitFullscreen");
            }
            if (plainText.contains("全屏")) {
                return sendControlAction(this.context, "Fullscreen");
            }
            // For the Chinese words the 6-character limit and the "停止录音" exclusion apply together,
            // so "停止录音" goes on to StopRec.
            if ((plainText.contains("停止") || plainText.contains("返回") || plainText.contains("结束") || plainText.contains("退出")) && !plainText.contains("停止录音") && plainText.length() < 6 || plainText.equals("stop") || plainText.equals("close") || plainText.equals("exit")) {
                return sendControlAction(this.context, "Return");
            }
            if (plainText.contains("上一页") || plainText.contains("前一页") || plainText.contains("前面一页")) {
                return sendControlAction(this.context, "PrePage");
            }
            if (plainText.contains("下一页") || plainText.contains("后一页") || plainText.contains("后面一页")) {
                return sendControlAction(this.context, "NextPage");
            }
            if (plainText.contains("开始录音")) {
                return sendControlAction(this.context, "StartRec");
            }
            if (plainText.contains("停止录音")) {
                return sendControlAction(this.context, "StopRec");
            }
            if (plainText.contains("play back recording") || plainText.contains("start recording") || plainText.contains("record my performance"))
            {
                return sendControlAction(this.context, "StartRec");
            }
            if (plainText.contains("stop recording")) {
                return sendControlAction(this.context, "StopRec");
            }
            // Requires both a microphone word and a volume word, so "麦克风" on its own falls through
            // to search.
            if (plainText.contains("麦克风") && (plainText.contains("音量") || plainText.contains("声音") || plainText.contains("声"))) {
                return adjustMicVolume(this.context, plainText);
            }
            if (plainText.contains("上一首") || plainText.contains("上一曲") || plainText.contains("上一个")) {
                return sendControlAction(this.context, "ToPrevious");
            }
            // seeking by time is not supported
            if ((plainText.contains("快进") || plainText.contains("快退") || plainText.contains("倒退") || plainText.contains("后退") || plainText.contains("前进") || plainText.contains("向前")) && (plainText.contains("分") || plainText.contains("秒") || plainText.contains("小时"))) {
                WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,当前页面不支持");
                return true;
            }
            // The number words are pulled out of the text and converted to the int sent as
            // PlaySongIndex. If nothing is extracted, the text falls through to search and skips
            // the play and favorites checks in the else branch.
            if (plainText.contains("第") && plainText.contains("首")) {
                String cmd = BaseUtils.getChineseNumberString(plainText);
                if (!TextUtils.isEmpty(cmd)) {
                    int index = BaseUtils.chineseToNumber(cmd);
                    sendSelectIndex(this.context, index);
                    return true;
                }
            } else if (plainText.contains("第") && plainText.contains("个")) {
                String cmd = BaseUtils.getChineseNumberString(plainText);
                if (!TextUtils.isEmpty(cmd)) {
                    int index = BaseUtils.chineseToNumber(cmd);
                    sendSelectIndex(this.context, index);
                    return true;
                }
            } else {
                // "播放" and "继续唱" resume playback only in texts under 6 characters.
                if ((plainText.contains("播放") && plainText.length() < 6) || plainText.contains("继续k歌") || plainText.contains("继续唱") && plainText.length() < 6) {
                    return sendControlAction(this.context, "Play");
                }
                if (plainText.equals("play") || plainText.equals("resume") || plainText.startsWith("play") && plainText.contains("song")) {
                    return sendControlAction(this.context, "Play");
                }
                // These phrases open the favorites list, while the next check adds the current
                // song to favorites.
                if (plainText.contains("我的收藏") || plainText.contains("收藏的歌曲") || plainText.contains("我的歌单") || plainText.contains("我的最爱") || plainText.contains("收藏列表") || plainText.contains("收藏歌单")) {
                    return sendControlAction(this.context, "MyFavorites");
                }
                if (plainText.contains("收藏这首歌") || plainText.contains("收藏本首歌")) {
                    return sendControlAction(this.context, "AddToFavorites");
                }
            }
            // Reached only when no command matched. If nothing is left after removing command
            // words, there is nothing to search.
            String cleanedText = KtvTextUtils.stripCommandWords(plainText);
            if (TextUtils.isEmpty(cleanedText)) {
                return false;
            }
            if (searchCategory(cleanedText)) {
                return true;
            }
            String singer = "";
            String title;
            try {
                // In the "…的歌" form the words before the suffix, with a leading 唱 or 听 removed,
                // are the singer and the title is empty, e.g. "唱X的歌" gives singer "X". cleanedText
                // is replaced by that singer.
                if (cleanedText.endsWith("的歌")) {
                    singer = WordsUtils.deleteEndWords(cleanedText, "的歌");
                    singer = WordsUtils.deleteStartWords(singer, "唱");
                    singer = WordsUtils.deleteStartWords(singer, "听");
                    title = "";
                    cleanedText = singer;
                } else {
                    title = cleanedText;
                }
            } catch (Exception e) {
                e.printStackTrace();
                title = cleanedText;
            }
            // For the "…的歌" form cleanedText no longer ends in "的歌". For other text a trailing
            // "的歌" is removed, and an empty result ends with false.
            String filterSong = WordsUtils.deleteEndWords(cleanedText, "的歌");
            if (TextUtils.isEmpty(filterSong)) {
                return false;
            } else {
                // A singer not already taken from the "…的歌" form is looked up inside the remaining
                // text.
                if (TextUtils.isEmpty(singer)) {
                    singer = findSinger(filterSong);
                }
                // With a singer, the song name is the filtered text passed through
                // deleteSpecialWordAndBefore, first with singer plus "的" and then with the singer
                // alone. Without a singer, the title is used unchanged.
                String songName = !TextUtils.isEmpty(singer)
                        ? WordsUtils.deleteSpecialWordAndBefore(WordsUtils.deleteSpecialWordAndBefore(filterSong, singer + "的"), singer)
                        : title;
                return sendSearchIntent(this.context, singer, songName);
            }
        }
        return false;
    }

    @Override
    public long getLaunchDelay() {
        return 500L;
    }

    @Override
    public void preSong() {
        MyLog.i(TAG, "preSong");
    }

    /**
     * Sends a "control" command whose "action" extra names the operation. Exceptions are printed
     * and swallowed, and true is returned either way, so parseCommand reports the command as
     * handled even if delivery fails.
     */
    private boolean sendControlAction(Context context, String action) {
        try {
            MyLog.d(TAG, "control action:" + action);
            Intent intent = new Intent();
            intent.setPackage(this.targetPackage);
            intent.setAction("com.sellator.quavador.action.ktv");
            Bundle bundle = new Bundle();
            bundle.putString("common", "control");
            bundle.putString("action", action);
            intent.putExtras(bundle);
            intent.addFlags(335544320);
            // startForegroundService exists only from Android O on, so older releases use
            // startService.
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

    private void announceInstallStatus() {
        // The reply depends on whether packageName is installed.
        if (KtvTextUtils.isPackageInstalled(context, this.packageName)) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装K歌软件，不需要再次下载安装！");
        } else {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未找到语音版K歌软件");
        }
    }

    /**
     * Sends a "search" command with singerName and songName extras; category searches pass an
     * empty singer. Like the other senders, it swallows failures and returns true.
     */
    private boolean sendSearchIntent(Context context, String singer, String songName) {
        try {
            MyLog.d(TAG, "search singer:" + singer + ", song:" + songName);
            Intent intent = new Intent();
            intent.setPackage(this.targetPackage);
            intent.setAction("com.sellator.quavador.action.ktv");
            Bundle bundle = new Bundle();
            bundle.putString("common", "search");
            bundle.putString("singerName", singer);
            bundle.putString("songName", songName);
            intent.putExtras(bundle);
            intent.addFlags(335544320);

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
     * The index travels as a string under "PlaySongIndex" in a "control" command that carries no
     * "action" extra.
     */
    private boolean sendSelectIndex(Context context, int index) {
        try {
            MyLog.d(TAG, "select song index:" + index);
            Intent intent = new Intent();
            intent.setPackage(this.targetPackage);
            intent.setAction("com.sellator.quavador.action.ktv");
            Bundle bundle = new Bundle();
            bundle.putString("common", "control");
            bundle.putString("PlaySongIndex", String.valueOf(index));
            intent.putExtras(bundle);
            intent.addFlags(335544320);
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

}
