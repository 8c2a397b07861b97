/*
 * Turns recognised voice text into commands for a karaoke app. handleText lower-cases the text and
 * runs it through an ordered chain of keyword checks. The first matching branch does one of four
 * things: it opens the app, goes to the home screen, speaks a reply, or starts the target
 * package's service with a "control" action name or a song index. If no branch returns, command
 * words are stripped and the rest is treated as a song request. The singer is split off with the
 * cached singer list, and the result is sent as a "search" intent. Branch order matters, because a
 * text is handled by the first check it satisfies.
 */
package app.karaoke;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import app.karaoke2.MusicUtils;

/**
 * 唱歌控制
 *
 */
public class KaraokeController extends VoiceAppHandler {
    /**
     * Log tag passed to every MyLog call in this class.
     */
    private String tag = "KuaiChangKtv";

    private Context context;
    /**
     * Target package for every intent, for the launch in openApp and for the install checks;
     * setSource replaces it.
     */
    private String packageName = "com.boosoo.kcktv";

    public KaraokeController(Context context) {
        this.context = context;
    }

    /**
     * Speaks whether the package is installed, whichever of "download" or "install" was asked for.
     */
    private void announceKtvInstalled() {
        if (KaraokeUtils.isPackageInstalled(context, packageName)) {
            String tts = "亲，该设备已安装该K歌软件，不需要再次下载安装！";
            WordsUtils.sendAudioTextToSynthesizerService(context, tts);
        } else {
            String tts = "抱歉,该设备未找到语音版K歌软件";
            WordsUtils.sendAudioTextToSynthesizerService(context, tts);
        }
    }

    /**
     * Starts the target package's service with "common"="control" and the action name. Any
     * exception is printed and swallowed, so the method always returns true: callers' true means
     * "handled", not "delivered".
     */
    private boolean sendControlAction(Context context, String action) {
        try {
            MyLog.d(tag, "control action:" + action);
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction("com.sellator.quavador.action.ktv");
            Bundle bundle = new Bundle();
            bundle.putString("common", "control");
            bundle.putString("action", action);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 8.0及以上以前台服务方式启动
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
     * Sends a "search" request; either name may be an empty string, e.g. a singer-only search
     * sends songName "".
     */
    private boolean sendSearchIntent(Context context, String singerName, String songName) {
        try {
            MyLog.d(tag, "search singer:" + singerName + ", song:" + songName);
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction("com.sellator.quavador.action.ktv");
            Bundle bundle = new Bundle();
            bundle.putString("common", "search");
            bundle.putString("singerName", singerName);
            bundle.putString("songName", songName);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 8.0及以上以前台服务方式启动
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
     * Sends the index as a string under "PlaySongIndex" with no "action" extra; no range check is
     * made here, so whatever chineseToNumber produced is passed on.
     */
    private boolean selectSongIndex(Context context, int nSongIndex) {
        try {
            MyLog.d(tag, "select song index:" + nSongIndex);
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction("com.sellator.quavador.action.ktv");
            Bundle bundle = new Bundle();
            bundle.putString("common", "control");
            bundle.putString("PlaySongIndex", String.valueOf(nSongIndex));
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 8.0及以上以前台服务方式启动
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    // 调整麦克风
    private boolean adjustMic(Context context, String text) {
        // Empty text still counts as handled.
        if (TextUtils.isEmpty(text)) {
            return true;
        }

        // 调大麦克风
        if (text.contains("大") || text.contains("加")) {
            sendControlAction(context, "UpMic");
        }

        // 调小麦克风
        else if (text.contains("小") || text.contains("减")) {
            sendControlAction(context, "DownMic");
        }
        return true;
    }

    /**
     * Returns false only for empty text, a null context, or a song request that strips down to
     * nothing; every handled branch returns true, even when sending failed.
     */
    private boolean handleVoiceCommand(Context context, String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        if (context == null) {
            return false;
        }

        // Lower-casing lets "K歌" spoken in upper case match the "k歌" literals below.
        text = text.toLowerCase();

        // 判断“快唱k歌”软件是否安装
        if (text.contains("快唱k歌") && (text.contains("下载") || text.contains("安装"))) {
            announceKtvInstalled();
            return true;
        } else if (KaraokeUtils.isKaraokeRequest(text)) {
            // 开始K歌
            openApp();
            return true;
        } else if ((text.contains("首页") && text.length() < 6) || text.contains("点歌界面") || text.contains("点歌页面") || text.contains("点歌台")) {
            // 开始K歌
            openApp();
            return true;
        } else if ((text.contains("退出") || text.contains("结束") || text.contains("关闭"))
                && (text.contains("应用") || text.contains("软件") || text.contains("k歌") || text.contains("唱歌") || text.contains("快唱k歌"))) {
            MusicUtils.goHome(context);
            return true;
        } else if ((text.contains("排行榜") || text.contains("歌曲排行")) && !text.contains("新歌")) {
            // 播放排行榜歌曲
            return sendControlAction(context, "Leaderboard");
        } else if (text.contains("热门歌曲") || text.contains("热门榜") || text.contains("热门歌") || text.contains("最热歌")
                || text.contains("常唱歌") || text.contains("常点歌")
                || text.contains("常唱榜") || text.contains("常点榜")
                || text.contains("热门点唱") || text.contains("热门点歌")
                || text.contains("最热榜")) {
            // 播放热门歌曲
            return sendControlAction(context, "Popular");
        } else if (text.contains("新歌速递") || text.contains("新歌榜") || text.contains("最新发布")
                || text.contains("最近新歌")
                || text.contains("新歌排名") || text.contains("新歌排行") || text.contains("新歌飙升") || text.contains("最新歌")) {
            // 播放最新歌曲
            return sendControlAction(context, "Latest");
        } else if (text.contains("下一首") || text.contains("切歌") || text.contains("不要这首歌") || text.contains("换一首") || text.contains("跳过这首歌") || text.contains("不唱这首歌") || text.contains("下一曲") || text.contains("下一个")) {
            // 播放下一首歌
            return sendControlAction(context, "ToNext");
        } else if (text.contains("暂停") || text.contains("停止播放") || text.contains("停止k歌") || (text.contains("停止唱") && text.length() < 6)) {
            // 暂停播放当前歌曲
            return sendControlAction(context, "Pause");
        } else if ((text.contains("重唱") || text.contains("重听") || text.contains("重新播放") || text.contains("重新唱") || text.contains("重新来") || text.contains("重来一遍") || text.contains("再唱一") || text.contains("再来一") || text.contains("重来一") || text.contains("再听一"))
                && !text.contains("我想唱") && !text.contains("我要唱") && text.length() < 8) {
            // 重唱当前歌曲
            return sendControlAction(context, "Replay");
        } else if (text.contains("原唱") || text.contains("原音") || text.contains("原声")) {
            // 这首歌曲的原唱
            String action = "OriginTrack";
            // Result: OriginTrack is sent only when "关" is present and none of "开"/"启用" is; "打开原唱"
            // and a bare "原唱" send Track, "关闭原唱" sends OriginTrack.
            if (text.contains("开") || text.contains("启用") || text.contains("开启")) {
                action = "Track";
            } else if (!text.contains("关")) {
                action = "Track";
            }
            return sendControlAction(context, action);
        } else if (text.contains("伴唱") || text.contains("伴奏") || text.contains("伴音")) {
            // 这首歌曲的伴唱
            String action = "OriginTrack";
            // The mapping is the reverse of the 原唱 branch: "关闭伴奏" sends Track, while "打开伴奏" or a
            // bare "伴奏" sends OriginTrack.
            if (!text.contains("开") && !text.contains("启用") && !text.contains("开启")
                    && (text.contains("关") || text.contains("消"))) {
                action = "Track";
            }
            return sendControlAction(context, action);
        } else if (text.contains("升一个音调")) {
            // 升高一个音调
            return sendControlAction(context, "UpTone");
        } else if (text.contains("降一个音调")) {
            // 降低一个音调
            return sendControlAction(context, "DownTone");
        } else if (text.contains("恢复原调")) {
            // 恢复原调
            return sendControlAction(context, "OriginTone");
        } else if (text.contains("全屏") && (text.contains("退出") || text.contains("关闭"))) {
            // 退出全屏
            return sendControlAction(context, "ExitFullscreen");
        } else if (text.contains("全屏")) {
            // 全屏 / KTV全屏
            return sendControlAction(context, "Fullscreen");
        } else if ((text.contains("停止") || text.contains("返回") || text.contains("结束") || text.contains("退出")) && text.length() < 6 && !text.contains("停止录音")) {
            // 返回
            return sendControlAction(context, "Return");
        } else if (text.contains("上一页") || text.contains("前一页") || text.contains("前面一页")) {
            return sendControlAction(context, "PrePage");
        } else if (text.contains("下一页") || text.contains("后一页") || text.contains("后面一页")) {
            return sendControlAction(context, "NextPage");
        } else if (text.contains("开始录音")) {
            // 开始录音
            return sendControlAction(context, "StartRec");
        } else if (text.contains("停止录音")) {
            // 停止录音
            return sendControlAction(context, "StopRec");

        } else if (text.contains("麦克风") && (text.contains("音量") || text.contains("声音") || text.contains("声"))) {
            return adjustMic(context, text);
        } else if (text.contains("上一首") || text.contains("上一曲") || text.contains("上一个")) {
            return sendControlAction(context, "ToPrevious");
        } else if ((text.contains("快进") || text.contains("快退") || text.contains("倒退") || text.contains("后退") || text.contains("前进") || text.contains("向前"))
                && (text.contains("分") || text.contains("秒") || text.contains("小时"))) {
            // 按时间快进快退不支持
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            return true;
        } else if (text.contains("第") && text.contains("首")) {
            // 播放列表中第{0}首歌
            String chineseNum = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(chineseNum)) {
                int nSongIndex = BaseUtils.chineseToNumber(chineseNum);
                return selectSongIndex(context, nSongIndex);
            }
        } else if (text.contains("第") && text.contains("个")) {
            // 播放列表中第{0}个
            String chineseNum = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(chineseNum)) {
                int nSongIndex = BaseUtils.chineseToNumber(chineseNum);
                return selectSongIndex(context, nSongIndex);
            }
        } else if ((text.contains("播放") && text.length() < 6) || text.contains("继续k歌") || (text.contains("继续唱") && text.length() < 6)) {
            return sendControlAction(context, "Play");
        } else if (text.contains("我的收藏") || text.contains("收藏的歌曲") || text.contains("我的歌单")
                || text.contains("我的最爱") || text.contains("收藏列表") || text.contains("收藏歌单")) {
            return sendControlAction(context, "MyFavorites");
        } else if (text.contains("收藏这首歌") || text.contains("收藏本首歌")) {
            return sendControlAction(context, "AddToFavorites");
        }

        // 点歌
        text = KaraokeUtils.stripCommandWords(text);
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        String songName = text;
        String singerName = "";

        // 形如“唱XX的歌”，只按歌手搜索
        try {
            // Form "XX的歌": "的歌" and a leading "唱", then "听", are removed, and the rest is used as
            // the singer with an empty song name, e.g. "刘德华的歌" searches singer "刘德华" only.
            if (text.endsWith("的歌")) {
                String temp = WordsUtils.deleteEndWords(text, "的歌");
                singerName = temp;
                temp = WordsUtils.deleteStartWords(temp, "唱");
                singerName = temp;
                singerName = WordsUtils.deleteStartWords(temp, "听");
                text = singerName;
                songName = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Removes a trailing "的歌" from a general request; if nothing remains, the request is
        // rejected.
        text = WordsUtils.deleteEndWords(text, "的歌");
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        // The singer list is consulted only when the "的歌" form did not already supply a singer.
        if (TextUtils.isEmpty(singerName)) {
            singerName = findSingerName(text);
        }

        // 去掉歌手名后剩下歌名
        if (!TextUtils.isEmpty(singerName)) {
            // With a singer found, the text up to that singer is deleted, first including a
            // following "的", then the bare name. For "刘德华的忘情水" this leaves "忘情水" as the song.
            songName = WordsUtils.deleteSpecialWordAndBefore(text, singerName + "的");
            songName = WordsUtils.deleteSpecialWordAndBefore(songName, singerName);
        }
        // Always true, whatever the delivery outcome.
        return sendSearchIntent(context, singerName, songName);
    }

    private String findSingerName(String text) {
        // Uses the stored context, not a caller's, to locate the cache directory.
        return KaraokeUtils.findLongestSingerName(context, text);
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public void setSource(String packageName) {
        // Affects all later intents, launches and availability checks.
        this.packageName = packageName;
    }

    @Override
    public boolean needLaunchFirst() {
        return false;
    }

    @Override
    public boolean handleText(String text) {
        // Entry point for recognised text; it relies on the context given to the constructor.
        return handleVoiceCommand(context, text);
    }

    @Override
    public boolean openHomePage(String text) {
        return false;
    }

    @Override
    public void openApp() {
        // 打开K歌应用界面
        MyLog.d(tag, "open karaoke");
        try {
            PackageManager packageManager = context.getPackageManager();
            // getLaunchIntentForPackage returns null when the package is missing or has no
            // launcher activity. addFlags then throws, and the catch below speaks the apology.
            Intent openAppIntent = packageManager.getLaunchIntentForPackage(packageName);
            openAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(openAppIntent);
        } catch (Exception e) {
            String tts = "抱歉,该设备未添加语音K歌功能";
            WordsUtils.sendAudioTextToSynthesizerService(context, tts);
            MyLog.d(tag, "open music fail, no music app installed!");
        }
    }

    @Override
    public void setCustomized(boolean enabled) {
        return;
    }

    @Override
    public void setTargetPackage(String pkg) {
        return;
    }

    @Override
    public long getDelay() {
        return 0;
    }

    @Override
    public boolean isAvailable(String info) {
        // The info argument is ignored; availability depends only on whether the target package is
        // installed.
        return KaraokeUtils.isPackageInstalled(context, packageName);
    }
}
