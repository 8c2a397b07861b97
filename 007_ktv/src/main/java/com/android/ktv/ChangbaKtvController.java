/*
 * Turns recognized voice text into actions on an installed karaoke app. The public entry points
 * pass text to handleCommand, which rewrites a trailing character and then reads a channel id from
 * the app's manifest metadata to pick one of two keyword tables, handleVoiceCommand or
 * handleNavigationCommand. Each table is an ordered chain of keyword tests in which the first
 * match returns. Text that matches nothing falls to a step that pulls out a singer and a song and
 * asks the app to search. Matches become either explicit broadcasts carrying a Command extra to
 * targetPackage, or ACTION_VIEW deep links into the app's pages; some unsupported requests get a
 * spoken apology through the synthesizer service.
 */
package com.android.ktv;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class ChangbaKtvController extends KtvController {
    /**
     * Tag used by every MyLog call in this class.
     */
    private String logTag = "ChangbaKtv";
    /**
     * Context for package lookups, broadcasts, activity starts and speech. The handlers also
     * receive a context parameter, yet some calls inside them use this field instead, so both must
     * refer to a usable context.
     */
    private Context context;
    /**
     * Package checked for installation, launched by open() and read for channel metadata;
     * setPackageName can replace it.
     */
    private String karaokePackage = "com.changba.sd";
    /**
     * Package that every control broadcast is addressed to. It starts equal to karaokePackage and
     * setTargetPackage can redirect it on its own. The deep-link methods below name a fixed
     * package literal, not either field.
     */
    private String targetPackage;

    /**
     * Both package fields start on the built-in default until a setter changes them.
     */
    public ChangbaKtvController(Context context) {
        this.context = context;
        targetPackage = karaokePackage;
    }

    @Override
    public String getPackageName() {
        return karaokePackage;
    }

    @Override
    public boolean hasApp(String targetApp) {
        // Installation is checked for karaokePackage; the targetApp argument is not consulted.
        return KtvTextUtils.isPackageInstalled(context, karaokePackage);
    }

    @Override
    public void setTargetPackage(String pkg) {
        // Null or empty input is ignored, so the previous target stays in force.
        if (!TextUtils.isEmpty(pkg)) {
            targetPackage = pkg;
        }
    }

    @Override
    public void setPackageName(String pkg) {
        karaokePackage = pkg;
        // The target only follows the new package when it has no value yet; a target set earlier
        // is kept.
        if (TextUtils.isEmpty(targetPackage)) {
            targetPackage = karaokePackage;
        }
    }

    @Override
    public void setCustomized(boolean enabled) {
        // noop
    }

    /**
     * Commands are sent without a launch step first and with no delay.
     */
    @Override
    public boolean needLaunchFirst() {
        return false;
    }

    @Override
    public long getLaunchDelay() {
        return 0L;
    }

    /**
     * Only logs. Skipping songs by voice goes through the "Play next" broadcast sent from the
     * keyword handlers.
     */
    @Override
    public void nextSong() {
        MyLog.i(logTag, "nextSong");
    }

    @Override
    public void preSong() {
        MyLog.i(logTag, "preSong");
    }

    /**
     * Opening a home page by action key is not supported and always reports the request as not
     * handled.
     */
    @Override
    public boolean openHomePage(String actionKey) {
        return false;
    }

    /**
     * The three search-style entry points all call handleCommand, so raw, singer and song text are
     * parsed the same way and the kind of request is not passed on.
     */
    @Override
    public boolean openByRawName(String text) {
        return handleCommand(context, text);
    }

    @Override
    public boolean openBySingerName(String text) {
        return handleCommand(context, text);
    }

    @Override
    public boolean openBySongName(String text) {
        return handleCommand(context, text);
    }

    /**
     * Launches karaokePackage through BaseUtils.openAppPure. Any exception is treated as the app
     * being unavailable, and the user hears a spoken apology instead of seeing an error.
     */
    @Override
    public void open() {
        MyLog.d(logTag, "open karaoke");
        try {
            BaseUtils.openAppPure(context, karaokePackage, null);
        } catch (Exception e) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未添加语音K歌功能");
            MyLog.d(logTag, "open music fail, no music app installed!");
        }
    }

    /**
     * Chooses the keyword table by reading the integer CHANNEL_ID from karaokePackage's manifest
     * metadata and comparing it with one fixed value. Any failure returns false and so selects the
     * navigation table. This includes the package being absent, and a null metadata bundle, which
     * makes getInt throw.
     */
    private boolean isKtvChannel(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(karaokePackage, PackageManager.GET_META_DATA);
            int channelId = info.metaData.getInt("CHANNEL_ID");
            MyLog.d(logTag, "got meta channel, " + channelId);
            return channelId == 263;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns false and does nothing for a null context or empty text. Otherwise
     * replaceSpecialWord first turns a trailing 版 or 绑 into 榜, so an input such as 新歌版 reaches the
     * handlers as 新歌榜 and matches the chart keywords.
     */
    private boolean handleCommand(Context context, String text) {
        if (!TextUtils.isEmpty(text) && context != null) {
            if (text.endsWith("版")) {
                text = WordsUtils.replaceSpecialWord(text, "版", "榜");
            }

            if (text.endsWith("绑")) {
                text = WordsUtils.replaceSpecialWord(text, "绑", "榜");
            }
            // The channel check runs on every command, so a package change made through
            // setPackageName applies from the next command on.
            return isKtvChannel(context) ? handleVoiceCommand(context, text) : handleNavigationCommand(context, text);
        }
        return false;
    }

    /**
     * Keyword table used when the channel metadata matches. The text is lower-cased first so that
     * literals such as k歌, ktv and vip also match spoken upper-case letters. Tests run top to
     * bottom and the first hit returns, so moving a block changes which action wins for
     * overlapping phrases. Most page jumps here use the song-list, list-tab and video-list deep
     * links rather than the page-jump link.
     */
    private boolean handleVoiceCommand(Context context, String command) {
        String cmd = command.toLowerCase();
        boolean isKtvOrSinging = cmd.contains("唱歌") || cmd.contains("k歌");
        boolean isDownloadOrInstall = cmd.contains("下载") || cmd.contains("安装");
        // A request to download or install the singing app only reports whether the package is
        // already present; nothing is downloaded.
        if (isKtvOrSinging && isDownloadOrInstall) {
            checkKaraokeInstalled();
            return true;
        }

        // KtvTextUtils.isKtvRequest catches general open-karaoke phrases. Within that, a request
        // ending in 我的k歌 opens the personal page instead of the home screen.
        if (KtvTextUtils.isKtvRequest(cmd)) {
            if (cmd.endsWith("我的k歌")) {
                return openPage(this.context, "my_page");
            }

            open();
            return true;
        }

        // The length < 7 caps keep page names from firing inside longer sentences. Each Chinese
        // character here is one UTF-16 unit, so 打开拼音点歌 has length 6 and matches, while 我想打开拼音点歌
        // has length 8 and falls through. In this table pinyin and singer browsing get a spoken
        // "not supported" reply.
        String pinyinKey = "拼音点歌";
        if (cmd.endsWith(pinyinKey) && cmd.length() < 7) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉, 暂不支持该指令");
            return true;
        }

        pinyinKey = "歌手点歌";
        if (cmd.endsWith(pinyinKey) && cmd.length() < 7) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉, 暂不支持该指令");
            return true;
        }

        pinyinKey = "我的k歌";
        String pinyinKeyClass = "个人中心";
        // Either phrase opens the personal page, under the same length cap.
        if ((cmd.endsWith(pinyinKey) || cmd.endsWith(pinyinKeyClass)) && cmd.length() < 7) {
            return openPage(this.context, "my_page");
        }

        pinyinKey = "分类点歌";
        if (cmd.endsWith(pinyinKey) && cmd.length() < 7) {
            // The type string is appended as-is to the deep-link query, so its &id part becomes a
            // separate id query parameter next to type.
            return openSongListDetail(context, "2&id=1");
        }

        pinyinKey = "全部歌单";
        if (cmd.endsWith(pinyinKey) && cmd.length() < 7) {
            return openSongListTab(context, "0");
        }


        pinyinKey = "推荐歌单";
        pinyinKeyClass = "热门歌单";
        // Unlike the whole-list case above, these two phrases have no length cap.
        if (cmd.endsWith(pinyinKey) || cmd.endsWith(pinyinKeyClass)) {
            return openSongListTab(context, "0");
        }

        pinyinKey = "首页";
        if (cmd.endsWith(pinyinKey) && cmd.length() < 7) {
            open();
            return true;
        }

        pinyinKey = "手机点歌";
        pinyinKeyClass = "⼿机扫码";
        String pinyinKeyClass2 = "微信点歌";
        // Phone-ordering and scan phrases are matched by suffix with no length cap. The bare 扫码
        // suffix already covers any text ending in it.
        if (cmd.endsWith(pinyinKey)
                || cmd.endsWith(pinyinKeyClass)
                || cmd.endsWith(pinyinKeyClass2)
                || cmd.endsWith("扫码")
                || cmd.endsWith("扫码点歌")) {
            return openPage(this.context, "page_QR");
        }

        pinyinKey = "我的作品";
        if (cmd.endsWith(pinyinKey) && cmd.length() < 7) {
            return openPage(this.context, "my_page_product");
        }

        pinyinKey = "本地作品";
        pinyinKeyClass = "本地录音";
        pinyinKeyClass2 = "录音作品";
        if ((cmd.endsWith(pinyinKey)
                || cmd.endsWith(pinyinKeyClass)
                || cmd.endsWith(pinyinKeyClass2)) && cmd.length() < 7) {
            return openSongListDetail(context, "18");
        }

        pinyinKey = "会员购买";
        pinyinKeyClass = "开通会员";
        pinyinKeyClass2 = "会员页面";
        // Membership phrases use contains, so they match anywhere in a sentence of any length.
        if (cmd.contains(pinyinKey)
                || cmd.contains(pinyinKeyClass)
                || cmd.contains(pinyinKeyClass2)) {
            return openPage(this.context, "subscribe_page");
        }

        pinyinKey = "演唱会";
        // The cap here is < 6, one character tighter than the page-name checks above.
        if (cmd.endsWith(pinyinKey) && cmd.length() < 6) {
            return openVideoList(context, "0");
        }

        pinyinKey = "教唱视频";
        // 唱歌教学 is matched anywhere in the text; 教唱视频 only as a suffix.
        if (cmd.endsWith(pinyinKey) || cmd.contains("唱歌教学")) {
            return openSongListTab(context, "1");
        }

        pinyinKey = "教唱分栏";
        pinyinKeyClass = "教唱专区";
        if (cmd.endsWith(pinyinKey) || cmd.endsWith(pinyinKeyClass)) {
            return openSongListTab(context, "1");
        }

        // Leaving needs both an exit verb and a word for the app or for singing, so 退出k歌 sends the
        // device home. A bare 退出 falls through to the short Back command further down.
        if (cmd.contains("退出")
                || cmd.contains("结束")
                || cmd.contains("关闭")
        ) {
            if (cmd.contains("应用")
                    || cmd.contains("软件")
                    || cmd.contains("k歌")
                    || cmd.contains("唱歌")
            ) {
                LaunchUtils.goHome(context);
                return true;
            }
        }

        // Chart phrases map to fixed song-list detail types. Because handleCommand already turned
        // a trailing 版 or 绑 into 榜, inputs such as k歌版 land here.
        pinyinKey = "排行榜";
        pinyinKeyClass = "歌曲排行";
        pinyinKeyClass2 = "k歌榜";
        String pinyinKeyClass3 = "ktv榜";
        if (cmd.endsWith(pinyinKey)
                || cmd.endsWith(pinyinKeyClass)
                || cmd.endsWith(pinyinKeyClass2)
                || cmd.endsWith(pinyinKeyClass3)) {
            return openSongListDetail(context, "8&id=10");
        }

        pinyinKey = "热门歌曲";
        pinyinKeyClass = "热门榜";
        pinyinKeyClass2 = "热门歌";
        pinyinKeyClass3 = "最热歌";
        String pinyinKeyClass4 = "热门点唱";
        String pinyinKeyClass5 = "热门点歌";
        String pinyinKeyClass6 = "最热榜";
        if (cmd.endsWith(pinyinKey)
                || cmd.endsWith(pinyinKeyClass)
                || cmd.endsWith(pinyinKeyClass2)
                || cmd.endsWith(pinyinKeyClass3)
                || cmd.endsWith(pinyinKeyClass4)
                || cmd.endsWith(pinyinKeyClass5)
                || cmd.endsWith(pinyinKeyClass6)) {
            return openSongListDetail(context, "8&id=0");
        }

        // A trailing 常唱 counts only when the text also contains 打开.
        pinyinKey = "常唱歌";
        pinyinKeyClass = "常唱歌曲";
        pinyinKeyClass2 = "常点歌";
        pinyinKeyClass3 = "常唱榜";
        String pinyinKeyClass7 = "常点榜";
        if (cmd.endsWith(pinyinKey)
                || cmd.endsWith(pinyinKeyClass)
                || cmd.endsWith(pinyinKeyClass2)
                || cmd.endsWith(pinyinKeyClass3)
                || cmd.endsWith(pinyinKeyClass7)
                || (cmd.endsWith("常唱") && cmd.contains("打开"))
        ) {
            return openSongListDetail(context, "20");
        }

        pinyinKey = "新歌速递";
        pinyinKeyClass = "新歌榜";
        pinyinKeyClass2 = "最新发布";
        pinyinKeyClass3 = "最近新歌";
        String pinyinKeyClass8 = "新歌排名";
        String pinyinKeyClass9 = "新歌排行";
        String pinyinKeyClass10 = "新歌飙升";
        String pinyinKeyClass11 = "最新歌";
        if (cmd.endsWith(pinyinKey)
                || cmd.endsWith(pinyinKeyClass)
                || cmd.endsWith(pinyinKeyClass2)
                || cmd.endsWith(pinyinKeyClass3)
                || cmd.endsWith(pinyinKeyClass8)
                || cmd.endsWith(pinyinKeyClass9)
                || cmd.endsWith(pinyinKeyClass10)
                || cmd.endsWith(pinyinKeyClass11)
        ) {
            return openSongListDetail(context, "8&id=1");
        }

        if (cmd.endsWith("热搜榜")) {
            return openSongListDetail(context, "8&id=6");
        }

        if (cmd.endsWith("粤语榜")) {
            return openSongListDetail(context, "8&id=9");
        }

        // This chart needs both words, each anywhere in the text.
        if (cmd.contains("抖音") && cmd.contains("热唱")) {
            return openSongListDetail(context, "8&id=8");
        }

        // Skip phrases match anywhere and send the "Play next" control; nextSong() plays no part.
        if (cmd.contains("下一首")
                || cmd.contains("切歌")
                || cmd.contains("不要这首歌")
                || cmd.contains("换一首")
                || cmd.contains("跳过这首歌")
                || cmd.contains("不唱这首歌")
                || cmd.contains("下一曲")
                || cmd.contains("下一个")) {
            return sendControlCommand(context, "Play next");
        }

        pinyinKey = "暂停";
        // Only short texts pause, so 暂停 inside a longer sentence does not.
        if (cmd.contains(pinyinKey) && cmd.length() < 6) {
            return sendControlCommand(context, "Pause");
        }

        pinyinKey = "停止播放";
        pinyinKeyClass = "结束播放";
        String pinyinKeyClass12 = "停止k歌";
        String pinyinKeyStopSing = "停止唱";
        // The first three stop phrases match at any length; 停止唱 needs length < 6.
        if (cmd.contains(pinyinKey) ||
                cmd.contains(pinyinKeyClass) ||
                cmd.contains(pinyinKeyClass12) ||
                (cmd.contains(pinyinKeyStopSing) && cmd.length() < 6)) {
            return sendControlCommand(context, "Stop");
        }

        pinyinKey = "重唱";
        pinyinKeyClass = "重听";
        String pinyinKeyClass13 = "重播";
        String pinyinKeyClass20 = "重新播放";
        pinyinKeyClass12 = "重新唱";
        String pinyinKeyClass14 = "重新来";
        String pinyinKeyClass15 = "重来一遍";
        String pinyinKeyClass16 = "再唱一";
        String pinyinKeyClass17 = "再来一";
        String pinyinKeyClass18 = "重来一";
        String pinyinKeyClass19 = "再听一";
        // Any of these fragments means replay, but only in texts shorter than 8 characters and
        // never when 我想唱 or 我要唱 appear. This keeps song requests that contain such fragments on
        // the search path.
        if ((cmd.contains(pinyinKey)
                || cmd.contains(pinyinKeyClass)
                || cmd.contains(pinyinKeyClass13)
                || cmd.contains(pinyinKeyClass20)
                || cmd.contains(pinyinKeyClass12)
                || cmd.contains(pinyinKeyClass14)
                || cmd.contains(pinyinKeyClass15)
                || cmd.contains(pinyinKeyClass16)
                || cmd.contains(pinyinKeyClass17)
                || cmd.contains(pinyinKeyClass18)
                || cmd.contains(pinyinKeyClass19))

                && !cmd.contains("我想唱")
                && !cmd.contains("我要唱")
                && cmd.length() < 8
        ) {
            return sendControlCommand(context, "ReSing");
        }


        pinyinKey = "伴奏";
        String pinyinKeyVolume = "音量";
        String pinyinKeyVoice = "声音";
        String pinyinKey4 = "声";
        // This test must run before the original-vocal switches below, because the 伴唱 block also
        // reacts to 伴奏. When a volume word is present the text adjusts accompaniment volume
        // instead of toggling vocals.
        if (cmd.contains(pinyinKey)
                && (cmd.contains(pinyinKeyVolume) || cmd.contains(pinyinKeyVoice) || cmd.contains(pinyinKey4))) {
            return sendAdjustMusicVolume(context, cmd);
        }

        pinyinKey = "原唱";
        String pinyinKey2 = "原音";
        String pinyinKey3 = "原声";
        if (cmd.contains(pinyinKey) || cmd.contains(pinyinKey2) || cmd.contains(pinyinKey3)) {
            // The flag is false only when none of 开, 启用 or 开启 appears and 关 or 消 does. So 关闭原唱 and
            // 取消原唱 give false, while 打开原唱 and a plain 原唱 give true.
            boolean enable = !cmd.contains("开") && !cmd.contains("启用") && !cmd.contains("开启") && (cmd.contains("关") || cmd.contains("消")) ? false : true;
            return sendSwitchOriginal(context, enable);
        }

        pinyinKey = "伴唱";
        String pinyinKey2Tone = "伴奏";
        String pinyinKey3Tone = "伴音";
        // Accompaniment phrases reach this block only without a volume word, since those with one
        // returned above.
        if (cmd.contains(pinyinKey) || cmd.contains(pinyinKey2Tone) || cmd.contains(pinyinKey3Tone)) {
            // 只有明确要求关闭伴唱时才切到原唱
            boolean enable = cmd.contains("开") || cmd.contains("启用") || cmd.contains("开启") || !cmd.contains("关") ? false : true;
            return sendSwitchOriginal(context, enable);
        }

        if (cmd.contains("打分")
                || cmd.contains("评分")) {
            // Scoring uses the same rule as the original-vocal flag: 关闭打分 gives false, while 打开打分
            // or a plain 评分 gives true.
            boolean enable = !cmd.contains("开") && !cmd.contains("启用") && !cmd.contains("开启") && (cmd.contains("关") || cmd.contains("消")) ? false : true;
            return sendSwitchScoring(context, enable);
        }

        pinyinKey = "音调";
        // Raising is tested before lowering, so text with words from both lists steps up. Each
        // match sends a single step of +1 or -1, whatever number was spoken.
        if (cmd.contains(pinyinKey) && (cmd.contains("高") || cmd.contains("升") || cmd.contains("加") || cmd.contains("大"))) {
            int value = 1;
            return sendAdjustTone(context, value);
        }

        pinyinKey = "音调";
        if (cmd.contains(pinyinKey) && (cmd.contains("低") || cmd.contains("降") || cmd.contains("减") || cmd.contains("小"))) {
            int value = -1;
            return sendAdjustTone(context, value);
        }

        pinyinKey = "恢复原调";
        if (cmd.contains(pinyinKey)) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉, 暂不支持该指令");
            return true;
        }

        // Both full-screen blocks give the same apology, so entering and leaving full screen get
        // the same reply.
        pinyinKey = "全屏";
        String pinyinKey4Screen = "退出";
        if (cmd.contains(pinyinKey) && cmd.contains(pinyinKey4Screen)) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉, 暂不支持该指令");
            return true;
        }

        pinyinKey = "全屏";
        if (cmd.contains(pinyinKey)) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉, 暂不支持该指令");
            return true;
        }

        // A short text starting with 返回 or ending with 退出 sends Back. Exit phrases that name the
        // app were already sent home above.
        if ((cmd.startsWith("返回") || cmd.endsWith("退出")) && cmd.length() < 6) {
            return sendControlCommand(context, "Back");
        }


        // Page-turn phrases are matched anywhere in the text.
        if (cmd.contains("上一页") || cmd.contains("上页") || cmd.contains("前一页") || cmd.contains("前面一页")) {
            return sendControlCommand(context, "PrePage");
        }

        if (cmd.contains("下一页") || cmd.contains("下页") || cmd.contains("后一页") || cmd.contains("后面一页")) {
            return sendControlCommand(context, "NextPage");
        }

        if (cmd.contains("开始录音")) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            return true;
        }

        if (cmd.contains("停止录音")) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            return true;
        }


        String pinyinKeyMic = "麦克风";
        String pinyinKeyWordsK = "话筒";
        // Microphone volume needs a mic word plus a volume word. A lone 声 counts, so 麦克风大声点
        // qualifies.
        if ((cmd.contains(pinyinKeyMic) || cmd.contains(pinyinKeyWordsK))
                && (cmd.contains(pinyinKeyVolume) || cmd.contains(pinyinKeyVoice) || cmd.contains(pinyinKey4))) {
            return sendAdjustMicVolume(context, cmd);
        }

        // An effect change fires on an effect word together with 模式 or 换, or on any effect word
        // together with one of the four level names. sendAdjustEffect then reads the level from
        // the text.
        if ((cmd.contains("音效") && (cmd.contains("模式") || cmd.contains("换")))
                || (cmd.contains("效果") && (cmd.contains("模式") || cmd.contains("换")))
                || ((cmd.contains("效果") || cmd.contains("模式") || cmd.contains("音效"))
                && ((cmd.contains("入门") || cmd.contains("专业") || cmd.contains("唱将") || cmd.contains("天王"))))) {
            return sendAdjustEffect(context, cmd);
        }

        if (cmd.contains("上一首") || cmd.contains("上一曲") || cmd.contains("上一个")) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            return true;
        }


        // Seeking needs both a direction verb and a time unit and is answered as unsupported. A
        // direction verb alone falls through.
        if ((cmd.contains("快进") || cmd.contains("快退") || cmd.contains("倒退") || cmd.contains("后退") || cmd.contains("前进") || cmd.contains("向前"))
            && (cmd.contains("分") || cmd.contains("秒") || cmd.contains("小时"))) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            return true;
        }

        // BaseUtils parses ordinal phrases such as 第三首. Text with 删除 deletes the song, text with
        // 置顶 moves it to the top, and anything else plays it. If no Chinese number string is
        // found, nothing returns here. The text then goes on to the search step and skips the play
        // and favourite checks in the else branch.
        if (cmd.contains("第") && (cmd.contains("首") || cmd.contains("个"))) {
            String strCn = BaseUtils.getChineseNumberString(cmd);
            if (!TextUtils.isEmpty(strCn)) {
                int songIndex = BaseUtils.chineseToNumber(strCn);
                if (cmd.contains("删除")) {
                    return sendDeleteSong(context, songIndex);
                } else if (cmd.contains("置顶")) {
                    return sendTopSong(context, songIndex);
                } else {
                    return sendSelectSong(this.context, songIndex);
                }
            }
        } else {
            // The play, favourite and duet checks only run for text without an ordinal pattern.
            if (KtvTextUtils.isPlayCommand(cmd)) {
                return sendControlCommand(context, "Play");
            }

            String pinyinKeyMV = "收藏这首歌";
            String pinyinKeyMVLater = "收藏本首歌";
            if (cmd.contains(pinyinKeyMV) || cmd.contains(pinyinKeyMVLater)) {
                WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉, 暂不支持该指令");
                return true;
            }

            if (cmd.endsWith("与明星合唱")) {
                return openVideoList(context, "2");
            }
        }

        // Anything still unmatched is treated as a genre or search request. Command words are
        // stripped first, then openGenrePage may jump straight to a genre list. An empty remainder
        // means there is nothing to search.
        String key = KtvTextUtils.stripCommandWords(cmd);
        if (openGenrePage(key)) {
            return true;
        }

        if (TextUtils.isEmpty(key)) {
            return false;
        }

        // A key ending in 的歌 names a singer: the suffix and a leading 唱 or 听 are removed and no
        // song is kept, so 唱X的歌 searches for singer X. Any other key is kept whole as the song
        // fallback. If a helper throws, the key becomes the song and singer keeps whatever was
        // assigned before the throw.
        String singer = "";
        String fallbackSong;
        try {
            if (key.endsWith("的歌")) {
                singer = WordsUtils.deleteEndWords(key, "的歌");
                singer = WordsUtils.deleteStartWords(singer, "唱");
                singer = WordsUtils.deleteStartWords(singer, "听");
                fallbackSong = "";
                key = singer;
            } else {
                singer = "";
                fallbackSong = key;
            }
        } catch (Exception e) {
            e.printStackTrace();
            fallbackSong = key;
        }

        // In the singer branch key already lacks 的歌; for other keys this trims a trailing 的歌
        // before the singer lookup. An empty result returns false.
        String words = WordsUtils.deleteEndWords(key, "的歌");
        if (TextUtils.isEmpty(words)) {
            return false;
        }

        // With no explicit singer, KtvTextUtils.findSingerName looks for one inside the words.
        if (TextUtils.isEmpty(singer)) {
            singer = extractSinger(words);
        }

        // With a singer, the song is what remains of words after two deleteSpecialWordAndBefore
        // passes, the first on the singer plus 的 and the second on the bare singer. Without a
        // singer, the fallback key is the song.
        String song = !TextUtils.isEmpty(singer)
                ? WordsUtils.deleteSpecialWordAndBefore(WordsUtils.deleteSpecialWordAndBefore(words, singer + "的"), singer)
                : fallbackSong;

        // sendSearchCommand returns false only when both singer and song are empty.
        return sendSearchCommand(context, singer, song);
    }

    /**
     * Speaks one of two fixed replies depending on whether karaokePackage is installed; both
     * tables call it.
     */
    private void checkKaraokeInstalled() {
        boolean installed = KtvTextUtils.isPackageInstalled(this.context, karaokePackage);
        if (installed) {
            WordsUtils.sendAudioTextToSynthesizerService(this.context, "亲，该设备已安装K歌软件，不需要再次下载安装！");
        } else {
            WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,该设备未找到语音版K歌软件");
        }
    }

    /**
     * Keyword table for all other channels. It keeps the same first-match order and the same
     * control broadcasts as handleVoiceCommand. Page requests here open the page-jump deep link
     * with named page keys, and this table adds pinyin, singer, history, recommendation, login,
     * favourite, selected-song and shop pages. Its fallback tries rank pages and main pages
     * instead of genre lists.
     */
    private boolean handleNavigationCommand(Context context, String command) {
        String cmd = command.toLowerCase();
        boolean isKtvOrSinging = cmd.contains("唱歌") || cmd.contains("k歌");
        boolean isDownloadOrInstall = cmd.contains("下载") || cmd.contains("安装");
        if (isKtvOrSinging && isDownloadOrInstall) {
            checkKaraokeInstalled();
            return true;
        }

        if (KtvTextUtils.isKtvRequest(cmd)) {
            if (cmd.endsWith("我的k歌")) {
                return openPage(this.context, "my_page");
            }

            open();
            return true;
        }

        // Here pinyin and singer browsing open pages instead of giving an apology.
        String pinyinKey = "拼音点歌";
        if (cmd.endsWith(pinyinKey) && cmd.length() < 7) {
            return openPage(this.context, "pinyin_page");
        }

        pinyinKey = "歌手点歌";
        if (cmd.endsWith(pinyinKey) && cmd.length() < 7) {
            return openPage(this.context, "singer_page");
        }

        pinyinKey = "分类点歌";
        if (cmd.endsWith(pinyinKey) && cmd.length() < 7) {
            return openPage(this.context, "category_page&id=26");
        }

        pinyinKey = "热门排行";
        if (cmd.endsWith(pinyinKey) && cmd.length() < 7) {
            return openPage(this.context, "ranklist_page&id=83");
        }

        pinyinKey = "我的k歌";
        String pinyinKeyClass = "个人中心";
        if ((cmd.endsWith(pinyinKey) || cmd.endsWith(pinyinKeyClass)) && cmd.length() < 7) {
            return openPage(this.context, "my_page");
        }

        pinyinKey = "已唱歌曲";
        pinyinKeyClass = "唱过的歌";
        String pinyinKeyClass2 = "最近唱过";
        // 最近唱过 matches anywhere and the other two only as suffixes; all three need length < 7.
        if ((cmd.endsWith(pinyinKey) || cmd.endsWith(pinyinKeyClass) || cmd.contains(pinyinKeyClass2))
                && cmd.length() < 7) {
            return openPage(this.context, "history_page");
        }

        pinyinKey = "歌单推荐";
        if (cmd.endsWith(pinyinKey) && cmd.length() < 7) {
            return openPage(this.context, "songsheet_page&id=19");
        }

        pinyinKey = "首页";
        if (cmd.endsWith(pinyinKey) && cmd.length() < 7) {
            open();
            return true;
        }

        pinyinKey = "歌⼿点歌";
        if (cmd.endsWith(pinyinKey) && cmd.length() < 7) {
            return openPage(this.context, "singer_detail_page&id=9880");
        }

        pinyinKey = "歌曲演唱";
        if (cmd.endsWith(pinyinKey) && cmd.length() < 7) {
            return openPage(this.context, "record_page&id=1");
        }

        pinyinKey = "手机点歌";
        pinyinKeyClass = "⼿机扫码";
        pinyinKeyClass2 = "微信点歌";
        if (cmd.endsWith(pinyinKey)
                || cmd.endsWith(pinyinKeyClass)
                || cmd.endsWith(pinyinKeyClass2)
                || cmd.endsWith("扫码")
                || cmd.endsWith("扫码点歌")) {
            return openPage(this.context, "page_QR");
        }

        pinyinKey = "我的作品";
        if (cmd.endsWith(pinyinKey) && cmd.length() < 7) {
            return openPage(this.context, "my_page_product");
        }

        pinyinKey = "本地作品";
        pinyinKeyClass = "本地录音";
        pinyinKeyClass2 = "录音作品";
        if ((cmd.endsWith(pinyinKey)
                || cmd.endsWith(pinyinKeyClass)
                || cmd.endsWith(pinyinKeyClass2)) && cmd.length() < 7) {
            return openPage(this.context, "my_page_local_record");
        }

        pinyinKey = "猜你喜欢";
        pinyinKeyClass = "今日推荐";
        if ((cmd.endsWith(pinyinKey) || cmd.endsWith(pinyinKeyClass))
                && cmd.length() < 7) {
            return openPage(this.context, "guess_page");
        }

        // The login phrase has no length cap.
        pinyinKey = "登录页面";
        if (cmd.endsWith(pinyinKey)) {
            return openPage(this.context, "login_page");
        }

        pinyinKey = "会员购买";
        pinyinKeyClass = "开通会员";
        pinyinKeyClass2 = "会员页面";
        if (cmd.contains(pinyinKey)
                || cmd.contains(pinyinKeyClass)
                || cmd.contains(pinyinKeyClass2)) {
            return openPage(this.context, "subscribe_page");
        }

        pinyinKey = "副歌专区";
        if (cmd.endsWith(pinyinKey)) {
            return openPage(this.context, "chorus_page");
        }

        pinyinKey = "演唱会";
        if (cmd.endsWith(pinyinKey) && cmd.length() < 6) {
            return openPage(this.context, "concert_video_page&id=1");
        }

        pinyinKey = "教唱视频";
        if (cmd.endsWith(pinyinKey)) {
            return openPage(this.context, "main_page&id=12");
        }

        pinyinKey = "教唱分栏";
        pinyinKeyClass = "教唱专区";
        if (cmd.endsWith(pinyinKey) || cmd.endsWith(pinyinKeyClass)) {
            return openPage(this.context, "main_page&id=12&subid=1");
        }


        pinyinKey = "麦克风指南";
        if (cmd.endsWith(pinyinKey)) {
            return openPage(this.context, "mic_connect_shop_page");
        }

        // Same exit rule as the voice table: an exit verb plus an app or singing word sends the
        // device home.
        if (cmd.contains("退出")
                || cmd.contains("结束")
                || cmd.contains("关闭")
        ) {
            if (cmd.contains("应用")
                    || cmd.contains("软件")
                    || cmd.contains("k歌")
                    || cmd.contains("唱歌")
            ) {
                LaunchUtils.goHome(context);
                return true;
            }
        }

        pinyinKey = "排行榜";
        pinyinKeyClass = "歌曲排行";
        if (cmd.endsWith(pinyinKey) || cmd.endsWith(pinyinKeyClass)) {
            return openPage(this.context, "main_page&id=4&subid=1");
        }

        // Hot songs and frequently sung songs all open one main-page subsection, while the general
        // chart and new-song phrases share another. In the voice table these are separate lists.
        pinyinKey = "热门歌曲";
        pinyinKeyClass = "热门榜";
        pinyinKeyClass2 = "热门歌";
        String pinyinKeyClass3 = "最热歌";
        String pinyinKeyClass4 = "常唱歌";
        String pinyinKeyClass5 = "常唱歌曲";
        String pinyinKeyClass6 = "热门点唱";
        String pinyinKeyClass7 = "热门点歌";
        String pinyinKeyClass8 = "常点歌";
        String pinyinKeyClass9 = "最热榜";
        if (cmd.endsWith(pinyinKey)
                || cmd.endsWith(pinyinKeyClass)
                || cmd.endsWith(pinyinKeyClass2)
                || cmd.endsWith(pinyinKeyClass3)
                || cmd.endsWith(pinyinKeyClass4)
                || cmd.endsWith(pinyinKeyClass5)
                || cmd.endsWith(pinyinKeyClass6)
                || cmd.endsWith(pinyinKeyClass7)
                || cmd.endsWith(pinyinKeyClass8)
                || cmd.endsWith(pinyinKeyClass9)
        ) {
            return openPage(this.context, "main_page&id=4&subid=2");
        }

        pinyinKey = "常唱榜";
        pinyinKeyClass = "常点榜";
        pinyinKeyClass2 = "常唱";
        if (cmd.endsWith(pinyinKey)
                || cmd.endsWith(pinyinKeyClass)
                || (cmd.endsWith(pinyinKeyClass2) && cmd.contains("打开"))
        ) {
            return openPage(this.context, "main_page&id=4&subid=2");
        }

        pinyinKey = "新歌速递";
        pinyinKeyClass = "新歌榜";
        pinyinKeyClass2 = "最新发布";
        pinyinKeyClass3 = "最近新歌";
        String pinyinKeyClass10 = "新歌排名";
        String pinyinKeyClass11 = "新歌排行";
        String pinyinKeyClass12 = "新歌飙升";
        String pinyinKeyClass13 = "最新歌";
        if (cmd.endsWith(pinyinKey)
                || cmd.endsWith(pinyinKeyClass)
                || cmd.endsWith(pinyinKeyClass2)
                || cmd.endsWith(pinyinKeyClass3)
                || cmd.endsWith(pinyinKeyClass10)
                || cmd.endsWith(pinyinKeyClass11)
                || cmd.endsWith(pinyinKeyClass12)
                || cmd.endsWith(pinyinKeyClass13)
        ) {
            return openPage(this.context, "main_page&id=4&subid=1");
        }

        if (cmd.endsWith("热搜榜")) {
            return openPage(this.context, "main_page&id=4&subid=6");
        }

        if (cmd.endsWith("成就榜")) {
            return openPage(this.context, "main_page&id=4&subid=4");
        }

        if (cmd.endsWith("潜力榜")) {
            return openPage(this.context, "main_page&id=4&subid=3");
        }

        // From here on the control phrases match the voice table one for one and send the same
        // broadcasts.
        if (cmd.contains("下一首")
                || cmd.contains("切歌")
                || cmd.contains("不要这首歌")
                || cmd.contains("换一首")
                || cmd.contains("跳过这首歌")
                || cmd.contains("不唱这首歌")
                || cmd.contains("下一曲")
                || cmd.contains("下一个")) {
            return sendControlCommand(context, "Play next");
        }

        pinyinKey = "暂停";
        if (cmd.contains(pinyinKey) && cmd.length() < 6) {
            return sendControlCommand(context, "Pause");
        }

        pinyinKey = "停止播放";
        pinyinKeyClass = "结束播放";
        String pinyinKeyClass15 = "停止k歌";
        String pinyinKeyClass16 = "停止唱";
        if (cmd.contains(pinyinKey) ||
                cmd.contains(pinyinKeyClass) ||
                cmd.contains(pinyinKeyClass15) ||
                (cmd.contains(pinyinKeyClass16) && cmd.length() < 6)) {
            return sendControlCommand(context, "Stop");
        }

        pinyinKey = "重唱";
        pinyinKeyClass = "重听";
        String pinyinKeyClass17 = "重播";
        String pinyinKeyClass18 = "重新播放";
        String pinyinKeyClass19 = "重新唱";
        String pinyinKeyClass20 = "重新来";
        String pinyinKeyClass21 = "重来一遍";
        String pinyinKeyClass22 = "再唱一";
        String pinyinKeyClass23 = "再来一";
        String pinyinKeyClass24 = "重来一";
        String pinyinKeyClass25 = "再听一";
        if ((cmd.contains(pinyinKey)
                || cmd.contains(pinyinKeyClass)
                || cmd.contains(pinyinKeyClass17)
                || cmd.contains(pinyinKeyClass18)
                || cmd.contains(pinyinKeyClass19)
                || cmd.contains(pinyinKeyClass20)
                || cmd.contains(pinyinKeyClass21)
                || cmd.contains(pinyinKeyClass22)
                || cmd.contains(pinyinKeyClass23)
                || cmd.contains(pinyinKeyClass24)
                || cmd.contains(pinyinKeyClass25))

                && !cmd.contains("我想唱")
                && !cmd.contains("我要唱")
                && cmd.length() < 8
        ) {
            return sendControlCommand(context, "ReSing");
        }


        pinyinKey = "伴奏";
        String pinyinKeyVolume = "音量";
        String pinyinKeyVoice = "声音";
        String pinyinKey4 = "声";
        if (cmd.contains(pinyinKey)
                && (cmd.contains(pinyinKeyVolume) || cmd.contains(pinyinKeyVoice) || cmd.contains(pinyinKey4))) {
            return sendAdjustMusicVolume(context, cmd);
        }

        pinyinKey = "原唱";
        String pinyinKey2 = "原音";
        String pinyinKey3 = "原声";
        if (cmd.contains(pinyinKey) || cmd.contains(pinyinKey2) || cmd.contains(pinyinKey3)) {
            boolean enable = !cmd.contains("开") && !cmd.contains("启用") && !cmd.contains("开启") && (cmd.contains("关") || cmd.contains("消")) ? false : true;
            return sendSwitchOriginal(context, enable);
        }

        pinyinKey = "伴唱";
        String pinyinKey2Tone = "伴奏";
        String pinyinKey3Tone = "伴音";
        if (cmd.contains(pinyinKey) || cmd.contains(pinyinKey2Tone) || cmd.contains(pinyinKey3Tone)) {
            // 只有明确要求关闭伴唱时才切到原唱
            boolean enable = cmd.contains("开") || cmd.contains("启用") || cmd.contains("开启") || !cmd.contains("关") ? false : true;
            return sendSwitchOriginal(context, enable);
        }

        if (cmd.contains("打分")
                || cmd.contains("评分")) {
            boolean enable = !cmd.contains("开") && !cmd.contains("启用") && !cmd.contains("开启") && (cmd.contains("关") || cmd.contains("消")) ? false : true;
            return sendSwitchScoring(context, enable);
        }

        pinyinKey = "音调";
        if (cmd.contains(pinyinKey) && (cmd.contains("高") || cmd.contains("升") || cmd.contains("加") || cmd.contains("大"))) {
            int value = 1;
            return sendAdjustTone(context, value);
        }

        pinyinKey = "音调";
        if (cmd.contains(pinyinKey) && (cmd.contains("低") || cmd.contains("降") || cmd.contains("减") || cmd.contains("小"))) {
            int value = -1;
            return sendAdjustTone(context, value);
        }

        pinyinKey = "恢复原调";
        if (cmd.contains(pinyinKey)) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉, 暂不支持该指令");
            return true;
        }

        pinyinKey = "全屏";
        String pinyinKey4Screen = "退出";
        if (cmd.contains(pinyinKey) && cmd.contains(pinyinKey4Screen)) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉, 暂不支持该指令");
            return true;
        }

        pinyinKey = "全屏";
        if (cmd.contains(pinyinKey)) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉, 暂不支持该指令");
            return true;
        }

        if ((cmd.startsWith("返回") || cmd.endsWith("退出")) && cmd.length() < 6) {
            return sendControlCommand(context, "Back");
        }

        if (cmd.contains("上一页") || cmd.contains("上页") || cmd.contains("前一页") || cmd.contains("前面一页")) {
            return sendControlCommand(context, "PrePage");
        }

        if (cmd.contains("下一页") || cmd.contains("下页") || cmd.contains("后一页") || cmd.contains("后面一页")) {
            return sendControlCommand(context, "NextPage");
        }

        if (cmd.contains("开始录音")) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            return true;
        }

        if (cmd.contains("停止录音")) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            return true;
        }


        String pinyinKeyMic = "麦克风";
        String pinyinKeyWordsK = "话筒";
        if ((cmd.contains(pinyinKeyMic) || cmd.contains(pinyinKeyWordsK))
                && (cmd.contains(pinyinKeyVolume) || cmd.contains(pinyinKeyVoice) || cmd.contains(pinyinKey4))) {
            return sendAdjustMicVolume(context, cmd);
        }

        if ((cmd.contains("音效") && (cmd.contains("模式") || cmd.contains("换")))
                || (cmd.contains("效果") && (cmd.contains("模式") || cmd.contains("换")))
                || ((cmd.contains("效果") || cmd.contains("模式") || cmd.contains("音效"))
                && ((cmd.contains("入门") || cmd.contains("专业") || cmd.contains("唱将") || cmd.contains("天王"))))) {
            return sendAdjustEffect(context, cmd);
        }

        if (cmd.contains("上一首") || cmd.contains("上一曲") || cmd.contains("上一个")) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            return true;
        }

        if ((cmd.contains("快进") || cmd.contains("快退") || cmd.contains("倒退") || cmd.contains("后退") || cmd.contains("前进") || cmd.contains("向前"))
                && (cmd.contains("分") || cmd.contains("秒") || cmd.contains("小时"))) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            return true;
        }

        // Same ordinal handling as the voice table. With no number found, the text falls through
        // to the search step without the else-branch checks.
        if (cmd.contains("第") && (cmd.contains("首") || cmd.contains("个"))) {
            String strCn = BaseUtils.getChineseNumberString(cmd);
            if (!TextUtils.isEmpty(strCn)) {
                int songIndex = BaseUtils.chineseToNumber(strCn);
                if (cmd.contains("删除")) {
                    return sendDeleteSong(context, songIndex);
                } else if (cmd.contains("置顶")) {
                    return sendTopSong(context, songIndex);
                } else {
                    return sendSelectSong(this.context, songIndex);
                }
            }
        } else {
            if (KtvTextUtils.isPlayCommand(cmd)) {
                return sendControlCommand(context, "Play");
            }

            // Favourite, selected-song and shop pages exist only in this table; the shop phrase
            // needs length < 6.
            if (cmd.endsWith("我的收藏")
                    || cmd.endsWith("收藏的歌曲")
                    || cmd.endsWith("我的歌单")
                    || cmd.endsWith("我的最爱")
                    || cmd.endsWith("收藏列表")
                    || cmd.endsWith("打开收藏")
                    || cmd.endsWith("收藏歌单")
            ) {
                return openPage(this.context, "my_page_favorite");
            }

            String pinyinKeyMV = "收藏这首歌";
            String pinyinKeyMVLater = "收藏本首歌";
            if (cmd.contains(pinyinKeyMV) || cmd.contains(pinyinKeyMVLater)) {
                WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉, 暂不支持该指令");
                return true;
            }

            if (cmd.endsWith("已点歌曲")) {
                return openPage(this.context, "page_selected_song_list");
            }

            if (cmd.contains("商城") && cmd.length() < 6) {
                return openPage(this.context, "shop_page");
            }
        }

        // openRankPage runs before openMainPage, so a bare 广场舞 key opens the rank list while 广场舞专区
        // only matches the main page.
        String key = KtvTextUtils.stripCommandWords(cmd);
        if (openRankPage(key)) {
            return true;
        }

        if (openMainPage(key)) {
            return true;
        }

        if (TextUtils.isEmpty(key)) {
            return false;
        }

        // The singer and song split below follows the same steps as in the voice table.
        String singer = "";
        String fallbackSong;
        try {
            if (key.endsWith("的歌")) {
                singer = WordsUtils.deleteEndWords(key, "的歌");
                singer = WordsUtils.deleteStartWords(singer, "唱");
                singer = WordsUtils.deleteStartWords(singer, "听");
                fallbackSong = "";
                key = singer;
            } else {
                singer = "";
                fallbackSong = key;
            }
        } catch (Exception e) {
            e.printStackTrace();
            fallbackSong = key;
        }

        String words = WordsUtils.deleteEndWords(key, "的歌");
        if (TextUtils.isEmpty(words)) {
            return false;
        }

        if (TextUtils.isEmpty(singer)) {
            singer = extractSinger(words);
        }

        String song = !TextUtils.isEmpty(singer)
                ? WordsUtils.deleteSpecialWordAndBefore(WordsUtils.deleteSpecialWordAndBefore(words, singer + "的"), singer)
                : fallbackSong;

        return sendSearchCommand(context, singer, song);
    }

    // 提取歌手名
    private String extractSinger(String words) {
        // The result is whatever KtvTextUtils.findSingerName finds in words, using the field
        // context. An empty result makes the caller search by song only.
        return KtvTextUtils.findSingerName(context, words);
    }

    /**
     * Maps genre, language and era keys to song-list detail types. Trailing 的歌, 的歌曲 and 歌曲 are
     * trimmed first, in that order, so 粤语歌曲 and 粤语的歌 both reduce to 粤语. Checks are suffix matches
     * and the first hit returns; false tells the caller to keep going.
     */
    private boolean openGenrePage(String key) {
        key = WordsUtils.deleteEndWords(WordsUtils.deleteEndWords(WordsUtils.deleteEndWords(key, "的歌"),
                "的歌曲"), "歌曲");

        if (key.endsWith("普通话")
        ) {
            return openSongListDetail(context, "2&id=1");
        }

        if (key.endsWith("广场舞")
        ) {
            return openSongListDetail(context, "2&id=31");
        }

        if (key.endsWith("粤语")
        ) {
            return openSongListDetail(context, "2&id=36");
        }

        if (key.endsWith("闽南语")
        ) {
            return openSongListDetail(context, "2&id=76");
        }

        if (key.endsWith("抖音热门")
        ) {
            return openSongListDetail(context, "2&id=32");
        }

        // Java's && binds tighter than ||, so each of the two children's keywords carries its own
        // length < 6 cap.
        if (key.endsWith("儿童") && key.length() < 6
                || key.endsWith("儿歌") && key.length() < 6
        ) {
            return openSongListDetail(context, "2&id=33");
        }

        if (key.endsWith("男女对唱")
        ) {
            return openSongListDetail(context, "2&id=14");
        }

        if (key.endsWith("经典红歌")
        ) {
            return openSongListDetail(context, "2&id=64");
        }

        // 歌曲年代分类
        if (key.endsWith("一九八零前")
                || key.endsWith("1980前")
        ) {
            return openSongListDetail(context, "2&id=822");
        }

        // Era keys accept both Chinese-numeral and digit spellings.
        if (key.endsWith("八零后")
                || key.endsWith("80后")
        ) {
            return openSongListDetail(context, "2&id=823");
        }

        if (key.endsWith("九零后")
                || key.endsWith("90后")
        ) {
            return openSongListDetail(context, "2&id=823");
        }

        if (key.endsWith("零零后")
                || key.endsWith("00后")
        ) {
            return openSongListDetail(context, "2&id=824");
        }

        // 二零一零后 and 2010后 must be tested before 一零后 and 10后, because they end with those shorter
        // suffixes and map to a different type.
        if (key.endsWith("二零一零后")
                || key.endsWith("2010后")
        ) {
            return openSongListDetail(context, "2&id=825");
        }

        if (key.endsWith("一零后")
                || key.endsWith("10后")
        ) {
            return openSongListDetail(context, "2&id=824");
        }

        return false;
    }

    /**
     * Maps section names to numbered main-page ids through the page-jump link, after the same
     * suffix trimming as openGenrePage. Checks run in order and the first hit returns.
     */
    private boolean openMainPage(String key) {
        key = WordsUtils.deleteEndWords(WordsUtils.deleteEndWords(WordsUtils.deleteEndWords(key, "的歌"),
                "的歌曲"), "歌曲");

        if (key.endsWith("推荐歌单")
                || key.endsWith("热门歌单")
        ) {
            return openPage(context, "main_page&id=1");
        }

        if (key.endsWith("趣味玩法")
        ) {
            return openPage(context, "main_page&id=2");
        }

        if (key.endsWith("点歌台")
                || key.endsWith("点歌界面")
                || key.endsWith("点歌页面")
        ) {
            return openPage(context, "main_page&id=3");
        }

        if (key.endsWith("排行榜")
        ) {
            return openPage(context, "main_page&id=4");
        }

        if (key.endsWith("儿童专区")
        ) {
            return openPage(context, "main_page&id=5");
        }

        if (key.endsWith("长辈专区")
        ) {
            return openPage(context, "main_page&id=6");
        }

        if (key.endsWith("与明星合唱")
        ) {
            return openPage(context, "main_page&id=7");
        }

        // 广场舞专区 matches at any length, bare 广场舞 only below length 6.
        if (key.endsWith("广场舞专区")
                || key.endsWith("广场舞") && key.length() < 6
        ) {
            return openPage(context, "main_page&id=8");
        }

        if (key.endsWith("汽车生活")
        ) {
            return openPage(context, "main_page&id=9");
        }

        // vip, already lower-cased by the handler, needs length < 6; the two membership phrases
        // match at any length.
        if (key.endsWith("vip") && key.length() < 6
                || key.endsWith("会员尊享")
                || key.endsWith("会员专区")
        ) {
            return openPage(context, "main_page&id=10");
        }

        if (key.endsWith("演唱会专区")
                || key.endsWith("演唱会") && key.length() < 6
        ) {
            return openPage(context, "main_page&id=11");
        }

        if (key.endsWith("教唱专区")
        ) {
            return openPage(context, "main_page&id=12");
        }

        return false;
    }

    /**
     * Maps chart names and style or mood words to rank-list pages. Named charts are suffix
     * matches. Style and mood words match anywhere, but only in keys shorter than 6 characters, so
     * 流行歌 qualifies while a longer sentence containing 流行 goes on to search.
     */
    private boolean openRankPage(String key) {
        key = WordsUtils.deleteEndWords(WordsUtils.deleteEndWords(WordsUtils.deleteEndWords(key, "的歌"),
                "的歌曲"), "歌曲");

        if (key.endsWith("民歌榜")) {
            return openPage(context, "ranklist_page&id=83");
        }

        if (key.endsWith("广场舞")
        ) {
            return openPage(context, "ranklist_page&id=31");
        }

        if (key.endsWith("经典榜")
        ) {
            return openPage(context, "ranklist_page&id=56");
        }

        if (key.endsWith("校园榜")
        ) {
            return openPage(context, "ranklist_page&id=29");
        }

        if (key.endsWith("抖音榜")
        ) {
            return openPage(context, "ranklist_page&id=11");
        }

        if (key.endsWith("影视榜")
        ) {
            return openPage(context, "ranklist_page&id=39");
        }

        if (key.contains("流行") && key.length() < 6
        ) {
            return openPage(context, "ranklist_page&id=9");
        }

        if (key.contains("嘻哈") && key.length() < 6
        ) {
            return openPage(context, "ranklist_page&id=713");
        }

        if (key.contains("民谣") && key.length() < 6
        ) {
            return openPage(context, "ranklist_page&id=45");
        }

        if (key.contains("摇滚") && key.length() < 6
        ) {
            return openPage(context, "ranklist_page&id=42");
        }

        if (key.contains("古风") && key.length() < 6
        ) {
            return openPage(context, "ranklist_page&id=66");
        }

        if (key.contains("思念") && key.length() < 6
        ) {
            return openPage(context, "ranklist_page&id=44");
        }

        if (key.contains("幸福") && key.length() < 6
        ) {
            return openPage(context, "ranklist_page&id=511");
        }

        if (key.contains("治愈") && key.length() < 6
        ) {
            return openPage(context, "ranklist_page&id=444");
        }

        if (key.contains("孤独") && key.length() < 6
        ) {
            return openPage(context, "ranklist_page&id=71");
        }

        if (key.contains("伤感") && key.length() < 6
        ) {
            return openPage(context, "ranklist_page&id=15");
        }

        if (key.contains("激情") && key.length() < 6
        ) {
            return openPage(context, "ranklist_page&id=82");
        }

        if (key.contains("综艺") && key.length() < 6
        ) {
            return openPage(context, "ranklist_page&id=87");
        }

        if (key.contains("网络") && key.length() < 6
        ) {
            return openPage(context, "ranklist_page&id=32");
        }

        return false;
    }

    /**
     * Every control broadcast has the same shape: explicit package targetPackage, one fixed
     * action, and a Bundle whose Command string names the action. FLAG_INCLUDE_STOPPED_PACKAGES
     * lets it reach apps in the stopped state. Exceptions are printed and swallowed and true is
     * still returned, so the caller treats the command as handled whether or not delivery worked.
     */
    private boolean sendControlCommand(Context context, String cmd) {
        try {
            MyLog.d(logTag, "control action:" + cmd);
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.changba.tv.action.control");
            Bundle musicBundle = new Bundle();
            musicBundle.putString("Command", cmd);
            intent.putExtras(musicBundle);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Artist and Song extras are added only when non-empty, so a singer-only request carries no
     * Song key. It returns false only when both are empty; later failures still return true.
     */
    private boolean sendSearchCommand(Context context, String singer, String song) {
        try {
            MyLog.d(logTag, "search singer:" + singer + ", song:" + song);
            if (TextUtils.isEmpty(singer) && TextUtils.isEmpty(song)) {
                return false;
            }

            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.changba.tv.action.control");
            Bundle musicBundle = new Bundle();
            musicBundle.putString("Command", "Search");
            if (!TextUtils.isEmpty(singer)) {
                musicBundle.putString("Artist", singer);
            }
            if (!TextUtils.isEmpty(song)) {
                musicBundle.putString("Song", song);
            }
            intent.putExtras(musicBundle);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Spoken positions are 1-based and the Index extra is 0-based, so n becomes max(0, n - 1): 3
     * becomes 2, and 0 or a negative parse result becomes 0. This uses the Play command with an
     * Index extra, unlike the bare Play control.
     */
    private boolean sendSelectSong(Context context, int index) {
        try {
            MyLog.d(logTag, "select song index:" + index);
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.changba.tv.action.control");
            Bundle musicBundle = new Bundle();
            musicBundle.putString("Command", "Play");
            musicBundle.putInt("Index", Math.max(0, index - 1));
            intent.putExtras(musicBundle);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Same index conversion as sendSelectSong, under the DeleteSong command.
     */
    private boolean sendDeleteSong(Context context, int index) {
        try {
            MyLog.d(logTag, "delete song index:" + index);
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.changba.tv.action.control");
            Bundle musicBundle = new Bundle();
            musicBundle.putString("Command", "DeleteSong");
            musicBundle.putInt("Index", Math.max(0, index - 1));
            intent.putExtras(musicBundle);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Same index conversion, under the TopSong command.
     */
    private boolean sendTopSong(Context context, int index) {
        try {
            MyLog.d(logTag, "top song index:" + index);
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.changba.tv.action.control");
            Bundle musicBundle = new Bundle();
            musicBundle.putString("Command", "TopSong");
            musicBundle.putInt("Index", Math.max(0, index - 1));
            intent.putExtras(musicBundle);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Flag carries the on/off decision made by the caller's keyword rules.
     */
    private boolean sendSwitchOriginal(Context context, boolean enable) {
        try {
            MyLog.d(logTag, "switchOriginal:" + enable);
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.changba.tv.action.control");
            Bundle musicBundle = new Bundle();
            musicBundle.putString("Command", "SwitchOriginal");
            musicBundle.putBoolean("Flag", enable);
            intent.putExtras(musicBundle);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Same broadcast shape, with SwitchScoring and a boolean Flag.
     */
    private boolean sendSwitchScoring(Context context, boolean enable) {
        try {
            MyLog.d(logTag, "SwitchScoring:" + enable);
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.changba.tv.action.control");
            Bundle musicBundle = new Bundle();
            musicBundle.putString("Command", "SwitchScoring");
            musicBundle.putBoolean("Flag", enable);
            intent.putExtras(musicBundle);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Builds a signed step from the text. The size defaults to 1 and is replaced by any Chinese
     * number BaseUtils finds, and 大 or 加 is tested before 小 or 减. If the number helper gives 3,
     * 麦克风音量减三 sends -3 and 麦克风音量加三 sends +3. Text without a direction word sends the value as
     * parsed.
     */
    private boolean sendAdjustMicVolume(Context context, String cmd) {
        // Empty text counts as handled and sends nothing.
        if (TextUtils.isEmpty(cmd))
            return true;
        int value = 1;
        String s = BaseUtils.getChineseNumberString(cmd);
        if (!TextUtils.isEmpty(s)) {
            value = BaseUtils.chineseToNumber(s);
        }
        if (cmd.contains("大") || cmd.contains("加")) {
            return sendAdjustMicVolume(context, value);
        } else if (cmd.contains("小") || cmd.contains("减"))
            return sendAdjustMicVolume(context, -value);
        else
            return sendAdjustMicVolume(context, value);
    }

    /**
     * Overload that does the sending; Value is the signed step.
     */
    private boolean sendAdjustMicVolume(Context context, int value) {
        try {
            MyLog.d(logTag, "AdjustMicVolume:" + value);
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.changba.tv.action.control");
            Bundle musicBundle = new Bundle();
            musicBundle.putString("Command", "AdjustMicVolume");
            musicBundle.putInt("Value", value);
            intent.putExtras(musicBundle);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Same parsing as the microphone version, including the default of 1 and the direction order,
     * but sent as the accompaniment volume broadcast.
     */
    private boolean sendAdjustMusicVolume(Context context, String cmd) {
        if (TextUtils.isEmpty(cmd))
            return true;
        int value = 1;
        String s = BaseUtils.getChineseNumberString(cmd);
        if (!TextUtils.isEmpty(s)) {
            value = BaseUtils.chineseToNumber(s);
        }
        if (cmd.contains("大") || cmd.contains("加")) {
            return sendAdjustMusicVolume(context, value);
        } else if (cmd.contains("小") || cmd.contains("减")) {
            return sendAdjustMusicVolume(context, -value);
        } else
            return sendAdjustMusicVolume(context, value);
    }

    /**
     * Value is the signed step worked out by the text overload.
     */
    private boolean sendAdjustMusicVolume(Context context, int value) {
        try {
            MyLog.d(logTag, "AdjustMusicVolume:" + value);
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.changba.tv.action.control");
            Bundle musicBundle = new Bundle();
            musicBundle.putString("Command", "AdjustMusicVolume");
            musicBundle.putInt("Value", value);
            intent.putExtras(musicBundle);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Callers pass only +1 or -1.
     */
    private boolean sendAdjustTone(Context context, int value) {
        try {
            MyLog.d(logTag, "AdjustTone:" + value);
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.changba.tv.action.control");
            Bundle musicBundle = new Bundle();
            musicBundle.putString("Command", "AdjustTone");
            musicBundle.putInt("Value", value);
            intent.putExtras(musicBundle);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Picks the effect level from the text. 入门 wins and gives 0 even when other level words
     * appear; otherwise 专业 gives 1, 唱将 2 and 天王 3. Text with no level word, such as 换音效, also
     * sends 0.
     */
    private boolean sendAdjustEffect(Context context, String cmd) {

        try {
            MyLog.d(logTag, "AdjustEffect:" + cmd);
            int value = 0;
            if (!cmd.contains("入门")) {
                if (cmd.contains("专业"))
                    value = 1;
                else if (cmd.contains("唱将"))
                    value = 2;
                else if (cmd.contains("天王"))
                    value = 3;
            }
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.changba.tv.action.control");
            Bundle musicBundle = new Bundle();
            musicBundle.putString("Command", "AdjustEffect");
            musicBundle.putInt("Value", value);
            intent.putExtras(musicBundle);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Opens a named app page through an ACTION_VIEW deep link whose page parameter is the given
     * key, so keys such as main_page&id=4&subid=1 add id and subid query parameters. NEW_TASK is
     * needed to start an activity from a non-activity context, and CLEAR_TOP clears activities
     * above an existing instance. Any exception, such as no activity resolving the link, returns
     * false.
     */
    private boolean openPage(Context context, String key) {
        try {
            MyLog.d(logTag, "p," + key);
            String uri = "cbtv://changba/jump?page=" + key;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.setPackage("com.changba.sd");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Same launch pattern with the list-tab link; the id goes into its type parameter.
     */
    private boolean openSongListTab(Context context, String id) {
        try {
            MyLog.d(logTag, "songlist," + id);
            String uri = "cbtv://changba/listtab?type=" + id;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.setPackage("com.changba.sd");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Same launch pattern with the song-list detail link; an id such as 8&id=10 gives type 8 and
     * id 10 as separate parameters.
     */
    private boolean openSongListDetail(Context context, String id) {
        try {
            MyLog.d(logTag, "songlist," + id);
            String uri = "cbtv://changba/songlistdetail?type=" + id;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.setPackage("com.changba.sd");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Same launch pattern with the video-list link; the id goes into its type parameter.
     */
    private boolean openVideoList(Context context, String id) {
        try {
            MyLog.d(logTag, "songlist," + id);
            String uri = "cbtv://changba/videolist?type=" + id;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.setPackage("com.changba.sd");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

}
