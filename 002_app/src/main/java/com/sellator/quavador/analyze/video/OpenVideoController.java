/*
 * Turns a recognized voice command into Android intents for one video app. handleCommand tests the
 * text against fixed Chinese phrases in order and hands it to a play, pause, episode, page, seek
 * or index method. Each of these methods, and the keyword search used when nothing matches, sends
 * a service intent with a "common" extra to targetPackage. openVideo instead starts the launcher
 * activity of packageName. setPackageName copies its value into targetPackage until the first
 * non-empty setSource call; after that only setSource changes the target.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

/**
 * Routes voice commands for one video app. Control and search requests go as service intents with
 * action "com.sellator.quavador.action.video" to targetPackage, and any command not recognized
 * becomes a keyword search.
 */
public class OpenVideoController extends VideoController {
    private String tag = "OpenVideo";
    private Context context;
    private String packageName = null;
    /**
     * Every service intent is addressed to this package. It starts null, so an intent built before
     * either setter has run carries no package.
     */
    private String targetPackage = null;
    /**
     * Set by the first non-empty setSource call and never cleared in this class, so from then on
     * setPackageName can no longer move targetPackage.
     */
    private boolean sourceSet = false;

    /**
     * Stored by setActive and returned by isActive; nothing else in this class reads it, and the
     * same holds for delay.
     */
    boolean enabled = true;
    long delay = 1000L;

    public OpenVideoController(Context c) {
        this.context = c;
    }

    /**
     * Starts the package's launcher activity in a new task, and an empty name returns at once. A
     * package with no launch activity makes getLaunchIntentForPackage return null, so addFlags
     * throws and the catch only logs.
     */
    private void launchApp(String packageName, boolean showInfo) {
        try {
            if (TextUtils.isEmpty(packageName)) {
                return;
            }

            Intent intent = this.context.getPackageManager().getLaunchIntentForPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.context.startActivity(intent);
        } catch (Exception e) {
            MyLog.d(tag, "open video app fail, no video app installed!");
            return;
        }
    }

    /**
     * Sends one playback control with the extras common=control and action set to the given name;
     * for example pause() sends action "Pause". The log shows packageName, but the intent goes to
     * targetPackage, and the two differ once setSource has run.
     */
    private void sendControl(String action) {
        MyLog.i(tag, "open video, package:" + packageName + ",action:" + action);

        Intent intent = new Intent();
        intent.setPackage(targetPackage);
        intent.setAction("com.sellator.quavador.action.video");

        Bundle options = new Bundle();
        options.putString("common", "control");
        options.putString("action", action);
        intent.putExtras(options);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // From API 26, startForegroundService is how a service is started under the
        // background-start limits; older releases only have startService.
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Branches are tested from top to bottom and the first match wins, with exact matches coming
     * before endsWith and contains tests. Example: "再看下一集" ends with 下一集, so it calls nextEpisode.
     * "播放第三集" is not exactly 播放 and contains 第 and 集, so it reaches the index branch.
     */
    private boolean handleCommand(Context context, String packageName, String cmd) {
        if (TextUtils.isEmpty(cmd) || (context == null)) {
            return false;
        }

        if (VideoAppUtils.isVideoAppName(this.context, cmd)) {
            openVideo();
            return true;
        } else if (cmd.equals("播放")
                || cmd.equals("开始播放")
                ||cmd.equals("继续播放")
                ||cmd.equals("全屏播放")) {
            play();
            return true;
        } else if (cmd.equals("暂停") || cmd.equals("暂停播放")) {
            pause();
            return true;
        } else if (cmd.endsWith("下一集") || cmd.endsWith("下一个")) {
            nextEpisode();
            return true;
        } else if (cmd.endsWith("上一集") || cmd.endsWith("上一个")) {
            previousEpisode();
            return true;
        } else if (cmd.endsWith("下一页") || cmd.endsWith("翻页")) {
            nextPage();
            return true;
        } else if (cmd.endsWith("上一页") || cmd.endsWith("前一页")) {
            previousPage();
            return true;
        } else if (cmd.equals("退出") || cmd.equals("返回")
                || cmd.equals("退出全屏") || cmd.equals("退出播放")) {
            exitFullscreen();
            return true;
        } else if (cmd.equals("重播") || cmd.equals("重新播放")) {
            replay();
            return true;
        } else if ((cmd.contains("快进") || cmd.contains("快退") ||cmd.contains("倒退") || cmd.contains("后退") || cmd.contains("前进") || cmd.contains("向前"))
                && (cmd.contains("分") || cmd.contains("秒") || cmd.contains("小时"))) {
            return handleSeekCommand(cmd);
        } else if (cmd.contains("第") && cmd.contains("集")) {
            String number = BaseUtils.getChineseNumberString(cmd);
            if (!TextUtils.isEmpty(number)) {
                playIndex(BaseUtils.chineseToNumber(number));
                return true;
            }
        } else if (cmd.contains("第") && cmd.contains("个")) {
            String number = BaseUtils.getChineseNumberString(cmd);
            if (!TextUtils.isEmpty(number)) {
                playIndex(BaseUtils.chineseToNumber(number));
                return true;
            }
        }

        // Any command not returned above becomes a search. The text passes through stripPrefix
        // once for each Chinese and English request phrase, and whatever remains is sent as the
        // keyword.
        cmd = VideoAppUtils.stripPrefix(cmd, "我要观看");
        cmd = VideoAppUtils.stripPrefix(cmd, "我想观看");
        cmd = VideoAppUtils.stripPrefix(cmd, "我要看");
        cmd = VideoAppUtils.stripPrefix(cmd, "我想看");
        cmd = VideoAppUtils.stripPrefix(cmd, "我要学");
        cmd = VideoAppUtils.stripPrefix(cmd, "我想学");
        cmd = VideoAppUtils.stripPrefix(cmd, "i want to watch ");
        cmd = VideoAppUtils.stripPrefix(cmd, "i want to see ");

        // Delivered in the same way as sendControl, but with common=search and a keyword extra. A
        // failure here is caught, logged and reported as false.
        try {
            MyLog.i(tag, "open video, package:" + this.packageName + "keyword:" + cmd);

            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.sellator.quavador.action.video");

            Bundle options = new Bundle();
            options.putString("common", "search");
            options.putString("keyword", cmd);
            intent.putExtras(options);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.e(tag, MyLog.getStackTraceString(e));
            return false;
        }

        return true;
    }

    @Override
    public void setDelay(long delay) {
        this.delay = delay;
    }

    @Override
    public void setActive(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void setPackageName(String packageName) {
        // The target follows this value while no explicit source has been set.
        this.packageName = packageName;
        if (!sourceSet) {
            targetPackage = this.packageName;
        }
    }

    @Override
    public void setSource(String packageName) {
        // An empty argument is ignored, leaving both the current target and sourceSet unchanged.
        if (!TextUtils.isEmpty(packageName)) {
            targetPackage = packageName;
            sourceSet = true;
        }
    }

    @Override
    public long getDelay() {
        return this.delay;
    }

    @Override
    public boolean isActive() {
        return this.enabled;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public void openVideo() {
        MyLog.d(tag, "openVideo");
        launchApp(this.packageName, true);
    }

    @Override
    public void openVideo(boolean showInfo) {
        MyLog.d(tag, "openVideo");
        launchApp(this.packageName, showInfo);
    }

    @Override
    public boolean handleCommand(String packageName, String cmd) {
        return handleCommand(context, packageName, cmd);
    }

    public void nextPage() {
        sendControl("NextPage");
    }

    public void pause() {
        sendControl("Pause");
    }

    public void play() {
        sendControl("Play");
    }

    public void nextEpisode() {
        sendControl("ToNext");
    }

    public void previousEpisode() {
        sendControl("ToPre");
    }

    public void previousPage() {
        sendControl("PrePage");
    }

    public void exitFullscreen() {
        sendControl("ExitFullscreen");
    }

    public void replay() {
        sendControl("Replay");
    }

    /**
     * Type 2 selects the FastBackward extra and any other value selects FastForward. The offset
     * goes as an int extra in a control bundle that has no action extra.
     */
    public void seekOffset(int type, int offset) {
        MyLog.i(tag, "seek offset, package:" + packageName + ", type:" + type + ", offset:" + offset);

        Intent intent = new Intent();
        intent.setPackage(targetPackage);
        intent.setAction("com.sellator.quavador.action.video");

        Bundle options = new Bundle();
        options.putString("common", "control");
        if (type == 2) {
            options.putInt("FastBackward", offset);
        } else {
            options.putInt("FastForward", offset);
        }
        intent.putExtras(options);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * "快退30秒" contains 退 and no 到, so it becomes seekOffset(2, offset). "快进到10分" contains 到 and
     * goes to seekTo whatever its direction. The offset is the parseDurationSeconds result cast to
     * int, and zero or less returns false without sending anything.
     */
    public boolean handleSeekCommand(String command) {
        int type = 1;//1 forward, 2 backward
        if (command.contains("退") || command.contains("backward")) {
            type = 2;
        }
        int offset = (int) VideoAppUtils.parseDurationSeconds(command);
        if (offset > 0) {
            if (command.contains("到") || command.contains("ward to")) {
                seekTo(offset);
            } else {
                seekOffset(type, offset);
            }

            return true;
        }
        return false;
    }

    /**
     * Sends the absolute position as the int extra SeekTo in a control bundle.
     */
    public void seekTo(int offset) {
        MyLog.i(tag, "seekto, package:" + packageName + ", offset:" + offset);

        Intent intent = new Intent();
        intent.setPackage(targetPackage);
        intent.setAction("com.sellator.quavador.action.video");

        Bundle options = new Bundle();
        options.putString("common", "control");
        options.putInt("SeekTo", offset);
        intent.putExtras(options);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * The index is sent as the String extra PlayIndex, unlike the int seek extras; index 3 goes as
     * "3", so the receiver has to parse it.
     */
    public void playIndex(int index) {
        MyLog.i(tag, "open video, package:" + packageName + ", index:" + index);

        Intent intent = new Intent();
        intent.setPackage(targetPackage);
        intent.setAction("com.sellator.quavador.action.video");

        Bundle options = new Bundle();
        options.putString("common", "control");
        options.putString("PlayIndex", String.valueOf(index));
        intent.putExtras(options);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
