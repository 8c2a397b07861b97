/*
 * Drives a video app through an Android service. Control and search requests are packed into
 * Intents with the action com.sellator.quavador.action.video and a Bundle whose "common" key is
 * "control" or "search", then started as a service in servicePackage. Text arrives through
 * handleCommand or handleCommandText, and both pass it to handleVoiceCommand. That method maps
 * fixed phrases to control methods, sends seek phrases to handleSeekText and episode numbers to
 * playIndex, and sends anything else as a search keyword. packageName names the app that launchApp
 * opens. servicePackage is null until a setter runs, and it follows packageName until
 * setServicePackage receives a non-empty value.
 */
package com.android.video;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

public class OpenVideoController extends VideoController {
    /**
     * Log tag shared by every MyLog call in this class.
     */
    private String tag = "OpenVideo";

    /**
     * App opened by launchApp and returned by getPackageName; null until setPackageName runs, and
     * launchApp returns early while it is null or empty.
     */
    private String packageName = null;
    /**
     * Target package of every service Intent sent here; copied from packageName by setPackageName
     * unless setServicePackage has fixed it.
     */
    private String servicePackage = null;
    /**
     * Becomes true once setServicePackage gets a non-empty value and is never reset, so later
     * setPackageName calls stop overwriting servicePackage.
     */
    private boolean servicePackageSet = false;
    private Context context;

    public OpenVideoController(Context context) {
        this.context = context;
    }

    @Override
    public long getDelay() {
        return 1000L;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean isAppInstalled() {
        return BaseUtils.checkPackageInstalled(context, packageName);
    }

    @Override
    public boolean needsLaunch() {
        return true;
    }

    @Override
    public void playNext() {
        // Only logs; stepping between episodes is done by nextEpisode and previousEpisode instead.
        MyLog.i(tag, "nextVideo");
    }

    @Override
    public void openVideo() {
        MyLog.d(tag, "openVideo");
        launchApp(packageName, true);
    }

    @Override
    public void playPrevious() {
        MyLog.i(tag, "preVideo");
    }

    /**
     * The control methods from here to replay differ only in the word that sendControlAction
     * places in the "action" extra.
     */
    public void nextPage() {
        sendControlAction("NextPage");
    }

    public void pause() {
        sendControlAction("Pause");
    }

    public void play() {
        sendControlAction("Play");
    }

    public void nextEpisode() {
        sendControlAction("ToNext");
    }

    public void previousEpisode() {
        sendControlAction("ToPre");
    }

    public void previousPage() {
        sendControlAction("PrePage");
    }

    public void exitFullscreen() {
        sendControlAction("ExitFullscreen");
    }

    public void replay() {
        sendControlAction("Replay");
    }

    /**
     * Opens the launcher activity of appPackage. If the package has no launch intent, the null
     * result makes addFlags throw; the exception is caught and the failure message is logged.
     */
    private void launchApp(String appPackage, boolean fromUser) {
        try {
            if (TextUtils.isEmpty(appPackage)) {
                return;
            }
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(appPackage);
            // NEW_TASK is required to start an activity from a non-Activity Context, and CLEAR_TOP
            // clears activities above an existing instance of the target.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            // Returning here skips the failure log, which is reached only on an empty package or
            // an exception.
            return;
        } catch (Exception ignored) {
        }
        MyLog.d(tag, "open video app fail, no video app installed!");
    }

    /**
     * Builds the shared control Intent with common=control and the command word under "action".
     * The log line shows packageName, while the Intent itself is addressed to servicePackage.
     */
    private void sendControlAction(String action) {
        MyLog.i(tag, "open video, package:" + packageName + ",action:" + action);
        Intent myIntent = new Intent();
        myIntent.setPackage(servicePackage);
        myIntent.setAction("com.sellator.quavador.action.video");//这里因为发向Service所以是设置S
        Bundle bundle = new Bundle();
        bundle.putString("common", "control");
        bundle.putString("action", action);
        myIntent.putExtras(bundle);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // From API 26 the platform restricts background service starts, so startForegroundService
        // is used; the started service must then call startForeground within the allowed time.
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(myIntent);
        } else {
            context.startService(myIntent);
        }
    }

    /**
     * Sends the index as a string under "PlayIndex" with common=control and no "action" key;
     * handleVoiceCommand supplies the number from a 第…集 or 第…个 phrase.
     */
    public void playIndex(int index) {
        MyLog.i(tag, "open video, package:" + packageName + ", index:" + index);
        Intent myIntent = new Intent();
        myIntent.setPackage(servicePackage);
        myIntent.setAction("com.sellator.quavador.action.video");//这里因为发向Service所以是设置S
        Bundle bundle = new Bundle();
        bundle.putString("common", "control");
        bundle.putString("PlayIndex", String.valueOf(index));
        myIntent.putExtras(bundle);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(myIntent);
        } else {
            context.startService(myIntent);
        }
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
        // servicePackage follows packageName while setServicePackage has not set it.
        if (!servicePackageSet) {
            this.servicePackage = this.packageName;
        }
    }

    /**
     * Direction comes first: text containing 退 or "backward" gives action 2, anything else gives
     * 1. For 快退30秒, if parseDurationSeconds returns 30, the text has no 到, so seekBy(2, 30) puts
     * FastBackward=30. A result of zero or less sends nothing and returns false.
     */
    public boolean handleSeekText(String str) {
        int action;
        if (str.contains("退") || str.contains("backward")) {
            action = 2;
        } else {
            action = 1;
        }
        int sec = (int) VideoUtils.parseDurationSeconds(str);
        if (sec > 0) {
            // 到 or "ward to" (matching both "forward to" and "backward to") selects an absolute
            // jump through seekTo instead of a relative move.
            if (str.contains("到") || str.contains("ward to")) {
                seekTo(sec);
            } else {
                seekBy(action, sec);
            }
            return true;
        }
        return false;
    }

    @Override
    public void launchVideo(boolean fromUser) {
        MyLog.d(tag,"openVideo");
        launchApp(packageName, fromUser);
    }

    /**
     * Checks run in a fixed order: app match, exact phrases, phrase endings, seek, then episode
     * numbers. A keyword that matches none of them goes on to a search request. An episode phrase
     * whose number string comes back empty also goes on to search.
     */
    private boolean handleVoiceCommand(Context activity, String pkgName, String keyword) {
        // Null or empty keywords and a null activity return false before any Intent is sent.
        if (TextUtils.isEmpty(keyword) || activity == null) {
            return false;
        }

        // When VideoUtils.isVideoPackage accepts the keyword, the app is launched instead of being
        // searched.
        if (VideoUtils.isVideoPackage(context, keyword)) {
            openVideo();
            return true;
        }

        // These phrases must equal the whole keyword. The episode and page phrases below only need
        // to end it, so a longer sentence ending in 下一集 still steps forward.
        if (keyword.equals("播放") || keyword.equals("开始播放") || keyword.equals("继续播放")
                || keyword.equals("全屏播放")) {
            play();
            return true;
        } else if (keyword.equals("暂停") || keyword.equals("暂停播放")) {
            pause();
            return true;
        } else if (keyword.endsWith("下一集")
                || keyword.endsWith("下一个")) {
            nextEpisode();
            return true;
        } else if (keyword.endsWith("上一集")
                || keyword.endsWith("上一个")) {
            previousEpisode();
            return true;
        } else if (keyword.endsWith("下一页")
                || keyword.endsWith("翻页")) {
            nextPage();
            return true;
        } else if (keyword.endsWith("上一页")
                || keyword.endsWith("前一页")) {
            previousPage();
            return true;
        } else if (keyword.equals("退出") || keyword.equals("返回")
                || keyword.equals("退出全屏") || keyword.equals("退出播放")) {
            exitFullscreen();
            return true;
        } else if (keyword.equals("重播") || keyword.equals("重新播放")) {
            replay();
            return true;
        } else if ((keyword.contains("快进") || keyword.contains("快退") || keyword.contains("倒退") || keyword.contains("后退")
                || keyword.contains("前进") || keyword.contains("向前"))
                && (keyword.contains("分") || keyword.contains("秒") || keyword.contains("小时"))) {
            return handleSeekText(keyword);
        } else if (keyword.contains("第") && keyword.contains("集")) {
            String digitStr = BaseUtils.getChineseNumberString(keyword);
            if (!TextUtils.isEmpty(digitStr)) {
                int number = BaseUtils.chineseToNumber(digitStr);
                playIndex(number);
                return true;
            }
        }  else if (keyword.contains("第") && keyword.contains("个")) {
            String digitStr = BaseUtils.getChineseNumberString(keyword);
            if (!TextUtils.isEmpty(digitStr)) {
                int number = BaseUtils.chineseToNumber(digitStr);
                playIndex(number);
                return true;
            }
        }

        // The request prefixes are removed in sequence, each call working on the previous result,
        // and the remainder becomes the search keyword.
        keyword = VideoUtils.removePrefix(keyword, "我要观看");
        keyword = VideoUtils.removePrefix(keyword, "我想观看");
        keyword = VideoUtils.removePrefix(keyword, "我要看");
        keyword = VideoUtils.removePrefix(keyword, "我想看");
        keyword = VideoUtils.removePrefix(keyword, "我要学");
        keyword = VideoUtils.removePrefix(keyword, "我想学");
        keyword = VideoUtils.removePrefix(keyword, "i want to watch ");
        keyword = VideoUtils.removePrefix(keyword, "i want to see ");

        // Unlike the control methods, the search Intent is started on the activity argument, and
        // any exception is caught and logged, and gives a false result.
        try {
            MyLog.i(tag, "open video, package:" + packageName + "keyword:" + keyword);
            Intent myIntent = new Intent();
            myIntent.setPackage(servicePackage);
            myIntent.setAction("com.sellator.quavador.action.video");//这里因为发向Service所以是设置S
            Bundle bundle = new Bundle();
            bundle.putString("common", "search");
            bundle.putString("keyword", keyword);
            myIntent.putExtras(bundle);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (Build.VERSION.SDK_INT >= 26) {
                activity.startForegroundService(myIntent);
            } else {
                activity.startService(myIntent);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.e(tag,  MyLog.getStackTraceString(e));
        }

        return false;
    }

    @Override
    public boolean handleCommand(String keyword) {
        // Passes a null pkgName; handleVoiceCommand does not read that argument.
        return handleVoiceCommand(context, null, keyword);
    }

    /**
     * Null or empty values are ignored, so servicePackage keeps following packageName.
     */
    @Override
    public void setServicePackage(String servicePackage) {
        if (!TextUtils.isEmpty(servicePackage)) {
            this.servicePackage = servicePackage;
            servicePackageSet = true;
        }
    }

    @Override
    public boolean handleCommandText(String controllerName, String query) {
        return handleVoiceCommand(context, controllerName, query);
    }

    /**
     * Action 2 stores sec under FastBackward; any other value, including the 1 produced by
     * handleSeekText, stores it under FastForward.
     */
    public void seekBy(int action, int sec) {
        MyLog.i(tag, "seek offset, package:" + packageName + ", type:" + action + ", offset:" + sec);
        Intent myIntent = new Intent();
        myIntent.setPackage(servicePackage);
        myIntent.setAction("com.sellator.quavador.action.video");//这里因为发向Service所以是设置S
        Bundle bundle = new Bundle();
        bundle.putString("common", "control");
        if (action == 2) {
            bundle.putInt("FastBackward", sec);
        } else {
            bundle.putInt("FastForward", sec);
        }
        myIntent.putExtras(bundle);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(myIntent);
        } else {
            context.startService(myIntent);
        }
    }

    /**
     * Stores sec as an int under SeekTo; handleSeekText calls this for phrases containing 到 or
     * "ward to".
     */
    public void seekTo(int sec) {
        MyLog.i(tag, "seekto, package:" + packageName + ", offset:" + sec);
        Intent myIntent = new Intent();
        myIntent.setPackage(servicePackage);
        myIntent.setAction("com.sellator.quavador.action.video");//这里因为发向Service所以是设置S
        Bundle bundle = new Bundle();
        bundle.putString("common", "control");
        bundle.putInt("SeekTo", sec);
        myIntent.putExtras(bundle);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(myIntent);
        } else {
            context.startService(myIntent);
        }
    }
}
