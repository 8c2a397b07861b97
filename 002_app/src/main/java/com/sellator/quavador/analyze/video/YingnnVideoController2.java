/*
 * Controls one movie app by voice, mostly through broadcasts rather than activity starts.
 * handleCommand hands the phrase to handleVoice, which tries, in order, a video-launch request,
 * then fixed playback, paging, history, favourites and all-movie phrases. After those come seeking
 * and episode selection, and last a keyword search. Each control reaches the app as a broadcast to
 * targetPackage with action actionName and an "action" string extra, plus "time_ms", "num" or
 * "keyword" where needed. Launching uses packageName, which setPackageName can change, while
 * broadcasts always go to the fixed targetPackage.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

public class YingnnVideoController2 extends VideoController {
    private Context context;
    private String logTag = "YingnnVideo";
    private String actionName = "com.movienn.player.control";
    private String packageName = "com.haiyin.ynnmovie";
    private String targetPackage = "com.haiyin.ynnmovie";
    boolean autoPlay = true;
    long delay = 1L * 1000;

    public YingnnVideoController2(Context context) {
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
    public boolean isActive() {
        return true;
    }

    @Override
    public void openVideo() {
        MyLog.d(logTag, "openVideo");
        launchApp(packageName, true);
    }

    @Override
    public void openVideo(boolean autoplay) {
        MyLog.d(logTag, "openVideo");
        launchApp(packageName, autoplay);
    }

    @Override
    public boolean handleCommand(String pkg, String command) {
        return handleVoice(this.context, pkg, command);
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
        this.autoPlay = active;
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Returns quietly for an empty package name. When the package has no launcher entry,
     * getLaunchIntentForPackage returns null, and the exception that follows is only logged.
     */
    private void launchApp(String packageName, boolean autoplay) {
        try {
            if (TextUtils.isEmpty(packageName)) {
                return;
            }
            Intent launchIntentForPackage = this.context.getPackageManager().getLaunchIntentForPackage(packageName);
            launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.context.startActivity(launchIntentForPackage);
        } catch (Exception e) {
            MyLog.d(logTag, "open video app fail, no video app installed!");
        }
    }

    public void nextPage() {
        sendAction("next_page");
    }

    public void pausePlayback() {
        sendAction("pause");
    }

    public void startPlayback() {
        sendAction("start");
    }

    public void nextEpisode() {
    }

    public void previousEpisode() {
    }

    public void previousPage() {
        sendAction("prev_page");
    }

    public void closePage() {
        sendAction("close_page");
    }

    /**
     * Sends the same "start" action as startPlayback; the replay phrases reach the app this way.
     */
    public void resumePlayback() {
        sendAction("start");
    }

    /**
     * Builds the broadcast shared by the simple commands: an explicit target package, the control
     * action, and a Bundle whose "action" entry names the command, such as "next_page".
     */
    private void sendAction(String action) {
        MyLog.i(logTag, "open video, package:" + packageName + ",action:" + action);
        Intent intent = new Intent();
        intent.setPackage(targetPackage);
        intent.setAction(actionName);
        Bundle data = new Bundle();
        data.putString("action", action);
        intent.putExtras(data);
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the target even when that app is
        // in the stopped state.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        this.context.sendBroadcast(intent);
    }

    /**
     * Type 2 sends "fast_backward" and any other type sends "fast_forward". The offset is given in
     * seconds and sent in milliseconds, so 30 becomes a "time_ms" of 30000.
     */
    public void seekBy(int type, int offset) {
        MyLog.i(logTag, "seek offset, package:" + packageName + ", type:" + type + ", offset:" + offset);
        Intent intent = new Intent();
        intent.setPackage(targetPackage);
        intent.setAction(actionName);
        Bundle data = new Bundle();
        if (type == 2) {
            data.putString("action", "fast_backward");
        } else {
            data.putString("action", "fast_forward");
        }
        data.putInt("time_ms", offset * 1000);
        intent.putExtras(data);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        this.context.sendBroadcast(intent);
    }

    /**
     * type is 2 when the phrase contains "退" or "backward" and 1 otherwise. A phrase with "到" or
     * "ward to" goes to seekTo as an absolute time instead of a relative seek. Returns false when
     * the duration parses to zero or less, and handleVoice passes that false back.
     */
    public boolean handleSeek(String word) {
        int type = word.contains("退") || word.contains("backward") ? 2 : 1;
        int duration = (int) VideoUtils.parseDurationSeconds(word);
        if (duration > 0) {
            if (word.contains("到") || word.contains("ward to")) {
                seekTo(duration);
            } else {
                seekBy(type, duration);
            }
            return true;
        }
        return false;
    }

    public void seekTo(int seconds) {
        MyLog.i(logTag, "seekto, package:" + packageName + ", offset:" + seconds);
    }

    /**
     * Sends "select_item" with the parsed number as the "num" int extra.
     */
    public void selectEpisode(int index) {
        MyLog.i(logTag, "open video, package:" + packageName + ", index:" + index);
        Intent intent = new Intent();
        intent.setPackage(targetPackage);
        intent.setAction(actionName);
        Bundle data = new Bundle();
        data.putString("action", "select_item");
        data.putInt("num", index);
        intent.putExtras(data);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        this.context.sendBroadcast(intent);
    }

    /**
     * Returns false for an empty phrase or a null context, for a seek whose duration fails to
     * parse, and when building or sending the search broadcast throws. Every other matched command
     * returns true.
     */
    private boolean handleVoice(Context context, String source, String word) {
        if (!TextUtils.isEmpty(word) && context != null) {
            // The launch test runs first, so a phrase VideoUtils accepts opens the app even if it
            // would also match a control phrase below.
            if (VideoUtils.canHandleVideo(this.context, word)) {
                openVideo();
                return true;
            } else if (word.equals("播放") || word.equals("开始播放") || word.equals("继续播放") || word.equals("全屏播放")) {
                startPlayback();
                return true;
            } else if (word.equals("暂停") || word.equals("暂停播放")) {
                pausePlayback();
                return true;
            } else if (word.endsWith("下一集") || word.endsWith("下一个")) {
                nextEpisode();
                return true;
            } else if (word.endsWith("上一集") || word.endsWith("上一个")) {
                previousEpisode();
                return true;
            } else if (word.endsWith("下一页") || word.endsWith("翻页")) {
                nextPage();
                return true;
            } else if (word.endsWith("上一页") || word.endsWith("前一页")) {
                previousPage();
                return true;
            } else if (word.equals("退出") || word.equals("返回") || word.equals("退出全屏") || word.equals("退出播放")) {
                closePage();
                return true;
            } else if (word.equals("打开历史") || word.equals("打开历史电影") || word.equals("历史记录") || word.endsWith("观看记录")) {
                sendAction("open_history");
                return true;
            } else if (word.equals("打开收藏") || word.endsWith("收藏记录") || word.endsWith("我的收藏")) {
                sendAction("open_fav");
                return true;
            } else if (word.endsWith("全部电影") || word.endsWith("全部影视")) {
                sendAction("open_all_movie");
                return true;
            } else if (word.equals("重播") || word.equals("重新播放")) {
                resumePlayback();
                return true;
            } else if ((word.contains("快进") || word.contains("快退") || word.contains("倒退") || word.contains("后退") || word.contains("前进") || word.contains("向前")) && (word.contains("分") || word.contains("秒") || word.contains("小时"))) {
                return handleSeek(word);
            } else {
                // "第…集" is tried before "第…个". A phrase with both "第" and "集" but no numeral skips
                // the "个" test and falls through to the search.
                if (word.contains("第") && word.contains("集")) {
                    String temp = BaseUtils.getChineseNumberString(word);
                    if (!TextUtils.isEmpty(temp)) {
                        selectEpisode(BaseUtils.chineseToNumber(temp));
                        return true;
                    }
                } else if (word.contains("第") && word.contains("个")) {
                    String temp2 = BaseUtils.getChineseNumberString(word);
                    if (!TextUtils.isEmpty(temp2)) {
                        selectEpisode(BaseUtils.chineseToNumber(temp2));
                        return true;
                    }
                }
                // Request phrases in Chinese and English are passed through deleteStartWord one
                // after another, and the result becomes the search keyword.
                String keyword = VideoUtils.deleteStartWord(VideoUtils.deleteStartWord(VideoUtils.deleteStartWord(VideoUtils.deleteStartWord(VideoUtils.deleteStartWord(VideoUtils.deleteStartWord(VideoUtils.deleteStartWord(VideoUtils.deleteStartWord(word, "我要观看"), "我想观看"), "我要看"), "我想看"), "我要学"), "我想学"), "i want to watch "), "i want to see ");
                try {
                    MyLog.i(logTag, "open video, package:" + packageName + "keyword:" + keyword);
                    Intent intent = new Intent();
                    intent.setPackage(this.targetPackage);
                    intent.setAction(actionName);
                    Bundle data = new Bundle();
                    data.putString("action", "search_movie");
                    data.putString("keyword", keyword);
                    intent.putExtras(data);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    this.context.sendBroadcast(intent);
                    // sendBroadcast does not report whether any receiver got the intent, so true
                    // here means only that the broadcast was sent.
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    MyLog.e(logTag, MyLog.getStackTraceString(e));
                    return false;
                }
            }
        } else {
            return false;
        }
    }

}
