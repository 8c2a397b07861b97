/*
 * Routes voice commands for a TV box video app through an ordered chain of checks in
 * handleVoiceCommand, where the first match returns. The app is simply launched when nothing is
 * flagged as playing and the command names another package, or when VideoUtils sees a video query.
 * Any command that reaches the end is stripped of filler and passed to searchMovie, which chooses
 * a search route by package. setPackageName and setNeedsLaunch decide which branches run, so they
 * must be set before handleCommand.
 */
package app.video2;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

/**
 * Handles voice commands for com.ella.tvbox, or for whatever package setPackageName supplies.
 * Playback commands only show an "unsupported" toast; searches go through an activity, a local
 * search or a broadcast.
 */
public class TvboxVideoHandler extends VideoController {
    private String logTag = "TVBVideo";
    private String packageName = null;
    private Context context;
    /**
     * Set by setNeedsLaunch and read back by needsLaunch; while it is true, handleVoiceCommand
     * skips its foreign-package shortcut.
     */
    boolean playing = false;
    /**
     * Returned by getDelay; setDelay overwrites this 1000 default.
     */
    long delay = 1000;


    /**
     * Keeps the context for activities, broadcasts and toasts, and starts with com.ella.tvbox as
     * the target package.
     */
    public TvboxVideoHandler(Context context) {
        this.context = context;
        initPackage();
    }

    @Override
    public long getDelay() {
        return delay;
    }

    @Override
    public String getPackageName() {

        return packageName;
    }

    @Override
    public boolean needsLaunch() {
        // This reflects the flag set through setNeedsLaunch.
        return playing;
    }

    private void initPackage() {
        packageName = "com.ella.tvbox";
    }

    @Override
    public void openVideo() {
        MyLog.d(logTag, "openVideo");
        launchApp(packageName, false);
    }

    @Override
    public void openVideoChecked(boolean newTask) {
        MyLog.d(logTag, "openVideo");
        launchApp(packageName, newTask);
    }

    /**
     * getLaunchIntentForPackage returns null for a missing package, so addFlags throws and the
     * failure is only logged, with nothing spoken to the user.
     */
    private void launchApp(String packageName, boolean newTask) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.d(logTag, "open video app fail, no video app installed!");
        }
    }


    @Override
    public boolean handleCommand(String packageName, String command) {
        // Passes the caller's package name through, because handleVoiceCommand compares it with
        // this handler's own package.
        return handleVoiceCommand(context, packageName, command);
    }

    private boolean handleVoiceCommand(final Context context, String packageName, String command) {
        if (TextUtils.isEmpty(command) || (context == null)) {
            return false;
        }

        // With playing false, a command arriving from package x.y instead of com.ella.tvbox brings
        // this app forward and counts as handled. Empty or matching names fall through to the
        // remaining checks.
        if (!playing && !TextUtils.isEmpty(packageName) && !packageName.equals(this.packageName)) {
            openVideo();
            return true;
        }

        if (VideoUtils.isVideoQuery(this.context, command)) {
            openVideo();
            return true;
        }

        if (command.equals("播放") || command.equals("开始播放") || command.equals("继续播放")) {
            showPlayUnsupported();
            return true;
        }

        if (command.equals("暂停") || command.equals("暂停播放")) {
            showPauseUnsupported();
            return true;
        }

        if (command.contains("下一集")) {
            showNextUnsupported();
            return true;
        }

        if (command.contains("上一集")) {
            showPrevUnsupported();
            return true;
        }

        if (command.equals("退出") || command.equals("退出播放")) {
            showExitUnsupported();
            return true;
        }

        if (command.equals("重播") || command.equals("重新播放")) {
            showReplayUnsupported();
            return true;
        }

        // Both a direction word and a time unit are needed before seekRelative is called.
        if ((command.contains("快进") || command.contains("快退") || command.contains("倒退") || command.contains("后退") || command.contains("前进") || command.contains("向前"))
                && (command.contains("分") || command.contains("秒") || command.contains("小时"))) {
            seekRelative(command);
            return true;
        }

        if (command.contains("播放第")) {
            String num = BaseUtils.getChineseNumberString(command);
            int episode = BaseUtils.chineseToNumber(num);
            showEpisodeUnsupported(episode);
            return true;
        }

        // Only filler phrases are removed here; searchMovie trims the 电影 and 电视剧 markers.
        String keyword = command;
        keyword = WordsUtils.deleteSpecialWord(keyword, "我要观看");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我想观看");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我要看");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我想看");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我要学");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我想学");

        return searchMovie(this.context, keyword);
    }

    /**
     * deleteSpecialWordAndBefore drops 电影 or 电视剧 and everything before it. The default package
     * then uses its fast-search activity only, while any other package tries a local search and
     * then a broadcast.
     */
    private boolean searchMovie(final Context context, String keyword) {
        String trimmed = WordsUtils.deleteSpecialWordAndBefore(keyword, "电影");
        trimmed = WordsUtils.deleteSpecialWordAndBefore(trimmed, "电视剧");
        // Keep the original keyword if trimming left nothing
        if (!TextUtils.isEmpty(trimmed)) {
            keyword = trimmed;
        }

        // For the default package a failed activity launch returns false without trying the other
        // routes. packageName must be non-null here, since equals is called on it.
        if (packageName.equals("com.ella.tvbox")) {
            return launchSearchActivity(keyword);
        }

        if (tryLaunchSearch(keyword)) {
            return true;
        }

        // sendBroadcast succeeds whether or not any receiver exists, so this route returns true
        // unless sending throws. FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in a stopped app
        // receive it.
        try {
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction("android.content.movie.search.Action");
            Bundle bundle = new Bundle();
            bundle.putString("title", keyword);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            this.context.sendBroadcast(intent);
            return true;
        } catch (ActivityNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Starts the package's fast-search activity by explicit component, with the keyword in the
     * title extra. Any exception, including a missing activity, yields false.
     */
    private boolean launchSearchActivity(String keyword) {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(packageName, "com.github.tvbox.osc.ui.activity.FastSearchActivity"));
            Bundle bundle = new Bundle();
            bundle.putString("title", keyword);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A successful local search records the package with value 1. A failed one removes the package
     * from VideoUtils' store and from VideoController3's searched-app list before the broadcast
     * fallback runs.
     */
    private boolean tryLaunchSearch(String keyword) {
        if (VideoUtils.tryLocalSearch(context, packageName, keyword)) {
            VideoUtils.putPackageValue(context, packageName, 1);
            return true;
        } else {
            VideoUtils.removePackage(context, packageName);
            VideoController3.getInstance(context).removeSearchedApp(packageName);
            return false;
        }
    }

    @Override
    public void setSource(String url) {
    }

    @Override
    public void setDelay(long ms) {
        delay = ms;
    }

    @Override
    public void setNeedsLaunch(boolean play) {
        playing = play;
    }

    /**
     * Decides which route searchMovie takes. Any name but com.ella.tvbox uses the local search and
     * broadcast, and a null name would make searchMovie throw.
     */
    @Override
    public void setPackageName(String text) {
        packageName = text;
    }

    /**
     * Every show*Unsupported method shows the same not-supported toast, whatever arguments it
     * receives.
     */
    public void showPauseUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showPlayUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showNextUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showPrevUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showExitUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showReplayUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showSeekUnsupported(int type, int seconds) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    /**
     * The unit is 分 (60) ahead of 秒 (1), and direction is recognized only from 快进 (1) or 快退 (2).
     * If either is missing the method returns false. 两 is rewritten to 二 before parsing: if 快退两分钟
     * then parses as 2, it gives 2 × 60 = 120 seconds.
     */
    public boolean seekRelative(String command) {
        int multiplier = 0;
        int type = 0;
        if (command.contains("分")) {
            multiplier = 60;
        } else if (command.contains("秒")) {
            multiplier = 1;
        }

        if (command.contains("快进")) {
            type = 1;
        } else if (command.contains("快退")) {
            type = 2;
        }

        command = WordsUtils.replaceSpecialWord(command, "两", "二");

        if (multiplier > 0 && type > 0) {
            String num = BaseUtils.getChineseNumberString(command);
            int seconds = BaseUtils.chineseToNumber(num) * multiplier;
            // Caps the jump at one hour: a parsed 90 minutes gives 5400 seconds, stored as 3600.
            if (seconds > 3600) {
                seconds = 3600;
            }

            // 到 marks an absolute target, which goes to showSeekToUnsupported instead of the
            // relative form.
            if (command.contains("到")) {
                showSeekToUnsupported(seconds);
            } else {
                showSeekUnsupported(type, seconds);
            }
            return true;
        }
        return false;
    }

    public void showSeekToUnsupported(int seconds) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showEpisodeUnsupported(int episode) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }
}
