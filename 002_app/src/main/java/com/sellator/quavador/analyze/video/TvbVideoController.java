/*
 * Maps voice commands to actions on a TV video app, by default the package com.ella.tvbox, which
 * setPackageName can change. handleCommand passes the foreground package and the command to
 * dispatchCommand. While the controller is inactive and another package is in front, any command
 * just launches the app. Playback, seek and episode phrases only show an unsupported-command
 * toast. Other text is cleaned and handed to searchMovie, which uses a fixed search activity for
 * the default package and, for any other package, tries a VideoUtils local-port search and then
 * falls back to a broadcast.
 */
package com.sellator.quavador.analyze.video;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class TvbVideoController extends VideoController {
    private String logTag = "TVBVideo";
    private String packageName = null;
    boolean active = false;
    private Context context;
    long delay = 1000;

    public TvbVideoController(Context context) {
        this.context = context;
        initPackageName();
    }

    private void initPackageName() {
        packageName = "com.ella.tvbox";
    }

    /**
     * A missing package makes getLaunchIntentForPackage return null; the resulting exception is
     * caught and only logged.
     */
    private void launchApp(String pkg, boolean bFullScreen) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.d(logTag, "open video app fail, no video app installed!");
        }
    }

    private boolean dispatchCommand(Context context, String pkg, String cmd) {
        if (TextUtils.isEmpty(cmd) || context == null)
            return false;

        // When the controller is inactive and a different, non-empty package is in front, the
        // command itself is ignored and the app is brought up instead; an empty pkg skips this
        // test.
        if (!active
                && !TextUtils.isEmpty(pkg)
                && !pkg.equals(packageName)) {
            openVideo();
            return true;
        }

        if (VideoUtils.canHandleVideo(this.context, cmd)) {
            openVideo();
            return true;
        }

        // Exact matches only, so text around these phrases reaches the search branch.
        if (cmd.equals("播放")
                || cmd.equals("开始播放")
                || cmd.equals("继续播放")) {
            showPlayUnsupported();
            return true;
        } else if (cmd.equals("暂停")
                || cmd.equals("暂停播放")) {
            showPauseUnsupported();
            return true;
        } else if (cmd.contains("下一集")) {
            showNextEpisodeUnsupported();
            return true;
        } else if (cmd.contains("上一集")) {
            showPreviousEpisodeUnsupported();
            return true;
        } else if (cmd.equals("退出")
                || cmd.equals("退出播放")) {
            showExitUnsupported();
            return true;
        } else if (cmd.equals("重播")
                || cmd.equals("重新播放")) {
            showReplayUnsupported();
            return true;
        } else if ((cmd.contains("快进") || cmd.contains("快退") || cmd.contains("倒退") || cmd.contains("后退")
                || cmd.contains("前进") || cmd.contains("向前"))
                && (cmd.contains("分") || cmd.contains("秒") || cmd.contains("小时"))) {
            // Returns true even when handleSeek declines, as for 后退 or 前进, which handleSeek does
            // not map to a direction.
            handleSeek(cmd);
            return true;
        } else if (cmd.contains("播放第")) {
            showPlayEpisodeUnsupported(BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(cmd)));
            return true;
        } else {
            // Request phrases are removed here, and searchMovie then trims the genre words.
            String key = cmd;
            key = WordsUtils.deleteSpecialWord(key, "我要观看");
            key = WordsUtils.deleteSpecialWord(key, "我想观看");
            key = WordsUtils.deleteSpecialWord(key, "我要看");
            key = WordsUtils.deleteSpecialWord(key, "我想看");
            key = WordsUtils.deleteSpecialWord(key, "我要学");
            key = WordsUtils.deleteSpecialWord(key, "我想学");

            return searchMovie(this.context, key);
        }
    }

    private boolean searchMovie(Context context, String keyword) {
        // Strips the genre words with deleteSpecialWordAndBefore; if that leaves nothing, the
        // uncut keyword is used, so the genre stripping alone cannot blank the search.
        String key = WordsUtils.deleteSpecialWordAndBefore(keyword, "电影");
        key = WordsUtils.deleteSpecialWordAndBefore(key, "电视剧");

        if (TextUtils.isEmpty(key))
            key = keyword;

        // Only the default package has a known search activity; a package set through
        // setPackageName takes the local-port route and then the broadcast.
        if (packageName.equals("com.ella.tvbox")) {
            return openSearchActivity(key);
        }
        if (tryLaunchSearch(key)) {
            return true;
        }
        try {
            Intent intent = new Intent();
            // The broadcast is limited to the target package, and FLAG_INCLUDE_STOPPED_PACKAGES
            // lets it reach the app even if the app is in the stopped state.
            intent.setPackage(packageName);
            intent.setAction("android.content.movie.search.Action");

            Bundle extras = new Bundle();
            extras.putString("title", key);
            intent.putExtras(extras);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            this.context.sendBroadcast(intent);
            // sendBroadcast does not report whether any receiver exists, so true here means only
            // that the broadcast was sent.
            return true;
        } catch (ActivityNotFoundException e) {
            // Do nothing.
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private boolean openSearchActivity(String keyword) {
        try {
            Intent intent = new Intent();
            // The keyword travels as the title extra, the same key the broadcast uses; any failure
            // to start the activity yields false.
            intent.setComponent(new ComponentName(packageName,
                    "com.github.tvbox.osc.ui.activity.FastSearchActivity"));
            Bundle extras = new Bundle();
            extras.putString("title", keyword);
            intent.putExtras(extras);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean tryLaunchSearch(String keyword) {
        // A successful local-port search registers the package in the app list with 1. A failure
        // removes it from that list and from LocalVideoController's pending apps, so both lists
        // drop it together.
        if (VideoUtils.searchOnLocalPorts(context, packageName, keyword)) {
            VideoUtils.addToAppList(context, packageName, 1);
            return true;
        }
        VideoUtils.removeFromAppList(context, packageName);
        LocalVideoController.getInstance(context).removePendingApp(packageName);
        return false;
    }

    @Override
    public long getDelay() {
        // Defaults to 1000 until setDelay changes it.
        return delay;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void openVideo() {
        MyLog.d(logTag, "openVideo");
        launchApp(packageName, false);
    }

    @Override
    public void openVideo(boolean fullscreen) {
        MyLog.d(logTag, "openVideo");
        launchApp(packageName, fullscreen);
    }

    @Override
    public boolean handleCommand(String pkg, String cmd) {
        return dispatchCommand(context, pkg, cmd);
    }

    @Override
    public void setSource(String source) {
    }

    @Override
    public void setDelay(long delay) {
        this.delay = delay;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void setPackageName(String pkg) {
        this.packageName = pkg;
    }

    public void showPauseUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showPlayUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showNextEpisodeUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showPreviousEpisodeUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showExitUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showReplayUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showSeekUnsupported(int direction, int time) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    /**
     * Unlike the test in dispatchCommand, only 快进 (1) and 快退 (2) set a direction here. 分 is
     * checked before 秒, so a command with both units counts as minutes.
     */
    public boolean handleSeek(String command) {
        boolean bHandled = false;
        boolean bMinute = false, bSecond = false;
        if (command.contains("分")) {
            bMinute = true;
        } else if (command.contains("秒")) {
            bSecond = true;
        }
        int direction = 0;
        if (command.contains("快进")) {
            direction = 1;
        } else if (command.contains("快退")) {
            direction = 2;
        }
        // 两 becomes 二 so the numeral can be read: 快进两分钟 gives 2 × 60 = 120 seconds.
        String subContext = WordsUtils.replaceSpecialWord(command, "两", "二");
        int time = 0;
        if ((bMinute || bSecond) && (direction > 0)) {
            bHandled = true;
            time = BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(subContext));
            if (bMinute) {
                time *= 60;
            }
            // Seek time is capped at one hour, so 90 minutes (5400 seconds) becomes 3600.
            if (time > 3600)
                time = 3600;

            if (subContext.contains("到")) {
                showSeekToUnsupported(time);
            } else {
                showSeekUnsupported(direction, time);
            }
        }
        return bHandled;
    }

    public void showSeekToUnsupported(int time) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showPlayEpisodeUnsupported(int episode) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }
}
