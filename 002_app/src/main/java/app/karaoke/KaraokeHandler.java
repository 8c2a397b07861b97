/*
 * Turns recognized speech text into commands for a karaoke app identified by packageName.
 * handleText passes the phrase to parseCommand, which runs an ordered chain of keyword rules. The
 * first rule that matches either launches the app, goes to the home screen, speaks a tip through
 * the synthesizer service, or broadcasts to the target package. Each broadcast uses controlAction
 * and carries a JSON "text" extra whose "common" field is control, search or select. A phrase that
 * matches no rule becomes a song search, built from a singer and a song name pulled out of the
 * text. setSource replaces the target package, and every later install check, launch and broadcast
 * uses the new value.
 */
package app.karaoke;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import org.json.JSONObject;

import app.karaoke2.MusicUtils;

public class KaraokeHandler extends VoiceAppHandler {

    private final static String TAG = "SingtagKtv";

    /**
     * Used for install checks, launching, speech and singer lookup; handleText also passes this
     * same context into parseCommand.
     */
    private Context mContext;

    /**
     * Target package for launches and broadcasts; setSource overwrites it, so isAvailable, openApp
     * and all three broadcast builders follow the new value.
     */
    private String packageName = "com.singtagbox.tvktv";

    /**
     * Action set on every broadcast; it stays fixed even when setSource changes the package.
     */
    private String controlAction = "com.singtagbox.tvktv.action.speech.control";

    public KaraokeHandler(Context context) {
        mContext = context;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean isAvailable(String msg) {
        // Availability depends only on whether packageName is installed; msg is ignored.
        return KaraokeUtils.isPackageInstalled(mContext, packageName);
    }

    @Override
    public boolean needLaunchFirst() {
        return false;
    }

    @Override
    public boolean handleText(String msg) {
        return parseCommand(mContext, msg);
    }

    @Override
    public long getDelay() {
        return 0;
    }

    @Override
    public void setTargetPackage(String pkg) {
    }

    @Override
    public boolean openHomePage(String json) {
        return false;
    }


    @Override
    public void setCustomized(boolean enabled) {

    }

    @Override
    public void setSource(String source) {
        // Later install checks, launches and broadcasts address source instead of the default
        // package.
        packageName = source;
    }

    @Override
    public void openApp() {
        MyLog.d(TAG, "open karaoke");
        try {
            // getLaunchIntentForPackage returns null when the package has no launch entry, so
            // addFlags then throws and the catch speaks an apology instead of launching.
            Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            mContext.startActivity(intent);
        } catch (Exception e) {
            WordsUtils.sendAudioTextToSynthesizerService(mContext, "抱歉,该设备未添加语音K歌功能");
            MyLog.d(TAG, "open music fail, no music app installed!");
        }

    }

    /**
     * Answers an install question by speech only, choosing the tip by whether packageName is
     * installed; nothing is downloaded here.
     */
    private void announceInstallStatus() {
        String tips;
        if (KaraokeUtils.isPackageInstalled(mContext, packageName)) {
            tips = "亲，该设备已安装该K歌软件，不需要再次下载安装！";
            WordsUtils.sendAudioTextToSynthesizerService(mContext, tips);
        } else {
            tips = "抱歉,该设备未找到语音版K歌软件";
            WordsUtils.sendAudioTextToSynthesizerService(mContext, tips);
        }
    }

    /**
     * Sends a "text" extra holding JSON such as {"common":"control","action":"Pause"} to
     * packageName. It returns true even when building or sending fails, so a matched phrase always
     * counts as handled.
     */
    private boolean sendControlAction(Context context, String action) {
        try {
            MyLog.d(TAG, "control action:" + action);
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction(controlAction);
            JSONObject json = new JSONObject();
            json.put("common", "control");
            json.put("action", action);
            Bundle bundle = new Bundle();
            bundle.putString("text", json.toString());
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Same envelope as control, but "common" is search with singerName and songName, either of
     * which may be an empty string; it always returns true.
     */
    private boolean sendSearchBroadcast(Context context, String singer, String songName) {
        try {
            MyLog.d(TAG, "search singer:" + singer + ", song:" + songName);
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction(controlAction);
            JSONObject json = new JSONObject();
            json.put("common", "search");
            json.put("singerName", singer);
            json.put("songName", songName);
            Bundle bundle = new Bundle();
            bundle.putString("text", json.toString());
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * The index travels as a string, so 3 is sent as "3"; callers ignore the result.
     */
    private boolean sendSelectBroadcast(Context context, int number) {
        try {
            MyLog.d(TAG, "select song index:" + number);
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction(controlAction);
            JSONObject json = new JSONObject();
            json.put("common", "select");
            json.put("number", String.valueOf(number));
            Bundle bundle = new Bundle();
            bundle.putString("text", json.toString());
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 大 or 加 wins over 小 or 减 when both appear. A phrase with none of these sends nothing, yet
     * still returns true.
     */
    private boolean adjustMic(Context context, String rawText) {
        if (TextUtils.isEmpty(rawText)) {
            return true;
        }
        if (rawText.contains("大") || rawText.contains("加")) {
            sendControlAction(context, "UpMic");
        } else if (rawText.contains("小") || rawText.contains("减")) {
            sendControlAction(context, "DownMic");
        }
        return true;
    }


    /**
     * Many keywords overlap, so the order of the rules matters. Returns false only for empty text,
     * a null context, or a search that leaves no text.
     */
    private boolean parseCommand(Context context, String text) {
        if (TextUtils.isEmpty(text) || context == null) {
            return false;
        }

        // Only a question that contains 唱哒 and a download or install word is answered here, by
        // speech.
        if (text.contains("唱哒") && (text.contains("下载") || text.contains("安装"))) {
            announceInstallStatus();
            return true;
        } else if (KaraokeUtils.isKaraokeRequest(text)) {
            openApp();
            return true;
        } else if ((text.contains("首页") && text.length() < 6)
                || text.contains("点歌界面")
                || text.contains("点歌页面")
                || text.contains("点歌台")) {
            openApp();
            return true;
        } else if ((text.contains("退出") || text.contains("结束") || text.contains("关闭"))
                && (text.contains("应用") || text.contains("软件") || text.contains("k歌") || text.contains("唱歌") || text.contains("唱哒"))) {
            MusicUtils.goHome(context);
            return true;
        } else if ((text.contains("排行榜") || text.contains("歌曲排行")) && !text.contains("新歌")) {
            return sendControlAction(context, "Leaderboard");
        } else if (text.contains("热门歌曲") || text.contains("热门榜") || text.contains("热门歌")
                || text.contains("最热歌") || text.contains("常唱歌") || text.contains("常点歌")
                || text.contains("常唱榜") || text.contains("常点榜") || text.contains("热门点唱")
                || text.contains("热门点歌") || text.contains("最热榜")) {
            return sendControlAction(context, "Popular");
        } else if (text.contains("新歌速递") || text.contains("新歌榜") || text.contains("最新发布")
                || text.contains("最近新歌") || text.contains("新歌排名") || text.contains("新歌排行")
                || text.contains("新歌飙升") || text.contains("最新歌")) {
            return sendControlAction(context, "Latest");
        } else if (text.contains("下一首") || text.contains("切歌") || text.contains("不要这首歌") || text.contains("换一首") || text.contains("跳过这首歌") || text.contains("不唱这首歌") || text.contains("下一曲") || text.contains("下一个")) {
            return sendControlAction(context, "ToNext");
        } else if (text.contains("暂停") || text.contains("停止播放") || text.contains("停止k歌") || (text.contains("停止唱") && text.length() < 6)) {
            return sendControlAction(context, "Pause");
        } else if (((text.contains("重唱") || text.contains("重听") || text.contains("重新播放") ||
                text.contains("重新唱") || text.contains("重新来") || text.contains("重来一遍") ||
                text.contains("再唱一") || text.contains("再来一") || text.contains("重来一") ||
                text.contains("再听一")) && (!text.contains("我想唱") && !text.contains("我要唱") && text.length() < 8))) {
            return sendControlAction(context, "Replay");
        } else if (text.contains("原唱") || text.contains("原音") || text.contains("原声")) {
            // OriginTrack is the default. The "on" words are checked before 关 or 消, so a phrase
            // with 关 or 消 and no "on" word switches to Track.
            String action = "OriginTrack";
            if (text.contains("开") || text.contains("启用") || text.contains("开启")) {
                action = "OriginTrack";
            } else if (text.contains("关") || text.contains("消")) {
                action = "Track";
            }
            return sendControlAction(context, action);
        } else if (text.contains("伴唱") || text.contains("伴奏") || text.contains("伴音")) {
            // Mirrors the original-track rule: accompaniment stays Track unless the phrase has 关
            // and no "on" word.
            String action = "Track";
            if (text.contains("开") || text.contains("启用") || text.contains("开启")) {
                action = "Track";
            } else if (text.contains("关")) {
                action = "OriginTrack";
            }
            return sendControlAction(context, action);
        } else if (text.contains("升一个音调")) {
            return sendControlAction(context, "UpTone");
        } else if (text.contains("降一个音调")) {
            return sendControlAction(context, "DownTone");
        } else if (text.contains("恢复原调")) {
            return sendControlAction(context, "OriginTone");
        } else if (text.contains("全屏") && (text.contains("退出") || text.contains("关闭"))) {
            return sendControlAction(context, "ExitFullscreen");
        } else if (text.contains("全屏")) {
            return sendControlAction(context, "Fullscreen");
        } else if ((text.contains("停止") || text.contains("返回") || text.contains("结束") || text.contains("退出")) && text.length() < 6
                && !text.contains("停止录音")) {
            return sendControlAction(context, "Return");
        } else if ((text.contains("上一页") || text.contains("前一页") || text.contains("前面一页"))) {
            return sendControlAction(context, "PrePage");
        } else if ((text.contains("下一页") || text.contains("后一页") || text.contains("后面一页"))) {
            return sendControlAction(context, "NextPage");
        } else if (text.contains("开始录音")) {
            return sendControlAction(context, "StartRec");
        } else if (text.contains("停止录音")) {
            return sendControlAction(context, "StopRec");
        } else if (text.contains("麦克风") && (text.contains("音量") || text.contains("声音") || text.contains("声"))) {
            return adjustMic(context, text);
        } else if ((text.contains("上一首") || text.contains("上一曲") || text.contains("上一个"))) {
            return sendControlAction(context, "ToPrevious");
        } else if ((text.contains("快进") || text.contains("快退") || text.contains("倒退") || text.contains("后退") || text.contains("前进") || text.contains("向前")) && (text.contains("分") || text.contains("秒") || text.contains("小时"))) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            return true;
        } else if (text.contains("第") && text.contains("首")) {
            String index = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(index)) {
                int number = BaseUtils.chineseToNumber(index);
                sendSelectBroadcast(context, number);
                return true;
            }
        } else if (text.contains("第") && text.contains("个")) {
            String index = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(index)) {
                int number = BaseUtils.chineseToNumber(index);
                sendSelectBroadcast(context, number);
                return true;
            }
        } else if ((text.contains("播放") && text.length() < 6) || text.contains("继续k歌") || (text.contains("继续唱") && text.length() < 6)) {
            return sendControlAction(context, "Play");
        } else if (text.contains("我的收藏") || text.contains("收藏的歌曲") || text.contains("我的歌单")
                || text.contains("我的最爱") || text.contains("收藏列表") || text.contains("收藏歌单")) {
            return sendControlAction(context, "MyFavorites");
        } else if (text.contains("收藏这首歌") || text.contains("收藏本首歌")) {
            return sendControlAction(context, "AddToFavorites");
        }

        // 处理搜索命令
        String order = KaraokeUtils.stripCommandWords(text);
        // Starts empty; it is filled either from the "的歌" form or by findSinger.
        String singer = "";
        // Nothing left after the command words are stripped means there is nothing to search, so
        // the phrase is not handled.
        if (TextUtils.isEmpty(order)) {
            return false;
        }

        // "xxx的歌" names a singer and no song
        String defaultSong;
        try {
            // For this form, 的歌 and a leading 唱 or 听 are removed to get the singer, and the song
            // stays empty. Otherwise the whole remainder is the fallback song name. An exception
            // also keeps the whole remainder as the fallback.
            if (order.endsWith("的歌")) {
                singer = WordsUtils.deleteEndWords(order, "的歌");
                singer = WordsUtils.deleteStartWords(singer, "唱");
                singer = WordsUtils.deleteStartWords(singer, "听");
                order = singer;
                defaultSong = "";
            } else {
                defaultSong = order;
            }
        } catch (Exception e) {
            e.printStackTrace();
            defaultSong = order;
        }

        // If removing 的歌 leaves nothing, the search is abandoned and false is returned.
        String songRaw = WordsUtils.deleteEndWords(order, "的歌");
        if (TextUtils.isEmpty(songRaw)) {
            return false;
        }
        // The singer is looked up in the text only when the "的歌" form did not supply one.
        if (TextUtils.isEmpty(singer)) {
            singer = findSinger(songRaw);
        }

        String songName;
        // With a singer, everything up to "singer的", and then up to the singer name, is cut away
        // to leave the title. Without one, the fallback song is sent unchanged.
        if (!TextUtils.isEmpty(singer)) {
            songName = WordsUtils.deleteSpecialWordAndBefore(songRaw, singer + "的");
            songName = WordsUtils.deleteSpecialWordAndBefore(songName, singer);
        } else {
            songName = defaultSong;
        }

        // Every search path that reaches here returns true.
        return sendSearchBroadcast(context, singer, songName);
    }

    /**
     * Uses mContext, not the context that parseCommand was given.
     */
    private String findSinger(String text) {
        return KaraokeUtils.findLongestSingerName(mContext, text);
    }
}
