/*
 * Maps recognised voice text onto commands for a movie player app, mostly by sending broadcasts to
 * a fixed target package and control action. handleCommand checks the text against a fixed order
 * of phrase groups: app names, then play, pause, episode and page words, exit, history and
 * favourites, replay, seek phrases and episode numbers. Each group calls a small method, and most
 * of these go through sendAction, which sends a single "action" extra. Text that matches no group
 * is treated as a search: request phrases are stripped and a "search_movie" broadcast carries the
 * rest as "keyword". packageName is used only to launch the app and in log lines, while
 * targetPackage and controlAction address every broadcast.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

public class YingnnVideoHandler extends VideoController {
    private Context context;
    private String logTag = "YingnnVideo";

    /**
     * The action string the player must listen for; every broadcast from this class uses it
     * together with targetPackage.
     */
    private String controlAction = "com.movienn.player.control";
    private String packageName = "com.haiyin.ynnmovie";
    /**
     * Broadcasts go to this fixed package, so setPackageName changes launches and logs but not
     * where commands are sent.
     */
    private String targetPackage = "com.haiyin.ynnmovie";

    boolean enabled = true;

    long delay = 1000;

    public YingnnVideoHandler(Context context) {
        this.context = context;
    }

    /**
     * showToast is accepted for the override signature only; a missing launch intent or a failed
     * start is just logged.
     */
    private void launchApp(String packageName, boolean showToast) {
        try {
            if (TextUtils.isEmpty(packageName)) {
                return;
            }
            Intent intent = context.getPackageManager()
                    .getLaunchIntentForPackage(packageName);
            // NEW_TASK lets startActivity work from a non-Activity context, and CLEAR_TOP reuses
            // the player's existing activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception ex) {
            MyLog.d(logTag, "open video app fail, no video app installed!");
        }
    }

    /**
     * Sends one command as the "action" string extra in an explicit broadcast to targetPackage;
     * FLAG_INCLUDE_STOPPED_PACKAGES lets it reach the player even when that app is in the stopped
     * state.
     */
    private void sendAction(String action) {
        MyLog.i(logTag, "open video, package:" + packageName + ",action:" + action);
        Intent intent = new Intent();
        intent.setPackage(targetPackage);
        intent.setAction(controlAction);
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(intent);
    }

    /**
     * The branches are tested in order and the first match wins; equals branches need the whole
     * utterance, while endsWith and contains branches accept leading words, so "播放下一集" is treated
     * as next episode.
     */
    private boolean handleCommand(Context context, String extra, String text) {
        if (TextUtils.isEmpty(text) || context == null) {
            return false;
        }
        // App names come first, so an utterance naming a video app always opens it, even if it
        // also holds a command word.
        if (VideoAppUtils.isVideoAppName(this.context, text)) {
            openVideo();
            return true;
        } else if (text.equals("播放")
                || text.equals("开始播放")
                || text.equals("继续播放")
                || text.equals("全屏播放")) {
            play();
            return true;
        } else if (text.equals("暂停")
                || text.equals("暂停播放")) {
            pause();
            return true;
        } else if (text.endsWith("下一集")
                || text.endsWith("下一个")) {
            onNextEpisode();
            return true;
        } else if (text.endsWith("上一集")
                || text.endsWith("上一个")) {
            onPrevEpisode();
            return true;
        } else if (text.endsWith("下一页")
                || text.endsWith("翻页")) {
            nextPage();
            return true;
        } else if (text.endsWith("上一页")
                || text.endsWith("前一页")) {
            prevPage();
            return true;
        } else if (text.equals("退出")
                || text.equals("返回")
                || text.equals("退出全屏")
                || text.equals("退出播放")) {
            closePage();
            return true;
        } else if (text.equals("打开历史")
                || text.equals("打开历史电影")
                || text.equals("历史记录")
                || text.endsWith("观看记录")) {
            sendAction("open_history");
            return true;
        } else if (text.equals("打开收藏")
                || text.endsWith("收藏记录")
                || text.endsWith("我的收藏")) {
            sendAction("open_fav");
            return true;
        } else if (text.endsWith("全部电影")
                || text.endsWith("全部影视")) {
            sendAction("open_all_movie");
            return true;
        } else if (text.equals("重播")
                || text.equals("重新播放")) {
            replay();
            return true;
        } else if ((text.contains("快进")
                || text.contains("快退")
                || text.contains("倒退")
                || text.contains("后退")
                || text.contains("前进")
                || text.contains("向前"))
                && (text.contains("分")
                || text.contains("秒")
                || text.contains("小时"))) {
            // a seek word together with a time unit
            return handleSeek(text);

        } else if ((text.contains("第") && text.contains("集"))) {
            // An episode phrase with no number that getChineseNumberString can extract falls
            // through to the keyword search below.
            String text2 = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(text2)) {
                int n = BaseUtils.chineseToNumber(text2);
                selectEpisode(n);
                return true;
            }
        } else if ((text.contains("第") && text.contains("个"))) {
            String text2 = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(text2)) {
                int n = BaseUtils.chineseToNumber(text2);
                selectEpisode(n);
                return true;
            }
        }
        // Prefixes are stripped one after another in this order; the English ones include a
        // trailing space, so that space is removed along with the phrase.
        String keywords = VideoAppUtils.stripPrefix(text, "我要观看");
        keywords = VideoAppUtils.stripPrefix(keywords, "我想观看");
        keywords = VideoAppUtils.stripPrefix(keywords, "我要看");
        keywords = VideoAppUtils.stripPrefix(keywords, "我想看");
        keywords = VideoAppUtils.stripPrefix(keywords, "我要学");
        keywords = VideoAppUtils.stripPrefix(keywords, "我想学");
        keywords = VideoAppUtils.stripPrefix(keywords, "i want to watch ");
        keywords = VideoAppUtils.stripPrefix(keywords, "i want to see ");

        try {
            MyLog.i(logTag, "open video, package:" + packageName + "keyword:"
                    + keywords);
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction(controlAction);
            Bundle bundle = new Bundle();
            bundle.putString("action", "search_movie");
            bundle.putString("keyword", keywords);
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES | Intent.FLAG_ACTIVITY_NEW_TASK);
            // Unmatched text is sent as a search, so any non-empty utterance that reaches this
            // point gets a reply, even when it was not meant as a title.
            this.context.sendBroadcast(intent);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            MyLog.e(logTag, MyLog.getStackTraceString(ex));
        }
        return false;
    }

    @Override
    public long getDelay() {
        return 1000;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void openVideo() {
        MyLog.d(logTag, "openVideo");
        launchApp(packageName, true);
    }

    @Override
    public void openVideo(boolean isWithLaunchApp) {
        MyLog.d(logTag, "openVideo");
        launchApp(packageName, isWithLaunchApp);
    }

    @Override
    public boolean handleCommand(String extra, String text) {
        return handleCommand(context, extra, text);
    }

    @Override
    public void setSource(String text) {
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
        this.packageName = packageName;
    }

    public void nextPage() {
        sendAction("next_page");
    }

    public void pause() {
        sendAction("pause");
    }

    public void play() {
        sendAction("start");
    }

    public void onNextEpisode() {
    }

    public void onPrevEpisode() {
    }

    public void prevPage() {
        sendAction("prev_page");
    }

    public void closePage() {
        sendAction("close_page");
    }

    public void replay() {
        sendAction("start");
    }

    /**
     * seekType 2 sends "fast_backward" and any other value sends "fast_forward"; seconds are
     * turned into milliseconds with int math, so 90 becomes 90000, and only values up to 2147483
     * seconds fit.
     */
    public void seekBy(int seekType, int seek) {
        MyLog.i(logTag, "seek offset, package:" + packageName + ", type:"
                + seekType + ", offset:" + seek);
        Intent intent = new Intent();
        intent.setPackage(targetPackage);
        intent.setAction(controlAction);
        Bundle bundle = new Bundle();
        if (seekType == 2) {
            bundle.putString("action", "fast_backward");
        } else {
            bundle.putString("action", "fast_forward");
        }
        bundle.putInt("time_ms", seek * 1000);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(intent);
    }

    /**
     * "退" covers 快退, 倒退 and 后退, so those set seekType 2. For "快退30秒", if parseDurationSeconds
     * gives 30, seekBy(2, 30) sends fast_backward with time_ms 30000.
     */
    public boolean handleSeek(String text) {
        int seekType;
        int offset;

        if (text.contains("退") || text.contains("backward")) {
            seekType = 2;
        } else {
            seekType = 1;
        }
        offset = (int) VideoAppUtils.parseDurationSeconds(text);
        // A zero or negative parse result means no duration was found, and false is returned
        // without sending anything.
        if (offset > 0) {
            // "到" or "ward to" marks an absolute target and goes to seekTo; otherwise the offset
            // is relative and goes to seekBy.
            if (text.contains("到") || text.contains("ward to")) {
                seekTo(offset);
            } else {
                seekBy(seekType, offset);
            }
            return true;
        } else {
            return false;
        }
    }

    public void seekTo(int offset) {
        MyLog.i(logTag, "seekto, package:" + packageName + ", offset:"
                + offset);
    }

    /**
     * Sends "select_item" with the index in "num"; with "第三集", if chineseToNumber returns 3, num
     * is 3.
     */
    public void selectEpisode(int n) {
        MyLog.i(logTag, "open video, package:" + packageName + ", index:"
                + n);
        Intent intent = new Intent();
        intent.setPackage(targetPackage);
        intent.setAction(controlAction);
        Bundle bundle = new Bundle();
        bundle.putString("action", "select_item");
        bundle.putInt("num", n);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(intent);
    }
}
