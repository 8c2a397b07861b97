/*
 * Turns voice commands into actions on the video app with package com.cibn.tv, unless
 * setPackageName replaces it. handleCommand forwards to dispatchCommand, which tests the command
 * against an ordered chain. App-name words or VideoUtils.canHandleVideo launch the app. Fixed
 * playback, seek and episode phrases only show an unsupported-command toast. Any other text
 * becomes a search: request phrases are stripped, the rest is reduced to uppercase pinyin
 * initials, and the app's search screen is opened through a deep-link URI.
 */
package com.sellator.quavador.analyze.video;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class CibnVideoController extends VideoController {
    private String logTag = "CIBNVideo";
    private String packageName = null;
    boolean active = false;
    private Context context;
    long delay = 1000;

    public CibnVideoController(Context context) {
        this.context = context;
        initPackageName();
    }

    private void initPackageName() {
        packageName = "com.cibn.tv";
    }

    /**
     * Returns true once a branch has acted, and false for empty input, a null context or a failed
     * search launch. The order matters: the app-name and canHandleVideo checks run first, so a
     * command containing 优酷 launches the app even if it also contains 暂停.
     */
    private boolean dispatchCommand(Context context, String cmd) {
        if (TextUtils.isEmpty(cmd) || context == null)
            return false;

        if (cmd.contains("优酷") || cmd.contains("cibn") || cmd.contains("CIBN") || cmd.contains("酷喵影视")) {
            openVideo();
            return true;
        } else if (VideoUtils.canHandleVideo(this.context, cmd)) {
            openVideo();
            return true;
        }

        // Playback words are compared with equals, so extra words around 播放 fall through to the
        // later branches and end in a search.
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
            // Reached only when a direction word and a time unit are both present, as in 快退30秒;
            // the branch returns true whatever handleSeek reports.
            handleSeek(cmd);
            return true;
        } else if (cmd.contains("播放第")) {
            // The episode number is the Chinese numeral text taken from the command and converted
            // by BaseUtils; it is only passed to the toast.
            showPlayEpisodeUnsupported(BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(cmd)));
            return true;
        } else {
            String pkgName = packageName;

            // Strips request phrases such as 我要看 so the keyword is the title alone.
            String key = cmd;
            key = WordsUtils.deleteSpecialWord(key, "我要观看");
            key = WordsUtils.deleteSpecialWord(key, "我想观看");
            key = WordsUtils.deleteSpecialWord(key, "我要看");
            key = WordsUtils.deleteSpecialWord(key, "我想看");
            key = WordsUtils.deleteSpecialWord(key, "我要学");
            key = WordsUtils.deleteSpecialWord(key, "我想学");

            try {
                // The search receives the uppercase first letters of each character's pinyin, not
                // the Chinese text.
                String pinyin = WordsUtils.getHanyuPinyinFirstLetter(key).toUpperCase();
                MyLog.d(logTag, "got keyword:" + key + ", " + pinyin);

                Intent intent = new Intent();
                intent.setClassName(pkgName, "com.yunos.tv.yingshi.boutique.bundle.search.SearchActivity");
                intent.setData(Uri.parse("cibntv_yingshi://search?search_type=1&showType=3&keyword="+pinyin));
                // NO_HISTORY keeps the search screen off the back stack, and NEW_TASK is required
                // to start an activity from a Context that may not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                // Do nothing.
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reached after a failed search launch; an ActivityNotFoundException, raised when the app
        // or its search activity is absent, is dropped without a log.
        return false;
    }

    private void launchApp(String pkg, boolean bFullScreen) {
        try {
            // getLaunchIntentForPackage returns null when the package is not installed, so
            // addFlags throws and the catch speaks an apology through the synthesizer service.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到CIBN视频.");
            MyLog.d(logTag, "open video app fail, no video app installed!");
        }
    }

    /**
     * Reports no delay, whatever value setDelay stored.
     */
    @Override
    public long getDelay() {
        return 0L;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    /**
     * Always reports inactive, whatever setActive stored.
     */
    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void openVideo() {
        MyLog.d(logTag, "openVideo");
        launchApp(packageName, true);
    }

    @Override
    public void openVideo(boolean fullscreen) {
        MyLog.d(logTag, "openVideo");
        launchApp(packageName, fullscreen);
    }

    @Override
    public boolean handleCommand(String pkg, String cmd) {
        // The pkg argument is not passed on by this controller.
        return dispatchCommand(context, cmd);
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
     * A command containing 退 or backward is a backward seek (direction 2), otherwise a forward one
     * (1): 快退, 倒退 and 后退 give 2, and 快进 gives 1. A parsed time of 0 or less leaves the command
     * unhandled, and 到 selects the seek-to message.
     */
    public boolean handleSeek(String command) {
        boolean bHandled = false;
        boolean bForward = !(command.contains("退") || command.contains("backward"));
        int direction = bForward ? 1 : 2;
        int time = (int) VideoUtils.parseDurationSeconds(command);
        if (time > 0) {
            bHandled = true;
            if (command.contains("到") || command.contains("ward to")) {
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
