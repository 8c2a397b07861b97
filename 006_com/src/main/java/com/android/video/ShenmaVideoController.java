/*
 * Controls a video app that accepts no playback control. Spoken control phrases are recognized,
 * but each one only shows the same apology toast; other text becomes a search. handleText and
 * handleQuery pass text to handleVoiceCommand, which sends searches to searchVideo; searchVideo
 * trims the keyword and passes it to authenticate. authenticate tries
 * VideoUtils.searchViaBroadcast first and then VideoUtils.tryOpenAndSearch. A success records
 * value 2 for the package through VideoUtils.putAppValue; a double failure removes and unregisters
 * the package.
 */
package com.android.video;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sellator.quavador.analyze.video.VideoControllerBase;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class ShenmaVideoController extends LiveChannelBase {
    private String tag = "ShenmaVideo";

    private String packageName = "com.bcy.tv";
    private Context context;
    private String searchAction = "android.content.movie.search.Action";

    public ShenmaVideoController(Context context) {
        this.context = context;
        initialize();
    }

    private void initialize() {

    }

    @Override
    public long getDelay() {
        return 3000L;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean isInstalled() {
        if (BaseUtils.checkPackageInstalled(context, packageName)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean supportsControl() {
        return false;
    }

    @Override
    public void playNext() {
        MyLog.i(tag, "nextVideo");
    }

    @Override
    public void launchVideoApp() {
        MyLog.d(tag, "openVideo");
        launchApp(packageName, true);
    }

    @Override
    public void playPrevious() {
        MyLog.i(tag, "preVideo");
    }

    public void unsupportedPause() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void unsupportedPlay() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void unsupportedNextEpisode() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void unsupportedPreviousEpisode() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void unsupportedExit() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void unsupportedReplay() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    /**
     * If the package has no launch intent, the null result makes addFlags throw; the exception is
     * caught and the failure is logged.
     */
    private void launchApp(String appPackage, boolean fromUser) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(appPackage);
            intent.addFlags(0x14000000);
            context.startActivity(intent);
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
        MyLog.d(tag, "open video app fail, no video app installed!");
    }

    /**
     * The broadcast route is tried before open-and-search. Either success records value 2 for the
     * package and returns true, and the second route runs only when the first fails.
     */
    private boolean authenticate(String originalKeyword) {
        if (VideoUtils.searchViaBroadcast(context, packageName, originalKeyword)) {
            VideoUtils.putAppValue(context, packageName, 2);
            return true;
        }

        if (VideoUtils.tryOpenAndSearch(context, packageName, originalKeyword)) {
            VideoUtils.putAppValue(context, packageName, 2);
            return true;
        }

        // When both routes fail, the package is removed from VideoUtils' records and unregistered
        // from the shared VideoControllerBase instance, and false is returned.
        VideoUtils.removeApp(context, packageName);
        VideoControllerBase.getInstance(context).unregisterAppAuto(packageName);

        return false;
    }

    /**
     * The keyword is cut at 电影 and then at 电视剧. If trimming leaves an empty string, the untrimmed
     * keyword is searched instead. The result is authenticate's result; the activity argument is
     * not read.
     */
    private boolean searchVideo(Context activity, String keyword) {
        String parsedKeyword = WordsUtils.deleteSpecialWordAndBefore(keyword, "电影");
        parsedKeyword = WordsUtils.deleteSpecialWordAndBefore(parsedKeyword, "电视剧");
        if (TextUtils.isEmpty(parsedKeyword)) {
            parsedKeyword = keyword;
        }
        if (authenticate(parsedKeyword)) {
            return true;
        }

        return false;
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Uses the same direction and duration parsing as a controllable app. Direction is action 2
     * for text with 退 or "backward", else 1. Both outcomes only show the unsupported toast, and
     * false means no positive duration was parsed.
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
            if (str.contains("到") || str.contains("ward to")) {
                unsupportedSeekTo(sec);
            } else {
                unsupportedSeekBy(action, sec);
            }
            return true;
        }
        return false;
    }

    @Override
    public void openVideo(boolean fromUser) {
        MyLog.d(tag,"openVideo");
        launchApp(packageName, fromUser);
    }

    private boolean handleTextCommand(Context activity, String keyword) {
        return handleVoiceCommand(activity, null, keyword);
    }

    public void unsupportedPlayIndex(int index) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    /**
     * A non-empty pkgName that differs from packageName only launches this app and reports
     * success, skipping all parsing.
     */
    private boolean handleVoiceCommand(Context activity, String pkgName, String keyword) {
        if (TextUtils.isEmpty(keyword) || activity == null) {
            return false;
        }

        if (!TextUtils.isEmpty(pkgName) && !pkgName.equals(packageName)) {
            launchVideoApp();
            return true;
        }

        if (VideoUtils.handleVideoCommand(context, keyword)) {
            launchVideoApp();
            return true;
        }

        // Play, pause, exit and replay need exact matches, while the episode phrases match
        // anywhere in the keyword through contains.
        if (keyword.equals("播放") || keyword.equals("开始播放")
                || keyword.equals("继续播放")) {
            unsupportedPlay();
            return true;
        } else if (keyword.equals("暂停") || keyword.equals("暂停播放")) {
            unsupportedPause();
            return true;
        } else if (keyword.contains("下一集")) {
            unsupportedNextEpisode();
            return true;
        } else if (keyword.contains("上一集")) {
            unsupportedPreviousEpisode();
            return true;
        } else if (keyword.equals("退出") || keyword.equals("退出播放")) {
            unsupportedExit();
            return true;
        } else if (keyword.equals("重播") || keyword.equals("重新播放")) {
            unsupportedReplay();
            return true;
        } else if ((keyword.contains("快进") || keyword.contains("快退") || keyword.contains("倒退") || keyword.contains("后退")
                || keyword.contains("前进") || keyword.contains("向前"))
                && (keyword.contains("分") || keyword.contains("秒") || keyword.contains("小时"))) {
            // Returns true even when handleSeekText finds no duration and shows nothing.
            handleSeekText(keyword);
            return true;
        } else if (keyword.contains("播放第")) {
            String digitStr = BaseUtils.getChineseNumberString(keyword);
            int number = BaseUtils.chineseToNumber(digitStr);
            unsupportedPlayIndex(number);
            return true;
        }

        // Request phrases are stripped in sequence before the search; the result of searchVideo is
        // returned as is.
        keyword = WordsUtils.deleteSpecialWord(keyword, "我要观看");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我想观看");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我要看");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我想看");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我要学");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我想学");

        return searchVideo(context, keyword);
    }

    @Override
    public boolean handleText(String keyword) {
        // Delegates with a null pkgName, so the package-mismatch launch is skipped.
        return handleTextCommand(context, keyword);
    }

    @Override
    public void setServicePackage(String servicePackage) {
    }

    @Override
    public boolean handleQuery(String pkName, String keyword) {
        // A pkName other than packageName makes handleVoiceCommand launch this app instead of
        // parsing the text.
        return handleVoiceCommand(context, pkName, keyword);
    }

    public void unsupportedSeekBy(int action, int sec) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void unsupportedSeekTo(int sec) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }
}
