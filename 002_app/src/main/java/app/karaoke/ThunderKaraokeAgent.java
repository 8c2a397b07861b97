package app.karaoke;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import app.karaoke2.MusicUtils;

public class ThunderKaraokeAgent extends VoiceAppHandler {
    /**
     * Used for package checks, starting the app, speech output and broadcasts; handleText passes
     * this same context on to handleVoiceCommand.
     */
    private Context context;
    /**
     * Starts as the default package and is replaced by setSource; openApp and isAvailable use it,
     * while broadcasts are addressed by action only, not by this package.
     */
    private String packageName;
    private String tag = "ThunderKaraoke";
    private String scheme = "leishikge";
    /**
     * Broadcast action the receiving app listens for; setSource may replace it together with
     * scheme.
     */
    private String actionName = "com.thunder.ktvplayer.VOICE_ACTION";

    public ThunderKaraokeAgent(Context context) {
        this.context = context;
        this.packageName = "com.thunder.ktvplayer";
    }

    @Override
    public String getPackageName() {
        return this.packageName;
    }

    @Override
    public void openApp() {
        MyLog.d(tag, "open karaoke");
        try {
            // getLaunchIntentForPackage returns null when the package is not installed, so the
            // addFlags call below throws and control reaches the catch block's spoken apology.
            Intent intent = context.getPackageManager()
                    .getLaunchIntentForPackage(packageName);
            // NEW_TASK is needed because the context may not be an Activity; BROUGHT_TO_FRONT lets
            // an already running instance come forward.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(intent);
        } catch (Exception e) {
            // Spoken reply saying voice karaoke is not available on this device.
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未添加语音K歌功能");
            MyLog.d(tag, "open music fail, no music app installed!");
        }

    }

    @Override
    public boolean isAvailable(String text) {
        // Ignores the text: the handler counts as available whenever the package is installed.
        return KaraokeUtils.isPackageInstalled(context, packageName);
    }

    @Override
    public boolean handleText(String text) {
        return handleVoiceCommand(context, text);
    }

    /**
     * Answers download or install requests only by speaking whether the package is already
     * present; nothing is installed.
     */
    private void announceInstallStatus() {
        if (KaraokeUtils.isPackageInstalled(context, packageName)) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装该K歌软件，不需要再次下载安装！");
        } else {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未找到语音版K歌软件");
        }
    }

    /**
     * Builds "<scheme>://?action=<action>" and broadcasts it under actionName. Returning true only
     * means sendBroadcast returned; it does not confirm that any receiver acted.
     */
    private boolean sendControlAction(Context context, String action) {
        try {
            MyLog.d(tag, "control action:" + action);
            Intent intent = new Intent();
            String uri = scheme + "://?action=" + action;
            intent.setAction(actionName);
            intent.putExtra("uri", uri);
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean sendSearchOrder(Context context, String singer, String song) {
        try {
            MyLog.d(tag, "search singer:" + singer + ", song:" + song);
            Intent intent = new Intent();
            String uri = scheme + "://?action=order_song&m0=" + singer + "&m1=" + song;
            intent.setAction(actionName);
            intent.putExtra("uri", uri);
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean selectSongIndex(Context context, int index) {
        try {
            MyLog.d(tag, "select song index:" + index);
            Intent intent = new Intent();
            // Index 3, for example, gives "...?action=select_item&m0=3".
            String uri = scheme + "://?action=select_item&m0=" + index;
            intent.setAction(actionName);
            intent.putExtra("uri", uri);
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Empty text does nothing and returns true. The "大"/"加" test runs first, so text containing
     * both an up word and a down word raises the mic. Text with neither sends nothing but still
     * returns true.
     */
    private boolean adjustMic(Context context, String text) {
        if (TextUtils.isEmpty(text))
            return true;
        if (text.contains("大") || text.contains("加")) {
            sendControlAction(context, "UpMic");
        } else if (text.contains("小") || text.contains("减")) {
            sendControlAction(context, "DownMic");
        }
        return true;
    }

    private String findSongName(String text) {
        // The result is used as the singer name in the search fallback of handleVoiceCommand.
        return KaraokeUtils.findLongestSingerName(context, text);
    }

    /**
     * Branch order matters because many keyword groups overlap, and the first match in the chain
     * wins. Returns false for null or empty input, or when nothing usable remains for a search.
     */
    private boolean handleVoiceCommand(Context context, String text) {
        // Stays empty unless the "的歌" path or the singer lookup fills it.
        String singerName = "";
        if (TextUtils.isEmpty(text) || context == null) {
            return false;
        }
        // A download or install question that names the app only gets a spoken status reply.
        if (
            text.contains("雷石k歌") &&
                (text.contains("下载") || text.contains("安装"))
        ) {
            announceInstallStatus();
            return true;
        } else if (KaraokeUtils.isKaraokeRequest(text)) {
            openApp();
            return true;
        } else if (
            ((text.contains("首页") && (text.length() < 6))) ||
                text.contains("点歌界面") ||
                text.contains("点歌页面") ||
                text.contains("点歌台")
        ) {
            openApp();
            return true;
        } else if (
            ((text.contains("退出")) ||
                (text.contains("结束")) ||
                (text.contains("关闭"))) && (
                (text.contains("应用")) ||
                    (text.contains("软件")) ||
                    text.contains("k歌") ||
                    text.contains("唱歌") ||
                    text.contains("金麦客")
            )
        ) {
            // Exit requests go to the home screen through MusicUtils rather than a broadcast to
            // the app.
            MusicUtils.goHome(context);
            return true;
        } else if (
            (text.contains("排行榜") ||
                text.contains("歌曲排行")) && !text.contains("新歌")
        ){
            return sendControlAction(context, "Leaderboard");
        } else if (
            text.contains("热门歌曲")
                || text.contains("热门榜")
                || text.contains("热门歌")
                || text.contains("最热歌")
                || text.contains("常唱歌")
                || text.contains("常点歌")
                || text.contains("常唱榜")
                || text.contains("常点榜")
                || text.contains("热门点唱")
                || text.contains("热门点歌")
                || text.contains("最热榜")
        ) {
            return sendControlAction(context, "Popular");
        } else if (
            text.contains("新歌速递") ||
                text.contains("新歌榜") ||
                text.contains("最新发布") ||
                text.contains("最近新歌") ||
                text.contains("新歌排名") ||
                text.contains("新歌排行") ||
                text.contains("新歌飙升") ||
                text.contains("最新歌")
        ) {
            return sendControlAction(context, "Latest");
        } else if (
            text.contains("下一首") ||
                text.contains("切歌") ||
                text.contains("不要这首歌") ||
                text.contains("换一首") ||
                text.contains("跳过这首歌") ||
                text.contains("不唱这首歌") ||
                text.contains("下一曲") ||
                text.contains("下一个")
        ) {
            return sendControlAction(context, "next");
        } else if (
            (text.contains("暂停")) ||
                text.contains("停止播放") ||
                text.contains("停止k歌") ||
                text.contains("停止唱") && text.length() < 6
        ){
            return sendControlAction(context, "pause");
        } else if (
            (text.contains("重唱") ||
                text.contains("重听") ||
                text.contains("重新播放") ||
                text.contains("重新唱") ||
                text.contains("重新来") ||
                text.contains("重来一遍") ||
                text.contains("再唱一") ||
                text.contains("再来一") ||
                text.contains("重来一") ||
                text.contains("再听一")) &&
                !text.contains("我想唱") &&
                !text.contains("我要唱") &&
                text.length() < 8
        ) {
            return sendControlAction(context, "replay");
        } else if (
            (text.contains("原唱")) ||
                (text.contains("原音") ||
                    (text.contains("原声")))
        ) {
            String action = "original";
            // "开启" and "启用" are tested before "关", so text containing an on word turns on the
            // original vocal; "关闭原唱" has no "开" and maps to "accomp".
            if (
                text.contains("开") ||
                    text.contains("启用") ||
                    text.contains("开启")
            ) {
                action = "original";
            } else if (
                text.contains("关") ||
                    text.contains("消")
            ) {
                action = "accomp";
            } else {
                action = "original";
            }
            return sendControlAction(context, action);
        } else if (
            (text.contains("伴唱")) ||
                (text.contains("伴奏")) ||
                (text.contains("伴音"))
        ) {
            String action = "original";
            if (
                text.contains("开") ||
                    text.contains("启用") ||
                    text.contains("开启")
            ) {
                action = "accomp";
            } else if (
                text.contains("关")
            ) {
                action = "original";
            } else {
                action = "accomp";
            }
            return sendControlAction(context, action);
        } else if (
            text.contains("屏幕缩小") ||
                ((text.contains("全屏")) && (
                    (text.contains("退出")) ||
                        (text.contains("结束")) ||
                        (text.contains("关闭"))
                ))) {
            return sendControlAction(context, "exit_full_screen");
        } else if (
            text.contains("全屏") ||
                (text.contains("屏幕放大"))
        ) {
            return sendControlAction(context, "enter_full_screen");
        } else if (
            text.contains("上页") ||
                text.contains("上一页") ||
                text.contains("前一页") ||
                text.contains("前面一页")
        ) {
            return sendControlAction(context, "prev_page");
        } else if (
            text.contains("下页") ||
                text.contains("下一页") ||
                text.contains("后一页") ||
                text.contains("后面一页")
        ) {
            return sendControlAction(context, "next_page");
        } else if (
            text.contains("关闭页面")
        ) {
            return sendControlAction(context, "close_page");
        } else if (
            text.contains("麦克风") &&
                (text.contains("音量") || text.contains("声音") || text.contains("声"))
        ) {
            return adjustMic(context, text);
        } else if (
            text.contains("上一首") ||
                text.contains("上一曲") ||
                text.contains("上一个")
        ) {
            return sendControlAction(context, "previous");
        } else if (
            (text.contains("快进") ||
                text.contains("快退") ||
                text.contains("倒退") ||
                text.contains("后退") ||
                text.contains("前进") ||
                text.contains("向前")
            ) &&
                (text.contains("分") ||
                    text.contains("秒") ||
                    text.contains("小时")
                )
        ) {
            // Seeking by time is not supported by the karaoke app
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            // Returning true keeps seek requests out of the search fallback below.
            return true;
        } else if (
            text.contains("第") && text.contains("首")
        ) {
            // If no Chinese number string is found, the branch ends without returning and the text
            // drops through to the search fallback. When one is found, true is returned whatever
            // selectSongIndex reports.
            String chineseText = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(chineseText)) {
                int songIndex = BaseUtils.chineseToNumber(chineseText);
                selectSongIndex(context, songIndex);
                return true;
            }
        } else if (
            text.contains("第") && text.contains("个")
        ) {
            String chineseText = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(chineseText)) {
                int songIndex = BaseUtils.chineseToNumber(chineseText);
                selectSongIndex(context, songIndex);
                return true;
            }
        } else if (
            (text.contains("播放") && text.length() < 6) ||
                text.contains("继续k歌") ||
                text.contains("继续唱") && text.length() < 6
        ) {
            return sendControlAction(context, "play");
        } else if (
            (text.contains("打开收藏")
            ) || text.contains("我的收藏") ||
                text.contains("收藏的歌曲") ||
                text.contains("我的歌单") ||
                text.contains("我的最爱") ||
                text.contains("收藏列表") ||
                text.contains("收藏歌单")
        ) {
            // Opens the favorites list; adding the current song to favorites is the separate
            // branch below.
            return sendControlAction(context, "open_fav");
        } else if (
            (text.contains("收藏这首歌")) ||
                (text.contains("收藏本首歌"))
        ) {
            return sendControlAction(context, "AddToFavorites");
        } else if (
            (text.contains("打开常唱")) ||
                (text.contains("打开我的常唱"))
        ) {
            return sendControlAction(context, "open_recent");
        } else if (
            (text.contains("打开已点"))
        ) {
            return sendControlAction(context, "open_ordered");
        } else if (
            (text.contains("打开已唱"))
        ) {
            return sendControlAction(context, "open_sang");
        }

        // Anything else is treated as a song or singer search
        String songName = KaraokeUtils.stripCommandWords(text);
        if (TextUtils.isEmpty(songName)) {
            return false;
        }
        // Song title to send when no singer is identified; it is set to empty on the singer-only
        // "的歌" path.
        String fallbackSongName;
        try {
            if (songName.endsWith("的歌")) {
                // "<singer>的歌": the remaining words name the singer
                singerName = WordsUtils.deleteEndWords(songName, "的歌");
                // Leading "唱" and then "听" are removed, so "唱X的歌" is reduced to X as the singer.
                singerName = WordsUtils.deleteStartWords(singerName, "唱");
                singerName = WordsUtils.deleteStartWords(singerName, "听");
                // songName takes the singer value so that the emptiness check and the
                // singer-removal steps below work on it.
                songName = singerName;
                fallbackSongName = "";
            } else {
                fallbackSongName = songName;
            }
        } catch (Exception e) {
            e.printStackTrace();
            fallbackSongName = songName;
        }
        // Also removes a trailing "的歌" on the non-singer path before the emptiness check.
        songName = WordsUtils.deleteEndWords(songName, "的歌");
        if (TextUtils.isEmpty(songName)) {
            return false;
        }
        if (TextUtils.isEmpty(singerName)) {
            // The singer lookup runs only when the "的歌" path did not already set a singer.
            singerName = findSongName(songName);
        }

        String realSongName = fallbackSongName;

        // With a known singer, "<singer>的" and then the singer name are removed, together with any
        // text before them, so the rest becomes the song title.
        if (!TextUtils.isEmpty(singerName)) {
            realSongName = WordsUtils.deleteSpecialWordAndBefore(songName, singerName + "的");
            realSongName = WordsUtils.deleteSpecialWordAndBefore(realSongName, singerName);
        }
        // singerName may still be empty here, in which case m0 is sent blank.
        return sendSearchOrder(context, singerName, realSongName);
    }

    @Override
    public void setSource(String source) {
        // packageName is replaced even by null or empty input. Switching to a package outside the
        // four leaves scheme and actionName at their last values.
        this.packageName = source;
        if (!TextUtils.isEmpty(packageName)) {
            if (this.packageName.equals("com.huiaichang.sdm.desktop")
                    || this.packageName.equals("com.huiaichang.sdmmax.desktop")
                    || this.packageName.equals("com.huiaichang.sdmpro.desktop")
                    || this.packageName.equals("com.huiaichang.sdmhome.desktop")) {
                scheme = "huiaichang";
                actionName = "com.hhc.huiaichang.AI_ACTION";
            }
        }
    }

    @Override
    public void setTargetPackage(String pkg) {
    }

    @Override
    public long getDelay() {
        // A fixed value of 2000, regardless of state or text.
        return 2000;
    }

    @Override
    public boolean openHomePage(String text) {
        // Always declines, so opening a home page is never handled here.
        return false;
    }

    @Override
    public void setCustomized(boolean enabled) {
    }

    @Override
    public boolean needLaunchFirst() {
        // Always true, for every target package.
        return true;
    }
}
