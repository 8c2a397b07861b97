/*
 * Drives a TV video app from spoken text. It can launch the app or send it a search, and playback
 * controls it cannot perform only show a toast. Both handleCommand and handleCommandText route to
 * processCommand, which tries these in order: the app-name keywords, the video-package check,
 * fixed playback phrases, seek phrases, episode requests, and finally a search deep link built
 * from the pinyin initials of the request. Launching and searching both use packageName, so
 * setPackageName must run before commands that should go to another package. getDelay returns 0
 * whatever setDelay stored.
 */
package com.android.video;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class CibnVideoController extends VideoController {
    private String tag = "CIBNVideo";
    /**
     * Context given at construction; every launch, toast and speech call goes through it, and
     * processCommand returns false when it is null.
     */
    private Context context;

    /**
     * Target package for the launch intent and for the search activity; initDefaults fills it, and
     * setPackageName can replace it.
     */
    private String packageName = null;

    boolean needsLaunch = false;

    /**
     * Stored by setDelay; getDelay does not read it.
     */
    long stepMillis = 1000;

    public CibnVideoController(Context context) {
        this.context = context;
        initDefaults();
    }

    private void initDefaults() {
        packageName = "com.cibn.tv";
    }

    @Override
    public void setDelay(long stepMillis) {
        this.stepMillis = stepMillis;
    }

    @Override
    public long getDelay() {
        // No wait of its own: the caller waits its minimum after launching.
        return 0;
    }

    @Override
    public void setServicePackage(String servicePackage) {

    }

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
     * Each unsupported handler shows the same apology toast and ignores its arguments, so the
     * command counts as handled without anything being sent to the app.
     */
    public void unsupportedPause() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void unsupportedPlay() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void unsupportedNext() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void unsupportedPrevious() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void unsupportedExit() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void unsupportedReplay() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void unsupportedEpisode(int episode) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void unsupportedSeekRelative(int direction, int seconds) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void unsupportedSeekAbsolute(int targetSec) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    /**
     * Direction defaults to forward and switches to backward on a "退" in the text. For "快退30秒",
     * action becomes 2, and if the parser yields 30 with no "到" present, the relative handler gets
     * (2, 30). A parsed amount of 0 or less returns false, but processCommand returns true
     * regardless.
     */
    public boolean seekByVoice(String command) {
        // 1 = forward, 2 = backward
        int action = 1;
        if (command.contains("退") || command.contains("backward")) {
            action = 2;
        }
        int seekTime = (int) VideoUtils.parseDurationSeconds(command);
        if (seekTime > 0) {
            // "到" marks a jump to a point in time rather than a step of that length.
            if (command.contains("到") || command.contains("ward to")) {
                unsupportedSeekAbsolute(seekTime);
            } else {
                unsupportedSeekRelative(action, seekTime);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean handleCommand(String command) {
        return processCommand(context, command);
    }

    @Override
    public void setNeedsLaunch(boolean needsLaunch) {
        this.needsLaunch = needsLaunch;
    }

    @Override
    public boolean handleCommandText(String tag, String command) {
        return processCommand(context, command);
    }

    @Override
    public void launchVideo(boolean doLaunch) {
        MyLog.d(tag, "openVideo");

        launchApp(packageName, doLaunch);
    }

    @Override
    public boolean isAppInstalled() {
        if (VideoUtils.isPackageInstalled(context, packageName)) {
            return true;
        }
        return false;
    }

    /**
     * getLaunchIntentForPackage returns null when the package has no launcher activity. The
     * NullPointerException from addFlags is then caught with any other failure, which speaks an
     * apology instead of letting the exception escape.
     */
    private void launchApp(String packageName, boolean log) {
        try {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            // NEW_TASK is required when starting an activity from a non-activity context;
            // CLEAR_TOP brings an existing instance of the app forward.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);

        } catch (Exception e) {
            e.printStackTrace();
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到CIBN视频.");
            MyLog.d(tag, "open video app fail, no video app installed!");
        }

    }

    /**
     * Returns true when the command was consumed, including the unsupported-command toasts. It
     * returns false only for empty text, a null context or a failed search launch. Branch order
     * settles overlaps: "快退30秒" is not an exit command because that branch needs an exact match,
     * so it reaches the seek branch.
     */
    private boolean processCommand(Context context, String command) {
        if (TextUtils.isEmpty(command)) {
            return false;
        }
        if (context == null) {
            return false;
        }
        // Any mention of one of the app's names just opens the app, ahead of every other rule.
        if (command.contains("优酷") || command.contains("cibn") || command.contains("CIBN") || command.contains("酷喵影视")) {
            openVideo();

            return true;
        }

        // The helper tests whether the text names a video package; a match also just opens the
        // app.
        if (VideoUtils.isVideoPackage(this.context, command)) {
            openVideo();
            return true;
        }

        // Play, pause, exit and replay need the whole text to match, while next and previous
        // episode only need to be contained in it.
        if (command.equals("播放") || command.equals("开始播放") || command.equals("继续播放")) {
            unsupportedPlay();
            return true;

        } else if (command.equals("暂停") || command.equals("暂停播放")) {
            unsupportedPause();
            return true;

        } else if (command.contains("下一集")) {
            unsupportedNext();
            return true;

        } else if (command.contains("上一集")) {
            unsupportedPrevious();
            return true;

        } else if (command.equals("退出") || command.equals("退出播放")) {
            unsupportedExit();
            return true;

        } else if (command.equals("重播") || command.equals("重新播放")) {
            unsupportedReplay();
            return true;

        } else if ((command.contains("快进") || command.contains("快退") || command.contains("倒退") || command.contains("后退") || command.contains("前进")
                || command.contains("向前"))
                && (command.contains("分") || command.contains("秒") || command.contains("小时"))) {

            // Reached only when a seek verb and a time unit (minute, second or hour) both appear;
            // a seek verb with no unit falls through to the search.
            seekByVoice(command);
            return true;

        } else if (command.contains("播放第")) {
            // The Chinese numeral after the phrase is converted to an int and passed to the
            // episode handler.
            unsupportedEpisode(BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(command)));
            return true;

        }

        // Each call is handed one request prefix to drop, so that mostly the title is left for the
        // search.
        String keyword = command;
        keyword = WordsUtils.deleteSpecialWord(keyword, "我要观看");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我想观看");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我要看");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我想看");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我要学");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我想学");

        try {
            // The search takes the pinyin initials of the keyword
            String initials = WordsUtils.getHanyuPinyinFirstLetter(keyword).toUpperCase();

            MyLog.d(tag, "got keyword:" + keyword + ", " + initials);

            Intent intent = new Intent();
            // Targets one named activity inside packageName. A package without that class raises
            // ActivityNotFoundException, and the method then returns false without any message.
            intent.setClassName(packageName, "com.yunos.tv.yingshi.boutique.bundle.search.SearchActivity");
            intent.setData(Uri.parse("cibntv_yingshi://search?search_type=1&showType=3&keyword=" + initials));

            // NO_HISTORY keeps the search screen off the back stack once the user leaves it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
