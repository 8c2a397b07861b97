/*
 * Turns recognised voice text into commands for an external karaoke app, sent as broadcast
 * intents. The three open-by-name methods all pass the text to handleCommand, which checks an
 * ordered chain of keyword tests; the first match either launches the app, goes home, speaks a
 * reply, or broadcasts a control, select or order URI. Text matching no keyword is stripped of
 * command words and sent as a singer/song order. The URI scheme and the broadcast action are
 * shared state that setPackageName can switch, so it should run before commands are sent.
 */
package com.android.ktv;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class ThunderKaraokeController extends KtvController {
    private String logTag = "ThunderKaraoke";
    private Context context;
    /**
     * Scheme and action default to one target app and are swapped together by setPackageName;
     * every broadcast URI is built from uriScheme and sent with actionName.
     */
    private String uriScheme = "leishikge";
    private String actionName = "com.thunder.ktvplayer.VOICE_ACTION";
    private String packageName = "com.thunder.ktvplayer";

    public ThunderKaraokeController(Context context) {
        this.context = context;
    }

    private String resolveName(String name) {
        return KtvTextUtils.findSingerName(context, name);
    }

    @Override
    public boolean hasApp(String targetApp) {
        // Checks the stored packageName, not the argument, so the result follows the last
        // setPackageName call.
        return KtvTextUtils.isPackageInstalled(context, packageName);
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean needLaunchFirst() {
        return true;
    }

    @Override
    public void nextSong() {
        MyLog.i(logTag, "nextSong");
    }

    @Override
    public boolean openHomePage(String text) {
        return false;
    }

    @Override
    public void setTargetPackage(String text) {

    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
        // Only the four listed package names switch the scheme and action; any other name changes
        // just packageName and keeps the scheme and action already set, so a later switch is not
        // undone.
        if (!TextUtils.isEmpty(this.packageName) &&
                (this.packageName.equals("com.huiaichang.sdm.desktop") ||
                        this.packageName.equals("com.huiaichang.sdmmax.desktop") ||
                        this.packageName.equals("com.huiaichang.sdmpro.desktop") ||
                        this.packageName.equals("com.huiaichang.sdmhome.desktop"))) {
            this.uriScheme = "huiaichang";
            this.actionName = "com.hhc.huiaichang.AI_ACTION";
        }
    }

    @Override
    public void setCustomized(boolean enabled) {

    }

    @Override
    public boolean openByRawName(String text) {
        // All three entry points behave the same, because handleCommand decides from the text
        // alone whether to open, control or order.
        return handleCommand(context, text);
    }

    @Override
    public boolean openBySingerName(String text) {
        return handleCommand(context, text);
    }

    @Override
    public boolean openBySongName(String text) {
        return handleCommand(context, text);
    }

    @Override
    public void open() {
        MyLog.d(logTag, "open karaoke");
        // A package with no launch intent makes getLaunchIntentForPackage return null, so addFlags
        // throws; the catch turns this into a spoken apology instead of a crash.
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(intent);
        } catch (Exception e) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未添加语音K歌功能");
            MyLog.d(logTag, "open music fail, no music app installed!");
            return;
        }
    }

    @Override
    public void preSong() {
        MyLog.i(logTag, "preSong");
    }

    /**
     * Always reports success, even for empty text or text with neither direction word; only 大/加
     * (up) or 小/减 (down) send a broadcast.
     */
    private boolean handleMicVolume(Context context, String text) {
        if (TextUtils.isEmpty(text)) {
            return true;
        }
        if (text.contains("大") || text.contains("加")) {
            sendControlAction(context, "UpMic");
        } else if (text.contains("小") || text.contains("减")) {
            sendControlAction(context, "DownMic");
        }
        return true;
    }

    /**
     * The order of the branches matters: the first test that matches wins, so broader keywords
     * placed earlier hide later ones. Returns false only for empty text, a null context, a failed
     * broadcast, or text that leaves no usable song name.
     */
    private boolean handleCommand(Context context, String text) {
        if (TextUtils.isEmpty(text) || context == null)
            return false;
        // Download or install requests only speak whether the package is already present; nothing
        // is installed.
        if (text.contains("雷石k歌") && (text.contains("下载") || text.contains("安装"))) {
            showInstallStatus();
            return true;
        } else if (KtvTextUtils.isKtvRequest(text)) {
            open();
            return true;
        } else if ((text.contains("首页") && text.length() < 6) || text.contains("点歌界面") || text.contains("点歌页面")
                || text.contains("点歌台")) {
            open();
            return true;
        } else if (((text.contains("退出") || text.contains("结束") || text.contains("关闭")) &&
                (text.contains("应用") || text.contains("软件") || text.contains("k歌")
                        || text.contains("唱歌") || text.contains("金麦客")))) {
            LaunchUtils.goHome(context);
            return true;
        } else if ((text.contains("排行榜") || text.contains("歌曲排行")) && !text.contains("新歌")) {
            return sendControlAction(context, "Leaderboard");
        } else if (text.contains("热门歌曲") || text.contains("热门榜") || text.contains("热门歌") || text.contains("最热歌")
                || text.contains("常唱歌") || text.contains("常点歌") || text.contains("常唱榜") || text.contains("常点榜")
                || text.contains("热门点唱") || text.contains("热门点歌") || text.contains("最热榜")) {
            return sendControlAction(context, "Popular");
        } else if (text.contains("新歌速递") || text.contains("新歌榜") || text.contains("最新发布") || text.contains("最近新歌")
                || text.contains("新歌排名") || text.contains("新歌排行") || text.contains("新歌飙升") || text.contains("最新歌")) {
            return sendControlAction(context, "Latest");
        } else if (text.contains("下一首") || text.contains("切歌") || text.contains("不要这首歌")
                || text.contains("换一首") || text.contains("跳过这首歌") || text.contains("不唱这首歌")
                || text.contains("下一曲") || text.contains("下一个")) {
            return sendControlAction(context, "next");
        } else if (text.contains("暂停") || text.contains("停止播放") || text.contains("停止k歌")
                || (text.contains("停止唱") && text.length() < 6)) {
            return sendControlAction(context, "pause");
        } else if ((text.contains("重唱") || text.contains("重听") || text.contains("重新播放") || text.contains("重新唱")
                || text.contains("重新来") || text.contains("重来一遍") || text.contains("再唱一") || text.contains("再来一")
                || text.contains("重来一") || text.contains("再听一"))
                && !(text.contains("我想唱") || text.contains("我要唱") || text.length() >= 8)) {
            return sendControlAction(context, "replay");
        } else if (text.contains("原唱") || text.contains("原音") || text.contains("原声")) {
            String value = "original";
            // Enabling words are tested before 关/消, so text containing both picks original; with
            // neither, original is kept.
            if (text.contains("开") || text.contains("启用") || text.contains("开启")) {
                value = "original";
            } else if (text.contains("关") || text.contains("消")) {
                value = "accomp";
            }
            return sendControlAction(context, value);
        } else if (text.contains("伴唱") || text.contains("伴奏") || text.contains("伴音")) {
            String value = "accomp";
            // Accompaniment is chosen unless the text contains 关 and none of the enabling words,
            // in which case the original vocal is switched back on.
            if (!(text.contains("开") || text.contains("启用") || text.contains("开启")) && text.contains("关")) {
                value = "original";
            }
            return sendControlAction(context, value);
        } else if (text.contains("屏幕缩小") || (text.contains("全屏") && (text.contains("退出") || text.contains("结束") || text.contains("关闭")))) {
            return sendControlAction(context, "exit_full_screen");
        } else if (text.contains("全屏") || text.contains("屏幕放大")) {
            return sendControlAction(context, "enter_full_screen");
        } else if (text.contains("上页") || text.contains("上一页") || text.contains("前一页") || text.contains("前面一页")) {
            return sendControlAction(context, "prev_page");
        } else if (text.contains("下页") || text.contains("下一页") || text.contains("后一页") || text.contains("后面一页")) {
            return sendControlAction(context, "next_page");
        } else if (text.contains("关闭页面")) {
            return sendControlAction(context, "close_page");
        } else if (text.contains("麦克风") && (text.contains("音量") || text.contains("声音") || text.contains("声"))) {
            return handleMicVolume(context, text);
        } else if (text.contains("上一首") || text.contains("上一曲") || text.contains("上一个")) {
            return sendControlAction(context, "previous");
        } else if ((text.contains("快进") || text.contains("快退") || text.contains("倒退") || text.contains("后退")
                || text.contains("前进") || text.contains("向前"))
                && (text.contains("分") || text.contains("秒") || text.contains("小时"))) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            return true;
        } else if (text.contains("第") && text.contains("首")) {
            String index = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(index)) {
                int num = BaseUtils.chineseToNumber(index);
                sendSelectIndex(context, num);
                return true;
            }
        } else if (text.contains("第") && text.contains("个")) {
            String index = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(index)) {
                int num = BaseUtils.chineseToNumber(index);
                sendSelectIndex(context, num);
                return true;
            }
        } else if ((text.contains("播放") && text.length() < 6)
                || text.contains("继续k歌") || (text.contains("继续唱") && text.length() < 6)) {
            return sendControlAction(context, "play");
        } else if (text.contains("我的收藏") || text.contains("收藏的歌曲") || text.contains("我的歌单") ||
                text.contains("我的最爱") || text.contains("收藏列表") || text.contains("打开收藏") ||
                text.contains("收藏歌单")) {
            return sendControlAction(context, "open_fav");
        } else if (text.contains("收藏这首歌") || text.contains("收藏本首歌")) {
            return sendControlAction(context, "AddToFavorites");
        } else if (text.contains("打开常唱") || text.contains("打开我的常唱")) {
            return sendControlAction(context, "open_recent");
        } else if (text.contains("打开已点")) {
            return sendControlAction(context, "open_ordered");
        } else if (text.contains("打开已唱")) {
            return sendControlAction(context, "open_sang");
        }
        // Anything else is treated as a singer/song order request
        String tempString = KtvTextUtils.stripCommandWords(text);
        if (TextUtils.isEmpty(tempString)) {
            return false;
        }
        String singer = "";
        String song = tempString;
        try {
            // For text ending in 的歌 the remainder is taken as a singer: "唱X的歌" becomes "唱X", then
            // "X" after removing 唱, and 听 is removed the same way; singer and song both end up as
            // X and tempString is cleared.
            if (song.endsWith("的歌")) {
                singer = WordsUtils.deleteEndWords(song, "的歌");
                singer = WordsUtils.deleteStartWords(singer, "唱");
                song = WordsUtils.deleteStartWords(singer, "听");
                singer = song;
                tempString = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Removes a trailing 的歌 in the non-singer case too; text reduced to nothing here yields
        // false.
        song = WordsUtils.deleteEndWords(song, "的歌");
        if (TextUtils.isEmpty(song)) {
            return false;
        }
        if (TextUtils.isEmpty(singer)) {
            // Without an explicit singer, a known singer name is looked up inside the song text.
            singer = resolveName(song);
        }
        if (TextUtils.isEmpty(singer)) {
            // No singer found: the whole stripped text, before 的歌 was removed, is ordered as the
            // song.
            song = tempString;
        } else {
            // Removes the singer name together with whatever precedes it, first with 的 attached
            // and then without, so only the song title is left as m1.
            song = WordsUtils.deleteSpecialWordAndBefore(song, singer + "的");
            song = WordsUtils.deleteSpecialWordAndBefore(song, singer);
        }
        return sendOrderSong(context, singer, song);
    }

    @Override
    public long getLaunchDelay() {
        return 2000;
    }

    private boolean sendControlAction(Context context, String action) {
        try {
            MyLog.d(logTag, "control action:" + action);
            Intent intent = new Intent();
            String uri = uriScheme + "://?action=" + action;
            intent.setAction(actionName);
            intent.putExtra("uri", uri);
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void showInstallStatus() {
        // Speaks one of two fixed replies depending on whether the stored package is installed.
        if (KtvTextUtils.isPackageInstalled(context, packageName)) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装该K歌软件，不需要再次下载安装！");
        } else {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未找到语音版K歌软件");
        }
    }

    private boolean sendOrderSong(Context context, String singer, String song) {
        try {
            MyLog.d(logTag, "search singer:" + singer + ", song:" + song);
            Intent intent = new Intent();
            // Singer goes in m0 and song in m1; an empty singer still yields "m0=&m1=<song>",
            // concatenated as the raw text.
            String uri = uriScheme + "://?action=order_song&m0=" + singer + "&m1=" + song;
            intent.setAction(actionName);
            intent.putExtra("uri", uri);

            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean sendSelectIndex(Context context, int index) {
        try {
            MyLog.d(logTag, "select song index:" + index);
            Intent intent = new Intent();
            // The index is the number parsed from the spoken ordinal, so "第三首" gives m0=3.
            String uri = uriScheme + "://?action=select_item&m0=" + index;
            intent.setAction(actionName);
            intent.putExtra("uri", uri);
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
