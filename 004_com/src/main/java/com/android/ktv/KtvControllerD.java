/*
 * Turns recognized speech text into actions on a karaoke app. The three handle* entry points all
 * feed dispatchVoiceText, which rewrites a trailing 版 or 绑 to 榜 and then picks one of two keyword
 * parsers based on a CHANNEL_ID meta-data value read from the app's manifest. Each parser walks an
 * ordered chain of substring, suffix and length tests, and the first rule that matches wins, so
 * moving a rule changes which command a phrase triggers. A match ends in a deep-link ACTION_VIEW
 * activity start for navigation, a broadcast with a Command extra for playback and mixer control,
 * or a spoken reply through the synthesizer service. Phrases that match no rule have their command
 * words stripped and go out as a Search broadcast with an artist and/or song name.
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

public class KtvControllerD extends KtvController {
    private String logTag = "ChangbaKtv";

    private Context context;
    /**
     * Default package of the karaoke app. Install checks, openAppPure launches and the channel
     * meta-data lookup read it, while the deep-link openers below use a fixed literal package
     * instead.
     */
    private String appPackage = "com.changba.sd";
    /**
     * Receiver of every control and search broadcast. The constructor seeds it from appPackage,
     * and later it only takes non-empty values.
     */
    private String targetPackage;

    public KtvControllerD(Context context) {
        // The stored context is used for every later intent, broadcast and speech call, so it must
        // outlive this controller.
        this.context = context;
        // Seeding the target here means broadcasts have a receiver package before any setter is
        // called.
        targetPackage = appPackage;
    }

    @Override
    public boolean isAppInstalled(String packageName) {
        // Answers from the stored appPackage through KtvTextUtils.isPackageInstalled.
        return KtvTextUtils.isPackageInstalled(context, appPackage);
    }

    @Override
    public String getAppPackage() {
        return appPackage;
    }

    @Override
    public boolean isSwitchSupported() {
        return false;
    }

    @Override
    public void nextSong() {
        // Next and previous requests only log here; the voice parsers reach next-song through a
        // Play next control broadcast instead.
        MyLog.i(logTag, "nextSong");
    }

    @Override
    public boolean acceptsVoiceCommand(String text) {
        return false;
    }

    @Override
    public void playPrevious() {
        MyLog.i(logTag, "preSong");
    }

    @Override
    public long getCurrentPosition() {
        return 0;
    }

    @Override
    public void setTargetPackage(String packageName) {
        // Null or empty names are ignored, so the previous broadcast target stays in place.
        if (!TextUtils.isEmpty(packageName)) {
            targetPackage = packageName;
        }
    }

    @Override
    public void setAppPackage(String packageName) {
        // appPackage changes at once. targetPackage follows it only while no target is set, so a
        // target chosen through setTargetPackage is not replaced here.
        appPackage = packageName;
        if (TextUtils.isEmpty(targetPackage)) {
            targetPackage = appPackage;
        }
    }

    @Override
    public void onScoringChanged(boolean state) {
    }

    @Override
    public boolean handleSongRequest(String text) {
        // All three request kinds share one path, so the parsers decide from the text alone what
        // the user wants.
        return dispatchVoiceText(context, text);
    }

    @Override
    public boolean handleSongCommand(String text) {
        return dispatchVoiceText(context, text);
    }

    @Override
    public boolean handleSearchCommand(String text) {
        return dispatchVoiceText(context, text);
    }

    @Override
    public void openKaraokeApp() {
        MyLog.d(logTag, "open karaoke");
        try {
            // If launching throws, the user hears a spoken apology instead, and the exception is
            // dropped after a log line.
            BaseUtils.openAppPure(context, appPackage, null);
        } catch (Exception e) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未添加语音K歌功能");
            MyLog.d(logTag, "open music fail, no music app installed!");
        }
    }

    /**
     * Broadcasts a bare Command extra to targetPackage on the shared control action. The parsers
     * use it for Play next, Pause, Stop, ReSing, Back, PrePage, NextPage and Play. It returns true
     * even when building or sending throws, so a matched phrase always counts as handled.
     */
    private boolean sendControlCommand(Context context, String command) {
        try {
            MyLog.d(logTag, "control action:" + command);
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.changba.tv.action.control");
            Bundle bundle = new Bundle();
            bundle.putString("Command", command);
            intent.putExtras(bundle);
            // Lets the broadcast reach a receiver in an app that is installed but currently in the
            // stopped state, which default broadcasts skip.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return true;
    }

    // 调整麦克风音量
    private boolean adjustMicVolumeByText(Context context, String text) {
        // Empty text still reports handled, but nothing is sent.
        if (TextUtils.isEmpty(text)) {
            return true;
        }
        int v = 1;
        String chinese = BaseUtils.getChineseNumberString(text);
        if (!TextUtils.isEmpty(chinese)) {
            v = BaseUtils.chineseToNumber(chinese);
        }

        if (text.contains("大") || text.contains("加")) {
            sendAdjustMicVolume(context, v);
        } else if (text.contains("小") || text.contains("减")) {
            sendAdjustMicVolume(context, -v);
        } else {
            sendAdjustMicVolume(context, v);
        }
        return true;
    }


    // 调整伴奏音量
    private boolean adjustMusicVolumeByText(Context context, String text) {
        // Uses the same step and direction rules as the microphone path, but sends
        // AdjustMusicVolume. For example, 伴奏音量调小 with no number in it sends -1.
        if (TextUtils.isEmpty(text)) {
            return true;
        }
        int v = 1;
        String chinese = BaseUtils.getChineseNumberString(text);
        if (!TextUtils.isEmpty(chinese)) {
            v = BaseUtils.chineseToNumber(chinese);
        }

        if (text.contains("大") || text.contains("加")) {
            sendAdjustMusicVolume(context, v);
        } else if (text.contains("小") || text.contains("减")) {
            sendAdjustMusicVolume(context, -v);
        } else {
            sendAdjustMusicVolume(context, v);
        }
        return true;
    }

    // 然后根据命令词进行跳转
    private boolean parseVoiceCommand(Context context, String text) {
        // 下载安装
        String raw = text.toLowerCase();
        // This download/install check runs before the generic karaoke-request test, so 下载k歌
        // reports install status instead of opening the app.
        if (raw.contains("唱歌") || raw.contains("k歌")) {
            if (raw.contains("下载") || raw.contains("安装")) {
                notifyInstallStatus();
                return true;
            }
        }
        // Any phrase KtvTextUtils treats as a karaoke request stops here. Only one ending in 我的k歌
        // opens the personal page; everything else just launches the app.
        if (KtvTextUtils.isKtvRequest(raw)) {
            // 表示打开主界面
            if (raw.endsWith("我的k歌")) {
                //请求的是主界面的我的
                return openPage(context, "my_page");
            } else {
                openKaraokeApp();
                return true;
            }
        }

        // The length limit keeps the match to short commands. 打开拼音点歌 has 6 characters and passes,
        // while a longer sentence with the same ending falls through to later rules and finally to
        // the song search.
        if (raw.endsWith("拼音点歌") && raw.length() < 7) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉, 暂不支持该指令");
            return true;
        }

        if (raw.endsWith("歌手点歌") && raw.length() < 7) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉, 暂不支持该指令");
            return true;
        }

        // Either ending opens the personal page, but only for phrases shorter than 7 characters.
        if (raw.endsWith("我的k歌") || raw.endsWith("个人中心")) {
            if (raw.length() < 7) {
                return openPage(context, "my_page");
            }
        }

        if (raw.endsWith("分类点歌") && raw.length() < 7) {
            // The type string is appended as is to the song-list link, so 2&id=1 arrives as
            // separate type and id query parameters.
            return openSongListDetail(context, "2&id=1");
        }
        if (raw.endsWith("全部歌单") && raw.length() < 7) {
            return openListTab(context, "0");
        }

        // These two list endings have no length limit, unlike 全部歌单 just above.
        if (raw.endsWith("推荐歌单")) {
            return openListTab(context, "0");
        }

        if (raw.endsWith("热门歌单")) {
            return openListTab(context, "0");
        }

        if (raw.endsWith("首页") && raw.length() < 7) {
            // 表示打开主界面
            openKaraokeApp();
            return true;
        }


        if (raw.endsWith("手机点歌") || raw.endsWith("\u2f3f\u673a\u626b\u7801") ||
                raw.endsWith("微信点歌") || raw.endsWith("扫码") || raw.endsWith("扫码点歌")) {
            return openPage(context, "page_QR");
        }

        if (raw.endsWith("我的作品") && raw.length() < 7) {
            return openPage(context, "my_page_product");
        }

        // All three local-recording endings share the length limit and open the same song-list
        // type.
        if (raw.endsWith("本地作品") || raw.endsWith("本地录音") || raw.endsWith("录音作品")) {
            if (raw.length() < 7) {
                return openSongListDetail(context, "18");
            }
        }
        // Uses contains rather than endsWith, so the membership words open the subscription page
        // wherever they appear in the phrase.
        if (raw.contains("会员购买") || raw.contains("开通会员") || raw.contains("会员页面")) {
            return openPage(context, "subscribe_page");
        }

        // 演唱会
        if (raw.endsWith("演唱会") && raw.length() < 6) {
            // Video type 0 is sent for a short 演唱会 request; the length limit is 6 here, one less
            // than the page rules above.
            return openVideoList(context, "0");
        }
        // 唱歌教学 matches anywhere in the phrase, while 教唱视频 must be the ending; both open list tab
        // 1.
        if (raw.endsWith("教唱视频") || raw.contains("唱歌教学")) {
            return openListTab(context, "1");
        }
        if (raw.endsWith("教唱分栏") || raw.endsWith("教唱专区")) {
            return openListTab(context, "1");
        }

        // Needs both an exit verb and an app word. Because this rule sits above the Back rule,
        // 退出k歌 closes the app instead of sending Back.
        if ((raw.contains("退出") || raw.contains("结束") || raw.contains("关闭")) &&
                (raw.contains("应用") || raw.contains("软件") || raw.contains("k歌") || raw.contains("唱歌"))) {
            KtvNotifier.closeKaraokeApp(context);
            return true;
        }


        // 排行榜
        if (raw.endsWith("排行榜") || raw.endsWith("歌曲排行") || raw.endsWith("k歌榜") || raw.endsWith("ktv榜")) {
            // The rank-list rules pass type 8 with different id values straight into the song-list
            // link.
            return openSongListDetail(context, "8&id=10");
        }

        if (raw.endsWith("热门歌曲") || raw.endsWith("热门榜") ||
                raw.endsWith("热门歌") || raw.endsWith("最热歌") ||
                raw.endsWith("热门点唱") || raw.endsWith("热门点歌") || raw.endsWith("最热榜")) {
            return openSongListDetail(context, "8&id=0");
        }

        if (raw.endsWith("常唱歌") || raw.endsWith("常唱歌曲") || raw.endsWith("常点歌")
                || raw.endsWith("常唱榜") || raw.endsWith("常点榜")
                || (raw.endsWith("常唱") && raw.contains("打开"))) {
            // A bare 常唱 ending counts only when 打开 also appears, so sentences that merely end in
            // those words are left for later rules.
            return openSongListDetail(context, "20");
        }
        if (raw.endsWith("新歌速递") || raw.endsWith("新歌榜")
                || raw.endsWith("最新发布") || raw.endsWith("最近新歌")
                || raw.endsWith("新歌排名") || raw.endsWith("新歌排行") || raw.endsWith("新歌飙升")
                || raw.endsWith("最新歌")
        ) {
            return openSongListDetail(context, "8&id=1");
        }

        // 热搜榜
        if (raw.endsWith("热搜榜")) {
            return openSongListDetail(context, "8&id=6");
        }
        // 粤语榜
        if (raw.endsWith("粤语榜")) {
            return openSongListDetail(context, "8&id=9");
        }
        // 抖音热唱
        if (raw.contains("抖音") && raw.contains("热唱")) {
            // Needs both 抖音 and 热唱 anywhere in the phrase, in either order.
            return openSongListDetail(context, "8&id=8");
        }

        // 切歌也过来
        if (raw.contains("下一首") || raw.contains("切歌")
                || raw.contains("不要这首歌") || raw.contains("换一首")
                || raw.contains("跳过这首歌") || raw.contains("不唱这首歌")
                || raw.contains("下一曲") || raw.contains("下一个")) {
            // The skip-song words are matched with contains, so they trigger anywhere in a
            // sentence of any length. 下一个 counts as well.
            return sendControlCommand(context, "Play next");
        }

        // 停也过来
        if (raw.contains("暂停") && raw.length() < 6) {
            // 暂停 pauses only in phrases shorter than 6 characters, so longer sentences that merely
            // mention pausing are not read as a command.
            return sendControlCommand(context, "Pause");
        }

        // 停止唱 is length-limited, but 停止播放, 结束播放 and 停止k歌 stop playback at any length.
        if (raw.contains("停止播放") || raw.contains("结束播放") || raw.contains("停止k歌") || (raw.contains("停止唱") && raw.length() < 6)) {
            return sendControlCommand(context, "Stop");
        }

        // 重唱, 需要避免错误的指代
        if ((raw.contains("重唱") || raw.contains("重听") || raw.contains("重播") || raw.contains("重新播放")
                || raw.contains("重新唱") || raw.contains("重新来")
                || raw.contains("重来一遍") || raw.contains("再唱一") || raw.contains("再来一") || raw.contains("重来一") || raw.contains("再听一"))
                && !raw.contains("我想唱")   // 错误指代
                && !raw.contains("我要唱")
                && raw.length() < 8) {
            // Replay needs a replay word, must not contain 我想唱 or 我要唱 (which introduce a song
            // title), and must be shorter than 8 characters. For example, 我想唱再来一次 is left for the
            // song search.
            return sendControlCommand(context, "ReSing");
        }

        // This runs before the 伴奏 on/off switch below, so 伴奏音量 changes the accompaniment volume
        // instead of toggling original vocals.
        if (raw.contains("伴奏") && (raw.contains("音量") || raw.contains("声音") || raw.contains("声"))) {
            return adjustMusicVolumeByText(context, raw);
        }
        if (raw.contains("原唱") || raw.contains("原音") || raw.contains("原声")) {
            // 是否用原音
            boolean original = true;
            // 开 is tested before 关, so a phrase containing both counts as on. With neither word,
            // it defaults to original vocals on (Flag true).
            if (raw.contains("开") || raw.contains("启用") || raw.contains("开启")) {
                original = true;
            } else if (raw.contains("关") || raw.contains("消")) {
                original = false;
            } else {
                original = true;
            }
            return sendSwitchOriginal(context, original);
        }
        if (raw.contains("伴唱") || raw.contains("伴奏") || raw.contains("伴音")) {
            boolean original = false;
            // Accompaniment wording inverts the flag: turning accompaniment on sends Flag false
            // (original off), and turning it off with 关 or 消 sends true.
            if (raw.contains("开") || raw.contains("启用") || raw.contains("开启")) {
                original = false;
            } else if (raw.contains("关") || raw.contains("消")) {
                original = true;
            } else {
                original = false;
            }
            return sendSwitchOriginal(context, original);
        }
        // 打分
        if (raw.contains("打分") || raw.contains("评分")) {
            boolean switchOn = true;
            // Uses the same 开-before-关 order as the vocal switch; any other wording turns scoring
            // on.
            if (raw.contains("开") || raw.contains("启用") || raw.contains("开启")) {
                switchOn = true;
            } else if (raw.contains("关") || raw.contains("消")) {
                switchOn = false;
            } else {
                switchOn = true;
            }
            return sendScoringSwitch(context, switchOn);
        }

        if (raw.contains("音调")) {
            // Tone moves by exactly one step. A phrase with 音调 but no direction word matches
            // neither branch and continues to the rules below.
            if (raw.contains("高") || raw.contains("升") || raw.contains("加") || raw.contains("大")) {
                return sendAdjustTone(context, 1);
            } else if (raw.contains("低") || raw.contains("降") || raw.contains("减") || raw.contains("小")) {
                return sendAdjustTone(context, -1);
            }
        }

        // Restoring the original key is refused by voice, and no broadcast is sent.
        if (raw.contains("恢复原调")) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉, 暂不支持该指令");
            return true;
        }

        // Both full-screen branches give the same spoken reply, so any phrase containing 全屏 ends
        // here.
        if (raw.contains("全屏") && (raw.contains("退出") || raw.contains("关闭"))) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉, 暂不支持该指令");
            return true;
        } else if (raw.contains("全屏")) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉, 暂不支持该指令");
            return true;
        }

        // Back fires for phrases shorter than 6 characters that start with 返回 or end with 退出. Exit
        // phrases naming the app were already taken by the close-app rule.
        if (raw.startsWith("返回") || raw.endsWith("退出")) {
            if (raw.length() < 6) {
                return sendControlCommand(context, "Back");
            }
        }

        // 上一页和下一页的判定
        if (raw.contains("上一页") || raw.contains("上页") || raw.contains("前一页") || raw.contains("前面一页")) {
            return sendControlCommand(context, "PrePage");
        }
        if (raw.contains("下一页") || raw.contains("下页") || raw.contains("后一页") || raw.contains("后面一页")) {
            return sendControlCommand(context, "NextPage");
        }

        // Recording start and stop get a spoken refusal instead of a control broadcast.
        if (raw.contains("开始录音")) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            return true;
        }
        if (raw.contains("停止录音")) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            return true;
        }

        // Mic volume changes only when a volume word comes with 麦克风 or 话筒; otherwise the phrase
        // keeps falling through.
        if (raw.contains("麦克风") || raw.contains("话筒")) {
            if (raw.contains("音量") || raw.contains("声音") || raw.contains("声")) {
                return adjustMicVolumeByText(context, raw);
            }
        }

        // Accepts an effect word with 模式 or 换, or any effect word together with a level name.
        // sendAdjustEffect reads the level itself.
        if ((raw.contains("音效") && (raw.contains("模式") || raw.contains("换")))
                || (raw.contains("效果") && (raw.contains("模式") || raw.contains("换")))
                || ((raw.contains("效果") || raw.contains("模式") || raw.contains("音效"))
                && (raw.contains("入门") || raw.contains("专业") || raw.contains("唱将") || raw.contains("天王")))) {
            return sendAdjustEffect(context, raw);
        }

        // Previous-song phrases get a spoken refusal, because no broadcast command exists for them
        // here.
        if (raw.contains("上一首") || raw.contains("上一曲") || raw.contains("上一个")) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            return true;
        }

        // Seeking needs both a direction word and a time unit. For example, 快进30秒 is refused by
        // voice, while 前进 without a unit falls through.
        if ((raw.contains("快进") || raw.contains("快退") || raw.contains("倒退") || raw.contains("后退") || raw.contains("前进") || raw.contains("向前"))
                && (raw.contains("分") || raw.contains("秒") || raw.contains("小时"))) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            return true;
        }

        // 选歌: 第一首歌, 第2首歌
        if (raw.contains("第") && (raw.contains("首") || raw.contains("个"))) {
            // The spoken position is 1-based, and the send helpers convert it. For example, 删除第三首
            // gives index 3 if the helper extracts 三, and DeleteSong goes out with Index 2. When
            // no number is found, the else branch is skipped too, and the phrase drops to the song
            // search.
            String chin = BaseUtils.getChineseNumberString(raw);
            if (!TextUtils.isEmpty(chin)) {
                int index = BaseUtils.chineseToNumber(chin);
                if (raw.contains("删除")) {
                    sendDeleteSong(context, index);
                } else if (raw.contains("置顶")) {
                    sendTopSong(context, index);
                } else {
                    sendPlaySongIndex(context, index);
                }
                return true;
            }
        } else {
            // Reached only when the phrase lacks the 第 with 首 or 个 pattern. A short 播放 or 继续唱
            // resumes, and 继续k歌 resumes at any length. Longer phrases with 播放, such as one naming
            // a title, reach the song search.
            if ((raw.contains("播放") && raw.length() < 6) || raw.contains("继续k歌") || (raw.contains("继续唱") && raw.length() < 6)) {
                return sendControlCommand(context, "Play");
            }

            if (raw.contains("收藏这首歌") || raw.contains("收藏本首歌")) {
                WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉, 暂不支持该指令");
                return true;
            }
            if (raw.endsWith("与明星合唱")) {
                return openVideoList(context, "2");
            }
        }

        // 点一首xxx的yyy, 或者点xxx的yyy
        String song = KtvTextUtils.stripCommandWords(raw);
        // Category names such as 粤语 are tried on the stripped text before it is treated as a song.
        // An empty strip result returns false only after this check.
        if (matchSongCategoryPage(song)) {
            return true;
        }
        if (TextUtils.isEmpty(song)) {
            return false;
        }
        String singer = "";
        String plainSong;
        // 可能是歌手名字, 也有可能是 ...的歌曲
        try {
            // For text ending in 的歌, the rest is taken as a singer, with a leading 唱 or 听 removed.
            // For example, 唱A的歌 gives singer A and an empty plainSong, and song is reset to A, so
            // the search is driven by the artist.
            if (song.endsWith("的歌")) {
                singer = WordsUtils.deleteEndWords(song, "的歌");
                singer = WordsUtils.deleteStartWords(singer, "唱");
                singer = WordsUtils.deleteStartWords(singer, "听");
                // 这种情况, 只是播放歌手的歌, 不是搜索某个歌曲
                plainSong = "";
                song = singer;
            } else {
                plainSong = song;
            }
        } catch (Exception e) {
            // If a helper throws, the whole stripped text is used as the song title, and singer
            // keeps whatever had been assigned before the failure.
            e.printStackTrace();
            plainSong = song;
        }
        // If nothing is left after removing a trailing 的歌, there is nothing to search, so the
        // phrase is reported as unhandled.
        String singerSong = WordsUtils.deleteEndWords(song, "的歌");
        if (TextUtils.isEmpty(singerSong)) {
            return false;
        }

        if (TextUtils.isEmpty(singer)) {
            // When the 的歌 form gave no singer, KtvTextUtils tries to find a singer name inside the
            // text.
            singer = resolveSinger(singerSong);
        }
        if (!TextUtils.isEmpty(singer)) {
            // With a singer known, the name followed by 的 is removed first, then the bare name,
            // each together with what comes before it, to leave the title. Without a singer, the
            // full stripped text goes out as the song.
            singerSong = WordsUtils.deleteSpecialWordAndBefore(singerSong, singer + "的");
            singerSong = WordsUtils.deleteSpecialWordAndBefore(singerSong, singer);
        } else {
            singerSong = plainSong;
        }
        return sendSearchCommand(context, singer, singerSong);
    }

    /**
     * Speaks one of two messages depending on whether appPackage is installed; it never starts a
     * download itself.
     */
    private void notifyInstallStatus() {
        if (KtvTextUtils.isPackageInstalled(context, appPackage)) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装K歌软件，不需要再次下载安装！");
        } else {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未找到语音版K歌软件");
        }
    }

    private String resolveSinger(String song) {
        // Delegates the singer lookup to KtvTextUtils with the stored context, not the context
        // passed to the parser.
        return KtvTextUtils.findSingerName(context, song);
    }

    /**
     * Returns false only when both names are empty; otherwise it returns true, even if the
     * broadcast throws. Each name becomes an extra only when non-empty, so the receiver may get
     * Artist alone, Song alone, or both.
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
            Bundle bundle = new Bundle();
            bundle.putString("Command", "Search");
            if (!TextUtils.isEmpty(singer)) {
                bundle.putString("Artist", singer);
            }
            if (!TextUtils.isEmpty(song)) {
                bundle.putString("Song", song);
            }
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return true;
    }

    /**
     * Parser for every other channel, including when the channel lookup fails. Page requests go
     * through openPage only, and it covers pages the compatible parser refuses or lacks, such as
     * pinyin, singer, history, favourites, login and shop. The control rules from skip-song to
     * seeking follow the same order as in parseVoiceCommand, but each chain is separate, so an
     * edit to one is not seen by the other.
     */
    private boolean parseNavigationCommand(Context context, String text) {
        // 直接跳转
        String raw = text.toLowerCase();

        if (raw.contains("唱歌") || raw.contains("k歌")) {
            if (raw.contains("下载") || raw.contains("安装")) {
                notifyInstallStatus();
                return true;
            }
        }
        if (KtvTextUtils.isKtvRequest(raw)) {
            // 表示打开主界面
            if (raw.endsWith("我的k歌")) {
                //请求的是主界面的我的
                return openPage(context, "my_page");
            } else {
                openKaraokeApp();
                return true;
            }
        }

        // Pinyin and singer browsing open pages here, whereas the compatible parser answers them
        // with a spoken refusal.
        if (raw.endsWith("拼音点歌") && raw.length() < 7) {
            return openPage(context, "pinyin_page");
        }
        if (raw.endsWith("歌手点歌") && raw.length() < 7) {
            return openPage(context, "singer_page");
        }
        if (raw.endsWith("分类点歌") && raw.length() < 7) {
            return openPage(context, "category_page&id=26");
        }
        if (raw.endsWith("热门排行") && raw.length() < 7) {
            return openPage(context, "ranklist_page&id=83");
        }
        if (raw.endsWith("我的k歌") || raw.endsWith("个人中心")) {
            if (raw.length() < 7) {
                return openPage(context, "my_page");
            }
        }
        // 最近唱过 counts anywhere in the phrase, while the other two must be the ending; all three
        // share the length limit.
        if ((raw.endsWith("已唱歌曲") || raw.endsWith("唱过的歌") || raw.contains("最近唱过"))
                && raw.length() < 7) {
            return openPage(context, "history_page");
        }
        if (raw.endsWith("歌单推荐") && raw.length() < 7) {
            return openPage(context, "songsheet_page&id=19");
        }
        if (raw.endsWith("首页") && raw.length() < 7) {
            // 表示打开主界面
            openKaraokeApp();
            return true;
        }

        if (raw.endsWith("\u6b4c\u2f3f\u70b9\u6b4c") && raw.length() < 7) {
            return openPage(context, "singer_detail_page&id=9880");
        }
        if (raw.endsWith("歌曲演唱") && raw.length() < 7) {
            return openPage(context, "record_page&id=1");
        }
        if (raw.endsWith("手机点歌") || raw.endsWith("\u2f3f\u673a\u626b\u7801") || raw.endsWith("微信点歌")
                || raw.endsWith("扫码") || raw.endsWith("扫码点歌")) {
            return openPage(context, "page_QR");
        }
        if (raw.endsWith("我的作品") && raw.length() < 7) {
            return openPage(context, "my_page_product");
        }
        // Local recordings open a page here instead of the song-list type used by the compatible
        // parser.
        if (raw.endsWith("本地作品") || raw.endsWith("本地录音") || raw.endsWith("录音作品")) {
            if (raw.length() < 7) {
                return openPage(context, "my_page_local_record");
            }
        }
        if (raw.endsWith("猜你喜欢") || raw.endsWith("今日推荐")) {
            if (raw.length() < 7) {
                return openPage(context, "guess_page");
            }
        }

        // The login page has no length limit, so any sentence ending in 登录页面 opens it.
        if (raw.endsWith("登录页面")) {
            return openPage(context, "login_page");
        }


        if (raw.contains("会员购买") || raw.contains("开通会员") || raw.contains("会员页面")) {
            return openPage(context, "subscribe_page");
        }

        if (raw.endsWith("副歌专区")) {
            return openPage(context, "chorus_page");
        }
        if (raw.endsWith("演唱会") && raw.length() < 6) {
            return openPage(context, "concert_video_page&id=1");
        }
        if (raw.endsWith("教唱视频")) {
            return openPage(context, "main_page&id=12");
        }
        if (raw.endsWith("教唱分栏") || raw.endsWith("教唱专区")) {
            return openPage(context, "main_page&id=12&subid=1");
        }
        if (raw.endsWith("麦克风指南")) {
            return openPage(context, "mic_connect_shop_page");
        }
        if ((raw.contains("退出") || raw.contains("结束") || raw.contains("关闭")) &&
                (raw.contains("应用") || raw.contains("软件") || raw.contains("k歌") || raw.contains("唱歌"))) {
            KtvNotifier.closeKaraokeApp(context);
            return true;
        }

        // 排行榜 and 歌曲排行 jump to the same target as the new-song endings below.
        if (raw.endsWith("排行榜") || raw.endsWith("歌曲排行")) {
            return openPage(context, "main_page&id=4&subid=1");
        }
        // Hot-song and frequently-sung endings all open one sub-tab here, while the compatible
        // parser sends them to different song-list ids.
        if (raw.endsWith("热门歌曲") || raw.endsWith("热门榜") ||
                raw.endsWith("热门歌") || raw.endsWith("最热歌") ||
                raw.endsWith("常唱歌") || raw.endsWith("常唱歌曲") ||
                raw.endsWith("常点歌") || raw.endsWith("常唱榜") || raw.endsWith("常点榜") ||
                raw.endsWith("热门点唱") || raw.endsWith("热门点歌") ||
                (raw.endsWith("常唱") && raw.contains("打开")) || raw.endsWith("最热榜")) {
            return openPage(context, "main_page&id=4&subid=2");
        }
        if (raw.endsWith("新歌速递") || raw.endsWith("新歌榜")
                || raw.endsWith("最新发布") || raw.endsWith("最近新歌")
                || raw.endsWith("新歌排名") || raw.endsWith("新歌排行") || raw.endsWith("新歌飙升")
                || raw.endsWith("最新歌")
        ) {
            return openPage(context, "main_page&id=4&subid=1");
        }

        if (raw.endsWith("热搜榜")) {
            return openPage(context, "main_page&id=4&subid=6");
        }
        if (raw.endsWith("成就榜")) {
            return openPage(context, "main_page&id=4&subid=4");
        }
        if (raw.endsWith("潜力榜")) {
            return openPage(context, "main_page&id=4&subid=3");
        }

        // 切歌也过来
        if (raw.contains("下一首") || raw.contains("切歌")
                || raw.contains("不要这首歌") || raw.contains("换一首")
                || raw.contains("跳过这首歌") || raw.contains("不唱这首歌")
                || raw.contains("下一曲") || raw.contains("下一个")) {
            return sendControlCommand(context, "Play next");
        }
        // 停也过来
        if (raw.contains("暂停") && raw.length() < 6) {
            return sendControlCommand(context, "Pause");
        }

        if (raw.contains("停止播放") || raw.contains("结束播放") || raw.contains("停止k歌") || (raw.contains("停止唱") && raw.length() < 6)) {
            return sendControlCommand(context, "Stop");
        }

        // 重唱, 需要避免错误的指代
        if ((raw.contains("重唱") || raw.contains("重听") || raw.contains("重播") || raw.contains("重新播放")
                || raw.contains("重新唱") || raw.contains("重新来")
                || raw.contains("重来一遍") || raw.contains("再唱一") || raw.contains("再来一") || raw.contains("重来一") || raw.contains("再听一"))
                && !raw.contains("我想唱")   // 错误指代
                && !raw.contains("我要唱")
                && raw.length() < 8) {
            return sendControlCommand(context, "ReSing");
        }
        if (raw.contains("伴奏") && (raw.contains("音量") || raw.contains("声音") || raw.contains("声"))) {
            return adjustMusicVolumeByText(context, raw);
        }
        if (raw.contains("原唱") || raw.contains("原音") || raw.contains("原声")) {
            // 是否用原音
            boolean original = true;
            if (raw.contains("开") || raw.contains("启用") || raw.contains("开启")) {
                original = true;
            } else if (raw.contains("关") || raw.contains("消")) {
                original = false;
            } else {
                original = true;
            }
            return sendSwitchOriginal(context, original);
        }

        if (raw.contains("伴唱") || raw.contains("伴奏") || raw.contains("伴音")) {
            boolean original = false;
            if (raw.contains("开") || raw.contains("启用") || raw.contains("开启")) {
                original = false;
            } else if (raw.contains("关") || raw.contains("消")) {
                original = true;
            } else {
                original = false;
            }
            return sendSwitchOriginal(context, original);
        }

        if (raw.contains("打分") || raw.contains("评分")) {
            boolean switchOn = true;
            if (raw.contains("开") || raw.contains("启用") || raw.contains("开启")) {
                switchOn = true;
            } else if (raw.contains("关") || raw.contains("消")) {
                switchOn = false;
            } else {
                switchOn = true;
            }
            return sendScoringSwitch(context, switchOn);
        }

        if (raw.contains("音调")) {
            if (raw.contains("高") || raw.contains("升") || raw.contains("加") || raw.contains("大")) {

                return sendAdjustTone(context, 1);
            } else if (raw.contains("低") || raw.contains("降") || raw.contains("减") || raw.contains("小")) {
                return sendAdjustTone(context, -1);
            }
        }

        if (raw.contains("恢复原调")) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉, 暂不支持该指令");
            return true;
        }

        if (raw.contains("全屏") && (raw.contains("退出") || raw.contains("关闭"))) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉, 暂不支持该指令");
            return true;
        } else if (raw.contains("全屏")) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉, 暂不支持该指令");
            return true;
        }

        if (raw.startsWith("返回") || raw.endsWith("退出")) {
            if (raw.length() < 6) {
                return sendControlCommand(context, "Back");
            }
        }

        // 上一页和下一页的判定
        if (raw.contains("上一页") || raw.contains("上页") || raw.contains("前一页") || raw.contains("前面一页")) {
            return sendControlCommand(context, "PrePage");
        }
        if (raw.contains("下一页") || raw.contains("下页") || raw.contains("后一页") || raw.contains("后面一页")) {
            return sendControlCommand(context, "NextPage");
        }

        if (raw.contains("开始录音")) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            return true;
        }

        if (raw.contains("停止录音")) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            return true;
        }

        if (raw.contains("麦克风") || raw.contains("话筒")) {
            if (raw.contains("音量") || raw.contains("声音") || raw.contains("声")) {
                return adjustMicVolumeByText(context, raw);
            }
        }

        if ((raw.contains("音效") && (raw.contains("模式") || raw.contains("换")))
                || (raw.contains("效果") && (raw.contains("模式") || raw.contains("换")))
                || ((raw.contains("效果") || raw.contains("模式") || raw.contains("音效"))
                && (raw.contains("入门") || raw.contains("专业") || raw.contains("唱将") || raw.contains("天王")))) {
            return sendAdjustEffect(context, raw);
        }
        if (raw.contains("上一首") || raw.contains("上一曲") || raw.contains("上一个")) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            return true;
        }

        if ((raw.contains("快进") || raw.contains("快退") || raw.contains("倒退") || raw.contains("后退") || raw.contains("前进") || raw.contains("向前"))
                && (raw.contains("分") || raw.contains("秒") || raw.contains("小时"))) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            return true;
        }

        // 选歌: 第一首歌, 第2首歌
        if (raw.contains("第") && (raw.contains("首") || raw.contains("个"))) {
            String chin = BaseUtils.getChineseNumberString(raw);
            if (!TextUtils.isEmpty(chin)) {
                int index = BaseUtils.chineseToNumber(chin);
                if (raw.contains("删除")) {
                    sendDeleteSong(context, index);
                } else if (raw.contains("置顶")) {
                    sendTopSong(context, index);
                } else {
                    sendPlaySongIndex(context, index);
                }
                return true;
            }
        } else {
            // Same resume rule as in the compatible parser, limited to phrases without the ordinal
            // pattern.
            if ((raw.contains("播放") && raw.length() < 6) || raw.contains("继续k歌") || (raw.contains("继续唱") && raw.length() < 6)) {
                return sendControlCommand(context, "Play");
            }

            // The favourites and queue pages sit inside the else branch, so a phrase that also
            // contains 第 with 首 or 个 never reaches them.
            if (raw.endsWith("我的收藏") || raw.endsWith("收藏的歌曲")
                    || raw.endsWith("我的歌单") || raw.endsWith("我的最爱")
                    || raw.endsWith("收藏列表") || raw.endsWith("打开收藏")
                    || raw.endsWith("收藏歌单")) {
                return openPage(context, "my_page_favorite");
            }

            if (raw.contains("收藏这首歌") || raw.contains("收藏本首歌")) {
                WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉, 暂不支持该指令");
                return true;
            }

            if (raw.endsWith("已点歌曲")) {
                return openPage(context, "page_selected_song_list");
            }
            // 商城 opens the shop only in phrases shorter than 6 characters.
            if (raw.contains("商城") && raw.length() < 6) {
                return openPage(context, "shop_page");
            }
        }

        // 点一首xxx的yyy, 或者点xxx的yyy
        // 如果UI是排行榜的界面内,也可以这样说
        String song = KtvTextUtils.stripCommandWords(raw);
        // Rank-list names are tried before main-page sections, so an ending that both would accept
        // goes to the rank list.
        if (matchRankListPage(song)) {
            return true;
        }

        if (matchMainPage(song)) {
            return true;
        }
        if (TextUtils.isEmpty(song)) {
            return false;
        }

        // 可能是歌手名字, 也有可能是 ...的歌曲
        String singer = "";
        String plainSong;
        try {
            // Uses the same singer extraction as the compatible parser: a 的歌 ending marks an
            // artist-only request and clears plainSong.
            if (song.endsWith("的歌")) {
                singer = WordsUtils.deleteEndWords(song, "的歌");
                singer = WordsUtils.deleteStartWords(singer, "唱");
                singer = WordsUtils.deleteStartWords(singer, "听");
                // 这种情况, 只是播放歌手的歌, 不是搜索某个歌曲
                plainSong = "";
                song = singer;
            } else {
                plainSong = song;
            }
        } catch (Exception e) {
            e.printStackTrace();
            plainSong = song;
        }

        String singerSong = WordsUtils.deleteEndWords(song, "的歌");
        if (TextUtils.isEmpty(singerSong)) {
            return false;
        }

        if (TextUtils.isEmpty(singer)) {
            // As in the compatible parser, a singer found here lets the title be cut out of the
            // text; otherwise plainSong is sent whole.
            singer = resolveSinger(singerSong);
        }
        if (!TextUtils.isEmpty(singer)) {
            singerSong = WordsUtils.deleteSpecialWordAndBefore(singerSong, singer + "的");
            singerSong = WordsUtils.deleteSpecialWordAndBefore(singerSong, singer);
        } else {
            singerSong = plainSong;
        }
        return sendSearchCommand(context, singer, singerSong);
    }

    /**
     * Removes 的歌, then 的歌曲, then 歌曲 from the end before testing. For example, 流行的歌曲 misses the
     * first, loses 的歌曲 on the second and becomes 流行, which passes the length limit. Returns true
     * only when a page actually opened; a failed activity start returns false, so the caller goes
     * on matching.
     */
    private boolean matchRankListPage(String song) {
        String detail = song;
        detail = WordsUtils.deleteEndWords(detail, "的歌");
        detail = WordsUtils.deleteEndWords(detail, "的歌曲");
        detail = WordsUtils.deleteEndWords(detail, "歌曲");

        if (detail.endsWith("民歌榜")) {
            return openPage(context, "ranklist_page&id=83");
        }
        if (detail.endsWith("广场舞")) {
            return openPage(context, "ranklist_page&id=31");
        }
        if (detail.endsWith("经典榜")) {
            return openPage(context, "ranklist_page&id=56");
        }
        if (detail.endsWith("校园榜")) {
            return openPage(context, "ranklist_page&id=29");
        }
        if (detail.endsWith("抖音榜")) {
            return openPage(context, "ranklist_page&id=11");
        }
        if (detail.endsWith("影视榜")) {
            return openPage(context, "ranklist_page&id=39");
        }
        // Mood and genre words use contains with a length below 6, so they match only when the
        // stripped text is little more than the word itself.
        if (detail.contains("流行") && detail.length() < 6) {
            return openPage(context, "ranklist_page&id=9");
        }
        if (detail.contains("嘻哈") && detail.length() < 6) {
            return openPage(context, "ranklist_page&id=713");
        }
        if (detail.contains("民谣") && detail.length() < 6) {
            return openPage(context, "ranklist_page&id=45");
        }
        if (detail.contains("摇滚") && detail.length() < 6) {
            return openPage(context, "ranklist_page&id=42");
        }
        if (detail.contains("古风") && detail.length() < 6) {
            return openPage(context, "ranklist_page&id=66");
        }
        if (detail.contains("思念") && detail.length() < 6) {
            return openPage(context, "ranklist_page&id=44");
        }
        if (detail.contains("幸福") && detail.length() < 6) {
            return openPage(context, "ranklist_page&id=511");
        }
        if (detail.contains("治愈") && detail.length() < 6) {
            return openPage(context, "ranklist_page&id=444");
        }
        if (detail.contains("孤独") && detail.length() < 6) {
            return openPage(context, "ranklist_page&id=71");
        }
        if (detail.contains("伤感") && detail.length() < 6) {
            return openPage(context, "ranklist_page&id=15");
        }
        if (detail.contains("激情") && detail.length() < 6) {
            return openPage(context, "ranklist_page&id=82");
        }
        if (detail.contains("综艺") && detail.length() < 6) {
            return openPage(context, "ranklist_page&id=87");
        }
        if (detail.contains("网络") && detail.length() < 6) {
            return openPage(context, "ranklist_page&id=32");
        }
        return false;
    }

    /**
     * Uses the same suffix stripping as matchRankListPage, but a match opens a type-2 song-list
     * detail. Order matters for the decade rules: 2010后 is tested before 10后, and 二零一零后 before
     * 一零后, because the longer forms also end with the shorter ones.
     */
    private boolean matchSongCategoryPage(String song) {
        String detail = song;
        detail = WordsUtils.deleteEndWords(detail, "的歌");
        detail = WordsUtils.deleteEndWords(detail, "的歌曲");
        detail = WordsUtils.deleteEndWords(detail, "歌曲");

        if (detail.endsWith("普通话")) {
            return openSongListDetail(context, "2&id=1");
        }
        if (detail.endsWith("广场舞")) {
            return openSongListDetail(context, "2&id=31");
        }
        if (detail.endsWith("粤语")) {
            return openSongListDetail(context, "2&id=36");
        }
        if (detail.endsWith("闽南语")) {
            return openSongListDetail(context, "2&id=76");
        }

        if (detail.endsWith("抖音热门")) {
            return openSongListDetail(context, "2&id=32");
        }
        // 儿童 and 儿歌 endings are length-limited, unlike the other category endings in this method.
        if ((detail.endsWith("儿童") || detail.endsWith("儿歌"))
                && detail.length() < 6) {
            return openSongListDetail(context, "2&id=33");
        }

        if (detail.endsWith("男女对唱")) {
            return openSongListDetail(context, "2&id=14");
        }
        if (detail.endsWith("经典红歌")) {
            return openSongListDetail(context, "2&id=64");
        }

        if (detail.endsWith("一九八零前") || detail.endsWith("1980前")) {
            return openSongListDetail(context, "2&id=822");
        }
        if (detail.endsWith("八零后") || detail.endsWith("80后")) {
            return openSongListDetail(context, "2&id=823");
        }
        if (detail.endsWith("九零后") || detail.endsWith("90后")) {
            return openSongListDetail(context, "2&id=823");
        }
        if (detail.endsWith("零零后") || detail.endsWith("00后")) {
            return openSongListDetail(context, "2&id=824");
        }
        if (detail.endsWith("二零一零后") || detail.endsWith("2010后")) {
            return openSongListDetail(context, "2&id=825");
        }
        if (detail.endsWith("一零后") || detail.endsWith("10后")) {
            return openSongListDetail(context, "2&id=824");
        }

        return false;
    }

    /**
     * Maps section names to main_page ids after the same suffix stripping. The text is already
     * lowercase, so VIP arrives as vip.
     */
    private boolean matchMainPage(String song) {
        String detail = song;
        detail = WordsUtils.deleteEndWords(detail, "的歌");
        detail = WordsUtils.deleteEndWords(detail, "的歌曲");
        detail = WordsUtils.deleteEndWords(detail, "歌曲");

        if (detail.endsWith("推荐歌单") || detail.endsWith("热门歌单")) {
            return openPage(context, "main_page&id=1");
        }
        if (detail.endsWith("趣味玩法")) {
            return openPage(context, "main_page&id=2");
        }
        if (detail.endsWith("点歌台") || detail.endsWith("点歌界面") || detail.endsWith("点歌页面")) {
            return openPage(context, "main_page&id=3");
        }
        if (detail.endsWith("排行榜")) {
            return openPage(context, "main_page&id=4");
        }
        if (detail.endsWith("儿童专区")) {
            return openPage(context, "main_page&id=5");
        }
        if (detail.endsWith("长辈专区")) {
            return openPage(context, "main_page&id=6");
        }
        if (detail.endsWith("与明星合唱")) {
            return openPage(context, "main_page&id=7");
        }
        if (detail.endsWith("广场舞专区") || ((detail.endsWith("广场舞") && detail.length() < 6))) {
            return openPage(context, "main_page&id=8");
        }
        if (detail.endsWith("汽车生活")) {
            return openPage(context, "main_page&id=9");
        }
        // vip alone must be short, while the two membership-section endings match at any length.
        if ((detail.endsWith("vip") && detail.length() < 6)
                || detail.endsWith("会员尊享")
                || detail.endsWith("会员专区")
        ) {
            return openPage(context, "main_page&id=10");
        }
        if (detail.endsWith("演唱会专区") || ((detail.endsWith("演唱会") && detail.length() < 6))) {
            return openPage(context, "main_page&id=11");
        }
        if (detail.endsWith("教唱专区")) {
            return openPage(context, "main_page&id=12");
        }

        return false;
    }

    /**
     * Opens the video list through an ACTION_VIEW deep link addressed to the literal package, not
     * appPackage or targetPackage. Returns false when startActivity throws, for example when no
     * activity handles the link, and the exception is discarded.
     */
    private boolean openVideoList(Context context, String videoType) {
        try {
            MyLog.d(logTag, "songlist," + videoType);
            String url = "cbtv://changba/videolist?type=" + videoType;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setPackage("com.changba.sd");
            // NEW_TASK is required to start an activity from a context that may not be an
            // activity. CLEAR_TOP brings an existing instance forward and finishes what sits above
            // it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    private boolean dispatchVoiceText(Context context, String text) {
        // Empty text or a null context returns false before any parsing; otherwise the result is
        // whatever the chosen parser returns.
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        if (context == null) {
            return false;
        }
        // 先处理一遍, 把"版"改成"榜". "民谣版","民谣榜", "民谣绑"

        if (text.endsWith("版")) {
            text = WordsUtils.replaceSpecialWord(text, "版", "榜");
        }
        if (text.endsWith("绑")) {
            text = WordsUtils.replaceSpecialWord(text, "绑", "榜");
        }

        // 分为兼容和非兼容
        if (isCompatibleChannel(context)) {
            return parseVoiceCommand(context, text);
        } else {
            return parseNavigationCommand(context, text);
        }
    }

    /**
     * The Flag extra carries the on/off choice. Like the other control senders, this returns true
     * even when sending throws.
     */
    private boolean sendScoringSwitch(Context context, boolean switchOn) {
        try {
            MyLog.d(logTag, "SwitchScoring:" + switchOn);
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.changba.tv.action.control");
            Bundle bundle = new Bundle();
            bundle.putString("Command", "SwitchScoring");
            bundle.putBoolean("Flag", switchOn);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return true;
    }

    /**
     * The parsers only pass +1 or -1 here.
     */
    private boolean sendAdjustTone(Context context, int tone) {
        try {
            MyLog.d(logTag, "AdjustTone:" + tone);
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.changba.tv.action.control");
            Bundle bundle = new Bundle();
            bundle.putString("Command", "AdjustTone");
            bundle.putInt("Value", tone);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return true;
    }

    // 从0开始
    private boolean sendDeleteSong(Context context, int index) {
        try {
            MyLog.d(logTag, "delete song index:" + index);
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.changba.tv.action.control");
            Bundle bundle = new Bundle();
            bundle.putString("Command", "DeleteSong");
            bundle.putInt("Index", Math.max(0, index - 1));
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return true;
    }

    /**
     * Value is a signed step: negative lowers the accompaniment volume and positive raises it.
     */
    private boolean sendAdjustMusicVolume(Context context, int volume) {
        try {
            MyLog.d(logTag, "AdjustMusicVolume:" + volume);
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.changba.tv.action.control");
            Bundle bundle = new Bundle();
            bundle.putString("Command", "AdjustMusicVolume");
            bundle.putInt("Value", volume);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return true;
    }

    /**
     * Sends the Play command with an Index extra, which sets it apart from the plain Play resume
     * sent by sendControlCommand. The index uses the same 1-based to 0-based clamp as DeleteSong.
     */
    private boolean sendPlaySongIndex(Context context, int index) {
        try {
            MyLog.d(logTag, "select song index:" + index);
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.changba.tv.action.control");
            Bundle bundle = new Bundle();
            bundle.putString("Command", "Play");
            bundle.putInt("Index", Math.max(0, index - 1));
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return true;
    }

    /**
     * Flag true asks for original vocals; the accompaniment rules reach this method with the flag
     * already inverted.
     */
    private boolean sendSwitchOriginal(Context context, boolean original) {
        try {
            MyLog.d(logTag, "switchOriginal:" + original);
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.changba.tv.action.control");
            Bundle bundle = new Bundle();
            bundle.putString("Command", "SwitchOriginal");
            bundle.putBoolean("Flag", original);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return true;
    }

    /**
     * The page value is appended unencoded after page=, so values like main_page&id=4&subid=2
     * arrive as separate page, id and subid query parameters. Returns false if the activity cannot
     * be started.
     */
    private boolean openPage(Context context, String page) {
        try {
            MyLog.d(logTag, "p," + page);
            String url = "cbtv://changba/jump?page=" + page;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setPackage("com.changba.sd");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Uses the same launch pattern and failure handling as openPage, with the song-list-detail
     * path. Values like 8&id=10 likewise split into type and id parameters.
     */
    private boolean openSongListDetail(Context context, String songListType) {
        try {
            MyLog.d(logTag, "songlist," + songListType);
            String url = "cbtv://changba/songlistdetail?type=" + songListType;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setPackage("com.changba.sd");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Opens a list tab through the same deep-link pattern. The parsers pass tab 0 for playlists
     * and tab 1 for singing lessons.
     */
    private boolean openListTab(Context context, String tab) {
        try {
            MyLog.d(logTag, "songlist," + tab);
            String url = "cbtv://changba/listtab?type=" + tab;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setPackage("com.changba.sd");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Level names are tested in order: 入门 gives 0, 专业 1, 唱将 2 and 天王 3. A phrase such as 换个音效 that
     * names no level sends 0.
     */
    private boolean sendAdjustEffect(Context context, String text) {
        try {
            MyLog.d(logTag, "AdjustEffect:" + text);
            int effect = 0;
            if (text.contains("入门")) {
                effect = 0;
            } else if (text.contains("专业")) {
                effect = 1;
            } else if (text.contains("唱将")) {
                effect = 2;
            } else if (text.contains("天王")) {
                effect = 3;
            } else {
                effect = 0;
            }
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.changba.tv.action.control");
            Bundle bundle = new Bundle();
            bundle.putString("Command", "AdjustEffect");
            bundle.putInt("Value", effect);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return true;
    }

    /**
     * Value is a signed step taken from adjustMicVolumeByText, negative for quieter.
     */
    private boolean sendAdjustMicVolume(Context context, int volume) {
        try {
            MyLog.d(logTag, "AdjustMicVolume:" + volume);
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.changba.tv.action.control");
            Bundle bundle = new Bundle();
            bundle.putString("Command", "AdjustMicVolume");
            bundle.putInt("Value", volume);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return true;
    }

    // 从0开始
    private boolean sendTopSong(Context context, int index) {
        try {
            MyLog.d(logTag, "top song index:" + index);
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.changba.tv.action.control");
            Bundle bundle = new Bundle();
            bundle.putString("Command", "TopSong");
            bundle.putInt("Index", Math.max(0, index - 1));
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return true;
    }

    /**
     * true: 兼容渠道
     * false: 非兼容渠道
     */
    private boolean isCompatibleChannel(Context context) {
        PackageManager pkgManager = context.getPackageManager();
        ApplicationInfo info;
        int channelId = 0;
        try {
            info = pkgManager.getApplicationInfo(appPackage, PackageManager.GET_META_DATA);
            channelId = info.metaData.getInt("CHANNEL_ID");
            MyLog.d(logTag, "got meta channel, " + channelId);
            if (channelId == 263) {
                //兼容渠道
                return true;
            }
        } catch (Exception e) {
        }
        //非兼容渠道
        return false;
    }
}
