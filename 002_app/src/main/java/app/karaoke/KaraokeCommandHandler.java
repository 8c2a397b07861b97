/*
 * Turns a recognized voice phrase into karaoke actions. processCommand lowercases the text and
 * tests it against an ordered chain of keyword rules, and the first rule that matches acts: it
 * speaks a reply, opens or leaves the karaoke app, or sends a command intent. Control, song-index
 * and search intents share one action string and go to targetPackage, started as a foreground
 * service on Android O and later and as a plain service before that. Text that no rule claims is
 * stripped down to keywords and sent as a category, singer or song search. setSource fills both
 * package fields, which start out null.
 */
package app.karaoke;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import app.karaoke2.MusicUtils;

/**
 * Voice handler for the karaoke app. The host calls handleText with recognized text, and the
 * package, customization flag and target are injected through the overridden setters.
 */
public class KaraokeCommandHandler extends VoiceAppHandler {
    private String tag = "ChangxKaraok";
    /**
     * Set only by setSource. It is used for opening the app, the install checks and
     * getPackageName.
     */
    private String fallbackPackage = null;
    /**
     * Stored by setCustomized and returned unchanged by needLaunchFirst. Nothing else in this
     * class reads it.
     */
    private boolean enabled = false;
    private Context context = null;
    /**
     * Receives the source the first time setSource runs while it is empty. After that only a
     * non-empty setTargetPackage value replaces it.
     */
    private String targetPackage = null;

    public KaraokeCommandHandler(Context context) {
        this.context = context;
    }

    /**
     * Answers install requests by speech only and never starts an installer. If fallbackPackage is
     * present, it says the karaoke app is already installed and needs no download; otherwise it
     * says no voice karaoke app was found.
     */
    private void announceInstallStatus() {
        if (KaraokeUtils.isPackageInstalled(context, fallbackPackage)) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装K歌软件，不需要再次下载安装！");
        } else {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未找到语音版K歌软件");
        }
    }

    /**
     * Sends a named control such as Pause or ToNext under the "action" extra with "common" set to
     * "control". Any exception is printed and swallowed, so the method returns true on every path
     * and callers cannot detect a failed start.
     */
    private boolean sendControl(Context context, String action) {
        try {
            MyLog.d(tag, "control action:" + action);
            final Intent intent = new Intent();
            // Commands go to targetPackage, which setTargetPackage can replace. Opening the app and the
            // install checks use fallbackPackage instead.
            intent.setPackage(targetPackage);
            intent.setAction("com.sellator.quavador.action.ktv");
            Bundle bundle = new Bundle();
            bundle.putString("common", "control");
            bundle.putString("action", action);
            intent.putExtras(bundle);
            intent.addFlags(335544320);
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
     * Like sendControl, but with "common" set to "search" and the singer and song as separate
     * extras. Either one may be an empty string, as the category searches and song-only searches
     * pass.
     */
    private boolean sendSearch(Context context, String singerName, String songName) {
        try {
            MyLog.d(tag, "search singer:" + singerName + ", song:" + songName);
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.sellator.quavador.action.ktv");
            Bundle bundle = new Bundle();
            bundle.putString("common", "search");
            bundle.putString("singerName", singerName);
            bundle.putString("songName", songName);
            intent.putExtras(bundle);
            intent.addFlags(335544320);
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
     * 点歌
     *
     * @param index 第几个
     */
    private boolean selectSongIndex(Context context, int index) {
        try {
            MyLog.d(tag, "select song index:" + index);
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.sellator.quavador.action.ktv");
            Bundle bundle = new Bundle();
            bundle.putString("common", "control");
            // The index travels as a string extra under a "control" command, not as an int.
            bundle.putString("PlaySongIndex", String.valueOf(index));
            intent.putExtras(bundle);
            intent.addFlags(335544320);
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
     * "大" or "加" is tested first, so a phrase that has both an increase word and a decrease word
     * raises the mic. A phrase with neither sends nothing but still reports handled.
     */
    private boolean adjustMic(Context context, String msg) {
        if (TextUtils.isEmpty(msg)) {
            return true;
        }
        if (msg.contains("大") || msg.contains("加")) {
            // 调大
            String action = "UpMic";
            sendControl(context, action);
        } else if (msg.contains("小") || msg.contains("减")) {
            // 调小
            String action = "DownMic";
            sendControl(context, action);
        }
        return true;
    }

    /**
     * Returns false for empty text or a null context, and when the fallback search finds no
     * keywords; almost every other path returns true. Rule order matters, because many phrases
     * hold keywords of several rules and the earliest rule wins.
     */
    private boolean processCommand(Context context, String text) {
        if (TextUtils.isEmpty(text) || context == null) return false;
        // Lowercasing lets "K歌" match "k歌" and lets the English phrases be compared in lowercase.
        String command = text.toLowerCase();
        
        // 1. Download/Install
        if ((command.contains("唱歌") || command.contains("k歌")) && (command.contains("下载") || command.contains("安装"))) {
            announceInstallStatus();
            return true;
        }

        if (KaraokeUtils.isKaraokeRequest(command)) {
            openApp();
            return true;
        }

        // By precedence, "首页" counts only in texts under 6 characters, while the three 点歌 phrases
        // count at any length.
        if (command.contains("首页") && command.length() < 6 || 
            command.contains("点歌界面") || command.contains("点歌页面") || command.contains("点歌台")) {
            openApp();
            return true;
        }

        // A leave word plus an app word sends the device home rather than sending a command to the
        // karaoke app.
        if ((command.contains("退出") || command.contains("结束") || command.contains("关闭")) && 
            (command.contains("应用") || command.contains("软件") || command.contains("k歌") || command.contains("唱歌"))) {
            MusicUtils.goHome(context);
            return true;
        }

        // 2. Special Categories / Rankings
        if ((command.contains("排行榜") || command.contains("歌曲排行")) && !command.contains("新歌")) {
            return sendControl(context, "Leaderboard");
        }

        if (command.contains("热门歌曲") || command.contains("热门榜") || command.contains("热门歌") || command.contains("最热歌") || 
            command.contains("常唱歌") || command.contains("常点歌") || command.contains("常唱榜") || command.contains("常点榜") || 
            command.contains("热门点唱") || command.contains("热门点歌") || command.contains("最热榜")) {
            return sendControl(context, "Popular");
        }

        if (command.contains("新歌速递") || command.contains("新歌榜") || command.contains("最新发布") || 
            command.contains("最近新歌") || command.contains("新歌排名") || command.contains("新歌排行") || 
            command.contains("新歌飙升") || command.contains("最新歌")) {
            return sendControl(context, "Latest");
        }

        // 3. Playback controls
        if (command.contains("下一首") || command.contains("切歌") || command.contains("不要这首歌") || 
            command.contains("换一首") || command.contains("跳过这首歌") || command.contains("不唱这首歌") ||
            command.contains("下一曲") || command.contains("下一个") || command.equals("skip song") || 
            command.equals("skip") || command.equals("next") || command.equals("next song") || (command.startsWith("skip") && command.contains("song"))) {
            return sendControl(context, "ToNext");
        }

        // "停止唱" counts only in short texts, so longer sentences containing it are left to later
        // rules.
        if (command.contains("暂停") || command.contains("停止播放") || command.contains("停止k歌") || 
            (command.contains("停止唱") && command.length() < 6) || command.equals("pause") || command.equals("stop") || 
            (command.startsWith("pause") && command.contains("song"))) {
            return sendControl(context, "Pause");
        }

        // By precedence, a Chinese repeat word counts only when the text has neither "我想唱" nor
        // "我要唱" and is under 8 characters. The English "replay" forms count by themselves.
        if ((command.contains("重唱") || command.contains("重听") || command.contains("重新播放") ||
                command.contains("重新唱") || command.contains("重新来") || command.contains("重来一遍") ||
                command.contains("再唱一") || command.contains("再来一") || command.contains("重来一") ||
                command.contains("再听一")) && (!command.contains("我想唱") && (!command.contains("我要唱") && command.length() < 8)) ||
                command.equals("replay") || (command.startsWith("replay") && command.contains("song"))) {
            return sendControl(context, "Replay");
        }

        // 4. Original vocal / backing track: "OriginTrack" = original vocal, "Track" = backing track
        String originTrack = "OriginTrack";
        // Checked before the backing-track rules, so text naming both the original vocal and the
        // backing track is settled here. Original vocal is kept unless the text has 关 or 消 and no
        // 开 word: "关闭原唱" gives Track and "打开原唱" gives OriginTrack.
        if (command.contains("原唱") || command.contains("原音") || command.contains("原声")) {
            String action = !command.contains("开") && !command.contains("启用") && !command.contains("开启")
                    && (command.contains("关") || command.contains("消")) ? "Track" : originTrack;
            return sendControl(context, action);
        }

        if (command.contains("original vocals") || command.contains("original track") ||
            command.contains("artist vocals")) {
            // Any "off" in the phrase, for example "original vocals off", switches to the backing
            // track.
            String action = command.contains("off") ? "Track" : originTrack;
            return sendControl(context, action);
        }

        if (command.contains("伴唱") || command.contains("伴奏") || command.contains("伴音")) {
            // Mirror of the original-vocal rule: the backing track is chosen unless the text has 关
            // or 消 and none of the 开 words. For example, "关掉伴奏" gives OriginTrack.
            String action = command.contains("开") || command.contains("启用") || command.contains("开启")
                    || !(command.contains("关") || command.contains("消")) ? "Track" : originTrack;
            return sendControl(context, action);
        }

        if (command.contains("backing vocals") || command.contains("backing track") ||
            command.contains("switch to instrumental")) {
            // Mirror of the English original-vocal rule: "backing track off" gives OriginTrack.
            String action = !command.contains("off") ? "Track" : originTrack;
            return sendControl(context, action);
        }

        if (command.contains("升一个音调")) return sendControl(context, "UpTone");
        if (command.contains("降一个音调")) return sendControl(context, "DownTone");
        if (command.contains("恢复原调")) return sendControl(context, "OriginTone");

        // Must come before the plain fullscreen check, since an exit phrase also contains "全屏" and
        // would otherwise enter fullscreen.
        if (command.contains("全屏") && (command.contains("退出") || command.contains("关闭"))) return sendControl(context, "ExitFullscreen");
        if (command.contains("全屏")) return sendControl(context, "Fullscreen");

        // This runs after the pause, exit-app, fullscreen and other checks above, so it only
        // catches short leftovers: a Chinese text under 6 characters with one of these words and no
        // 停止录音, or
        // exactly "stop", "close" or "exit". Moving it earlier would take over any short command
        // containing 停止 or 退出.
        if ((command.contains("停止") || command.contains("返回") || command.contains("结束") || command.contains("退出")) && (command.length() < 6) && !command.contains("停止录音") || 
            command.equals("stop") || command.equals("close") || command.equals("exit")) {
            return sendControl(context, "Return");
        }

        // The page rules sit after the Return check, but "上一页" and the other page phrases contain
        // none of its words, so they still reach here.
        if (command.contains("上一页") || command.contains("前一页") || command.contains("前面一页")) {
            return sendControl(context, "PrePage");
        }

        if (command.contains("下一页") || command.contains("后一页") || command.contains("后面一页")) {
            return sendControl(context, "NextPage");
        }

        if (command.contains("开始录音")) return sendControl(context, "StartRec");
        // The Return check above excludes "停止录音", so a short stop-recording phrase reaches this
        // rule instead of being sent as Return.
        if (command.contains("停止录音")) return sendControl(context, "StopRec");

        if (command.contains("play back recording") || command.contains("start recording") || 
            command.contains("record my performance")) {
            return sendControl(context, "StartRec");
        }

        if (command.contains("stop recording")) {
            return sendControl(context, "StopRec");
        }

        // Only phrases that mention the microphone together with a sound word reach adjustMic. If
        // adjustMic finds no direction word, the text is still treated as handled.
        if (command.contains("麦克风") && (command.contains("音量") || command.contains("声音") || command.contains("声"))) {
            return adjustMic(context, command);
        }

        // 5. Song Selection and other controls
        if (command.contains("上一首") || command.contains("上一曲") || command.contains("上一个")) {
            return sendControl(context, "ToPrevious");
        }

        // Seeking by time is not supported
        if ((command.contains("快进") || command.contains("快退") || command.contains("倒退") || command.contains("后退") || command.contains("前进") || command.contains("向前")) && 
            (command.contains("分") || command.contains("秒") || command.contains("小时"))) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            return true;
        }

        // If no numeral string is found, these two branches send nothing and fall through to the
        // search. The else block covering play and favorites is skipped whenever "第" appears with
        // "首" or "个".
        if (command.contains("第") && command.contains("首")) {
            String numberStr = BaseUtils.getChineseNumberString(command);
            if (!TextUtils.isEmpty(numberStr)) {
                int index = BaseUtils.chineseToNumber(numberStr);
                selectSongIndex(context, index);
                return true;
            }
        } else if (command.contains("第") && command.contains("个")) {
            String numberStr = BaseUtils.getChineseNumberString(command);
            if (!TextUtils.isEmpty(numberStr)) {
                int index = BaseUtils.chineseToNumber(numberStr);
                selectSongIndex(context, index);
                return true;
            }
        } else {
            // "播放" and "继续唱" count only in texts under 6 characters, so a longer "播放…" phrase is
            // left to the song search below.
            if ((command.contains("播放") && command.length() < 6) || command.contains("继续k歌") || (command.contains("继续唱") && command.length() < 6)) {
                return sendControl(context, "Play");
            }

            if (command.equals("play") || command.equals("resume") || (command.startsWith("play") && command.contains("song"))) {
                return sendControl(context, "Play");
            }

            if (command.contains("我的收藏") || command.contains("收藏的歌曲") || command.contains("我的歌单") || 
                command.contains("我的最爱") || command.contains("收藏列表") || command.contains("收藏歌单")) {
                return sendControl(context, "MyFavorites");
            }

            if (command.contains("收藏这首歌") || command.contains("收藏本首歌")) {
                return sendControl(context, "AddToFavorites");
            }
        }

        // 6. Song Search (Fallback)
        String songNameOrCat = KaraokeUtils.stripCommandWords(command);
        if (TextUtils.isEmpty(songNameOrCat)) {
            return false;
        }

        // Special categories
        if (searchSpecialCategory(songNameOrCat)) {
            return true;
        }

        String searchSinger = "";
        String searchSong;

        // Handle "<singer>的歌"
        try {
            // For a phrase ending in "的歌", the trailing "的歌" and a leading "唱" or "听" are
            // stripped, and what remains becomes the singer with an empty song. For example,
            // "唱X的歌" should give singer "X".
            if (songNameOrCat.endsWith("的歌")) {
                searchSinger = WordsUtils.deleteEndWords(songNameOrCat, "的歌");
                searchSinger = WordsUtils.deleteStartWords(searchSinger, "唱");
                searchSinger = WordsUtils.deleteStartWords(searchSinger, "听");
                searchSong = "";
                songNameOrCat = searchSinger;
            } else {
                searchSong = songNameOrCat;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If the word stripping throws, the whole cleaned text is searched as a song title.
            searchSong = songNameOrCat;
        }

        String keywords = WordsUtils.deleteEndWords(songNameOrCat, "的歌");
        if (TextUtils.isEmpty(keywords)) {
            return false;
        }

        // Look for a singer name in the keywords if none was determined yet
        if (TextUtils.isEmpty(searchSinger)) {
            // Only when no singer came from the "的歌" form does KaraokeUtils look up the longest
            // singer name found in the keywords.
            searchSinger = findSingerName(keywords);
        }

        if (!TextUtils.isEmpty(searchSinger)) {
            // If we found a singer, try to extract song name too
            String songOnly = WordsUtils.deleteSpecialWordAndBefore(keywords, searchSinger + "的");
            songOnly = WordsUtils.deleteSpecialWordAndBefore(songOnly, searchSinger);
            return sendSearch(context, searchSinger, songOnly);
        }

        // Reached only when no singer was found, so this is a song-only search with an empty
        // singer.
        return sendSearch(context, searchSinger, searchSong);
    }

    /**
     * Maps dance, opera and children's phrases onto three fixed search terms with no singer. Some
     * forms need an exact match and others only a matching ending, so "打开广场舞" and "广场舞" hit the
     * same search. It uses the field context, not a parameter.
     */
    private boolean searchSpecialCategory(String text) {
        // 跳舞 -> 广场舞
        if (text.equals("跳舞") || text.endsWith("广场舞") || text.endsWith("打开广场舞") || text.endsWith("打开跳舞")) {
            return sendSearch(context, "", "广场舞");
        }

        // 戏曲 -> 戏曲
        if (text.endsWith("打开戏曲") || text.endsWith("戏曲") || text.endsWith("唱戏") || text.endsWith("听戏")) {
            return sendSearch(context, "", "戏曲");
        }

        // 儿童 -> 少儿歌曲
        if (text.equals("儿童") || text.endsWith("儿童歌曲") || text.equals("儿歌") || text.endsWith("少儿歌曲") || 
            text.equals("打开儿童") || text.equals("打开儿歌") || text.equals("打开少儿歌曲") || text.equals("打开儿童歌曲")) {
            return sendSearch(context, "", "少儿歌曲");
        }

        return false;
    }

    private String findSingerName(String text) {
        return KaraokeUtils.findLongestSingerName(context, text);
    }

    @Override
    public String getPackageName() {
        return fallbackPackage;
    }

    @Override
    public boolean isAvailable(String cmd) {
        // The command text is ignored. Availability depends only on whether fallbackPackage is
        // installed.
        return KaraokeUtils.isPackageInstalled(context, fallbackPackage);
    }

    @Override
    public boolean openHomePage(String cmd) {
        // Always declines, so opening the home page is not handled here.
        return false;
    }

    @Override
    public long getDelay() {
        return 500;
    }


    @Override
    public boolean handleText(String text) {
        // Uses the context given to the constructor, so a handler built with a null context
        // reports every text as unhandled.
        return processCommand(context, text);
    }

    @Override
    public boolean needLaunchFirst() {
        return enabled;
    }

    @Override
    public void setCustomized(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * targetPackage takes the source only while it is still empty, so a package already set by
     * setTargetPackage survives later setSource calls.
     */
    @Override
    public void setSource(String source) {
        this.fallbackPackage = source;
        if (TextUtils.isEmpty(this.targetPackage)) {
            this.targetPackage = this.fallbackPackage;
        }
    }

    @Override
    public void setTargetPackage(String pkg) {
        // Empty values are ignored, so a blank package cannot clear an earlier target.
        if (TextUtils.isEmpty(pkg)) return;
        this.targetPackage = pkg;
    }

    @Override
    public void openApp() {
        MyLog.d(tag, "open karaoke");
        try {
            // Opens fallbackPackage, not targetPackage. If the launch throws, the user hears that
            // voice karaoke is not set up on this device.
            BaseUtils.openAppPure(context, fallbackPackage, null);
        } catch (Exception e) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未添加语音K歌功能");
            MyLog.d(tag, "open music fail, no music app installed!");
        }
    }
}
