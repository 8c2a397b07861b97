/*
 * Turns recognized speech into commands for a karaoke app. handleText passes the text to
 * handleVoiceText, which lower-cases it and tests keyword rules in a fixed order. The first match
 * wins. A match either launches the app, goes home, speaks a reply through WordsUtils, or builds a
 * JSON object with "Type" and "Result". sendVoiceResult then starts a service with that JSON as an
 * intent extra. Page and operation names become numeric codes through two tables parsed once in
 * the constructor. Text that matches no rule is treated as a song search and split into singer and
 * song.
 */
package app.karaoke;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.util.HashMap;

import org.json.JSONObject;

import app.karaoke2.MusicUtils;

/**
 * The overridden methods form the VoiceAppHandler contract, and handleText is the only entry that
 * reacts to speech; the private helpers are reached only through it.
 */
public class KtvVoiceController extends VoiceAppHandler {
    private String logTag = "HayKtv";
    private Context context;

    /**
     * Package used for the install check, the launch intent and the packageName extra on every
     * result; setSource replaces it.
     */
    private String karaokePackage = "com.cxys.imi.ktv";
    /**
     * Set by needLaunchFirst and cleared after sendVoiceResult has started the service, so it
     * changes the form of only the next delivered result.
     */
    private boolean initActivityFlag = false;
    /**
     * Starts equal to karaokePackage, is replaced by setTargetPackage with any non-empty value,
     * and is filled by setSource only while it is empty.
     */
    private String preferredPackage = null;

    /**
     * Entries are "code,name" separated by semicolons; each name is the key that sendPageCommand
     * and handleVoiceText pass in, so a renamed entry must be renamed at its call sites too.
     */
    private String pageCommandTable = "1,首页/主页;2,全屏显示页;3,取消全屏页;4,已点歌曲;" +
                    "5,已唱歌曲;6,私人歌曲;7,新歌推荐;8,抖音热门;9,免费歌曲;" +
                    "10,抖音精选;11,粤语经典;12,华语精选;13,KTV必点;14,歌手经典;" +
                    "15,华语排行;16,粤语排行;17,新歌排行;18,年度排行;19,月度排行;20,舞曲排行;"+
                    "21,广场舞;22,DJ歌曲;23,抖音热舞;24,民族舞蹈;25,交际舞蹈;"+
                    "26,粤语歌曲;27,闽南歌曲;28,英文歌曲;29,华语歌曲;30,戏曲;"+
                    "31,儿歌;32,合唱歌曲;33,喜庆歌曲;34,生日歌曲;35,革命歌曲";
    /**
     * Raw map from page name to its code string, filled by initMaps; a name missing here makes
     * sendPageCommand return false.
     */
    private HashMap pageCommands;

    /**
     * Same "code,name" format; codes 21 to 36 select the Nth listed song, and handleVoiceText
     * builds those names as "选择第" + N + "首".
     */
    private String operationCommandTable="1,播放;2,暂停;3,原唱;4,伴唱;"+
            "5,重唱;6,切歌;7,静音;8,取消静音;9,增大音量;10,减小音量;"+
            "11,音量调到10;12,音量调到20;13,音量调到30;"+
            "14,音量调到40;15,音量调到50;16,音量调到60;"+
            "17,音量调到70;18,音量调到80;19,音量调到90;20,音量调到100;"+
            "21,选择第1首;22,选择第2首;23,选择第3首;24,选择第4首;"+
            "25,选择第5首;26,选择第6首;27,选择第7首;28,选择第8首;"+
            "29,选择第9首;30,选择第10首;31,选择第11首;32,选择第12首;"+
            "33,选择第13首;34,选择第14首;35,选择第15首;36,选择第16首";

    /**
     * Raw map from operation name to its code string, filled by initMaps and read only by
     * sendOperation.
     */
    private HashMap operationCommands;

    /**
     * The context is kept for speaking, launching, going home and starting the service, and the
     * maps are built here so handleText works right after construction.
     */
    public KtvVoiceController(Context ctx) {
        this.context = ctx;

        initMaps();
    }

    /**
     * Each table is split on ";" into entries, then each entry on "," into code and name. For
     * example, "4,已点歌曲" stores key 已点歌曲 with value "4".
     */
    private void initMaps() {
        preferredPackage = karaokePackage;

        pageCommands = new HashMap();
        operationCommands = new HashMap();

        try {
            String[] pairs = pageCommandTable.split(";");
            for (int i = 0; i < pairs.length; i++) {
                String[] pair = pairs[i].split(",");
                // The name is the key, so a name listed twice keeps the code of its last entry.
                pageCommands.put(pair[1], pair[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String[] pairs = operationCommandTable.split(";");
            for (int i = 0; i < pairs.length; i++) {
                String[] pair = pairs[i].split(",");
                operationCommands.put(pair[1], pair[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Answers download or install requests by speech only, choosing the message by whether
     * karaokePackage is installed; nothing is downloaded.
     */
    private void announceInstallStatus() {
        if (KaraokeUtils.isPackageInstalled(context, karaokePackage)) {
            WordsUtils.sendAudioTextToSynthesizerService(context,
                    "亲，该设备已安装K歌软件，不需要再次下载安装！");
        } else {
            WordsUtils.sendAudioTextToSynthesizerService(context,
                    "抱歉,该设备未找到语音版K歌软件");
        }
    }

    /**
     * No wait is requested before this handler acts.
     */
    @Override
    public long getDelay() {
        return 0;
    }

    /**
     * Reports false here; home-page phrases are instead caught in handleVoiceText, which opens the
     * app.
     */
    @Override
    public boolean openHomePage(String text) {
        return false;
    }

    /**
     * Launches the karaoke app's default launcher activity, or speaks an apology when that fails.
     */
    @Override
    public void openApp() {
        MyLog.d(logTag, "open karaoke");
        try {
            // getLaunchIntentForPackage returns null when the package is missing or has no
            // launcher entry; addFlags then throws, and the catch below speaks the apology.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(karaokePackage);
            // NEW_TASK is required to start an activity from a context that is not an activity;
            // BROUGHT_TO_FRONT reuses a running instance.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(launchIntent);
        } catch(Exception e) {
            WordsUtils.sendAudioTextToSynthesizerService(
                    context, "抱歉,该设备未添加语音K歌功能");
            MyLog.d(logTag, "open music fail, no music app installed!");
        }
    }

    /**
     * Answers for the current karaokePackage.
     */
    @Override
    public boolean isAvailable(String apkName) {
        return KaraokeUtils.isPackageInstalled(context, karaokePackage);
    }

    /**
     * Never asks the caller to launch first, but marks the next sendVoiceResult to target the
     * app's initial activity instead of its voice action.
     */
    @Override
    public boolean needLaunchFirst() {
        initActivityFlag = true;
        return false;
    }

    /**
     * Null or empty values are ignored, so a previous choice is never cleared.
     */
    @Override
    public void setTargetPackage(String pkg) {
        if (!TextUtils.isEmpty(pkg)) {
            preferredPackage = pkg;
        }
    }

    @Override
    public void setCustomized(boolean enabled) {

    }

    /**
     * Looks up the operation code and sends an OPERATION_CONTROL result. Returns false only when
     * the name is not in the table; otherwise it returns true, even if building or sending failed.
     */
    private boolean sendOperation(Context ctx, String action) {
        try {
            MyLog.d(logTag, "fun action:" + action);
            if (!operationCommands.containsKey(action)) {
                return false;
            }

            String command = (String) operationCommands.get(action);
            // The table code string is turned into an int by BaseUtils.chineseToNumber and sent as
            // Funcode.
            int funcode = BaseUtils.chineseToNumber(command);

            JSONObject voiceResult = new JSONObject();
            voiceResult.put("Type", "OPERATION_CONTROL");

            JSONObject queryResult = new JSONObject();
            queryResult.put("Funcode", funcode);
            // Flag is true only for codes of 21 or more, which are the song-selection entries. If
            // "选择第3首" yields 23, Flag is true; "暂停" yields 2, so Flag is false.
            if (funcode >= 21) {
                queryResult.put("Flag", true);
            } else {
                queryResult.put("Flag", false);
            }
            voiceResult.put("Result", queryResult);

            MyLog.d(logTag, "voiceResult, " + voiceResult.toString());
            sendVoiceResult(ctx, voiceResult.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Sends PAGE_SWITCHING with the page code as a bare number in Result, unlike operations, which
     * wrap it in an object. Returns false only for an unknown page name.
     */
    private boolean sendPageCommand(Context ctx, String pageAction) {
        try {
            MyLog.d(logTag, "page action:" + pageAction);
            if (!pageCommands.containsKey(pageAction)) {
                return false;
            }

            String command = (String) pageCommands.get(pageAction);
            int funcode = BaseUtils.chineseToNumber(command);

            JSONObject voiceResult = new JSONObject();
            voiceResult.put("Type", "PAGE_SWITCHING");
            voiceResult.put("Result", funcode);

            MyLog.d(logTag, "voiceResult, " + voiceResult.toString());
            sendVoiceResult(ctx, voiceResult.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Sends PAGE_TURNING with Page 1 and Flag false; sendPreviousPage sends -1 with Flag false,
     * while sendPageNumber sends the spoken number with Flag true.
     */
    private boolean sendNextPage(Context ctx) {
        try {
            MyLog.d(logTag, "next page");

            JSONObject voiceResult = new JSONObject();
            voiceResult.put("Type", "PAGE_TURNING");

            JSONObject queryResult = new JSONObject();
            queryResult.put("Page", 1);
            queryResult.put("Flag", false);
            voiceResult.put("Result", queryResult);

            sendVoiceResult(ctx, voiceResult.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Flag true accompanies a page number taken from the speech, such as 5 for "第五页".
     */
    private boolean sendPageNumber(Context ctx, int pageNumber) {
        try {
            MyLog.d(logTag, "next page");

            JSONObject voiceResult = new JSONObject();
            voiceResult.put("Type", "PAGE_TURNING");

            JSONObject queryResult = new JSONObject();
            queryResult.put("Page", pageNumber);
            queryResult.put("Flag", true);
            voiceResult.put("Result", queryResult);

            sendVoiceResult(ctx, voiceResult.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Same PAGE_TURNING shape as sendNextPage, but with Page -1.
     */
    private boolean sendPreviousPage(Context ctx) {
        try {
            MyLog.d(logTag, "previous page");
            JSONObject voiceResult = new JSONObject();
            voiceResult.put("Type", "PAGE_TURNING");

            JSONObject queryResult = new JSONObject();
            queryResult.put("Page", -1);
            queryResult.put("Flag", false);
            voiceResult.put("Result", queryResult);

            sendVoiceResult(ctx, voiceResult.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Rules are tested top to bottom and the first match returns, so moving a rule can change
     * which command a phrase triggers. It returns false for empty text, a null context, or a
     * search phrase that strips down to nothing.
     */
    private boolean handleVoiceText(Context ctx, String voice) {
        if (TextUtils.isEmpty(voice)) {
            return false;
        }

        if (ctx == null) {
            return false;
        }

        // Lower-casing lets English words and "K歌" match the lower-case keys such as "k歌".
        String lowerVoice = voice.toLowerCase();

        // Download or install questions about singing are checked first, so they get a spoken
        // reply instead of launching the app through the next rule.
        if ((lowerVoice.contains("唱歌") || lowerVoice.contains("k歌"))
                && (lowerVoice.contains("下载") || lowerVoice.contains("安装"))) {

            announceInstallStatus();
            return true;
        }

        // open karaoke
        if (KaraokeUtils.isKaraokeRequest(lowerVoice)) {
            openApp();
            return true;
        }

        // open karaoke home page
        if (((lowerVoice.contains("首页") && lowerVoice.length() < 6) ||
                (lowerVoice.contains("点歌界面") || (lowerVoice.contains("点歌页面") || (lowerVoice.contains("点歌台") ))))) {
            openApp();
            return true;
        }

        // quit karaoke app
        if ((lowerVoice.contains("退出") || lowerVoice.contains("结束") || lowerVoice.contains("关闭")) &&
               (lowerVoice.contains("应用") || lowerVoice.contains("软件")|| lowerVoice.contains("k歌")|| lowerVoice.contains("唱歌"))){

            MusicUtils.goHome(this.context);
            return true;
        }

        // Hot-song and frequently-sung phrases open the same 新歌排行 page as the explicit chart
        // phrases below.
        if (lowerVoice.contains("热门歌曲") || lowerVoice.contains("热门榜") || lowerVoice.contains("热门歌") ||
                lowerVoice.contains("最热歌") || lowerVoice.contains("常唱歌") || lowerVoice.contains("常点歌") ||
                lowerVoice.contains("常唱榜") || lowerVoice.contains("常点榜") || lowerVoice.contains("热门点唱") ||
                lowerVoice.contains("热门点歌") || lowerVoice.contains("最热榜")) {

            return sendPageCommand(context, "新歌排行");
        }

        if (lowerVoice.contains("新歌速递") || lowerVoice.contains("新歌榜") ||
                lowerVoice.contains("最新发布") || lowerVoice.contains("最近新歌") ||
                lowerVoice.contains("新歌推荐") || lowerVoice.contains("最新歌")) {
            return sendPageCommand(context, "新歌推荐");
        }

        if (lowerVoice.contains("新歌排名") || lowerVoice.contains("新歌排行") ||
                lowerVoice.contains("新歌飙升")) {
            return sendPageCommand(context, "新歌排行");
        }

        // next song
        if (lowerVoice.contains("下一首") || lowerVoice.contains("切歌") ||
            lowerVoice.contains("不要这首歌") || lowerVoice.contains("换一首") ||
            lowerVoice.contains("跳过这首歌") || lowerVoice.contains("不唱这首歌") ||
            lowerVoice.contains("下一曲") || lowerVoice.contains("下一个")) {
            return sendOperation(context, "切歌");
        }

        // English phrases must match exactly; "next" also skips the song.
        if (lowerVoice.equals("skip song") || lowerVoice.equals("skip") || lowerVoice.equals("next")
                || lowerVoice.equals("next song")) {
            return sendOperation(context, "切歌");
        }

        // pause song
        if (lowerVoice.contains("暂停") || lowerVoice.contains("停止播放") ||
                lowerVoice.contains("停止k歌") || (lowerVoice.contains("停止唱") && lowerVoice.length() < 6)) {
            return sendOperation(context, "暂停");
        }

        // "pause song" also matches, because it starts with "pause" and contains "song".
        if (lowerVoice.equals("pause") || lowerVoice.equals("stop")
                || lowerVoice.startsWith("pause") && lowerVoice.contains("song")) {
            return sendOperation(context, "暂停");
        }

        // replay song
        if ((lowerVoice.contains("重唱") || lowerVoice.contains("重听")
                || lowerVoice.contains("重新播放") || lowerVoice.contains("重新唱")
                || lowerVoice.contains("重新来") || lowerVoice.contains("重来一遍")
                || lowerVoice.contains("再唱一") || lowerVoice.contains("再来一")
                || lowerVoice.contains("重来一") || lowerVoice.contains("再听一")) &&  !(lowerVoice.contains("我想唱") || lowerVoice.contains("我要唱") || lowerVoice.length() >= 8)) {
            return sendOperation(context, "重唱");
        }

        if (lowerVoice.equals("replay") || lowerVoice.startsWith("replay") && lowerVoice.contains("song")) {
            return sendOperation(context, "重唱");
        }

        // original vocals
        String act = "原唱";
        if (lowerVoice.contains("原唱") || lowerVoice.contains("原音") ||
            lowerVoice.contains("原声")) {
            // turning the original vocals off switches to the accompaniment
            if (!lowerVoice.contains("开") && !lowerVoice.contains("启用") && !lowerVoice.contains("开启")
                    && (lowerVoice.contains("关") || lowerVoice.contains("消"))) {
                act = "伴唱";
            }

            return sendOperation(context, act);
        }

        if (lowerVoice.contains("original vocals") || lowerVoice.contains("original track")
            || lowerVoice.contains("artist vocals")) {
            // Any "off" in the English phrase selects the accompaniment instead.
            if (lowerVoice.contains("off"))
                act = "伴唱";

            return sendOperation(context, act);
        }

        // accompaniment
        act = "伴唱";
        if (lowerVoice.contains("伴唱") || lowerVoice.contains("伴奏") ||
                lowerVoice.contains("伴音")) {

            // Any phrase without 关 selects 伴唱; only 关 without 开 or 启用 switches to 原唱, as in
            // "关闭伴奏".
            if ((lowerVoice.contains("开") || lowerVoice.contains("启用")  || lowerVoice.contains("开启") || !lowerVoice.contains("关"))) {
                act = "伴唱";
            } else {
                act = "原唱";
            }

            return sendOperation(context, act);
        }

        if (lowerVoice.contains("backing vocals") || lowerVoice.contains("backing track")) {
            if (lowerVoice.contains("off"))
                act = "原唱";
            else
                act = "伴唱";

            return sendOperation(context, act);
        }

        // Exit, cancel or close words pick the leave-fullscreen page; any other mention of 全屏
        // picks the fullscreen page.
        if (lowerVoice.contains("全屏")) {
            if (lowerVoice.contains("退出") || lowerVoice.contains("取消") || lowerVoice.contains("关闭")) {
                return sendPageCommand(context, "取消全屏页");
            } else {
                return sendPageCommand(context, "全屏显示页");
            }
        }

        // Previous-page phrases are tested before next-page phrases.
        if (lowerVoice.contains("上一页") || lowerVoice.contains("前一页") || lowerVoice.contains("前面一页")) {
            return sendPreviousPage(context);
        }

        if (lowerVoice.contains("下一页") || lowerVoice.contains("后一页") || lowerVoice.contains("后面一页")) {
            return sendNextPage(context);
        }

        // seeking by time is not supported
        if (lowerVoice.contains("快进") || lowerVoice.contains("快退") || lowerVoice.contains("倒退") ||
                lowerVoice.contains("后退") || lowerVoice.contains("前进") || lowerVoice.contains("向前")) {
            // Seeking by a time amount gets a spoken refusal; seek words without a minute, second
            // or hour unit fall through to later rules.
            if (lowerVoice.contains("分") || lowerVoice.contains("秒") || lowerVoice.contains("小时")) {
                WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
                return true;
            }
        }

        //第五页
        if (lowerVoice.contains("第") && lowerVoice.endsWith("页")) {
            // "第五页" ends with 页, so its number string is converted and sent as an absolute page.
            String digitStr = BaseUtils.getChineseNumberString(lowerVoice);
            if (!TextUtils.isEmpty(digitStr)) {
                 int pageNumber = BaseUtils.chineseToNumber(digitStr);
                 return sendPageNumber(context, pageNumber);
            }
        } else if (lowerVoice.contains("第") && lowerVoice.contains("首")){
            String digitStr = BaseUtils.getChineseNumberString(lowerVoice);
            if (!TextUtils.isEmpty(digitStr)) {
                int pageNumber = BaseUtils.chineseToNumber(digitStr);
                // Only 1 to 16 exist in the operation table; any other number sends nothing, yet
                // the phrase is still reported as handled.
                sendOperation(context, "选择第" + pageNumber + "首");
                return true;
            }
        } else if (lowerVoice.contains("第") && lowerVoice.contains("个")){
            String digitStr = BaseUtils.getChineseNumberString(lowerVoice);
            // "第N个" is treated the same as "第N首".
            if (!TextUtils.isEmpty(digitStr)) {
                int pageNumber = BaseUtils.chineseToNumber(digitStr);
                sendOperation(context, "选择第" + pageNumber + "首");
                return true;
            }
        } else {
            // play
            if ((lowerVoice.contains("播放") && lowerVoice.length() < 6) || lowerVoice.contains("继续k歌") ||
                    lowerVoice.contains("继续唱") && lowerVoice.length() < 6) {
                return sendOperation(context, "播放");
            }

            if (lowerVoice.equals("play") || lowerVoice.equals("resume")
                    || lowerVoice.startsWith("play") && lowerVoice.contains("song")) {
                return sendOperation(context, "播放");
            }

            // Favorites are not supported, so these phrases get a spoken refusal and are reported
            // as handled.
            if (lowerVoice.contains("我的收藏") || lowerVoice.contains("收藏的歌曲") ||
                    lowerVoice.contains("我的歌单") || lowerVoice.contains("我的最爱") ||
                    lowerVoice.contains("收藏列表") || lowerVoice.contains("收藏歌单")) {
                WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉, 暂不支持该指令");
                return true;
            }

            if (lowerVoice.contains("收藏这首歌") || lowerVoice.contains("收藏本首歌")) {
                WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉, 暂不支持该指令");
                return true;
            }

            // page switching
            if (lowerVoice.contains("已点歌曲")) {
                return sendPageCommand(context, "已点歌曲");
            }
            if (lowerVoice.contains("已唱歌曲")) {
                return sendPageCommand(context, "已唱歌曲");
            }
            if (lowerVoice.contains("私人歌曲")) {
                return sendPageCommand(context, "私人歌曲");
            }
            if (lowerVoice.contains("抖音热门")) {
                return sendPageCommand(context, "抖音热门");
            }
            if (lowerVoice.contains("免费歌曲")) {
                return sendPageCommand(context, "免费歌曲");
            }
            if (lowerVoice.contains("抖音精选")) {
                return sendPageCommand(context, "抖音精选");
            }
            if (lowerVoice.contains("粤语经典")) {
                return sendPageCommand(context, "粤语经典");
            }
            if (lowerVoice.contains("华语精选")) {
                return sendPageCommand(context, "华语精选");
            }
            if (lowerVoice.contains("ktv必点") || lowerVoice.contains("k t v必点")) {
                return sendPageCommand(context, "KTV必点");
            }
            if (lowerVoice.contains("歌手经典")) {
                return sendPageCommand(context, "歌手经典");
            }
            if (lowerVoice.contains("华语排行")) {
                return sendPageCommand(context, "华语排行");
            }
            if (lowerVoice.contains("粤语排行")) {
                return sendPageCommand(context, "粤语排行");
            }
            if (lowerVoice.contains("年度排行")) {
                return sendPageCommand(context, "年度排行");
            }
            if (lowerVoice.contains("月度排行")) {
                return sendPageCommand(context, "月度排行");
            }
            if (lowerVoice.contains("舞曲排行")) {
                return sendPageCommand(context, "舞曲排行");
            }
            if (lowerVoice.contains("广场舞")) {
                return sendPageCommand(context, "广场舞");
            }
            if (lowerVoice.contains("dj歌曲") || lowerVoice.contains("d j歌曲")) {
                return sendPageCommand(context, "DJ歌曲");
            }
            // From here the keyword must end the phrase, so "抖音热舞的歌" does not switch pages and
            // goes to the search instead.
            if (lowerVoice.endsWith("抖音热舞")) {
                return sendPageCommand(context, "抖音热舞");
            }
            if (lowerVoice.endsWith("民族舞蹈")) {
                return sendPageCommand(context, "民族舞蹈");
            }
            if (lowerVoice.endsWith("交际舞蹈")) {
                return sendPageCommand(context, "交际舞蹈");
            }
            if (lowerVoice.endsWith("粤语歌曲")) {
                return sendPageCommand(context, "粤语歌曲");
            }
            if (lowerVoice.endsWith("闽南歌曲")) {
                return sendPageCommand(context, "闽南歌曲");
            }
            if (lowerVoice.endsWith("英文歌曲")) {
                return sendPageCommand(context, "英文歌曲");
            }
            if (lowerVoice.endsWith("华语歌曲")) {
                return sendPageCommand(context, "华语歌曲");
            }
            if (lowerVoice.endsWith("戏曲")) {
                return sendPageCommand(context, "戏曲");
            }
            if (lowerVoice.endsWith("儿歌")) {
                return sendPageCommand(context, "儿歌");
            }
            if (lowerVoice.endsWith("合唱歌曲")) {
                return sendPageCommand(context, "合唱歌曲");
            }
            if (lowerVoice.endsWith("喜庆歌曲")) {
                return sendPageCommand(context, "喜庆歌曲");
            }
            if (lowerVoice.endsWith("生日歌曲")) {
                return sendPageCommand(context, "生日歌曲");
            }
            if (lowerVoice.endsWith("革命歌曲")) {
                return sendPageCommand(context, "革命歌曲");
            }
        }

        // anything else is handled as a song search
        String songName = KaraokeUtils.stripCommandWords(lowerVoice);
        if (TextUtils.isEmpty(songName)) {
            return false;
        }

        String singerName = "";
        String fallbackSong;
        try {
            // "听X的歌" loses the trailing 的歌 and a leading 唱 or 听, giving singer X; the song is then
            // taken from the same text and fallbackSong is emptied.
            if (songName.endsWith("的歌")) {
                singerName = WordsUtils.deleteEndWords(songName, "的歌");
                singerName = WordsUtils.deleteStartWords(singerName, "唱");
                singerName = WordsUtils.deleteStartWords(singerName, "听");
                fallbackSong = "";
                songName = singerName;
            } else {
                fallbackSong = songName;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If trimming throws, the search falls back to the stripped text as the song name.
            fallbackSong = songName;
        }

        // Removes a trailing 的歌 again; an empty result ends the search without sending.
        String rawStr = WordsUtils.deleteEndWords(songName, "的歌");
        if (TextUtils.isEmpty(rawStr)) {
            return false;
        }

        // The singer lookup runs only when the 的歌 pattern did not already supply a singer.
        if (TextUtils.isEmpty(singerName)) {
            singerName = resolveSinger(rawStr);
        }

        // With a singer, the song name is passed through deleteSpecialWordAndBefore, first with
        // singer + "的" and then with the singer alone; without a singer, fallbackSong is sent as
        // the song.
        if (!TextUtils.isEmpty(singerName)) {
            songName = rawStr;
            songName = WordsUtils.deleteSpecialWordAndBefore(songName, singerName+"的");
            songName = WordsUtils.deleteSpecialWordAndBefore(songName, singerName);
        } else {
            songName = fallbackSong;
        }

        return sendSongSearch(context, singerName, songName);
    }

    /**
     * Delegates to KaraokeUtils.findLongestSingerName with this handler's context.
     */
    private String resolveSinger(String singerName) {
        return KaraokeUtils.findLongestSingerName(context, singerName);
    }

    /**
     * Sends SONGS_SEARCH with Singer and Song; either may be empty. Returns true even if sending
     * failed.
     */
    private boolean sendSongSearch(Context ctx, String singer, String name) {
        try {
            MyLog.d(logTag, "search singer:" +singer + ", song:" + name);

            JSONObject voiceResult = new JSONObject();
            voiceResult.put("Type", "SONGS_SEARCH");

            JSONObject queryResult = new JSONObject();
            queryResult.put("Singer", singer);
            queryResult.put("Song", name);
            voiceResult.put("Result", queryResult);

            MyLog.d(logTag, "voiceResult, " + voiceResult.toString());
            sendVoiceResult(ctx, voiceResult.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Handles the text with the constructor's context, not a caller-supplied one.
     */
    @Override
    public boolean handleText(String text) {
        return handleVoiceText(this.context, text);
    }

    @Override
    public String getPackageName() {
        return karaokePackage;
    }

    /**
     * Replaces the target package for every later launch and result; preferredPackage is filled
     * only when it is still empty.
     */
    @Override
    public void setSource(String packageName) {
        this.karaokePackage = packageName;
        if (TextUtils.isEmpty(preferredPackage)) {
            preferredPackage = this.karaokePackage;
        }
    }

    /**
     * Wraps a result JSON string in a service intent addressed by package and action, stores it
     * under "voiceResult", and tags it with the current karaokePackage.
     */
    private boolean sendVoiceResult(Context ctx, String queryResult) {
        try {
            Intent intent = new Intent();
            intent.setPackage("com.sellator.TVManager");
            intent.setAction("com.sellator.TVManager.IRemoteService");

            intent.putExtra("packageName", karaokePackage);
            // This intentType is overwritten by one of the two branches below.
            intent.putExtra("intentType", 5);

            Bundle bundleData = new Bundle();
            bundleData.putString("voiceResult", queryResult);
            intent.putExtras(bundleData);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // In the initial-activity form, className and intentType 0 are sent; otherwise
            // actionName and intentType 5 are sent.
            if (initActivityFlag) {
                intent.putExtra("className", "com.cxys.ktv.view.InitFirstActivity");
                intent.putExtra("intentType", 0);
            } else {
                intent.putExtra("actionName", "com.hay.ktv.voice.result");
                intent.putExtra("intentType", 5);
            }

            // From API 26 (O), startForegroundService is used; older versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ctx.startForegroundService(intent);
            else
                ctx.startService(intent);

            // Cleared only after the service start succeeds, so a failed send keeps the
            // initial-activity form for the next result.
            initActivityFlag = false;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns false only when building or starting the intent threw; the callers in this class
        // ignore the result.
        return false;
    }
}
