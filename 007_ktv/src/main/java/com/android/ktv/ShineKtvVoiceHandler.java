/*
 * Turns recognised Chinese voice text into remote commands for a karaoke app, each sent as an
 * ACTION_VIEW Intent whose custom-scheme URI carries a small JSON "CMD" payload. The three
 * process* entry points all pass the text to handleCommand, which runs an ordered keyword chain
 * where the first match wins. Only after that chain does it normalise the text and try, in order,
 * navigation pages, song categories, theme pages and finally a singer/song search. Every sender
 * pins the Intent to shinePackage and uses the context stored by the constructor, so that field
 * must be set before any command is handled.
 */
package com.android.ktv;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class ShineKtvVoiceHandler extends KtvCommandBase {
    /**
     * Changes only through setCustomPackage, which skips empty values, and setPackageName, which
     * fills it only while it is empty; the Intents built below are addressed to shinePackage
     * instead.
     */
    private String customPackage;
    /**
     * Context from the constructor. handleCommand refuses to run when the context passed to it is
     * null, and the senders start their activities through it.
     */
    private Context context;
    private String logTag = "ShineKtv";
    /**
     * Package every outgoing Intent is restricted to, also checked by the install test.
     * setPackageName replaces it.
     */
    private String shinePackage = "com.shinektv.vod";

    /**
     * Runs the text through deleteEndWords for "的歌" and then "的歌曲", and maps a matching suffix to
     * a home_page_jump code. It returns false when no suffix matches, so handleCommand moves on to
     * the theme lookup.
     */
    private boolean openSongCategory(String str) {
        str = WordsUtils.deleteEndWords(WordsUtils.deleteEndWords(str, "的歌"), "的歌曲");
        if (str.endsWith("拼音点歌")) {
            return jumpToHomePage(context, "pinyin");
        }
        if (str.endsWith("歌星点歌")) {
            return jumpToHomePage(context, "singer");
        }
        if (str.endsWith("分类点歌")) {
            return jumpToHomePage(context, "theme");
        }
        if (str.endsWith("综艺节目")) {
            return jumpToHomePage(context, "variety");
        }
        if (str.endsWith("抖音神曲")) {
            return jumpToHomePage(context, "douyin");
        }
        if (str.endsWith("古风音乐")) {
            return jumpToHomePage(context, "gufeng");
        }
        if (str.endsWith("已唱歌曲")) {
            return jumpToHomePage(context, "sung");
        }
        if (str.endsWith("缓存歌曲")) {
            return jumpToHomePage(context, "local");
        }
        return false;
    }

    /**
     * Uses the same suffix stripping as openSongCategory and maps page names to page_jump codes.
     * Both "首页" and the three "点歌台/点歌界面/点歌页面" forms lead to "home".
     */
    private boolean openNavigationPage(String str) {
        str = WordsUtils.deleteEndWords(WordsUtils.deleteEndWords(str, "的歌"), "的歌曲");
        if (str.endsWith("首页")) {
            return jumpToPage(context, "home");
        }
        if (str.endsWith("热歌榜")) {
            return jumpToPage(context, "hot");
        }
        if (str.endsWith("点歌台") || str.endsWith("点歌界面") || str.endsWith("点歌页面")) {
            return jumpToPage(context, "home");
        }
        if (str.endsWith("儿童专区")) {
            return jumpToPage(context, "children");
        }
        if (str.endsWith("长辈专区")) {
            return jumpToPage(context, "elder");
        }
        if (str.endsWith("语种点歌")) {
            return jumpToPage(context, "language");
        }
        if (str.endsWith("搜索歌曲")) {
            return jumpToPage(context, "search");
        }
        if (str.endsWith("已点歌曲")) {
            return jumpToPage(context, "selected");
        }
        // The "vip" suffix counts only when the text is shorter than 6 chars, so a long sentence
        // that happens to end in vip falls through. The caller lowercased the text, so "VIP"
        // matches too.
        if ((str.endsWith("vip") && str.length() < 6) || str.endsWith("会员尊享") || str.endsWith("会员专区")) {
            return jumpToPage(context, "vip");
        }
        if (str.endsWith("我的") || str.endsWith("设置")) {
            return jumpToPage(context, "profile");
        }
        return false;
    }

    /**
     * Strips three suffixes, the last being a bare "歌曲", and then opens a theme page by numeric
     * code. The numeric codes are passed through to openThemePage unchanged.
     */
    private boolean openThemeByKeyword(String str) {
        str = WordsUtils.deleteEndWords(WordsUtils.deleteEndWords(WordsUtils.deleteEndWords(str,
                "的歌"), "的歌曲"), "歌曲");
        // Text longer than 8 chars is rejected so that a longer request which only ends in a genre
        // word, such as "合唱", is left for the song search.
        if (str.length() > 8) {
            return false;
        }
        if (str.endsWith("节日")) {
            return openThemePage(40);
        }
        if (str.endsWith("情歌对唱")) {
            return openThemePage(39);
        }
        if (str.endsWith("合唱")) {
            return openThemePage(5);
        }
        if (str.endsWith("军歌")) {
            return openThemePage(3);
        }
        if (str.endsWith("快乐童年")) {
            return openThemePage(7);
        }
        if (str.endsWith("戏曲")) {
            return openThemePage(29);
        }
        if (str.endsWith("民歌")) {
            return openThemePage(6);
        }
        if (str.endsWith("祝福")) {
            return openThemePage(4);
        }
        if (str.endsWith("欧美金曲")) {
            return openThemePage(19);
        }
        if (str.endsWith("舞曲")) {
            return openThemePage(2);
        }
        return false;
    }

    /**
     * The returned name is used by handleCommand as the singer when the text did not name one with
     * "…的歌".
     */
    private String resolveSongName(String str) {
        return KtvAppHelper.findSingerName(context, str);
    }

    /**
     * customPackage starts out equal to the default shinePackage, so setPackageName will not
     * overwrite it afterwards.
     */
    public ShineKtvVoiceHandler(Context context) {
        this.context = context;
        this.customPackage = "com.shinektv.vod";
    }

    @Override
    public boolean isKtvAppInstalled(String str) {
        return KtvAppHelper.isAppInstalled(context, shinePackage);
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public void playNextSong() {
        MyLog.i(logTag, "nextSong");
    }

    @Override
    public void playPreviousSong() {
        MyLog.i(logTag, "preSong");
    }

    @Override
    public void openKaraoke() {
        MyLog.d(logTag, "open karaoke");
        try {
            BaseUtils.openAppPure(this.context, this.shinePackage, null);
        } catch (Exception e) {
            WordsUtils.sendAudioTextToSynthesizerService(this.context,
                    "抱歉,该设备未添加语音K歌功能");
            MyLog.d(logTag, "open music fail, no music app installed!");
        }
    }

    @Override
    public long getLastSyncTime() {
        return 0;
    }

    /**
     * An empty content returns true, so it counts as handled. A "大/加" word sends a single plus
     * step and a "小/減" word sends a minus step, both ignoring any numeral. Only otherwise is the
     * absolute level used, taken from the extracted Chinese numeral or 1 if there is none.
     * Example: "麦克风声音大一点" contains 大 and sends mic_volume_plus.
     */
    private boolean parseMicVolumeCommand(Context context, String content) {
        if (TextUtils.isEmpty(content)) {
            return true;
        }
        int level = 1;
        String chineseWords = BaseUtils.getChineseNumberString(content);
        if (!TextUtils.isEmpty(chineseWords)) {
            level = BaseUtils.chineseToNumber(chineseWords);
        }
        if (content.contains("大") || content.contains("加")) {
            sendCommand(context, "mic_volume_plus");
        } else if (content.contains("小") || content.contains("减")) {
            sendCommand(context, "mic_volume_minus");
        } else {
            adjustMicVolume(context, level);
        }
        return true;
    }

    /**
     * Same decision order as parseMicVolumeCommand, but for the music or accompaniment volume,
     * using volume_plus, volume_minus or set_volume.
     */
    private boolean parseVolumeCommand(Context context, String content) {
        if (TextUtils.isEmpty(content)) {
            return true;
        }
        int level = 1;
        String chineseWords = BaseUtils.getChineseNumberString(content);
        if (!TextUtils.isEmpty(chineseWords)) {
            level = BaseUtils.chineseToNumber(chineseWords);
        }
        if (content.contains("大") || content.contains("加")) {
            sendCommand(context, "volume_plus");
        } else if (content.contains("小") || content.contains("减")) {
            sendCommand(context, "volume_minus");
        } else {
            adjustMusicVolume(context, level);
        }
        return true;
    }

    /**
     * The context parameter is ignored and the call goes through sendPageJump, which uses the
     * field, with the "home_page_jump" command.
     */
    private boolean jumpToHomePage(Context context, String pageKey) {
        return sendPageJump(this.context, "home_page_jump", pageKey);
    }

    @Override
    public boolean canHandleCommand(String content) {
        return false;
    }

    @Override
    public void setCustomPackage(String pkg) {
        if (!TextUtils.isEmpty(pkg)) {
            customPackage = pkg;
        }
    }

    /**
     * Sends theme_page_jump with the numeric code. Exceptions are swallowed and it returns true
     * either way, so a matched theme keyword ends handleCommand even if the launch failed.
     */
    private boolean openThemePage(int index) {
        try {
            MyLog.d(logTag, "theme page index:" + index);
            String url = "shine://com.shinektv.vod/kSong?CMD={\"cmd\":\"theme_page_jump\",\"code\":\""
                    + index
                    + "\"}";
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
            intent.setPackage(shinePackage);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Returns false for empty text or a null context. Each keyword branch either returns the
     * sender's result or true, so the order of the checks decides which meaning wins when keywords
     * overlap.
     */
    private boolean handleCommand(Context context, String text) {
        boolean result = false;
        if (TextUtils.isEmpty(text) || context == null) {
            return result;
        }
        // Lowercasing lets "K歌" and "VIP" match the lowercase keywords used below.
        String content = text.toLowerCase();
        // Questions about downloading or installing the singing app get a spoken install status
        // instead of launching anything.
        if ((content.contains("唱歌") || content.contains("k歌"))
                && (content.contains("下载") || content.contains("安装"))) {
            reportInstallStatus();
            return true;
        }
        if (KtvAppHelper.isOpenAppCommand(content)) {
            openKaraoke();
            return true;
        }
        // Needs both an exit verb and an app word. So "退出页面" skips this branch and reaches the
        // exact page_close match below.
        if ((content.contains("退出") || content.contains("结束") || content.contains("关闭"))
                && (content.contains("应用") || content.contains("软件")
                        || content.contains("k歌") || content.contains("唱歌"))) {
            KtvPlayerHelper.exitKtvApp(this.context);
            return true;
        }
        if (content.contains("重启k歌") || content.contains("重启软件")
                || content.contains("重启应用")) {
            sendCommand(this.context, "restart_play");
            return true;
        }
        // Exact matches only, so the shutdown and reboot commands fire only when the whole
        // utterance is exactly the phrase.
        if (content.equals("关闭机器")) {
            sendCommand(this.context, "shutdown");
            return true;
        }
        if (content.equals("重启机器")) {
            sendCommand(this.context, "reboot");
            return true;
        }
        if (content.equals("关闭页面") || content.equals("退出页面")) {
            sendCommand(this.context, "page_close");
            return true;
        }
        // Only the bare phrases match here. "第三首置顶" falls past this and is handled by the ordinal
        // branch as priority_song.
        if (content.equals("歌曲置顶") || content.equals("歌曲优先") || content.equals("置顶")) {
            sendCommand(this.context, "song_priority_tail");
            return true;
        }
        if (content.equals("返回") || content.equals("返回上一页")) {
            sendCommand(this.context, "page_back");
            return true;
        }
        // Chart suffixes map to hot_page_jump codes 0 to 4. Several phrasings of the new-songs
        // chart share code 0.
        if (content.endsWith("新歌速递") || content.endsWith("新歌榜") || content.endsWith("最新发布")
                || content.endsWith("最近新歌") || content.endsWith("新歌排名") || content.endsWith("新歌排行")
                || content.endsWith("新歌飙升") || content.endsWith("最新歌")) {
            return sendPageJump(this.context, "hot_page_jump", "0");
        }
        if (content.endsWith("国语榜")) {
            return sendPageJump(this.context, "hot_page_jump", "1");
        }
        if (content.endsWith("粤语榜")) {
            return sendPageJump(this.context, "hot_page_jump", "2");
        }
        if (content.endsWith("英语榜")) {
            return sendPageJump(this.context, "hot_page_jump", "3");
        }
        if (content.endsWith("闽南语榜")) {
            return sendPageJump(this.context, "hot_page_jump", "4");
        }
        // sendCommand always returns true, so any of these next-song phrases ends the handling.
        if (content.contains("下一首") || content.contains("切歌") || content.contains("不要这首歌")
                || content.contains("换一首") || content.contains("跳过这首歌")
                || content.contains("不唱这首歌") || content.contains("下一曲")
                || content.contains("下一个")) {
            return sendCommand(this.context, "play_next");
        }
        // Only short utterances of under 6 chars count as pause, so a longer sentence that
        // contains 暂停 continues down the chain.
        if (content.contains("暂停") && content.length() < 6) {
            sendCommand(this.context, "pause");
            return true;
        }
        if (content.contains("停止播放") || content.contains("结束播放")
                || content.contains("停止k歌") || (content.contains("停止唱") && content.length() < 6)) {
            return sendCommand(this.context, "Stop");
        }
        // Replay words count only in utterances under 8 chars and not when they contain "我想唱/我要唱".
        // Example: "再唱一遍" (4 chars) sends sing_again, while "我要再唱一遍…" goes on to the search.
        if ((content.contains("重唱") || content.contains("重听") || content.contains("重播")
                || content.contains("重新播放") || content.contains("重新唱") || content.contains("重新来")
                || content.contains("重来一遍") || content.contains("再唱一") || content.contains("再来一")
                || content.contains("重来一") || content.contains("再听一"))
                && !content.contains("我想唱") && !content.contains("我要唱") && content.length() < 8) {
            sendCommand(this.context, "sing_again");
            return true;
        }
        // Excluding "人声伴" leaves "人声伴奏" to the guide-vocal branch. The bare 声 also covers 声音.
        if ((content.contains("伴奏") || content.contains("音乐")) && (content.contains("音量")
                || content.contains("声音") || content.contains("声")) && !content.contains("人声伴")) {
            return parseVolumeCommand(this.context, content);
        }
        // 开 is tested before 关, so "打开原唱" sends original_sing and "关闭原唱" or "取消原唱" sends
        // accompany_sing. With no verb it defaults to original_sing.
        if (content.contains("原唱") || content.contains("原音") || content.contains("原声")) {
            String cmd = null;
            if (content.contains("开") || content.contains("启用") || content.contains("开启")) {
                cmd = "original_sing";
            } else if (content.contains("关") || content.contains("消")) {
                cmd = "accompany_sing";
            } else {
                cmd = "original_sing";
            }
            return sendCommand(this.context, cmd);
        }
        // Reached only when no 原唱/原音/原声 word matched. The mapping is the reverse of the branch
        // above, and only 关 turns it off here, not 消.
        if ((content.contains("伴唱") || content.contains("伴奏") || content.contains("伴音"))
                && !content.contains("人声伴")) {
            String cmd = null;
            if (content.contains("开") || content.contains("启用") || content.contains("开启")) {
                cmd = "accompany_sing";
            } else if (content.contains("关")) {
                cmd = "original_sing";
            } else {
                cmd = "accompany_sing";
            }
            return sendCommand(this.context, cmd);
        }
        // Same verb order as the original-vocal branch: 开 first, then 关 or 消, and the default
        // opens scoring.
        if (content.contains("打分") || content.contains("评分")) {
            String cmd = null;
            if (content.contains("开") || content.contains("启用") || content.contains("开启")) {
                cmd = "open_score";
            } else if (content.contains("关") || content.contains("消")) {
                cmd = "close_score";
            } else {
                cmd = "open_score";
            }
            return sendCommand(this.context, cmd);
        }
        // Raising is tested first, so text holding both a raise and a lower word sends tone_plus.
        if (content.contains("音调") && (content.contains("高") || content.contains("升")
                || content.contains("加") || content.contains("大"))) {
            return sendCommand(this.context, "tone_plus");
        } else if (content.contains("音调") && (content.contains("低") || content.contains("降")
                || content.contains("减") || content.contains("小"))) {
            return sendCommand(this.context, "tone_minus");
        }
        if (content.contains("恢复原调")) {
            return sendCommand(this.context, "original_tone");
        }
        // Exit is tested before entering, so "退出全屏" never reaches show_full_screen.
        if (content.contains("全屏") && (content.contains("退出") || content.contains("关闭"))) {
            sendCommand(this.context, "close_full_screen");
            return true;
        }
        if (content.contains("全屏")) {
            sendCommand(this.context, "show_full_screen");
            return true;
        }
        // The exact "返回" was already sent as page_back. Here short forms under 6 chars send
        // "Back", for example "返回首页" (4 chars), which therefore never reaches the home page
        // lookup.
        if ((content.startsWith("返回") || content.endsWith("退出")) && content.length() < 6) {
            return sendCommand(this.context, "Back");
        }
        // Bare "人声", "主旋" and "旋律" need an exact match, so longer text that only contains them is
        // not taken for a guide-vocal mode.
        if (content.contains("人声伴奏") || content.contains("人声伴唱") || content.contains("人声导唱")
                || content.equals("人声")) {
            return sendCommand(this.context, "voice_sing");
        } else if (content.contains("主旋导唱") || content.contains("旋律导唱") || content.contains("主旋伴奏")
                || content.contains("主旋伴唱") || content.contains("旋律伴唱") || content.contains("旋律伴奏")
                || content.equals("主旋") || content.equals("旋律")) {
            return sendCommand(this.context, "melody_sing");
        }
        if (content.contains("上一页") || content.contains("上页") || content.contains("前一页")
                || content.contains("前面一页")) {
            return sendCommand(this.context, "page_prev");
        }
        if (content.contains("下一页") || content.contains("下页") || content.contains("后一页")
                || content.contains("后面一页")) {
            return sendCommand(this.context, "page_next");
        }
        // Open is tested before close, so text containing both 开 and 停 plus 录音 sends open_record.
        if ((content.contains("开") || content.contains("启"))
                && content.contains("录音"))
            return sendCommand(this.context, "open_record");
        else if ((content.contains("关") || content.contains("停")) && content.contains("录音")) {
            return sendCommand(this.context, "close_record");
        }
        if ((content.contains("麦克风") || content.contains("话筒"))
                && (content.contains("音量") || content.contains("声音") || content.contains("声"))) {
            return parseMicVolumeCommand(this.context, content);
        }
        // "上一页" was already taken by page_prev above. Previous-song requests get a spoken "not
        // supported" reply and return true, so no search follows.
        if (content.contains("上一首") || content.contains("上一曲") || content.contains("上一个")) {
            WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,当前页面不支持");
            return true;
        }
        // A seek needs both a direction word and a time unit, and gets the same spoken refusal.
        if ((content.contains("快进") || content.contains("快退") || content.contains("倒退")
                || content.contains("后退") || content.contains("前进") || content.contains("向前"))
                && (content.contains("分") || content.contains("秒") || content.contains("小时"))) {
            WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,当前页面不支持");
            return true;
        }
        // "第…首/个" is tested before "第…页". A 播放, 置顶 or 删除 word picks the action and the default is
        // choose_song. If no numeral is found, this whole else-if chain is skipped and the text
        // goes on to normalisation.
        if (content.contains("第") && (content.contains("首") || content.contains("个"))) {
            String words = BaseUtils.getChineseNumberString(content);
            if (!TextUtils.isEmpty(words)) {
                int index = BaseUtils.chineseToNumber(words);
                if (content.contains("播放")) {
                    selectSongIndex(this.context, "play_song", index);
                } else if (content.contains("置顶")) {
                    selectSongIndex(this.context, "priority_song", index);
                } else if (content.contains("删除")) {
                    selectSongIndex(this.context, "remove_song", index);
                } else {
                    selectSongIndex(this.context, "choose_song", index);
                }
                return true;
            }
        } else if (content.contains("第") && content.contains("页")) {
            String words = BaseUtils.getChineseNumberString(content);
            if (!TextUtils.isEmpty(words)) {
                int index = BaseUtils.chineseToNumber(words);
                selectPageIndex(this.context, index);
                return true;
            }
        } else if (KtvAppHelper.isResumeCommand(content)) {
            return sendCommand(this.context, "resume_play");
        } else if (content.endsWith("我的收藏") || content.endsWith("收藏的歌曲")
                || content.endsWith("我的歌单") || content.endsWith("我的最爱")
                || content.endsWith("收藏列表") || content.endsWith("打开收藏")
                || content.endsWith("收藏歌单")) {
            return sendPageJump(this.context, "profile_page_jump", "wechat_collection");
        } else if (content.endsWith("已点歌曲")) {
            return jumpToPage(this.context, "selected");
        } else if (content.equals("女歌男调")) {
            return sendCommand(this.context, "male_tone");
        } else if (content.equals("男歌女调")) {
            return sendCommand(this.context, "female_tone");
        } else if (content.equals("经典歌曲")) {
            return sendPageJump(this.context, "elder_page_jump", "0");
        } else if (content.equals("戏曲")) {
            return sendPageJump(this.context, "elder_page_jump", "1");
        } else if (content.equals("舞曲")) {
            return sendPageJump(this.context, "elder_page_jump", "2");
        } else if (content.equals("华人男星")) {
            return sendPageJump(this.context, "singer_page_jump", "1");
        } else if (content.equals("华人女星")) {
            return sendPageJump(this.context, "singer_page_jump", "2");
        } else if (content.equals("华人组合")) {
            return sendPageJump(this.context, "singer_page_jump", "3");
        } else if (content.equals("韩日歌星")) {
            return sendPageJump(this.context, "singer_page_jump", "4");
        } else if (content.equals("欧美歌星")) {
            return sendPageJump(this.context, "singer_page_jump", "5");
        } else if (content.equals("外国组合")) {
            return sendPageJump(this.context, "singer_page_jump", "6");
        } else if (content.equals("经典老歌")) {
            return sendPageJump(this.context, "classic_page_jump", "6");
        } else if (content.equals("革命歌曲")) {
            return sendPageJump(this.context, "classic_page_jump", "14");
        } else if (content.equals("军旅歌曲")) {
            return sendPageJump(this.context, "classic_page_jump", "3");
        } else if (content.equals("功能设置")) {
            return sendPageJump(this.context, "profile_page_jump", "setting");
        } else if (content.equals("意见反馈")) {
            return sendPageJump(this.context, "profile_page_jump", "suggestion");
        } else if (content.equals("录音列表")) {
            return sendPageJump(this.context, "profile_page_jump", "wechat_record");
        }
        // Normalised text is tried against navigation pages, song categories and themes in that
        // order, and the first that returns true ends the handling.
        content = KtvAppHelper.normalizeCommand(content);
        if (openNavigationPage(content))
            return true;
        if (openSongCategory(content))
            return true;
        if (openThemeByKeyword(content))
            return true;
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        // "...的歌" names a singer; otherwise the singer is looked up inside the text
        String singerName = "";
        // Set on every path of the try/catch below, so it is always assigned before use.
        String songName;
        try {
            // The "…的歌" form names a singer. Example: "听X的歌" becomes singer "X" with an empty song
            // name, and content becomes "X", so keywords below is the singer alone.
            if (content.endsWith("的歌")) {
                singerName = WordsUtils.deleteEndWords(content, "的歌");
                singerName = WordsUtils.deleteStartWords(singerName, "唱");
                singerName = WordsUtils.deleteStartWords(singerName, "听");
                songName = "";
                content = singerName;
            } else {
                songName = content;
            }
        } catch (Exception e) {
            e.printStackTrace();
            songName = content;
        }
        String keywords = WordsUtils.deleteEndWords(content, "的歌");
        if (TextUtils.isEmpty(keywords)) {
            return false;
        }
        // Only when no singer came from the "…的歌" form is one looked up inside the keywords.
        if (TextUtils.isEmpty(singerName)) {
            singerName = resolveSongName(keywords);
        }
        // With a singer known, "singer的" and then the bare singer are passed through
        // deleteSpecialWordAndBefore to leave the song part. Without one, the full songName is
        // used.
        String song = !TextUtils.isEmpty(singerName)
                ? WordsUtils.deleteSpecialWordAndBefore(WordsUtils.deleteSpecialWordAndBefore(keywords,
                        singerName + "的"), singerName)
                : songName;
        return searchSong(this.context, singerName, song);
    }

    /**
     * Only speaks one of two replies, depending on whether shinePackage is installed, and launches
     * nothing.
     */
    private void reportInstallStatus() {
        boolean isInstalled = KtvAppHelper.isAppInstalled(this.context, shinePackage);
        if (isInstalled) {
            WordsUtils.sendAudioTextToSynthesizerService(this.context, "亲，该设备已安装K歌软件，不需要再次下载安装！");
        } else {
            WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,该设备未找到语音版K歌软件");
        }
    }

    private boolean jumpToPage(Context context, String pageName) {
        // Ignores its context parameter, like jumpToHomePage, and sends the "page_jump" command
        // with the page name as code.
        return sendPageJump(this.context, "page_jump", pageName);
    }

    /**
     * Exceptions are swallowed and true is returned either way, so every handleCommand branch that
     * returns this result counts as handled.
     */
    private boolean sendCommand(Context context, String cmd) {
        try {
            MyLog.d(logTag, "cmd," + cmd);
            String url = "shine://com.shinektv.vod/kSong?CMD={\"cmd\":\"" + cmd + "\"}";
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
            intent.setPackage(shinePackage);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Returns false only when both singer and song are empty. Otherwise it picks song_by_name (no
     * singer), song_by_singer (no song) or song_by_combine (both), and returns true even if
     * starting the activity throws.
     */
    private boolean searchSong(Context context, String singer, String song) {
        try {
            MyLog.d(logTag, "search singer:" + singer + ", song:" + song);
            if (TextUtils.isEmpty(singer) && TextUtils.isEmpty(song)) {
                return false;
            }
            String url = null;
            if (TextUtils.isEmpty(singer)) {
                url = "shine://com.shinektv.vod/kSong?CMD={\"cmd\":\"song_by_name\",\"song_name\":\""
                        + song
                        + "\"}";
            } else if (TextUtils.isEmpty(song)) {
                url = "shine://com.shinektv.vod/kSong?CMD={\"cmd\":\"song_by_singer\",\"singer_name\":\""
                        + singer + "\"}";
            } else {
                url = "shine://com.shinektv.vod/kSong?CMD={\"cmd\":\"song_by_combine\",\"song_name\":\""
                        + song + "\",\"singer_name\":\"" + singer
                        + "\"}";
            }
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
            intent.setPackage(shinePackage);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * The only sender whose result reflects failure. If startActivity throws, for example
     * ActivityNotFoundException when no component handles the URI, it returns false, so page-jump
     * branches in handleCommand then report the text as unhandled.
     */
    private boolean sendPageJump(Context context, String cmd, String pageCode) {
        try {
            MyLog.d(logTag, "page code:" + pageCode);
            String url = "shine://com.shinektv.vod/kSong?CMD={\"cmd\":\"" + cmd
                    + "\",\"code\":\"" + pageCode
                    + "\"}";
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
            intent.setPackage(shinePackage);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.context.startActivity(intent);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Sends page_number with the spoken page index and returns true regardless of failure.
     */
    private boolean selectPageIndex(Context context, int index) {
        try {
            MyLog.d(logTag, "select page index:" + index);
            String url = "shine://com.shinektv.vod/kSong?CMD={\"cmd\":\"page_number\",\"index\":\""
                    + index
                    + "\"}";
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
            intent.setPackage(shinePackage);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Sets an absolute music volume; parseVolumeCommand calls it only when no up or down word is
     * present.
     */
    private boolean adjustMusicVolume(Context context, int level) {
        try {
            MyLog.d(logTag, "AdjustMusicVolume:" + level);
            String url = "shine://com.shinektv.vod/kSong?CMD={\"cmd\":\"set_volume\",\"volume\":\""
                    + level
                    + "\"}";
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
            intent.setPackage(shinePackage);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * The action name comes from the caller (play_song, priority_song, remove_song or choose_song)
     * and the index from the spoken ordinal.
     */
    private boolean selectSongIndex(Context context, String cmd, int index) {
        try {
            MyLog.d(logTag, "select song index:" + index);
            String url = "shine://com.shinektv.vod/kSong?CMD={\"cmd\":\"" + cmd
                    + "\",\"index\":\"" + index
                    + "\"}";
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
            intent.setPackage(shinePackage);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Sets an absolute microphone volume; parseMicVolumeCommand calls it only when no up or down
     * word is present.
     */
    private boolean adjustMicVolume(Context context, int volume) {
        try {
            MyLog.d(logTag, "AdjustMicVolume:" + volume);
            String url = "shine://com.shinektv.vod/kSong?CMD={\"cmd\":\"set_mic_volume\",\"volume\":\""
                    + volume + "\"}";
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
            intent.setPackage(shinePackage);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void setActive(boolean isActive) {
    }

    @Override
    public String getPackageName() {
        return shinePackage;
    }

    @Override
    public void setPackageName(String pkg) {
        shinePackage = pkg;
        if (TextUtils.isEmpty(customPackage)) {
            customPackage = shinePackage;
        }
    }

    @Override
    public boolean processCommand(String command) {
        return handleCommand(context, command);
    }

    @Override
    public boolean processFallbackCommand(String command) {
        return handleCommand(context, command);
    }

    @Override
    public boolean processRecognizedText(String text) {
        return handleCommand(context, text);
    }
}
