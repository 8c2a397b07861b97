/*
 * Turns recognised karaoke speech text into intents for the karaoke app whose package name bind
 * stores. search hands the raw text to parseCommand, which tests keyword branches in a fixed
 * order. The first branch that matches sends a control action, selects a song by index, opens the
 * app or speaks a reply. Text that matches no branch has its request phrases stripped and goes out
 * as a singer and song search, with matchSingerName reading a cached list of singer names to fill
 * in a missing singer. Every intent and launch lookup uses packageName, so bind has to run before
 * search.
 */
package app.listener;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import app.story.StoryHandler;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;
import com.sellator.quavador.utils.WordsUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Routes recognised karaoke utterances to the app named by packageName: control and search
 * requests go out as service intents, and opening it is an activity launch. packageName stays null
 * until bind supplies it.
 */
public class KaraokeCommandHandler extends StoryHandler {
    private Context context;
    /**
     * Tag passed to every MyLog call in this class.
     */
    private String logTag = "OpenStory";
    private String packageName=null;

    public KaraokeCommandHandler(Context context) {
        this.context = context;

    }

   



    /**
     * Only reports by speech whether packageName is installed, with one of two messages; nothing
     * is downloaded or installed.
     */
    private void checkKaraokeAppInstalled(){
        if (BaseUtils.checkPackageInstalled(context, packageName)) {
            String message = "亲，该设备已安装K歌软件，不需要再次下载安装！";
            SpeechUtils.sendAudioTextToSynthesizerService(context, message);
            // Returning here stops the "not found" message from also being spoken.
            return;
        }
        //确认是否有安装语音K歌
        String message = "抱歉,该设备未找到语音版K歌软件";
        SpeechUtils.sendAudioTextToSynthesizerService(context, message);
    }

    /**
     * Sends a service intent with the ktv action and the extras common=control and action=<name>.
     * Any exception is printed and swallowed, so the result is true even when the service fails to
     * start, and parseCommand treats the utterance as handled.
     */
    private boolean sendControlAction(Context context, String action) {
        try {
            MyLog.d(logTag, "control action:" + action);

            Intent i = new Intent();
            i.setPackage(packageName);
            i.setAction("com.sellator.quavador.action.ktv");


            Bundle bundle = new Bundle();
            bundle.putString("common", "control");
            bundle.putString("action", action);
            i.putExtras(bundle);

            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // From Android 8 (API 26) background service starts are restricted, so
            // startForegroundService is used there; the started service must then call
            // startForeground within the system time limit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(i);
            } else {
                context.startService(i);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Uses the same intent and start path as sendControlAction, but with common=search and the
     * singer and song names as extras. singer may be an empty string or null when no singer was
     * found.
     */
    private boolean sendSearchCommand(Context context, String singer, String song) {
        try {
            MyLog.d(logTag, "search singer:" + singer + ", song:" + song);

            Intent i = new Intent();
            i.setPackage(packageName);
            i.setAction("com.sellator.quavador.action.ktv");


            Bundle bundle = new Bundle();
            bundle.putString("common", "search");
            bundle.putString("singerName", singer);
            bundle.putString("songName", song);

            i.putExtras(bundle);

            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(i);
            } else {
                context.startService(i);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Sends common=control with the index as a string under PlayStoryIndex and no action extra.
     * The index is whatever chineseToNumber returned and is not range-checked here.
     */
    private boolean selectSongByIndex(Context context, int songIndex) {
        try {
            MyLog.d(logTag, "select song index:" + songIndex);

            Intent i = new Intent();
            i.setPackage(packageName);
            i.setAction("com.sellator.quavador.action.ktv");


            Bundle bundle = new Bundle();
            bundle.putString("common", "control");
            bundle.putString("PlayStoryIndex", String.valueOf(songIndex));
            i.putExtras(bundle);

            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(i);
            } else {
                context.startService(i);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }


    /**
     * The "大"/"加" test runs first, so text containing both "大" and "小" raises the volume. Text
     * with no direction word still returns true, so the utterance counts as handled although
     * nothing is sent.
     */
    private boolean adjustMicVolume(Context context, String text) {
        if (TextUtils.isEmpty(text))
            return true;

        if (text.contains("大") || text.contains("加"))
            sendControlAction(context, "UpMic");
        else if (text.contains("小") || text.contains("减"))
            sendControlAction(context, "DownMic");

        return true;
    }

    /**
     * Branch order matters because the first matching branch wins. Returns false for empty text, a
     * null context, or when nothing is left to search once the request phrases are stripped.
     */
    private boolean parseCommand(Context context, String text) {
        if (TextUtils.isEmpty(text) || context == null)
            return false;


        // Singing phrases with "下载"/"安装" only report whether the app is installed. With
        // "我要"/"我想"/"开始" they open the app. Any other singing phrase drops through to the tests
        // below.
        if (text.contains("唱歌") || text.contains("k歌") ) {
            if (text.contains("下载") || text.contains("安装")) {
                checkKaraokeAppInstalled();
                return true;
            }
            else {
                if (text.contains("我要") || text.contains("我想") || text.contains("开始")) {
                    openKaraokeApp();
                    return true;
                }
            }
        }
        // The length limit keeps "首页" to short commands: "回到首页" has 4 characters and opens the
        // app, while a longer sentence that mentions 首页 goes on to the later tests.
        if((text.contains("首页")&& text.length()<6) || text.contains("点歌界面") || text.contains("点歌页面") || text.contains("点歌台")) {
            openKaraokeApp();
            return true;
        }

        else if ((text.contains("排行榜") || text.contains("歌曲排行")) && !text.contains("新歌")) {
            // The "新歌" exclusion lets "新歌排行" skip this branch and reach the Latest branch below.
            return sendControlAction(context, "Leaderboard");
        }

        else if (text.contains("热门歌曲") || text.contains("热门榜") || text.contains("热门歌") || text.contains("最热歌")
                || text.contains("常唱歌") || text.contains("常点歌") || text.contains("常唱榜") || text.contains("常点榜")
                || text.contains("热门点唱") || text.contains("热门点歌") || text.contains("最热榜")) {
            return sendControlAction(context, "Popular");
        }

        else if (text.contains("新歌速递") || text.contains("新歌榜") || text.contains("最新发布")
                || text.contains("最近新歌") || text.contains("新歌排名") || text.contains("新歌排行")
                || text.contains("新歌飙升") || text.contains("最新歌")) {
            return sendControlAction(context, "Latest");
        }

        else if (text.contains("下一首") || text.contains("切歌") || text.contains("不要这首歌")
                || text.contains("跳过这首歌") || text.contains("不唱这首歌")
                || text.contains("下一曲") || text.contains("下一个")) {
            return sendControlAction(context, "ToNext");
        }

        else if (text.contains("暂停") || text.contains("停止播放") || text.contains("停止k歌")
                || (text.contains("停止唱") && text.length()<6)) {
            // "停止唱" counts only in utterances of under 6 characters; "停止播放" is caught here before
            // the shorter "停止" test of the Return branch.
            return sendControlAction(context, "Pause");
        }

        else if ((text.contains("重唱") || text.contains("重听") || text.contains("重新播放")
                || text.contains("再唱一") || text.contains("再来一") || text.contains("重来一")
                || text.contains("再听一")) && !(text.contains("我想唱") || text.contains("我要唱"))
                && (text.length()<8)) {
            // Utterances containing "我想唱" or "我要唱", and any of 8 or more characters, fall through
            // to the later tests and usually end up as a search.
            return sendControlAction(context, "Replay");
        }

        else if ( ( text.contains("原唱") || text.contains("原音") || text.contains("原声") )) {
            // OriginTrack is the default, and "开"/"启用" is tested before "关"/"消". "关闭原唱" has no
            // "开", so it selects Track.
            String action = "OriginTrack";
            if (text.contains("开") || text.contains("启用"))
                action = "OriginTrack";
            else if (text.contains("关") || text.contains("消"))
                action = "Track";
            return sendControlAction(context, action);
        }

        else if (text.contains("伴唱") || text.contains("伴奏")) {
            // The inverse of the branch above: the default is accompaniment, and "关" or "消"
            // switches to the original track.
            String action = "Track";
            if (text.contains("开") || text.contains("启用"))
                action = "Track";
            else if (text.contains("关") || text.contains("消"))
                action = "OriginTrack";
            return sendControlAction(context, action);
        }

        else if (text.contains("升一个音调")) {
            return sendControlAction(context, "UpTone");
        }

        else if (text.contains("降一个音调")) {
            return sendControlAction(context, "DownTone");
        }

        else if (text.contains("恢复原调")) {
            return sendControlAction(context, "OriginTone");
        }

        else if (text.contains("全屏") && (text.contains("退出") || text.contains("关闭"))) {
            // This branch must stay ahead of the plain 全屏 branch; otherwise "退出全屏" would enter
            // fullscreen.
            return sendControlAction(context, "ExitFullscreen");
        }

        else if (text.contains("全屏")) {
            return sendControlAction(context, "Fullscreen");
        }

        else if ( (text.contains("停止") || text.contains("返回") || text.contains("结束") || text.contains("退出")) && text.length()<6 && !text.contains("停止录音")) {
            // A bare "停止" (2 characters) matches none of the Pause phrases, so it arrives here and
            // sends Return. "停止录音" is excluded so that it reaches StopRec below.
            return sendControlAction(context, "Return");
        }

        else if (text.contains("上一页") || text.contains("前一页") || text.contains("前面一页")) {
            return sendControlAction(context, "PrePage");
        }

        else if (text.contains("下一页") || text.contains("后一页") || text.contains("后面一页")) {
            return sendControlAction(context, "NextPage");
        }

        else if (text.contains("开始录音")) {
            return sendControlAction(context, "StartRec");
        }
        else if (text.contains("停止录音")) {
            return sendControlAction(context, "StopRec");
        }
        else if (text.contains("麦克风")
                && (text.contains("音量") || text.contains("声音") || text.contains("声"))) {
            // adjustMicVolume always returns true, even when the text has no direction word.
            return adjustMicVolume(context, text);
        }

        else if ( text.contains("上一首") || text.contains("上一曲") || text.contains("上一个")) {
            return sendControlAction(context, "ToPrevious");
        }
        else if ( ( text.contains("快进") || text.contains("快退") || text.contains("倒退")
                || text.contains("后退") || text.contains("前进") || text.contains("向前"))
                && ( text.contains("分") || text.contains("秒") || text.contains("小时"))) {
            // seeking by time is not supported
            SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            // Seeking by time is answered with a spoken apology and still counts as handled.
            return true;
        }


        else if (text.contains("第") && text.contains("首")) {
            // When no Chinese number is found, this else-if chain ends without returning. The text
            // then skips the play and favourites tests and goes to the search below.
            String index = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(index)) {
                int number = BaseUtils.chineseToNumber(index);
                selectSongByIndex(context, number);
                return true;
            }
        }

        else if (text.contains("第") && text.contains("个")) {
            // Same as the "第…首" branch: with no number found, the text falls through to the
            // search.
            String index = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(index)) {
                int number = BaseUtils.chineseToNumber(index);
                selectSongByIndex(context, number);
                return true;
            }
        }
        else if ((text.contains("播放") && text.length() < 6) || text.contains("继续k歌") || (text.contains("继续唱")&& text.length()<6)) {
            // The length limit accepts short commands such as "播放" or "继续播放" (4 characters).
            // Longer "播放…" requests reach the search, which strips "播放" from them.
            return sendControlAction(context, "Play");
        }
        else if (text.contains("我的收藏") || text.contains("收藏的歌曲") ||
                text.contains("我的歌单") || text.contains("我的最爱") || text.contains("收藏列表") || text.contains("收藏歌单")) {
            return sendControlAction(context, "MyFavorites");
        }
        else if (text.contains("收藏这首歌") || text.contains("收藏本首歌")) {
            return sendControlAction(context, "AddToFavorites");
        }

        //其他判断
        //先去掉开始的字串
        String songName = WordsUtils.deleteStartWords(text, "我想听");
        songName = WordsUtils.deleteStartWords(songName, "我要听");
        songName = WordsUtils.deleteStartWords(songName, "我想唱");
        songName = WordsUtils.deleteStartWords(songName, "我要唱");
        songName = WordsUtils.deleteStartWords(songName, "我要点");
        songName = WordsUtils.deleteEndWords(songName, "的歌");

        songName = WordsUtils.deleteStartWords(songName, "请播放");
        songName = WordsUtils.deleteStartWords(songName, "播放");
        songName = WordsUtils.deleteStartWords(songName, "打开");

        songName = WordsUtils.deleteStartWords(songName, "点一首");

        songName = WordsUtils.deleteStartWords(songName, "现在唱一首");
        songName = WordsUtils.deleteStartWords(songName, "唱一首");
        songName = WordsUtils.deleteStartWords(songName, "来一首");

        songName = WordsUtils.deleteStartWords(songName, "立即唱");
        songName = WordsUtils.deleteStartWords(songName, "现在唱");

        if (TextUtils.isEmpty(songName))
            return false;

        String split = "的歌";
        String singerName = "";
        String songTitle;
        //如果找到"的歌"字串，则截取前面的字符为歌手名字，否则只有歌曲名
        try {
            // index > 0 requires at least one character before "的歌". For "A的歌曲" the index is 1, so
            // singerName and songName become "A" and songTitle becomes "", which makes a
            // singer-only search.
            int index = songName.indexOf(split);
            if (index > 0) {
                singerName = songName.substring(0, index);
                if (!TextUtils.isEmpty(singerName)) {
                    songName = singerName;
                    songTitle = "";
                } else {
                    songTitle = songName;
                }
            } else {
                songTitle = songName;
            }

        } catch (Exception e) {
            e.printStackTrace();
            songTitle = songName;
        }
        songName = WordsUtils.deleteSpecialWord(songName, "的歌");

        if (TextUtils.isEmpty(songName))
            return false;

        // matchSingerName is used only when the "的歌" split gave no singer. It may return null, and
        // TextUtils.isEmpty(null) is true, so a null singer skips the next block.
        if (TextUtils.isEmpty(singerName))
            singerName = matchSingerName(songName);

        if (!TextUtils.isEmpty(singerName)) {
            // Removes "<singer>的" and then the singer name from songName, so that the title is
            // sent without the singer.
            songTitle = WordsUtils.deleteSpecialWordAndBefore(
                    WordsUtils.deleteSpecialWordAndBefore(songName, singerName + "的"), singerName);
        }
        return sendSearchCommand(context, singerName, songTitle);
    }

    /**
     * Reads the "singername" file from the app cache directory as UTF-8, one name per line, and
     * returns the longest listed name that text contains. Returns null if the file cannot be read
     * or no name matches. Because the comparison is a strict >, the first of two equally long
     * names wins; with the list "AB", "ABC" and the text "ABCD", the result is "ABC". The file is
     * read again on every call.
     */
    private String matchSingerName(String text) {
        List<String> items;

        String targetString = null;
        String cacheDir = context.getCacheDir().getAbsolutePath() + File.separator;
        String cacheFile = cacheDir + "singername";
        try {
            items = FileUtils.readLines(new File(cacheFile), "UTF-8");
        } catch (Exception e) {
            return null;
        }

        int length = 0;
        for (int i = 0; i < items.size(); i++) {
            String word = items.get(i);
            if (TextUtils.isEmpty(word))
                continue;
            if (text.contains(word)) {
                int wordLength = word.length();
                if (wordLength > length) {
                    targetString = word;
                    length = wordLength;
                }
            }
        }
        return targetString;
    }

    /**
     * The packageName argument is ignored; the intents use the field that bind set.
     */
    @Override
    public boolean search(String packageName, String raw) {
        return parseCommand(context, raw);
    }

    /**
     * The message is stored as the target package name for every later intent and launch lookup.
     */
    @Override
    public void bind(String message){
        packageName=message;


    }

    /**
     * getLaunchIntentForPackage returns null for a package without a launch activity. The
     * resulting exception, like any other failure here, is caught and answered with a spoken
     * message.
     */
    public void openKaraokeApp() {
        try {
            Intent started = context.getPackageManager().getLaunchIntentForPackage(packageName);
            started.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(started);
        } catch (Exception e) {
            String message = "抱歉,该设备未添加语音K歌功能";
            SpeechUtils.sendAudioTextToSynthesizerService(context, message);
            MyLog.d(logTag, "open music fail, no music app installed!");
        }
    }
}
