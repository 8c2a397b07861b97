package com.android.ktv;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class KtvVoiceHandler extends KtvController {
    private String packageName = "cn.booslink.kg";
    /**
     * Used for every startActivity, speech and package check; parseCommand receives this same
     * field and refuses to run when it is null.
     */
    private Context context;
    private String logTag = "bslKtv";
    private String targetPackage;

    public KtvVoiceHandler(Context context) {
        this.context = context;
        // Starts non-empty, so setPackageName only copies its value into targetPackage if
        // setTargetPackage has not already replaced it with something non-empty.
        targetPackage = "cn.booslink.kg";
    }

    @Override
    public boolean openHomePage(String text) {
        return false;
    }

    @Override
    public void setCustomized(boolean enabled) {

    }

    @Override
    public void setTargetPackage(String packageName) {
        // A null or empty name is ignored, so the current target survives bad input.
        if (!TextUtils.isEmpty(packageName)) {
            targetPackage = packageName;
        }
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
        // Keeps an existing non-empty target instead of overwriting it.
        if (TextUtils.isEmpty(targetPackage)) {
            targetPackage = packageName;
        }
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
    public boolean openByRawName(String rawtext) {
        // All three open-by methods run the same parser, so the kind of request is inferred from
        // the text alone, not from which method was called.
        return parseCommand(context, rawtext);
    }

    @Override
    public boolean openBySingerName(String rawtext) {
        return parseCommand(context, rawtext);
    }

    @Override
    public boolean openBySongName(String rawtext) {
        return parseCommand(context, rawtext);
    }

    @Override
    public void preSong() {
        MyLog.i(logTag, "preSong");
    }

    @Override
    public void open() {
        MyLog.d(logTag, "open karaoke");
        try {
            // launchAction returns false only when startActivity throws; turning that into an
            // exception sends both failure paths to the one spoken apology below.
            if (!launchAction(0)) {
                throw new IllegalStateException("launch failed");
            }
        } catch (Exception e) {
            WordsUtils.sendAudioTextToSynthesizerService(context,
                    "抱歉,该设备未添加语音K歌功能");
            MyLog.d(logTag, "open music fail, no music app installed!");
        }
    }

    @Override
    public long getLaunchDelay() {
        return 0;
    }

    @Override
    public void nextSong() {
        MyLog.i(logTag, "nextSong");
    }

    @Override
    public boolean hasApp(String packageName) {
        // Checks the stored packageName field, which holds the initial value or whatever
        // setPackageName last set.
        return KtvTextUtils.isPackageInstalled(context, this.packageName);
    }

    private boolean handleChartCommand(String text) {
        // Trailing noise is peeled before suffix matching: deleteEndWords runs for 的歌, then 的歌曲,
        // then 歌曲, and finally deleteSpecialWord runs for 排行.
        text = WordsUtils.deleteSpecialWord(WordsUtils.deleteEndWords(
                WordsUtils.deleteEndWords(WordsUtils.deleteEndWords(text, "的歌"), "的歌曲"), "歌曲"), "排行");
        if (text.endsWith("热歌榜") || text.endsWith("热门")) {
            return openChartPage(1);
        } else if (text.endsWith("经典榜") || text.endsWith("经典老歌")) {
            return openChartPage(2);
        } else if (text.endsWith("飙升榜")) {
            return openChartPage(3);
        } else if (text.endsWith("新歌榜")) {
            return openChartPage(4);
        } else if (text.endsWith("抖音榜")) {
            return openChartPage(5);
        } else if (text.endsWith("周榜")) {
            return openChartPage(10);
        } else if (text.endsWith("月榜") || text.endsWith("月度榜")) {
            return openChartPage(11);
        } else if (text.endsWith("总榜")) {
            return openChartPage(12);
        }
        return false;
    }

    private boolean handleCategoryCommand(String text) {
        // The ids are not contiguous; each suffix carries its own fixed tab number, and unmatched
        // text returns false so the search fallback can run.
        int tabId;
        text = WordsUtils.deleteEndWords(WordsUtils.deleteEndWords(WordsUtils.deleteEndWords(text, "的歌"), "的歌曲"), "歌曲");
        if (text.endsWith("精选推荐")) {
            tabId = 1;
        } else if (text.endsWith("语种")) {
            tabId = 2;
        } else if (text.endsWith("戏曲")) {
            tabId = 3;
        } else if (text.endsWith("怀旧")) {
            tabId = 4;
        } else if (text.endsWith("热门歌手")) {
            tabId = 5;
        } else if (text.endsWith("热门综艺")) {
            tabId = 7;
        } else if (text.endsWith("民歌山歌")) {
            tabId = 11;
        } else if (text.endsWith("中国红")) {
            tabId = 13;
        } else if (text.endsWith("万人合唱")) {
            tabId = 14;
        } else if (text.endsWith("情感")) {
            tabId = 16;
        } else if (text.endsWith("其他")) {
            tabId = 18;
        } else if (text.endsWith("教唱")) {
            // 教唱 is passed on as m0=-1 in the song-list URI.
            tabId = -1;
        } else {
            return false;
        }
        return openSongList(tabId);
    }


    private boolean parseCommand(Context context, String text) {
        // Null context or empty text is reported as not handled.
        if (TextUtils.isEmpty(text) || context == null) {
            return false;
        }
        // Lowercasing lets a spoken "K歌" match the "k歌" keywords used throughout the chain.
        text = text.toLowerCase();

        // Install questions are answered first, so "下载K歌" is answered with a spoken status reply
        // rather than opening the app.
        if ((text.contains("唱歌") || text.contains("k歌"))
                && (text.contains("下载") || text.contains("安装"))) {
            announceInstallStatus();
            return true;
        } else if (KtvTextUtils.isKtvRequest(text)) {
            // Inside a general karaoke request, only text ending in 我的k歌 goes to action 9;
            // anything else opens the app through open().
            if (text.endsWith("我的k歌")) {
                return launchAction(9);
            } else {
                open();
                return true;
            }
        } else if ((text.endsWith("拼音点歌") || text.endsWith("歌曲点歌")) && text.length() < 7) {
            return launchAction(4);
        } else if (text.endsWith("歌手点歌") && text.length() < 7) {
            return launchAction(5);
        } else if ((text.endsWith("专题点歌") || text.endsWith("分类点歌") || text.endsWith("歌曲分类")) && text.length() < 7) {
            return launchAction(6);
        } else if ((text.endsWith("热门排行") || text.endsWith("热门歌曲") || text.endsWith("热门的歌曲") || text.endsWith("热门的歌") || text.endsWith("热门榜") ||
                text.endsWith("热门歌") || text.endsWith("热门点唱") || text.endsWith("热门点歌") || text.endsWith("最热的歌") || text.endsWith("最热歌")) && text.length() < 7) {
            return launchAction(2);
        } else if (text.endsWith("首页") && text.length() < 7) {
            open();
            return true;
        } else if ((text.equals("我的k歌") || text.endsWith("⼿机扫码") || text.endsWith("扫码登录")) || text.endsWith("用户中心") || text.endsWith("个人中心")) {
            return launchAction(9);
        } else if (text.endsWith("听歌模式") && text.length() < 6) {
            return openPlayMode(0);
        } else if (text.endsWith("唱歌模式") && text.length() < 6) {
            return openPlayMode(1);
        } else if ((text.contains("退出") || text.contains("结束") || text.contains("关闭"))
                && (text.contains("应用") || text.contains("软件") || text.contains("k歌") || text.contains("唱歌"))) {
            LaunchUtils.goHome(context);
            return true;
        } else if (text.endsWith("常唱歌") || text.endsWith("常点歌") || text.endsWith("常唱榜") || text.endsWith("常点榜") || text.endsWith("常点歌曲")
                || (text.endsWith("常唱") && text.contains("打开"))) {
            return launchAction(7);
        } else if (text.endsWith("新歌速递") || text.endsWith("新歌榜") || text.endsWith("最新发布") || text.endsWith("最近新歌")
                || text.endsWith("新歌排名") || text.endsWith("新歌排行") || text.endsWith("新歌飙升") || text.endsWith("最新歌")) {
            return launchAction(3);
        } else if (text.contains("下一首") || text.contains("切歌") || text.contains("不要这首歌") || text.contains("换一首") || text.contains("跳过这首歌") || text.contains("不唱这首歌")
                || text.contains("下一曲") || text.contains("下一个")) {
            return launchAction(21);
        } else if (text.contains("切换") && text.contains("暂停") && text.contains("播放")) {
            return launchAction(1003);
        } else if (text.contains("暂停") && text.length() < 6) {
            return launchAction(18);
        } else if (text.contains("停止播放") || text.contains("结束播放") || text.contains("停止k歌") || (text.contains("停止唱") && text.length() < 6)) {
            return openSingerPage(0);
        } else if ((text.contains("重唱") || text.contains("重听") || text.contains("重播")
                || text.contains("重新播放") || text.contains("重新唱") || text.contains("重新来")
                || text.contains("重来一遍") || text.contains("再唱一") || text.contains("再来一")
                || text.contains("重来一") || text.contains("再听一")) && !text.contains("我想唱") && !text.contains("我要唱") && text.length() < 8) {
            return launchAction(25);
        } else if (text.contains("伴奏") && (text.contains("音量") || text.contains("声音") || text.contains("声"))) {
            // Unsupported commands still return true after speaking, which stops the text from
            // falling through into the song search.
            WordsUtils.sendAudioTextToSynthesizerService(context,
                    "抱歉, 暂不支持该指令");
            return true;
        } else if (text.contains("切换") && text.contains("原唱") && text.contains("伴唱")) {
            return launchAction(1004);
        } else if (text.contains("原唱") || text.contains("原音") || text.contains("原声")) {
            // m0 is 1 when an on-word appears or when neither 关 nor 消 appears: "打开原唱" gives 1,
            // "关闭原唱" gives 0, and "原唱" alone gives 1.
            return openSettingsPanel(text.contains("开") || text.contains("启用") || text.contains("开启")
                    || (!text.contains("关") && !text.contains("消")) ? 1 : 0);
        } else if (text.contains("伴唱") || text.contains("伴奏") || text.contains("伴音")) {
            // The test is inverted relative to 原唱: "关闭伴唱" gives 1, while "打开伴唱" or "伴唱" gives 0.
            return openSettingsPanel(!text.contains("开") && !text.contains("启用") && !text.contains("开启")
                    && (text.contains("关") || text.contains("消")) ? 1 : 0);
        } else if (text.contains("打分") || text.contains("评分")) {
            // enable is true unless the text has 关 or 消 without any on-word; e.g. "关闭打分" gives
            // false, so setScoreEnabled(false) launches action 1006.
            boolean enable = text.contains("开") || text.contains("启用") || text.contains("开启") || (!text.contains("关") && !text.contains("消"));
            // Neither "on" nor "off" words: a toggle request
            if (!(text.contains("开") || text.contains("启用") || text.contains("开启"))
                    && !text.contains("关") && !text.contains("消")
                    && text.contains("切换") && text.contains("状态")) {
                return launchAction(1007);
            }
            return setScoreEnabled(enable);
        } else if (text.contains("音调") && (text.contains("高") || text.contains("升")
                || text.contains("加") || text.contains("大"))) {
            WordsUtils.sendAudioTextToSynthesizerService(context,
                    "抱歉, 暂不支持该指令");
            return true;
        } else if (text.contains("音调") && (text.contains("低") || text.contains("降")
                || text.contains("减") || text.contains("小"))) {
            WordsUtils.sendAudioTextToSynthesizerService(context,
                    "抱歉, 暂不支持该指令");
            return true;
        } else if (text.contains("恢复原调")) {
            WordsUtils.sendAudioTextToSynthesizerService(context,
                    "抱歉, 暂不支持该指令");
            return true;
        } else if (text.contains("全屏") && (text.contains("退出") || text.contains("关闭"))) {
            return launchAction(1002);
        } else if (text.contains("全屏")) {
            return launchAction(1001);
        } else if ((text.startsWith("返回") || text.endsWith("退出")) && text.length() < 6) {
            return openSingerPage(0);
        } else if (text.equals("关闭页面") || text.equals("关闭窗口") || text.equals("关闭")) {
            return openSingerPage(0);
        } else if (text.contains("上一页") || text.contains("上页") || text.contains("前一页") || text.contains("前面一页")) {
            return openSingerPage(-1);
        } else if (text.contains("下一页") || text.contains("下页") || text.contains("后一页") || text.contains("后面一页")) {
            return openSingerPage(1);
        } else if (text.contains("开始录音")) {
            WordsUtils.sendAudioTextToSynthesizerService(context,
                    "抱歉,当前页面不支持");
            return true;
        } else if (text.contains("停止录音")) {
            WordsUtils.sendAudioTextToSynthesizerService(context,
                    "抱歉,当前页面不支持");
            return true;
        } else if ((text.contains("麦克风") || text.contains("话筒")) && (text.contains("音量") || text.contains("声"))) {
            WordsUtils.sendAudioTextToSynthesizerService(context,
                    "抱歉,当前页面不支持");
            return true;
        } else if ((text.contains("音效") && (text.contains("模式") || text.contains("换")))
                || (text.contains("效果") && (text.contains("模式") || text.contains("换")))
                || (text.contains("效果") || text.contains("模式") || text.contains("音效")) && (text.contains("入门") || text.contains("专业") || text.contains("唱将") || text.contains("天王"))) {
            WordsUtils.sendAudioTextToSynthesizerService(context,
                    "抱歉,当前页面不支持");
            return true;
        } else if (text.contains("上一首") || text.contains("上一曲") || text.contains("上一个")) {
            WordsUtils.sendAudioTextToSynthesizerService(context,
                    "抱歉,当前页面不支持");
            return true;
        } else if ((text.contains("快进") || text.contains("快退") || text.contains("倒退")
                || text.contains("后退") || text.contains("前进") || text.contains("向前"))
                && (text.contains("分") || text.contains("秒") || text.contains("小时"))) {
            WordsUtils.sendAudioTextToSynthesizerService(context,
                    "抱歉,当前页面不支持");
            return true;
        } else if (text.contains("第") && (text.contains("首") || text.contains("个"))) {
            String index = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(index)) {
                return openMusicPage(BaseUtils.chineseToNumber(index));
            }
        } else if ((text.contains("播放") || text.contains("继续k歌") || text.contains("继续唱")) && text.length() < 6) {
            return launchAction(17);
        } else if (text.endsWith("我的收藏") || text.endsWith("收藏的歌曲") || text.endsWith("我的歌单") || text.endsWith("我的最爱") || text.endsWith("收藏列表") || text.endsWith("打开收藏") || text.endsWith("收藏歌单")) {
            return launchAction(1008);
        } else if (text.contains("收藏这首歌") || text.contains("收藏本首歌")) {
            WordsUtils.sendAudioTextToSynthesizerService(context,
                    "抱歉, 暂不支持该指令");
            return true;
        } else if (text.endsWith("已点歌曲")) {
            return launchAction(8);
        } else if (text.endsWith("作品页面") || text.endsWith("我的作品")) {
            return launchAction(1011);
        }

        // Only reached when no branch above returned; what remains after stripping is treated as a
        // chart, tab or search query.
        text = KtvTextUtils.stripCommandWords(text);

        if (handleChartCommand(text)) {
            return true;
        }
        if (handleCategoryCommand(text)) {
            return true;
        }

        if (TextUtils.isEmpty(text)) {
            return false;
        }
        // Treat the remaining text as a singer and/or song search
        String singer = "";
        String song = text;
        try {
            // A phrase ending in 的歌 is read as a singer request: the singer is derived with the
            // WordsUtils helpers (dropping a leading 唱 or 听), text is replaced by it, and song is
            // cleared.
            if (text.endsWith("的歌")) {
                singer = WordsUtils.deleteEndWords(text, "的歌");
                singer = WordsUtils.deleteStartWords(singer, "唱");
                singer = WordsUtils.deleteStartWords(singer, "听");
                text = singer;
                song = "";
            } else {
                song = text;
            }
        } catch (Exception e) {
            e.printStackTrace();
            song = text;
        }

        // songPart is what both the emptiness test and the singer lookup work on.
        String songPart = WordsUtils.deleteEndWords(text, "的歌");

        if (TextUtils.isEmpty(songPart)) {
            return false;
        }

        // Without an explicit "X的歌" form, the singer is looked up inside the text through
        // KtvTextUtils.findSingerName.
        if (TextUtils.isEmpty(singer)) {
            singer = extractSinger(songPart);
        }
        // When a singer is known, song becomes songPart after the helpers remove the singer's name
        // (with or without a following 的) and whatever comes before it.
        if (!TextUtils.isEmpty(singer)) {
            song = WordsUtils.deleteSpecialWordAndBefore(
                    WordsUtils.deleteSpecialWordAndBefore(songPart, singer + "的"), singer);
        }

        return searchSong(singer, song);
    }


    /**
     * Maps the boolean onto two distinct action codes: 1005 for true and 1006 for false.
     */
    private boolean setScoreEnabled(boolean enabled) {
        if (enabled) {
            return launchAction(1005);
        } else {
            return launchAction(1006);
        }
    }

    private boolean openPlayMode(int mode) {
        try {
            // m0 is the mode chosen in parseCommand: 0 for the 听歌模式 phrase and 1 for the 唱歌模式
            // phrase.
            String action = "booslink_kg://?action=24&m0=" + mode + "&pull_from=10011";

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(action));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            context.startActivity(intent);
            return true;
        } catch (Exception ignored) {
        }


        // Exceptions from startActivity are swallowed, and this helper returns true in both
        // outcomes, as do the other open... helpers and searchSong once they get past their own
        // guards.
        return true;
    }

    private boolean openMusicPage(int pageIndex) {
        try {
            // Takes the number converted from a spoken ordinal; for "第三首" the URI carries m0=3.
            String action = "booslink_kg://?action=1030&m0=" + pageIndex + "&pull_from=10011";

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(action));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            context.startActivity(intent);
            return true;
        } catch (Exception ignored) {
        }

        return true;
    }

    private boolean openChartPage(int page) {
        try {
            String action = "booslink_kg://?action=1&m0=" + page + "&pull_from=10011";

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(action));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    private boolean openSongList(int tabId) {
        try {
            String action = "booslink_kg://?action=1010&m0=" + tabId + "&pull_from=10011";

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(action));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    private boolean openSingerPage(int pageIndex) {
        try {
            // Called with 0 for stop/back/close, -1 for previous page and 1 for next page.
            String action = "booslink_kg://?action=1031&m0=" + pageIndex + "&pull_from=10011";

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(action));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    private boolean openSettingsPanel(int idx) {
        try {
            // idx comes from the 原唱/伴唱 on-or-off logic in parseCommand.
            String action = "booslink_kg://?action=23&m0=" + idx + "&pull_from=10011";

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(action));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            context.startActivity(intent);
            return true;
        } catch (Exception ignored) {
        }

        return true;
    }

    /**
     * The only intent helper whose return value reflects success: true once startActivity returns,
     * false if it throws. open() relies on this.
     */
    private boolean launchAction(int action) {
        try {
            String actionUri = "booslink_kg://?action=" + action + "&pull_from=10011";

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(actionUri));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            context.startActivity(intent);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    private void announceInstallStatus() {
        // Checks the packageName field, so the answer follows whatever setPackageName last stored.
        boolean installed = KtvTextUtils.isPackageInstalled(context, packageName);
        String message = installed
                ? "亲，该设备已安装K歌软件，不需要再次下载安装！"
                : "抱歉,该设备未找到语音版K歌软件";
        WordsUtils.sendAudioTextToSynthesizerService(context, message);
    }

    private String extractSinger(String text) {
        // Thin delegate so the singer lookup uses this handler's context.
        return KtvTextUtils.findSingerName(context, text);
    }

    private boolean searchSong(String singer, String song) {
        try {
            MyLog.d(logTag, "search singer:" + singer + ", song:" + song);
            // Both fields empty means there is nothing to search, so this returns false before any
            // intent is built.
            if (TextUtils.isEmpty(singer) && TextUtils.isEmpty(song)) {
                return false;
            }

            String action = "booslink_kg://?action=1000&m1=" + singer + "&m2=" + song + "&m3=" + 1 + "&pull_from=10011";

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(action));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

}
