/*
 * Turns recognized Chinese voice text into actions on a karaoke TV app. Page jumps go out as a
 * VIEW intent carrying a jump URI, and control commands go out as broadcasts to targetPackage.
 * Commands the app cannot serve get a spoken reply through WordsUtils. handleSpeech, handleInput
 * and handleCommand all feed handleVoiceCommand, which lowercases the text and tests keyword rules
 * in a fixed order, so the first matching rule decides the action. Text that matches no rule
 * becomes a song search: a singer and a title are pulled out and broadcast as a Search command.
 */
package com.android.ktv;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

/**
 * Every intent and broadcast goes through the Context given to the constructor; if it is null,
 * handleVoiceCommand returns false before testing any rule.
 */
public class KtvVoiceController extends SongControlBase {
    private String logTag = "ChangbaKtv";

    /**
     * Package used to launch the app, to check whether it is installed, and returned by
     * getPackageName; setPackageName replaces it.
     */
    private String defaultPackage = "com.changba.sd";
    /**
     * Addressee of every control broadcast. It starts equal to defaultPackage and is only ever
     * replaced by non-empty values.
     */
    private String targetPackage;
    private Context context;

    public KtvVoiceController(Context context) {
        this.context = context;
        this.targetPackage = defaultPackage;
    }

    @Override
    public void setTargetPackage(String pkg) {
        // Null or empty names are ignored, so targetPackage keeps its previous value.
        if (!TextUtils.isEmpty(pkg)) {
            targetPackage = pkg;
        }
    }

    @Override
    public void setPackageName(String pkg) {
        // Replaces the package used for launching and install checks; targetPackage is copied from
        // it only when targetPackage is empty, so a target already set is kept.
        this.defaultPackage = pkg;
        if (TextUtils.isEmpty(targetPackage)) {
            targetPackage = defaultPackage;
        }
    }

    @Override
    public boolean supportsCustomCommand() {
        return false;
    }

    @Override
    public String getPackageName() {
        return defaultPackage;
    }

    @Override
    public boolean handleSpeech(String speech) {
        // Speech, typed input and commands share one parser, so the same phrase gives the same
        // action whatever its source.
        return handleVoiceCommand(context, speech);
    }

    @Override
    public boolean handleInput(String input) {
        return handleVoiceCommand(context, input);
    }

    @Override
    public boolean handleCommand(String command) {
        return handleVoiceCommand(context, command);
    }

    /**
     * Returns false for every text, so callers treat it as unhandled.
     */
    @Override
    public boolean handleText(String text) {
        // not implemented
        return false;
    }

    // 识别文本中的歌手
    private String resolveSongName(String transferSong) {
        // Returns the singer that SpeechTextUtils.findSinger finds in the text; the search step
        // uses it as the singer when the text did not end in "的歌".
        return SpeechTextUtils.findSinger(context, transferSong);
    }

    @Override
    public void onNextSong() {
        // Only logs; no broadcast is sent from these callbacks, while the voice phrase "下一首"
        // reaches the app through sendControlAction instead.
        MyLog.i(logTag, "nextSong");
    }

    @Override
    public void onPreSong() {
        MyLog.i(logTag, "preSong");
    }

    // 核心语音指令处理逻辑
    private boolean handleVoiceCommand(Context context, String speech) {
        if (TextUtils.isEmpty(speech) || context == null) return false;
        // Lowercasing makes "K歌" match the lowercase keyword "k歌"; Chinese characters are
        // unchanged.
        String lowerSpeech = speech.toLowerCase();

        // ===== 指令分类 =====
        // 下载 K 歌软件：提示是否已安装
        if ((lowerSpeech.contains("唱歌") || lowerSpeech.contains("k歌"))
                && (lowerSpeech.contains("下载") || lowerSpeech.contains("安装"))) {
            // Requests to download or install a singing app never start a download; they get a
            // spoken answer saying whether defaultPackage is installed.
            announceAppInstalled();
            return true;
        }
        // 1. 打开K歌应用
        if (SpeechTextUtils.isOpenCommand(lowerSpeech)) {
            // Open phrases are tested before any page rule, so they launch the app's main screen
            // first.
            openKaraoke();
            return true;
        }
        // 2. 点歌相关
        if (lowerSpeech.endsWith("拼音点歌") && lowerSpeech.length() < 6) {
            return openPage(this.context, "pinyin_page");
        }
        if (lowerSpeech.endsWith("歌手点歌") && lowerSpeech.length() < 6) {
            return openPage(this.context, "singer_page");
        }
        if (lowerSpeech.endsWith("分类点歌") && lowerSpeech.length() < 6) {
            // The id values in these jump URIs are passed to the app unchanged inside the page
            // parameter.
            return openPage(this.context, "category_page&id=26");
        }
        if (lowerSpeech.endsWith("热门排行") && lowerSpeech.length() < 6) {
            return openPage(this.context, "ranklist_page&id=83");
        }
        // 3. 我的K歌
        if (lowerSpeech.endsWith("我的k歌") && lowerSpeech.length() < 6) {
            return openPage(this.context, "my_page");
        }
        // 4. 已唱歌曲
        if ((lowerSpeech.endsWith("已唱歌曲") || lowerSpeech.endsWith("唱过的歌") || lowerSpeech.contains("最近唱过")) && lowerSpeech.length() < 6) {
            return openPage(this.context, "history_page");
        }
        // 5. 歌单推荐
        if (lowerSpeech.endsWith("歌单推荐") && lowerSpeech.length() < 6) {
            return openPage(this.context, "songsheet_page&id=19");
        }
        // 6. 首页/点歌界面
        if ((lowerSpeech.contains("首页") && lowerSpeech.length() < 6)
                || lowerSpeech.contains("点歌界面") || lowerSpeech.contains("点歌页面") || lowerSpeech.contains("点歌台")) {
            openKaraoke();
            return true;
        }
        // 7. 退出应用
        if ((lowerSpeech.contains("退出") || lowerSpeech.contains("结束") || lowerSpeech.contains("关闭"))
                && (lowerSpeech.contains("应用") || lowerSpeech.contains("软件") || lowerSpeech.contains("k歌") || lowerSpeech.contains("唱歌"))) {
            UiHelper.closeApp(this.context);
            return true;
        }
        // 8. 打开排行榜
        if ((lowerSpeech.contains("排行榜") || lowerSpeech.contains("歌曲排行")) && !lowerSpeech.contains("新歌")) {
            return openPage(this.context, "main_page&id=4&subid=1");
        }
        // 9. 打开热门点唱
        if (lowerSpeech.contains("热门歌曲") || lowerSpeech.contains("热门榜") || lowerSpeech.contains("热门歌")
                || lowerSpeech.contains("最热歌") || lowerSpeech.contains("常唱歌") || lowerSpeech.contains("常点歌")
                || lowerSpeech.contains("常唱榜") || lowerSpeech.contains("常点榜") || lowerSpeech.contains("热门点唱")
                || lowerSpeech.contains("热门点歌") || (lowerSpeech.contains("常唱") && lowerSpeech.contains("打开")) || lowerSpeech.contains("最热榜")) {
            return openPage(this.context, "main_page&id=4&subid=2");
        }
        // 10. 打开新歌速递
        if (lowerSpeech.contains("新歌速递") || lowerSpeech.contains("新歌榜") || lowerSpeech.contains("最新发布")
                || lowerSpeech.contains("最近新歌") || lowerSpeech.contains("新歌排名") || lowerSpeech.contains("新歌排行")
                || lowerSpeech.contains("新歌飙升") || lowerSpeech.contains("最新歌")) {
            return openPage(this.context, "main_page&id=4&subid=1");
        }
        // 11. 切歌、不要这首歌/下一首
        if (lowerSpeech.contains("下一首") || lowerSpeech.contains("切歌") || lowerSpeech.contains("不要这首歌")
                || lowerSpeech.contains("跳过这首歌") || lowerSpeech.contains("不唱这首歌")
                || lowerSpeech.contains("下一曲") || lowerSpeech.contains("下一个")) {
            // Any text containing one of these skip phrases sends "Play next", wherever the phrase
            // sits, because this rule runs before the song-index and search rules.
            return sendControlAction(this.context, "Play next");
        }
        // 12. 暂停
        if (lowerSpeech.contains("暂停") && lowerSpeech.length() < 6) {
            return sendControlAction(this.context, "Pause");
        }
        // 13. 停止
        if (lowerSpeech.contains("停止播放") || lowerSpeech.contains("结束播放") || lowerSpeech.contains("停止k歌")
                || (lowerSpeech.contains("停止唱") && lowerSpeech.length() < 6)) {
            return sendControlAction(this.context, "Stop");
        }
        // 14. 再唱一遍
        if ((lowerSpeech.contains("重唱") || lowerSpeech.contains("重听") || lowerSpeech.contains("重播") || lowerSpeech.contains("重新播放")
                || lowerSpeech.contains("重新唱") || lowerSpeech.contains("重新来") || lowerSpeech.contains("重来一遍")
                || lowerSpeech.contains("再唱一") || lowerSpeech.contains("再来一") || lowerSpeech.contains("重来一") || lowerSpeech.contains("再听一"))
                && !(lowerSpeech.contains("我想唱") || lowerSpeech.contains("我要唱") || lowerSpeech.length() >= 8)) {
            return sendControlAction(this.context, "ReSing");
        }
        // 15. 伴奏音量
        if (lowerSpeech.contains("伴奏") && (lowerSpeech.contains("音量") || lowerSpeech.contains("声音") || lowerSpeech.contains("声"))) {
            return handleVolumeCommand(context, lowerSpeech);
        }
        // 原唱处理
        if (lowerSpeech.contains("原唱") || lowerSpeech.contains("原音") || lowerSpeech.contains("原声")) {
            boolean onVoice;
            // Original vocals are on by default. They are off only when no "开", "启用" or "开启"
            // appears and "关" or "消" does: "关闭原唱" gives false, while "打开原唱" and "原唱" give true.
            onVoice = lowerSpeech.contains("开") || lowerSpeech.contains("启用") || lowerSpeech.contains("开启");
            if (!onVoice && (lowerSpeech.contains("关") || lowerSpeech.contains("消"))) {
                onVoice = false;
            } else {
                onVoice = true;
            }
            return sendSwitchOriginal(context, onVoice);
        }
        // 伴唱处理
        if (lowerSpeech.contains("伴唱") || lowerSpeech.contains("伴奏") || lowerSpeech.contains("伴音")) {
            boolean onVoice;
            // Accompaniment is the inverse of the original vocal, so SwitchOriginal is sent with
            // the flag flipped. The flag is true only when "关" appears and no enable word does:
            // "关闭伴唱" gives true, "打开伴唱" gives false. Unlike the rule above, "消" is not read as off
            // here, so "取消伴奏" gives false.
            onVoice = lowerSpeech.contains("开") || lowerSpeech.contains("启用") || lowerSpeech.contains("开启");
            if (onVoice || !lowerSpeech.contains("关")) {
                onVoice = false;
            } else {
                onVoice = true;
            }
            return sendSwitchOriginal(context, onVoice);
        }
        // 打分开关
        if (lowerSpeech.contains("打分") || lowerSpeech.contains("评分")) {
            // && binds tighter than ||, so scoring is on when an enable word appears, or when
            // neither "关" nor "消" does. "关闭打分" and "取消评分" give false; "打分" gives true.
            boolean onVoice = (lowerSpeech.contains("开") || lowerSpeech.contains("启用") || lowerSpeech.contains("开启") || !lowerSpeech.contains("关") && !lowerSpeech.contains("消"));
            return sendSwitchScoring(context, onVoice);
        }
        // Raise words are tested first, so text containing both a raise word and a lower word
        // sends +1.
        if (lowerSpeech.contains("音调") && (lowerSpeech.contains("高") || lowerSpeech.contains("升") || lowerSpeech.contains("加") || lowerSpeech.contains("大"))) {
            return sendAdjustTone(this.context, 1); // 1: up
        }
        if (lowerSpeech.contains("音调") && (lowerSpeech.contains("低") || lowerSpeech.contains("降") || lowerSpeech.contains("减") || lowerSpeech.contains("小"))) {
            return sendAdjustTone(this.context, -1); // -1: down
        }
        // These unsupported requests still return true after the spoken apology, so the text is
        // not passed on to the song search.
        if (lowerSpeech.contains("恢复原调")) {
            // not implemented
            WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉, 暂不支持该指令");
            return true;
        }

        // Both fullscreen rules give the same spoken reply; the exit form is tested first, and any
        // other text containing "全屏" is caught by the next rule.
        if (lowerSpeech.contains("全屏") && (lowerSpeech.contains("退出") || lowerSpeech.contains("关闭"))) {
            // not implemented
            WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉, 暂不支持该指令");
            return true;
        }
        if (lowerSpeech.contains("全屏")) {
            // not implemented
            WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉, 暂不支持该指令");
            return true;
        }
        // Back is sent only for short text that starts with "返回" or ends with "退出"; longer exit
        // phrases containing app words were already taken by the close-app rule.
        if ((lowerSpeech.startsWith("返回") || lowerSpeech.endsWith("退出")) && lowerSpeech.length() < 6) {
            return sendControlAction(this.context, "Back");
        }
        // Paging words send PrePage or NextPage. None of them overlap the song-skip phrases above,
        // which use "首", "曲" and "个" rather than "页".
        if (lowerSpeech.contains("上一页") || lowerSpeech.contains("上页") || lowerSpeech.contains("前一页") || lowerSpeech.contains("前面一页")) {
            return sendControlAction(this.context, "PrePage");
        }
        if (lowerSpeech.contains("下一页") || lowerSpeech.contains("下页") || lowerSpeech.contains("后一页") || lowerSpeech.contains("后面一页")) {
            return sendControlAction(this.context, "NextPage");
        }
        // Recording requests are declined by voice but still count as handled.
        if (lowerSpeech.contains("开始录音")) {
            WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,当前页面不支持");
            return true;
        }
        if (lowerSpeech.contains("停止录音")) {
            WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,当前页面不支持");
            return true;
        }
        // 麦克风音量
        if ((lowerSpeech.contains("麦克风") || lowerSpeech.contains("话筒")) &&
                (lowerSpeech.contains("音量") || lowerSpeech.contains("声音") || lowerSpeech.contains("声"))) {
            return handleMicVolumeCommand(this.context, lowerSpeech);
        }
        // 音效模式切换
        if (lowerSpeech.contains("音效") && (lowerSpeech.contains("模式") || lowerSpeech.contains("换")) ||
                lowerSpeech.contains("效果") && (lowerSpeech.contains("模式") || lowerSpeech.contains("换")) ||
                (lowerSpeech.contains("效果") || lowerSpeech.contains("模式") || lowerSpeech.contains("音效")) &&
                        (lowerSpeech.contains("入门") || lowerSpeech.contains("专业") || lowerSpeech.contains("唱将") || lowerSpeech.contains("天王"))) {
            return sendAdjustEffect(this.context, lowerSpeech);
        }
        // 控制：上一首
        if (lowerSpeech.contains("上一首") || lowerSpeech.contains("上一曲") || lowerSpeech.contains("上一个")) {
            WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,当前页面不支持");
            return true;
        }
        // 控制：快退快进,快进快退
        if ((lowerSpeech.contains("快进") || lowerSpeech.contains("快退") || lowerSpeech.contains("倒退")
                || lowerSpeech.contains("后退") || lowerSpeech.contains("前进") || lowerSpeech.contains("向前"))
                && (lowerSpeech.contains("分") || lowerSpeech.contains("秒") || lowerSpeech.contains("小时"))) {
            // not implemented
            WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,当前页面不支持");
            return true;
        }
        // 选择第几首歌
        if (lowerSpeech.contains("第") && (lowerSpeech.contains("首") || lowerSpeech.contains("个"))) {
            String num = BaseUtils.getChineseNumberString(lowerSpeech);
            if (!TextUtils.isEmpty(num)) {
                int index = BaseUtils.chineseToNumber(num);
                // Delete is tested before pin-to-top, and play is the default. The spoken 1-based
                // index is passed on as is, and each sender converts it.
                if (lowerSpeech.contains("删除")) {
                    sendDeleteSong(this.context, index);
                } else if (lowerSpeech.contains("置顶")) {
                    sendTopSong(this.context, index);
                } else {
                    sendPlaySong(this.context, index);
                }
                return true;
            }
        } else {
            // 播放：继续唱歌、播放\继续唱
            if ((lowerSpeech.contains("播放") && lowerSpeech.length() < 6) || lowerSpeech.contains("继续k歌") || lowerSpeech.contains("继续唱") && lowerSpeech.length() < 6) {
                return sendControlAction(this.context, "Play");
            }
            // 已添加歌曲列表：我的收藏、我的歌单、我的最爱、收藏列表、收藏歌单
            if (lowerSpeech.contains("我的收藏") || lowerSpeech.contains("收藏的歌曲") || lowerSpeech.contains("我的歌单") || lowerSpeech.contains("我的最爱") ||
                    lowerSpeech.contains("收藏列表") || lowerSpeech.contains("打开收藏") || lowerSpeech.contains("收藏歌单")) {
                return openPage(this.context, "my_page_favorite");
            }
            if (lowerSpeech.contains("收藏这首歌") || lowerSpeech.contains("收藏本首歌")) {
                // not implemented
                WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉, 暂不支持该指令");
                return true;
            }
            // 已点歌曲：已点歌曲
            if (lowerSpeech.contains("已点歌曲")) {
                return openPage(this.context, "page_selected_song_list");
            }
        }
        // 按歌手和歌名搜索：xxx的歌 按歌手检索
        String songName = SpeechTextUtils.extractSongText(lowerSpeech);
        if (TextUtils.isEmpty(songName)) return false;
        // 判断是否以“的歌”结尾，前面部分作为歌手
        String keyword = songName;
        String singerWords = "";
        try {
            // For "ABC的歌", indexOf finds the first "的歌", so singerWords becomes "ABC". keyword is
            // then cleared and songName becomes "ABC", which means a search by singer with no
            // title. index > 0 skips text that starts with "的歌".
            if (songName.endsWith("的歌")) {
                int index = songName.indexOf("的歌");
                if (index > 0) {
                    singerWords = songName.substring(0, index);
                    if (!TextUtils.isEmpty(singerWords)) {
                        keyword = "";
                        songName = singerWords;
                    }
                }
            }
        } catch (Exception e) {
            // The try only wraps the substring work; on an exception, keyword and singerWords keep
            // the values they had before the branch.
            e.printStackTrace();
        }
        // Strips a trailing "的歌" that the prefix branch left in place. If nothing remains, the
        // search is dropped and false is returned.
        songName = WordsUtils.deleteEndWords(songName, "的歌");
        if (TextUtils.isEmpty(songName)) return false;
        // 取得歌手信息
        String singer = singerWords;
        // A singer taken from the "…的歌" form wins; otherwise findSinger looks for a singer in
        // songName.
        if (TextUtils.isEmpty(singer)) {
            singer = resolveSongName(songName);
        }
        // 处理出真正的歌名信息，去掉歌手信息
        String song = keyword;
        // With a singer, the title comes from songName passed through deleteSpecialWordAndBefore
        // twice: first with singer + "的", then with the bare singer, covering text with or without
        // "的" after the name. With no singer, song keeps keyword, which is the whole extracted
        // text.
        if (!TextUtils.isEmpty(singer)) {
            song = WordsUtils.deleteSpecialWordAndBefore(songName, singer + "的");
            song = WordsUtils.deleteSpecialWordAndBefore(song, singer);
        }
        // sendSearch returns false only when both singer and song are empty; otherwise it returns
        // true.
        return sendSearch(this.context, singer, song);
    }

    private boolean openPage(Context context, String page) {
        try {
            // The page value, including any &id parameters, is appended as-is to the jump URI.
            String uri = "cbtv://changba/jump?page=" + page;
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(uri));
            // The intent is bound to a fixed package string, not to targetPackage, so
            // setTargetPackage does not affect page jumps.
            intent.setPackage("com.changba.sd");
            // NEW_TASK is required when starting an activity from a non-Activity Context.
            // CLEAR_TOP brings an existing instance of the target activity to the front instead of
            // stacking another.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(intent);
            return true;
        } catch (Exception e) {
        }
        // Reached when startActivity throws, for example when no activity handles the URI; the
        // caller then reports the command as unhandled.
        return false;
    }

    private void announceAppInstalled() {
        // Checks defaultPackage, not targetPackage, and speaks a reply for either result.
        boolean installed = BaseUtils.checkPackageInstalled(context, defaultPackage);
        if (installed) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装K歌软件，不需要再次下载安装！");
        } else {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未找到语音版K歌软件");
        }
    }

    /**
     * The step defaults to 1 when no Chinese number is found. "大" or "加" is tested first and gives
     * a positive step; "小" or "减" gives a negative one; with no direction word the step stays
     * positive. For example, "伴奏音量小" with no number sends -1.
     */
    private boolean handleVolumeCommand(Context context, String speech) {
        if (TextUtils.isEmpty(speech)) return true;
        String num = BaseUtils.getChineseNumberString(speech);
        int value = 1;
        if (!TextUtils.isEmpty(num)) {
            value = BaseUtils.chineseToNumber(num);
        }
        if (speech.contains("大") || speech.contains("加")) {
            sendAdjustMusicVolume(context, value);
        } else if (speech.contains("小") || speech.contains("减")) {
            sendAdjustMusicVolume(context, -value);
        } else {
            sendAdjustMusicVolume(context, value);
        }
        return true;
    }

    /**
     * Same step and direction rules as handleVolumeCommand, but the result goes out as
     * AdjustMicVolume.
     */
    private boolean handleMicVolumeCommand(Context context, String speech) {
        if (TextUtils.isEmpty(speech)) return true;
        String num = BaseUtils.getChineseNumberString(speech);
        int value = 1;
        if (!TextUtils.isEmpty(num)) {
            value = BaseUtils.chineseToNumber(num);
        }
        if (speech.contains("大") || speech.contains("加")) {
            sendAdjustMicVolume(context, value);
        } else if (speech.contains("小") || speech.contains("减")) {
            sendAdjustMicVolume(context, -value);
        } else {
            sendAdjustMicVolume(context, value);
        }
        return true;
    }

    @Override
    public void openKaraoke() {
        MyLog.d(logTag, "open karaoke");
        try {
            // Launch failures are caught here and answered by voice. The parser returns true after
            // calling openKaraoke whatever the outcome.
            BaseUtils.openAppPure(context, defaultPackage, null);
        } catch (Exception e) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未添加语音K歌功能");
            MyLog.d(logTag, "open music fail, no music app installed!");
        }
    }

    @Override
    public long getLatency() {
        // Always reports zero latency.
        int clientLatency = 0;
        return clientLatency;
    }

    @Override
    public boolean isAppInstalled(String pkg) {
        return BaseUtils.checkPackageInstalled(context, defaultPackage);
    }

    /**
     * Every control broadcast uses the same action and a "Command" extra; the send* methods differ
     * only in their extras. Exceptions are printed and true is still returned, so the parser
     * reports a command as handled even when the broadcast failed.
     */
    private boolean sendControlAction(Context context, String command) {
        try {
            MyLog.d(logTag, "control action:" + command);
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.changba.tv.action.control");
            Bundle bundle = new Bundle();
            bundle.putString("Command", command);
            intent.putExtras(bundle);
            intent.addFlags(0x00000020);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private boolean sendDeleteSong(Context context, int index) {
        try {
            MyLog.d(logTag, "delete song index:" + index);
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.changba.tv.action.control");
            Bundle bundle = new Bundle();
            bundle.putString("Command", "DeleteSong");
            // Spoken positions are 1-based and the app receives a 0-based Index. Math.max clamps
            // the result at 0, so a spoken 3 becomes Index 2, and 0 or a negative value maps to
            // the first item.
            bundle.putInt("Index", Math.max(0, index - 1));
            intent.putExtras(bundle);
            intent.addFlags(0x00000020);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private boolean sendPlaySong(Context context, int index) {
        try {
            MyLog.d(logTag, "select song index:" + index);
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.changba.tv.action.control");
            Bundle bundle = new Bundle();
            bundle.putString("Command", "Play");
            // Same 1-based to 0-based conversion as sendDeleteSong, sent as a Play command with an
            // Index.
            bundle.putInt("Index", Math.max(0, index - 1));
            intent.putExtras(bundle);
            intent.addFlags(0x00000020);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private boolean sendSearch(Context context, String singer, String song) {
        try {
            MyLog.d(logTag, "search singer:" + singer + ", song:" + song);
            // The empty check sits inside the try and returns false without sending any broadcast.
            if (TextUtils.isEmpty(singer) && TextUtils.isEmpty(song)) return false;
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.changba.tv.action.control");
            Bundle bundle = new Bundle();
            bundle.putString("Command", "Search");
            // Only non-empty values are added, so a singer-only search carries no "Song" key and a
            // title-only search carries no "Artist" key.
            if (!TextUtils.isEmpty(singer)) {
                bundle.putString("Artist", singer);
            }
            if (!TextUtils.isEmpty(song)) {
                bundle.putString("Song", song);
            }
            intent.putExtras(bundle);
            intent.addFlags(0x00000020);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private boolean sendSwitchScoring(Context context, boolean isOn) {
        try {
            MyLog.d(logTag, "SwitchScoring:" + isOn);
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.changba.tv.action.control");
            Bundle bundle = new Bundle();
            bundle.putString("Command", "SwitchScoring");
            // The parser decides the boolean "Flag" extra from the enable and disable words it
            // finds.
            bundle.putBoolean("Flag", isOn);
            intent.putExtras(bundle);
            intent.addFlags(0x00000020);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private boolean sendAdjustEffect(Context context, String speech) {
        try {
            MyLog.d(logTag, "AdjustEffect:" + speech);
            // Level names are tested in this order, and 0 is sent when none appears: "换个音效" sends
            // 0.
            int value = 0; // 0: 入门, 1: 专业, 2: 唱将, 3: 天王
            if (speech.contains("入门")) {
                value = 0;
            } else if (speech.contains("专业")) {
                value = 1;
            } else if (speech.contains("唱将")) {
                value = 2;
            } else if (speech.contains("天王")) {
                value = 3;
            }
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.changba.tv.action.control");
            Bundle bundle = new Bundle();
            bundle.putString("Command", "AdjustEffect");
            bundle.putInt("Value", value);
            intent.putExtras(bundle);
            intent.addFlags(0x00000020);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private boolean sendAdjustTone(Context context, int value) {
        try {
            MyLog.d(logTag, "AdjustTone:" + value);
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.changba.tv.action.control");
            Bundle bundle = new Bundle();
            bundle.putString("Command", "AdjustTone");
            // The parser passes +1 or -1 here as the signed "Value".
            bundle.putInt("Value", value);
            intent.putExtras(bundle);
            intent.addFlags(0x00000020);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private boolean sendAdjustMicVolume(Context context, int value) {
        try {
            MyLog.d(logTag, "AdjustMicVolume:" + value);
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.changba.tv.action.control");
            Bundle bundle = new Bundle();
            bundle.putString("Command", "AdjustMicVolume");
            // The signed step from handleMicVolumeCommand goes out unchanged; a negative Value
            // lowers the microphone volume.
            bundle.putInt("Value", value);
            intent.putExtras(bundle);
            intent.addFlags(0x00000020);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private boolean sendAdjustMusicVolume(Context context, int value) {
        try {
            MyLog.d(logTag, "AdjustMusicVolume:" + value);
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.changba.tv.action.control");
            Bundle bundle = new Bundle();
            bundle.putString("Command", "AdjustMusicVolume");
            // The signed step from handleVolumeCommand goes out unchanged as the music volume
            // change.
            bundle.putInt("Value", value);
            intent.putExtras(bundle);
            intent.addFlags(0x00000020);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private boolean sendSwitchOriginal(Context context, boolean isOn) {
        try {
            MyLog.d(logTag, "switchOriginal:" + isOn);
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.changba.tv.action.control");
            Bundle bundle = new Bundle();
            bundle.putString("Command", "SwitchOriginal");
            // SwitchOriginal serves both the original-vocal rule and the accompaniment rule, which
            // pass opposite meanings of the same flag.
            bundle.putBoolean("Flag", isOn);
            intent.putExtras(bundle);
            intent.addFlags(0x00000020);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private boolean sendTopSong(Context context, int index) {
        try {
            MyLog.d(logTag, "top song index:" + index);
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.changba.tv.action.control");
            Bundle bundle = new Bundle();
            bundle.putString("Command", "TopSong");
            // Pin-to-top uses the same clamped 0-based Index as the delete and play commands.
            bundle.putInt("Index", Math.max(0, index - 1));
            intent.putExtras(bundle);
            intent.addFlags(0x00000020);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

}
