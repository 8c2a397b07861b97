/*
 * Turns a recognized voice query into commands for an external karaoke app. handleText passes the
 * text to processCommand, which tests keyword rules in a fixed order and acts on the first one
 * that matches. Most rules send a broadcast built by sendControlBroadcast, carrying JSON under the
 * "text" extra with a "common" kind and an "action" name; song selection and search use sibling
 * builders with their own JSON fields. A few rules instead launch the app, return home or speak a
 * reply through the synthesizer service. Text that no rule claims is cleaned and sent as a
 * singer/song search.
 */
package app.karaoke2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import org.json.JSONObject;

public class KaraokeVoiceHandler extends CommandHandler {

    private String logTag = "SingtagKtv";
    /**
     * Target of every broadcast, of the launch in openMusicApp and of the install check;
     * setPackageName replaces it.
     */
    private String packageName = "com.singtagbox.tvktv";
    /**
     * One action string is shared by the control, search and select broadcasts; the receiver tells
     * them apart by the "common" field of the JSON payload.
     */
    private String actionName = "com.singtagbox.tvktv.action.speech.control";
    
    /**
     * Used for speech output, the install check, the singer lookup and the app launch; handleText
     * also passes it into processCommand.
     */
    private Context context;

    public KaraokeVoiceHandler(Context context) {
        this.context = context;
    }

    /**
     * Answers a download/install request by speech only; it reports whether packageName is present
     * and never starts an install.
     */
    private void announceInstalledStatus() {
        final String installedMessage = "亲，该设备已安装该K歌软件，不需要再次下载安装！";
        final String notFoundMessage = "抱歉,该设备未找到语音版K歌软件";
        
        if (MusicUtils.isPackageInstalled(context, packageName)) {
            WordsUtils.sendAudioTextToSynthesizerService(context, installedMessage);
        } else {
            WordsUtils.sendAudioTextToSynthesizerService(context, notFoundMessage);
        }
    }

    /**
     * Returns true even when building or sending the intent throws, so callers that return its
     * result report the query as handled either way. For command "Pause" the payload is
     * {"common":"control","action":"Pause"}.
     */
    private boolean sendControlBroadcast(Context context, String command) {
        try {
            MyLog.d(logTag, "control action:" + command);
            Intent controlIntent = new Intent();
            controlIntent.setPackage(packageName);
            controlIntent.setAction(actionName);
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("common", "control");
            jSONObject.put("action", command);
            Bundle bundle = new Bundle();
            bundle.putString("text", jSONObject.toString());
            controlIntent.putExtras(bundle);
            controlIntent.addFlags(272629760);
            context.sendBroadcast(controlIntent);
        } catch (Exception err) {
            err.printStackTrace();
        }
        return true;
    }

    /**
     * Sends {"common":"search","singerName":...,"songName":...}; either name may be empty, as when
     * a query names only a singer.
     */
    private boolean sendSearchBroadcast(Context context, String singerName, String songName) {
        try {
            MyLog.d(logTag, "search singer:" + singerName + ", song:" + songName);
            Intent searchIntent = new Intent();
            searchIntent.setPackage(packageName);
            searchIntent.setAction(actionName);
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("common", "search");
            jSONObject.put("singerName", singerName);
            jSONObject.put("songName", songName);
            Bundle bundle = new Bundle();
            bundle.putString("text", jSONObject.toString());
            searchIntent.putExtras(bundle);
            searchIntent.addFlags(272629760);
            context.sendBroadcast(searchIntent);
        } catch (Exception err) {
            err.printStackTrace();
        }
        return true;
    }

    /**
     * The index is sent as a string under "number", exactly as parsed from the spoken ordinal,
     * with no range check here.
     */
    private boolean sendSelectBroadcast(Context context, int index) {
        try {
            MyLog.d(logTag, "select song index:" + index);
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction(actionName);
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("common", "select");
            jSONObject.put("number", String.valueOf(index));
            Bundle bundle = new Bundle();
            bundle.putString("text", jSONObject.toString());
            intent.putExtras(bundle);
            intent.addFlags(272629760);
            context.sendBroadcast(intent);
        } catch (Exception err) {
            err.printStackTrace();
        }
        return true;
    }

    /**
     * 大 or 加 raises and 小 or 减 lowers; raising is tested first, so a query holding both raises.
     * With neither, nothing is sent but true is still returned, so the query counts as handled.
     */
    private boolean adjustMicVolume(Context context, String query) {
        if (TextUtils.isEmpty(query)) {
            return true;
        }
        boolean isMicUp = query.contains("大") || query.contains("加");
        boolean isMicDown = query.contains("小") || query.contains("减");
        
        if (isMicUp) {
            sendControlBroadcast(context, "UpMic");
        } else if (isMicDown) {
            sendControlBroadcast(context, "DownMic");
        }
        return true;
    }

    /**
     * The first matching rule returns, so rule order settles overlaps. 退出全屏 would also fit the
     * short 退出 rule for Return, but the fullscreen check comes first and sends ExitFullscreen.
     * 停止录音 matches none of the pause phrases and is excluded from Return, so it reaches StopRec.
     * Returns false only for empty input, a null context, or when nothing usable is left for a
     * search.
     */
    private boolean processCommand(Context context, String query) {
        if (TextUtils.isEmpty(query) || context == null) {
            return false;
        }

        if (query.contains("唱哒") && (query.contains("下载") || query.contains("安装"))) {
            announceInstalledStatus();
            return true;
        }

        if (MusicUtils.isMusicRequest(query)) {
            openMusicApp();
            return true;
        }

        // The length limit keeps 首页 from firing when it sits inside a longer sentence.
        if ((query.contains("首页") && query.length() < 6) || query.contains("点歌界面") || query.contains("点歌页面") || query.contains("点歌台")) {
            openMusicApp();
            return true;
        }

        // Leaving needs both a stop verb and a word naming the app; shorter stop phrases fall
        // through to the Pause and Return rules below.
        if ((query.contains("退出") || query.contains("结束") || query.contains("关闭")) && (query.contains("应用") || query.contains("软件") || query.contains("k歌") || query.contains("唱歌") || query.contains("唱哒"))) {
            MusicUtils.goHome(context);
            return true;
        }

        // Queries that mention 新歌 are left for the Latest rule.
        if ((query.contains("排行榜") || query.contains("歌曲排行")) && !query.contains("新歌")) {
            return sendControlBroadcast(context, "Leaderboard");
        }

        if (query.contains("热门歌曲") || query.contains("热门榜") || query.contains("热门歌") || query.contains("最热歌") || query.contains("常唱歌") || query.contains("常点歌") || query.contains("常唱榜") || query.contains("常点榜") || query.contains("热门点唱") || query.contains("热门点歌") || query.contains("最热榜")) {
            return sendControlBroadcast(context, "Popular");
        }

        if (query.contains("新歌速递") || query.contains("新歌榜") || query.contains("最新发布") || query.contains("最近新歌") || query.contains("新歌排名") || query.contains("新歌排行") || query.contains("新歌飙升") || query.contains("最新歌")) {
            return sendControlBroadcast(context, "Latest");
        }

        if (query.contains("下一首") || query.contains("切歌") || query.contains("不要这首歌") || query.contains("换一首") || query.contains("跳过这首歌") || query.contains("不唱这首歌") || query.contains("下一曲") || query.contains("下一个")) {
            return sendControlBroadcast(context, "ToNext");
        }

        if (query.contains("暂停") || query.contains("停止播放") || query.contains("停止k歌") || (query.contains("停止唱") && query.length() < 6)) {
            return sendControlBroadcast(context, "Pause");
        }

        // Only short replay phrases qualify: under 8 characters and not a "want to sing" request.
        // A phrase like 我想唱 followed by a title therefore reaches the search instead.
        if ((query.contains("重唱") || query.contains("重听") || query.contains("重新播放") || query.contains("重新唱") || query.contains("重新来") || query.contains("重来一遍") || query.contains("再唱一") || query.contains("再来一") || query.contains("重来一") || query.contains("再听一")) && !query.contains("我想唱") && !query.contains("我要唱") && query.length() < 8) {
            return sendControlBroadcast(context, "Replay");
        }

        // 开 is tested before 关, so a query holding both turns the original track on; with neither,
        // OriginTrack is the default. The accompaniment rule below mirrors this with the two
        // commands swapped.
        if (query.contains("原唱") || query.contains("原音") || query.contains("原声")) {
            String command;
            if (query.contains("开") || query.contains("启用") || query.contains("开启")) {
                command = "OriginTrack";
            } else if (query.contains("关") || query.contains("消")) {
                command = "Track";
            } else {
                command = "OriginTrack";
            }
            return sendControlBroadcast(context, command);
        }

        if (query.contains("伴唱") || query.contains("伴奏") || query.contains("伴音")) {
            String command;
            if (query.contains("开") || query.contains("启用") || query.contains("开启")) {
                command = "Track";
            } else if (query.contains("关") || query.contains("消")) {
                command = "OriginTrack";
            } else {
                command = "Track";
            }
            return sendControlBroadcast(context, command);
        }

        if (query.contains("升一个音调")) {
            return sendControlBroadcast(context, "UpTone");
        }

        if (query.contains("降一个音调")) {
            return sendControlBroadcast(context, "DownTone");
        }

        if (query.contains("恢复原调")) {
            return sendControlBroadcast(context, "OriginTone");
        }

        // This must stay above the plain 全屏 rule and the short 退出 Return rule, which would
        // otherwise claim the same text.
        if (query.contains("全屏") && (query.contains("退出") || query.contains("关闭"))) {
            return sendControlBroadcast(context, "ExitFullscreen");
        }

        if (query.contains("全屏")) {
            return sendControlBroadcast(context, "Fullscreen");
        }

        // The under-6-character limit restricts this to bare commands such as 返回; longer sentences
        // go on to later rules or to the search.
        if ((query.contains("停止") || query.contains("返回") || query.contains("结束") || query.contains("退出")) && !query.contains("停止录音") && query.length() < 6) {
            return sendControlBroadcast(context, "Return");
        }

        if (query.contains("上一页") || query.contains("前一页") || query.contains("前面一页")) {
            return sendControlBroadcast(context, "PrePage");
        }

        if (query.contains("下一页") || query.contains("后一页") || query.contains("后面一页")) {
            return sendControlBroadcast(context, "NextPage");
        }

        if (query.contains("开始录音")) {
            return sendControlBroadcast(context, "StartRec");
        }

        if (query.contains("停止录音")) {
            return sendControlBroadcast(context, "StopRec");
        }

        // Reached only when 麦克风 appears together with a volume word; adjustMicVolume picks the
        // direction.
        if (query.contains("麦克风") && (query.contains("音量") || query.contains("声音") || query.contains("声"))) {
            return adjustMicVolume(context, query);
        }

        if (query.contains("上一首") || query.contains("上一曲") || query.contains("上一个")) {
            return sendControlBroadcast(context, "ToPrevious");
        }

        // Seeking by time is not supported
        if ((query.contains("快进") || query.contains("快退") || query.contains("倒退") || query.contains("后退") || query.contains("前进") || query.contains("向前")) && (query.contains("分") || query.contains("秒") || query.contains("小时"))) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            return true;
        }

        // If 第 and 首 appear but no ordinal is found, the else-if chain below is skipped entirely.
        // The query then falls through to the search, even if it also contains 播放 or a favorites
        // phrase.
        if (query.contains("第") && query.contains("首")) {
            String chineseNumber = BaseUtils.getChineseNumberString(query);
            if (!TextUtils.isEmpty(chineseNumber)) {
                int index = BaseUtils.chineseToNumber(chineseNumber);
                sendSelectBroadcast(context, index);
                return true;
            }
        } else if (query.contains("第") && query.contains("个")) {
            String chineseNumber = BaseUtils.getChineseNumberString(query);
            if (!TextUtils.isEmpty(chineseNumber)) {
                int index = BaseUtils.chineseToNumber(chineseNumber);
                sendSelectBroadcast(context, index);
                return true;
            }
        } else if ((query.contains("播放") && query.length() < 6) || query.contains("继续k歌") || (query.contains("继续唱") && query.length() < 6)) {
            return sendControlBroadcast(context, "Play");
        } else if (query.contains("我的收藏") || query.contains("收藏的歌曲") || query.contains("我的歌单") || query.contains("我的最爱") || query.contains("收藏列表") || query.contains("收藏歌单")) {
            return sendControlBroadcast(context, "MyFavorites");
        } else if (query.contains("收藏这首歌") || query.contains("收藏本首歌")) {
            return sendControlBroadcast(context, "AddToFavorites");
        }

        // Whatever survives MusicUtils.cleanQuery is treated as a singer and/or song; an empty
        // result leaves nothing to search.
        String cleanQuery = MusicUtils.cleanQuery(query);
        if (TextUtils.isEmpty(cleanQuery)) {
            return false;
        }

        String singerName = "";
        String songName;

        // For a query ending in 的歌, the singer is taken from cleanQuery after the 的歌 suffix and a
        // leading 唱 or 听 are handled by the WordsUtils calls. cleanQuery is then replaced by that
        // singer, so later steps work on the singer alone. If any of these calls throws, the whole
        // cleaned query is searched as a song title.
        try {
            // "...的歌" names a singer rather than a song
            if (cleanQuery.endsWith("的歌")) {
                singerName = WordsUtils.deleteEndWords(cleanQuery, "的歌");
                singerName = WordsUtils.deleteStartWords(singerName, "唱");
                singerName = WordsUtils.deleteStartWords(singerName, "听");
                cleanQuery = singerName;
                songName = "";
            } else {
                songName = cleanQuery;
            }
        } catch (Exception err) {
            err.printStackTrace();
            songName = cleanQuery;
        }

        // Computed from cleanQuery again, so in the 的歌 case this holds the singer text, not a
        // title.
        String finalSongName = WordsUtils.deleteEndWords(cleanQuery, "的歌");
        if (TextUtils.isEmpty(finalSongName)) {
            return false;
        }

        // A singer is looked up from the title through MusicUtils.getSingerName only when the
        // query itself gave none.
        if (TextUtils.isEmpty(singerName)) {
            singerName = findSingerName(finalSongName);
        }

        // songName becomes finalSongName after two deleteSpecialWordAndBefore calls, first with
        // singer plus 的 and then with the bare singer name. This replaces the songName chosen
        // above, including the empty one from the 的歌 case.
        if (!TextUtils.isEmpty(singerName)) {
            String withSingerSong = WordsUtils.deleteSpecialWordAndBefore(finalSongName, singerName + "的");
            songName = WordsUtils.deleteSpecialWordAndBefore(withSingerSong, singerName);
        }

        return sendSearchBroadcast(context, singerName, songName);
    }

    private String findSingerName(String songName) {
        return MusicUtils.getSingerName(context, songName);
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean handleText(String text) {
        // All incoming text goes through processCommand with the stored context; the boolean
        // result tells whether the query was handled.
        return processCommand(context, text);
    }

    @Override
    public void openMusicApp() {
        MyLog.d(logTag, "open music");
        try {
            // getLaunchIntentForPackage returns null when the package has no launch entry.
            // addFlags then throws, and the catch speaks the not-available message instead of
            // crashing.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            launchIntent.addFlags(272629760);
            context.startActivity(launchIntent);
        } catch (Exception err) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未添加语音K歌功能");
            MyLog.d(logTag, "open music fail, no music app installed!");
        }
    }

    @Override
    public void setAction(String action) {
    }

    @Override
    public void setTargetPackage(String targetPackage) {
        // No op
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
