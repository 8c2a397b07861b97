/*
 * Turns a recognized voice phrase into karaoke actions. The three open-by methods all pass the
 * text to parseCommand, which lowercases it and tests an ordered chain of keyword rules; the first
 * rule that matches decides the outcome. Most rules send a control intent carrying an action word.
 * Some speak a reply through the speech synthesizer or go to the home screen. Text that matches no
 * rule is stripped down to singer and song search terms. Intents are addressed to targetPackage,
 * while open launches packageName, and setPackageName copies packageName into targetPackage only
 * when no target has been set.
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

public class KtvVoiceCommand extends KtvController {
    private String tag = "OpenKaraok";
    private Context context;
    /**
     * Karaoke player launched by open and checked by hasApp and announceInstallStatus; stays null
     * until setPackageName is called.
     */
    private String packageName = null;
    /**
     * Returned by needLaunchFirst and changed only through setCustomized.
     */
    private boolean enabled = false;
    /**
     * Package that every control, search and index intent is bound to; once it is non-empty,
     * setPackageName no longer overwrites it.
     */
    private String targetPackage = null;

    public KtvVoiceCommand(Context context) {
        this.context = context;
    }

    private String extractSinger(String text) {
        return KtvTextUtils.findSingerName(context, text);
    }

    @Override
    public boolean hasApp(String targetApp) {
        return KtvTextUtils.isPackageInstalled(context, this.packageName);
    }

    @Override
    public String getPackageName() {
        return this.packageName;
    }

    @Override
    public boolean needLaunchFirst(){
        return enabled;
    }

    @Override
    public void nextSong() {
        MyLog.i(tag, "nextSong");
    }

    @Override
    public boolean openHomePage(String text) {
        return false;
    }

    @Override
    public void setTargetPackage(String targetPkg){
        // Null or empty input is ignored, so a target set earlier is kept.
        if(!TextUtils.isEmpty(targetPkg)) {
            this.targetPackage = targetPkg;
        }
    }

    @Override
    public void setPackageName(String karaokePlayerPkg){
        this.packageName = karaokePlayerPkg;
        // Fills the target only when none exists, so a non-empty setTargetPackage value wins
        // whichever of the two setters runs first.
        if(TextUtils.isEmpty(targetPackage)) {
            this.targetPackage = packageName;
        }
    }

    @Override
    public void setCustomized(boolean enabled){
        this.enabled = enabled;
    }

    @Override
    public boolean openByRawName(String text) {
        // All three open-by entry points share one parser, so the kind of request is worked out
        // from the text itself, not from which method was called.
        return parseCommand(this.context, text);
    }

    @Override
    public boolean openBySingerName(String text) {
        return parseCommand(this.context, text);
    }

    @Override
    public boolean openBySongName(String text) {
        return parseCommand(this.context, text);
    }

    @Override
    public void open() {
        MyLog.d(tag, "open karaoke");
        // Any launch failure, such as the player being absent, is answered with a spoken apology
        // instead of being thrown to the caller.
        try {
            BaseUtils.openAppPure(this.context, this.packageName, null);
        } catch(Exception e) {
            String msg = "抱歉,该设备未添加语音K歌功能";
            WordsUtils.sendAudioTextToSynthesizerService(this.context, msg);
            MyLog.d(tag, "open music fail, no music app installed!");
        }
    }

    /**
     * Up words (大, 加) are checked before down words, so text containing both raises the volume;
     * text with neither still returns true, so the phrase counts as handled.
     */
    private boolean adjustMicVolume(Context context, String text) {
        if(TextUtils.isEmpty(text)) return true;
        if(text.contains("大") || text.contains("加")) {
            return sendControlAction(context, "UpMic");
        } else if(text.contains("小") || text.contains("减")) {
            return sendControlAction(context, "DownMic");
        }
        return true;
    }

    /**
     * Returns true once a rule handles the text, and false only for a null context, empty text, or
     * leftover text that strips down to nothing. Rules run top to bottom and the first match
     * returns, so their order settles overlaps between keywords.
     */
    private boolean parseCommand(Context context, String text) {
        if (TextUtils.isEmpty(text) || context == null) return false;
        // Lowercasing lets the English phrases and the "k歌" checks match whatever case the
        // recognizer produced.
        String lower = text.toLowerCase();
        // A request to download or install singing software only speaks the install status and
        // never opens the player.
        if((lower.contains("唱歌") || lower.contains("k歌"))
                && (lower.contains("下载") || lower.contains("安装"))
                ) {
            announceInstallStatus();
            return true;
        }

        if (KtvTextUtils.isKtvRequest(lower)) {
            open();
            return true;
        }

        // The length cap keeps short home-page phrases here, for example one of 4 characters,
        // while sentences of 6 or more characters that merely mention 首页 fall through to later
        // rules.
        if((lower.contains("首页") && lower.length() < 6)
                || lower.contains("点歌界面")
                || lower.contains("点歌页面")
                || lower.contains("点歌台")
            ) {
            open();
            return true;
        }

        // Closing the app needs both an exit verb and an app or singing noun, so a bare exit word
        // falls through to the Return rule further down.
        if((lower.contains("退出") || lower.contains("结束") || lower.contains("关闭"))
                && (lower.contains("应用") || lower.contains("软件")
                        || lower.contains("k歌") || lower.contains("唱歌"))
                ) {
            LaunchUtils.goHome(this.context);
            return true;
        }

        // Chart requests that mention 新歌 are excluded here so they reach the Latest rule below.
        if((lower.contains("排行榜") || lower.contains("歌曲排行")) && !lower.contains("新歌")) {
            return sendControlAction(this.context, "Leaderboard");
        }

        if(lower.contains("热门歌曲")
                || lower.contains("热门榜")
                || lower.contains("热门歌")
                || lower.contains("最热歌")
                || lower.contains("常唱歌")
                || lower.contains("常点歌")
                || lower.contains("常唱榜")
                || lower.contains("常点榜")
                || lower.contains("热门点唱")
                || lower.contains("热门点歌")
                || lower.contains("最热榜")
                ) {
            return sendControlAction(this.context, "Popular");
        }

        if(lower.contains("新歌速递")
                || lower.contains("新歌榜")
                || lower.contains("最新发布")
                || lower.contains("最近新歌")
                || lower.contains("新歌排名")
                || lower.contains("新歌排行")
                || lower.contains("新歌飙升")
                || lower.contains("最新歌")
                ) {
            return sendControlAction(this.context, "Latest");
        }

        // Chinese phrases match anywhere in the text, but English phrases must equal the whole
        // text or start with "skip" and contain "song"; so "skip this song" matches and "please
        // skip" does not.
        if((lower.contains("下一首") || lower.contains("切歌")
                || lower.contains("不要这首歌")
                || lower.contains("换一首")
                || lower.contains("跳过这首歌")
                || lower.contains("不唱这首歌")
                || lower.contains("下一曲")
                || lower.contains("下一个")
                )
                || lower.equals("skip song") || lower.equals("skip")
                || lower.equals("next") || lower.equals("next song")
                || (lower.startsWith("skip") && lower.contains("song"))
                ) {
            return sendControlAction(this.context, "ToNext");
        }

        // 停止唱 counts only in phrases shorter than 6 characters, so longer sentences containing it
        // go on to later rules.
        if((lower.contains("暂停") || lower.contains("停止播放")
                || lower.contains("停止k歌")
                || (lower.contains("停止唱") && lower.length() < 6)
                || lower.equals("pause") || lower.equals("stop")
                || (lower.startsWith("pause") && lower.contains("song"))
            )) {
            return sendControlAction(this.context, "Pause");
        }

        // Repeat words count only in text under 8 characters that does not also say 我想唱 or 我要唱, so
        // a request to sing a particular song again goes to the search path instead.
        if(((lower.contains("重唱") || lower.contains("重听")
                || lower.contains("重新播放") || lower.contains("重新唱")
                || lower.contains("重新来") || lower.contains("重来一遍")
                || lower.contains("再唱一") || lower.contains("再来一")
                || lower.contains("重来一") || lower.contains("再听一")
            ) && !lower.contains("我想唱") && !lower.contains("我要唱")
                && lower.length() < 8
            )
                || lower.equals("replay")
                || (lower.startsWith("replay") && lower.contains("song"))
                ) {
            return sendControlAction(this.context, "Replay");
        }

        // The original vocal track is the default. Only an off word (关 or 消) with no on word
        // selects the backing "Track": "关闭原唱" gives Track, while "原唱" and "开启原唱" give OriginTrack.
        if(lower.contains("原唱") || lower.contains("原音") || lower.contains("原声")) {
            String action = "Track";
            if(lower.contains("开") || lower.contains("启用") || lower.contains("开启")) {
                action = "OriginTrack";
            } else if(!lower.contains("关") && !lower.contains("消")) {
                action = "OriginTrack";
            }
            return sendControlAction(this.context, action);
        }

        if(lower.contains("original vocals")
                || lower.contains("original track")
                || lower.contains("artist vocals")
             ) {
            // In English phrasing, any "off" selects the backing track and everything else selects
            // the original.
            String action = !lower.contains("off") ? "OriginTrack" : "Track";
            return sendControlAction(this.context, action);
        }

        if(lower.contains("伴唱") || lower.contains("伴奏") || lower.contains("伴音")) {
            // Mirrors the original-vocal rule: backing words select Track unless 关 appears with no
            // on word. For example, "关闭伴奏" contains 关 and no 开, so it gives OriginTrack.
            String action = !lower.contains("开") && !lower.contains("启用") && !lower.contains("开启")
                    && lower.contains("关") ? "OriginTrack" : "Track";
            return sendControlAction(this.context, action);
        }

        if(lower.contains("backing vocals")
                || lower.contains("backing track")
                || lower.contains("switch to instrumental")
            ) {
            // Here "off" turns the backing track off, which means switching back to the original
            // track.
            String action = lower.contains("off") ? "OriginTrack" : "Track";
            return sendControlAction(this.context, action);
        }

        if(lower.contains("升一个音调")) {
            return sendControlAction(this.context, "UpTone");
        }

        if(lower.contains("降一个音调")) {
            return sendControlAction(this.context, "DownTone");
        }

        if(lower.contains("恢复原调")) {
            return sendControlAction(this.context, "OriginTone");
        }

        // This rule must come before the plain 全屏 rule, which would otherwise turn an
        // exit-fullscreen request into Fullscreen.
        if(lower.contains("屏幕缩小")
            || (lower.contains("全屏") && (lower.contains("退出")
                    || lower.contains("结束")
                    || lower.contains("关闭")))
                ) {
            return sendControlAction(this.context, "ExitFullscreen");
        }

        if(lower.contains("全屏")
                || lower.contains("屏幕放大")
                ) {
            return sendControlAction(this.context, "Fullscreen");
        }

        // Because && binds tighter than ||, the length limit and the 停止录音 exclusion apply only to
        // the Chinese words, and the English words must equal the whole text. The exclusion lets
        // the 4-character 停止录音, which would pass the length test, reach the StopRec rule below.
        if((lower.contains("停止")
                || lower.contains("返回")
                || lower.contains("结束")
                || lower.contains("退出")
                ) && lower.length() < 6 && !lower.contains("停止录音")
                || lower.equals("stop")
                || lower.equals("close")
                || lower.equals("exit")
                ) {
            return sendControlAction(this.context, "Return");
        }

        if(lower.contains("上一页") || lower.contains("前一页") || lower.contains("前面一页")) {
            return sendControlAction(this.context, "PrePage");
        }

        if(lower.contains("下一页") || lower.contains("后一页") || lower.contains("后面一页")) {
            return sendControlAction(this.context, "NextPage");
        }

        if(lower.contains("开始录音")) {
            return sendControlAction(this.context, "StartRec");
        }

        if(lower.contains("停止录音")) {
            return sendControlAction(this.context, "StopRec");
        }

        if(lower.contains("play back recording")
                || lower.contains("start recording")
                || lower.contains("record my performance")
                ) {
            return sendControlAction(this.context, "StartRec");
        }

        if(lower.contains("stop recording")) {
            return sendControlAction(this.context, "StopRec");
        }

        // adjustMicVolume reads the same text to decide the direction of the volume change.
        if(lower.contains("麦克风") && (lower.contains("音量") || lower.contains("声音")
                || lower.contains("声"))) {
            return adjustMicVolume(this.context, lower);
        }

        if(lower.contains("上一首")
                || lower.contains("上一曲")
                || lower.contains("上一个")
                ) {
            return sendControlAction(this.context, "ToPrevious");
        }

        // Seeking by an amount of time is not supported; the user hears that it is unavailable,
        // and the text still counts as handled.
        if((lower.contains("快进") || lower.contains("快退") || lower.contains("倒退")
                || lower.contains("后退") || lower.contains("前进") || lower.contains("向前")
                ) && (lower.contains("分") || lower.contains("秒") || lower.contains("小时")) ) {
            WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,当前页面不支持");
            return true;
        }

        // An ordinal such as 第…首 is turned into a number and sent as a song index. If no numeral
        // is found, control skips the else block below, so the play and favorites rules are never
        // tried and the text goes straight to the search path.
        if(lower.contains("第") && lower.contains("首")) {
            String chineseNumber = BaseUtils.getChineseNumberString(lower);
            if (!TextUtils.isEmpty(chineseNumber)) {
                int index = BaseUtils.chineseToNumber(chineseNumber);
                return selectSongIndex(this.context, index);
            }
        } else if(lower.contains("第") && lower.contains("个")) {
            String chineseNumber = BaseUtils.getChineseNumberString(lower);
            if (!TextUtils.isEmpty(chineseNumber)) {
                int index = BaseUtils.chineseToNumber(chineseNumber);
                return selectSongIndex(this.context, index);
            }
        } else {
            // These play and favorites rules run only when the text lacks the 第 plus 首 or 个
            // ordinal pattern.
            if((lower.contains("播放") && lower.length() < 6)
                    || lower.contains("继续k歌")
                    || (lower.contains("继续唱") && lower.length() < 6)
                    ) {
                return sendControlAction(this.context, "Play");
            }

            if(lower.equals("play") || lower.equals("resume")
                    || (lower.startsWith("play") && lower.contains("song"))
                    ) {
                return sendControlAction(this.context, "Play");
            }

            if(lower.contains("我的收藏") || lower.contains("收藏的歌曲")
                    || lower.contains("我的歌单")
                    || lower.contains("我的最爱")
                    || lower.contains("收藏列表")
                    || lower.contains("收藏歌单")
                    ) {
                return sendControlAction(this.context, "MyFavorites");
            }

            if(lower.contains("收藏这首歌") || lower.contains("收藏本首歌")) {
                return sendControlAction(this.context, "AddToFavorites");
            }
        }

        // Anything left is treated as a search for a singer and/or song
        String songName = KtvTextUtils.stripCommandWords(lower);
        // Text made up only of command words leaves nothing to search for, so it is reported as
        // unhandled.
        if(TextUtils.isEmpty(songName)) {
            return false;
        }
        String singerName = "";
        String fallbackSong;
        try {
            // A phrase ending in 的歌 is read as a singer request. The suffix and a leading 唱 or 听
            // are removed, the rest becomes the singer, and the song stays empty.
            if(songName.endsWith("的歌")) {
                singerName = WordsUtils.deleteEndWords(songName, "的歌");
                singerName = WordsUtils.deleteStartWords(singerName, "唱");
                singerName = WordsUtils.deleteStartWords(singerName, "听");
                fallbackSong = "";
                songName = singerName;
            } else {
                fallbackSong = songName;
            }
        } catch(Exception e) {
            e.printStackTrace();
            fallbackSong = songName;
        }
        String keywords = WordsUtils.deleteEndWords(songName, "的歌");
        if(TextUtils.isEmpty(keywords)) {
            return false;
        }
        // Without the 的歌 form, the singer is looked up inside the keywords through KtvTextUtils.
        if(TextUtils.isEmpty(singerName)) {
            singerName = extractSinger(keywords);
        }
        // With a singer known, the song comes from the keywords after removing the singer, first
        // in the "singer的" form and then bare. Without a singer, fallbackSong is used, which is
        // empty in the 的歌 case.
        String song = !TextUtils.isEmpty(singerName)
                ? WordsUtils.deleteSpecialWordAndBefore(WordsUtils.deleteSpecialWordAndBefore(keywords,
                singerName + "的"), singerName) : fallbackSong;
        return sendSearch(this.context, singerName, song);
    }

    @Override
    public long getLaunchDelay() {
        return 0;
    }

    @Override
    public void preSong() {
        MyLog.i(tag, "preSong");
    }

    /**
     * Sends one action word as a "control" command in an intent bound to targetPackage, started as
     * a foreground service from Android O and as a plain service before that. Failures are only
     * printed, and the method returns true in every case, so the phrase always counts as handled.
     */
    private boolean sendControlAction(Context context, String action) {
        try {
            MyLog.d(tag, "control action:" + action);
            Intent intent = new Intent();
            intent.setPackage(this.targetPackage);
            intent.setAction("com.sellator.quavador.action.ktv");
            Bundle bundle = new Bundle();
            bundle.putString("common", "control");

            bundle.putString("action", action);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Tells the user by voice whether packageName is installed; it never starts a download itself.
     */
    private void announceInstallStatus() {
        if(KtvTextUtils.isPackageInstalled(this.context,
                this.packageName)) {
            String msg = "亲，该设备已安装K歌软件，不需要再次下载安装！";
            WordsUtils.sendAudioTextToSynthesizerService(this.context, msg);
        } else {
            String msg = "抱歉,该设备未找到语音版K歌软件";
            WordsUtils.sendAudioTextToSynthesizerService(this.context, msg);
        }
    }

    /**
     * Delivered the same way as sendControlAction but with the command "search" and singer and
     * song extras. Either extra may be empty; for example, a singer-only request sends an empty
     * songName.
     */
    private boolean sendSearch(Context context, String singer, String song) {
        try {
            MyLog.d(tag, "search singer:" + singer + ", song:" + song);
            Intent intent = new Intent();
            intent.setPackage(this.targetPackage);
            intent.setAction("com.sellator.quavador.action.ktv");
            Bundle bundle = new Bundle();
            bundle.putString("common", "search");
            bundle.putString("singerName", singer);
            bundle.putString("songName", song);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Sends the index as a string under PlaySongIndex, with the command "control" but no action
     * extra. Like the other senders, it returns true even when starting the service fails.
     */
    private boolean selectSongIndex(Context context, int index) {
        try {
            MyLog.d(tag, "select song index:" + index);
            Intent intent = new Intent();
            intent.setPackage(this.targetPackage);
            intent.setAction("com.sellator.quavador.action.ktv");
            Bundle bundle = new Bundle();
            bundle.putString("common", "control");
            bundle.putString("PlaySongIndex", String.valueOf(index));
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return true;
    }

}
