/*
 * Turns recognized speech text into commands for one external karaoke app whose package name is
 * held in a field. handleCommand passes the text to handleVoiceCommand. That method tests keyword
 * rules in a fixed order and acts on the first match: a spoken install-status answer, launching
 * the app, a spoken reply, or a control intent. Text that matches no rule is treated as a song
 * search. Control, index and search requests go as explicit service intents to that package, with
 * a bundle whose common key is control or search.
 */
package app.karaoke;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import feedback.AudioFeedback;

// 语音控制K歌应用
public class KtvAppController extends BaseVoiceHandler{
    /**
     * Target of the launch intent and of every service intent; setPackageName replaces it for all
     * later calls.
     */
    private String packageName= "com.boosoo.kcktv";
    private Context context;
    private String logTag = "KuaiChangKtv";

    public KtvAppController(Context context) {
        this.context = context;
    }

    @Override
    public String getPackageName(){
        return packageName;
    }
    @Override
    public void setPackageName(String packageName){
        this.packageName = packageName;
    }
    @Override
    public boolean isSearchSupported(){
        return false;
    }

    @Override
    public boolean acceptsText(String last) {
        return false;
    }
    /**
     * Returns whether the text was consumed. It is false for empty text, a null context, or a
     * query that ends up empty after cleaning.
     */
    @Override
    public boolean handleCommand(String command) {
        return handleVoiceCommand(context, command);
    }
    @Override
    public long getDuration() {
        return 0;
    }
    @Override
    public void onStateChanged(boolean installed) {
    }
    @Override
    public void onCommandText(String command) {

    }
    /**
     * Checks the stored packageName field; the argument is not used.
     */
    @Override
    public boolean isInstalled(String packageName) {
        return AppInstallChecker.isPackageInstalled(context, this.packageName);
    }
    @Override
    public void openApp() {
        MyLog.d(logTag, "open karaoke");
        try {
            // getLaunchIntentForPackage returns null when the package has no launcher entry, so
            // addFlags then throws and the catch speaks a not-available message instead.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            // FLAG_ACTIVITY_NEW_TASK is needed because the stored context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT| Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            String tips = "抱歉,该设备未添加语音K歌功能";
            WordsUtils.sendAudioTextToSynthesizerService(context, tips);
            MyLog.d(logTag, "open music fail, no music app installed!");
        }
    }
    /**
     * Sends one named action under the action key, with common set to control.
     */
    private boolean sendControlAction(Context context, String action) {
        try {

            MyLog.d(logTag, "control action:" + action);
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction("com.sellator.quavador.action.ktv");
            Bundle bundle = new Bundle();
            bundle.putString("common", "control");
            bundle.putString("action", action);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
            // From API 26, startService throws IllegalStateException when the caller is in the
            // background, so the foreground variant is used there.
            if(android.os.Build.VERSION.SDK_INT>=26){
                context.startForegroundService(intent); //android8.0以上通过startForegroundService启动服务
            }else {
                context.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Failures are only printed, and the result is always true whether or not delivery worked.
        return true;
    }

    /**
     * Delivery is the same as in sendControlAction, but common is search; either name may be
     * empty, as when only a singer was asked for.
     */
    private boolean sendSearchRequest(Context context, String singerName, String songName) {
        try {
            MyLog.d(logTag, "search singer:" + singerName + ", song:" + songName);
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction("com.sellator.quavador.action.ktv");
            Bundle bundle = new Bundle();
            bundle.putString("common", "search");
            bundle.putString("singerName", singerName);
            bundle.putString("songName", songName);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
            if(android.os.Build.VERSION.SDK_INT>=26){
                context.startForegroundService(intent); //android8.0以上通过startForegroundService启动服务
            }else {
                context.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
    /**
     * The index is sent as a decimal string under PlaySongIndex, with no action key; for example
     * 第三首 sends 3.
     */
    private boolean selectSongByIndex(Context context, int index) {
        try {
            MyLog.d(logTag, "select song index:" + index);
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction("com.sellator.quavador.action.ktv");
            Bundle bundle = new Bundle();
            bundle.putString("common", "control");
            bundle.putString("PlaySongIndex", String.valueOf(index));
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
            if(android.os.Build.VERSION.SDK_INT>=26){
                context.startForegroundService(intent); //android8.0以上通过startForegroundService启动服务
            }else {
                context.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
    /**
     * 大 or 加 is checked first, so text with both 大 and 小 raises the volume. Text with neither
     * sends nothing but is still reported as handled. Example: 麦克风音量大一点 sends UpMic.
     */
    private boolean adjustMicVolume(Context context, String text) {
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
     * Branches run top to bottom and the first match wins, so a specific phrase must be tested
     * before any broader rule that also matches it.
     */
    private boolean handleVoiceCommand(Context context, String text) {
        String singerName = "";
        String lowerText;
        if (TextUtils.isEmpty(text) || context == null) {
            return false;
        }

        // Lowercasing makes Latin letters such as the k in k歌 match whatever case the recognizer
        // used; the checks below compare with lowercase literals.
        lowerText = text.toLowerCase();
        // This must come before isKaraokeRequest, which also matches this app name and would
        // otherwise just launch the app for a download question.
        if (lowerText.contains("快唱k歌") && (lowerText.contains("下载") || lowerText.contains("安装"))) {
            announceKtvInstalled();
            return true;
        }

        /**
         * 打开应用
         * */
        if (AppInstallChecker.isKaraokeRequest(lowerText)) {
            // Any text ending with 唱歌, k歌, 听歌, ktv or 听音乐 is caught here, before the control rules
            // below.
            openApp();
            return true;
        }

        // 返回主页/ 返回首页/点歌界面
        boolean processed = false;
        // && binds tighter than ||, so the length limit applies only to 首页. 返回首页 (4 characters)
        // opens the app; a longer sentence mentioning 首页 does not.
        if (lowerText.contains("首页") && lowerText.length() < 6
                || lowerText.contains("点歌界面")
                || lowerText.contains("点歌页面")
                || lowerText.contains("点歌台")) {
            openApp();
            processed = true;
        } else if ((lowerText.contains("退出") || lowerText.contains("结束") || lowerText.contains("关闭"))
                && (lowerText.contains("应用") || lowerText.contains("软件")
                || lowerText.contains("k歌") || lowerText.contains("唱歌")
                || lowerText.contains("快唱k歌"))) {
            // 退出应用/结束应用/关闭应用
            AudioFeedback.exitApp(context);
            // The exit rule needs an exit verb plus a word for the app or for singing. A bare
            // short 退出 is left to the Return rule further down.
            processed = true;
        } else if ((lowerText.contains("排行榜") || lowerText.contains("歌曲排行")) && !lowerText.contains("新歌")) {
            // 【歌曲排行】排行榜/歌曲排行
            sendControlAction(context, "Leaderboard");
            // Text containing 新歌 is excluded here, so 新歌排行榜 reaches the Latest rule below.
            processed = true;
        } else if (lowerText.contains("热门歌曲") || lowerText.contains("热门榜") || lowerText.contains("热门歌")
                || lowerText.contains("最热歌") || lowerText.contains("常唱歌") || lowerText.contains("常点歌")
                || lowerText.contains("常唱榜") || lowerText.contains("常点榜") || lowerText.contains("热门点唱")
                || lowerText.contains("热门点歌") || lowerText.contains("最热榜")) {
            // 【热门歌曲】热门歌曲/热门榜/热门歌/最热歌/常唱歌/常点歌/常唱榜/常点榜/热门点唱/热门点歌/最热榜
            sendControlAction(context, "Popular");
            processed = true;
        } else if (lowerText.contains("新歌速递") || lowerText.contains("新歌榜")
                || lowerText.contains("最新发布") || lowerText.contains("最近新歌")
                || lowerText.contains("新歌排名") || lowerText.contains("新歌排行")
                || lowerText.contains("新歌飙升") || lowerText.contains("最新歌")) {
            // 【新歌速递】 新歌速递/新歌榜/最新发布/最近新歌/新歌排名/新歌排行/新歌飙升/最新歌曲
            sendControlAction(context, "Latest");
            processed = true;
        } else if (lowerText.contains("下一首") || lowerText.contains("切歌") || lowerText.contains("不要这首歌")
                || lowerText.contains("换一首") || lowerText.contains("跳过这首歌") || lowerText.contains("不唱这首歌")
                || lowerText.contains("下一曲") || lowerText.contains("下一个")) {
            // 【下一首】下一首/切歌/不要这首歌/换一首/跳过这首歌
            sendControlAction(context, "ToNext");
            processed = true;
        } else if (lowerText.contains("暂停") || lowerText.contains("停止播放") || lowerText.contains("停止k歌")
                || (lowerText.contains("停止唱") && lowerText.length()<6)) {
            // 【暂停】暂停/停止k歌/停止播放/停止唱歌
            sendControlAction(context, "Pause");
            // 停止唱 alone counts only when the text is under six characters.
            processed = true;
        } else if ((lowerText.contains("重唱") || lowerText.contains("重听")
                || lowerText.contains("重新播放") || lowerText.contains("重新唱")
                || lowerText.contains("重新来") || lowerText.contains("重来一遍")
                || lowerText.contains("再唱一") || lowerText.contains("再来一")
                || lowerText.contains("重来一") || lowerText.contains("再听一"))
                && !(lowerText.contains("我想唱") || lowerText.contains("我要唱") || lowerText.length()>=8)) {
            //【重唱】重唱/重听/重新播放/重新唱/重新来/重来一遍/再唱一/再来一 /重来一/再听一
            sendControlAction(context, "Replay");
            // Text with 我想唱 or 我要唱, or of eight or more characters, skips Replay and goes on
            // toward search. 再来一首 alone (4 characters) sends Replay.
            processed = true;
        } else if (lowerText.contains("原唱") || lowerText.contains("原音") || lowerText.contains("原声")) {
            // 【切换原唱】开启原唱/关闭原唱/原唱/原音/原声 开启原唱/启用原唱/开启原声/关闭原声/开启原音/关闭原音
            String track = !lowerText.contains("开") && !lowerText.contains("启用") && !lowerText.contains("开启")
                    && (lowerText.contains("关") || lowerText.contains("消")) ? "Track" : "OriginTrack";
            // OriginTrack is sent unless the text has 关 or 消 and none of 开 or 启用. 关闭原唱 gives
            // Track; 开启原唱 or a plain 原唱 gives OriginTrack.
            sendControlAction(context, track);
            processed = true;
        } else if (lowerText.contains("伴唱") || lowerText.contains("伴奏") || lowerText.contains("伴音")) {
            // 【切换伴唱】开启伴唱/伴唱/伴奏/伴音 开启伴唱/启用伴唱
            String track = lowerText.contains("开") || lowerText.contains("启用") || lowerText.contains("开启")
                    || !(lowerText.contains("关") || lowerText.contains("消")) ? "Track" : "OriginTrack";
            // Track is sent unless the text has 关 or 消 without 开 or 启用. Example: 关闭伴奏 gives
            // OriginTrack.
            sendControlAction(context, track);
            // This rule is tested after the 原唱 rule, so text naming both is handled there.
            processed = true;
        } else if (lowerText.contains("升一个音调")) {
            // 【调整音调】升一个音调/降一个音调/恢复原调
            sendControlAction(context, "UpTone");
            processed = true;
        } else if (lowerText.contains("降一个音调")) {
            sendControlAction(context, "DownTone");
            processed = true;
        } else if (lowerText.contains("恢复原调")) {
            sendControlAction(context, "OriginTone");
            processed = true;
        } else if (lowerText.contains("全屏") && (lowerText.contains("退出") || lowerText.contains("关闭"))) {
            // The exit-fullscreen rule must come before the plain 全屏 rule, which would otherwise
            // turn 退出全屏 into Fullscreen.
            processed = true;
            // 【全屏, exitFullscreen】退出全屏
            sendControlAction(context, "ExitFullscreen");
        } else if (lowerText.contains("全屏")) {
            // 【全屏, fullscreen】全屏
            sendControlAction(context, "Fullscreen");
            processed = true;
        } else if ((lowerText.contains("停止") || lowerText.contains("返回") || lowerText.contains("结束") || lowerText.contains("退出"))
                && lowerText.length()<6 && !lowerText.contains("停止录音")) {
            // 返回/停止
            sendControlAction(context, "Return");
            // Only commands under six characters qualify. 停止录音 is excluded so that it reaches the
            // StopRec rule below.
            processed = true;
        } else if (lowerText.contains("上一页") || lowerText.contains("前一页") || lowerText.contains("前面一页")) {
            // 上一页
            sendControlAction(context, "PrePage");
            processed = true;
        } else if (lowerText.contains("下一页") || lowerText.contains("后一页") || lowerText.contains("后面一页")) {
            // 下一页
            sendControlAction(context, "NextPage");
            processed = true;
        } else if (lowerText.contains("开始录音")) {
            // 【公共】开始录音
            sendControlAction(context, "StartRec");
            processed = true;
        } else if (lowerText.contains("停止录音")) {
            // 【公共】停止录音
            sendControlAction(context, "StopRec");
            processed = true;
        } else if (lowerText.contains("麦克风") && (lowerText.contains("音量") || lowerText.contains("声音") || lowerText.contains("声"))) {
            // 【公共麦音量】麦克风音量/麦克风声音
            return adjustMicVolume(context, lowerText);
        } else if (lowerText.contains("上一首") || lowerText.contains("上一曲") || lowerText.contains("上一个")) {
            // 上一首
            sendControlAction(context, "ToPrevious");
            processed = true;
        } else if ((lowerText.contains("快进") || lowerText.contains("快退") || lowerText.contains("倒退") || lowerText.contains("后退") || lowerText.contains("前进") || lowerText.contains("向前"))
                && (lowerText.contains("分") || lowerText.contains("秒") || lowerText.contains("小时"))) {
            // 【公共】快进/快退 10秒/30秒/1分/10分/1小时：当前页面不支持
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            // Seeking needs both a direction word and a time unit. It gets a spoken not-supported
            // reply, and nothing is sent to the app.
            processed = true;
        } else if (lowerText.contains("第") && lowerText.contains("首")) {
            // 下一首 and 上一首 were matched above, so this sees forms like 第三首. With no numeral found,
            // processed stays false and the text is searched as a song.
            int index = 0;
            String indexText = BaseUtils.getChineseNumberString(lowerText);
            if (!TextUtils.isEmpty(indexText)) {
                index = BaseUtils.chineseToNumber(indexText);
                selectSongByIndex(context, index);
                return true;
            }
        } else if (lowerText.contains("第") && lowerText.contains("个")) {
            // Works like the 第…首 rule, for forms like 第三个; 下一个 and 上一个 were taken above.
            int index = 0;
            String indexText = BaseUtils.getChineseNumberString(lowerText);
            if (!TextUtils.isEmpty(indexText)) {
                index = BaseUtils.chineseToNumber(indexText);
                selectSongByIndex(context, index);
                return true;
            }
        } else if (((lowerText.contains("播放") && lowerText.length() < 6) || lowerText.contains("继续k歌") || (lowerText.contains("继续唱") && lowerText.length() < 6))) {
            // 【播放】播放/继续k歌/继续唱歌
            sendControlAction(context, "Play");
            // 播放 counts here only under six characters. A longer 播放 plus a title falls through to
            // search, where cleanSongQuery strips the leading 播放.
            processed = true;
        } else if (lowerText.contains("我的收藏") || lowerText.contains("收藏的歌曲") || lowerText.contains("我的歌单")
                ||lowerText.contains("我的最爱") || lowerText.contains("收藏列表") || lowerText.contains("收藏歌单")) {
            sendControlAction(context, "MyFavorites");
            processed = true;
        } else if (lowerText.contains("收藏这首歌") || lowerText.contains("收藏本首歌")) {
            // 收藏当前唱的这首歌曲 收藏这首歌/收藏本首歌
            sendControlAction(context, "AddToFavorites");
            processed = true;
        }
        // processed is set only by branches that acted. The mic rule returns directly, and the 第
        // rules return only when a numeral was found.
        if (processed) {
            return true;
        }
        // 搜索歌曲
        String keyword = AppInstallChecker.cleanSongQuery(lowerText);
        //获取歌手
        String song;
        // The keyword is the lowercased text with request phrases removed by cleanSongQuery.
        if (!TextUtils.isEmpty(keyword)) {
            try {
                // Text ending in 的歌 asks for a singer. The suffix and a leading 唱 or 听 are
                // removed, the rest becomes both singer and keyword, and the song is empty; for
                // example X的歌 gives singer X.
                if (keyword.endsWith("的歌")) {
                    singerName = WordsUtils.deleteEndWords(keyword, "的歌");
                    singerName = WordsUtils.deleteStartWords(singerName, "唱");
                    singerName = WordsUtils.deleteStartWords(singerName, "听");
                    keyword = singerName;
                    song = "";
                } else {
                    song = keyword;
                }
            }catch (Exception ex) {
                // On failure the whole keyword is used as the song, and singerName keeps whatever
                // it held before the exception.
                ex.printStackTrace();
                song = keyword;
            }

            //闫学晶的一条九九八十一条东北汉子
            //闫学晶123456
            String query = WordsUtils.deleteEndWords(keyword, "的歌");
            // query is the keyword without a trailing 的歌; if it is empty, nothing is searched and
            // false is returned.
            if (TextUtils.isEmpty(query)) {
                return false;
            }
            // Only when no singer came from a 的歌 phrase does the cached list supply the longest
            // name found in the query.
            if (TextUtils.isEmpty(singerName)) {
                singerName = lookupSingerName(query);
            }
            // Removes the singer name, or the name followed by 的, together with anything before
            // it. A query X的Y with X in the list leaves song Y.
            if (!TextUtils.isEmpty(singerName)) {
                song = WordsUtils.deleteSpecialWordAndBefore(query, singerName + "的");
                song = WordsUtils.deleteSpecialWordAndBefore(song, singerName);
            }
            // Always true, because sendSearchRequest always reports success.
            return sendSearchRequest(context, singerName, song);
        }

        // Reached when cleaning removed the whole text.
        return false;
    }
    /**
     * Only speaks whether the target package is installed; nothing is downloaded here.
     */
    private void announceKtvInstalled() {
        if (AppInstallChecker.isPackageInstalled(context, packageName)) {
            String text = "亲，该设备已安装该K歌软件，不需要再次下载安装！";
            WordsUtils.sendAudioTextToSynthesizerService(context, text);
        } else {
            String text = "抱歉,该设备未找到语音版K歌软件";
            WordsUtils.sendAudioTextToSynthesizerService(context, text);
        }
    }
    /**
     * Delegates to AppInstallChecker.findSingerName with this controller's context.
     */
    private String lookupSingerName(String song) {
        return AppInstallChecker.findSingerName(context, song);
    }

}
