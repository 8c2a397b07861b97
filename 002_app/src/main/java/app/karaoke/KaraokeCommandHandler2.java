/*
 * Turns recognized voice text into karaoke actions. handleText hands the text to parseCommand,
 * which tries an ordered chain of keyword rules, and most rules return as soon as they match. A
 * match may open or check the app named by appPackage, go to the home screen, speak a reply, or
 * start a service in targetPackage with an intent carrying a control action, a song index or a
 * singer and song search. Both package fields start null, so setSource must run before any command
 * that uses them. Text that matches no rule is reduced to a query and sent as a search.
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

public class KaraokeCommandHandler2 extends VoiceAppHandler
{
    /**
     * Used for every package check, intent start and speech request made by this handler.
     */
    private Context context;
    private String logTag = "OpenKaraok";
    /**
     * Only written by setCustomized and only read by needLaunchFirst.
     */
    private boolean enabled = false;
    /**
     * App to launch and to check for installation; set only through setSource and null until then.
     */
    private String appPackage = null;
    /**
     * Package that receives every service intent; set by setTargetPackage or filled from
     * setSource.
     */
    private String targetPackage = null;
    
    public KaraokeCommandHandler2(Context context)
    {
        this.context = context;
    }
    
    /**
     * Any exception from launching appPackage is caught and answered with a spoken apology that
     * the device has no voice karaoke feature, so the failure never reaches the caller.
     */
    @Override
    public void openApp()
    {
        MyLog.d(logTag, "open karaoke");
        try
        {
            BaseUtils.openAppPure(context, appPackage, null);
        }
        catch(Exception ex)
        {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未添加语音K歌功能");
            MyLog.d(logTag, "open music fail, no music app installed!");
        }
    }
    
    @Override
    public String getPackageName()
    {
        return appPackage;
    }
    
    /**
     * Returns true when the text was consumed as a karaoke command or search, false when it should
     * be handled elsewhere.
     */
    @Override
    public boolean handleText(String result)
    {
        return parseCommand(context, result);
    }

    /**
     * Speaks one of two replies and returns nothing: the app is already installed and need not be
     * downloaded again, or the voice karaoke app was not found.
     */
    private void speakInstallStatus()
    {
        boolean isInstalled = KaraokeUtils.isPackageInstalled(context, appPackage);
        if (isInstalled)
        {
            WordsUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装K歌软件，不需要再次下载安装！");
            return;
        }
		WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未找到语音版K歌软件");
    }

    /**
     * Sends a named control action as the extra "action" under common "control" to a service in
     * targetPackage, using the same action string as the search and index intents.
     */
    private boolean sendControlAction(Context context, String control)
    {
        try
        {
            MyLog.d(logTag, "control action:" + control);
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.sellator.quavador.action.ktv");
            Bundle b = new Bundle();
            b.putString("common", "control");
            b.putString("action", control);
            intent.putExtras(b);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // From API 26 a background app may not use startService, so startForegroundService is
            // used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                context.startForegroundService(intent);
            }
            else
            {
                context.startService(intent);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        // Returns true even when starting the service threw, so parseCommand reports the command
        // as handled either way.
        return true;
    }

    /**
     * Same delivery as sendControlAction, but with common "search" and the singer and song as
     * separate extras; either one may be an empty string.
     */
    private boolean sendSearch(Context context, String singer, String song)
    {
        try
        {
            MyLog.d(logTag, "search singer:" + singer + ", song:" + song);
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.sellator.quavador.action.ktv");
            Bundle b = new Bundle();
            b.putString("common", "search");
            b.putString("singerName", singer);
            b.putString("songName", song);
            intent.putExtras(b);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                context.startForegroundService(intent);
            }
            else
            {
                context.startService(intent);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * The index travels as a string under "PlaySongIndex" with common "control" and no "action"
     * extra.
     */
    private boolean sendSelectIndex(Context context, int index)
    {
        try
        {
            MyLog.d(logTag, "select song index:" + index);
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.sellator.quavador.action.ktv");
            Bundle b = new Bundle();
            b.putString("common", "control");
            b.putString("PlaySongIndex", String.valueOf(index));
            intent.putExtras(b);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                context.startForegroundService(intent);
            }
            else
            {
                context.startService(intent);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Always returns true, so mic volume text is consumed even when no direction word is found and
     * nothing is sent.
     */
    private boolean handleMicVolume(Context context, String result)
    {
        if (TextUtils.isEmpty(result))
        {
            return true;
        }

        // Up words are tested first, so text holding both an up and a down word sends UpMic.
        if (result.contains("大") || result.contains("加"))
        {
            sendControlAction(context, "UpMic");
        }
        else if (result.contains("小") || result.contains("减"))
        {
            sendControlAction(context, "DownMic");
        }
        return true;
    }

    /**
     * The rules are order dependent: an earlier, broader rule takes the text before a later one is
     * tried, so a new rule must be placed with that in mind. Returns false for empty text, a null
     * context, or when no search term remains.
     */
    private boolean parseCommand(Context context, String text)
    {
        if (TextUtils.isEmpty(text) || context == null)
        {
            return false;
        }
        // Lowercasing lets "K歌" match the "k歌" checks and makes the English commands
        // case-insensitive.
        String inString = text.toLowerCase();
        // Download or install questions are tested before isKaraokeRequest so they get the install
        // status reply instead of opening the app.
        if ((inString.contains("唱歌") || inString.contains("k歌"))
            && (inString.contains("下载") || inString.contains("安装")))
        {
            speakInstallStatus();
            return true;
        }
        if (KaraokeUtils.isKaraokeRequest(inString))
        {
            openApp();
            return true;
        }

        // The length limit keeps longer sentences that merely mention the home page from opening
        // the app; "回到首页" (4 chars) passes.
        if ((inString.contains("首页") && inString.length() < 6)
            || inString.contains("点歌界面")
            || inString.contains("点歌页面")
            || inString.contains("点歌台"))
        {
            openApp();
            return true;
        }

        // An exit verb together with an app or karaoke word leaves to the home screen rather than
        // sending Return.
        if ((inString.contains("退出") || inString.contains("结束") || inString.contains("关闭"))
            && (inString.contains("应用") || inString.contains("软件") || inString.contains("k歌") || inString.contains("唱歌")))
        {
            MusicUtils.goHome(context);
            return true;
        }

        // Excluding "新歌" lets "新歌排行" fall through to the Latest rule below.
        if ((inString.contains("排行榜") || inString.contains("歌曲排行")) && !inString.contains("新歌"))
        {
            return sendControlAction(context, "Leaderboard");
        }

        if (inString.contains("热门歌曲") || inString.contains("热门榜") || inString.contains("热门歌")
            || inString.contains("最热歌") || inString.contains("常唱歌") || inString.contains("常点歌")
            || inString.contains("常唱榜") || inString.contains("常点榜") || inString.contains("热门点唱")
            || inString.contains("热门点歌") || inString.contains("最热榜"))
        {
            return sendControlAction(context, "Popular");
        }

        if (inString.contains("新歌速递") || inString.contains("新歌榜") || inString.contains("最新发布")
            || inString.contains("最近新歌") || inString.contains("新歌排名") || inString.contains("新歌排行")
            || inString.contains("新歌飙升") || inString.contains("最新歌"))
        {
            return sendControlAction(context, "Latest");
        }

        // English forms are matched exactly or as "skip…song", so a longer sentence merely
        // containing "next" does not skip.
        if (inString.contains("下一首") || inString.contains("切歌") || inString.contains("不要这首歌")
            || inString.contains("换一首") || inString.contains("跳过这首歌") || inString.contains("不唱这首歌")
            || inString.contains("下一曲") || inString.contains("下一个") || inString.equals("skip song")
            || inString.equals("skip") || inString.equals("next") || inString.equals("next song")
            || (inString.startsWith("skip") && inString.contains("song")))
        {
            return sendControlAction(context, "ToNext");
        }

        // Plain "stop" is taken here as Pause, before the Return rule further down is reached.
        if (inString.contains("暂停") || inString.contains("停止播放") || inString.contains("停止k歌")
            || (inString.contains("停止唱") && inString.length() < 6)
            || inString.equals("pause") || inString.equals("stop") || (inString.startsWith("pause") && inString.contains("song")))
        {
            return sendControlAction(context, "Pause");
        }

        // Requests such as "我想唱" are excluded and the text must be under 8 chars, so a replay word
        // inside a longer song request goes on to the search.
        if (((inString.contains("重唱") || inString.contains("重听") || inString.contains("重新播放")
            || inString.contains("重新唱") || inString.contains("重新来") || inString.contains("重来一遍")
            || inString.contains("再唱一") || inString.contains("再来一") || inString.contains("重来一")
            || inString.contains("再听一"))
            && (!inString.contains("我想唱") && !inString.contains("我要唱")) && inString.length() < 8)
            || inString.equals("replay") || (inString.startsWith("replay") && inString.contains("song")))
        {
            return sendControlAction(context, "Replay");
        }

        // "关闭原唱" has 关 and no on word and gives Track; "打开原唱" and a bare "原唱" give OriginTrack.
        if (inString.contains("原唱") || inString.contains("原音") || inString.contains("原声"))
        {
            // Only an explicit "turn off" without any "turn on" word switches to the backing track
            String cmd = (!inString.contains("开") && !inString.contains("启用") && !inString.contains("开启")
                && (inString.contains("关") || inString.contains("消"))) ? "Track" : "OriginTrack";
            return sendControlAction(context, cmd);
        }

        // "off" anywhere in the text chooses Track, for example "turn off original vocals".
        if (inString.contains("original vocals") || inString.contains("original track") || inString.contains("artist vocals"))
        {
            String cmd = inString.contains("off") ? "Track" : "OriginTrack";
            return sendControlAction(context, cmd);
        }

        // Mirror of the vocals rule: "开" gives Track, "关" or "消" alone gives OriginTrack, and no verb
        // defaults to Track.
        if (inString.contains("伴唱") || inString.contains("伴奏") || inString.contains("伴音"))
        {
            String cmd;
            if (inString.contains("开") || inString.contains("启用") || inString.contains("开启"))
            {
                cmd = "Track";
            }
            else if (inString.contains("关") || inString.contains("消"))
            {
                cmd = "OriginTrack";
            }
            else
            {
                cmd = "Track";
            }
            return sendControlAction(context, cmd);
        }

        // Inverse of the English vocals rule: "backing track off" gives OriginTrack, any other
        // match gives Track.
        if (inString.contains("backing vocals") || inString.contains("backing track") || inString.contains("switch to instrumental"))
        {
            String cmd = inString.contains("off") ? "OriginTrack" : "Track";
            return sendControlAction(context, cmd);
        }

        if (inString.contains("升一个音调"))
        {
            return sendControlAction(context, "UpTone");
        }

        if (inString.contains("降一个音调"))
        {
            return sendControlAction(context, "DownTone");
        }

        if (inString.contains("恢复原调"))
        {
            return sendControlAction(context, "OriginTone");
        }

        // Tested before Fullscreen because "退出全屏" also contains "全屏" and would otherwise enlarge
        // the screen.
        if (inString.contains("屏幕缩小") || (inString.contains("全屏") && (inString.contains("退出") || inString.contains("结束") || inString.contains("关闭"))))
        {
            return sendControlAction(context, "ExitFullscreen");
        }

        if (inString.contains("全屏") || inString.contains("屏幕放大"))
        {
            return sendControlAction(context, "Fullscreen");
        }

        // Short texts only; "停止录音" is 4 chars and contains "停止", so it is excluded here to reach
        // the StopRec rule.
        if (((inString.contains("停止") || inString.contains("返回") || inString.contains("结束") || inString.contains("退出"))
            && inString.length() < 6 && !inString.contains("停止录音"))
            || inString.equals("stop") || inString.equals("close") || inString.equals("exit"))
        {
            return sendControlAction(context, "Return");
        }

        if (inString.contains("上一页") || inString.contains("前一页") || inString.contains("前面一页"))
        {
            return sendControlAction(context, "PrePage");
        }

        if (inString.contains("下一页") || inString.contains("后一页") || inString.contains("后面一页"))
        {
            return sendControlAction(context, "NextPage");
        }

        if (inString.contains("开始录音"))
        {
            return sendControlAction(context, "StartRec");
        }

        if (inString.contains("停止录音"))
        {
            return sendControlAction(context, "StopRec");
        }

        if (inString.contains("play back recording") || inString.contains("start recording") || inString.contains("record my performance"))
        {
            return sendControlAction(context, "StartRec");
        }

        if (inString.contains("stop recording"))
        {
            return sendControlAction(context, "StopRec");
        }

        // Needs both a mic word and a volume word; the direction is then chosen in
        // handleMicVolume.
        if ((inString.contains("麦克风")
            && (inString.contains("音量") || inString.contains("声音") || inString.contains("声"))))
        {
            return handleMicVolume(context, inString);
        }

        if (inString.contains("上一首") || inString.contains("上一曲") || inString.contains("上一个"))
        {
            return sendControlAction(context, "ToPrevious");
        }

        // Seeking by a time amount is refused with a spoken "not supported on this page"; seek
        // words without a time unit fall through to the later rules.
        if (inString.contains("快进") || inString.contains("快退") || inString.contains("倒退") || inString.contains("后退")
                || inString.contains("前进") || inString.contains("向前"))
        {
            if ((inString.contains("分") || inString.contains("秒") || inString.contains("小时")))
            {
                WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
                return true;
            }
        }

        // An ordinal with "首" or "个" selects a list entry by number; when no number is found the
        // text falls through to the search.
        if ((inString.contains("第") && inString.contains("首")))
        {
            String number = BaseUtils.getChineseNumberString(inString);
            if (!TextUtils.isEmpty(number))
            {
                int idx = BaseUtils.chineseToNumber(number);
                sendSelectIndex(context, idx);
                return true;
            }
        }
        else if ((inString.contains("第") && inString.contains("个")))
        {
            String number = BaseUtils.getChineseNumberString(inString);
            if (!TextUtils.isEmpty(number))
            {
                int idx = BaseUtils.chineseToNumber(number);
                sendSelectIndex(context, idx);
                return true;
            }
        }
        else
        {
            // Runs only when neither ordinal pattern is present, so text such as "第首播放" skips the
            // play and favorites rules and goes straight to the search.
            if ((inString.contains("播放") && inString.length() < 6) || inString.contains("继续k歌") || (inString.contains("继续唱") && inString.length() < 6))
            {
                return sendControlAction(context, "Play");
            }

            if (inString.equals("play") || inString.equals("resume") || (inString.startsWith("play") && inString.contains("song")))
            {
                return sendControlAction(context, "Play");
            }

            if ((inString.contains("我的收藏")) || (inString.contains("收藏的歌曲")) || (inString.contains("我的歌单"))
                || (inString.contains("我的最爱")) || (inString.contains("收藏列表")) || (inString.contains("收藏歌单")))
            {
                return sendControlAction(context, "MyFavorites");
            }

            if ((inString.contains("收藏这首歌")) || (inString.contains("收藏本首歌")))
            {
                return sendControlAction(context, "AddToFavorites");
            }
        }

        // Whatever is left after the command words are removed becomes the search; an empty
        // remainder means the text is not handled.
        String query = KaraokeUtils.stripCommandWords(inString);
        if (TextUtils.isEmpty(query))
        {
            return false;
        }

        String singer = "";
        String songName;
        try
        {
            // "X的歌" names a singer and no song
            if (query.endsWith("的歌"))
            {
                singer = WordsUtils.deleteEndWords(query, "的歌");
                singer = WordsUtils.deleteStartWords(singer, "唱");
                singer = WordsUtils.deleteStartWords(singer, "听");
                songName = "";
                query = singer;
            }
            else
            {
                songName = query;
            }
        }
        catch(Exception ex)
        {
            // On any exception the whole query becomes the song and singer keeps whatever value it
            // had reached.
            ex.printStackTrace();
            songName = query;
        }

        // Derived from query, which the singer branch has replaced with the singer text.
        String song = WordsUtils.deleteEndWords(query, "的歌");
        if (TextUtils.isEmpty(song))
        {
            return false;
        }

        // With no singer named by "的歌", the longest known singer name found in the song text is
        // used.
        if (TextUtils.isEmpty(singer))
        {
            singer = findSinger(song);
        }

        // Removes the singer and any text before it from the song, first in the form "singer的" and
        // then the bare name.
        if (!TextUtils.isEmpty(singer))
        {
            song = WordsUtils.deleteSpecialWordAndBefore(song, singer + "的");
            song = WordsUtils.deleteSpecialWordAndBefore(song, singer);
        }
        else
        {
            // No singer found, so the song is the full query kept in songName, or empty after the
            // singer branch.
            song = songName;
        }

        return sendSearch(context, singer, song);
    }

    /**
     * Looks up the longest singer name that KaraokeUtils finds in the text, using this handler's
     * context.
     */
    private String findSinger(String text)
    {
        return KaraokeUtils.findLongestSingerName(context, text);
    }
    
    /**
     * Empty or null values are ignored, so an earlier target package stays in place.
     */
    @Override
    public void setTargetPackage(String pkg)
    {
        if (!TextUtils.isEmpty(pkg))
        {
            targetPackage = pkg;
        }
    }
    
    @Override
    public boolean needLaunchFirst()
    {
        return enabled;
    }
    
    @Override
    public void setCustomized(boolean enabled)
    {
        this.enabled = enabled;
    }
    
    /**
     * The text argument is not used; availability depends only on appPackage being installed.
     */
    @Override
    public boolean isAvailable(String text)
    {
        return KaraokeUtils.isPackageInstalled(context, appPackage);
    }
    
    /**
     * Always false: the handler never opens a home page through this method.
     */
    @Override
    public boolean openHomePage(String text)
    {
        return false;
    }
    
    /**
     * Always zero, so no wait is requested before handling.
     */
    @Override
    public long getDelay()
    {
        return 0;
    }
    
    /**
     * targetPackage is seeded only if it is still unset, so a value from setTargetPackage takes precedence
     * over a later source.
     */
    @Override
    public void setSource(String source)
    {
        // Overwritten on every call, including with null or empty values.
        appPackage = source;
        if (TextUtils.isEmpty(targetPackage))
        {
            targetPackage = appPackage;
        }
    }
}
