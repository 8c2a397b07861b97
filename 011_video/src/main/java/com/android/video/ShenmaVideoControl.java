/*
 * Adapts another TV video app to the VideoController interface; the app can only be launched or
 * asked to search. Voice text from handleCommand or handleCommandText reaches handleVoiceCommand.
 * That method opens the app when the source package differs or the text names a video package. It
 * sends exact or keyword playback commands to methods that only toast that the command is
 * unsupported. Any other text has its request phrases stripped and goes through handleSearch to
 * searchAndPlay. searchAndPlay tries a search broadcast and then local ports, saving the package
 * type on success and removing and unregistering the app when both fail.
 */
package com.android.video;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sellator.quavador.analyze.video.VideoControllerBase;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class ShenmaVideoControl extends VideoController {
    private String logTag = "ShenmaVideo";
    private String packageName = "com.bcy.tv";
    private String searchAction = "android.content.movie.search.Action";
    boolean flag = false;
    long delay = 1000L;

    private Context context;

    public ShenmaVideoControl(Context context) {
        this.context = context;
        init();
    }

    private void init() {
    }

    @Override
    public void setDelay(long stepMillis) {
        this.delay = stepMillis;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public boolean needsLaunch() {
        return false;
    }

    @Override
    public void playNext() {
        MyLog.i(logTag, "nextVideo");
    }

    @Override
    public void openVideo() {
        MyLog.d(logTag, "openVideo");
        launchApp(packageName, true);
    }

    @Override
    public void playPrevious() {
        MyLog.i(logTag, "preVideo");
    }

    /**
     * This playback control, like the episode, seek, exit and replay helpers below, only toasts
     * that the command is unsupported, while the dispatcher still reports the command as handled.
     */
    public void pauseVideo() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void resumeVideo() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void seekTo(int seconds) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void seekBy(int direction, int seconds) {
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

    /**
     * Tries the two delivery routes in order, and the first success stops the chain and saves type
     * 2 for the package. When both fail, the app is removed from the VideoUtils list and
     * unregistered from the VideoControllerBase singleton.
     */
    private boolean searchAndPlay(String query) {
        if (VideoUtils.sendSearchBroadcast(context, packageName, query)) {
            VideoUtils.savePackageType(context, packageName, 2);
            return true;
        }
        if (VideoUtils.searchPackageOnLocalPorts(context, packageName, query)) {
            VideoUtils.savePackageType(context, packageName, 2);
            return true;
        }
        VideoUtils.removeAppFromList(context, packageName);
        VideoControllerBase.getInstance(context).unregisterAppAuto(packageName);

        return false;
    }

    @Override
    public long getDelay() {
        // Fixed 3000 ms, three times the step the Pumpkin controller reports.
        return 3000;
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

    /**
     * Direction starts as forward and becomes backward for any 退, which also covers 快退, 倒退 and 后退.
     * Text with 到 or "ward to" means an absolute position through seekTo, and anything else is a
     * relative seekBy. Example: 快退30秒, if parsed as 30, gives seekBy(2, 30). A duration of zero or
     * less returns false.
     */
    public boolean handleSeek(String text) {
        // 1 = forward, 2 = backward
        int direction = 1;

        if (text.contains("退") || text.contains("backward")) {
            direction = 2;
        } else {
            direction = 1;
        }

        int seconds = (int) VideoUtils.parseDurationSeconds(text);

        if (seconds > 0) {
            if (text.contains("到") || text.contains("ward to")) {
                seekTo(seconds);
            } else {
                seekBy(direction, seconds);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean handleCommand(String text) {
        return handleVoiceText(context, text);
    }

    @Override
    public void setNeedsLaunch(boolean flag) {
        this.flag = flag;
    }

    @Override
    public boolean handleCommandText(String packageName, String text) {
        // Unlike handleCommand, this passes the source package, so a different non-empty package
        // just opens this app.
        return handleVoiceCommand(context, packageName, text);
    }

    public void playEpisode(int episode) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    private boolean handleSearch(Context ctx, String text) {
        // Removes 电影 and whatever comes before it, then does the same for 电视剧, leaving the title
        // that follows a category word. When nothing remains, as for a bare 电影, the unstripped
        // text is searched instead.
        String search = WordsUtils.deleteSpecialWordAndBefore(text, "电影");
        search = WordsUtils.deleteSpecialWordAndBefore(search, "电视剧");

        String query = !TextUtils.isEmpty(search) ? search : text;
        if (searchAndPlay(query))
            return true;
        return false;
    }

    @Override
    public void launchVideo(boolean userAction) {
        MyLog.d(logTag, "openVideo");
        launchApp(packageName, userAction);
    }

    private void launchApp(String packageName, boolean userAction) {
        try {
            // Launches the package passed in with CLEAR_TOP. A missing launch intent throws on
            // addFlags and is only logged, with no spoken message.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.d(logTag, "open video app fail, no video app installed!");
        }
    }

    private boolean handleVoiceText(Context context, String text) {
        return handleVoiceCommand(context, null, text);
    }

    private boolean handleVoiceCommand(Context context, String packageName, String text) {
        // Empty text or a null context ends matching at once.
        if (TextUtils.isEmpty(text) || context == null) {
            return false;
        }
        // A non-empty source package that differs from this controller's makes the command just
        // open this app, without parsing the text.
        if (TextUtils.isEmpty(packageName) == false) {
            if (packageName.equals(this.packageName) == false) {
                openVideo();
                return true;
            }
        }

        if (VideoUtils.isVideoPackage(this.context, text)) {
            openVideo();
            return true;
        }

        // Exact-match commands are tested before the contains checks, so 播放 alone resumes, while
        // 播放第三集 falls through to the episode branch.
        if (text.equals("播放") || text.equals("开始播放") || text.equals("继续播放")) {
            resumeVideo();
            return true;
        }
        if (text.equals("暂停") || text.equals("暂停播放")) {
            pauseVideo();
            return true;
        }
        if (text.contains("下一集")) {
            nextEpisode();
            return true;
        }
        if (text.contains("上一集")) {
            previousEpisode();
            return true;
        }
        if (text.equals("退出") || text.equals("退出播放")) {
            exitVideo();
            return true;
        }
        if (text.equals("重播") || text.equals("重新播放")) {
            replayVideo();
            return true;
        }

        // A seek needs both a direction word and a time unit; the command is reported as handled
        // whatever handleSeek returns.
        if ((text.contains("快进") || text.contains("快退") || text.contains("倒退") || text.contains("后退") || text.contains("前进") || text.contains("向前"))) {
            if ((text.contains("分") || text.contains("秒") || text.contains("小时"))) {
                handleSeek(text);
                return true;
            }
        }

        if (text.contains("播放第")) {
            // getChineseNumberString picks the numeral out of the text and chineseToNumber turns
            // it into an int.
            int episode = BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(text));
            playEpisode(episode);
            return true;
        }

        // Removes the same six request phrases as the Pumpkin controller; handleSearch then trims
        // the category words.
        String search = WordsUtils.deleteSpecialWord(text, "我要观看");
        search = WordsUtils.deleteSpecialWord(search, "我想观看");
        search = WordsUtils.deleteSpecialWord(search, "我要看");
        search = WordsUtils.deleteSpecialWord(search, "我想看");
        search = WordsUtils.deleteSpecialWord(search, "我要学");
        search = WordsUtils.deleteSpecialWord(search, "我想学");

        // The search uses the stored context, not the context argument.
        return handleSearch(this.context, search);
    }
}
