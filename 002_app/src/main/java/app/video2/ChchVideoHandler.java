/*
 * Drives one video app by package name in response to recognised voice text. handleCommand passes
 * the text to handleText, which does one of three things: it launches the app, answers playback
 * commands with a not-supported toast, or sends a cleaned search keyword to the app as a
 * package-targeted broadcast. The package name is the only state the paths share, so
 * setPackageName changes both the app that launchApp starts and the receiver the broadcast is
 * aimed at. Checks run in a fixed order, and an earlier match always wins over the keyword search
 * that catches everything else.
 */
package app.video2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class ChchVideoHandler extends VideoController {
    private Context appContext;

    private String logTag = "ChchVideo";
    /**
     * Default target package; setPackageName replaces it, and every later launch and broadcast
     * uses the new value.
     */
    private String packageName = "com.chengchengtv.appsj";
    boolean enabled = false;
    long delayMillis = 1000;

    public ChchVideoHandler(Context context) {
        appContext = context;
        init();
    }

    private void init() {
    }

    @Override
    public long getDelay() {
        return 3000;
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
        // cmd is passed along but handleText never reads it; only the recognised text decides the
        // action.
        return handleText(appContext, cmd, text);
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
            // When the package is not installed, getLaunchIntentForPackage returns null, so
            // addFlags throws and the catch only logs; no error reaches the caller.
            Intent open_intent = packageManager.getLaunchIntentForPackage(pkgName);
            // NEW_TASK is needed to start an activity from a context that is not an Activity.
            open_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            appContext.startActivity(open_intent);
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.d(logTag, "open video app fail, no video app installed!");
        }
    }

    private boolean handleText(Context context, String cmd, String text) {
        // Empty text or a missing context means nothing is handled, and the caller gets false.
        if (TextUtils.isEmpty(text) || context == null) {
            return false;
        } else {
            // The open shortcut needs both a wanting-to-watch or open phrase and a genre word
            // (cartoon, TV series, documentary, film) somewhere in the text.
            if (text.contains("我要看") || text.contains("我想看") || text.contains("我要观看")
                    || text.contains("我想观看") || text.contains("打开")) {
                if (text.contains("动画片") || text.contains("电视剧") || text.contains("纪录片")
                        || text.contains("电影")) {
                    // the stripped text is used by all checks below
                    text = WordsUtils.deleteSpecialWord(text, "我要看");
                    text = WordsUtils.deleteSpecialWord(text, "我想看");
                    text = WordsUtils.deleteSpecialWord(text, "我要观看");
                    text = WordsUtils.deleteSpecialWord(text, "我想观看");
                    text = WordsUtils.deleteSpecialWord(text, "打开");
                    text = WordsUtils.deleteSpecialWord(text, "的电影");
                    text = WordsUtils.deleteSpecialWord(text, "电影");
                    // Fewer than four characters left means only a bare genre request remained, so
                    // the app is just opened. For example, if deleteSpecialWord removes the
                    // phrase, 打开电视剧 leaves 电视剧, length 3, and the app opens; a longer leftover
                    // falls through to the checks below.
                    if (text.length() < 4) {
                        openVideo();
                        return true;
                    }
                }
            }
            // Play, pause, exit and replay need an exact match, while next and previous episode
            // only need to appear somewhere in the text; each of these ends in the same
            // not-supported toast and returns true.
            if ("播放".equals(text) || "开始播放".equals(text) || "继续播放".equals(text)) {
                showPlayUnsupported();
                return true;
            } else if ("暂停".equals(text) || "暂停播放".equals(text)) {
                showPauseUnsupported();
                return true;
            } else if (text.contains("下一集")) {
                showNextUnsupported();
                return true;
            } else if (text.contains("上一集")) {
                showPrevUnsupported();
                return true;
            } else if ("退出".equals(text) || "退出播放".equals(text)) {
                showExitUnsupported();
                return true;
            } else if ("重播".equals(text) || "重新播放".equals(text)) {
                showReplayUnsupported();
                return true;
            } else if ((text.contains("快进") || text.contains("快退") || text.contains("倒退") || text.contains("后退") || text.contains("前进") || text.contains("向前"))
                    && (text.contains("分") || text.contains("秒") || text.contains("小时"))) {
                // Reached only when the text holds both a direction word and a time unit, so 快进
                // alone goes on to the keyword search. handleSeek's result is ignored, so the
                // command counts as handled even when no duration was parsed.
                handleSeek(text);
                return true;
            } else if (text.contains("播放第")) {
                // BaseUtils extracts the number phrase after 播放第 and converts it to an int for the
                // episode hook.
                showEpisodeUnsupported(BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(text)));
                return true;
            } else {
                // Fallback: request phrases are stripped anywhere, then film, series and variety
                // suffixes, then film and series prefixes, and what remains is the search keyword.
                String keyWord = text;
                keyWord = WordsUtils.deleteSpecialWord(keyWord, "我要观看");
                keyWord = WordsUtils.deleteSpecialWord(keyWord, "我想观看");
                keyWord = WordsUtils.deleteSpecialWord(keyWord, "我要看");
                keyWord = WordsUtils.deleteSpecialWord(keyWord, "我想看");
                keyWord = WordsUtils.deleteSpecialWord(keyWord, "我要学");
                keyWord = WordsUtils.deleteSpecialWord(keyWord, "我想学");
                keyWord = WordsUtils.deleteEndWords(keyWord, "的电影");
                keyWord = WordsUtils.deleteEndWords(keyWord, "的电视剧");
                keyWord = WordsUtils.deleteEndWords(keyWord, "的综艺");
                keyWord = WordsUtils.deleteStartWords(keyWord, "电影");
                keyWord = WordsUtils.deleteStartWords(keyWord, "电视剧");
                // Any text that reaches here counts as handled unless sending the broadcast
                // throws.
                return sendBroadcastCommand(appContext, keyWord);
            }
        }
    }

    /**
     * Sends an explicit broadcast limited to packageName, with a fixed action and the keyword in
     * the name extra; the context parameter sends it, but the target comes from the field.
     */
    private boolean sendBroadcastCommand(Context context, String keyword) {
        try {
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction("chengchengtv");
            Bundle bundle = new Bundle();
            bundle.putString("name", keyword);
            intent.putExtras(bundle);
            // Lets the broadcast reach the target app even when that app is in the stopped state,
            // such as installed but never launched.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
            // true only means the broadcast was sent; whether the app received it or acted on it
            // is not known here.
            return true;
        } catch (ActivityNotFoundException anfe) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Every unsupported-command hook shows the same toast; the seek, jump and episode variants do
     * not use their parameters in the message.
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

    public boolean handleSeek(String text) {
        // Type 1 means forward; any text containing 退 (快退, 倒退, 后退) or backward switches it to 2.
        int type = 1;
        if (text.contains("退") || text.contains("backward")) {
            type = 2;
        }
        // The parsed duration is cut to a whole-second int. Zero or a negative value means nothing
        // usable was found, so false is returned with no toast.
        int offset = (int) VideoUtils.parseDurationSeconds(text);
        if (offset > 0) {
            // 到 or ward to marks an absolute target, as in 快进到10分钟, and goes to the jump-to hook.
            // Otherwise the seek is relative: if the parser reads 快退30秒 as 30, the call is
            // showSeekUnsupported(2, 30).
            if (text.contains("到") || text.contains("ward to")) {
                showJumpToUnsupported(offset);
            } else {
                showSeekUnsupported(type, offset);
            }
            return true;
        }
        return false;
    }

    public void showJumpToUnsupported(int offset) {
        WordsUtils.toastShow(appContext, "抱歉, 暂不支持该指令");
    }

    public void showEpisodeUnsupported(int step) {
        WordsUtils.toastShow(appContext, "抱歉, 暂不支持该指令");
    }

}
