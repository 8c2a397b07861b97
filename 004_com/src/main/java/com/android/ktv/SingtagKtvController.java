/*
 * Turns recognised Chinese voice phrases into commands for one karaoke app. parseCommand runs an
 * ordered chain of keyword tests, and the first test that matches wins. A match either launches
 * the app, goes home, speaks a reply, or broadcasts a JSON payload through sendControlCommand,
 * selectSongIndex or sendSearchCommand. Text that matches no command is reduced to a singer name
 * and a song name and sent as a search. Every launch, install check and broadcast targets the
 * current packageName, which setPackageName can replace, while the broadcast action stays fixed.
 */
package com.android.ktv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import org.json.JSONObject;

public class SingtagKtvController extends KtvController {
    private Context appContext;
    private String logTag = "SingtagKtv";
    /**
     * Used as the target of launches, broadcasts and install checks; setPackageName replaces it,
     * so later calls follow the new value.
     */
    private String packageName = "com.singtagbox.tvktv";
    /**
     * The action every broadcast is sent with; unlike packageName it has no setter.
     */
    private String controlAction = "com.singtagbox.tvktv.action.speech.control";

    public SingtagKtvController(Context context) {
        this.appContext = context;
    }

    /**
     * Only called when the text did not already name the singer through a trailing 的歌, to find a
     * singer inside the free-text keywords.
     */
    private String resolveSingerName(String text) {
        return KtvTextUtils.findSingerName(appContext, text);
    }

    @Override
    public boolean hasApp(String appPackageName) {
        return KtvTextUtils.isPackageInstalled(appContext, packageName);
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean needLaunchFirst() {
        return false;
    }

    @Override
    public void nextSong() {
        MyLog.i(logTag, "nextSong");
    }

    @Override
    public void open() {
        MyLog.d(logTag, "open karaoke");
        try {
            // getLaunchIntentForPackage returns null when the package has no launchable activity,
            // so addFlags then throws and the catch speaks an apology instead of failing the
            // caller.
            Intent open = appContext.getPackageManager()
                    .getLaunchIntentForPackage(packageName);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            appContext.startActivity(open);

        } catch (Exception e) {
            String buffer = "抱歉,该设备未添加语音K歌功能";
            WordsUtils.sendAudioTextToSynthesizerService(appContext, buffer);
            MyLog.d(logTag, "open music fail, no music app installed!");
        }
    }

    @Override
    public void setTargetPackage(String packageName) {
    }

    @Override
    public void setPackageName(String packName) {
        this.packageName = packName;
    }

    /**
     * Answers a download or install request by voice only; nothing is installed, and the spoken
     * reply depends on whether packageName is currently installed.
     */
    private void announceAppStatus() {
        if (KtvTextUtils.isPackageInstalled(appContext, packageName)) {
            String buffer = "亲，该设备已安装该K歌软件，不需要再次下载安装！";
            WordsUtils.sendAudioTextToSynthesizerService(appContext, buffer);
        } else {
            String buffer = "抱歉,该设备未找到语音版K歌软件";
            WordsUtils.sendAudioTextToSynthesizerService(appContext, buffer);
        }
    }

    @Override
    public void setCustomized(boolean enabled) {}

    /**
     * All three open entry points share parseCommand, so raw, singer and song text are classified
     * the same way.
     */
    @Override
    public boolean openByRawName(String voiceText) {
         return parseCommand(appContext, voiceText);
    }

    @Override
    public boolean openBySingerName(String voiceText) {
         return parseCommand(appContext, voiceText);
    }

    @Override
    public boolean openBySongName(String voiceText) {
        return parseCommand(appContext, voiceText);
    }

    @Override
    public void preSong() {
         MyLog.i(logTag, "preSong");
    }

    /**
     * Sends UpMic when the text contains 大 or 加 and DownMic for 小 or 减. Text with neither sends
     * nothing but still returns true, so a phrase like 麦克风声音 is treated as handled.
     */
    private boolean adjustMicVolumeByText(Context context, String text){
        if (TextUtils.isEmpty(text)){
            return true;
        }
        if (text.contains("大") || text.contains("加")) {
            sendControlCommand(context, "UpMic");
        }else if (text.contains("小") || text.contains("减")) {
            sendControlCommand(context, "DownMic");
        }
        return true;
    }

    /**
     * Null context or empty text returns false with no action. Each command branch returns true.
     * Only the two ordinal branches can fall out of the chain, and that happens when they find no
     * number, which sends the text on to search.
     */
    private boolean parseCommand(Context context, String voiceString) {
        if (!TextUtils.isEmpty(voiceString) && context != null) {

            if (voiceString.contains("唱哒") && (voiceString.contains("下载") || voiceString.contains("安装"))) {
                announceAppStatus();
                return true;
            } else if (KtvTextUtils.isKtvRequest(voiceString)) {
                open();
                return true;
            } else if (voiceString.contains("首页") && voiceString.length() < 6 || voiceString.contains("点歌界面") || voiceString.contains("点歌页面") || voiceString.contains("点歌台")) {
                open();
                return true;
            } else if ((voiceString.contains("退出") || voiceString.contains("结束") || voiceString.contains("关闭"))
                    && (voiceString.contains("应用") || voiceString.contains("软件") || voiceString.contains("k歌") || voiceString.contains("唱歌") || voiceString.contains("唱哒"))) {
                LaunchUtils.goHome(appContext);
                return true;
            } else if ((voiceString.contains("排行榜") || voiceString.contains("歌曲排行")) && !voiceString.contains("新歌")) {
                return sendControlCommand(appContext, "Leaderboard");
            } else if (voiceString.contains("热门歌曲") || voiceString.contains("热门榜") ||
                    voiceString.contains("热门歌") || voiceString.contains("最热歌") ||
                    voiceString.contains("常唱歌") || voiceString.contains("常点歌") ||
                    voiceString.contains("常唱榜") || voiceString.contains("常点榜") ||
                    voiceString.contains("热门点唱") || voiceString.contains("热门点歌") ||
                    voiceString.contains("最热榜")) {
                return sendControlCommand(appContext, "Popular");
            } else if (voiceString.contains("新歌速递") || voiceString.contains("新歌榜") ||
                    voiceString.contains("最新发布") || voiceString.contains("最近新歌") ||
                    voiceString.contains("新歌排名") || voiceString.contains("新歌排行") ||
                    voiceString.contains("新歌飙升") || voiceString.contains("最新歌")) {
                return sendControlCommand(appContext, "Latest");
            }else if (voiceString.contains("下一首") || voiceString.contains("切歌") || voiceString.contains("不要这首歌") || voiceString.contains("换一首") || voiceString.contains("跳过这首歌") || voiceString.contains("不唱这首歌") || voiceString.contains("下一曲")||voiceString.contains("下一个")) {
                return sendControlCommand(appContext, "ToNext");
            } else if (voiceString.contains("暂停") || voiceString.contains("停止播放") || voiceString.contains("停止k歌") || (voiceString.contains("停止唱") && voiceString.length() < 6)) {
                return sendControlCommand(appContext, "Pause");
            } else if ((voiceString.contains("重唱") || voiceString.contains("重听") || voiceString.contains("重新播放") || voiceString.contains("重新唱") ||voiceString.contains("重新来") || voiceString.contains("重来一遍") || voiceString.contains("再唱一") || voiceString.contains("再来一") || voiceString.contains("重来一") || voiceString.contains("再听一")) && !voiceString.contains("我想唱") && !voiceString.contains("我要唱") && voiceString.length() < 8) {
                return sendControlCommand(appContext, "Replay");
            } else if (voiceString.contains("原唱") || voiceString.contains("原音") || voiceString.contains("原声")) {
                // 只有明确关闭/取消原唱时切到伴奏轨
                String trackType = "Track";
                // Because 开 is tested before 关, both 打开原唱 and a bare 原唱 give OriginTrack, while
                // 关闭原唱 and 取消原唱 keep Track.
                if (voiceString.contains("开") || voiceString.contains("启用") || voiceString.contains("开启")) {
                    trackType = "OriginTrack";
                } else if (!voiceString.contains("关") && !voiceString.contains("消")) {
                    trackType = "OriginTrack";
                }
                return sendControlCommand(appContext, trackType);
            } else if (voiceString.contains("伴唱") || voiceString.contains("伴奏") || voiceString.contains("伴音")) {
                // 只有明确关闭伴奏时切到原唱轨
                String trackType = "Track";
                // For example, 关闭伴奏 sends OriginTrack, while 伴奏, 开启伴奏 and 打开伴奏 all send Track.
                if (!voiceString.contains("开") && !voiceString.contains("启用") && !voiceString.contains("开启") && voiceString.contains("关")) {
                    trackType = "OriginTrack";
                }
                return sendControlCommand(appContext, trackType);
            } else if (voiceString.contains("升一个音调")) {
                return sendControlCommand(appContext, "UpTone");
            } else if (voiceString.contains("降一个音调")) {
                return sendControlCommand(appContext, "DownTone");
            } else if (voiceString.contains("恢复原调")) {
                return sendControlCommand(appContext, "OriginTone");
            }else if (voiceString.contains("全屏") && (voiceString.contains("退出") || voiceString.contains("关闭"))){
                return sendControlCommand(appContext, "ExitFullscreen");
            }else if (voiceString.contains("全屏")){
                return sendControlCommand(appContext, "Fullscreen");
            }else if ((voiceString.contains("停止") || voiceString.contains("返回") || voiceString.contains("结束") || voiceString.contains("退出")) && (voiceString.length() < 6) && !voiceString.contains("停止录音")) {
                return sendControlCommand(appContext, "Return");
            } else if (voiceString.contains("上一页") || voiceString.contains("前一页") || voiceString.contains("前面一页")) {
                return sendControlCommand(appContext, "PrePage");
            } else if (voiceString.contains("下一页") || voiceString.contains("后一页") || voiceString.contains("后面一页")) {
                return sendControlCommand(appContext, "NextPage");
            } else if (voiceString.contains("开始录音")) {
                return sendControlCommand(appContext, "StartRec");
            } else if (voiceString.contains("停止录音")) {
                return sendControlCommand(appContext, "StopRec");
            }else if (voiceString.contains("麦克风") && (voiceString.contains("音量") || voiceString.contains("声音") || voiceString.contains("声") )){
                return adjustMicVolumeByText(appContext, voiceString);
            }else if (voiceString.contains("上一首") || voiceString.contains("上一曲") || voiceString.contains("上一个")) {
                return sendControlCommand(appContext, "ToPrevious");
            } else if ((voiceString.contains("快进")||voiceString.contains("快退")||voiceString.contains("倒退")||voiceString.contains("后退")||voiceString.contains("前进")||voiceString.contains("向前")) &&
                    (voiceString.contains("分") || voiceString.contains("秒")|| voiceString.contains("小时"))) {
                // Timed seeking is not offered for this app, so a refusal is spoken and true stops
                // any further handling.
                WordsUtils.sendAudioTextToSynthesizerService(appContext, "抱歉,当前页面不支持");
                return true;
            }else if (voiceString.contains("第") && voiceString.contains("首")){
                // An ordinal such as 第三首 is turned into an index and sent as a select command;
                // when no number string is found, control leaves the chain and the text is
                // searched instead.
                String number = BaseUtils.getChineseNumberString(voiceString);
                if (!TextUtils.isEmpty(number)){
                    int index = BaseUtils.chineseToNumber(number);
                    return selectSongIndex(appContext, index);
                }
            }else if (voiceString.contains("第") && voiceString.contains("个")){
                String number = BaseUtils.getChineseNumberString(voiceString);
                if (!TextUtils.isEmpty(number)){
                    int index = BaseUtils.chineseToNumber(number);
                    return selectSongIndex(appContext, index);
                }
            }else if ((voiceString.contains("播放") && voiceString.length() < 6) || voiceString.contains("继续k歌") || voiceString.contains("继续唱") && voiceString.length() < 6) {
                return sendControlCommand(appContext, "Play");
            } else if (voiceString.contains("我的收藏") || voiceString.contains("收藏的歌曲") || voiceString.contains("我的歌单") || voiceString.contains("我的最爱") || voiceString.contains("收藏列表") || voiceString.contains("收藏歌单")) {
                return sendControlCommand(appContext, "MyFavorites");
            } else if (voiceString.contains("收藏这首歌") || voiceString.contains("收藏本首歌")) {
                return sendControlCommand(appContext, "AddToFavorites");
            }

            // 其余情况按歌手/歌名搜索
            String songTitle = KtvTextUtils.stripCommandWords(voiceString);
            // An empty remainder leaves nothing to search for, so the phrase is reported as
            // unhandled.
            if (TextUtils.isEmpty(songTitle)) {
                return false;
            }
            String singerName = "";
            String keywords = songTitle;
            try {
                // A trailing 的歌 marks a singer-only request. The trimmed text, with a leading 唱 or
                // 听 dropped, becomes both singerName and keywords, and songTitle is cleared so the
                // search carries no song name.
                if (songTitle.endsWith("的歌")){
                    singerName = WordsUtils.deleteEndWords(songTitle, "的歌");
                    singerName = WordsUtils.deleteStartWords(singerName, "唱");
                    singerName = WordsUtils.deleteStartWords(singerName, "听");
                    keywords = singerName;
                    songTitle = "";
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Repeats the suffix trim so that keywords is trimmed even if the block above threw
            // before assigning it.
            keywords = WordsUtils.deleteEndWords(keywords, "的歌");
            if (TextUtils.isEmpty(keywords)) {
                return false;
            }
            if (TextUtils.isEmpty(singerName)) {
                // Runs only when 的歌 did not already give a singer; an empty result leaves songName
                // equal to songTitle below.
                singerName = resolveSingerName(keywords);
            }

            String songName = songTitle;
            if (!TextUtils.isEmpty(singerName)) {
                 // The longer singer+的 form is passed first, then the bare singer name, so
                 // songName is cut down from the keywords around the singer.
                 songName = WordsUtils.deleteSpecialWordAndBefore(keywords, singerName+"的");
                 songName = WordsUtils.deleteSpecialWordAndBefore(songName, singerName);
            }

             return sendSearchCommand(appContext, singerName, songName);
        }
        return false;
    }

    @Override
    public long getLaunchDelay() {
        return 0;
    }

    /**
     * Broadcasts a JSON string under the extra text, with common set to control and action set to
     * the command, limited by setPackage to packageName. Failures are only printed, and true is
     * returned either way, so a matched phrase always counts as handled.
     */
    private boolean sendControlCommand(Context context, String command) {
        try {
            MyLog.d(logTag, "control action:"+ command);
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction(controlAction);
            JSONObject object = new JSONObject();
            object.put("common","control");
            object.put("action",command);
            Bundle bundle = new Bundle();
            bundle.putString("text",object.toString());
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean openHomePage(String packageName) {
        return false;
    }

    /**
     * Sends common set to search with singerName and songName, either of which may be empty; like
     * the other senders it returns true even when sending throws.
     */
    private boolean sendSearchCommand(Context context, String SingerName, String SongName) {
        try {
            MyLog.d(logTag, "search singer:"+ SingerName + ", song:"+SongName);
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction(controlAction);
            JSONObject object = new JSONObject();
            object.put("common","search");
            object.put("singerName",SingerName);
            object.put("songName",SongName);
            Bundle bundle = new Bundle();
            bundle.putString("text",object.toString());
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
    /**
     * The index is sent as a decimal string under number, for example 3 becomes "3"; the result is
     * true even when sending throws.
     */
    private boolean selectSongIndex(Context context, int number) {
        try {
            MyLog.d(logTag, "select song index:"+ number);
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction(controlAction);
            JSONObject object = new JSONObject();
            object.put("common","select");
            object.put("number",String.valueOf(number));
            Bundle bundle = new Bundle();
            bundle.putString("text",object.toString());
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
