/*
 * Maps recognised voice text onto one video app. handleCommand tries, in order, a request naming
 * the app, a generic video query judged by VideoUtils, fixed playback commands answered with a
 * not-supported toast, seek and episode phrases, and finally a title search. Opening goes through
 * launchApp, which starts the package's launch intent. The search path starts a named search
 * activity in the same package, with an initials keyword in a URI. The package name, set in the
 * constructor and replaceable through setPackageName, is shared by both paths.
 */
package app.video2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class CibnVideoHandler extends VideoController {
    private Context appContext;

    private String logTag = "CIBNVideo";
    /**
     * Null only until the constructor runs initPackageName; after that, launchApp and the search
     * path both read it.
     */
    private String packageName = null;
    boolean enabled = false;
    long delayMillis = 1000;

    public CibnVideoHandler(Context context) {
        appContext = context;
        initPackageName();
    }

    private void initPackageName() {
        packageName = "com.cibn.tv";
    }

    @Override
    public long getDelay() {
        return 0;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean needsLaunch() {
        return false;
    }

    @Override
    public void openVideo() {
        MyLog.d(logTag, "openVideo");
        launchApp(packageName, true);
    }

    @Override
    public void openVideoChecked(boolean isChecked) {
        MyLog.d(logTag, "openVideo");
        launchApp(packageName, isChecked);
    }

    @Override
    public boolean handleCommand(String cmd, String text) {
        // cmd is dropped; the private overload works only from the recognised text and the stored
        // context.
        return handleCommand(appContext, text);
    }

    @Override
    public void setSource(String source) {
    }

    @Override
    public void setDelay(long delay) {
        delayMillis = delay;
    }

    @Override
    public void setNeedsLaunch(boolean autoPlay) {
        enabled = autoPlay;
    }

    @Override
    public void setPackageName(String text) {
        packageName = text;
    }

    private void launchApp(String pkgName, boolean isChecked) {
        try {
            PackageManager packageManager = appContext.getPackageManager();
            // A missing package yields a null intent, so addFlags throws, and the catch speaks an
            // apology through the synthesizer service and logs.
            Intent open_intent = packageManager.getLaunchIntentForPackage(pkgName);
            // NEW_TASK is needed to start from a context that is not an Activity; CLEAR_TOP
            // removes activities stacked above an existing instance of the launch activity.
            open_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(open_intent);
        } catch (Exception e) {
            e.printStackTrace();
            WordsUtils.sendAudioTextToSynthesizerService(appContext, "抱歉,未找到CIBN视频.");
            MyLog.d(logTag, "open video app fail, no video app installed!");
        }
    }

    private boolean handleCommand(Context context, String command) {
        // Empty text or a missing context is not handled, and false is returned.
        if (TextUtils.isEmpty(command) || context == null) {
            return false;
        }
        else if (command.contains("优酷") || command.contains("cibn") || command.contains("CIBN")
                || command.contains("酷喵影视")) {
            // Case is matched literally, so both cibn and CIBN are listed; a mixed spelling such
            // as Cibn misses this branch.
            openVideo();
            return true;
        }
        else if (VideoUtils.isVideoQuery(appContext, command)) {
            // Any text VideoUtils judges to be a video query just opens the app, ahead of the
            // playback checks, so such text never reaches the title search.
            openVideo();
            return true;
        }
        else if (command.equals("播放") || command.equals("开始播放") || command.equals("继续播放")) {
            // Playback words compare with equals and episode-step words with contains; every one
            // of these branches shows the not-supported toast and returns true.
            showPlayUnsupported();
            return true;
        }
        else if (command.equals("暂停") || command.equals("暂停播放")) {
            showPauseUnsupported();
            return true;
        }
        else if (command.contains("下一集")) {
            showNextUnsupported();
            return true;
        }
        else if (command.contains("上一集")) {
            showPrevUnsupported();
            return true;
        }
        else if (command.equals("退出") || command.equals("退出播放")) {
            showExitUnsupported();
            return true;
        }
        else if (command.equals("重播") || command.equals("重新播放")) {
            showReplayUnsupported();
            return true;
        }
        else if ((command.contains("快进")
                || command.contains("快退") || command.contains("倒退") || command.contains("后退")
                || command.contains("前进") || command.contains("向前")) && (command.contains("分")
                        || command.contains("秒") || command.contains("小时"))) {
            // Needs both a direction word and a time unit; true is returned even when handleSeek
            // finds no duration.
            handleSeek(command);
            return true;
        }
        else if (command.contains("播放第")) {
            // BaseUtils picks out the number phrase after 播放第 and converts it to an int before the
            // toast.
            String episode = BaseUtils.getChineseNumberString(command);
            int value = BaseUtils.chineseToNumber(episode);
            showEpisodeUnsupported(value);
            return true;
        }
        else {
            // Search fallback: packageName is copied once so the whole intent uses one value, and
            // request phrases are stripped before the keyword is turned into initials.
            String pkgName = packageName;
            String keyWord = command;
            keyWord = WordsUtils.deleteSpecialWord(keyWord, "我要观看");
            keyWord = WordsUtils.deleteSpecialWord(keyWord, "我想观看");
            keyWord = WordsUtils.deleteSpecialWord(keyWord, "我要看");
            keyWord = WordsUtils.deleteSpecialWord(keyWord, "我想看");
            keyWord = WordsUtils.deleteSpecialWord(keyWord, "我要学");
            keyWord = WordsUtils.deleteSpecialWord(keyWord, "我想学");
            try {
                // The keyword is sent as an upper-cased first-letter pinyin string, not as the
                // title itself; a null from the helper throws here and ends in false.
                String pinyin = WordsUtils.getHanyuPinyinFirstLetter(keyWord).toUpperCase();
                MyLog.d(logTag, "got keyword:" + keyWord + ", " + pinyin);
                Intent intent = new Intent();
                // The search activity is named explicitly inside the target package; if it is
                // absent, startActivity throws ActivityNotFoundException and the method returns
                // false with no message.
                intent.setClassName(pkgName,
                        "com.yunos.tv.yingshi.boutique.bundle.search.SearchActivity");
                intent.setData(Uri.parse(
                        "cibntv_yingshi://search?search_type=1&showType=3&keyword=" + pinyin));
                // NO_HISTORY keeps the search screen off the back stack once the user leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException anfe) {
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached only when the search launch threw.
        return false;
    }

    /**
     * All unsupported hooks share one toast and ignore their arguments.
     */
    public void showPauseUnsupported() {
        WordsUtils.toastShow(appContext, "抱歉, 暂不支持该指令");
    }

    public void showPlayUnsupported() {
        WordsUtils.toastShow(appContext, "抱歉, 暂不支持该指令");
    }

    public void showNextUnsupported() {
        WordsUtils.toastShow(appContext, "抱歉, 暂不支持该指令");
    }

    public void showPrevUnsupported() {
        WordsUtils.toastShow(appContext, "抱歉, 暂不支持该指令");
    }

    public void showExitUnsupported() {
        WordsUtils.toastShow(appContext, "抱歉, 暂不支持该指令");
    }

    public void showReplayUnsupported() {
        WordsUtils.toastShow(appContext, "抱歉, 暂不支持该指令");
    }

    public void showSeekUnsupported(int seekType, int offset) {
        WordsUtils.toastShow(appContext, "抱歉, 暂不支持该指令");
    }

    /**
     * seekType 1 is forward and becomes 2 whenever 退 or backward appears. A positive offset from
     * parseDurationSeconds goes to the jump-to hook when 到 or ward to is present, and otherwise to
     * the relative-seek hook; zero or less returns false.
     */
    public boolean handleSeek(String command) {
        int seekType = 1;
        if (command.contains("退") || command.contains("backward")) {
            seekType = 2;
        }
        int offset = (int) VideoUtils.parseDurationSeconds(command);
        if (offset > 0) {
            if (command.contains("到") || command.contains("ward to")) {
                showJumpToUnsupported(offset);
            } else {
                showSeekUnsupported(seekType, offset);
            }
            return true;
        }
        return false;
    }

    public void showJumpToUnsupported(int position) {
        WordsUtils.toastShow(appContext, "抱歉, 暂不支持该指令");
    }

    public void showEpisodeUnsupported(int episode) {
        WordsUtils.toastShow(appContext, "抱歉, 暂不支持该指令");
    }

}
