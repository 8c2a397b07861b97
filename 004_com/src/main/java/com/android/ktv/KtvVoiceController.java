/*
 * Turns recognized voice text into requests for a karaoke app. The three openBy methods all pass
 * the text to dispatchCommand, which lowercases it and tries keyword rules in a fixed order. The
 * first rule that matches either speaks a reply through the synthesizer service, launches the app,
 * goes to the home screen, or sends a named control action. If no rule matches, command words are
 * stripped and the rest is split into a singer and a song for a search request. Every request goes
 * through one of three senders that build the same explicit service intent to mPkgName, so
 * setPackageName changes where all later requests go.
 */
package com.android.ktv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

/**
 * Voice front end for the karaoke app named by mPkgName. Recognized text becomes a control, search
 * or index request, sent to that package as a service start with action
 * "com.sellator.quavador.action.ktv".
 */
public class KtvVoiceController extends KtvController {
    /**
     * Used for package lookups, service starts and speech.
     */
    private Context context;
    private String logTag = "KuaiChangKtv";
    /**
     * Target of every intent and every install check; setPackageName replaces it.
     */
    private String mPkgName = "com.boosoo.kcktv";

    public KtvVoiceController(Context context) {
        this.context = context;
    }

    /**
     * An empty result leaves the singer empty, so dispatchCommand then searches by song text
     * alone.
     */
    private String resolveSinger(String songName) {
        return KtvTextUtils.findSingerName(context, songName);
    }

    @Override
    public boolean openHomePage(String command) {
        return false;
    }

    @Override
    public void setTargetPackage(String text) {

    }

    @Override
    public void setPackageName(String packageName) {
        this.mPkgName = packageName;
    }

    @Override
    public boolean hasApp(String packageName) {
        // The answer depends only on mPkgName, so call setPackageName first to check a different
        // app.
        return KtvTextUtils.isPackageInstalled(this.context, mPkgName);
    }

    @Override
    public String getPackageName() {
        return mPkgName;
    }

    @Override
    public boolean needLaunchFirst() {
        return false;
    }

    /**
     * Only logs; a spoken next-song request goes through dispatchCommand and is sent as ToNext.
     */
    @Override
    public void nextSong() {
        MyLog.i(logTag, "nextSong");
    }

    /**
     * Speaks one of two replies depending on whether mPkgName is installed: that it is already
     * installed and needs no download, or that the voice karaoke app was not found.
     */
    private void notifyInstallState() {
        if (KtvTextUtils.isPackageInstalled(this.context, mPkgName)) {
            WordsUtils.sendAudioTextToSynthesizerService(this.context,
                    "亲，该设备已安装该K歌软件，不需要再次下载安装！");
        } else {
            WordsUtils.sendAudioTextToSynthesizerService(this.context,
                    "抱歉,该设备未找到语音版K歌软件");
        }
    }

    @Override
    public void setCustomized(boolean enabled) {
    }

    @Override
    public boolean openByRawName(String text) {
        // All three open-by entry points share dispatchCommand, so the text decides the action,
        // not which method was called.
        return dispatchCommand(context, text);
    }

    @Override
    public boolean openBySingerName(String text) {
        return dispatchCommand(context, text);
    }

    @Override
    public boolean openBySongName(String text) {
        return dispatchCommand(context, text);
    }
    @Override
    public void open() {
        MyLog.d(logTag, "open karaoke");
        try {
            // When the package has no launch intent or the start fails, the catch speaks an
            // apology instead of letting the exception escape.
            Intent packageIntent = context.getPackageManager().getLaunchIntentForPackage(mPkgName);
            // NEW_TASK is needed because the context need not be an activity.
            packageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(packageIntent);
        } catch (Exception e) {
            WordsUtils.sendAudioTextToSynthesizerService(this.context,
                    "抱歉,该设备未添加语音K歌功能");
            MyLog.d(logTag, "open music fail, no music app installed!");
        }
    }

    @Override
    public void preSong() {
        MyLog.i(logTag, "preSong");
    }

    @Override
    public long getLaunchDelay() {
        return 0;
    }

    /**
     * Increase words (大, 加) are tested before decrease words (小, 减), so text containing both
     * raises the mic. Text with neither sends nothing but still returns true.
     */
    private boolean adjustMic(Context context, String cmdText) {
        if (TextUtils.isEmpty(cmdText))
            return true;

        if (cmdText.contains("大") || cmdText.contains("加"))
            sendControlAction(context, "UpMic");
        else if (cmdText.contains("小") || cmdText.contains("减"))
            sendControlAction(context, "DownMic");

        return true;
    }

    /**
     * Rules run in order and the first match wins, so reordering changes results. Returns false
     * only for empty text, a null context, or text that leaves no keyword after stripping.
     */
    private boolean dispatchCommand(Context context, String cmdText) {
        if (TextUtils.isEmpty(cmdText) || context == null)
            return false;

        // Lowercasing lets an uppercase K, as in "K歌", match the lowercase "k歌" keys.
        String lowerText = cmdText.toLowerCase();
        // An install or download request naming the app is answered by speech about its install
        // state, before any rule that would open it.
        if (lowerText.contains("快唱k歌") && (lowerText.contains("下载") || lowerText.contains("安装"))) {
            this.notifyInstallState();
            return true;
        }
        if (KtvTextUtils.isKtvRequest(lowerText)) {
            this.open();
            return true;
        }
        // The length limit keeps longer sentences that merely mention 首页 from opening the app;
        // "回到首页" has 4 characters and matches.
        if ((lowerText.contains("首页") && lowerText.length() < 6)
                || lowerText.contains("点歌界面")
                || lowerText.contains("点歌页面")
                || lowerText.contains("点歌台")) {
            this.open();
            return true;
        }
        // Exit words combined with app or singing words go to the home screen instead of sending
        // Return to the app.
        if ((lowerText.contains("退出") || lowerText.contains("结束") || lowerText.contains("关闭"))
                && (lowerText.contains("应用") || lowerText.contains("软件") || lowerText.contains("k歌") || lowerText.contains("唱歌") || lowerText.contains("快唱k歌"))) {
            LaunchUtils.goHome(context);
            return true;
        }


        // 排行榜
        if ((lowerText.contains("排行榜") || lowerText.contains("歌曲排行")) && !lowerText.contains("新歌")) {
            // Excluding 新歌 lets "新歌排行" fall through to the Latest rule below.
            sendControlAction(context, "Leaderboard");
            return true;
        }
        // 热门
        if (lowerText.contains("热门歌曲") || lowerText.contains("热门榜")
                || lowerText.contains("热门歌") || lowerText.contains("最热歌")
                || lowerText.contains("常唱歌") || lowerText.contains("常点歌")
                || lowerText.contains("常唱榜") || lowerText.contains("常点榜")
                || lowerText.contains("热门点唱") || lowerText.contains("热门点歌")
                || lowerText.contains("最热榜") ) {
            sendControlAction(context, "Popular");
            return true;
        }
        // 最新
        if (lowerText.contains("新歌速递") || lowerText.contains("新歌榜")
                || lowerText.contains("最新发布") || lowerText.contains("最近新歌")
                || lowerText.contains("新歌排名") || lowerText.contains("新歌排行")
                || lowerText.contains("新歌飙升") || lowerText.contains("最新歌") ) {
            sendControlAction(context, "Latest");
            return true;
        }
        // 下一首
        if (lowerText.contains("下一首") || lowerText.contains("切歌") || lowerText.contains("不要这首歌")
                || lowerText.contains("换一首") || lowerText.contains("跳过这首歌") || lowerText.contains("不唱这首歌") || lowerText.contains("下一曲") || lowerText.contains("下一个")) {
            sendControlAction(context, "ToNext");
            return true;
        }
        // 暂停
        if (lowerText.contains("暂停") || lowerText.contains("停止播放") || lowerText.contains("停止k歌") || (lowerText.contains("停止唱") && lowerText.length() < 6)) {
            // 停止唱 counts only in text under 6 characters; plain 停止 without these phrases is left
            // for the Return rule further down.
            sendControlAction(context, "Pause");
            return true;
        }
        // 重唱
        if ((lowerText.contains("重唱") || lowerText.contains("重听") || lowerText.contains("重新播放") || lowerText.contains("重新唱")
                || lowerText.contains("重新来") || lowerText.contains("重来一遍") || lowerText.contains("再唱一") || lowerText.contains("再来一")
                || lowerText.contains("重来一") || lowerText.contains("再听一")) && !lowerText.contains("我想唱")
                && !lowerText.contains("我要唱") && lowerText.length() < 8) {
            // Text that also says 我想唱 or 我要唱, or has 8 or more characters, skips Replay so it can
            // reach the search step.
            sendControlAction(context, "Replay");
            return true;
        }
        // 原唱
        if (lowerText.contains("原唱") || lowerText.contains("原音") || lowerText.contains("原声")) {
            // The default is OriginTrack, and only the off words (关, 消) switch it to Track, so
            // "关闭原唱" sends Track. 开 is tested first, so text with both 开 and 关 keeps the default.
            String action = "OriginTrack";
            if (lowerText.contains("开") || lowerText.contains("启用") || lowerText.contains("开启"))
                action = "OriginTrack";
            else if (lowerText.contains("关") || lowerText.contains("消"))
                action = "Track";
            sendControlAction(context, action);
            return true;
        }
        // 伴唱
        if (lowerText.contains("伴唱") || lowerText.contains("伴奏") || lowerText.contains("伴音")) {
            // Mirror of the original-vocal rule: here the off words select OriginTrack, so "关闭伴奏"
            // sends OriginTrack.
            String action = "Track";
            if (lowerText.contains("开") || lowerText.contains("启用") || lowerText.contains("开启"))
                action = "Track";
            else if (lowerText.contains("关") || lowerText.contains("消"))
                action = "OriginTrack";
            sendControlAction(context, action);
            return true;
        }
        // 升一个音调
        if (lowerText.contains("升一个音调")) {
            sendControlAction(context, "UpTone");
            return true;
        }
        // 降一个音调
        if (lowerText.contains("降一个音调")) {
            sendControlAction(context, "DownTone");
            return true;
        }
        // 恢复原调
        if (lowerText.contains("恢复原调")) {
            sendControlAction(context, "OriginTone");
            return true;
        }
        // 全屏
        if (lowerText.contains("全屏") && (lowerText.contains("退出") || lowerText.contains("关闭"))) {
            // Must come before the plain fullscreen rule, which would otherwise also match "退出全屏".
            sendControlAction(context, "ExitFullscreen");
            return true;
        }
        if (lowerText.contains("全屏"))  {
            sendControlAction(context, "Fullscreen");
            return true;
        }
        // 停止
        if ((lowerText.contains("停止") || lowerText.contains("返回") || lowerText.contains("结束") || lowerText.contains("退出")) && lowerText.length() < 6
                && !lowerText.contains("停止录音")) {
            // Only commands under 6 characters map to Return. 停止录音 is excluded so it reaches
            // StopRec below, and longer 结束 or 退出 sentences fall through to search.
            sendControlAction(context, "Return");
            return true;
        }
        // 上一页
        if (lowerText.contains("上一页") || lowerText.contains("前一页") || lowerText.contains("前面一页")) {
            sendControlAction(context, "PrePage");
            return true;
        }
        // 下一页
        if (lowerText.contains("下一页") || lowerText.contains("后一页") || lowerText.contains("后面一页")) {
            sendControlAction(context, "NextPage");
            return true;
        }
        // 开始录音
        if (lowerText.contains("开始录音")) {
            sendControlAction(context, "StartRec");
            return true;
        }
        // 停止录音
        if (lowerText.contains("停止录音")) {
            sendControlAction(context, "StopRec");
            return true;
        }
        if (lowerText.contains("麦克风") && (lowerText.contains("音量") || lowerText.contains("声音") || lowerText.contains("声"))) {
            // Any text naming the microphone and its volume ends here with true, even when no
            // direction word is found.
            return adjustMic(context, lowerText);
        }
        // 点播上一首
        if (lowerText.contains("上一首") || lowerText.contains("上一曲") || lowerText.contains("上一个")) {
            sendControlAction(context, "ToPrevious");
            return true;
        }
        // 点播快进/快退
        if ((lowerText.contains("快进") || lowerText.contains("快退") || lowerText.contains("倒退") || lowerText.contains("后退") || lowerText.contains("前进") || lowerText.contains("向前"))
                && (lowerText.contains("分") || lowerText.contains("秒") || lowerText.contains("小时"))) {
            // Seeking by time gets a spoken reply that the page does not support it, and the text
            // counts as handled.
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            return true;
        }
        // 选择第几首
        if (lowerText.contains("第") && lowerText.contains("首")) {
            // BaseUtils extracts the numeral text and converts it to an int for PlaySongIndex.
            // When nothing is extracted this branch does not return, and the text goes on to the
            // search step.
            String curCmd = BaseUtils.getChineseNumberString(lowerText);
            if (!TextUtils.isEmpty(curCmd)) {
                int num = BaseUtils.chineseToNumber(curCmd);
                selectSongIndex(context, num);
                return true;
            }
        } else if (lowerText.contains("第") && lowerText.contains("个")) {
            String curCmd = BaseUtils.getChineseNumberString(lowerText);
            if (!TextUtils.isEmpty(curCmd)) {
                int num = BaseUtils.chineseToNumber(curCmd);
                selectSongIndex(context, num);
                return true;
            }
        } else if ((lowerText.contains("播放") && lowerText.length() < 6) || lowerText.contains("继续k歌") || (lowerText.contains("继续唱") && lowerText.length() < 6)) {
            // Short 播放 or 继续唱 (under 6 characters), or any 继续k歌, resumes playback.
            return sendControlAction(context, "Play");
        } else if (lowerText.contains("我的收藏") || lowerText.contains("收藏的歌曲")
                || lowerText.contains("我的歌单") || lowerText.contains("我的最爱")
                || lowerText.contains("收藏列表") || lowerText.contains("收藏歌单")) {
            sendControlAction(context, "MyFavorites");
            return true;
        } else if (lowerText.contains("收藏这首歌") || lowerText.contains("收藏本首歌") ) {
            sendControlAction(context, "AddToFavorites");
            return true;
        }


        // The text left after command words are removed is the search text; if nothing is left,
        // the command is rejected.
        String cmdText_without_action_words = KtvTextUtils.stripCommandWords(lowerText);
        if (TextUtils.isEmpty(cmdText_without_action_words))
            return false;

        //1、根据“歌手名+的歌”进行搜索
        //2、根据歌名进行搜索
        //3、根据歌名+歌手名进行搜索
        //“来一首/点一首/唱一首/放一首+钟镇涛的心酸”，“来一首问心无愧”，
        //来一首钟镇涛的心酸、来一首唱着问心无愧、来唱一首问心无愧、给我来一首问心无愧
        String song = cmdText_without_action_words;
        String singer = "";
        // 用于查询歌手及去除歌手名的关键字，“歌手名+的歌”时为歌手名
        String keyword = cmdText_without_action_words;
        try {
            // In the "singer + 的歌" form, for example "xx的歌", the singer and keyword become "xx"
            // after a leading 唱 or 听 is also trimmed, and the song starts empty.
            if (cmdText_without_action_words.endsWith("的歌")) {
                singer = WordsUtils.deleteEndWords(cmdText_without_action_words, "的歌");
                singer = WordsUtils.deleteStartWords(singer, "唱");
                singer = WordsUtils.deleteStartWords(singer, "听");
                keyword = singer;

                song = "";
            } else {
                // 根据歌曲名称查询歌手
                song = cmdText_without_action_words;
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        keyword = WordsUtils.deleteEndWords(keyword, "的歌");

        // Guards the singer lookup and the trimming below against an empty keyword.
        if (TextUtils.isEmpty(keyword)) {
            return false;
        }

        // Only song-style requests look up a singer, because the 的歌 form has already set one.
        if (TextUtils.isEmpty(singer)) {
            singer = resolveSinger(keyword);
        }
        if (!TextUtils.isEmpty(singer)) {//根据歌名+歌手名进行搜索
            // Removes the singer from the keyword with WordsUtils, first followed by 的 and then on
            // its own, so the song and the singer are sent in separate fields.
            song = WordsUtils.deleteSpecialWordAndBefore(keyword, singer+"的");
            song = WordsUtils.deleteSpecialWordAndBefore(song, singer);
        }
        // An empty singer or an empty song is still sent, and the search always reports success.
        return  sendSearch(context, singer, song);
    }

    /**
     * Each of the three senders builds an explicit intent to mPkgName with the shared action and a
     * "common" extra naming the request type. From API 26 on, the service is started as a
     * foreground service. Failures are only printed, and true is still returned.
     */
    private boolean sendControlAction(Context context, String action) {
        try {
            MyLog.d(logTag, "control action:" + action);
            Intent intentKtv = new Intent();
            intentKtv.setPackage(mPkgName);
            intentKtv.setAction("com.sellator.quavador.action.ktv");

            Bundle extras = new Bundle();
            extras.putString("common", "control");
            extras.putString("action", action);
            intentKtv.putExtras(extras);
            intentKtv.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                context.startForegroundService(intentKtv);
            else
                context.startService(intentKtv);
        } catch (Exception reE) {
            reE.printStackTrace();
        }
        return true;
    }

    /**
     * Search requests carry singerName and songName, and either one may be empty.
     */
    private boolean sendSearch(Context context, String singer, String song) {
        try {
            MyLog.d(logTag, "search singer:" + singer + ", song:" + song);
            Intent intentKtv = new Intent();
            intentKtv.setPackage(mPkgName);
            intentKtv.setAction("com.sellator.quavador.action.ktv");

            Bundle extras = new Bundle();
            extras.putString("common", "search");
            extras.putString("singerName", singer);
            extras.putString("songName", song);
            intentKtv.putExtras(extras);
            intentKtv.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                context.startForegroundService(intentKtv);
            else
                context.startService(intentKtv);
        } catch (Exception reE) {
            reE.printStackTrace();
        }
        return true;
    }

    /**
     * Index selection reuses the control type but puts the number, as a decimal string, under
     * PlaySongIndex instead of an action extra.
     */
    private boolean selectSongIndex(Context context, int num) {
        try {
            MyLog.d(logTag, "select song index:" + num);
            Intent intentKtv = new Intent();
            intentKtv.setPackage(mPkgName);
            intentKtv.setAction("com.sellator.quavador.action.ktv");

            Bundle extras = new Bundle();
            extras.putString("common", "control");
            extras.putString("PlaySongIndex", String.valueOf(num));
            intentKtv.putExtras(extras);
            intentKtv.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                context.startForegroundService(intentKtv);
            else
                context.startService(intentKtv);
        } catch (Exception reE) {
            reE.printStackTrace();
        }
        return true;
    }
}
