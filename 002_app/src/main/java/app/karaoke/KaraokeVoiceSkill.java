/*
 * Turns recognised voice text into actions on one karaoke package, which can be replaced through
 * setSource. handleText passes the text to processVoiceText, which checks keyword rules in a fixed
 * order; the first match wins. A match can speak a prompt, launch the app, go home, open a
 * category page through a custom-scheme VIEW intent, or start a service intent carrying a control
 * or search bundle. Text that matches no command has its command words stripped and is treated as
 * a category, a singer, a song, or a singer plus song for a search. The stored context and package
 * name are shared by every sender.
 */
package app.karaoke;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import app.karaoke2.MusicUtils;

/**
 * Every intent below targets packageName, so the app's rules only work when that package has a
 * matching activity or service.
 */
public class KaraokeVoiceSkill extends VoiceAppHandler {
    /**
     * Default target package; setSource can change it, and all later intents and install checks
     * then use the new value.
     */
    private String packageName = "cn.jmake.karaoke.box";
    private String logTag = "JMakeKaraokTV";
    /**
     * Used by the prompt, page-opening, open-app and install-check helpers; processVoiceText and
     * the senders use the context passed in to them, which handleText takes from this field.
     */
    private Context context = null;

    public KaraokeVoiceSkill(Context context) {
        this.context = context;
    }

    private void announceInstallStatus() {
        // Speaks one of two prompts: "already installed, no need to download it again" or "sorry,
        // the voice karaoke app was not found on this device".
        if (KaraokeUtils.isPackageInstalled(context, packageName)) {
            WordsUtils.sendAudioTextToSynthesizerService(context,
                    "亲，该设备已安装该K歌软件，不需要再次下载安装！");
        } else {
            WordsUtils.sendAudioTextToSynthesizerService(context,
                    "抱歉,该设备未找到语音版K歌软件");
        }
    }

    /**
     *
     * 跳转k歌筛选的"戏曲"内部路由页面函数
     *
     */
    private boolean openOperaPage(){
        // Opens the 戏曲 category page inside the karaoke app. The URI's data parameter carries an
        // escaped JSON route with the page title and a category type id. The four page openers
        // differ only in that title and id. Returns false if building or starting the activity
        // throws, for example when no activity in the target package handles the URI, and true
        // otherwise.
        try{
            Intent intent = new Intent("android.intent.action.VIEW",
                    Uri.parse("jmake://category.karaoke.jmake.cn?data={\\\"data\\\":{\\\"groupType\\\":\\\"singleGroup\\\",\\\"ns\\\":\\\"songAlbum\\\",\\\"id\\\":\\\"home\\\",\\\"title\\\":\\\"戏曲\\\",\\\"type\\\":\\\"a957ff6c-ae3f-4b74-a261-682d19f427aa\\\",\\\"pageCode\\\":\\\"0023\\\"},\\\"function\\\":\\\"openPage\\\",\\\"jump_route\\\":{\\\"ns\\\":\\\"songAlbum\\\",\\\"id\\\":\\\"home\\\",\\\"type\\\":\\\"a957ff6c-ae3f-4b74-a261-682d19f427aa\\\",\\\"pageCode\\\":\\\"0023\\\"},\\\"backJmakeHome\\\":\\\"true\\\",\\\"backJmakeNotice\\\":\\\"true\\\",\\\"version\\\":\\\"0\\\"}"));
            intent.setPackage(packageName);
            // Uses the same flag value as the other three page openers; change all four together.
            intent.addFlags(0x14000000);
            context.startActivity(intent);
        }catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     *
     * 跳转k歌筛选的"K歌推荐"内部路由页面函数
     *
     */
    private boolean openPopularPage(){
        // Same route as the opera page, with the K歌推荐 title and its own type id.
        try{
            Intent intent = new Intent("android.intent.action.VIEW",
                    Uri.parse("jmake://category.karaoke.jmake.cn?data={\\\"data\\\":{\\\"groupType\\\":\\\"singleGroup\\\",\\\"ns\\\":\\\"songAlbum\\\",\\\"id\\\":\\\"home\\\",\\\"title\\\":\\\"K歌推荐\\\",\\\"type\\\":\\\"4ef6f963-19d1-4a98-9550-7da48599f109\\\",\\\"pageCode\\\":\\\"0023\\\"},\\\"function\\\":\\\"openPage\\\",\\\"jump_route\\\":{\\\"ns\\\":\\\"songAlbum\\\",\\\"id\\\":\\\"home\\\",\\\"type\\\":\\\"4ef6f963-19d1-4a98-9550-7da48599f109\\\",\\\"pageCode\\\":\\\"0023\\\"},\\\"backJmakeHome\\\":\\\"true\\\",\\\"backJmakeNotice\\\":\\\"true\\\",\\\"version\\\":\\\"0\\\"}"));
            intent.setPackage(packageName);
            intent.addFlags(0x14000000);
            context.startActivity(intent);
        }catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     *
     * 跳转k歌筛选的"广场舞"内部路由页面函数
     *
     */
    private boolean openSquareDancePage(){
        // Same route, with the 广场舞 title and its own type id; openCategory reaches it for 跳舞 or
        // 广场舞.
        try{
            Intent intent = new Intent("android.intent.action.VIEW",
                    Uri.parse("jmake://category.karaoke.jmake.cn?data={\\\"data\\\":{\\\"groupType\\\":\\\"singleGroup\\\",\\\"ns\\\":\\\"songAlbum\\\",\\\"id\\\":\\\"home\\\",\\\"title\\\":\\\"广场舞\\\",\\\"type\\\":\\\"a9b48575-628d-456d-9d87-28bcbf41fd2a\\\",\\\"pageCode\\\":\\\"0023\\\"},\\\"function\\\":\\\"openPage\\\",\\\"jump_route\\\":{\\\"ns\\\":\\\"songAlbum\\\",\\\"id\\\":\\\"home\\\",\\\"type\\\":\\\"a9b48575-628d-456d-9d87-28bcbf41fd2a\\\",\\\"pageCode\\\":\\\"0023\\\"},\\\"backJmakeHome\\\":\\\"true\\\",\\\"backJmakeNotice\\\":\\\"true\\\",\\\"version\\\":\\\"0\\\"}"));
            intent.setPackage(packageName);
            intent.addFlags(0x14000000);
            context.startActivity(intent);
        }catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * 跳转k歌筛选的"儿童"内部路由页面函数
     */
    private boolean openChildrenPage(){
        // Same route, with the 儿童 title and its own type id; openCategory maps several phrasings
        // for children's songs to it.
        try{
            Intent intent = new Intent("android.intent.action.VIEW",
                    Uri.parse("jmake://category.karaoke.jmake.cn?data={\\\"data\\\":{\\\"groupType\\\":\\\"singleGroup\\\",\\\"ns\\\":\\\"songAlbum\\\",\\\"id\\\":\\\"home\\\",\\\"title\\\":\\\"儿童\\\",\\\"type\\\":\\\"5a40d7b2-d601-482b-b22a-aa72b68dead2\\\",\\\"pageCode\\\":\\\"0023\\\"},\\\"function\\\":\\\"openPage\\\",\\\"jump_route\\\":{\\\"ns\\\":\\\"songAlbum\\\",\\\"id\\\":\\\"home\\\",\\\"type\\\":\\\"5a40d7b2-d601-482b-b22a-aa72b68dead2\\\",\\\"pageCode\\\":\\\"0023\\\"},\\\"backJmakeHome\\\":\\\"true\\\",\\\"backJmakeNotice\\\":\\\"true\\\",\\\"version\\\":\\\"0\\\"}"));
            intent.setPackage(packageName);
            intent.addFlags(0x14000000);
            context.startActivity(intent);
        }catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * 播控类功能函数
     * 字符串控制命令包括例如：回原唱、回伴唱、升一个音调等
     */
    private boolean sendControlAction(Context context, String ctlMsg) {
        // Sends one playback command (for example ToNext, Pause, UpTone or Return) as a service
        // intent. The action string is fixed, the bundle's "common" key is "control", and the
        // command goes under "action". Returns true even when starting the service throws, so
        // callers that return its result always report the text as handled.
        try {
            MyLog.d(logTag, "control action:" + ctlMsg);
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction("com.sellator.quavador.action.ktv");
            Bundle bundle = new Bundle();
            bundle.putString("common", "control");
            bundle.putString("action", ctlMsg);
            intent.putExtras(bundle);
            intent.addFlags(0x10400000);
            // From Android O onward a background caller must use startForegroundService; older
            // releases use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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
     * Sends a search request with "common" set to "search" and separate singerName and songName
     * extras. Either can be an empty string, as when only a singer was found. Like the control
     * sender, it returns true even if sending fails.
     */
    private boolean sendSearchAction(Context context, String singerName, String songName) {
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
            intent.addFlags(0x10400000);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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
     * Asks for the n-th song in the list. The "common" key is "control" as for other commands, but
     * the index goes under "PlaySongIndex" as a decimal string and no "action" key is sent.
     */
    private boolean selectSongIndex(Context context, int index) {
        try {
            MyLog.d(logTag, "select song index:" + index);
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction("com.sellator.quavador.action.ktv");
            Bundle bundle = new Bundle();
            bundle.putString("common", "control");
            bundle.putString("PlaySongIndex", String.valueOf(index));
            intent.putExtras(bundle);
            intent.addFlags(0x10400000);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private boolean adjustMic(Context context, String text) {
        // Empty text sends nothing but still counts as handled.
        if (TextUtils.isEmpty(text)) {
            return true;
        }
        // Raise words are checked first, so text with both 大 and 小 raises the mic. Text with
        // neither sends nothing and still returns true.
        if (text.contains("大") || text.contains("加")) {
            sendControlAction(context, "UpMic");
        } else if (text.contains("小") || text.contains("减")) {
            sendControlAction(context, "DownMic");
        }
        return true;
    }

    /**
     * 识别语音输入并执行相应的动作
     */
    private boolean processVoiceText(Context context, String text) {
        // Returns false only for empty text or a null context, or when the fallback search finds
        // no keyword. Every earlier rule returns true.
        if (TextUtils.isEmpty(text) || context == null) {
            return false;
        }
        // Lowercasing lets the English phrases below match in any case and makes "K歌" match the
        // "k歌" keywords.
        String textDown = text.toLowerCase();
        // Checked first: a karaoke keyword together with 下载 or 安装 only reports install status and
        // never launches or searches.
        if ((textDown.contains("金麦客") || textDown.contains("雷石k歌") || textDown.contains("唱歌")
                || textDown.contains("k歌")) && (textDown.contains("下载") || textDown.contains("安装"))) {
            announceInstallStatus();
            return true;
        }

        //判断是否为打开K歌应用的请求
        if (KaraokeUtils.isKaraokeRequest(textDown)) {
            openApp();
            return true;
        }

        //如果识别出来的文字刚好是"首页"或者"点歌界面"字样，那么打开K歌app进入首页
        if (textDown.contains("首页") && textDown.length() < 6 || textDown.contains("点歌界面") || textDown.contains("点歌页面")
                || textDown.contains("点歌台")) {
            openApp();
            return true;
        }
        //如果识别出来的文字是要求退出音乐app或者是K歌app
        if ((textDown.contains("退出") || textDown.contains("结束") ||textDown.contains("关闭")) &&
                (textDown.contains("应用") || textDown.contains("软件") ||textDown.contains("k歌") ||
                textDown.contains("唱歌") ||textDown.contains("金麦客") ) ) {
            MusicUtils.goHome(context);
            return true;
        }
        // Excludes 新歌, so "新歌排行" skips this rule and goes to Latest below.
        if ( (textDown.contains("排行榜") || textDown.contains("歌曲排行")) && !textDown.contains("新歌")) {
            return sendControlAction(context, "Leaderboard");
        }
        if ( textDown.contains("热门歌曲") || textDown.contains("热门榜") || textDown.contains("热门歌")
                || textDown.contains("最热歌") || textDown.contains("常唱歌") || textDown.contains("常点歌")
                || textDown.contains("常唱榜") || textDown.contains("常点榜") || textDown.contains("热门点唱")
                || textDown.contains("热门点歌") || textDown.contains("最热榜") ) {
            return sendControlAction(context, "Popular");
        }
        if ( textDown.contains("新歌速递") || textDown.contains("新歌榜") || textDown.contains("最新发布")
                || textDown.contains("最近新歌") || textDown.contains("新歌排名") || textDown.contains("新歌排行")
                || textDown.contains("新歌飙升") || textDown.contains("最新歌")) {
            return sendControlAction(context, "Latest");
        }
        // Matches anywhere in the sentence, so "下一个" also skips a song. Page paging uses 下一页, a
        // separate rule below.
        if ( textDown.contains("下一首") || textDown.contains("切歌") || textDown.contains("不要这首歌")
                || textDown.contains("换一首") || textDown.contains("跳过这首歌") || textDown.contains("不唱这首歌")
                || textDown.contains("下一曲") || textDown.contains("下一个")
                ) {
            return sendControlAction(context, "ToNext");
        }
        if ( textDown.equals("skip song") || textDown.equals("skip") || textDown.equals("next")
                || textDown.equals("next song") ||
                ( textDown.startsWith("skip")  && textDown.contains("song"))) {
            return sendControlAction(context, "ToNext");
        }
        // 停止唱 counts only in text under 6 chars, so longer sentences that contain it are not
        // treated as pause.
        if ( textDown.contains("暂停") || textDown.contains("停止播放") || textDown.contains("停止k歌")
                || ( textDown.contains("停止唱") && textDown.length() < 6 ) ) {
            return sendControlAction(context, "Pause");
        }
        if ( textDown.equals("pause") || textDown.equals("stop") ||
                ( textDown.startsWith("pause") && textDown.contains("song"))) {
            return sendControlAction(context, "Pause");
        }
        // Capped at 7 chars and excluding 我想唱 and 我要唱, so "我想再唱一遍…" goes on to the song search
        // instead of Replay.
        if ((textDown.contains("重唱") || textDown.contains("重听") || textDown.contains("重新播放")
                || textDown.contains("重新唱") || textDown.contains("重新来") || textDown.contains("重来一遍")
                || textDown.contains("再唱一") || textDown.contains("再来一") || textDown.contains("重来一")
                || textDown.contains("再听一"))
                && !textDown.contains("我想唱") && !textDown.contains("我要唱") && textDown.length() < 8 ) {
            return sendControlAction(context, "Replay");
        }
        if ( textDown.equals("replay")
                || ( textDown.startsWith("replay") && textDown.contains("song"))) {
            return sendControlAction(context, "Replay");
        }

        //切换原唱或伴唱
        if ((textDown.contains("原唱") || textDown.contains("原音") || textDown.contains("原声"))) {
            // Defaults to original vocals on. It is switched off only when 关 or 消 appears and no
            // enabling word does: "关闭原唱" sends Track, while "开原唱" sends OriginTrack. This rule
            // runs before the backing rule, so text naming both is decided here.
            boolean isMV = true;
            if (!textDown.contains("开") && !textDown.contains("启用") && !textDown.contains("开启")
                    && (textDown.contains("关") || textDown.contains("消"))) {
                isMV = false;
            }
            if (isMV) {
                return sendControlAction(context, "OriginTrack");
            } else {
                return sendControlAction(context, "Track");
            }
        }
        if ((textDown.contains("original vocals") || textDown.contains("original track") || textDown.contains("artist vocals"))
        ) {
            boolean isMV = true;
            // Any "off" in the sentence selects the backing track, e.g. "original vocals off"
            // sends Track.
            if (textDown.contains("off")) {
                isMV = false;
            }
            if (isMV) {
                return sendControlAction(context, "OriginTrack");
            } else {
                return sendControlAction(context, "Track");
            }
        }
        if (textDown.contains("伴唱") || textDown.contains("伴奏") || textDown.contains("伴音")) {
            // The reverse of the original-vocals rule: defaults to backing (Track). Only 关 without
            // an enabling word switches back, so "关闭伴奏" sends OriginTrack.
            boolean isMV = true;
            if ((textDown.contains("开") || textDown.contains("启用") || textDown.contains("开启"))
            ) {
                isMV = true;
            } else if (textDown.contains("关")) {
                isMV = false;
            }
            if (isMV) {
                return sendControlAction(context, "Track");
            } else {
                return sendControlAction(context, "OriginTrack");
            }
        }
        if (textDown.contains("backing vocals") || textDown.contains("backing track") || textDown.contains("switch to instrumental")) {
            boolean isMV = true;
            if (textDown.contains("off")) {
                isMV = false;
            }
            if (isMV) {
                return sendControlAction(context, "Track");
            } else {
                return sendControlAction(context, "OriginTrack");
            }
        }
        if (textDown.contains("升一个音调")) {
            return sendControlAction(context, "UpTone");
        }
        if (textDown.contains("降一个音调")) {
            return sendControlAction(context, "DownTone");
        }
        if (textDown.contains("恢复原调")) {
            return sendControlAction(context, "OriginTone");
        }
        // Must come before the Fullscreen rule, because "退出全屏" also contains 全屏 and would
        // otherwise enter fullscreen.
        if (textDown.contains("屏幕缩小") || ((textDown.contains("全屏") && ((textDown.contains("退出") || textDown.contains("结束") || textDown.contains("关闭")))) ))  {
            return sendControlAction(context, "ExitFullscreen");
        }
        if ( (textDown.contains("全屏") || textDown.contains("屏幕放大")) ) {
            return sendControlAction(context, "Fullscreen");
        }
        // A generic back command for short text only, under 6 chars. Longer sentences with these
        // verbs reach the search instead. 停止录音 is excluded so it reaches StopRec below.
        if ((textDown.contains("停止") || textDown.contains("返回") || textDown.contains("结束") || textDown.contains("退出"))
                && !textDown.contains("停止录音") && textDown.length() < 6 ) {
            return sendControlAction(context, "Return");
        }
        if (textDown.equals("stop") || textDown.equals("close") || textDown.equals("exit")) {
            return sendControlAction(context, "Return");
        }
        if (textDown.contains("上一页") || textDown.contains("前一页") || textDown.contains("前面一页")) {
            return sendControlAction(context, "PrePage");
        }
        if (textDown.contains("下一页") || textDown.contains("后一页") || textDown.contains("后面一页")) {
            return sendControlAction(context, "NextPage");
        }
        if (textDown.contains("开始录音")) {
            return sendControlAction(context, "StartRec");
        }
        if (textDown.contains("停止录音")) {
            return sendControlAction(context, "StopRec");
        }
        if (textDown.contains("play back recording") || textDown.contains("start recording") || textDown.contains("record my performance")) {
            return sendControlAction(context, "StartRec");
        }
        if (textDown.contains("stop recording")) {
            return sendControlAction(context, "StopRec");
        }
        // Needs 麦克风 plus a volume word. adjustMic then picks the direction: "麦克风声音大一点" contains 大,
        // so it sends UpMic.
        if (textDown.contains("麦克风") && (textDown.contains("音量") || textDown.contains("声音") || textDown.contains("声"))) {
            return adjustMic(context, textDown);
        }
        if (textDown.contains("上一首") || textDown.contains("上一曲") || textDown.contains("上一个")) {
            return sendControlAction(context, "ToPrevious");
        }
        //按时间快进快退不支持
        if ((textDown.contains("快进") || textDown.contains("快退") || textDown.contains("倒退") || textDown.contains("后退") || textDown.contains("前进") || textDown.contains("向前"))
                && (textDown.contains("分") || textDown.contains("秒") || textDown.contains("小时"))) {
            WordsUtils.sendAudioTextToSynthesizerService(context,
                    "抱歉,当前页面不支持");
            return true;
        }
        // Ordinal selection such as "第三首" takes the Chinese number from the text and sends index
        // 3. If no number is found, this branch and the "第…个" branch fall through to the search
        // and skip the play and favorites rules in the else branch.
        if (textDown.contains("第") && textDown.contains("首")) {
            String number = BaseUtils.getChineseNumberString(textDown);
            if (!TextUtils.isEmpty(number)) {
                int index = BaseUtils.chineseToNumber(number);
                selectSongIndex(context, index);
                return true;
            }
        } else if (textDown.contains("第") && textDown.contains("个")) {
            String number = BaseUtils.getChineseNumberString(textDown);
            if (!TextUtils.isEmpty(number)) {
                int index = BaseUtils.chineseToNumber(number);
                selectSongIndex(context, index);
                return true;
            }
        } else {
            //如果识别出来的文字包含"播放"关键字够，直接输出播放指令
            if (((textDown.contains("播放") && textDown.length() < 6) || textDown.contains("继续k歌") || textDown.contains("继续唱") && textDown.length() < 6)
            ) {
                return sendControlAction(context, "Play");
            }
            if (textDown.equals("play") || textDown.equals("resume") ||
                    ( textDown.startsWith("play") && textDown.contains("song"))) {
                return sendControlAction(context, "Play");
            }
            if (textDown.contains("我的收藏") || textDown.contains("收藏的歌曲") || textDown.contains("我的歌单")
                    || textDown.contains("我的最爱") || textDown.contains("收藏列表") || textDown.contains("收藏歌单")
                    ) {
                return sendControlAction(context, "MyFavorites");
            }

            // Saves the current song, unlike the rule above, which opens the saved list.
            if (textDown.contains("收藏这首歌") || textDown.contains("收藏本首歌") ) {
                return sendControlAction(context, "AddToFavorites");
            }
        }

        //说的是歌名或者歌手，那么要查找想搜索的歌名或歌手
        String searchText = KaraokeUtils.stripCommandWords(textDown);
        if (TextUtils.isEmpty(searchText)) {
            return false;
        }
        if (openCategory(searchText)) {
            return true;
        }
        String singerName = "";
        String songName;
        //以"的歌"结尾时，去掉"的歌"及开头的"唱"、"听"，剩下的部分作为歌手
        try {
            // For text ending in 的歌 the remainder is a singer only. "听X的歌" loses 的歌 and then a
            // leading 唱 or 听, leaving singer "X" with an empty song name.
            if (searchText.endsWith("的歌")) {
                singerName = WordsUtils.deleteEndWords(searchText, "的歌");
                singerName = WordsUtils.deleteStartWords(singerName, "唱");
                singerName = WordsUtils.deleteStartWords(singerName, "听");
                songName = "";
                searchText = singerName;
            } else {
                songName = searchText;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If the trimming throws, the whole search text is used as the song name.
            songName = searchText;
        }
        String keyword = WordsUtils.deleteEndWords(searchText, "的歌");
        if (TextUtils.isEmpty(keyword)) {
            return false;
        }
        if (TextUtils.isEmpty(singerName)) {
            // Without an explicit "…的歌" form, the longest known singer name found in the keyword
            // is used, and it may be empty.
            singerName = findSingerName(keyword);
        }
        if (!TextUtils.isEmpty(singerName)) {
            // When a singer is known, the song name is what follows "singer的" or the bare singer
            // name. "X的Y" should yield song "Y". With no singer, the whole keyword is sent as the
            // song.
            songName = WordsUtils.deleteSpecialWordAndBefore(keyword, singerName + "的");
            songName = WordsUtils.deleteSpecialWordAndBefore(songName, singerName);
        }
        return sendSearchAction(context, singerName, songName);
    }


    /*
    根据语音识别的文本打开对应的分类页面
     */
    private boolean openCategory( String text) {
        // Most phrases must match exactly, so words around them stop a match and send the text to
        // the search. The dance phrases also match as endings ("…打开广场舞"). The result is the page
        // opener's success, so a failed launch falls through to the search.
        if (text.equals("跳舞") || text.equals("广场舞") || text.endsWith("打开广场舞") || text.endsWith("打开跳舞")) {
            return openSquareDancePage();
        } else if (text.equals("戏曲") || text.equals("打开戏曲")) {
            return openOperaPage();
        } else if (text.equals("儿童") || text.equals("儿童歌曲") || text.equals("儿歌") ||
                text.equals("少儿歌曲") ||  text.equals("打开儿童") ||  text.equals("打开儿歌") ||
                text.equals("打开少儿歌曲") ||  text.equals("打开儿童歌曲")) {
            return openChildrenPage();
        } else if (text.equals("k歌推荐") || text.equals("推荐") || text.equals("打开推荐") ||  text.equals("打开k歌推荐")) {
            return openPopularPage();
        }
        return false;
    }

    private String findSingerName(String text) {
        // Looks up singer names with the shared context; this is how the search can split singer
        // from song without the "的歌" form.
        return KaraokeUtils.findLongestSingerName(context, text);
    }

    /**
     * k歌程序抽象类对外接口函数
     *
     */

    @Override
    public void openApp() {
        // Launches the target package. If the launch throws, the user hears "sorry, this device
        // has not added the voice karaoke feature" instead of an error.
        MyLog.d(logTag, "open karaoke");
        try {
            BaseUtils.openAppPure(context, packageName, null);
        }catch (Exception e) {
            WordsUtils.sendAudioTextToSynthesizerService(context,
                    "抱歉,该设备未添加语音K歌功能");
            MyLog.d(logTag, "open music fail, no music app installed!");
        }
    }

    /**
     * Ignores the command; it depends only on whether the current target package is installed.
     */
    @Override
    public boolean isAvailable(String command) {
        return KaraokeUtils.isPackageInstalled(context, packageName);
    }

    /**
     * Returns false for any command; the home page is reached through openApp in processVoiceText.
     */
    @Override
    public boolean openHomePage(String command) {
        return false;
    }

    @Override
    public long getDelay() {
        return 0;
    }

    @Override
    public boolean needLaunchFirst() {
        return false;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    /**
     * Entry point for recognised text; the return value tells the caller whether this skill
     * handled it.
     */
    @Override
    public boolean handleText(String text) {
        return processVoiceText(context, text);
    }

    /**
     * Replaces the target package for every later intent, launch and install check, including the
     * one passed to the page openers' setPackage.
     */
    @Override
    public void setSource(String packageName) {
        this.packageName = packageName;

    }

    @Override
    public void setCustomized(boolean enabled) {

    }

    @Override
    public void setTargetPackage(String pkg) {

    }
}
