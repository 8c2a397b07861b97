/*
 * Turns recognised voice text into commands for an external karaoke app. Each openBy entry point
 * passes the text to parseCommand. That method tests keyword patterns in a fixed order and acts on
 * the first match: it broadcasts an action URI to packageName with actionName, launches the app,
 * goes home, presses Back, or speaks a message. Text that matches no command is cut down to a song
 * title and singer and sent as an order_song request. setPackageName can change the action string
 * that every later broadcast uses, so it should run before commands are sent.
 */
package com.android.ktv;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class KaraokeAppController extends KtvController {
    private String logTag = "HeyinKTV";
    /**
     * Intent action carried by every broadcast; setPackageName swaps it for two particular target
     * packages.
     */
    private String actionName = "com.hhc.huiaichang.AI_ACTION";
    /**
     * Target app for launching, for broadcasts and for the install check; it can be replaced
     * through setPackageName.
     */
    private String packageName = "com.origjoy.local.ktv";
    private Context context;

    public KaraokeAppController(Context context) {
        this.context = context;
    }

    /**
     * All three openBy entry points share parseCommand, so the kind of request is decided by the
     * text itself, not by which method was called.
     */
    @Override
    public boolean openByRawName(String voiceText) {
        return parseCommand(context, voiceText);
    }

    @Override
    public boolean openBySingerName(String inputText) {
        return parseCommand(context, inputText);
    }

    @Override
    public boolean openBySongName(String commandText) {
        return parseCommand(context, commandText);
    }

    /**
     * Does nothing; the customised flag has no effect on this controller.
     */
    @Override
    public void setCustomized(boolean enabled) {
    }

    /**
     * Answers for the packageName field kept by setPackageName rather than for the argument.
     */
    @Override
    public boolean hasApp(String packageName) {
        return KtvTextUtils.isPackageInstalled(context, this.packageName);
    }

    /**
     * Does nothing, so the target package changes only through setPackageName.
     */
    @Override
    public void setTargetPackage(String pkg){

    }

    /**
     * Reports that no launch is needed before commands are broadcast.
     */
    @Override
    public boolean needLaunchFirst(){
        return false;
    }

    @Override
    public boolean openHomePage(String text) {
        return false;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public void setPackageName(String packageName) {
        // The action string switches when either the argument or the stored name equals one of two
        // package names. Any other name keeps whatever action string was already set, so choosing
        // a different package later does not bring back the default.
        this.packageName = packageName;
        if(packageName.equals("kugou.haiyin.vod.tv") || this.packageName.equals("com.huasheng.vod.tv.hd") ) {
            this.actionName = "com.haiyin.AI_ACTION";
        }

    }

    /**
     * Delegates the lookup of a singer for a song title to KtvTextUtils, using this controller's
     * context.
     */
    private String findSinger(String param) {
        return KtvTextUtils.findSingerName(context, param);
    }

    /**
     * Direction defaults to forward and becomes backward when the text contains the retreat
     * character, which covers both fast-rewind and go-back wordings. The duration is parsed in
     * seconds and sent in milliseconds: if parseDurationSeconds yields 30, the broadcast carries
     * 30000. A zero or negative duration sends nothing and returns false, so the command reports
     * as unhandled.
     */
    private boolean seekByText(String text) {
        int direction = 1;
        if (text.contains("退")) {
            direction = -1;
        }

        long duration = KtvTextUtils.parseDurationSeconds(text);
        if (duration > 0) {
            return sendSeek(context, direction, duration * 1000);
        }

        return false;
    }

    /**
     * Raise words are tested before lower words, so text containing both raises the mic volume;
     * text with neither returns false.
     */
    private boolean adjustMic(Context context, String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        if (text.contains("大") || text.contains("加")) {
            return sendAction(context, "UpMic");
        }

        if (text.contains("小") || text.contains("减")) {
            return sendAction(context, "DownMic");
        }

        return false;
    }

    /**
     * Checks run from specific to general and the first match wins, so moving a block can change
     * which command a phrase triggers. For example, the exit-full-screen check must stay above the
     * plain full-screen check. Returns false for empty text, for a null context, or for text that
     * leaves no song name.
     */
    private boolean parseCommand(Context context, String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        if (context == null) {
            return false;
        }
        // A request to download or install the app only announces whether packageName is
        // installed; it is caught before the generic karaoke-request check.
        if (text.contains("想唱就唱") && (text.contains("下载") || text.contains("安装"))) {
            announceInstallStatus();
            return true;
        }
        if (KtvTextUtils.isKtvRequest(text)) {
            open();
            return true;
        }

        // The home keyword counts only in text shorter than six characters, so a longer request
        // containing it is not caught; both home and ordered-list phrases open the ordered list.
        if ((text.contains("首页") && text.length() < 6) || text.contains("点歌界面")
                || text.contains("点歌页面") || text.contains("点歌台")) {
            // Claims the command whatever the broadcast's outcome.
            sendAction(context, "open_ordered");
            return true;
        }

        if (text.contains("打开已点")) {
            sendAction(context, "open_ordered");
            return true;
        }

        if (text.contains("打开已唱")) {
            sendAction(context, "open_sang");
            return true;
        }

        // Exit words close the app only when paired with an app or singing word; the device is
        // then sent to the home screen instead of receiving a broadcast.
        if ((text.contains("退出") || text.contains("结束") || text.contains("关闭"))
                && (text.contains("应用") || text.contains("软件") || text.contains("k歌")
                || text.contains("唱歌"))) {
            LaunchUtils.goHome(context);
            return true;
        }

        // Leaderboard text that mentions new songs is left for the Latest check below.
        if ((text.contains("排行榜") || text.contains("歌曲排行")) && !text.contains("新歌")) {
            return sendAction(context, "Leaderboard");
        }

        if (text.contains("热门歌曲") || text.contains("热门榜") || text.contains("热门歌") || text.contains("最热歌")
                || text.contains("常唱歌") || text.contains("常点歌") || text.contains("常唱榜") || text.contains("常点榜")
                || text.contains("热门点唱") || text.contains("热门点歌") || (text.contains("常唱") && text.contains("打开"))
                || text.contains("最热榜")) {
            return sendAction(context, "open_recent");
        }

        if (text.contains("新歌速递") || text.contains("新歌榜") || text.contains("最新发布")
                || text.contains("最近新歌") || text.contains("新歌排名") || text.contains("新歌排行")
                || text.contains("新歌飙升") || text.contains("最新歌")) {
            return sendAction(context, "Latest");
        }

        if (text.contains("下一首") || text.contains("切歌") || text.contains("不要这首歌")
                || text.contains("换一首") || text.contains("跳过这首歌") || text.contains("不唱这首歌")
                || text.contains("下一曲") || text.contains("下一个")) {
            return sendAction(context, "next");
        }

        // The stop-singing phrase counts only in text under six characters, which keeps longer
        // requests for the song search.
        if (text.contains("暂停") || text.contains("停止播放") || text.contains("结束播放")
                || text.contains("停止k歌") || (text.contains("停止唱") && text.length() < 6)) {
            return sendAction(context, "pause");
        }

        // Replay words are ignored when the text says the user wants to sing or runs to eight or
        // more characters, so longer requests go on to the song search.
        if ((text.contains("重唱") || text.contains("重听") || text.contains("重播")
                || text.contains("重新播放") || text.contains("重新唱") || text.contains("重新来")
                || text.contains("重来一遍") || text.contains("再唱一") || text.contains("再来一")
                || text.contains("重来一") || text.contains("再听一"))
                && !(text.contains("我想唱") || text.contains("我要唱") || text.length() >= 8)) {
            return sendAction(context, "replay");
        }

        // Original-vocal words default to the original track and switch to accompaniment only with
        // an off or cancel word. On words are tested first, so text containing both an on and an
        // off character resolves to original.
        if ((text.contains("原唱") || text.contains("原音") || text.contains("原声"))) {
            String arg = "original";
            if (text.contains("开") || text.contains("启用") || text.contains("开启")) {
                arg = "original";
            } else if (text.contains("关") || text.contains("消")) {
                arg = "accomp";
            }
            return sendAction(context, arg);
        }

        // Mirrors the branch above; since that branch runs first, text naming both vocal and
        // accompaniment is handled there.
        if ((text.contains("伴唱") || text.contains("伴奏") || text.contains("伴音"))) {
            String arg = "accomp";
            if (text.contains("开") || text.contains("启用") || text.contains("开启")) {
                arg = "accomp";
            } else if (text.contains("关")) {
                arg = "original";
            }
            return sendAction(context, arg);
        }


        if (text.contains("升一个音调")) {
            return sendAction(context, "UpTone");
        }

        if (text.contains("降一个音调")) {
            return sendAction(context, "DownTone");
        }

        if (text.contains("恢复原调")) {
            return sendAction(context, "OriginTone");
        }

        // Must stay above the bare full-screen check below, which would otherwise turn an exit
        // request into entering full screen.
        if (text.contains("全屏") && (text.contains("退出") || text.contains("结束") || text.contains("关闭"))) {
            return sendAction(context, "exit_full_screen");
        }

        if (text.contains("屏幕缩小")) {
            return sendAction(context, "exit_full_screen");
        }

        if (text.contains("全屏") || text.contains("屏幕放大")) {
            return sendAction(context, "enter_full_screen");
        }

        if (text.contains("上一页") || text.contains("上页") || text.contains("前一页") || text.contains("前面一页")) {
            return sendAction(context, "prev_page");
        }

        if (text.contains("下一页") || text.contains("下页") || text.contains("后一页") || text.contains("后面一页")) {
            return sendAction(context, "next_page");
        }

        // Runs after the app-exit check, so text naming both the app and a page goes home instead.
        if ((text.contains("页面") || text.contains("点歌")) && (text.contains("关闭") || text.contains("退出"))) {
            return sendAction(context, "close_page");
        }

        if (text.contains("开始录音")) {
            return sendAction(context, "StartRec");
        }

        if (text.contains("停止录音")) {
            return sendAction(context, "StopRec");
        }

        // Needs both a microphone word and a volume word; adjustMic's result ends parsing here,
        // even when it is false.
        if ((text.contains("麦克风") || text.contains("话筒")) && (text.contains("音量") || text.contains("声音") || text.contains("声"))) {
            return adjustMic(context, text);
        }

        if (text.contains("上一首") || text.contains("上一曲") || text.contains("上一个")) {
            return sendAction(context, "ToPrevious");
        }
        // Seek words act only with a time unit; without one, parsing continues to the checks below
        // instead of stopping.
        if (text.contains("快进") || text.contains("快退") || text.contains("倒退") || text.contains("后退") || text.contains("前进") || text.contains("向前")) {
            if (text.contains("分") || text.contains("秒") || text.contains("小时")) {
                return seekByText(text);
            }
        }
        // An ordinal is converted from Chinese numerals and sent as a select_item index. The
        // selectSong result is not returned, so the command is claimed even if the broadcast
        // fails. Without a numeral, the else-if chain is skipped and the text goes to the song
        // search.
        if (text.contains("第") && text.contains("首")) {//第几首
            String zhNum = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(zhNum)) {
                int pos = BaseUtils.chineseToNumber(zhNum);
                selectSong(context, pos);
                return true;
            }
        } else if (text.contains("第") && text.contains("个")) {//第几个
            String zhNum = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(zhNum)) {
                int pos = BaseUtils.chineseToNumber(zhNum);
                selectSong(context, pos);
                return true;
            }
        } else if ((text.contains("播放") && text.length() < 6) || text.contains("继续k歌") || (text.contains("继续唱") && text.length() < 6)) {
            return sendAction(context, "play");
        } else if (text.contains("我的收藏") || text.contains("收藏的歌曲") || text.contains("我的歌单") || text.contains("我的最爱") || text.contains("收藏列表") || text.contains("打开收藏") || text.contains("收藏歌单")) {
            return sendAction(context, "open_fav");
        } else if (text.contains("收藏这首歌") || text.contains("收藏本首歌")) {
            return sendAction(context, "AddToFavorites");
        } else if (text.contains("本地歌曲") || text.contains("打开本地")) {
            return sendAction(context, "open_local");
        } else if (text.startsWith("音乐")) {
            // requests starting with "音乐" go on to the song search below
        } else if ((text.startsWith("停止") || text.startsWith("返回") || text.startsWith("结束") || text.startsWith("关闭") || text.startsWith("退出"))) {
            // Short stop or back phrases press Back through a key event; at eight characters or
            // more they fall through to the song search.
            if (text.length() < 8) {
                WordsUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_BACK);
                return true;
            }
        }
        // Anything that matched no command is treated as a song request once the command words are
        // stripped.
        String songText = KtvTextUtils.stripCommandWords(text);
        if (TextUtils.isEmpty(songText)) {
            return false;
        }

        String songName = "";
        String singer = "";
        // If a WordsUtils helper throws, the catch uses the whole stripped text as the song name
        // and leaves singer empty.
        try {
            if (songText.endsWith("的歌")) {
                // "...的歌" names a singer, not a song
                singer = WordsUtils.deleteEndWords(songText, "的歌");
                // Leading sing and listen characters are removed before the text is used as the
                // singer; clearing songText afterwards means no separate title goes with the
                // request.
                singer = WordsUtils.deleteStartWords(singer, "唱");
                singer = WordsUtils.deleteStartWords(singer, "听");
                songName = singer;
                songText = "";
            } else {
                songName = songText;
            }
        } catch (Exception e) {
            e.printStackTrace();
            songName = songText;
        }

        // A trailing possessive-song ending is trimmed once more; an empty result ends the request
        // as unhandled.
        songName = WordsUtils.deleteEndWords(songName, "的歌");
        if (TextUtils.isEmpty(songName)) {
            return false;
        }

        // A singer is looked up from the title only when the text did not name one.
        if (TextUtils.isEmpty(singer)) {
            singer = findSinger(songName);
        }

        // With a known singer, the singer followed by the possessive particle, and then the bare
        // singer, are passed to deleteSpecialWordAndBefore to leave the title. With no singer, the
        // full stripped text becomes the title again.
        if (!TextUtils.isEmpty(singer)) {
            songName = WordsUtils.deleteSpecialWordAndBefore(songName, singer + "的");
            songName = WordsUtils.deleteSpecialWordAndBefore(songName, singer);
        } else {
            songName = songText;
        }

        return sendOrderSong(context, singer, songName);
    }

    /**
     * Only logs; voice-driven skipping goes through the next action in parseCommand.
     */
    @Override
    public void nextSong() {
        MyLog.i(logTag, "nextSong");
    }

    @Override
    public void preSong() {
        MyLog.i(logTag, "preSong");
    }

    /**
     * getLaunchIntentForPackage returns null when the package has no launcher entry, and the
     * resulting exception lands in the catch. A missing app and a failed start therefore both
     * produce the spoken apology.
     */
    @Override
    public void open() {
        MyLog.d(logTag, "open karaoke");
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(intent);
        } catch (Exception e) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未添加语音K歌功能");
            MyLog.d(logTag, "open music fail, no music app installed!");
        }
    }
    /**
     * Each command travels as a broadcast limited to packageName and sent with actionName,
     * carrying one uri extra that names the action. Returns true once sendBroadcast returns
     * without throwing, which does not show that any receiver handled it.
     */
    private boolean sendAction(Context context, String action) {
        try {
            MyLog.d(logTag, "action:" + action);
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction(actionName);
            intent.putExtra("uri", "huiaichang://?action=" + action);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Speaks one of two messages, depending on whether packageName is installed; nothing is
     * launched or downloaded.
     */
    private void announceInstallStatus() {
        if (KtvTextUtils.isPackageInstalled(context, packageName)) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装该K歌软件，不需要再次下载安装！");
        } else {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未找到语音版K歌软件");
        }
    }

    /**
     * The singer goes in m0 and the title in m1; an empty or null value becomes an empty parameter
     * rather than the text null.
     */
    private boolean sendOrderSong(Context context, String singerName, String songName) {
        try {
            MyLog.d(logTag, "search singer:" + singerName + ", song:" + songName);
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction(actionName);
            intent.putExtra("uri", "huiaichang://?action=order_song" + "&m0=" + (TextUtils.isEmpty(singerName) ? "" : singerName)
                    + "&m1=" + (TextUtils.isEmpty(songName) ? "" : songName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * position holds the duration from seekByText in milliseconds; the sign of direction only
     * chooses between the backward and forward action names.
     */
    private boolean sendSeek(Context context, int direction, long position) {
        try {
            MyLog.d(logTag, "seek to:" + position);
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction(actionName);
            intent.putExtra("uri", direction < 0 ? "huiaichang://?action=fast_backward&m0=" + position : "huiaichang://?action=fast_forward&m0=" + position);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * No wait is requested before commands are sent.
     */
    @Override
    public long getLaunchDelay() {
        return 0;
    }

    /**
     * The index is sent as parsed from the text, with no range check here.
     */
    private boolean selectSong(Context context, int position) {
        try {
            MyLog.d(logTag, "select song index:" + position);
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction(actionName);
            intent.putExtra("uri", "huiaichang://?action=select_item&m0=" + position);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
