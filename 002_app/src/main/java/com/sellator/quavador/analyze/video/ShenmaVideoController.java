/*
 * Turns recognized voice text into an action on one video app: launching it, showing a
 * not-supported toast for playback controls, or searching for a title inside it. The public
 * handleCommand hands off to a private overload that checks the text in a fixed order: empty
 * input, a different target package, an app-name match, playback words, seek phrases, episode
 * requests, and finally search. Search strips request phrases and genre words. tryPlay then tries
 * a broadcast search and after that an in-package search. On success it caches the package; on
 * failure it drops the package from the cache and from the local controller's pending list.
 * packageName is the state every step reads, so setPackageName changes which app all of them
 * target.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class ShenmaVideoController extends VideoController {
    private String logTag = "ShenmaVideo";
    /**
     * Default target package; launch, search and cache calls all read this field, and
     * setPackageName replaces it.
     */
    private String packageName = "com.bcy.tv";
    private String searchAction = "android.content.movie.search.Action";

    boolean enabled = false;
    long delay = 1000;

    private Context context;

    public ShenmaVideoController(Context context) {
        this.context = context;
        init();
    }

    private void init() {

    }

    /**
     * getLaunchIntentForPackage returns null when the package has no launchable activity, so the
     * next line throws and the catch logs instead of crashing; NEW_TASK lets the start work from a
     * non-Activity context.
     */
    private void launchApp(String pkg, boolean openPkgDetail) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.d(logTag, "open video app fail, no video app installed!");
        }
    }

    /**
     * The packageName parameter shadows the field; the comparison below uses both, and only the
     * context parameter is null-checked while later calls use this.context.
     */
    private boolean handleCommand(Context context, String packageName, String result) {
        if (TextUtils.isEmpty(result) || context == null) {
            return false;
        }
        // A non-empty package that differs from this controller's own means the command names
        // another app; this controller still launches its own app and reports the command as
        // handled.
        if (!TextUtils.isEmpty(packageName) && !packageName.equals(this.packageName)) {
            openVideo();
            return true;
        }
        if (VideoAppUtils.isVideoAppName(this.context, result)) {
            openVideo();
            return true;
        }
        // Order decides overlaps: "播放下一集" fails the exact "播放" match, then hits the "下一集" contains
        // check and gets the next-episode toast.
        if (result.equals("播放") || result.equals("开始播放") || result.equals("继续播放")) {
            showPlayUnsupported();
            return true;
        } else if (result.equals("暂停") || result.equals("暂停播放")) {
            showPauseUnsupported();
            return true;
        } else if (result.contains("下一集")) {
            showNextUnsupported();
            return true;
        } else if (result.contains("上一集")) {
            showPrevUnsupported();
            return true;
        } else if (result.equals("退出") || result.equals("退出播放")) {
            showExitUnsupported();
            return true;
        } else if (result.equals("重播") || result.equals("重新播放")) {
            showReplayUnsupported();
            return true;
        } else if ((result.contains("快进") || result.contains("快退") || result.contains("倒退") || result.contains("后退") || result.contains("前进") || result.contains("向前"))
                && (result.contains("分") || result.contains("秒") || result.contains("小时"))) {
            seekFromCommand(result);
            return true;
        }
        if (result.contains("播放第")) {
            // The episode number comes from pulling out the Chinese numeral substring and
            // converting it, but only the toast method receives it.
            showEpisodeUnsupported(BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(result)));
            return true;
        }
        // Each call removes one request phrase, and whatever text is left becomes the search term.
        String name = result;
        name = WordsUtils.deleteSpecialWord(name, "我要观看");
        name = WordsUtils.deleteSpecialWord(name, "我想观看");
        name = WordsUtils.deleteSpecialWord(name, "我要看");
        name = WordsUtils.deleteSpecialWord(name, "我想看");
        name = WordsUtils.deleteSpecialWord(name, "我要学");
        name = WordsUtils.deleteSpecialWord(name, "我想学");

        return searchVideo(this.context, name);
    }

    /**
     * Genre words are removed through deleteSpecialWordAndBefore. If that leaves nothing, the
     * unstripped text is used, so a bare genre request still searches with its original wording.
     */
    private boolean searchVideo(Context context, String text) {
        String resultFinal = text;
        resultFinal = WordsUtils.deleteSpecialWordAndBefore(resultFinal, "电影");
        resultFinal = WordsUtils.deleteSpecialWordAndBefore(resultFinal, "电视剧");
        String name = "";
        if (!TextUtils.isEmpty(resultFinal)) {
            name = resultFinal;
        } else {
            name = text;
        }

        boolean tryResult = tryPlay(name);
        if (tryResult) {
            return true;
        }
        return false;
    }

    /**
     * The broadcast search is tried before the in-package search, and either success caches the
     * package with the value 2.
     */
    private boolean tryPlay(String name) {
        if (VideoAppUtils.searchViaBroadcast(context, packageName,
                name)) {
            VideoAppUtils.cachePackage(context, packageName,
                    2);
            return true;
        } else if (VideoAppUtils.searchInPackage(context, packageName,
                name)) {
            VideoAppUtils.cachePackage(context, packageName,
                    2);
            return true;
        } else {
            // On failure the package is cleared from both the cache and the local controller's
            // pending list, so a later lookup does not pick it again.
            VideoAppUtils.removeCachedPackage(context, packageName);
            LocalVideoController.getInstance(this.context).removePendingApp(packageName);
            return false;
        }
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
    public boolean isActive() {
        return false;
    }

    @Override
    public void openVideo() {
        MyLog.d(logTag, "openVideo");
        launchApp(packageName, true);
    }

    @Override
    public void openVideo(boolean playNow) {
        MyLog.d(logTag, "openVideo");
        launchApp(packageName, playNow);
    }

    @Override
    public boolean handleCommand(String packageName, String result) {
        return handleCommand(context, packageName, result);
    }

    @Override
    public void setSource(String packageName) {
    }

    @Override
    public void setDelay(long delay) {
        this.delay = delay;
    }

    @Override
    public void setActive(boolean enable) {
        this.enabled = enable;
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Each show*Unsupported method shows the same not-supported toast; their parameters do not
     * change the message.
     */
    public void showPauseUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showPlayUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showNextUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showPrevUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showExitUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showReplayUnsupported() {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showSeekUnsupported(int seekType, int seekSeconds) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    /**
     * Type 2 marks a backward seek (any "退" or "backward") and type 1 a forward one, e.g. "后退5分钟"
     * gives 2.
     */
    public boolean seekFromCommand(String result) {
        int type;
        if (result.contains("退") || result.contains("backward")) {
            type = 2;
        } else {
            type = 1;
        }
        int seekSeconds = (int) VideoAppUtils.parseDurationSeconds(result);
        // A parsed duration of zero or less means no usable time was found, so no toast is shown
        // and false is returned.
        if (seekSeconds > 0) {
            // "到" or "ward to" marks a jump to an absolute position rather than a relative seek,
            // e.g. "快进到10分钟" takes the jump branch.
            if (result.contains("到") || result.contains("ward to")) {
                showJumpUnsupported(seekSeconds);
            } else {
                showSeekUnsupported(type, seekSeconds);
            }
            return true;
        }
        return false;
    }

    public void showJumpUnsupported(int playSeconds) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showEpisodeUnsupported(int episode) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }
}
