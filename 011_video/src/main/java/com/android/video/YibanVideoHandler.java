/*
 * Maps recognized voice text to actions on one video app package, set in the constructor and
 * replaceable through setPackageName. processCommand tests the text against ordered rules: opening
 * the app, opening a category page by id, fixed playback phrases, seeking, episode selection, and
 * finally a search by actor or title. Playback control uses broadcasts on the action
 * tv.ysten.play_control_req, limited to packageName and reaching stopped packages, whose type and
 * sub_type integers select the operation. Pages are opened by starting MainActivity with actionUrl
 * and actionType extras, and artist names come from a one-name-per-line file in the cache
 * directory.
 */
package com.android.video;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class YibanVideoHandler extends VideoController {
    private String logTag = "YibanVideo";

    private Context context;

    private String packageName = null;

    /**
     * Read by needsLaunch and starts as true; only setNeedsLaunch changes it.
     */
    boolean enabled = true;

    long delay = 1000;

    /**
     * findKeyword returns the first entry, in this order, that the text contains. So text with
     * both 电影 and 动画 selects 电影.
     */
    String[] keywords = {"电影", "电视剧", "纪录片", "综艺", "短视频", "短剧", "少儿", "儿童", "动漫", "动画", "生活", "电竞", "游戏"};

    /**
     * Maps each keyword to a category id for openEpgCategory. Synonyms share an id (少儿 and 儿童, 动漫
     * and 动画, 电竞 and 游戏, 短剧 and 短视频), and every entry of keywords has a key here.
     */
    private static final HashMap epgIds = new HashMap() {
        {
            put("电影", "4220365");
            put("电视剧", "4220366");
            put("综艺", "4220368");
            put("纪录片", "4220367");
            put("少儿", "4220370");
            put("儿童", "4220370");
            put("动漫", "4220344");
            put("动画", "4220344");
            put("生活", "4220373");
            put("电竞", "4220388");
            put("游戏", "4220388");
            put("短剧", "4220398");
            put("短视频", "4220398");
        }
    };

    public YibanVideoHandler(Context context) {
        this.context = context;
        initPackageName();
    }

    private void initPackageName() {
        packageName = "tv.ysten.xinba.yiban";
    }

    @Override
    public void setDelay(long delay) {
        this.delay = delay;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public void setPackageName(String pkgName) {
        packageName = pkgName;
    }

    @Override
    public boolean needsLaunch() {
        return enabled;
    }

    @Override
    public void playNext() {
        MyLog.i(logTag, "nextVideo");
    }

    @Override
    public void openVideo() {
        MyLog.d(logTag, "openVideo");
        openApp(packageName, true);
    }

    @Override
    public void playPrevious() {
        MyLog.i(logTag, "preVideo");
    }

    /**
     * Each playback method sends one type and sub_type pair through sendStartControl. Type 1 with
     * sub_type 1 is start, 2 pause, 3 replay and 4 exit; type 5 with sub_type 1 is previous
     * episode and 2 next episode.
     */
    public void pausePlayback() {
        sendStartControl(1, 2);
    }

    public void startPlayback() {
        sendStartControl(1, 1);
    }

    public void nextEpisode() {
        sendStartControl(5, 2);
    }

    public void previousEpisode() {
        sendStartControl(5, 1);
    }

    public void exitPlayback() {
        sendStartControl(1, 4);
    }

    public void replayVideo() {
        sendStartControl(1, 3);
    }

    private String findKeyword(String text) {
        // A linear scan in array order that returns null when no keyword is contained; text must
        // not be null.
        for (String k : keywords) {
            if (text.contains(k)) {
                return k;
            }
        }

        return null;
    }

    private boolean openEpgCategory(String keyword) {
        try {
            String epgId = null;
            // Keys come from findKeyword, so an id is always found there. Any other keyword leaves
            // epgId null, and the activity still starts without a category id.
            if (epgIds.containsKey(keyword)) {
                epgId = (String) epgIds.get(keyword);
            }
            MyLog.d(logTag, "epgid," + epgId);

            Intent intent = new Intent();
            // MainActivity of packageName is started directly with actionType cate. A missing
            // activity or a failed start returns false, which makes processCommand open the app
            // instead.
            ComponentName componentName = new ComponentName(packageName, "tv.ysten.xinba.ui.main.MainActivity");
            intent.putExtra("actionUrl", epgId);
            intent.putExtra("actionType", "cate");
            intent.setComponent(componentName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public long getDelay() {
        return delay;
    }

    @Override
    public void setServicePackage(String servicePackage) {
    }

    @Override
    public boolean isAppInstalled() {
        if (VideoUtils.isPackageInstalled(context, packageName)) {
            return true;
        }

        return false;
    }

    public boolean handleSeekCommand(String text) {
        // Direction stays 1 unless the text contains 退 or backward, which sets it to 2.
        int direction = 1;
        if (text.contains("退") || text.contains("backward")) {
            direction = 2;
        }

        // Zero or a negative parse result means no usable duration, and false is returned.
        // Example: 快退30秒, if parsed as 30, contains 退 and no 到, so sendPlayControl(2, 30)
        // broadcasts type 2, sub_type 2, offset 30.
        int duration = (int) VideoUtils.parseDurationSeconds(text);
        if (duration > 0) {
            // 到 or ward to marks an absolute position, sent through seekTo. Otherwise the duration
            // is a relative step in the chosen direction.
            if (text.contains("到") || text.contains("ward to")) {
                seekTo(duration);
            } else {
                sendPlayControl(direction, duration);
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean handleCommand(String text) {
        // handleCommand and handleCommandText both end in processCommand, using the context field.
        return processCommand(context, text);
    }

    @Override
    public void setNeedsLaunch(boolean needsLaunch) {
        enabled = needsLaunch;
    }

    public void playEpisode(int episode) {
        // Selects an episode with type 5 and sub_type 3, passing the number as the index extra.
        sendPlayControlWithIndex(5, 3, episode);
    }

    private String findArtistName(String command) {
        String artistWord = "";
        String artistName = "artistname";

        String fullFilePath = context.getCacheDir().getAbsolutePath() + File.separator + artistName;

        // Reads the artistname file as UTF-8 lines and keeps the longest non-empty line contained
        // in command; on a tie in length the earlier line stays. Example: lines AB and ABC with
        // the command ABC的电影 give ABC. A missing or unreadable file gives the empty string.
        try {
            List<String> lines = FileUtils.readLines(new File(fullFilePath), "UTF-8");
            int matchLength = 0;
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);

                if (!TextUtils.isEmpty(line)) {
                    if (command.contains(line)) {
                        int length = line.length();
                        if (length > matchLength) {
                            matchLength = length;
                            artistWord = line;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        return artistWord;
    }

    @Override
    public boolean handleCommandText(String text, String hint) {
        // Only hint is processed; text is not used here.
        return processCommand(context, hint);
    }

    public void sendPlayControl(int action, int step) {
        // Relative seek: type 2, with action as the sub_type and step as the offset.
        sendPlayControlWithOffset(2, action, step);
    }

    private boolean sendSearchBroadcast(String actor, String title) {
        try {
            MyLog.d(logTag, "search," + actor + ",title " + title);
            // Search broadcast to packageName with actor and title extras; true means only that
            // sending did not throw.
            Intent intent = new Intent();
            intent.setAction("android.content.movie.search.Action");
            intent.setPackage(packageName);

            intent.putExtra("actor", actor);
            intent.putExtra("title", title);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);

            return true;
        } catch (Exception e) {
        }

        return false;
    }

    @Override
    public void launchVideo(boolean promptInstall) {
        MyLog.d(logTag, "openVideo");
        openApp(packageName, promptInstall);
    }

    private void openApp(String pkg, boolean isPromptInstall) {
        try {
            // A package with no launch intent gives null here, and the exception from addFlags
            // leads to the spoken not-found message.
            Intent intent = this.context.getPackageManager().getLaunchIntentForPackage(pkg);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();

            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到视频软件");
            MyLog.d(this.logTag, "open video app fail, no video app installed!");
        }
    }

    private boolean sendPlayControlWithIndex(int action, int subAction, int extra) {
        try {
            Intent intent = new Intent();
            intent.setPackage(packageName);

            intent.setAction("tv.ysten.play_control_req");
            intent.putExtra("type", action);
            intent.putExtra("sub_type", subAction);
            intent.putExtra("index", extra);
            intent.putExtra("from", "101100");
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);

            return true;
        } catch (Exception e) {
        }

        return false;
    }

    private boolean processCommand(Context context, String inputText) {
        // Empty text or a null context is not handled. Other paths return true, except a failed
        // search broadcast or a failed page launch.
        if (TextUtils.isEmpty(inputText) || null == context) {
            return false;
        }

        // Text ending with the app-name string only opens the app.
        if (inputText.endsWith("怡伴影视")) {
            openVideo();
            return true;
        }

        String keyword = findKeyword(inputText);
        // A category word removes the request verbs, and the stripped text is kept for all later
        // rules even when the category page is not used. Example: 我想看电影 becomes 电影, length 2 (at
        // most 4), so the 电影 category id is opened, or the app if that fails.
        if (!TextUtils.isEmpty(keyword)) {
            inputText = WordsUtils.deleteSpecialWord(inputText, "我要看");
            inputText = WordsUtils.deleteSpecialWord(inputText, "我想看");
            inputText = WordsUtils.deleteSpecialWord(inputText, "我要观看");
            inputText = WordsUtils.deleteSpecialWord(inputText, "我想观看");
            inputText = WordsUtils.deleteSpecialWord(inputText, "打开");

            if (inputText.length() <= 4) {
                if (!openEpgCategory(keyword)) {
                    openVideo();
                }
                return true;
            }
        }

        // Text that VideoUtils treats as a command for this app only opens it.
        if(VideoUtils.isVideoAppCommand(this.context, inputText, this.packageName)){
            openVideo();
            return true;
        }

        // These phrases must match exactly, so 暂停 with extra words is not caught here and goes on
        // towards the search.
        if (inputText.equals("播放") || inputText.equals("开始播放") || inputText.equals("继续播放")) {
            startPlayback();
            return true;
        }

        if (inputText.equals("暂停") || inputText.equals("暂停播放")) {
            pausePlayback();
            return true;
        }

        // Episode steps match anywhere in the text, unlike the exact phrases around them.
        if (inputText.contains("下一集")) {
            nextEpisode();
            return true;
        }

        if (inputText.contains("上一集")) {
            previousEpisode();
            return true;
        }

        if (inputText.equals("退出") || inputText.equals("退出播放")) {
            exitPlayback();
            return true;
        }

        if (inputText.equals("重播") || inputText.equals("重新播放")) {
            replayVideo();
            return true;
        }

        // Requires both a seek word and a time unit; true is returned even when handleSeekCommand
        // finds no positive duration.
        if ((inputText.contains("快进") || inputText.contains("快退") || inputText.contains("倒退") || inputText.contains("后退") || inputText.contains("前进") || inputText.contains("向前")) && (inputText.contains("分") || inputText.contains("秒") || inputText.contains("小时"))) {
            handleSeekCommand(inputText);
            return true;
        }

        if (inputText.contains("播放第")) {
            // The numeral picked out by getChineseNumberString is converted with chineseToNumber
            // and sent as the episode index.
            String numberText = BaseUtils.getChineseNumberString(inputText);
            int n = BaseUtils.chineseToNumber(numberText);
            playEpisode(n);
            return true;
        }

        // The remaining text is reduced to a title before the artist lookup.
        String keywordsText = VideoUtils.extractVideoName(inputText);
        MyLog.d(logTag, "keyword," + keywordsText);

        String artistName = "";
        String actorName = "";
        if (TextUtils.isEmpty(artistName)) {
            artistName = findArtistName(keywordsText);
        }
        // An artist counts only when the title text starts with that name. The name becomes
        // actorName and is cut from the title, trying the directed form first, then 演的, then 的,
        // then the bare name.
        if (!TextUtils.isEmpty(artistName) && keywordsText.startsWith(artistName)) {
            if (keywordsText.contains("导演的")) {
                actorName = artistName;
                keywordsText = WordsUtils.deleteSpecialWordAndBefore(keywordsText, artistName + "导演的");
            } else {
                actorName = artistName;
                keywordsText = WordsUtils.deleteSpecialWordAndBefore(keywordsText, artistName + "演的");
                keywordsText = WordsUtils.deleteSpecialWordAndBefore(keywordsText, artistName + "的");
                keywordsText = WordsUtils.deleteSpecialWordAndBefore(keywordsText, artistName);
            }
        }
        // Only packageName version 4059 or later gets the actor search broadcast, and only when an
        // actor was found; otherwise the title goes into the search page URL below.
        if (BaseUtils.getPackageVersionCode(this.context, this.packageName) >= 4059) {
            if (!TextUtils.isEmpty(actorName)) {
                return sendSearchBroadcast(actorName, keywordsText);
            }
        }

        try {
            Intent intent = new Intent();
            ComponentName componentName = new ComponentName(packageName, "tv.ysten.xinba.ui.main.MainActivity");
            // The title is appended to the psName query unchanged, and the page opens through
            // MainActivity with actionType custom.
            intent.putExtra("actionUrl", "http://sns.center.bcs.ottcn.com/sosuo/index.html?psName=" + keywordsText);
            intent.putExtra("actionType", "custom");
            intent.setComponent(componentName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A missing app or activity, or any other start failure, reports the command as not
        // handled.
        return false;
    }

    private boolean sendPlayControlWithSeekTime(int time) {
        try {
            Intent intent = new Intent();
            intent.setPackage(packageName);

            intent.setAction("tv.ysten.play_control_req");
            // Absolute seek: type 3, with the target in the time extra, in the units
            // handleSeekCommand parsed.
            intent.putExtra("type", 3);
            intent.putExtra("time", time);
            intent.putExtra("from", "101100");
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            this.context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
        }

        return false;
    }

    public void seekTo(int time) {
        sendPlayControlWithSeekTime(time);
    }

    private boolean sendStartControl(int action, int subAction) {
        try {
            Intent intent = new Intent();
            intent.setPackage(packageName);

            intent.setAction("tv.ysten.play_control_req");
            intent.putExtra("type", action);
            intent.putExtra("sub_type", subAction);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            this.context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    private boolean sendPlayControlWithOffset(int action, int subAction, int offset) {
        try {
            Intent intent = new Intent();
            intent.setPackage(packageName);

            intent.setAction("tv.ysten.play_control_req");
            intent.putExtra("type", action);
            intent.putExtra("sub_type", subAction);
            // Carries the step passed to sendPlayControl; handleSeekCommand supplies parsed
            // seconds.
            intent.putExtra("offset", offset);
            intent.putExtra("from", "101100");
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            this.context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

}
