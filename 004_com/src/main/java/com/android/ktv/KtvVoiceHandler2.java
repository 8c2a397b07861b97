package com.android.ktv;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

/**
 * 闪电唱K歌语音控制
 */
public class KtvVoiceHandler2 extends KtvController {
    private String TAG = "ShineKtv";
    /**
     * openByRawName, openBySingerName and openBySongName pass this same field to dispatchCommand,
     * so the null check at the top of dispatchCommand also covers the matchers and helpers that
     * read the field directly.
     */
    private Context context;
    /**
     * Default target package. Each intent is limited to it by setPackage, and open, hasApp and
     * announceAppStatus launch or check it. setPackageName replaces it for all later calls.
     */
    private String vodPackageName = "com.shinektv.vod";
    /**
     * Starts equal to vodPackageName in the constructor. setTargetPackage replaces it with any
     * non-empty id and ignores empty or null ones.
     */
    private String packageOverride;


    public KtvVoiceHandler2(Context context) {
        this.context = context;
        packageOverride = vodPackageName;
    }

    /**
     * Maps the last words of the stripped keyword text to a home_page_jump code and returns what
     * jumpToPageCode returns. It returns false when no ending matches, so dispatchCommand moves on
     * to the theme matcher. Both "的歌" and "的歌曲" endings are trimmed first, so "打开古风音乐的歌曲" is
     * tested as "打开古风音乐" and sends "gufeng".
     */
    private boolean matchCategoryCommand(String text) {
        String trimmed = WordsUtils.deleteEndWords(text, "的歌");
        trimmed = WordsUtils.deleteEndWords(trimmed, "的歌曲");
        if (trimmed.endsWith("拼音点歌")) {
            return jumpToHomePage(context, "pinyin");
        }
        if (trimmed.endsWith("歌星点歌")) {
            return jumpToHomePage(context, "singer");
        }
        if (trimmed.endsWith("分类点歌")) {
            return jumpToHomePage(context, "theme");
        }
        if (trimmed.endsWith("综艺节目")) {
            return jumpToHomePage(context, "variety");
        }
        if (trimmed.endsWith("抖音神曲")) {
            return jumpToHomePage(context, "douyin");
        }
        if (trimmed.endsWith("古风音乐")) {
            return jumpToHomePage(context, "gufeng");
        }
        if (trimmed.endsWith("已唱歌曲")) {
            return jumpToHomePage(context, "sung");
        }
        if (trimmed.endsWith("缓存歌曲")) {
            return jumpToHomePage(context, "local");
        }
        return false;
    }

    /**
     * Second chance for page names after the exact-text rules in dispatchCommand. It matches on
     * endings, so any prefix such as "打开" or "进入" is allowed. It returns false when nothing
     * matches, or when jumpToPageCode fails, and then the category matcher is tried.
     */
    private boolean matchPageCommand(String text) {
        String trimmed = WordsUtils.deleteEndWords(text, "的歌");
        trimmed = WordsUtils.deleteEndWords(trimmed, "的歌曲");
        if (trimmed.endsWith("首页")) {
            return jumpToPage(context, "home");
        }
        if (trimmed.endsWith("热歌榜")) {
            return jumpToPage(context, "hot");
        }
        // These three phrases open the same "home" page as "首页".
        if (trimmed.endsWith("点歌台") || trimmed.endsWith("点歌界面") || trimmed.endsWith("点歌页面")) {
            return jumpToPage(context, "home");
        }
        if (trimmed.endsWith("儿童专区")) {
            return jumpToPage(context, "children");
        }
        if (trimmed.endsWith("长辈专区")) {
            return jumpToPage(context, "elder");
        }
        if (trimmed.endsWith("语种点歌")) {
            return jumpToPage(context, "language");
        }
        if (trimmed.endsWith("搜索歌曲")) {
            return jumpToPage(context, "search");
        }
        if (trimmed.endsWith("已点歌曲")) {
            return jumpToPage(context, "selected");
        }
        // The length limit applies only to the bare "vip" ending. "打开vip" has 5 characters and
        // passes. "我要听会唱vip" has 8 characters, so it goes on to later matchers unless it ends in a
        // 会员 phrase.
        if ((trimmed.endsWith("vip") && trimmed.length() < 6) || trimmed.endsWith("会员尊享") || trimmed.endsWith("会员专区")) {
            return jumpToPage(context, "vip");
        }
        // Tested last, so a text such as "打开首页设置" already matched "首页"? No: it ends in "设置", and
        // the earlier endings are all checked first, so only texts ending in "我的" or "设置" and no
        // earlier page word reach the profile page.
        if (trimmed.endsWith("我的") || trimmed.endsWith("设置")) {
            return jumpToPage(context, "profile");
        }
        return false;
    }

    /**
     * Matches theme categories by ending and sends theme_page_jump with a numeric code. It also
     * trims a bare "歌曲" ending, so "军歌歌曲" is tested as "军歌".
     */
    private boolean matchThemeCommand(String text) {
        String trimmed = WordsUtils.deleteEndWords(text, "的歌");
        trimmed = WordsUtils.deleteEndWords(trimmed, "的歌曲");
        trimmed = WordsUtils.deleteEndWords(trimmed, "歌曲");
        // Long texts are refused here, even when they end in a theme word. For example, a
        // 9-character request ending in "合唱" is treated as a song or singer search instead.
        if (trimmed.length() > 8) {
            return false;
        }
        if (trimmed.endsWith("节日")) {
            return jumpToThemePage(40);
        }
        if (trimmed.endsWith("情歌对唱")) {
            return jumpToThemePage(39);
        }
        if (trimmed.endsWith("合唱")) {
            return jumpToThemePage(5);
        }
        if (trimmed.endsWith("军歌")) {
            return jumpToThemePage(3);
        }
        if (trimmed.endsWith("快乐童年")) {
            return jumpToThemePage(7);
        }
        if (trimmed.endsWith("戏曲")) {
            return jumpToThemePage(29);
        }
        if (trimmed.endsWith("民歌")) {
            return jumpToThemePage(6);
        }
        if (trimmed.endsWith("祝福")) {
            return jumpToThemePage(4);
        }
        if (trimmed.endsWith("欧美金曲")) {
            return jumpToThemePage(19);
        }
        if (trimmed.endsWith("舞曲")) {
            return jumpToThemePage(2);
        }
        return false;
    }

    /**
     * An empty result means no singer was recognised. dispatchCommand then leaves songName as the
     * whole keyword text and searches by song name only.
     */
    private String resolveSingerName(String text) {
        return KtvTextUtils.findSingerName(context, text);
    }

    @Override
    public boolean hasApp(String packageId) {
        // The result depends only on whether the package in vodPackageName is installed.
        return KtvTextUtils.isPackageInstalled(context, vodPackageName);
    }

    @Override
    public String getPackageName() {
        return vodPackageName;
    }

    /**
     * Only logs. Voice requests to skip a song take the play_next branch in dispatchCommand
     * instead.
     */
    @Override
    public void nextSong() {
        MyLog.i(TAG, "nextSong");
    }

    @Override
    public boolean openHomePage(String appName) {
        return false;
    }

    /**
     * Later intents, open() and the install checks all use the new id at once. packageOverride is
     * filled only while it is still empty.
     */
    @Override
    public void setPackageName(String packageId) {
        vodPackageName = packageId;
        if (TextUtils.isEmpty(packageOverride)) {
            packageOverride = vodPackageName;
        }
    }

    @Override
    public void setTargetPackage(String packageId) {
        if (!TextUtils.isEmpty(packageId)) {
            packageOverride = packageId;
        }
    }

    @Override
    public void setCustomized(boolean enabled) {
    }

    @Override
    public boolean needLaunchFirst() {
        return false;
    }

    @Override
    public long getLaunchDelay() {
        return 0;
    }

    @Override
    public void preSong() {
        MyLog.i(TAG, "preSong");
    }

    /**
     * All three entry points share one parser. Which method the caller picks does not change how
     * the text is routed.
     */
    @Override
    public boolean openByRawName(String text) {
        return dispatchCommand(context, text);
    }

    @Override
    public boolean openBySingerName(String text) {
        return dispatchCommand(context, text);
    }

    @Override
    public boolean openBySongName(String text) {
        return dispatchCommand(context, text);
    }

    @Override
    public void open() {
        // Launches the app in vodPackageName. If openAppPure throws, the user hears a spoken
        // notice that voice karaoke is not available instead.
        MyLog.d(TAG, "open karaoke");
        try {
            BaseUtils.openAppPure(context, vodPackageName, null);
        } catch (Exception e) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未添加语音K歌功能");
            MyLog.d(TAG, "open music fail, no music app installed!");
        }
    }

    /**
     * Returns true when the text was handled, even when the intent itself failed in sendCommand.
     * It returns false for empty text, for a null context, or when nothing usable is left for a
     * search. Rule order decides the outcome, because broad contains checks placed earlier win
     * over later ones.
     */
    private boolean dispatchCommand(Context context, String text) {
        if (TextUtils.isEmpty(text) || context == null) {
            return false;
        }
        // Lowercasing lets "K歌" and "VIP" match the lowercase keywords used here and in
        // matchPageCommand.
        text = text.toLowerCase();
        // Download or install requests only get a spoken status and never open the app. For
        // example, "下载k歌软件" stops here.
        if (text.contains("唱歌") || text.contains("k歌")) {
            if (text.contains("下载") || text.contains("安装")) {
                announceAppStatus();
                return true;
            }
        }

        // When KtvTextUtils classifies the text as a plain karaoke request, the app is launched
        // and no other rule is tried.
        if (KtvTextUtils.isKtvRequest(text)) {
            open();
            return true;
        }

        // Both an exit word and an app word are needed. "退出全屏" has no app word, so it skips this
        // rule and reaches the 全屏 rule below.
        if ((text.contains("退出") || text.contains("结束") || text.contains("关闭"))
                && (text.contains("应用") || text.contains("软件") || text.contains("k歌") || text.contains("唱歌"))) {
            LaunchUtils.goHome(context);
            return true;
        }

        if (text.contains("重启k歌") || text.contains("重启软件") || text.contains("重启应用")) {
            sendCommand(context, "restart_play");
            return true;
        }
        // Exact matches only. "关闭机器吧" does not shut down and continues down the chain.
        if (text.equals("关闭机器")) {
            sendCommand(context, "shutdown");
            return true;
        }
        if (text.equals("重启机器")) {
            sendCommand(context, "reboot");
            return true;
        }
        if (text.equals("关闭页面") || text.equals("退出页面")) {
            sendCommand(context, "page_close");
            return true;
        }
        if (text.equals("歌曲置顶") || text.equals("歌曲优先") || text.equals("置顶")) {
            sendCommand(context, "song_priority_tail");
            return true;
        }
        // Only these two exact texts send page_back. Other short texts that start with 返回, such as
        // "返回首页", reach the Back rule further down.
        if (text.equals("返回") || text.equals("返回上一页")) {
            sendCommand(context, "page_back");
            return true;
        }

        // Chart tabs are chosen by ending and sent as hot_page_jump with the codes "0" to "4" as
        // strings. Any prefix is accepted.
        if (text.endsWith("新歌速递") || text.endsWith("新歌榜") || text.endsWith("最新发布")
                || text.endsWith("最近新歌") || text.endsWith("新歌排名") || text.endsWith("新歌排行")
                || text.endsWith("新歌飙升") || text.endsWith("最新歌")) {
            return jumpToPageCode(context, "hot_page_jump", "0");
        }
        if (text.endsWith("国语榜")) {
            return jumpToPageCode(context, "hot_page_jump", "1");
        }
        if (text.endsWith("粤语榜")) {
            return jumpToPageCode(context, "hot_page_jump", "2");
        }
        if (text.endsWith("英语榜")) {
            return jumpToPageCode(context, "hot_page_jump", "3");
        }
        if (text.endsWith("闽南语榜")) {
            return jumpToPageCode(context, "hot_page_jump", "4");
        }

        // Skip phrases are matched anywhere in the text and come before the ordinal rules. So
        // "下一个" sends play_next even inside a longer sentence.
        if (text.contains("下一首") || text.contains("切歌") || text.contains("不要这首歌")
                || text.contains("换一首") || text.contains("跳过这首歌") || text.contains("不唱这首歌")
                || text.contains("下一曲") || text.contains("下一个") ) {
            sendCommand(context, "play_next");
            return true;
        }
        // The length limit keeps longer sentences that contain 暂停 out of this rule. For example,
        // "暂停" (2 characters) pauses, while "我想听暂停的那首歌" goes on.
        if (text.contains("暂停") && text.length() < 6) {
            sendCommand(context, "pause");
            return true;
        }
        // Because && binds tighter than ||, the length limit applies only to "停止唱". The other
        // three phrases send Stop at any length.
        if (text.contains("停止播放") || text.contains("结束播放") || text.contains("停止k歌") || text.contains("停止唱") && text.length() < 6) {
            sendCommand(context, "Stop");
            return true;
        }
        // Replay words send sing_again only in short texts without "我想唱" or "我要唱". "再唱一遍" (4
        // characters) replays. "我要唱再来一次" and any text of 8 or more characters fall through toward
        // the song search.
        if((text.contains("重唱") || text.contains("重听") || text.contains("重播") || text.contains("重新播放") || text.contains("重新唱") || text.contains("重新来")|| text.contains("重来一遍") || text.contains("再唱一") || text.contains("再来一")|| text.contains("重来一") || text.contains("再听一"))
                && !(text.contains("我想唱") ||text.contains("我要唱") || text.length() >= 8)
        ) {
            sendCommand(context, "sing_again");
            return true;
        }
        // The 人声伴 exclusion here and in the 伴唱 rule lets "人声伴奏" reach the voice_sing rule further
        // down. Any text with 伴奏 or 音乐 plus a volume word, even "原声音乐", is sent to the volume
        // handler before the 原唱 rule.
        if ((text.contains("伴奏") || text.contains("音乐")) && !text.contains("人声伴")) {
            if (text.contains("音量") || text.contains("声音") || text.contains("声")) {
                return adjustVolumeByText(context, text);
            }
        }
        if (text.contains("原唱") || text.contains("原音") || text.contains("原声")) {
            // 开 is tested before 关, and no switch word defaults to original_sing. "关闭原唱" sends
            // accompany_sing, and "原唱" alone sends original_sing.
            String action = text.contains("开") || text.contains("启用") || text.contains("开启")
                    ? "original_sing"
                    : (text.contains("关") || text.contains("消") ? "accompany_sing" : "original_sing");
            return sendCommand(context, action);
        }
        // 伴奏 with a volume word never reaches here, because it was already routed to
        // adjustVolumeByText. Without 开, 关 or 消 the result is accompany_sing.
        if ((text.contains("伴唱") || text.contains("伴奏") || text.contains("伴音")) && !text.contains("人声伴")) {
            String action = text.contains("开") || text.contains("启用") || text.contains("开启")
                    ? "accompany_sing"
                    : (text.contains("关") || text.contains("消") ? "original_sing" : "accompany_sing");

            return sendCommand(context, action);
        }
        // With no switch word this turns scoring on. "关闭打分" contains 关 and no 开, so it sends
        // close_score.
        if (text.contains("打分") || text.contains("评分")) {
            return sendCommand(context,
                    (text.contains("开") || text.contains("启用") || text.contains("开启")) ? "open_score"
                            : (text.contains("关") || text.contains("消") ? "close_score" : "open_score"));
        }

        // If a text has 音调 but no direction word, neither command is sent and the text continues
        // down the chain.
        if (text.contains("音调")) {
            if (text.contains("高") || text.contains("升") || text.contains("加") || text.contains("大")) {
                return sendCommand(context, "tone_plus");
            }
            if (text.contains("低") || text.contains("降") || text.contains("减") || text.contains("小")) {
                return sendCommand(context, "tone_minus");
            }
        }

        if (text.contains("恢复原调")) {
            return sendCommand(context, "original_tone");
        }

        // Any 全屏 text is consumed here. An exit or close word hides full screen, and any other
        // text shows it.
        if (text.contains("全屏")) {
            if (text.contains("退出") || text.contains("关闭")) {
                sendCommand(context, "close_full_screen");
                return true;
            }
            sendCommand(context, "show_full_screen");
            return true;
        }


        // Catches short texts that start with 返回 or end with 退出 and were not taken by the exact
        // page_back rule or the app-exit rule. "返回首页" (4 characters) sends Back.
        if ((text.startsWith("返回") || text.endsWith("退出")) && text.length() < 6) {
            sendCommand(context, "Back");
            return true;
        }


        // Reachable for 人声伴 texts only because the earlier volume and 伴唱 rules exclude 人声伴. The
        // bare word "人声" must be the whole text.
        if (text.contains("人声伴奏") || text.contains("人声伴唱") || text.contains("人声导唱") || text.equals("人声")) {
            sendCommand(context, "voice_sing");
            return true;
        }

        if (text.contains("主旋导唱") || text.contains("旋律导唱") || text.contains("主旋伴奏") || text.contains("主旋伴唱") || text.contains("旋律伴唱")|| text.contains("旋律伴奏") || text.equals("主旋") || text.equals("旋律")) {
            sendCommand(context, "melody_sing");
            return true;
        }

        // Page paging is checked after the song-skip rule. "下一个" never reaches the page_next rule,
        // but "下一页" does.
        if (text.contains("上一页") || text.contains("上页") || text.contains("前一页") || text.contains("前面一页")) {
            sendCommand(context, "page_prev");
            return true;
        }

        if (text.contains("下一页") || text.contains("下页") || text.contains("后一页") || text.contains("后面一页")) {
            sendCommand(context, "page_next");
            return true;
        }

        // 开 or 启 is tested first, so a text with both 开 and 关 opens recording.
        if ((text.contains("开") || text.contains("启")) && text.contains("录音")) {
            sendCommand(context, "open_record");
            return true;
        }

        if ((text.contains("关") || text.contains("停")) && text.contains("录音")) {
            sendCommand(context, "close_record");
            return true;
        }

        // Microphone volume rules are reached only when no earlier 伴奏 or 音乐 rule took the text.
        if (text.contains("麦克风") || text.contains("话筒")) {
            if (text.contains("音量") || text.contains("声音") || text.contains("声")) {
                return adjustMicVolumeByText(context, text);
            }
        }

        // Going back a song is not supported, so the user hears a spoken refusal. The text is
        // still reported as handled.
        if (text.contains("上一首") || text.contains("上一曲") || text.contains("上一个")) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            return true;
        }

        // Only seek requests with a time unit are refused by voice. "快进" alone continues down the
        // chain and can end up as a song search.
        if (text.contains("快进") || text.contains("快退") || text.contains("倒退") || text.contains("后退") || text.contains("前进") || text.contains("向前")) {
            if(text.contains("分") || text.contains("秒") || text.contains("小时")) {
                WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
                return true;
            }
        }

        // 序号未能识别时直接进入下面的歌曲搜索
        if (text.contains("第") && (text.contains("首") || text.contains("个"))) {
            // Once a text has 第 with 首 or 个, the 页 branch and the else block are skipped, even if
            // no number is found here. "播放第三首" therefore sends play_song and never reaches
            // resume_play.
            String chineseNumber = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(chineseNumber)) {
                int index = BaseUtils.chineseToNumber(chineseNumber);

                // The parsed index is passed unchanged, with no bounds check here. The first
                // matching verb wins: 播放, then 置顶, then 删除, and otherwise choose_song.
                if (text.contains("播放")) {
                    return selectSongIndex(context, "play_song", index);
                }

                if (text.contains("置顶")) {
                    return selectSongIndex(context, "priority_song", index);
                }

                if (text.contains("删除")) {
                    return selectSongIndex(context, "remove_song", index);
                }

                return selectSongIndex(context, "choose_song", index);
            }
        } else if (text.contains("第") && text.contains("页")) {
            // A page number, as in "第二页", is sent as page_number with the parsed value.
            String chineseNumber = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(chineseNumber)) {
                int page = BaseUtils.chineseToNumber(chineseNumber);
                return selectPage(context, page);
            }
        } else {
            // 播放 and 继续唱 send resume_play only in texts under 6 characters; longer ones go on to
            // the song search. This branch runs only when the
            // text has no 第 together with 首, 个 or 页.
            if ((text.contains("播放") && text.length() < 6) || text.contains("继续k歌") || text.contains("继续唱") && text.length() < 6) {
                sendCommand(context, "resume_play");
                return true;
            }

            // Favourites and playlist phrases all open the same profile sub-page, chosen by
            // ending, so prefixes like "打开" are accepted.
            if (text.endsWith("我的收藏") || text.endsWith("收藏的歌曲") || text.endsWith("我的歌单") || text.endsWith("我的最爱") || text.endsWith("收藏列表") || text.endsWith("打开收藏") || text.endsWith("收藏歌单")) {
                return jumpToPageCode(context, "profile_page_jump", "wechat_collection");
            }

            if (text.endsWith("已点歌曲")) {
                return jumpToPage(context, "selected");
            }

            if (text.equals("女歌男调")) {
                return sendCommand(context, "male_tone");
            }

            if (text.equals("男歌女调")) {
                return sendCommand(context, "female_tone");

            }

            // Exact-text shortcuts, tested only when the text has no ordinal. Only the exact text
            // "戏曲" comes here. Other texts ending in 戏曲 can still reach the theme matcher later
            // with code 29.
            if (text.equals("经典歌曲")) {
                return jumpToPageCode(context, "elder_page_jump", "0");
            }

            if (text.equals("戏曲")) {
                return jumpToPageCode(context, "elder_page_jump", "1");
            }

            if (text.equals("舞曲")) {
                return jumpToPageCode(context, "elder_page_jump", "2");
            }

            if (text.equals("华人男星")) {
                return jumpToPageCode(context, "singer_page_jump", "1");
            }

            if (text.equals("华人女星")) {
                return jumpToPageCode(context, "singer_page_jump", "2");
            }

            if (text.equals("华人组合")) {
                return jumpToPageCode(context, "singer_page_jump", "3");
            }

            if (text.equals("韩日歌星")) {
                return jumpToPageCode(context, "singer_page_jump", "4");
            }

            if (text.equals("欧美歌星")) {
                return jumpToPageCode(context, "singer_page_jump", "5");
            }

            if (text.equals("外国组合")) {
                return jumpToPageCode(context, "singer_page_jump", "6");
            }

            if (text.equals("经典老歌")) {
                return jumpToPageCode(context, "classic_page_jump", "6");
            }

            if (text.equals("革命歌曲")) {
                return jumpToPageCode(context, "classic_page_jump", "14");
            }

            if (text.equals("军旅歌曲")) {
                return jumpToPageCode(context, "classic_page_jump", "3");
            }

            if (text.equals("功能设置")) {
                return jumpToPageCode(context, "profile_page_jump", "setting");
            }
            if (text.equals("意见反馈")) {
                return jumpToPageCode(context, "profile_page_jump", "suggestion");
            }

            if (text.equals("录音列表")) {
                return jumpToPageCode(context, "profile_page_jump", "wechat_record");
            }
        }


        // From here on the command words have been removed, and the rest is tried as a page, a
        // category, a theme, and finally a search.
        String keyWords = KtvTextUtils.stripCommandWords(text);
        // 页面模糊匹配:首页、热歌榜、vip会员、设置、我的、
        if (matchPageCommand(keyWords)) {
            return true;
        }
        // 歌曲分类匹配:拼音点歌、歌星点歌、分类点歌、综艺节目、抖音神曲、
        if (matchCategoryCommand(keyWords)) {
            return true;
        }
        // 主题点歌:节日、情歌对唱、合唱、军歌、快乐童年、戏曲、民歌、祝福、欧美金曲、舞曲
        if (matchThemeCommand(keyWords)) {
            return true;
        }
        // Checked after the three matchers, so an empty keyword string is only rejected once none
        // of them claimed it.
        if (TextUtils.isEmpty(keyWords)) {
            return false;
        }
        // By default the whole keyword text is the song name and no singer is set.
        String songName = keyWords;
        String singerName = "";
        try {
            // A "…的歌" phrase is treated as a singer request. For "唱X的歌", the ending and the
            // leading 唱 are removed, singerName becomes "X", and songName is cleared. songName is
            // rebuilt below from what is left after the singer name.
            if (keyWords.endsWith("的歌")) {
                singerName = WordsUtils.deleteEndWords(keyWords, "的歌");
                singerName = WordsUtils.deleteStartWords(singerName, "唱");
                singerName = WordsUtils.deleteStartWords(singerName, "听");
                songName = "";
                keyWords = singerName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Removes a trailing "的歌" that the branch above did not handle. If nothing is left, there
        // is nothing to search.
        String processWord = WordsUtils.deleteEndWords(keyWords, "的歌");
        if (TextUtils.isEmpty(processWord)) {
            return false;
        }
        // A singer is looked up only when the "的歌" form did not already give one.
        if (TextUtils.isEmpty(singerName)) {
            singerName = resolveSingerName(processWord);
        }
        String extractWord = processWord;
        // The song name is what remains after cutting "singer的" and then the bare singer name with
        // deleteSpecialWordAndBefore. So an empty remainder leads to a singer-only search.
        if (!TextUtils.isEmpty(singerName)) {
            String nameWithSuffix = singerName + "的";
            String afterSingerWord = WordsUtils.deleteSpecialWordAndBefore(extractWord, nameWithSuffix);
            String afterNameWord = WordsUtils.deleteSpecialWordAndBefore(afterSingerWord, singerName);
            songName = afterNameWord;
        }
        // The search command is chosen by which of the two strings are empty. If both are empty,
        // the result is false.
        return searchSongAndSinger(context, singerName, songName);
    }

    /**
     * Speaks one of two fixed replies, chosen by whether the package in vodPackageName is
     * installed.
     */
    private void announceAppStatus() {
        if (KtvTextUtils.isPackageInstalled(context, vodPackageName)) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装K歌软件，不需要再次下载安装！");
        } else {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未找到语音版K歌软件");
        }
    }

    /**
     * Plain page names use the generic page_jump command type.
     */
    private boolean jumpToPage(Context context, String code) {
        return jumpToPageCode(context, "page_jump", code);
    }


    /**
     * Unlike sendCommand, this returns false when startActivity throws. That lets matchPageCommand
     * and matchCategoryCommand fall through to the next matcher on failure.
     */
    private boolean jumpToPageCode(Context context, String type, String code) {
        try {
            MyLog.d(TAG, "page code:" + code);
            // type and code are inserted into the JSON as they are, with no escaping. For example,
            // type "page_jump" and code "hot" give CMD={"cmd":"page_jump","code":"hot"}.
            String command = "shine://com.shinektv.vod/kSong?CMD={\"cmd\":\"" + type + "\",\"code\":\"" + code + "\"}";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(command));
            intent.setPackage(vodPackageName);
            // NEW_TASK is required by Android when starting an activity from a non-Activity
            // context. CLEAR_TOP reuses an activity already in the task instead of adding another
            // copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true even when startActivity throws, so a theme match always ends matching in
     * dispatchCommand.
     */
    private boolean jumpToThemePage(int code) {
        try {
            MyLog.d(TAG, "theme page index:" + code);
            String command = "shine://com.shinektv.vod/kSong?CMD={\"cmd\":\"theme_page_jump\",\"code\":\"" + code + "\"}";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(command));
            intent.setPackage(vodPackageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * The page number goes in an "index" field instead of "code". Failures are still reported as
     * handled.
     */
    private boolean selectPage(Context context, int code) {
        try {
            MyLog.d(TAG, "select page index:" + code);
            String command = "shine://com.shinektv.vod/kSong?CMD={\"cmd\":\"page_number\",\"index\":\"" + code + "\"}";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(command));
            intent.setPackage(vodPackageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Category pages use the home_page_jump command type, with codes such as "pinyin" or "local".
     */
    private boolean jumpToHomePage(Context context, String code) {
        return jumpToPageCode(context, "home_page_jump", code);
    }

    /**
     * Sends a command with no arguments, such as {"cmd":"pause"}. It returns true even if
     * startActivity throws, so every rule in dispatchCommand that returns its value counts as
     * handled.
     */
    private boolean sendCommand(Context context, String code) {
        try {
            MyLog.d(TAG, "cmd," + code);
            String command = "shine://com.shinektv.vod/kSong?CMD={\"cmd\":\"" + code + "\"}";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(command));
            intent.setPackage(vodPackageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Picks one of three commands. An empty singer gives song_by_name, an empty song gives
     * song_by_singer, and both set give song_by_combine. It returns false only when both are
     * empty, and true otherwise, even after an exception.
     */
    private boolean searchSongAndSinger(Context context, String singer, String song) {
        try {
            MyLog.d(TAG, "search singer:" + singer + ", song:" + song);
            String command;
            if (TextUtils.isEmpty(singer) && TextUtils.isEmpty(song)) {
                return false;
            } else {
                if (TextUtils.isEmpty(singer)) {
                    command = "shine://com.shinektv.vod/kSong?CMD={\"cmd\":\"song_by_name\",\"song_name\":\"" + song + "\"}";
                } else if (TextUtils.isEmpty(song)) {
                    command = "shine://com.shinektv.vod/kSong?CMD={\"cmd\":\"song_by_singer\",\"singer_name\":\"" + singer + "\"}";
                } else {
                    command = "shine://com.shinektv.vod/kSong?CMD={\"cmd\":\"song_by_combine\",\"song_name\":\"" + song + "\",\"singer_name\":\"" + singer + "\"}";
                }
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(command));
            intent.setPackage(vodPackageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Sends an absolute set_volume value. It is called from adjustVolumeByText only when the text
     * has no up or down word.
     */
    private boolean adjustMusicVolume(Context context, int volume) {
        try {
            MyLog.d(TAG, "AdjustMusicVolume:" + volume);
            String command = "shine://com.shinektv.vod/kSong?CMD={\"cmd\":\"set_volume\",\"volume\":\"" + volume + "\"}";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(command));
            intent.setPackage(vodPackageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Microphone counterpart of adjustVolumeByText, with the same rules. Up and down words send
     * relative steps, and any other text sends an absolute set_mic_volume.
     */
    private boolean adjustMicVolumeByText(Context context, String text) {
        if (TextUtils.isEmpty(text)) {
            return true;
        }
        String volumeText = BaseUtils.getChineseNumberString(text);
        // Defaults to 1 when no number text is found. The value is only used when the text has no
        // up or down word.
        int value = 1;
        if (!TextUtils.isEmpty(volumeText)) {
            value = BaseUtils.chineseToNumber(volumeText);
        }
        // 大 or 加 is tested first, so "音量调大一点" sends mic_volume_plus and ignores any number in the
        // text.
        if (text.contains("大") || text.contains("加")) {
            // 加音量
            sendCommand(context, "mic_volume_plus");
            return true;
        }
        if (text.contains("小") || text.contains("减")) {
            // 减音量
            sendCommand(context, "mic_volume_minus");
            return true;
        }
        adjustMicVolume(context, value);
        return true;
    }

    /**
     * Relative words win over numbers. "音乐声音大" sends volume_plus. "伴奏音量三十" has no direction word,
     * so it sends set_volume with the parsed number, or 1 if none is found.
     */
    private boolean adjustVolumeByText(Context context, String text) {
        if (TextUtils.isEmpty(text)) {
            return true;
        }
        String volumeText = BaseUtils.getChineseNumberString(text);
        int value = 1;
        if (!TextUtils.isEmpty(volumeText)) {
            value = BaseUtils.chineseToNumber(volumeText);
        }
        if (text.contains("大") || text.contains("加")) {
            sendCommand(context, "volume_plus");
            return true;
        }
        if (text.contains("小") || text.contains("减")) {
            sendCommand(context, "volume_minus");
            return true;
        }
        adjustMusicVolume(context, value);
        return true;
    }

    /**
     * Sends an ordinal song action. cmd is one of play_song, priority_song, remove_song or
     * choose_song, and index is the parsed number. The result is true even if startActivity
     * throws.
     */
    private boolean selectSongIndex(Context context, String cmd, int index) {
        try {
            MyLog.d(TAG, "select song index:" + index);
            String command = "shine://com.shinektv.vod/kSong?CMD={\"cmd\":\"" + cmd + "\",\"index\":\"" + index + "\"}";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(command));
            intent.setPackage(vodPackageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Sends an absolute microphone volume. Like adjustMusicVolume, it logs exceptions and still
     * returns true.
     */
    private boolean adjustMicVolume(Context context, int volume) {
        try {
            MyLog.d(TAG, "AdjustMicVolume:" + volume);
            String command = "shine://com.shinektv.vod/kSong?CMD={\"cmd\":\"set_mic_volume\",\"volume\":\"" + volume + "\"}";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(command));
            intent.setPackage(vodPackageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
