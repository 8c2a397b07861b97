/*
 * Adapts voice commands to one TV-box video app. Recognised playback phrases go to methods that
 * here only show a "command not supported" toast; anything else becomes a search that opens the
 * app's search activity with the cleaned title. handleCommand and handleCommandText both end in
 * handleVoiceCommand, which checks for app-opening phrases first, then exact or contained
 * keywords, and treats what is left as a search. The package name set in the constructor, or later
 * by setPackageName, is the shared state that every launch, install check and search uses.
 */
package com.android.video;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.analyze.video.VideoControllerBase;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class EllaVideoControl extends VideoController {
    /**
     * Context given at construction; every toast, activity start and broadcast goes through it.
     */
    private Context context;
    private String logTag = "TVBVideo";
    /**
     * Starts null and is filled by initPackageName in the constructor; setPackageName may replace
     * it, which moves searchVideo off its first branch.
     */
    private String packageName = null;

    public EllaVideoControl(Context context) {
        this.context = context;
        initPackageName();
    }

    private void initPackageName() {
        packageName = "com.ella.tvbox";
    }

    /**
     * Unsupported commands all show the same toast, roughly "Sorry, this command is not supported
     * yet", and report nothing back; handleVoiceCommand still returns true for them.
     */
    public void exitVideo() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    @Override
    public long getDelay() {
        return 3000;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean isAppInstalled() {
        // Checks only the current packageName, so after setPackageName it reports on the new
        // package.
        if (BaseUtils.checkPackageInstalled(context, packageName)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean needsLaunch() {
        return false;
    }

    public void nextEpisode() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void pauseVideo() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    @Override
    public void playNext() {
        // Only logs; next and previous video have no action for this app.
        MyLog.i(logTag, "nextVideo");
    }

    public void playVideo() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    @Override
    public void openVideo() {
        MyLog.d(logTag, "openVideo");
        // Passes true, but launchApp ignores its second argument, so a failed launch only logs.
        launchApp(packageName, true);
    }

    @Override
    public void playPrevious() {
        MyLog.i(logTag, "preVideo");
    }

    public void previousEpisode() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void replayVideo() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    private void launchApp(String packageName, boolean ignored) {
        try {
            // getLaunchIntentForPackage gives null for a package that is absent or has no launcher
            // activity, so addFlags then throws and the catch block handles it like a failed
            // start.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            // NEW_TASK is needed to start an activity from a non-activity Context; CLEAR_TOP
            // clears activities above an existing instance of the target in its task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.d(logTag, "open video app fail, no video app installed!");
        }
    }

    private boolean openSearchActivity(String title) {
        boolean r = true;
        Intent intent;
        Bundle bundle;
        try {
            intent = new Intent();
            // Explicit component inside packageName, so this works only when that package contains
            // the search activity; any failure, such as ActivityNotFoundException, makes the
            // method return false.
            intent.setComponent(new ComponentName(packageName,"com.github.tvbox.osc.ui.activity.FastSearchActivity"));
            bundle = new Bundle();
            // The cleaned search text travels as the "title" extra.
            bundle.putString("title", title);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
        catch (Exception e) {
            r = false;
        }
        return r;
    }

    private boolean searchVideo(Context context, String text) {
        // The text goes through the helper keyed on 电影 (movie) and then 电视剧 (TV series); if the
        // result is empty, the untouched text is searched instead.
        String toSearch = WordsUtils.deleteSpecialWordAndBefore(text, "电影");
        toSearch = WordsUtils.deleteSpecialWordAndBefore(toSearch, "电视剧");
        if (TextUtils.isEmpty(toSearch)) {
            toSearch = text;
        }
        // step1: ella tvbox
        if (packageName.equals("com.ella.tvbox")) {
            return openSearchActivity(toSearch);
        }

        // step2: launch app
        if (launchIfSupported(toSearch)) return true;

        // step3: other tvbox
        boolean ret = false;
        try {
            Intent intent = new Intent();
            Bundle bundle = null;
            intent.setPackage(packageName);
            intent.setAction("android.content.movie.search.Action");
            bundle = new Bundle();
            bundle.putString("title", toSearch);
            intent.putExtras(bundle);
            // Lets the broadcast reach the package even while it is in the stopped state.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            this.context.sendBroadcast(intent);
            // True only means the broadcast was sent, not that any receiver acted on it.
            ret = true;
        } catch (ActivityNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    public void setPackageName(String videoPackage) {
        packageName = videoPackage;
    }

    private boolean launchIfSupported(String query) {
        boolean ret = false;
        // On a hit the package type is saved as 1; on a miss the package is removed from the saved
        // list and unregistered through the base controller singleton.
        if (VideoUtils.searchPackageOnLocalPorts(context, packageName, query)) {
            VideoUtils.savePackageType(context, packageName, 1);
            ret = true;
        } else {
            VideoUtils.removeAppFromList(context, packageName);
            VideoControllerBase.getInstance(context).unregisterAppAuto(packageName);
        }
        return ret;
    }

    public boolean handleSeekCommand(String text) {
        boolean handled = false;
        // Multiplier in seconds: 60 when the text has 分 (minute), 1 for 秒 (second), else 0; 小时
        // (hour) alone leaves 0 and the method returns false.
        int minIndex = text.contains("分") ? 60 : (text.contains("秒") ? 1 : 0);
        // Only 快进 (1) and 快退 (2) set a direction; other seek words that reach this method leave 0,
        // so they are not handled.
        int direction = text.contains("快进") ? 1 : (text.contains("快退") ? 2 : 0);
        // 两 is replaced by 二 before extraction, so the number helper receives 二 for phrases like
        // 快进两分钟.
        text = WordsUtils.replaceSpecialWord(text, "两", "二");
        if (minIndex > 0 && direction > 0) {
            String numString = BaseUtils.getChineseNumberString(text);
            int num = BaseUtils.chineseToNumber(numString);
            // Example: for 快进三分钟 the multiplier is 60 and the direction 1; if the helper returns 3
            // this gives 180 and seekBy(1, 180), while 九十分钟 gives 5400, capped to 3600.
            int secs = num * minIndex;
            // limit to 3600 seconds
            secs = secs > 3600 ? 3600 : secs;
            // 到 (to) selects an absolute seek; without it the seconds are an offset in the chosen
            // direction.
            if (text.contains("到")) {
                // seek to
                seekTo(secs);
            } else {
                // seek by
                seekBy(direction, secs);
            }
            handled = true;
        }
        return handled;
    }

    @Override
    public void launchVideo(boolean brun) {
        MyLog.d(logTag, "openVideo");
        launchApp(packageName, brun);
    }

    private boolean dispatchCommand(Context context, String text) {
        return handleVoiceCommand(context, null, text);
    }

    private boolean handleVoiceCommand(Context context, String packageName, String text) {
        // Empty text or a missing context is rejected with false before any other check.
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        if (context == null) {
            return false;
        }
        // A non-empty packageName that differs from the current one only opens this app and counts
        // as handled; the null passed by dispatchCommand skips this check.
        if (!TextUtils.isEmpty(packageName)) {
            if (!packageName.equals(this.packageName)) {
                // open app ONLY
                openVideo();
                return true;
            }
        }
        // detect open app
        if (VideoUtils.isVideoPackage(this.context, text)) {
            openVideo();
            return true;
        }
        // Playback words use exact equals and episode words use contains, so 播放 alone plays, but
        // 请播放 falls through to search.
        if (text.equals("播放") || text.equals("开始播放") || text.equals("继续播放")) {
            playVideo();
        } else if (text.equals("暂停") || text.equals("暂停播放")) {
            pauseVideo();
        } else if (text.contains("下一集")) {
            nextEpisode();
        } else if (text.contains("上一集")) {
            previousEpisode();
        } else if (text.equals("退出") || text.equals("退出播放")) {
            exitVideo();
        } else if (text.equals("重播") || text.equals("重新播放")) {
            replayVideo();
        } else if ((text.contains("快进") || text.contains("快退") || text.contains("倒退") ||
                text.contains("后退") || text.contains("前进") || text.contains("向前")) &&
                (text.contains("分") || text.contains("秒") || text.contains("小时"))) {
            // The seek result is ignored; the command counts as handled either way.
            handleSeekCommand(text);
        } else if (text.contains("播放第")) {
            // Matches any text containing 播放第, such as 播放第三集; the extracted number is passed on,
            // though playEpisode only shows the toast.
            String strNumber = BaseUtils.getChineseNumberString(text);
            int index = BaseUtils.chineseToNumber(strNumber);
            playEpisode(index);
        } else {
            text = WordsUtils.deleteSpecialWord(text, "我要观看");
            text = WordsUtils.deleteSpecialWord(text, "我想观看");
            text = WordsUtils.deleteSpecialWord(text, "我要看");
            text = WordsUtils.deleteSpecialWord(text, "我想看");
            text = WordsUtils.deleteSpecialWord(text, "我要学");
            text = WordsUtils.deleteSpecialWord(text, "我想学");
            return searchVideo(context, text);
        }
        // Every recognised keyword returns true, even when its action is only the unsupported
        // toast.
        return true;
    }

    public void playEpisode(int index) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    @Override
    public boolean handleCommand(String text) {
        return dispatchCommand(context, text);
    }

    @Override
    public boolean handleCommandText(String packageName, String text) {
        return handleVoiceCommand(context, packageName, text);
    }

    @Override
    public void setServicePackage(String servicePackage) {
    }

    /**
     * Receives direction 1 (forward) or 2 (back) from handleSeekCommand, but only shows the toast.
     */
    public void seekBy(int direction, int sec) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void seekTo(int sec) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }
}
