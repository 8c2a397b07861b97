package com.android.video;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class SohuVideoController extends VideoController {
    private String tag = "SohuVideo";
    private Context context;

    private String packageName = null;

    /**
     * Host part of every deep link this class builds; setPackageName switches it for the lite
     * package.
     */
    private String host = "sohu.tv";
    /**
     * Set only by setPackageName with the lite package name; launchNavigation attempts a category
     * page only while it is true.
     */
    private boolean lite = false;

    boolean needsLaunch = false;

    /**
     * Stored by setDelay; getDelay does not read it.
     */
    long stepMillis = 1000;

    public SohuVideoController(Context context) {
        this.context = context;
        initDefaults();
    }

    private void initDefaults() {
        packageName = "com.sohuott.tv.vod";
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
        // equals is called on the argument, so a null name throws NullPointerException. Host and
        // lite change only for this exact package name; any other name leaves them as they were.
        if (packageName.equals("com.sohuott.tv.lite")) {
            host = "sohuott.tv";
            lite = true;
        }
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
     * command counts as handled without reaching the app.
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
     * findCategory scans in this order, so when a command holds several of these words the
     * earliest listed one wins.
     */
    String[] categories = { "电视剧", "电影", "动漫", "综艺", "少儿", "精选", "纪录片" };

    /**
     * Returns the first listed category contained in the command, or null when none is. For
     * example, "我想看纪录片" returns "纪录片".
     */
    private String findCategory(String command) {
        for (int i = 0; i < categories.length; i++) {
            String category = categories[i];
            if (command.contains(category)) {
                return category;
            }
        }
        return null;
    }

    /**
     * Opens a category tab through a deep link. It returns false without trying when the lite
     * package is not selected, and also when startActivity fails, so the caller can fall back to a
     * plain launch.
     */
    private boolean launchNavigation(String nav) {
        if (!lite) {
            return false;
        }
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setPackage(packageName);
            intent.setData(android.net.Uri.parse("yt://" + host + "/home?navi_name=" + nav));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;

        } catch (ActivityNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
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

    /**
     * Direction defaults to forward. For "前进到10分钟" there is no "退", so action stays 1, and if the
     * parser yields 600 the "到" sends it to the absolute handler with 600. A parsed amount of 0 or
     * less returns false, which processCommand ignores.
     */
    public boolean seekByVoice(String command) {
        // 1 = forward, 2 = backward
        int action = 1;
        if (command.contains("退") || command.contains("backward")) {
            action = 2;
        }
        int seekTime = (int) VideoUtils.parseDurationSeconds(command);
        if (seekTime > 0) {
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
     * A null launch intent for a package without a launcher activity makes addFlags throw. That
     * exception is caught with every other failure, which speaks an apology instead of
     * propagating.
     */
    private void launchApp(String packageName, boolean log) {
        try {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            // NEW_TASK is required when starting from a non-activity context; CLEAR_TOP brings an
            // existing instance forward.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);

        } catch (Exception e) {
            e.printStackTrace();
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到视频软件");
            MyLog.d(tag, "open video app fail, no video app installed!");
        }
    }

    /**
     * Returns true whenever the command was consumed, including unsupported-command toasts and
     * category requests that fall back to a plain launch. It returns false only for empty text, a
     * null context or a failed search launch.
     */
    private boolean processCommand(Context context, String command) {
        if (TextUtils.isEmpty(command)) {
            return false;
        }
        if (context == null) {
            return false;
        }

        // Only an ending match counts here, so the app name must close the request.
        if (command.endsWith("搜狐视频") || command.endsWith("悦厅TV")) {
            openVideo();
            return true;
        }

        // The helper is given the current packageName along with the text; a match just opens the
        // app.
        if (VideoUtils.isVideoAppCommand(this.context, command, packageName)) {
            openVideo();
            return true;

        }

        // Play, pause, exit and replay need an exact match, while next and previous episode only
        // need to be contained, so "快退30秒" skips the exit branch.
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

            // Reached only when a seek verb and a time unit both appear; a seek verb with no unit
            // falls through to the category and search steps.
            seekByVoice(command);
            return true;

        } else if (command.contains("播放第")) {
            // The Chinese numeral after the phrase is converted to an int and passed to the
            // episode handler.
            unsupportedEpisode(BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(command)));
            return true;

        }

        // A short request naming only a category opens that category's page
        String category = findCategory(command);
        // A category word can sit inside a longer title, so the length test below separates a bare
        // category request from a title search.
        if (!TextUtils.isEmpty(category)) {
            command = WordsUtils.deleteSpecialWord(command, "我要看");
            command = WordsUtils.deleteSpecialWord(command, "我想看");
            command = WordsUtils.deleteSpecialWord(command, "我要观看");
            command = WordsUtils.deleteSpecialWord(command, "我想观看");
            command = WordsUtils.deleteSpecialWord(command, "打开");

            // After the prefixes are removed, four characters or fewer counts as a bare category.
            // "我想看电视剧" leaves "电视剧" (3) and navigates, while longer text goes on to search. When
            // navigation is unavailable the app is just opened, and true is returned either way.
            if (command.length() <= 4) {
                if (!launchNavigation(category)) {
                    openVideo();
                }
                return true;
            }
        }

        // The search uses the prefix-stripped command when a category word was found, and the raw
        // command otherwise.
        String keyword = VideoUtils.extractVideoName(command);

        MyLog.d(tag, "keyword," + keyword);

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setPackage(packageName);
            // The keyword is placed into the query exactly as extractVideoName returns it.
            intent.setData(Uri.parse("yt://" + host + "/search?search_txt=" + keyword));

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // ActivityNotFoundException returns false silently; other failures print a stack trace
            // before returning false.
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
