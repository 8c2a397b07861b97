package app.karaoke;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import app.karaoke2.MusicUtils;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

/**
 * Voice handler for one karaoke package; apart from openPageUri, every intent helper returns true
 * even when startActivity throws, so callers that return their result always report the text as
 * handled.
 */
public class ShineKtvCommandHandler extends VoiceAppHandler {
    private String logTag = "ShineKtv";
    /**
     * Package that each intent is limited to and that install checks look at; setSource can
     * replace it.
     */
    private String packageName = "com.shinektv.vod";
    /**
     * Used for starting activities, speech output and install checks; openPageUri and
     * jumpThemePage start activities through this field, not through any parameter.
     */
    private Context context;
    /**
     * Starts equal to packageName; setTargetPackage replaces it only with non-empty values, and
     * setSource fills it only while it is empty.
     */
    private String targetPackage;

    public ShineKtvCommandHandler(Context context) {
        this.context = context;
        this.targetPackage = packageName;
    }

    /**
     * Sends page_number with the index quoted as a JSON string, so index 3 gives "index":"3".
     * Exceptions are swallowed and the result is always true.
     */
    private boolean selectPage(Context context, int index) {
        try {
            MyLog.d(logTag, "select page index:" + index);
            String uri = "shine://com.shinektv.vod/kSong?CMD={\"cmd\":\"page_number\",\"index\":\""+index+"\"}";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.setPackage(packageName);
            // FLAG_ACTIVITY_NEW_TASK is needed because the stored context may not be an Activity;
            // without it startActivity from such a context throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * An empty or null result means no singer was found; handleVoiceCommand checks this with
     * TextUtils.isEmpty before it splits out a title.
     */
    private  String findSingerName(final String src_str) {
        return KaraokeUtils.findLongestSingerName(context, src_str);
    }

    /**
     * Sets an absolute microphone volume with set_mic_volume; called only when the spoken text has
     * no louder or quieter word.
     */
    private boolean adjustMicVolume(Context context, int volume) {
        try {
            MyLog.d(logTag,"AdjustMicVolume:"+volume);
            String uri = "shine://com.shinektv.vod/kSong?CMD={\"cmd\":\"set_mic_volume\",\"volume\":\""+volume+"\"}";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.setPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Absolute counterpart for music volume, with set_volume; the value is sent as a quoted string
     * just as in adjustMicVolume.
     */
    private boolean adjustMusicVolume(Context context, int volume) {
        try {
            MyLog.d(logTag,"AdjustMusicVolume:"+volume);
            String uri = "shine://com.shinektv.vod/kSong?CMD={\"cmd\":\"set_volume\",\"volume\":\""+volume+"\"}";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.setPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Speaks one of two replies: an "already installed, no need to download" message if
     * packageName is installed, or a "not found on this device" message if it is not.
     */
    private void announceInstallStatus() {
        if (KaraokeUtils.isPackageInstalled(context, packageName) == true) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装K歌软件，不需要再次下载安装！");
            return;
        }
        WordsUtils.sendAudioTextToSynthesizerService(context,"抱歉,该设备未找到语音版K歌软件");
    }

    /**
     * Sends a command that has no arguments, with cmd inserted into the JSON as is, so "pause"
     * gives CMD={"cmd":"pause"}. It always returns true.
     */
    private boolean sendCommand(Context context, String cmd) {
        try {
            MyLog.d(logTag,"cmd,"+cmd);
            String uri = "shine://com.shinektv.vod/kSong?CMD={\"cmd\":\""+cmd+"\"}";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.setPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
        }

        return true;
    }

    /**
     * Chooses the command from which inputs are non-empty: song only gives song_by_name, singer
     * only gives song_by_singer, both give song_by_combine. It returns false only when both are
     * empty.
     */
    private boolean searchSong(Context context, String singer, String songName) {
        try {
            MyLog.d(logTag, "search singer:" + singer + ", song:" + songName);
            String uri = null;
            if (TextUtils.isEmpty(singer) && TextUtils.isEmpty(songName)) {
                return false;
            }
            if (TextUtils.isEmpty(singer)) {
                uri = "shine://com.shinektv.vod/kSong?CMD={\"cmd\":\"song_by_name\",\"song_name\":\"" + songName + "\"}";
            } else {
                if (TextUtils.isEmpty(songName))
                    uri = "shine://com.shinektv.vod/kSong?CMD={\"cmd\":\"song_by_singer\",\"singer_name\":\"" + singer + "\"}";
                else
                    uri = "shine://com.shinektv.vod/kSong?CMD={\"cmd\":\"song_by_combine\",\"song_name\":\"" + songName + "\",\"singer_name\":\"" + singer + "\"}";
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.setPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * cmd is one of play_song, priority_song, remove_song or choose_song, picked by
     * handleVoiceCommand from the verb in the sentence.
     */
    private boolean selectSong(Context context, String cmd, int index) {
        try {
            MyLog.d(logTag, "select song index:" + index);
            String uri = "shine://com.shinektv.vod/kSong?CMD={\"cmd\":\""+cmd+"\",\"index\":\"" + index + "\"}";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.setPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Relative words win over numbers. "大"/"加" sends mic_volume_plus and "小"/"减" sends
     * mic_volume_minus, even when a numeral is present. Only without those words is the parsed
     * numeral sent as an absolute level. The level defaults to 1 when getChineseNumberString finds
     * no numeral.
     */
    private boolean handleMicVolumeText(Context context, String cmdString) {
        if (TextUtils.isEmpty(cmdString)) {
            return true;
        }
        // If the numeral found here converts to 30 and the text has none of the relative words,
        // adjustMicVolume receives 30.
        String chineseNum = BaseUtils.getChineseNumberString(cmdString);
        int value = 1;
        if (!TextUtils.isEmpty(chineseNum)) {
            value = BaseUtils.chineseToNumber(chineseNum);
        }
        if (cmdString.contains("大") || cmdString.contains("加")) {
            sendCommand(context, "mic_volume_plus");
        } else if (cmdString.contains("小") || cmdString.contains("减")) {
            sendCommand(context, "mic_volume_minus");
        } else {
            adjustMicVolume(context, value);
        }
        return true;
    }

    /**
     * Same rules as handleMicVolumeText, but it sends volume_plus, volume_minus or set_volume for
     * the music track.
     */
    private boolean handleVolumeText(Context context, String cmdString) {
        if (TextUtils.isEmpty(cmdString)) {
            return true;
        }
        String chineseNum = BaseUtils.getChineseNumberString(cmdString);
        int value = 1;
        if (!TextUtils.isEmpty(chineseNum)) {
            value = BaseUtils.chineseToNumber(chineseNum);
        }
        if (cmdString.contains("大") || cmdString.contains("加")) {
            sendCommand(context, "volume_plus");
        } else if (cmdString.contains("小") || cmdString.contains("减")) {
            sendCommand(context, "volume_minus");
        } else {
            adjustMusicVolume(context, value);
        }
        return true;
    }

    /**
     * Removes a trailing "的歌" and then a trailing "的歌曲", and maps the remaining suffix to a
     * home_page_jump code. It returns false when nothing matches, so handleVoiceCommand goes on to
     * theme pages and search.
     */
    private boolean handleSongMenuText(final String orgText) {
        String text = orgText;
        text = WordsUtils.deleteEndWords(text, "的歌");
        text = WordsUtils.deleteEndWords(text, "的歌曲");
        // A true or false here comes from openPageUri, so a failed startActivity also lets the
        // caller fall through to later matchers.
        if (text.endsWith("拼音点歌")) {
            return jumpHomePage(context, "pinyin");
        } else if (text.endsWith("歌星点歌")) {
            return jumpHomePage(context, "singer");
        } else if (text.endsWith("分类点歌")) {
            return jumpHomePage(context, "theme");
        } else if (text.endsWith("综艺节目")) {
            return jumpHomePage(context, "variety");
        } else if (text.endsWith("抖音神曲")) {
            return jumpHomePage(context, "douyin");
        } else if (text.endsWith("古风音乐")) {
            return jumpHomePage(context, "gufeng");
        } else if (text.endsWith("已唱歌曲")) {
            return jumpHomePage(context, "sung");
        } else if (text.endsWith("缓存歌曲")) {
            return jumpHomePage(context, "local");
        }
        return false;
    }

    /**
     * Wraps openPageUri with the home_page_jump command; codes come from handleSongMenuText.
     */
    private boolean jumpHomePage(Context context,final String code) {
        return openPageUri(context, "home_page_jump", code);
    }

    /**
     * Builds a two-field command such as {"cmd":"hot_page_jump","code":"1"}. Unlike the other
     * senders, it returns false when starting the activity throws and true only after
     * startActivity returns.
     */
    private boolean openPageUri(Context context, final String cmd,final String code) {
        try {
            MyLog.d(logTag, "page code:" + code);
            String uri = "shine://com.shinektv.vod/kSong?CMD={\"cmd\":\"" + cmd + "\",\"code\":\"" + code + "\"}";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.setPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.context.startActivity(intent);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Wraps openPageUri with the page_jump command, used for fixed app pages such as home, hot,
     * search and profile.
     */
    private boolean jumpToPage(Context context, final String code) {
        return openPageUri(context, "page_jump", code);
    }

    /**
     * Returns false for empty text or a null context; otherwise the first matching branch wins, so
     * the order of tests decides meaning. Branches that only speak a reply still return true so
     * that no search is attempted.
     */
    private boolean handleVoiceCommand(Context context, String orgText) {
        if (TextUtils.isEmpty(orgText))
            return false;
        if (context == null) {
            return false;
        }

        // Lowercasing lets spoken "K歌" or "VIP" match the lowercase keys "k歌" and "vip" used
        // below.
        String text = orgText.toLowerCase();

        // Tested before isKaraokeRequest so that a request to download or install the app gets the
        // spoken install status instead of launching the app.
        if ((text.contains("唱歌") || text.contains("k歌")) && (text.contains("下载") || text.contains("安装"))) {
            announceInstallStatus();
            return true;
        } else if (KaraokeUtils.isKaraokeRequest(text)) {
            openApp();
            return true;
        } else if ((text.contains("退出") || text.contains("结束") || text.contains("关闭"))
                && (text.contains("应用") || text.contains("软件") || text.contains("k歌") || text.contains("唱歌"))) {
            MusicUtils.goHome(context);
            return true;
        } else if (text.contains("重启k歌") || text.contains("重启软件") || text.contains("重启应用")) {
            sendCommand(context, "restart_play");
            return true;
        } else if (text.equals("关闭机器")) {
            sendCommand(context, "shutdown");
            return true;
        } else if (text.equals("重启机器")) {
            sendCommand(context, "reboot");
            return true;
        } else if (text.equals("关闭页面") || text.equals("退出页面")) {
            sendCommand(context, "page_close");
            return true;
        } else if (text.equals("歌曲置顶") || text.equals("歌曲优先") || text.equals("置顶")) {
            sendCommand(context, "song_priority_tail");
            return true;
        } else if (text.equals("返回") || text.equals("返回上一页")) {
            sendCommand(context, "page_back");
            return true;
        } else if (text.endsWith("新歌速递") || text.endsWith("新歌榜") || text.endsWith("最新发布")
                || text.endsWith("最近新歌") || text.endsWith("新歌排名") || text.endsWith("新歌排行")
                || text.endsWith("新歌飙升") || text.endsWith("最新歌")) {
            return openPageUri(context, "hot_page_jump", "0");
        } else if (text.endsWith("国语榜")) {
            return openPageUri(context, "hot_page_jump", "1");
        } else if (text.endsWith("粤语榜")) {
            return openPageUri(context, "hot_page_jump", "2");
        } else if (text.endsWith("英语榜")) {
            return openPageUri(context, "hot_page_jump", "3");
        } else if (text.endsWith("闽南语榜")) {
            return openPageUri(context, "hot_page_jump", "4");
        } else if (text.contains("下一首") || text.contains("切歌") || text.contains("不要这首歌") || text.contains("换一首") || text.contains("跳过这首歌") || text.contains("不唱这首歌") || text.contains("下一曲") || text.contains("下一个")) {
            return sendCommand(context, "play_next");
        } else if (text.contains("暂停") && text.length() < 6) {
            return sendCommand(context, "pause");
        } else if (text.contains("停止播放") || text.contains("结束播放") || text.contains("停止k歌")  || (text.contains("停止唱") && text.length() < 6)) {
            return sendCommand(context, "Stop");
        } else if ((text.contains("重唱") || text.contains("重听") || text.contains("重播") || text.contains("重新播放") || text.contains("重新唱") || text.contains("重新来")
                    || text.contains("重来一遍") || text.contains("再唱一") || text.contains("再来一") || text.contains("重来一") || text.contains("再听一"))
                && (!text.contains("我想唱") && !text.contains("我要唱") && text.length() < 8)) {
            return sendCommand(context, "sing_again");
        } else if ((text.contains("伴奏") || text.contains("音乐"))&& (text.contains("音量") || text.contains("声音") || text.contains("声")) && !text.contains("人声")) {
            return handleVolumeText(context, text);
        } else if ((text.contains("原唱") || text.contains("原音") || text.contains("原声"))) {
            // An "on" word gives original_sing and "关"/"消" gives accompany_sing; with neither word
            // the default stays original_sing.
            String cmd = (text.contains("开")||text.contains("启用")||text.contains("开启"))?"original_sing":"original_sing";
            if (text.contains("开")||text.contains("启用")||text.contains("开启"))
                cmd = "original_sing";
            else if (text.contains("关")||text.contains("消"))
                cmd = "accompany_sing";
            return sendCommand(context, cmd);
        } else if ((text.contains("伴唱")||text.contains("伴奏")||text.contains("伴音")) && !text.contains("人声") && !text.contains("主旋") && !text.contains("旋律")) {
            // Mirrors the original-vocal toggle: an "on" word or no word gives accompany_sing, and
            // "关" switches back to original_sing. Guide and melody words are excluded so they
            // reach voice_sing and melody_sing.
            String cmd = (text.contains("开")||text.contains("启用")||text.contains("开启"))?"accompany_sing":"accompany_sing";
            if (text.contains("开")||text.contains("启用")||text.contains("开启"))
                cmd = "accompany_sing";
            else if (text.contains("关"))
                cmd = "original_sing";
            return sendCommand(context, cmd);
        } else if (text.contains("打分") || text.contains("评分")) {
            // "On" words or no direction word open scoring, and "关"/"消" close it.
            String cmd = (text.contains("开")||text.contains("启用")||text.contains("开启"))?"open_score":"open_score";
            if (text.contains("开")||text.contains("启用")||text.contains("开启"))
                cmd = "open_score";
            else if (text.contains("关")||text.contains("消"))
                cmd = "close_score";
            return sendCommand(context, cmd);
        } else if (text.contains("音调") && !text.contains("麦克风") && !text.contains("话筒") && (text.contains("高") || text.contains("升") || text.contains("加") || text.contains("大"))) {
            return sendCommand(context, "tone_plus");
        } else if (text.contains("音调") && !text.contains("麦克风") && !text.contains("话筒") && (text.contains("低") || text.contains("降") || text.contains("减") || text.contains("小"))) {
            return sendCommand(context, "tone_minus");
        } else if (text.contains("恢复原调")) {
            return sendCommand(context, "original_tone");
        } else if (text.contains("全屏") && (text.contains("退出") || text.contains("关闭"))) {
            sendCommand(context, "close_full_screen");
            return true;
        } else if (text.contains("全屏")) {
            sendCommand(context, "show_full_screen");
            return true;
        } else if ((text.startsWith("返回")||text.endsWith("退出")) && text.length()<6) {
            return sendCommand(context,"Back");
        } else if (text.contains("人声伴奏")||text.contains("人声伴唱")||text.contains("人声导唱")||text.equals("人声")) {
            return sendCommand(context,"voice_sing");
        } else if (text.contains("主旋导唱")||text.contains("旋律导唱")||text.contains("主旋伴奏")||text.contains("主旋伴唱")
                ||text.contains("旋律伴唱")||text.contains("旋律伴奏")||text.equals("主旋")||text.equals("旋律")) {
            return sendCommand(context,"melody_sing");
        } else if (text.contains("上一页") || text.contains("上页") || text.contains("前一页") || text.contains("前面一页")) {
            return sendCommand(context, "page_prev");
        } else if (text.contains("下一页") || text.contains("下页") || text.contains("后一页") || text.contains("后面一页")) {
            return sendCommand(context, "page_next");
        }  else if ((text.contains("开") || text.contains("启")) && text.contains("录音")) {
            return sendCommand(context, "open_record");
        } else if ((text.contains("关") || text.contains("停")) && text.contains("录音")) {
            return sendCommand(context, "close_record");
        } else if ((text.contains("麦克风") || text.contains("话筒"))&&(text.contains("音量")||text.contains("声音")||text.contains("声"))) {
            return handleMicVolumeText(context, text);
        }  else if (text.contains("上一首") || text.contains("上一曲") || text.contains("上一个")) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            return true;
        } else if ((text.contains("快进") || text.contains("快退") || text.contains("倒退") || text.contains("后退") || text.contains("前进") || text.contains("向前"))
                && (text.contains("分") || text.contains("秒") || text.contains("小时"))) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            return true;
        } else if (text.contains("第") && (text.contains("首") || text.contains("个"))) {
            String numStr = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(numStr)) {
                // If this numeral converts to 3, a sentence containing 播放 sends play_song with
                // "index":"3".
                int index = BaseUtils.chineseToNumber(numStr);
                if (text.contains("播放")) {
                    selectSong(context,"play_song", index);
                } else if (text.contains("置顶")) {
                    selectSong(context,"priority_song", index);
                } else if (text.contains("删除")) {
                    selectSong(context,"remove_song", index);
                } else {
                    selectSong(context,"choose_song", index);
                }
                return true;
            }
        } else if (text.contains("第") && text.contains("页")) {
            String numStr = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(numStr)) {
                int index = BaseUtils.chineseToNumber(numStr);
                selectPage(context,index);
                return true;
            }
        } else if ((text.contains("播放") && text.length() < 6) || text.contains("继续k歌") || (text.contains("继续唱") && text.length() < 6)) {
            return sendCommand(context, "resume_play");
        } else if (text.endsWith("我的收藏") || text.endsWith("收藏的歌曲") || text.endsWith("我的歌单") || text.endsWith("我的最爱")
                || text.endsWith("收藏列表") || text.endsWith("打开收藏") || text.endsWith("收藏歌单")) {
            return openPageUri(context, "profile_page_jump", "wechat_collection");
        } else if (text.endsWith("已点歌曲")) {
            return jumpToPage(context, "selected");
        } else if (text.equals("女歌男调")) {
            return sendCommand(context, "male_tone");
        } else if (text.equals("男歌女调")) {
            return sendCommand(context, "female_tone");
        } else if (text.equals("经典歌曲")) {
            return openPageUri(context, "elder_page_jump", "0");
        } else if (text.equals("戏曲")) {
            return openPageUri(context, "elder_page_jump", "1");
        } else if (text.equals("舞曲")) {
            return openPageUri(context, "elder_page_jump", "2");
        } else if (text.equals("华人男星")) {
            return openPageUri(context, "singer_page_jump", "1");
        } else if (text.equals("华人女星")) {
            return openPageUri(context, "singer_page_jump", "2");
        } else if (text.equals("华人组合")) {
            return openPageUri(context, "singer_page_jump", "3");
        } else if (text.equals("韩日歌星")) {
            return openPageUri(context, "singer_page_jump", "4");
        } else if (text.equals("欧美歌星")) {
            return openPageUri(context, "singer_page_jump", "5");
        } else if (text.equals("外国组合")) {
            return openPageUri(context, "singer_page_jump", "6");
        } else if (text.equals("经典老歌")) {
            return openPageUri(context, "classic_page_jump", "6");
        } else if (text.equals("革命歌曲")) {
            return openPageUri(context, "classic_page_jump", "14");
        } else if (text.equals("军旅歌曲")) {
            return openPageUri(context, "classic_page_jump", "3");
        } else if (text.equals("功能设置")) {
            return openPageUri(context, "profile_page_jump", "setting");
        } else if (text.equals("意见反馈")) {
            return openPageUri(context, "profile_page_jump", "suggestion");
        } else if (text.equals("录音列表")) {
            return openPageUri(context, "profile_page_jump", "wechat_record");
        }
        // What remains after KaraokeUtils.stripCommandWords is tried against navigation pages,
        // then menu entries, then theme pages; the first that returns true ends handling.
        String navText = KaraokeUtils.stripCommandWords(text);
        if (matchNavigationPage(navText)) {
            return true;
        }
        if (handleSongMenuText(navText)) {
            return true;
        }
        if (matchThemePage(navText)) {
            return true;
        }
        // If nothing is left after stripping there is nothing to search, so the text is reported
        // as unhandled.
        if (TextUtils.isEmpty(navText)) {
            return false;
        }
        // Fall back to searching by singer and/or song name
        String singer = "";
        String title = navText;
        try {
            // For an "…的歌" phrase the singer is the part before 的歌, with a leading 唱 or 听 removed,
            // and the title is cleared. For "唱A的歌" this gives singer "A", title "", and a
            // song_by_singer search.
            if (navText.endsWith("的歌")) {
                singer = WordsUtils.deleteEndWords(navText, "的歌");
                singer = WordsUtils.deleteStartWords(singer, "唱");
                singer = WordsUtils.deleteStartWords(singer, "听");
                title = "";
                navText = singer;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If the text is still empty after removing 的歌, the method returns false instead of
        // sending an empty search.
        String src_str = WordsUtils.deleteEndWords(navText, "的歌");
        if (TextUtils.isEmpty(src_str))
            return false;
        // Without a singer from the 的歌 form, the longest known singer name inside the text is
        // used. With one found, the title is whatever follows "singer的" or the singer name. So
        // "A的B" with A known searches song_by_combine; with no known singer the whole text is
        // searched with song_by_name.
        if (TextUtils.isEmpty(singer)) {
            singer = findSingerName(src_str);
        }
        if (!TextUtils.isEmpty(singer)) {
            title = WordsUtils.deleteSpecialWordAndBefore(src_str, singer + "的");
            title = WordsUtils.deleteSpecialWordAndBefore(title, singer);
        }
        return searchSong(context, singer, title);
    }


    /**
     * Suffix tests mapped to page_jump codes, where the first match wins. "vip" counts only in
     * texts under 6 characters, and any text ending in 我的 or 设置 opens the profile page.
     */
    private boolean matchNavigationPage(final String orgString) {
        String text = orgString;
        text = WordsUtils.deleteEndWords(text, "的歌");
        text = WordsUtils.deleteEndWords(text, "的歌曲");

        if (text.endsWith("首页")) {
            return jumpToPage(context, "home");
        }
        if (text.endsWith("热歌榜")) {
            return jumpToPage(context, "hot");
        }
        if (text.endsWith("点歌台")||text.endsWith("点歌界面")||text.endsWith("点歌页面")) {
            return jumpToPage(context, "home");
        }
        if (text.endsWith("儿童专区")) {
            return jumpToPage(context, "children");
        }
        if (text.endsWith("长辈专区")) {
            return jumpToPage(context, "elder");
        }
        if (text.endsWith("语种点歌")) {
            return jumpToPage(context, "language");
        }
        if (text.endsWith("搜索歌曲")) {
            return jumpToPage(context, "search");
        }
        if (text.endsWith("已点歌曲")) {
            return jumpToPage(context, "selected");
        }
        if ((text.endsWith("vip")&&(text.length()<6))||text.endsWith("会员尊享")||text.endsWith("会员专区")) {
            return jumpToPage(context, "vip");
        }
        if (text.endsWith("我的")||text.endsWith("设置")) {
            return jumpToPage(context, "profile");
        }
        return false;
    }

    /**
     * After removing 的歌, 的歌曲 and 歌曲, texts longer than 8 characters are rejected. This lets long
     * song titles that happen to end in words such as 合唱 go on to the search.
     */
    private boolean matchThemePage(final String orgString) {
        String text = orgString;
        text = WordsUtils.deleteEndWords(text, "的歌");
        text = WordsUtils.deleteEndWords(text, "的歌曲");
        text = WordsUtils.deleteEndWords(text, "歌曲");
        if (text.length() > 8)
            return false;
        if (text.endsWith("节日")) {
            return jumpThemePage(40);
        }
        if (text.endsWith("情歌对唱")) {
            return jumpThemePage(39);
        }
        if (text.endsWith("合唱")) {
            return jumpThemePage(5);
        }
        if (text.endsWith("军歌")) {
            return jumpThemePage(3);
        }
        if (text.endsWith("快乐童年")) {
            return jumpThemePage(7);
        }
        if (text.endsWith("戏曲")) {
            return jumpThemePage(29);
        }
        if (text.endsWith("民歌")) {
            return jumpThemePage(6);
        }
        if (text.endsWith("祝福")) {
            return jumpThemePage(4);
        }
        if (text.endsWith("欧美金曲")) {
            return jumpThemePage(19);
        }
        if (text.endsWith("舞曲")) {
            return jumpThemePage(2);
        }
        return false;
    }

    /**
     * Sends theme_page_jump with a numeric code. It returns true even when startActivity throws,
     * so a matched theme never falls through to the search.
     */
    private boolean jumpThemePage(int code) {
        try {
            MyLog.d(logTag, "theme page index:" + code);
            String uri = "shine://com.shinektv.vod/kSong?CMD={\"cmd\":\"theme_page_jump\",\"code\":\"" + code + "\"}";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.setPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
        }
        return true;
    }

    @Override
    public long getDelay() {
        // Zero means no delay is asked for before text is handled.
        return 0;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean isAvailable(String appName) {
        return KaraokeUtils.isPackageInstalled(context, packageName);
    }

    @Override
    public boolean needLaunchFirst() {
        // False: the app is not started before commands are sent, because each deep-link intent
        // launches it anyway.
        return false;
    }

    @Override
    public boolean handleText(String text) {
        return handleVoiceCommand(context, text);
    }

    @Override
    public boolean openHomePage(String musicApp) {
        // Always false; the app's home page is reached through the navigation phrases in
        // handleVoiceCommand instead.
        return false;
    }

    @Override
    public void openApp() {
        MyLog.d(logTag, "open karaoke");
        try {
            BaseUtils.openAppPure(context, packageName, null);
        } catch (Exception e) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未添加语音K歌功能");
            MyLog.d(logTag, "open music fail, no music app installed!");
        }
    }

    @Override
    public void setTargetPackage(String pkg) {
        // Empty values are ignored, so the current target stays in place.
        if (!TextUtils.isEmpty(pkg)) {
            targetPackage = pkg;
        }
    }

    @Override
    public void setCustomized(boolean enabled) {

    }

    @Override
    public void setSource(String clientPackage) {
        packageName = clientPackage;
        if (TextUtils.isEmpty(targetPackage)) {
            targetPackage = packageName;
        }
    }
}
