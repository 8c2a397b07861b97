/*
 * Handles speech for another TV video app. handleCommand feeds handleVoiceRequest, which tries
 * these in order: a different-package shortcut, opening the app, fixed playback phrases, seek
 * phrases, episode selection, and finally a keyword search. The playback, seek and episode
 * handlers each show the same unsupported-command toast. Search goes through VideoUtils, by
 * broadcast first and then over local ports. Its outcome updates VideoUtils's app list and the
 * pending apps of the LocalVideoController singleton.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class ShenmaVideoHandler extends VideoController {
    private Context context;
    private String logTag = "ShenmaVideo";

    private String packageName = "com.bcy.tv";
    private String searchAction = "android.content.movie.search.Action";

    boolean enabled = false;
    long delay = 1000L;

    public ShenmaVideoHandler(Context context) {
        this.context = context;
        initialize();
    }

    private void initialize() {
    }

    /**
     * Launches the packageName argument. Any failure is only logged, including a missing app whose
     * null launch intent makes addFlags throw. isShowErr is not read, so nothing is spoken.
     */
    private void launchVideoApp(String packageName, boolean isShowErr) {
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent openVideoAppIntent = packageManager.getLaunchIntentForPackage(packageName);
            openVideoAppIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(openVideoAppIntent);
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.d(logTag, "open video app fail, no video app installed!");
        }
    }

    /**
     * Returns true once the text is consumed, and the playback branches count as consumed even
     * though they only toast. Exact-match checks come before the contains checks, so 播放 alone
     * means play while 播放第三集 reaches episode selection.
     */
    private boolean handleVoiceRequest(Context context, String packageName, String VoiceText) {
        if (TextUtils.isEmpty(VoiceText) || context == null) {
            return false;
        }

        // A non-empty packageName argument that differs from the stored package opens this app
        // before any text is parsed.
        if (!TextUtils.isEmpty(packageName) && !packageName.equals(this.packageName)) {
            openVideo();
            return true;
        }

        if (VideoUtils.canHandleVideo(this.context, VoiceText)) {
            openVideo();
            return true;
        }

        if (VoiceText.equals("播放") || VoiceText.equals("开始播放") || VoiceText.equals("继续播放")) {
            playVideo();
            return true;
        }

        if (VoiceText.equals("暂停") || VoiceText.equals("暂停播放")) {
            pauseVideo();
            return true;
        }

        if (VoiceText.contains("下一集")) {
            nextEpisode();
            return true;
        }

        if (VoiceText.contains("上一集")) {
            previousEpisode();
            return true;
        }

        if (VoiceText.equals("退出") || VoiceText.equals("退出播放")) {
            exitVideo();
            return true;
        }

        if (VoiceText.equals("重播") || VoiceText.equals("重新播放")) {
            replayVideo();
            return true;
        }

        // 处理进度、前进、后退命令
        if ((VoiceText.contains("快进") || VoiceText.contains("快退") || VoiceText.contains("倒退") || VoiceText.contains("后退") || VoiceText.contains("前进") || VoiceText.contains("向前"))
                && (VoiceText.contains("分") || VoiceText.contains("秒") || VoiceText.contains("小时"))) {
            // Reached only when a direction word and a time unit both appear, e.g. 快进30秒; a bare
            // 后退 has no unit and falls through to search. handleSeek's result is ignored, so the
            // phrase counts as handled even when no duration parses.
            handleSeek(VoiceText);
            return true;
        }
        
        // 处理选集命令，如"播放第1集"、"播放第十五集"
        if (VoiceText.contains("播放第")) {
            String chineseNumberString = BaseUtils.getChineseNumberString(VoiceText);
            int episodeNumber = BaseUtils.chineseToNumber(chineseNumberString);
            selectEpisode(episodeNumber);
            return true;
        }

        //创建关键字变量以备使用。
        VoiceText = WordsUtils.deleteSpecialWord(VoiceText, "我要观看");
        VoiceText = WordsUtils.deleteSpecialWord(VoiceText, "我想观看");

        VoiceText = WordsUtils.deleteSpecialWord(VoiceText, "我要看");
        VoiceText = WordsUtils.deleteSpecialWord(VoiceText, "我想看");
        VoiceText = WordsUtils.deleteSpecialWord(VoiceText, "我要学");
        VoiceText = WordsUtils.deleteSpecialWord(VoiceText, "我想学");

        // Any text not matched above is treated as a title search once the request verbs are
        // stripped.
        return searchAndPlay(this.context, VoiceText);
    }

    /**
     * Strips 电影 and 电视剧 with deleteSpecialWordAndBefore. If that leaves an empty string, the
     * unstripped keyword is used, so the search term is never empty. Returns whatever
     * openVideoByName reports.
     */
    private boolean searchAndPlay(Context context, String keyword) {
        String searchKeyword = WordsUtils.deleteSpecialWordAndBefore(keyword, "电影");
        searchKeyword = WordsUtils.deleteSpecialWordAndBefore(searchKeyword, "电视剧");
        searchKeyword = TextUtils.isEmpty(searchKeyword) ? keyword : searchKeyword;
        
        if (openVideoByName(searchKeyword)) {
            return true;
        }
        
        return false;
    }

    /**
     * Tries the broadcast search first, then the local-port search. A success records the package
     * in VideoUtils's app list with the value 2. When both fail, the package is dropped from that
     * list and from LocalVideoController's pending apps, and false is returned.
     */
    private boolean openVideoByName(String keyword) {
        if (VideoUtils.searchByBroadcast(context, packageName, keyword)) {
            VideoUtils.addToAppList(context, packageName, 2);
            return true;
        }

        if (VideoUtils.searchOnLocalPorts(context, packageName, keyword)) {
            VideoUtils.addToAppList(context, packageName, 2);
            return true;
        }

        VideoUtils.removeFromAppList(context, packageName);
        LocalVideoController.getInstance(context).removePendingApp(packageName);

        return false;
    }

    @Override
    public long getDelay() {
        // Reports a fixed 3000, whatever setDelay stored.
        return 3000;
    }

    @Override
    public String getPackageName() {
        return this.packageName;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void openVideo() {
        MyLog.d(logTag, "openVideo");
        launchVideoApp(this.packageName, true);
    }

    @Override
    public void openVideo(boolean isShowErr) {
        MyLog.d(logTag, "openVideo");
        launchVideoApp(this.packageName, isShowErr);
    }

    @Override
    public boolean handleCommand(String packageName, String VoiceText) {
        return handleVoiceRequest(this.context, packageName, VoiceText);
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
        this.enabled = active;
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Each control method from here on shows the same unsupported-command toast and changes no
     * state.
     */
    public void pauseVideo() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void playVideo() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void nextEpisode() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void previousEpisode() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void exitVideo() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void replayVideo() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void seekBy(int direction, int seconds) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    /**
     * Direction is 2 when the text contains 退 or backward, else 1, so 快退, 后退 and 倒退 give 2 while
     * 快进 and 前进 give 1. Text containing 到 goes to seekTo with the parsed time instead. The long
     * from parseDurationSeconds is narrowed to int; zero or less returns false without seeking.
     */
    public boolean handleSeek(String voiceText) {
        int direction = (voiceText.contains("退") || voiceText.contains("backward")) ? 2 : 1; // 1=前进 2=后退
        int durationSeconds = (int) VideoUtils.parseDurationSeconds(voiceText);
        if (durationSeconds > 0) {
            if (voiceText.contains("到") || voiceText.contains("ward to")) {
                seekTo(durationSeconds);
            } else {
                seekBy(direction, durationSeconds);
            }
            return true;
        }
        return false;
    }

    public void seekTo(int seconds) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void selectEpisode(int episode) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }
}
