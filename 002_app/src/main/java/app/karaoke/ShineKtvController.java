/*
 * Turns recognized Chinese voice text into control commands for an external karaoke app,
 * identified by packageName, and delivers them as ACTION_VIEW intents. handleVoiceText passes the
 * text to handleVoiceCommand, which runs it through a long, ordered chain of keyword rules. The
 * first rule that fires sends a command, jumps to a page, adjusts a volume, speaks a reply through
 * the speech synthesizer or closes the app. Text that no rule claims is stripped of command words,
 * tried against page and category tables, and finally searched as a singer and/or song name. Each
 * sender puts a small JSON command inside the app's deep-link URI, limits the intent to
 * packageName and adds NEW_TASK, which Android requires when an activity is started from a
 * non-activity context.
 */
package app.karaoke;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import app.control.AppCloser;

/**
 * AppHandler implementation for a single karaoke app. It keeps the context that every intent is
 * launched from and the package those intents are limited to.
 */
public class ShineKtvController extends AppHandler {

    /**
     * Used by the AppHandler overrides and the category matchers, which have no context parameter;
     * the private senders use the context they are given instead.
     */
    private Context context;
    private String logTag = "ShineKtv";
    /**
     * Every intent is limited to this package with setPackage, and installed checks and
     * openKaraoke read it too, so setPackageName redirects all of them.
     */
    private String packageName = "com.shinektv.vod";
    /**
     * Starts equal to packageName. It changes only through setAlternatePackage, which ignores
     * empty values.
     */
    private String alternatePackage;

    /**
     * Keeps the context for later sends and makes alternatePackage match the default package, so
     * setPackageName finds it non-empty.
     */
    public ShineKtvController(Context context) {
        this.context = context;
        alternatePackage = packageName;
    }

    /**
     * Sends a page_number command whose index is quoted as a string in the JSON. Launch errors are
     * swallowed, and the result is true in every case.
     */
    private boolean selectPageIndex(Context context, int index) {
        try {
            MyLog.d(logTag, "select page index:" + index);
            String uri_cmd = "shine://com.shinektv.vod/kSong?CMD=" + "{\"cmd\":\"page_number\",\"index\":\"" + index + "\"}";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri_cmd));
            intent.setPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * Delegates to SongTextParser.findSinger with the stored context. An empty result makes
     * handleVoiceCommand treat the whole name as a song.
     */
    private String lookupSinger(String info) {
        return SongTextParser.findSinger(context, info);
    }

    /**
     * Sends set_mic_volume with an absolute level. The result is true even when startActivity
     * throws; the stack trace is printed.
     */
    private boolean adjustMicVolume(Context context, int volume) {
        try {
            MyLog.d(logTag, "AdjustMicVolume:" + volume);
            String uri_cmd = "shine://com.shinektv.vod/kSong?CMD=" + "{\"cmd\":\"set_mic_volume\",\"volume\":\"" + volume + "\"}";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri_cmd));
            intent.setPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Same as adjustMicVolume, but the command is set_volume, which handleVoiceCommand uses for
     * the accompaniment/music level.
     */
    private boolean adjustMusicVolume(Context context, int volume) {
        try {
            MyLog.d(logTag, "AdjustMusicVolume:" + volume);
            String uri_cmd = "shine://com.shinektv.vod/kSong?CMD=" + "{\"cmd\":\"set_volume\",\"volume\":\"" + volume + "\"}";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri_cmd));
            intent.setPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Handles requests to download or install the karaoke app. Nothing is installed here: it only
     * speaks one of two replies, chosen by whether packageName is installed.
     */
    private void notifyKaraokeInstalled() {
        if (BaseUtils.checkPackageInstalled(context, packageName)) {
            String text = "亲，该设备已安装K歌软件，不需要再次下载安装！";
            WordsUtils.sendAudioTextToSynthesizerService(context, text);
        } else {
            String text = "抱歉,该设备未找到语音版K歌软件";
            WordsUtils.sendAudioTextToSynthesizerService(context, text);
        }
    }

    /**
     * Generic sender for commands that take no arguments. cmd is placed directly into the JSON
     * string, so only the fixed command names used in this file are passed.
     */
    private boolean sendCommand(Context context, String cmd) {
        try {
            MyLog.d(logTag, "cmd," + cmd);
            String uri_cmd = "shine://com.shinektv.vod/kSong?CMD=" + "{\"cmd\":\"" + cmd + "\"}";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri_cmd));
            intent.setPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * Builds one of three search commands. Only a song name gives song_by_name, only a singer
     * gives song_by_singer, and both give song_by_combine.
     */
    private boolean searchSongs(Context context, String singer, String song) {
        try {
            MyLog.d(logTag, "search singer:" + singer + ", song:"+song);
            // With neither part present nothing is sent and false is returned. Every other path
            // returns true, including when launching fails.
            if ((TextUtils.isEmpty(singer) && TextUtils.isEmpty(song))) {
                return false;
            }

            String uri_cmd;
            if (TextUtils.isEmpty(singer)) {
                uri_cmd = "shine://com.shinektv.vod/kSong?CMD=" + "{\"cmd\":\"song_by_name\",\"song_name\":\"" + song + "\"}";
            } else if (TextUtils.isEmpty(song)) {
                uri_cmd = "shine://com.shinektv.vod/kSong?CMD=" + "{\"cmd\":\"song_by_singer\",\"singer_name\":\"" + singer + "\"}";
            } else {
                uri_cmd = "shine://com.shinektv.vod/kSong?CMD=" + "{\"cmd\":\"song_by_combine\",\"song_name\":\"" + song + "\",\"singer_name\":\"" + singer + "\"}";
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri_cmd));
            intent.setPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Shared by the play, priority, remove and choose commands for the n-th listed song; cmd picks
     * the action and index is the parsed ordinal.
     */
    private boolean selectSongIndex(Context context, String cmd, int index) {
        try {
            MyLog.d(logTag, "select song index:" + index);
            String uri_cmd = "shine://com.shinektv.vod/kSong?CMD=" + "{\"cmd\":\"" + cmd + "\",\"index\":\"" + index + "\"}";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri_cmd));
            intent.setPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * Empty text counts as handled. Any number in the text is parsed first but is used only in the
     * absolute-level branch.
     */
    private boolean adjustMicVolumeFromText(Context context, String text) {
        if (TextUtils.isEmpty(text)) return true;

        // Default level when getChineseNumberString finds no number, so "set mic volume" with no
        // digits sets level 1.
        int volume = 1;
        String vol = BaseUtils.getChineseNumberString(text);
        if (!TextUtils.isEmpty(vol)) {
            volume = BaseUtils.chineseToNumber(vol);
        }

        // Step words take priority over a number: text containing 大 or 加 sends a single plus step
        // even if it also names a level. Text with none of 大/加/小/减 sets the parsed absolute level.
        if ((text.contains("大") || text.contains("加"))){
            sendCommand(context, "mic_volume_plus");
        } else if ((text.contains("小") || text.contains("减"))){
            sendCommand(context, "mic_volume_minus");
        } else {
            adjustMicVolume(context, volume);
        }
        return true;
    }

    /**
     * Mirror of adjustMicVolumeFromText for the music/accompaniment channel, with volume_plus,
     * volume_minus and set_volume in place of the mic commands.
     */
    private boolean adjustMusicVolumeFromText(Context context, String text) {
        if (TextUtils.isEmpty(text)) return true;

        int volume = 1;
        String vol = BaseUtils.getChineseNumberString(text);
        if (!TextUtils.isEmpty(vol)) {
            volume = BaseUtils.chineseToNumber(vol);
        }

        if ((text.contains("大") || text.contains("加"))){
            sendCommand(context, "volume_plus");
        } else if ((text.contains("小") || text.contains("减"))){
            sendCommand(context, "volume_minus");
        } else {
            adjustMusicVolume(context, volume);
        }
        return true;
    }

    /**
     * Maps home-page category names to home_page_jump codes by suffix. False lets
     * handleVoiceCommand go on to matchThemeSong and the search.
     */
    private boolean handleSongCategory(String text) {
        // Removing the 的歌 suffix before 的歌曲 means either ending is dropped before the endsWith
        // tests.
        String text2 = WordsUtils.deleteEndWords(text, "的歌");
        text2 = WordsUtils.deleteEndWords(text2, "的歌曲");
        if (text2.endsWith("拼音点歌")) {
            return jumpHomePage(context, "pinyin");
        } else if (text2.endsWith("歌星点歌")) {
            return jumpHomePage(context, "singer");
        } else if (text2.endsWith("分类点歌")) {
            return jumpHomePage(context, "theme");
        } else if (text2.endsWith("综艺节目")) {
            return jumpHomePage(context, "variety");
        } else if (text2.endsWith("抖音神曲")) {
            return jumpHomePage(context, "douyin");
        } else if (text2.endsWith("古风音乐")) {
            return jumpHomePage(context, "gufeng");
        } else if (text2.endsWith("已唱歌曲")) {
            return jumpHomePage(context, "sung");
        } else if (text2.endsWith("缓存歌曲")) {
            return jumpHomePage(context, "local");
        }
        return false;
    }

    /**
     * Home-page section jumps all go through jumpPage with the home_page_jump command.
     */
    private boolean jumpHomePage(Context context, String page) {
        return jumpPage(context, "home_page_jump", page);
    }

    /**
     * General page jump: cmd picks the kind of page and page is sent as its code string.
     */
    private boolean jumpPage(Context context, String cmd, String page) {
        try {
            MyLog.d(logTag, "page code:" + page);
            String uri_cmd = "shine://com.shinektv.vod/kSong?CMD=" + "{\"cmd\":\""+cmd+"\",\"code\":\"" + page + "\"}";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri_cmd));
            intent.setPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            // Unlike the other senders, a failed launch here returns false, and the return chains
            // in handleVoiceCommand pass that false on to handleVoiceText's caller.
            return false;
        }
        return true;
    }

    /**
     * Top-level page switch by name, sent as page_jump. It is used by matchTopPage and the 已点歌曲
     * rule.
     */
    private boolean jumpPageByName(Context context, String page) {
        return jumpPage(context, "page_jump", page);
    }

    // Matches the spoken text against the known commands in a fixed order; the first match wins.
    private boolean handleVoiceCommand(Context context, String info) {
        // A null context or empty text claims nothing, so the caller can offer the text to another
        // handler.
        if (TextUtils.isEmpty(info) || context == null) {
            return false;
        }

        // Lower-casing is needed because later rules look for ASCII keywords such as "k歌" and
        // "vip". Chinese characters are unchanged by it.
        String text = info.toLowerCase();
        // An install or download request that names singing or k歌 is answered by voice only, and
        // is checked before the open rule.
        if (((text.contains("唱歌") || text.contains("k歌")) && (text.contains("下载") || text.contains("安装"))) ){
            notifyKaraokeInstalled();
            return true;
        }

        // Opening is decided by SongTextParser.isOpenCommand; openKaraoke speaks an error itself
        // if launching fails, so the text counts as handled either way.
        if (SongTextParser.isOpenCommand(text)) {
            openKaraoke();
            return true;
        }

        // Needs both an exit verb and an app noun. "关闭页面" has no app noun, so it falls through to
        // the page_close rule below.
        if ((text.contains("退出") || text.contains("结束") || text.contains("关闭")) && (text.contains("应用")||text.contains("软件")||text.contains("k歌") ||text.contains("唱歌")) ){
            AppCloser.close(context);
            return true;
        }

        if (text.contains("重启k歌") || text.contains("重启软件") || text.contains("重启应用")) {
            sendCommand(context, "restart_play");
            return true;
        }

        // Machine shutdown, reboot, page close, priority and back use equals rather than contains,
        // so they fire only when the text is exactly one of these phrases.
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

        if (text.equals("返回") || text.equals("返回上一页")) {
            sendCommand(context, "page_back");
            return true;
        }

        // Chart pages are picked by suffix, so a leading verb does not matter. The numeric codes
        // are passed to hot_page_jump as given.
        if (text.endsWith("新歌速递") || text.endsWith("新歌榜") || text.endsWith("最新发布") || text.endsWith("最近新歌") || text.endsWith("新歌排名") || text.endsWith("新歌排行") || text.endsWith("新歌飙升") || text.endsWith("最新歌")) {
            return jumpPage(context, "hot_page_jump", "0");
        }

        if (text.endsWith("国语榜")) {
            return jumpPage(context, "hot_page_jump", "1");
        }

        if (text.endsWith("粤语榜")) {
            return jumpPage(context, "hot_page_jump", "2");
        }

        if (text.endsWith("英语榜")) {
            return jumpPage(context, "hot_page_jump", "3");
        }

        if (text.endsWith("闽南语榜")) {
            return jumpPage(context, "hot_page_jump", "4");
        }

        // Skip-song phrases are checked anywhere in the text and go before the length-limited
        // rules below.
        if (text.contains("下一首") || text.contains("切歌") || text.contains("不要这首歌") || text.contains("跳过这首歌") || text.contains("不唱这首歌") || text.contains("下一曲") || text.contains("下一个")) {
            return sendCommand(context, "play_next");
        }

        // The length limit under 6 keeps longer sentences that only mention 暂停 from pausing
        // playback.
        if ((text.contains("暂停")) && text.length() < 6 ) {
            return sendCommand(context, "pause");
        }

        // The bare 停止唱 phrase is also length-limited, while 停止播放, 结束播放 and 停止k歌 match at any
        // length.
        if (text.contains("停止播放") || text.contains("结束播放") || text.contains("停止k歌") || (text.contains("停止唱") && text.length() < 6) ) {
            return sendCommand(context, "Stop");
        }

        // Replay needs a replay phrase, no 我想唱 or 我要唱 (which name a song to search), and fewer
        // than 8 characters.
        if (  (text.contains("重唱") || text.contains("重听") || text.contains("重播") || text.contains("重新播放") || text.contains("重新唱") || text.contains("重新来") || text.contains("重来一遍") || text.contains("再唱一") || text.contains("再来一") || text.contains("重来一") || text.contains("再听一")) &&  (!text.contains("我想唱")&&!text.contains("我要唱")) && text.length() < 8) {
            return sendCommand(context, "sing_again");
        }

        // Volume rules for the accompaniment come before the on/off rules, so "伴奏音量大一点" adjusts
        // volume and does not toggle the accompaniment. Phrases containing 人声伴 are left for the
        // voice_sing rule.
        if ((text.contains("伴奏") || text.contains("音乐")) && (text.contains("音量") || text.contains("声音") || text.contains("声")) && !text.contains("人声伴")) {
            return adjustMusicVolumeFromText(context, text);
        }

        if (text.contains("原唱") || text.contains("原音") || text.contains("原声") ) {
            String cmd = "original_sing";
            // Original vocals are turned on unless the text has 关 or 消 without any on word. For
            // example, "关闭原唱" has 关 and no 开, so it sends accompany_sing.
            if ((text.contains("开") || text.contains("启用") || text.contains("开启")) || (!text.contains("关") && !text.contains("消"))) {
                cmd = "original_sing";
            } else {
                cmd = "accompany_sing";
            }
            return sendCommand(context, cmd);
        }

        if ((text.contains("伴唱") || text.contains("伴奏") || text.contains("伴音")) && !text.contains("人声伴")) {
            String cmd = "original_sing";
            // Here only 关 switches back: "关闭伴奏" sends original_sing, while any phrase without 关
            // sends accompany_sing. 消 does not count in this rule.
            if (text.contains("开") || text.contains("启用") || text.contains("开启") || !text.contains("关")) {
                cmd = "accompany_sing";
            } else {
                cmd = "original_sing";
            }
            return sendCommand(context, cmd);
        }

        if (text.contains("打分") || text.contains("评分")) {
            String cmd = "open_score";
            // Scoring follows the same rule as original vocals: off only when 关 or 消 appears with
            // no on word.
            if ((text.contains("开") || text.contains("启用") || text.contains("开启")) || (!text.contains("关") && !text.contains("消"))) {
                cmd = "open_score";
            } else {
                cmd = "close_score";
            }
            return sendCommand(context, cmd);
        }

        // Key raise is checked before lowering, so text holding both a raise word and a lower word
        // raises.
        if (text.contains("音调") && (text.contains("高") || text.contains("升") || text.contains("加") || text.contains("大"))) {
            return sendCommand(context, "tone_plus");
        }

        if (text.contains("音调") && (text.contains("低") || text.contains("降") || text.contains("减") || text.contains("小"))) {
            return sendCommand(context, "tone_minus");
        }

        if (text.contains("恢复原调")) {
            return sendCommand(context, "original_tone");
        }

        // Leaving full screen must be tested first, because the next rule accepts any text that
        // contains 全屏.
        if (text.contains("全屏") && (text.contains("退出") || text.contains("关闭"))) {
            sendCommand(context, "close_full_screen");
            return true;
        }

        if (text.contains("全屏")) {
            sendCommand(context, "show_full_screen");
            return true;
        }

        // Short text that starts with 返回 or ends with 退出 sends Back. Exact 返回 was already sent as
        // page_back above, and a short phrase such as "返回首页" goes here instead of reaching
        // matchTopPage.
        if ((text.startsWith("返回") || text.endsWith("退出")) && text.length() < 6) {
            return sendCommand(context, "Back");
        }

        // Reached for 人声伴 phrases because both accompaniment rules above exclude them.
        if (text.contains("人声伴奏") || text.contains("人声伴唱") || text.contains("人声导唱") || text.equals("人声")) {
            sendCommand(context, "voice_sing");
            return true;
        }

        if (text.contains("主旋导唱") || text.contains("旋律导唱") || text.contains("主旋伴奏") || text.contains("主旋伴唱") || text.contains("旋律伴唱") || text.contains("旋律伴奏") || text.equals("主旋") || text.equals("旋律")) {
            sendCommand(context, "melody_sing");
            return true;
        }

        if (text.contains("上一页") || text.contains("上页") || text.contains("前一页") || text.contains("前面一页")) {
            sendCommand(context, "page_prev");
            return true;
        }

        if (text.contains("下一页") || text.contains("下页") || text.contains("后一页") || text.contains("后面一页")) {
            sendCommand(context, "page_next");
            return true;
        }

        // Recording on needs 开 or 启 with 录音, and is checked before the off rule.
        if ((text.contains("开")|| text.contains("启")) && text.contains("录音")) {
            sendCommand(context, "open_record");
            return true;
        }

        if ((text.contains("关") || text.contains("停"))&& text.contains("录音")) {
            sendCommand(context, "close_record");
            return true;
        }

        // Mic volume is tested after the music rules, so text naming both 伴奏 and 话筒 is treated as
        // music volume.
        if ((text.contains("麦克风") || text.contains("话筒")) && (text.contains("音量") || text.contains("声音") || text.contains("声"))) {
            return adjustMicVolumeFromText(context, text);
        }

        // Previous-song and seek requests are answered by speech and still return true, so they
        // never reach the search.
        if (text.contains("上一首") || text.contains("上一曲") || text.contains("上一个")) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            return true;
        }

        if ((text.contains("快进") || text.contains("快退") || text.contains("倒退") || text.contains("后退") || text.contains("前进") || text.contains("向前"))
                && (text.contains("分") || text.contains("秒") || text.contains("小时"))) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            return true;
        }

        // Ordinal song selection. When no number is found, nothing is sent and the text skips this
        // whole if/else chain, going straight to the category matching and search below.
        if (text.contains("第") && (text.contains("首") || text.contains("个"))) {
            String sub = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(sub)) {
                int index = BaseUtils.chineseToNumber(sub);
                if (text.contains("播放")) {
                    selectSongIndex(context, "play_song", index);
                } else if (text.contains("置顶")) {
                    selectSongIndex(context, "priority_song", index);
                } else if (text.contains("删除")) {
                    selectSongIndex(context, "remove_song", index);
                } else {
                    selectSongIndex(context, "choose_song", index);
                }
                return true;
            }
        } else if (text.contains("第") && text.contains("页")) {
            String sub = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(sub)) {
                int index = BaseUtils.chineseToNumber(sub);
                if (selectPageIndex(context, index)) return true;
            }
        } else {
            // Resume and the exact-phrase page jumps below are tried only when the text has no 第,
            // so "播放第三首" is handled as an ordinal above.
            if ((text.contains("播放") || text.contains("继续k歌") || text.contains("继续唱")) && text.length() < 6) {
                return sendCommand(context, "resume_play");
            }

            if (text.endsWith("我的收藏") || text.endsWith("收藏的歌曲") || text.endsWith("我的歌单") || text.endsWith("我的最爱") || text.endsWith("收藏列表") || text.endsWith("打开收藏") || text.endsWith("收藏歌单")) {
                return jumpPage(context, "profile_page_jump", "wechat_collection");
            }

            if (text.endsWith("已点歌曲")) {
                return jumpPageByName(context, "selected");
            }

            if (text.equals("女歌男调")) {
                return sendCommand(context, "male_tone");
            }

            if (text.equals("男歌女调")) {
                return sendCommand(context, "female_tone");
            }

            if (text.equals("经典歌曲")) {
                return jumpPage(context, "elder_page_jump", "0");
            }

            if (text.equals("戏曲")) {
                return jumpPage(context, "elder_page_jump", "1");
            }

            if (text.equals("舞曲")) {
                return jumpPage(context, "elder_page_jump", "2");
            }

            if (text.equals("华人男星")) {
                return jumpPage(context, "singer_page_jump", "1");
            }

            if (text.equals("华人女星")) {
                return jumpPage(context, "singer_page_jump", "2");
            }

            if (text.equals("华人组合")) {
                return jumpPage(context, "singer_page_jump", "3");
            }

            if (text.equals("韩日歌星")) {
                return jumpPage(context, "singer_page_jump", "4");
            }

            if (text.equals("欧美歌星")) {
                return jumpPage(context, "singer_page_jump", "5");
            }

            if (text.equals("外国组合")) {
                return jumpPage(context, "singer_page_jump", "6");
            }

            if (text.equals("经典老歌")) {
                return jumpPage(context, "classic_page_jump", "6");
            }

            if (text.equals("革命歌曲")) {
                return jumpPage(context, "classic_page_jump", "14");
            }

            if (text.equals("军旅歌曲")) {
                return jumpPage(context, "classic_page_jump", "3");
            }

            if (text.equals("功能设置")) {
                return jumpPage(context, "profile_page_jump", "setting");
            }

            if (text.equals("意见反馈")) {
                return jumpPage(context, "profile_page_jump", "suggestion");
            }

            if (text.equals("录音列表")) {
                return jumpPage(context, "profile_page_jump", "wechat_record");
            }
        }

        // Everything after this point works on the text with command words removed by
        // SongTextParser.stripCommandWords.
        text = SongTextParser.stripCommandWords(text);

        // Order matters here: top-level pages first, then home categories, then theme categories.
        // The first true result stops the search.
        if (matchTopPage(text)) return true;
        if (handleSongCategory(text)) return true;
        if (matchThemeSong(text)) return true;

        // Whatever is left is searched as a singer and/or song name.
        String singer = "";
        String song;
        // Text that is empty after stripping is declined rather than sent as an empty search.
        if (TextUtils.isEmpty(text)) return false;
        try {
            // A trailing "的歌" means the text names a singer.
            if (text.endsWith("的歌")) {
                // For example "唱X的歌" becomes "X" once the suffix and the leading 唱 are removed,
                // and X is used as the singer with an empty song.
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

        // For the singer case text already equals singer, so name is the singer. Otherwise it is
        // the whole remaining text. Text that was just "的歌" empties to "" and returns false here.
        String name = WordsUtils.deleteEndWords(text, "的歌");
        if (TextUtils.isEmpty(name)) return false;

        // A name with no explicit 的歌 suffix is checked for a known singer, so a phrase that
        // contains a singer's name can still give a combined search.
        if (TextUtils.isEmpty(singer)) {
            singer = lookupSinger(name);
        }

        // With a singer known, name goes through deleteSpecialWordAndBefore first with singer plus
        // 的 and then with singer alone, and the result becomes the song part.
        if (!TextUtils.isEmpty(singer)) {
            song = WordsUtils.deleteSpecialWordAndBefore(name, singer +"的");
            song = WordsUtils.deleteSpecialWordAndBefore(song, singer);
        }

        // searchSongs itself returns false when both parts are empty.
        return searchSongs(context, singer, song);
    }

    /**
     * Matches top-level page names by suffix after removing the 的歌 and 的歌曲 endings, and switches
     * pages with page_jump.
     */
    private boolean matchTopPage(String text) {
        String text2 = WordsUtils.deleteEndWords(text, "的歌");
        text2 = WordsUtils.deleteEndWords(text2, "的歌曲");
        if (text2.endsWith("首页")) {
            return jumpPageByName(context, "home");
        } else if (text2.endsWith("热歌榜")) {
            return jumpPageByName(context, "hot");
        } else if (text2.endsWith("点歌台") || text2.endsWith("点歌界面") || text2.endsWith("点歌页面")) {
            return jumpPageByName(context, "home");
        } else if (text2.endsWith("儿童专区")) {
            return jumpPageByName(context, "children");
        } else if (text2.endsWith("长辈专区")) {
            return jumpPageByName(context, "elder");
        } else if (text2.endsWith("语种点歌")) {
            return jumpPageByName(context, "language");
        } else if (text2.endsWith("搜索歌曲")) {
            return jumpPageByName(context, "search");
        } else if (text2.endsWith("已点歌曲")) {
            return jumpPageByName(context, "selected");
        } else if ((text2.endsWith("vip") && text2.length() < 6) || text2.endsWith("会员尊享") || text2.endsWith("会员专区")) {
            return jumpPageByName(context, "vip");
        } else if (text2.endsWith("我的") || text2.endsWith("设置")) {
            return jumpPageByName(context, "profile");
        }
        return false;
    }

    /**
     * Matches theme categories by suffix after removing 的歌, 的歌曲 and 歌曲, and passes each one's
     * numeric code to jumpThemePage.
     */
    private boolean matchThemeSong(String text) {
        String text2 = WordsUtils.deleteEndWords(text, "的歌");
        text2 = WordsUtils.deleteEndWords(text2, "的歌曲");
        text2 = WordsUtils.deleteEndWords(text2, "歌曲");
        // Text longer than 8 characters after suffix removal is treated as a song search and not a
        // theme, even if it ends with a theme word.
        if (text2.length() > 8) return false;
        if (text2.endsWith("节日")) {
            return jumpThemePage(40);
        } else if (text2.endsWith("情歌对唱")) {
            return jumpThemePage(39);
        } else if (text2.endsWith("合唱")) {
            return jumpThemePage(5);
        } else if (text2.endsWith("军歌")) {
            return jumpThemePage(3);
        } else if (text2.endsWith("快乐童年")) {
            return jumpThemePage(7);
        } else if (text2.endsWith("戏曲")) {
            return jumpThemePage(29);
        } else if (text2.endsWith("民歌")) {
            return jumpThemePage(6);
        } else if (text2.endsWith("祝福")) {
            return jumpThemePage(4);
        } else if (text2.endsWith("欧美金曲")) {
            return jumpThemePage(19);
        } else if (text2.endsWith("舞曲")) {
            return jumpThemePage(2);
        }
        return false;
    }

    /**
     * Sends theme_page_jump with the numeric code as a string. It uses the stored context and
     * returns true even when launching fails.
     */
    private boolean jumpThemePage(int page) {
        try {
            MyLog.d(logTag, "theme page index:" + page);
            String uri_cmd = "shine://com.shinektv.vod/kSong?CMD=" + "{\"cmd\":\"theme_page_jump\",\"code\":\"" + page + "\"}";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri_cmd));
            intent.setPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
        return true;
    }

    @Override
    public long getCurrentPosition() {
        // This handler does not report playback position; it returns 0.
        return 0;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean isInstalled(String info) {
        // The info argument is ignored; only whether packageName is installed is checked.
        return BaseUtils.checkPackageInstalled(context, packageName);
    }

    @Override
    public boolean isSupportDownload() {
        return false;
    }

    @Override
    public boolean handleVoiceText(String info) {
        // Single entry point for voice text, run against the context given at construction.
        return handleVoiceCommand(context, info);
    }

    @Override
    public boolean canHandle(String info) {
        // Returns false for any input.
        return false;
    }

    @Override
    public void openKaraoke() {
        MyLog.d(logTag, "open karaoke");
        try {
            // When openAppPure throws, the user hears a spoken error and the failure is logged;
            // the exception is not rethrown.
            BaseUtils.openAppPure(context, packageName, null);
        } catch (Exception e) {
            String text = "抱歉,该设备未添加语音K歌功能";
            WordsUtils.sendAudioTextToSynthesizerService(context, text);
            MyLog.d(logTag, "open music fail, no music app installed!");
        }
    }

    @Override
    public void setAlternatePackage(String pkg) {
        // Empty or null values are ignored, so alternatePackage keeps its last non-empty value.
        if (!TextUtils.isEmpty(pkg)) {
            alternatePackage = pkg;
        }
    }

    @Override
    public void setFlag(boolean flag) {
    }

    @Override
    public void setPackageName(String name) {
        // Replaces the target of every later intent, installed check and open call.
        // alternatePackage is reset only when it is empty.
        packageName = name;
        if (TextUtils.isEmpty(alternatePackage)) {
            alternatePackage = packageName;
        }
    }
}
