/*
 * Turns recognized voice text into broadcasts aimed at a single karaoke package. handleText passes
 * the text to handleVoiceCommand, which tests keyword rules in a fixed order, stops at the first
 * match and calls one of the send*Broadcast helpers. Each helper wraps a JSON array of
 * clientContext/params objects as the voiceResult string extra of an intent carrying
 * voiceResultAction. Text that matches no rule is treated as a song or singer search. packageName
 * can be replaced through setSource, and it is shared by every broadcast, the install check and
 * openApp, so changing it redirects all of them.
 */
package app.karaoke;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import app.karaoke2.MusicUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles voice commands for the karaoke app and forwards them to it as broadcasts.
 */
public class KaraokeVoiceController extends VoiceAppHandler {

    /**
     * Tag for every MyLog.d call in this class.
     */
    private String logTag = "MakenKtv";
    /**
     * Target of every broadcast, install check and launch; setSource overwrites it, so it is not
     * constant.
     */
    private String packageName = "com.yc.tvwn";
    /**
     * Intent action shared by all five broadcast builders; requests differ only by the
     * clientContext and params inside the JSON.
     */
    private String voiceResultAction = "com.yctv.ACTION_VOICE_RESULT";
    /**
     * Used for install checks, speech output and most broadcasts, and kept for the controller's
     * lifetime.
     */
    private Context context;

    public KaraokeVoiceController(Context context) {
        this.context = context;
    }

    /**
     * Answers a download or install request by speaking one of two fixed messages, chosen by
     * whether packageName is installed right now; nothing is downloaded.
     */
    private void announceInstallStatus() {
        if (KaraokeUtils.isPackageInstalled(context, packageName)) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装该K歌软件，不需要再次下载安装！");
        } else {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未找到语音版K歌软件");
        }
    }

    /**
     * Sends a MUSIC_CONTROL request whose params is the action string, such as "9" or
     * "Leaderboard", as a one-element JSON array. Returns true once sendBroadcast returns and
     * false if building or sending throws, so callers can hand the result straight back as handled
     * or not.
     */
    private boolean sendControlBroadcast(Context ctx, String action) {
        try {
            MyLog.d(logTag, "control action:" + action);
            Intent intent = new Intent();
            intent.setPackage(packageName);
            JSONArray jSONArray = new JSONArray();
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("extra", "保留");
            jSONObject.put("clientContext", "MUSIC_CONTROL");
            jSONObject.put("params", action);
            jSONArray.put(jSONObject);
            intent.setAction(voiceResultAction);
            Bundle bundle = new Bundle();
            bundle.putString("voiceResult", jSONArray.toString());
            intent.putExtras(bundle);
            // Same flag value as in every other broadcast builder here; keep them in step when
            // changing one.
            intent.addFlags(268435488);
            ctx.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends a two-element array: MUSIC_SEARCH with the song name, then ACTOR_SEARCH with the
     * singer. Either params may be an empty string, as when only a singer was named.
     */
    private boolean sendSearchBroadcast(Context ctx, String singerName, String songName) {
        try {
            MyLog.d(logTag, "search singer:" + singerName + ", song:" + songName);
            Intent intent = new Intent();
            intent.setPackage(packageName);
            JSONArray jSONArray = new JSONArray();
            JSONObject musicJson = new JSONObject();
            musicJson.put("extra", "保留字段");
            musicJson.put("clientContext", "MUSIC_SEARCH");
            musicJson.put("params", songName);
            jSONArray.put(musicJson);
            JSONObject singerJson = new JSONObject();
            singerJson.put("extra", "保留字段");
            singerJson.put("clientContext", "ACTOR_SEARCH");
            singerJson.put("params", singerName);
            jSONArray.put(singerJson);
            intent.setAction(voiceResultAction);
            Bundle bundle = new Bundle();
            bundle.putString("voiceResult", jSONArray.toString());
            intent.putExtras(bundle);
            intent.addFlags(268435488);
            ctx.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Asks the app for the item at index in the current list, with mustNext sent as topPlay; every
     * caller passes true. index is whatever chineseToNumber returned and is not range-checked
     * here.
     */
    private boolean sendSelectSongBroadcast(Context ctx, int index, boolean mustNext) {
        try {
            MyLog.d(logTag, "select song index:" + index);
            Intent intent = new Intent();
            intent.setPackage(packageName);
            JSONArray jSONArray = new JSONArray();
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("extra", "保留");
            jSONObject.put("clientContext", "MEDIA_SEASONS");
            JSONObject paramsJson = new JSONObject();
            paramsJson.put("position", index);
            paramsJson.put("topPlay", mustNext);
            jSONObject.put("params", paramsJson);
            jSONArray.put(jSONObject);
            intent.setAction(voiceResultAction);
            Bundle bundle = new Bundle();
            bundle.putString("voiceResult", jSONArray.toString());
            intent.putExtras(bundle);
            intent.addFlags(268435488);
            ctx.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Always returns true, so a mic phrase counts as handled even when no direction word is found
     * and nothing is sent. Raising words are tested first, so a text holding both 大 and 小 raises
     * the volume.
     */
    private boolean handleMicVolume(Context ctx, String text) {
        if (TextUtils.isEmpty(text)) {
            return true;
        }
        if (text.contains("大") || text.contains("加")) {
            sendControlBroadcast(ctx, "UpMic");
        } else if (text.contains("小") || text.contains("减")) {
            sendControlBroadcast(ctx, "DownMic");
        }
        return true;
    }

    /**
     * Rules run top to bottom and the first match ends the method, so their order settles
     * overlaps. Leaderboard skips texts with 新歌 so that they reach Latest, and mini screen is
     * tested before fullscreen. Returns false only for empty text, a null ctx, a failed broadcast,
     * or a search with nothing left after stripping.
     */
    private boolean handleVoiceCommand(Context ctx, String text) {
        if (TextUtils.isEmpty(text) || ctx == null) {
            return false;
        }
        
        // Installation request
        if (text.contains("k歌") && (text.contains("下载") || text.contains("安装"))) {
            announceInstallStatus();
            return true;
        }
        
        // Request to open the karaoke app
        if (KaraokeUtils.isKaraokeRequest(text)) {
            openApp();
            return true;
        }
        
        // Home page
        if (text.contains("首页") && text.length() < (4 + 2)) {
            sendPageChangeBroadcast(context, "0001");
            return true;
        }
        
        // Song request page
        if (text.contains("点歌界面") || text.contains("点歌页面") || text.contains("点歌台")) {
            sendPageChangeBroadcast(context, "0003");
            return true;
        }
        
        // Exit karaoke app
        if ((text.contains("退出") || text.contains("结束") || text.contains("关闭"))
                && (text.contains("应用") || text.contains("软件") || text.contains("k歌") || text.contains("唱歌"))) {
            // Exit goes home through MusicUtils instead of sending a broadcast to the app.
            MusicUtils.goHome(context);
            return true;
        }
        
        // Leaderboard
        if ((text.contains("排行榜") || text.contains("歌曲排行")) && !text.contains("新歌")) {
            // From here on, most rules return the broadcast's success, while install, open and
            // exit always return true.
            return sendControlBroadcast(context, "Leaderboard");
        }
        
        // Popular songs
        if (text.contains("热门歌曲") || text.contains("热门榜") || text.contains("热门歌") || text.contains("最热歌")
                || text.contains("常唱歌") || text.contains("常点歌") || text.contains("常唱榜") || text.contains("常点榜")
                || text.contains("热门点唱") || text.contains("热门点歌") || text.contains("最热榜")) {
            return sendControlBroadcast(context, "Popular");
        }
        
        // Latest songs
        if (text.contains("新歌速递") || text.contains("新歌榜") || text.contains("最新发布")
                || text.contains("最近新歌") || text.contains("新歌排名") || text.contains("新歌排行")
                || text.contains("新歌飙升") || text.contains("最新歌")) {
            return sendControlBroadcast(context, "Latest");
        }
        
        // Next song
        if (text.contains("下一首") || text.contains("切歌") || text.contains("不要这首歌")
                || text.contains("换一首") || text.contains("跳过这首歌") || text.contains("不唱这首歌")
                || text.contains("下一曲") || text.contains("下一个")) {
            return sendControlBroadcast(context, "9");
        }
        
        // Pause
        if (text.contains("暂停") || text.contains("停止播放") || text.contains("停止k歌")
                || (text.contains("停止唱") && text.length() < (4 + 2))) {
            return sendControlBroadcast(context, "8");
        }
        
        // Repeat
        if (!(text.contains("我想唱") || text.contains("我要唱") || text.length() >= (4 + 4))
                && (text.contains("重唱") || text.contains("重听") || text.contains("重新播放")
                        || text.contains("重新唱") || text.contains("重新来") || text.contains("重来一遍")
                        || text.contains("再唱一") || text.contains("再来一") || text.contains("重来一")
                        || text.contains("再听一"))) {
            return sendControlBroadcast(context, "4");
        }
        
        // Original vocal
        if (text.contains("原唱") || text.contains("原音") || text.contains("原声")) {
            // Only a text naming 原唱, 伴唱 and 切换 together gets action 16. A text naming both 原唱 and
            // 伴唱 without 切换 still stays in this branch and never reaches the accompaniment rule.
            if (text.contains("原唱") && text.contains("伴唱") && text.contains("切换")) {
                return sendControlBroadcast(context, "16");
            }
            // Sends 6 when 关 or 消 appears without 开 or 启用, otherwise 5. For example, 关闭原唱 gives 6,
            // while 打开原唱 and a plain 原唱 give 5.
            int i = (!text.contains("开") && !text.contains("启用") && !text.contains("开启") && (text.contains("关") || text.contains("消"))) ? 6 : 5;
            return sendControlBroadcast(context, "" + i);
        }
        
        // Accompaniment
        if (text.contains("伴唱") || text.contains("伴奏") || text.contains("伴音")) {
            // Uses the same codes as the original vocal check in reverse: 关 or 消 without 开 sends 5,
            // otherwise 6.
            int i = (!text.contains("开") && !text.contains("启用") && !text.contains("开启") && (text.contains("关") || text.contains("消"))) ? 5 : 6;
            return sendControlBroadcast(context, "" + i);
        }
        
        // Mini screen
        if (text.contains("屏幕缩小") || (text.contains("全屏") && (text.contains("退出") || text.contains("结束") || text.contains("关闭")))) {
            return sendControlBroadcast(context, "17");
        }
        
        // Fullscreen
        if (text.contains("全屏") || text.contains("屏幕放大")) {
            // Fullscreen is a PAGE_CHANGE to 0002, not a MUSIC_CONTROL action.
            return sendPageChangeBroadcast(context, "0002");
        }
        
        // Turn page up
        if (text.contains("上页") || text.contains("上一页") || text.contains("前一页") || text.contains("前面一页")) {
            // Relative turn: page is -1 or 1 with seasons false, while absolute page numbers
            // further down use seasons true.
            return sendTurnPageBroadcast(context, -1, false);
        }
        
        // Turn page down
        if (text.contains("下页") || text.contains("下一页") || text.contains("后一页") || text.contains("后面一页")) {
            return sendTurnPageBroadcast(context, 1, false);
        }
        
        // Close the page
        if (text.contains("关闭页面")) {
            return sendControlBroadcast(context, "close_page");
        }
        
        // Single song loop
        if (text.contains("单曲循环")) {
            return sendControlBroadcast(context, "1");
        }
        
        // Sequential play
        if (text.contains("顺序播放")) {
            return sendControlBroadcast(context, "2");
        }
        
        // Playlist loop
        if (text.contains("列表循环")) {
            return sendControlBroadcast(context, "13");
        }
        
        // Start recording
        if (text.contains("开始录音") || text.equals("录音")) {
            return sendControlBroadcast(context, "11");
        }
        
        // Stop recording
        if (text.contains("停止录音") || text.contains("结束录音")) {
            return sendControlBroadcast(context, "12");
        }
        
        // Microphone volume
        if (text.contains("麦克风") && (text.contains("音量") || text.contains("声音") || text.contains("声"))) {
            // The direction word is read in handleMicVolume, whose result is always true.
            return handleMicVolume(context, text);
        }
        
        // Previous song
        if (text.contains("上一首") || text.contains("上一曲") || text.contains("上一个")) {
            return sendControlBroadcast(context, "previous");
        }
        
        // Seeking by time is not supported
        if ((text.contains("快进") || text.contains("快退") || text.contains("倒退") || text.contains("后退")
                || text.contains("前进") || text.contains("向前"))
                && (text.contains("分") || text.contains("秒") || text.contains("小时"))) {
            // Seeking with a time unit is refused aloud and reported as handled, so no song search
            // follows.
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            return true;
        }
        
        // Select a song or a page by its number; without a number the text is searched
        if (text.contains("第") && text.contains("首")) {
            String numberText = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(numberText)) {
                int number = BaseUtils.chineseToNumber(numberText);
                sendSelectSongBroadcast(context, number, true);
                return true;
            }
        } else if (text.contains("第") && text.contains("个")) {
            String numberText = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(numberText)) {
                int number = BaseUtils.chineseToNumber(numberText);
                sendSelectSongBroadcast(context, number, true);
                return true;
            }
        } else if (text.contains("第") && text.contains("页")) {
            String numberText = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(numberText)) {
                int number = BaseUtils.chineseToNumber(numberText);
                // A page number goes to sendTurnPageBroadcast with seasons true, unlike the
                // relative -1 and 1 turns.
                sendTurnPageBroadcast(context, number, true);
                return true;
            }
        } else {
            // Play
            if ((text.contains("播放") && text.length() < 6) || text.contains("继续k歌") || (text.contains("继续唱") && text.length() < (4 + 2))) {
                // A bare 继续唱 or 播放 counts only below 6 characters. Such a text matches here,
                // but only when it has no 第.
                return sendControlBroadcast(context, "7");
            }
            
            // Favorites
            if (text.contains("我的收藏") || text.contains("收藏的歌曲") || text.contains("我的歌单")
                    || text.contains("我的最爱") || text.contains("收藏列表") || text.contains("打开收藏")
                    || text.contains("收藏歌单")) {
                return sendControlBroadcast(context, "open_fav");
            }
            
            // Cancel favorite
            if (text.contains("取消收藏")) {
                return sendControlBroadcast(context, "15");
            }
            
            // Favorite song
            if (text.contains("收藏这首歌") || text.contains("收藏本首歌")) {
                return sendControlBroadcast(context, "14");
            }
            
            // Recently sang songs
            if (text.contains("打开常唱") || text.contains("打开我的常唱")) {
                return sendControlBroadcast(context, "open_recent");
            }
            
            // Opening requested songs
            if (text.contains("打开已点")) {
                return sendPageChangeBroadcast(context, "0004");
            }
            
            // Opening sung songs
            if (text.contains("打开已唱") || text.contains("最近唱过") || text.endsWith("历史歌曲")) {
                // 历史歌曲 is matched with endsWith, so it counts only at the end of the text.
                return sendPageChangeBroadcast(context, "0005");
            }
        }
        
        // Search song
        String singerName = "";
        // Search fallback for text that matched no command rule. If KaraokeUtils.stripCommandWords
        // leaves nothing, the text is reported as not handled.
        String pureText = KaraokeUtils.stripCommandWords(text);
        if (TextUtils.isEmpty(pureText)) {
            return false;
        }
        String songText;
        try {
            String searchText;
            // For example, 唱<singer>的歌 gives singerName <singer> and an empty songText, and the
            // search text becomes just the singer.
            if (pureText.endsWith("的歌")) {
                // "<singer>的歌" names only the singer
                singerName = WordsUtils.deleteEndWords(pureText, "的歌");
                singerName = WordsUtils.deleteStartWords(singerName, "唱");
                singerName = WordsUtils.deleteStartWords(singerName, "听");
                searchText = singerName;
                songText = "";
            } else {
                searchText = pureText;
                songText = pureText;
            }
            pureText = searchText;
        } catch (Exception e) {
            e.printStackTrace();
            // On any exception, the whole stripped text is searched as a song.
            songText = pureText;
        }
        // This only changes the text when 的歌 is still at its end, as on the catch path.
        pureText = WordsUtils.deleteEndWords(pureText, "的歌");
        if (TextUtils.isEmpty(pureText)) {
            return false;
        }
        // Without an explicit singer, KaraokeUtils supplies the longest singer name found in the
        // text. That result may be empty, and then songText is sent as the song.
        if (TextUtils.isEmpty(singerName)) {
            singerName = querySingerName(pureText);
        }
        // With a singer, the song name is cut from pureText by
        // WordsUtils.deleteSpecialWordAndBefore, first on "<singer>的" and then on the singer
        // alone; without one, songText is used unchanged.
        String songName = !TextUtils.isEmpty(singerName)
                ? WordsUtils.deleteSpecialWordAndBefore(WordsUtils.deleteSpecialWordAndBefore(pureText, singerName + "的"), singerName)
                : songText;
        return sendSearchBroadcast(context, singerName, songName);
    }

    /**
     * PAGE_CHANGE request whose params is a page code chosen in handleVoiceCommand, such as 0001
     * for the home page or 0003 for the song request page.
     */
    private boolean sendPageChangeBroadcast(Context ctx, String extra) {
        try {
            MyLog.d(logTag, "page ctl action:" + extra);
            Intent intent = new Intent();
            intent.setPackage(packageName);
            JSONArray jSONArray = new JSONArray();
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("extra", "保留");
            jSONObject.put("clientContext", "PAGE_CHANGE");
            jSONObject.put("params", extra);
            jSONArray.put(jSONObject);
            intent.setAction(voiceResultAction);
            Bundle bundle = new Bundle();
            bundle.putString("voiceResult", jSONArray.toString());
            intent.putExtras(bundle);
            intent.addFlags(268435488);
            ctx.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * TURN_PAGE request: page is a direction of -1 or 1 when seasons is false, or a page number
     * when seasons is true.
     */
    private boolean sendTurnPageBroadcast(Context ctx, int direction, boolean done) {
        try {
            MyLog.d(logTag, "page action:" + direction);
            Intent intent = new Intent();
            intent.setPackage(packageName);
            JSONArray jSONArray = new JSONArray();
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("extra", "保留");
            jSONObject.put("clientContext", "TURN_PAGE");
            JSONObject paramJson = new JSONObject();
            paramJson.put("page", direction);
            paramJson.put("seasons", done);
            jSONObject.put("params", paramJson);
            jSONArray.put(jSONObject);
            intent.setAction(voiceResultAction);
            Bundle bundle = new Bundle();
            bundle.putString("voiceResult", jSONArray.toString());
            intent.putExtras(bundle);
            intent.addFlags(268435488);
            ctx.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Lets the search code look singers up with the stored context.
     */
    private String querySingerName(String songName) {
        return KaraokeUtils.findLongestSingerName(context, songName);
    }

    @Override
    public long getDelay() {
        // Fixed value returned for the VoiceAppHandler contract.
        return 4000;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean isAvailable(String text) {
        // Available when the karaoke app is installed
        return KaraokeUtils.isPackageInstalled(context, packageName);
    }

    @Override
    public boolean needLaunchFirst() {
        // Always true for this handler, whatever the text or state.
        return true;
    }

    @Override
    public boolean handleText(String text) {
        return handleVoiceCommand(context, text);
    }

    @Override
    public boolean openHomePage(String text) {
        // Always false; home-page voice commands go through handleText instead.
        return false;
    }
    
    @Override
    public void openApp() {
        MyLog.d(logTag, "open karaoke");
        try {
            PackageManager packageManager = context.getPackageManager();
            // getLaunchIntentForPackage returns null when the package has no launch activity or is
            // absent. addFlags then throws, and the catch speaks the failure message.
            Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
            launchIntent.addFlags(272629760);
            context.startActivity(launchIntent);
            return;
        } catch (Exception e) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未添加语音K歌功能");
            MyLog.d(logTag, "open music fail, no music app installed!");
            return;
        }
    }

    @Override
    public void setTargetPackage(String pkg) {
    }

    @Override
    public void setCustomized(boolean enabled) {
    }

    @Override
    public void setSource(String source) {
        // Later broadcasts, install checks and launches all target the new package; it is not
        // checked for being installed here.
        this.packageName = source;
    }
}
