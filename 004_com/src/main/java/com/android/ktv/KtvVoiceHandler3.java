/*
 * Turns recognized voice text into commands for a karaoke app that is identified only by a package
 * name, which setPackageName can replace at any time. parseCommand runs the text through an
 * ordered chain of phrase checks, and the first branch that matches does one of four things: it
 * launches the app, speaks a fixed hint, goes home, or broadcasts a JSON command. Text that
 * matches no branch is stripped of command words and sent as a singer and song search. Each
 * broadcast puts a one- or two-element JSON array in the voiceResult extra, uses the
 * voiceResultAction action and is limited to the current package. The three openBy methods all
 * pass their text to parseCommand with the stored context.
 */
package com.android.ktv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class KtvVoiceHandler3 extends KtvController {
    private Context context;
    /**
     * The package name is the target of every launch, install check and broadcast below, so a
     * later setPackageName redirects all of them.
     */
    private String logTag = "MakenKtv", karaokePackage = "com.yc.tvwn",
            voiceResultAction = "com.yctv.ACTION_VOICE_RESULT";

    public KtvVoiceHandler3(Context context) {
        this.context = context;
    }

    private String resolveSinger(String text) {
        return KtvTextUtils.findSingerName(context, text);
    }

    @Override
    public boolean hasApp(String karaokePackage) {
        // The check uses the stored karaokePackage field, so the result follows the last
        // setPackageName value.
        return KtvTextUtils.isPackageInstalled(context, this.karaokePackage);
    }

    @Override
    public String getPackageName() {
        return karaokePackage;
    }

    @Override
    public boolean needLaunchFirst() {
        return true;
    }

    @Override
    public void nextSong() {
        // Only logs; the spoken next-song phrases reach the app through parseCommand as control
        // action 9 instead.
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
        this.karaokePackage = packageName;
    }

    /**
     * Speaks one of two fixed replies depending on whether the stored package is installed; no
     * download or install is started here.
     */
    private void sendInstallHint() {
        if (KtvTextUtils.isPackageInstalled(context, karaokePackage)) {
            String text = "亲，该设备已安装该K歌软件，不需要再次下载安装！";
            WordsUtils.sendAudioTextToSynthesizerService(context, text);
        } else {
            String text = "抱歉,该设备未找到语音版K歌软件";
            WordsUtils.sendAudioTextToSynthesizerService(context, text);
        }
    }

    @Override
    public void setCustomized(boolean enabled) {
    }

    @Override
    public boolean openByRawName(String command) {
        // All three entry points share parseCommand, so the phrase order there decides the
        // outcome, not which method was called.
        return parseCommand(context, command);
    }

    @Override
    public boolean openBySingerName(String text) {
        return parseCommand(context, text);
    }

    @Override
    public boolean openBySongName(String input) {
        return parseCommand(context, input);
    }

    @Override
    public void open() {
        MyLog.d(logTag, "open karaoke");
        try {
            // getLaunchIntentForPackage returns null when the package has no launch activity, so
            // addFlags then throws and the catch below speaks an apology instead of crashing.
            Intent localIntent = context.getPackageManager().getLaunchIntentForPackage(karaokePackage);
            localIntent.addFlags(0x10400000);
            context.startActivity(localIntent);
        } catch (Exception e) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未添加语音K歌功能");
            MyLog.d(logTag, "open music fail, no music app installed!");
        }
    }

    @Override
    public void preSong() {
        MyLog.i(logTag, "preSong");
    }

    /**
     * Returns true in every case, including empty text and text with no direction word, so a
     * recognized mic phrase is always reported as handled.
     */
    private boolean adjustMicVolume(Context context, String text) {
        boolean isAction = false;
        String action = null;
        if (TextUtils.isEmpty(text)) {
            return true;
        }
        // Raise words are tested first, so text that contains both 大 and 小 sends UpMic.
        if (text.contains("大") || text.contains("加")) {
            action = "UpMic";
            isAction = true;
        } else if (text.contains("小") || text.contains("减")) {
            action = "DownMic";
            isAction = true;
        }
        if (isAction) {
            sendControlAction(context, action);
        }
        return true;
    }

    /**
     * Returns false for empty text or a null context, and otherwise true or the result of the
     * broadcast that was sent. The first match wins, so overlapping phrases depend on the branch
     * order. For example, 退出全屏 only reaches the fullscreen exit because the exit-app branch also
     * requires 应用, 软件, k歌 or 唱歌.
     */
    private boolean parseCommand(Context context, String text) {
        if (TextUtils.isEmpty(text) || (null == context)) {
            return false;
        }
        // contains is case-sensitive, so only the lowercase k歌 spelling triggers the install hint.
        if ((text.contains("k歌") && (text.contains("下载") || text.contains("安装")))) {
            sendInstallHint();
            return true;
        } else if (KtvTextUtils.isKtvRequest(text)) {
            open();
            return true;
        } else if (text.contains("首页") && text.length() < 6) {
            sendPageControl(context, "0001");
            return true;
        } else if (text.contains("点歌界面") || text.contains("点歌页面") || text.contains("点歌台")) {
            sendPageControl(context, "0003");
            return true;
        } else if ((text.contains("退出") || text.contains("结束") || text.contains("关闭")) && (text.contains("应用") || text.contains("软件") || text.contains("k歌") || text.contains("唱歌"))) {
            LaunchUtils.goHome(context);
            return true;
        } else if ((text.contains("排行榜") || text.contains("歌曲排行")) && !text.contains("新歌")) {
            return sendControlAction(context, "Leaderboard");
        } else if (text.contains("热门歌曲") || text.contains("热门榜") || text.contains("热门歌") || text.contains("最热歌") || text.contains("常唱歌") || text.contains("常点歌") || text.contains("常唱榜") || text.contains("常点榜") || text.contains("热门点唱") || text.contains("热门点歌") || text.contains("最热榜")) {
            return sendControlAction(context, "Popular");
        } else if (text.contains("新歌速递") || text.contains("新歌榜") || text.contains("最新发布") || text.contains("最近新歌") || text.contains("新歌排名") || text.contains("新歌排行") || text.contains("新歌飙升") || text.contains("最新歌")) {
            return sendControlAction(context, "Latest");
        } else if (text.contains("下一首") || text.contains("切歌") || text.contains("不要这首歌") || text.contains("换一首") || text.contains("跳过这首歌") || text.contains("不唱这首歌") || text.contains("下一曲") || text.contains("下一个")) {
            return sendControlAction(context, "9");
        } else if (text.contains("暂停") || text.contains("停止播放") || text.contains("停止k歌") || (text.contains("停止唱") && text.length() < 6)) {
            return sendControlAction(context, "8");
        } else if ((text.contains("重唱") || text.contains("重听") || text.contains("重新播放") || text.contains("重新唱") || text.contains("重新来") || text.contains("重来一遍") || text.contains("再唱一") || text.contains("再来一") || text.contains("重来一") || text.contains("再听一"))
                && !(text.contains("我想唱") || text.contains("我要唱")) && text.length() < 8) {
            // Replay phrases count only when shorter than 8 characters and free of 我想唱 or 我要唱, so
            // 我想唱再来一次 goes on to the later checks.
            return sendControlAction(context, "4");
        } else if (text.contains("原唱") && text.contains("伴唱") && text.contains("切换")) {
            // Tested before the single-word branches below, which would otherwise treat 切换原唱伴唱 as
            // a plain 原唱 request.
            return sendControlAction(context, "16");
        } else if (text.contains("原唱") || text.contains("原音") || text.contains("原声")) {
            // 原唱 defaults to code 5 and becomes 6 when the text asks to turn it off, and the 伴唱
            // branch uses the same two codes in reverse, so 开启原唱 and 关闭伴奏 both send 5. 开 is tested
            // before 关, so text with both picks the turn-on code.
            String actonId = "5";
            if (text.contains("开") || text.contains("启用") || text.contains("开启")) {
                actonId = "5";
            } else if (text.contains("关") || text.contains("消")) {
                actonId = "6";
            }
            return sendControlAction(context, actonId);
        } else if (text.contains("伴唱") || text.contains("伴奏") || text.contains("伴音")) {
            String actonId = "6";
            if (text.contains("开") || text.contains("启用") || text.contains("开启")) {
                actonId = "6";
            } else if (text.contains("关") || text.contains("消")) {
                actonId = "5";
            }
            return sendControlAction(context, actonId);

        } else if (text.contains("屏幕缩小") || (text.contains("全屏") && (text.contains("退出") || text.contains("结束") || text.contains("关闭")))) {
            // Placed ahead of the 全屏 branch so that 退出全屏 sends control action 17 rather than page
            // 0002.
            return sendControlAction(context, "17");
        } else if (text.contains("全屏") || text.contains("屏幕放大")) {
            return sendPageControl(context, "0002");
        } else if (text.contains("上页") || text.contains("上一页") || text.contains("前一页") || text.contains("前面一页")) {
            // Relative turns send -1 or 1 with the flag false, while the 第N页 branch below sends an
            // absolute page number with the flag true.
            return sendPageTurn(context, -1, false);
        } else if (text.contains("下页") || text.contains("下一页") || text.contains("后一页") || text.contains("后面一页")) {
            return sendPageTurn(context, 1, false);
        } else if (text.contains("关闭页面")) {
            return sendControlAction(context, "close_page");
        } else if (text.contains("单曲循环")) {
            return sendControlAction(context, "1");
        } else if (text.contains("顺序播放")) {
            return sendControlAction(context, "2");
        } else if (text.contains("列表循环")) {
            return sendControlAction(context, "13");
        } else if (text.contains("开始录音") || text.equals("录音")) {
            return sendControlAction(context, "11");
        } else if (text.contains("停止录音") || text.contains("结束录音")) {
            return sendControlAction(context, "12");
        } else if (text.contains("麦克风") && (text.contains("音量") || text.contains("声音") || text.contains("声"))) {
            return adjustMicVolume(context, text);
        } else if (text.contains("上一首") || text.contains("上一曲") || text.contains("上一个")) {
            // The previous-song phrases are sent here as the previous action; preSong itself only
            // logs.
            return sendControlAction(context, "previous");
        } else if ((text.contains("快进") || text.contains("快退") || text.contains("倒退") || text.contains("后退") || text.contains("前进") || text.contains("向前"))
                && (text.contains("分") || text.contains("秒") || text.contains("小时"))) {
            // 按时间快进/快退不支持
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            // Time-based seeking is answered with a spoken apology and still reported as handled,
            // so no search is attempted.
            return true;
        } else if (text.contains("第") && text.contains("首")) {
            String indexString = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(indexString)) {
                int index = BaseUtils.chineseToNumber(indexString);
                sendSelectSong(context, index, true);
                return true;
            }
        } else if (text.contains("第") && text.contains("个")) {
            String indexString = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(indexString)) {
                int index = BaseUtils.chineseToNumber(indexString);
                sendSelectSong(context, index, true);
                return true;
            }
        } else if (text.contains("第") && text.contains("页")) {
            String pageString = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(pageString)) {
                int page = BaseUtils.chineseToNumber(pageString);
                sendPageTurn(context, page, true);
                return true;
            }
        } else if ((text.contains("播放") && text.length() < 6) || text.contains("继续k歌") || (text.contains("继续唱") && text.length() < 6)) {
            return sendControlAction(context, "7");
        } else if (text.contains("我的收藏") || text.contains("收藏的歌曲")
                || text.contains("我的歌单") || text.contains("我的最爱")
                || text.contains("收藏列表") || text.contains("打开收藏")
                || text.contains("收藏歌单")) {
            return sendControlAction(context, "open_fav");
        } else if (text.contains("取消收藏")) {
            // 取消收藏这首歌 also contains 收藏这首歌, so this cancel branch must stay ahead of the
            // favourite-this-song branch.
            return sendControlAction(context, "15");
        } else if (text.contains("收藏这首歌") || text.contains("收藏本首歌")) {
            return sendControlAction(context, "14");
        } else if (text.contains("打开常唱") || text.contains("打开我的常唱")) {
            return sendControlAction(context, "open_recent");
        } else if (text.contains("打开已点")) {
            return sendPageControl(context, "0004");
        } else if (text.contains("打开已唱") || text.contains("最近唱过") || text.endsWith("历史歌曲")) {
            return sendPageControl(context, "0005");
        }

        // 其余文本按歌手/歌名搜索
        String match = KtvTextUtils.stripCommandWords(text);

        // An empty result means nothing searchable is left after stripCommandWords, so the text is
        // reported as unhandled.
        if (TextUtils.isEmpty(match)) {
            return false;
        }

        String singer = "";
        String searchText;
        try {
            // A trailing 的歌 marks the rest as a singer name. It is passed through deleteEndWords
            // and deleteStartWords with 的歌, 唱 and 听, becomes the search text, and match is cleared
            // so it cannot later serve as the song.
            if (match.endsWith("的歌")) {
                singer = WordsUtils.deleteEndWords(match, "的歌");
                singer = WordsUtils.deleteStartWords(singer, "唱");
                singer = WordsUtils.deleteStartWords(singer, "听");
                searchText = singer;
                match = "";
            } else {
                searchText = match;
            }
        } catch (Exception e) {
            // On an exception the unmodified match becomes the search text, while singer keeps
            // whatever value it had reached.
            e.printStackTrace();
            searchText = match;
        }
        String song = WordsUtils.deleteEndWords(searchText, "的歌");
        // An empty song ends the search with false, so an empty singer taken from the 的歌 form
        // never reaches the broadcast through this path.
        if (TextUtils.isEmpty(song)) {
            return false;
        }
        if (TextUtils.isEmpty(singer)) {
            // With no singer from the 的歌 form, resolveSinger looks for a known singer name inside
            // the song text.
            singer = resolveSinger(song);
        }
        if (!TextUtils.isEmpty(singer)) {
            // singer plus 的 is tried first and then singer alone, so both 某人的某歌 and 某人某歌 go
            // through deleteSpecialWordAndBefore.
            song = WordsUtils.deleteSpecialWordAndBefore(song, singer + "的");
            song = WordsUtils.deleteSpecialWordAndBefore(song, singer);
        } else {
            // With no singer found, the song is the full stripped text in match, even if it still
            // ends in 的歌.
            song = match;
        }

        // The search result becomes the method's result, so a failed broadcast makes the text
        // count as unhandled.
        return sendSearch(context, singer, song);
    }

    /**
     * 页面切换动作
     */
    private boolean sendPageControl(Context context, String action) {
        // Sends a page code such as 0001 or 0005 as one PAGE_CHANGE entry, and returns false only
        // if building the JSON or sending throws.
        try {
            MyLog.d(logTag, "page ctl action:" + action);
            Intent intent = new Intent();
            intent.setPackage(karaokePackage);
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("extra", "保留");
            jsonObject.put("clientContext", "PAGE_CHANGE");
            jsonObject.put("params", action);
            jsonArray.put(jsonObject);
            intent.setAction(voiceResultAction);
            Bundle bundle = new Bundle();
            bundle.putString("voiceResult", jsonArray.toString());
            intent.putExtras(bundle);
            // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the app even while it is in
            // the stopped state, and FLAG_RECEIVER_FOREGROUND delivers it at foreground priority;
            // every sender below sets the same pair.
            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND
                    | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public long getLaunchDelay() {
        return 4000;
    }

    /**
     * 播放控制动作
     */
    private boolean sendControlAction(Context context, String action) {
        // Same shape as sendPageControl but tagged MUSIC_CONTROL, and parseCommand returns its
        // result directly, so a send failure turns into false.
        try {
            MyLog.d(logTag, "control action:" + action);
            Intent intent = new Intent();
            intent.setPackage(karaokePackage);
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("extra", "保留");
            jsonObject.put("clientContext", "MUSIC_CONTROL");
            jsonObject.put("params", action);
            jsonArray.put(jsonObject);
            intent.setAction(voiceResultAction);
            Bundle bundle = new Bundle();
            bundle.putString("voiceResult", jsonArray.toString());
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND
                    | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Unlike the string senders, params here is a nested object holding page and seasons, so the
     * receiver gets a number and a boolean rather than a code string.
     */
    private boolean sendPageTurn(Context context, int page, boolean seasons) {
        try {
            MyLog.d(logTag, "page action:" + page);
            Intent intent = new Intent();
            intent.setPackage(karaokePackage);
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("extra", "保留");
            jsonObject.put("clientContext", "TURN_PAGE");
            JSONObject paramsObject = new JSONObject();
            paramsObject.put("page", page);
            paramsObject.put("seasons", seasons);
            jsonObject.put("params", paramsObject);
            jsonArray.put(jsonObject);
            intent.setAction(voiceResultAction);
            Bundle bundle = new Bundle();
            bundle.putString("voiceResult", jsonArray.toString());
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND
                    | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends a two-element array with the song search first and the singer search second; the
     * singer entry is sent even when singer is an empty string.
     */
    private boolean sendSearch(Context context, String singer, String song) {
        try {
            MyLog.d(logTag, "search singer:" + singer + ", song:" + song);
            Intent intent = new Intent();
            intent.setPackage(karaokePackage);
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("extra", "保留字段");
            jsonObject.put("clientContext", "MUSIC_SEARCH");
            jsonObject.put("params", song);
            jsonArray.put(jsonObject);
            jsonObject = new JSONObject();
            jsonObject.put("extra", "保留字段");
            jsonObject.put("clientContext", "ACTOR_SEARCH");
            jsonObject.put("params", singer);
            jsonArray.put(jsonObject);
            intent.setAction(voiceResultAction);
            Bundle bundle = new Bundle();
            bundle.putString("voiceResult", jsonArray.toString());
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND
                    | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends position and topPlay as a nested MEDIA_SEASONS object; parseCommand always passes true
     * for topPlay and the index exactly as chineseToNumber returned it.
     */
    private boolean sendSelectSong(Context context, int index, boolean seasons) {
        try {
            MyLog.d(logTag, "select song index:" + index);
            Intent intent = new Intent();
            intent.setPackage(karaokePackage);
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("extra", "保留");
            jsonObject.put("clientContext", "MEDIA_SEASONS");
            JSONObject paramsObject = new JSONObject();
            paramsObject.put("position", index);
            paramsObject.put("topPlay", seasons);
            jsonObject.put("params", paramsObject);
            jsonArray.put(jsonObject);
            intent.setAction(voiceResultAction);
            Bundle bundle = new Bundle();
            bundle.putString("voiceResult", jsonArray.toString());
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND
                    | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
