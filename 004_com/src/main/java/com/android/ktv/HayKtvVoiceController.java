/*
 * Turns spoken or typed text into commands for a karaoke app and sends each as a JSON message to a
 * separate service. A voice request reaches parseVoiceCommand through openByRawName,
 * openBySingerName or openBySongName. It checks the text against keywords in a fixed order and
 * either acts locally (launches the app, goes home, or speaks a reply) or builds a JSON object
 * through switchPage, operateFunction, page turning or searchSong. Every JSON object goes out
 * through sendVoiceResult, which reads the shared useInitActivity flag set by needLaunchFirst and
 * then clears it. The name-to-code maps are filled once in the constructor from the two ';'/','
 * lists.
 */
package com.android.ktv;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class HayKtvVoiceController extends KtvController {
    private String TAG = "HayKtv";
    private String packageName = "com.cxys.imi.ktv";
    /**
     * Maps a page name (the text after the comma in pageCodeList) to its code string; funcCodes
     * does the same for funcCodeList, and lookups use the exact name.
     */
    private HashMap pageCodes;
    private HashMap funcCodes;
    private Context context = null;
    /**
     * Set by needLaunchFirst and read by the next successful sendVoiceResult, which then resets
     * it, so it affects one outgoing message only.
     */
    private boolean useInitActivity = false;
    private String targetPackage = null;
    // "code,page name" pairs separated by ';'
    private String pageCodeList = "1,首页/主页;2,全屏显示页;3,取消全屏页;4,已点歌曲;5,已唱歌曲;6,私人歌曲;7,新歌推荐;8,抖音热门;9,免费歌曲;10,抖音精选;11,粤语经典;12,华语精选;13,KTV必点;14,歌手经典;15,华语排行;16,粤语排行;17,新歌排行;18,年度排行;19,月度排行;20,舞曲排行;21,广场舞;22,DJ歌曲;23,抖音热舞;24,民族舞蹈;25,交际舞蹈;26,粤语歌曲;27,闽南歌曲;28,英文歌曲;29,华语歌曲;30,戏曲;31,儿歌;32,合唱歌曲;33,喜庆歌曲;34,生日歌曲;35,革命歌曲";
    // "code,function name" pairs separated by ';'
    private String funcCodeList = "1,播放;2,暂停;3,原唱;4,伴唱;5,重唱;6,切歌;7,静音;8,取消静音;9,增大音量;10,减小音量;11,音量调到10;12,音量调到20;13,音量调到30;14,音量调到40;15,音量调到50;16,音量调到60;17,音量调到70;18,音量调到80;19,音量调到90;20,音量调到100;21,选择第1首;22,选择第2首;23,选择第3首;24,选择第4首;25,选择第5首;26,选择第6首;27,选择第7首;28,选择第8首;29,选择第9首;30,选择第10首;31,选择第11首;32,选择第12首;33,选择第13首;34,选择第14首;35,选择第15首;36,选择第16首";

    public HayKtvVoiceController(Context context) {
        this.context = context;
        initMaps();
    }

    /**
     * Keys are names and values are code strings, so a repeated name keeps its last code. Each
     * list sits in its own try, so an entry with no comma throws out of the loop and leaves only
     * that list's later entries unloaded.
     */
    private void initMaps() {
        targetPackage = packageName;

        pageCodes = new HashMap();
        funcCodes = new HashMap();
        try {
            String[] pages = pageCodeList.split(";");
            for (int i = 0; i < pages.length; i++) {
                String[] pair = pages[i].split(",");
                // For "4,已点歌曲", pair[1] is the name and pair[0] is "4", so the stored code is
                // still a String.
                pageCodes.put(pair[1], pair[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String[] funcs = funcCodeList.split(";");
            for (int i = 0; i < funcs.length; i++) {
                String[] pair = funcs[i].split(",");
                funcCodes.put(pair[1], pair[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Speaks one of two fixed replies depending on whether packageName is installed; it never
     * starts a download.
     */
    private void announceInstallStatus() {
        if (KtvTextUtils.isPackageInstalled(this.context, packageName)) {
            WordsUtils.sendAudioTextToSynthesizerService(this.context, "亲，该设备已安装K歌软件，不需要再次下载安装！");
		} else {
            WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,该设备未找到语音版K歌软件");
		}
    }

    @Override
    public boolean hasApp(String targetApp) {
        // Checks the current packageName; the targetApp argument is not used.
        return KtvTextUtils.isPackageInstalled(this.context, packageName);
    }
    @Override
    public String getPackageName() {
        return packageName;
    }
    @Override
    public void setPackageName(String name) {
        // targetPackage is set from packageName in initMaps, so this fallback only applies if
        // targetPackage was empty at call time.
        packageName = name;
        if(TextUtils.isEmpty(targetPackage))
            targetPackage = packageName;
    }
    @Override
    public boolean needLaunchFirst() {
        // Returns false but arms useInitActivity, so the next message is routed to the launch
        // activity with intentType 0 and not to the result action.
        useInitActivity = true;
        return false;
    }
    /**
     * Only logs; no message is sent to the app. preSong behaves the same way.
     */
    @Override
    public void nextSong() {
        MyLog.i(TAG, "nextSong");
    }

    @Override
    public long getLaunchDelay() {
        return 0;
    }

    @Override
    public void preSong() {
        MyLog.i(TAG, "preSong");
    }

    @Override
    public void open() {
        MyLog.d(TAG, "open karaoke");
        try {
            PackageManager packageManager = context.getPackageManager();
            // getLaunchIntentForPackage returns null when the package has no launch intent, so the
            // addFlags call throws and the catch speaks the failure reply.
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(intent);
        } catch (Exception e) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未添加语音K歌功能");
            MyLog.d(TAG, "open music fail, no music app installed!");
        }
    }

    /**
     * All three open methods go through parseVoiceCommand, so their results depend only on the
     * text and not on which method was called.
     */
    @Override
    public boolean openByRawName(String voiceInput) {
        return parseVoiceCommand(context, voiceInput);
    }

    @Override
    public boolean openBySingerName(String text) {
        return parseVoiceCommand(context, text);
    }

    @Override
    public boolean openBySongName(String command) {
        return parseVoiceCommand(context, command);
    }

    @Override
    public void setTargetPackage(String targetPackage) {
        if(!TextUtils.isEmpty(targetPackage))
            this.targetPackage = targetPackage;
    }

    @Override
    public void setCustomized(boolean enabled) {

    }

    @Override
    public boolean openHomePage(String command) {
        return false;
    }

    /**
     * Sends a relative turn of -1 with Flag false. nextPage sends +1 the same way, and turnPage
     * sends an absolute page with Flag true.
     */
    private boolean previousPage(Context context) {

        try {
            MyLog.d(TAG, "previous page");
            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("Type", "PAGE_TURNING");

            JSONObject jsonObject2 = new JSONObject();
            jsonObject2.put("Page", -1);
            jsonObject2.put("Flag", false);

            jsonObject1.put("Result", jsonObject2);
            sendVoiceResult(context, jsonObject1.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private boolean nextPage(Context context) {

        try {
            MyLog.d(TAG, "next page");
            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("Type", "PAGE_TURNING");

            JSONObject jsonObject2 = new JSONObject();
            jsonObject2.put("Page", 1);
            jsonObject2.put("Flag", false);

            jsonObject1.put("Result", jsonObject2);
            sendVoiceResult(context, jsonObject1.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * value comes from the "第N页" branch of parseVoiceCommand. Whatever number is parsed, including
     * zero, is sent unchecked.
     */
    private boolean turnPage(Context context, int value) {

        try {
            MyLog.d(TAG, "next page");
            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("Type", "PAGE_TURNING");

            JSONObject jsonObject2 = new JSONObject();
            jsonObject2.put("Page", value);
            jsonObject2.put("Flag", true);

            jsonObject1.put("Result", jsonObject2);
            sendVoiceResult(context, jsonObject1.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Returns false only when the name is missing from pageCodes. After a successful lookup, an
     * exception while building or sending is logged and true is still returned.
     */
    private boolean switchPage(Context context, String page) {

        try {
            MyLog.d(TAG, "page action:" + page);
            if(!pageCodes.containsKey(page))
                return false;
            String pageCode = (String) pageCodes.get(page);

            // The stored code is a digit string such as "17", which is passed through the same
            // converter used for spoken numbers before it goes in the JSON.
            int code = BaseUtils.chineseToNumber(pageCode);

            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("Type", "PAGE_SWITCHING");
            jsonObject1.put("Result", code);

            MyLog.d(TAG, "voiceResult, " + jsonObject1.toString());
            sendVoiceResult(context, jsonObject1.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * The returned boolean reports only whether fun is a key in funcCodes. A failed send is caught
     * and still gives true.
     */
    private boolean operateFunction(Context context, String fun) {

        try {
            MyLog.d(TAG, "fun action:" + fun);
            if(!funcCodes.containsKey(fun))
                return false;

            String funCode = (String) funcCodes.get(fun);

            int code = BaseUtils.chineseToNumber(funCode);

            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("Type", "OPERATION_CONTROL");

            JSONObject jsonObject2 = new JSONObject();
            jsonObject2.put("Funcode", code);
            // Codes 21 to 36 are the "选择第N首" entries. For example, "选择第3首" maps to 23, which gets
            // Flag true, while "切歌" maps to 6 and gets false.
            if(code >= 21)
                jsonObject2.put("Flag", true);   //bSwitch to choose song by index
            else
                jsonObject2.put("Flag", false);

            jsonObject1.put("Result", jsonObject2);

            MyLog.d(TAG, "voiceResult, " + jsonObject1.toString());
            sendVoiceResult(context, jsonObject1.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Either field may be an empty string. In the "<singer>的歌" form the song is whatever is left
     * after the singer is removed.
     */
    private boolean searchSong(Context context, String singer, String song) {
        try {
            MyLog.d(TAG, "search singer:" + singer + ", song:" + song);
            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("Type", "SONGS_SEARCH");

            JSONObject jsonObject2 = new JSONObject();
            jsonObject2.put("Singer", singer);
            jsonObject2.put("Song", song);

            jsonObject1.put("Result", jsonObject2);

            MyLog.d(TAG, "voiceResult, " + jsonObject1.toString());
            sendVoiceResult(context, jsonObject1.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Sends an explicit service intent to the manager service and names the karaoke package and
     * the JSON in extras. Returns false only if building or starting the intent throws.
     */
    private boolean sendVoiceResult(Context context, String voiceResult) {
        try {
            Intent i = new Intent();
            i.setPackage("com.sellator.TVManager");
            i.setAction("com.sellator.TVManager.IRemoteService");
            i.putExtra("packageName", packageName);
            // This intentType is always overwritten in the branch below with 0 or 5.
            i.putExtra("intentType", 5);

            Bundle data = new Bundle();
            data.putString("voiceResult", voiceResult);
            i.putExtras(data);

            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP );

            // The launch-activity route replaces the result action and sets intentType 0, so the
            // app is opened through that activity with this JSON.
            if(useInitActivity) {
                i.putExtra("className", "com.cxys.ktv.view.InitFirstActivity");
                i.putExtra("intentType", 0);
            } else {
                i.putExtra("actionName", "com.hay.ktv.voice.result");
                i.putExtra("intentType", 5);
            }

            // From Android O on, the service is started with startForegroundService; older
            // versions use startService.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(i);
            } else {
                context.startService(i);
            }
            // The flag is cleared only after the start call returns. If the start throws, the flag
            // stays set for the next message.
            useInitActivity = false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private String extractSinger(String fullName) {
        return KtvTextUtils.findSingerName(context, fullName);
    }

    /**
     * The order of the checks matters because many keyword sets overlap. The first match wins, and
     * any text that matches nothing falls through to a song search. Returns false for empty text,
     * a null context, an unknown page name, or text that is empty after stripping.
     */
    private boolean parseVoiceCommand(Context context, String voiceCommand) {
        if(TextUtils.isEmpty(voiceCommand) || context == null)
            return false;

        // Lowercasing lets "K歌", "KTV" and "DJ" match the lowercase keywords, and lets the English
        // phrases be compared exactly.
        String text = voiceCommand.toLowerCase();

        // Install questions are checked before isKtvRequest so that text about installing the
        // karaoke app gets a spoken answer instead of opening it.
        if( (text.contains("唱歌") || text.contains("k歌"))
            && (text.contains("下载") || text.contains("安装")) ) {
            announceInstallStatus();
            return true;
        }

        if( KtvTextUtils.isKtvRequest(text) ) {
            open();
            return true;
        }
        // "首页" opens the app only in short text of under 6 characters, so longer sentences that
        // contain it can still reach later checks.
        if( (text.contains("首页") && text.length() < 6)
            || text.contains("点歌界面")
            || text.contains("点歌页面")
            || text.contains("点歌台")) {
            open();
            return true;
        }
        // Leaving needs both a quit word and a word for the app or singing. For example, "关闭原唱"
        // lacks the second part and reaches the vocal toggle below.
        if( (text.contains("退出") || text.contains("结束") || text.contains("关闭"))
                && (text.contains("应用") || text.contains("软件") || text.contains("k歌") || text.contains("唱歌") ) ) {

            LaunchUtils.goHome(context);

            return true;
        }
        // Requests for hot or frequently sung songs go to the "新歌排行" page (code 17), the same page
        // as the new-song chart below.
        if( text.contains("热门歌曲") || text.contains("热门榜")
            || text.contains("热门歌") || text.contains("最热歌")
            || text.contains("常唱歌") || text.contains("常点歌")
            || text.contains("常唱榜") || text.contains("常点榜")
            || text.contains("热门点唱") || text.contains("热门点歌")
            || text.contains("最热榜")) {
            return switchPage(context, "新歌排行");
        }
        if( text.contains("新歌速递") || text.contains("新歌榜")
                || text.contains("最新发布") || text.contains("最近新歌")
                || text.contains("新歌推荐") || text.contains("最新歌")) {
            return switchPage(context, "新歌推荐");
        }
        if( text.contains("新歌排名") || text.contains("新歌排行")
                || text.contains("新歌飙升") )
            return switchPage(context, "新歌排行");
        // Skip words are matched anywhere in the text, but the English "skip" and "next" forms
        // must be the whole text.
        if( text.contains("下一首") || text.contains("切歌") || text.contains("不要这首歌")
                || text.contains("换一首") || text.contains("跳过这首歌") || text.contains("不唱这首歌")
                || text.contains("下一曲") || text.contains("下一个")
                || text.equals("skip song") || text.equals("skip") ) {
            return operateFunction(context, "切歌");
        }
        if( text.equals("next song") || text.equals("next" ) )
            return operateFunction(context, "切歌");
        // "停止唱" counts as pause only in text of under 6 characters. English pause needs "pause"
        // alone, or text that starts with "pause" and contains "song".
        if( (text.contains("暂停") || text.contains("停止播放") || text.contains("停止k歌") || (text.contains("停止唱") && text.length() < 6))
            || (text.startsWith("pause") && text.contains("song")) || text.equals("pause") ) {
            return operateFunction(context, "暂停");
        }
        if( text.equals("stop") )
            return operateFunction(context, "暂停");

        // Replay words apply only to text of under 8 characters without "我想唱" or "我要唱", so
        // "我想再唱一遍<song>" goes to the search instead.
        if( (text.contains("重唱") || text.contains("重听") || text.contains("重新播放")
              || text.contains("重新唱") || text.contains("重新来")
              || text.contains("重来一遍") || text.contains("再唱一")
              || text.contains("再来一") || text.contains("重来一") || text.contains("再听一")) && (!text.contains("我想唱") && !text.contains("我要唱") && text.length() < 8) ) {
            return operateFunction(context, "重唱");
        }
        if(text.equals("replay") || (text.startsWith("replay") && text.contains("song")) )
            return operateFunction(context, "重唱");

        if( text.contains("原唱") || text.contains("原音") || text.contains("原声") ) {
            // A negation flips the mode. "关闭原唱" has "关" and no "开", so it selects 伴唱. "打开原唱"
            // contains "开" and keeps 原唱.
            if( !text.contains("开") && !text.contains("启用") && !text.contains("开启")
                    && (text.contains("关") || text.contains("消")) )
                return operateFunction(context, "伴唱");
            return operateFunction(context, "原唱");
        }
        if( text.contains("original vocals") || text.contains("original track") || text.contains("artist vocals") ) {
            if( text.contains("off") )
                return operateFunction(context, "伴唱");
            return operateFunction(context, "原唱");
        }
        // The reverse of the vocal check above: turning accompaniment off selects 原唱.
        if( text.contains("伴唱") || text.contains("伴奏") || text.contains("伴音") ) {
            if( !text.contains("开") && !text.contains("启用") && !text.contains("开启")
                    && (text.contains("关") || text.contains("消")) )
                return operateFunction(context, "原唱");
            return operateFunction(context, "伴唱");
        }
        if( text.contains("backing vocals") || text.contains("backing track") ) {
            if( text.contains("off") )
                return operateFunction(context, "原唱");
            return operateFunction(context, "伴唱");
        }
        // Any text with "全屏" switches pages. A cancel word selects code 3 and the rest select code
        // 2.
        if( text.contains("全屏") ) {
            if( text.contains("退出") || text.contains("取消") || text.contains("关闭"))
                return switchPage(context, "取消全屏页");
            return switchPage(context, "全屏显示页");
        }

        // Relative page words are checked before the "第...页" form, so "上一页" never reaches the
        // absolute page number branch.
        if( text.contains("上一页") || text.contains("前一页") || text.contains("前面一页") ) {
            return previousPage(context);
        }
        if( text.contains("下一页") || text.contains("后一页") || text.contains("后面一页") ) {
            return nextPage(context);
        }

        // seeking by time is not supported
        if( (text.contains("快进") || text.contains("快退") || text.contains("倒退") || text.contains("后退") || text.contains("前进") || text.contains("向前")) && (text.contains("分") || text.contains("秒") || text.contains("小时")) ) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            return true;
        }

        // If "第" is present but no number can be pulled out, this chain skips its else block, so
        // play, favourites and category pages are not checked and the text goes straight to the
        // song search.
        if( text.contains("第") && text.endsWith("页") ) {
            String nums = BaseUtils.getChineseNumberString(text);
            if(!TextUtils.isEmpty(nums))
            {
                int nPage = BaseUtils.chineseToNumber(nums);
                return turnPage(context, nPage);
            }
        } else if( text.contains("第") && text.contains("首") ) {
            String nums = BaseUtils.getChineseNumberString(text);
            if(!TextUtils.isEmpty(nums))
            {
                int index = BaseUtils.chineseToNumber(nums);
                // "第三首" becomes "选择第3首" when the number converts to 3. Indexes above 16 have no
                // map entry, and true is returned whichever way the lookup goes.
                operateFunction(context, "选择第" + index + "首");
                return true;
            }
        } else if( text.contains("第") && text.contains("个") ) {
            String nums = BaseUtils.getChineseNumberString(text);
            if(!TextUtils.isEmpty(nums))
            {
                int index = BaseUtils.chineseToNumber(nums);
                operateFunction(context, "选择第" + index + "首");
                return true;
            }
        } else {
            // "播放" and "继续唱" count as play only in short utterances, so longer ones can still name a song.
            if( (text.contains("播放") && text.length() < 6) || text.contains("继续k歌") || ( text.contains("继续唱") && text.length() < 6) ) {
                return operateFunction(context, "播放");
            }
            if( text.equals("play") || text.equals("resume") || ( text.startsWith("play") && text.contains("song")) )
                return operateFunction(context, "播放");

            // Favourites and collecting the current song are both answered with a spoken "not
            // supported" reply and count as handled.
            if( text.contains("我的收藏") || text.contains("收藏的歌曲") || text.contains("我的歌单")
                    || text.contains("我的最爱") || text.contains("收藏列表") || text.contains("收藏歌单") ) {
                WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉, 暂不支持该指令");
                return true;
            }

            if( text.contains("收藏这首歌") || text.contains("收藏本首歌")) {
                WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉, 暂不支持该指令");
                return true;
            }

            // The categories from here to "舞曲排行" match anywhere in the text. Those from "抖音热舞" on
            // must end the text, so a song title that only contains such a word is still searched.
            if( text.contains("已点歌曲")) {
                return switchPage(context, "已点歌曲");
            }
            if( text.contains("已唱歌曲")) {
                return switchPage(context, "已唱歌曲");
            }
            if( text.contains("私人歌曲")) {
                return switchPage(context, "私人歌曲");
            }

            if( text.contains("抖音热门")) {
                return switchPage(context, "抖音热门");
            }
            if( text.contains("免费歌曲")) {
                return switchPage(context, "免费歌曲");
            }
            if( text.contains("抖音精选")) {
                return switchPage(context, "抖音精选");
            }
            if( text.contains("粤语经典")) {
                return switchPage(context, "粤语经典");
            }
            if( text.contains("华语精选")) {
                return switchPage(context, "华语精选");
            }
            if( text.contains("ktv必点") || text.contains("k t v必点")) {
                return switchPage(context, "KTV必点");
            }
            if( text.contains("歌手经典")) {
                return switchPage(context, "歌手经典");
            }
            if( text.contains("华语排行")) {
                return switchPage(context, "华语排行");
            }
            if( text.contains("粤语排行")) {
                return switchPage(context, "粤语排行");
            }
            if( text.contains("年度排行")) {
                return switchPage(context, "年度排行");
            }
            if( text.contains("月度排行")) {
                return switchPage(context, "月度排行");
            }
            if( text.contains("舞曲排行")) {
                return switchPage(context, "舞曲排行");
            }
            if( text.contains("广场舞")) {
                return switchPage(context, "广场舞");
            }
            if( text.contains("dj歌曲") || text.contains("d j歌曲")) {
                return switchPage(context, "DJ歌曲");
            }
            if( text.endsWith("抖音热舞")) {
                return switchPage(context, "抖音热舞");
            }
            if( text.endsWith("民族舞蹈")) {
                return switchPage(context, "民族舞蹈");
            }
            if( text.endsWith("交际舞蹈")) {
                return switchPage(context, "交际舞蹈");
            }
            if( text.endsWith("粤语歌曲")) {
                return switchPage(context, "粤语歌曲");
            }
            if( text.endsWith("闽南歌曲")) {
                return switchPage(context, "闽南歌曲");
            }
            if( text.endsWith("英文歌曲")) {
                return switchPage(context, "英文歌曲");
            }
            if( text.endsWith("华语歌曲")) {
                return switchPage(context, "华语歌曲");
            }
            if( text.endsWith("戏曲")) {
                return switchPage(context, "戏曲");
            }
            if( text.endsWith("儿歌")) {
                return switchPage(context, "儿歌");
            }
            if( text.endsWith("合唱歌曲")) {
                return switchPage(context, "合唱歌曲");
            }
            if( text.endsWith("喜庆歌曲")) {
                return switchPage(context, "喜庆歌曲");
            }
            if( text.endsWith("生日歌曲")) {
                return switchPage(context, "生日歌曲");
            }
            if( text.endsWith("革命歌曲")) {
                return switchPage(context, "革命歌曲");
            }
        }

        // anything else is treated as a song search; "<singer>的歌" names a singer
        text = KtvTextUtils.stripCommandWords(text);
        // Command words are removed first; if nothing is left, the request is treated as not
        // understood.
        if(TextUtils.isEmpty(text))
            return false;

        String singer = "";
        String song = "";
        try {
            // For "听ABC的歌", the WordsUtils helpers are called with "的歌", "唱" and "听", and the
            // result ("ABC" in this example) becomes both the singer and the text. The song stays
            // empty.
            if(text.endsWith("的歌")) {
                singer = WordsUtils.deleteEndWords(text, "的歌");
                singer = WordsUtils.deleteStartWords(singer, "唱");
                singer = WordsUtils.deleteStartWords(singer, "听");
                song = "";
                text = singer;
            } else {
                song = text;
            }
        } catch (Exception e) {
            e.printStackTrace();
            song = text;
        }

        // Also trims a trailing "的歌" in the catch path, where text was not yet shortened.
        text = WordsUtils.deleteEndWords(text, "的歌");

        if(TextUtils.isEmpty(text))
            return false;

        // Only text without the "的歌" form needs a lookup: KtvTextUtils.findSingerName looks for a
        // singer name in the remaining text.
        if(TextUtils.isEmpty(singer)) {
            singer = extractSinger(text);
        }

        // The singer and everything before it are removed, first as "<singer>的" and then as the
        // bare name. What remains is the song title.
        if(!TextUtils.isEmpty(singer)) {
            song = WordsUtils.deleteSpecialWordAndBefore(text, singer + "的");
            song = WordsUtils.deleteSpecialWordAndBefore(song, singer);
        }

        // Always returns true once the JSON is built, because searchSong catches its own errors.
        return searchSong(context, singer, song);
    }
}
