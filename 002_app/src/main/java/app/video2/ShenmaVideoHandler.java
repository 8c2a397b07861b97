/*
 * Turns recognized voice text into an action on one TV video app. handleCommand sends the text
 * through handleVoiceSearch, which tests it in a fixed order: empty input, a command aimed at
 * another package, generic video requests, playback controls, seeks, episode jumps, and finally
 * search. Playback controls, seeks and episode jumps are all answered with the same
 * unsupported-command toast. Searches go through VideoUtils as a broadcast first and then a local
 * search, and the outcome updates the package records kept by VideoUtils and the shared
 * VideoController3 instance.
 */
package app.video2;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class ShenmaVideoHandler extends VideoController {
    private String tag = "ShenmaVideo";
    private String packageName = "com.bcy.tv";
    private String actionName = "android.content.movie.search.Action";
    boolean searchEnabled = false;
    long timeout = 1000;
    private Context context;

    public ShenmaVideoHandler(Context context) {
        this.context = context;
        init();
    }

    private void init() {
    }

    /**
     * Launches with CLEAR_TOP and only logs when the launch fails: it gives no spoken apology,
     * whatever the value of isShowErrorMsg.
     */
    private void launchApp(String packageName, boolean isShowErrorMsg) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.d(tag, "open video app fail, no video app installed!");
        }
    }

    /**
     * Returns false only for empty text, a null context or a failed search; each recognized
     * control phrase returns true after its toast.
     */
    private boolean handleVoiceSearch(Context context, String packageName, String word) {
        if (TextUtils.isEmpty(word) || context == null) {
            return false;
        }
        // the command targets another app, just bring this one up
        if (!TextUtils.isEmpty(packageName) && !packageName.equals(this.packageName)) {
            openVideo();
            return true;
        }
        if (VideoUtils.isVideoQuery(this.context, word)) {
            openVideo();
            return true;
        }
        // Play, pause, exit and replay must match the whole text, while next and previous episode
        // match anywhere in it. So 播放第三集 passes these checks and reaches the 播放第 branch.
        if (word.equals("播放") || word.equals("开始播放") || word.equals("继续播放")) {
            showPlayUnsupported();
            return true;
        }
        if (word.equals("暂停") || word.equals("暂停播放")) {
            showPauseUnsupported();
            return true;
        }
        if (word.contains("下一集")) {
            showNextEpisodeUnsupported();
            return true;
        }
        if (word.contains("上一集")) {
            showPreviousEpisodeUnsupported();
            return true;
        }
        if (word.equals("退出") || word.equals("退出播放")) {
            showExitUnsupported();
            return true;
        }
        if (word.equals("重播") || word.equals("重新播放")) {
            showReplayUnsupported();
            return true;
        }
        // A seek needs both a direction word and a time unit, so 快进 alone falls through to search.
        // handleVoiceSearch returns true even when handleSeek finds no duration.
        if ((word.contains("快进") || word.contains("快退") || word.contains("倒退")
                || word.contains("后退") || word.contains("前进") || word.contains("向前"))
                && (word.contains("分") || word.contains("秒") || word.contains("小时"))) {
            handleSeek(word);
            return true;
        }
        if (word.contains("播放第")) {
            // The Chinese numeral found in the text is converted to an int before the toast, for
            // example 播放第三集 gives 3.
            int episodeNumber = BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(word));
            showEpisodeUnsupported(episodeNumber);
            return true;
        }
        String newWord;
        newWord = word;
        newWord = WordsUtils.deleteSpecialWord(newWord, "我要观看");
        newWord = WordsUtils.deleteSpecialWord(newWord, "我想观看");
        newWord = WordsUtils.deleteSpecialWord(newWord, "我要看");
        newWord = WordsUtils.deleteSpecialWord(newWord, "我想看");
        newWord = WordsUtils.deleteSpecialWord(newWord, "我要学");
        newWord = WordsUtils.deleteSpecialWord(newWord, "我想学");

        return searchVideo(this.context, newWord);
    }

    private boolean searchVideo(Context context, String word) {
        // Each category word is removed together with everything before it, keeping only what
        // follows it as the title.
        String newWord = WordsUtils.deleteSpecialWordAndBefore(word, "电影");
        newWord = WordsUtils.deleteSpecialWordAndBefore(newWord, "电视剧");

        // fall back to the full text when nothing is left after the category word
        if (searchVideoInApps(!TextUtils.isEmpty(newWord) ? newWord : word)) {
            return true;
        }
        return false;
    }

    /**
     * The search broadcast is tried first and the local search only if that fails. Either success
     * records value 2 for this package. When both fail, the package is removed from VideoUtils and
     * from the VideoController3 list of searched apps.
     */
    private boolean searchVideoInApps(String word) {
        if (VideoUtils.sendSearchBroadcast(context, packageName, word)) {
            VideoUtils.putPackageValue(context, packageName, 2);
            return true;
        }
        if (VideoUtils.tryLocalSearch(context, packageName, word)) {
            VideoUtils.putPackageValue(context, packageName, 2);
            return true;
        }
        VideoUtils.removePackage(context, packageName);
        VideoController3.getInstance(context).removeSearchedApp(packageName);
        return false;
    }

    @Override
    public long getDelay() {
        // Returns 3000 as a constant, where the other handlers return 1000; setDelay does not
        // change it.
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
        MyLog.d(tag, "openVideo");
        launchApp(packageName, true );
    }

    @Override
    public void openVideoChecked(boolean isShowErrorMsg) {
        MyLog.d(tag, "openVideo");
        launchApp(packageName, isShowErrorMsg);
    }

    @Override
    public boolean handleCommand(String packageName, String command) {
        return handleVoiceSearch(context, packageName, command);
    }

    @Override
    public void setSource(String source) {
    }

    @Override
    public void setDelay(long delay) {
        timeout = delay;
    }

    @Override
    public void setNeedsLaunch(boolean play) {
        searchEnabled = play;
    }

    @Override
    public void setPackageName(String text) {
        packageName = text;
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

    public void showSeekUnsupported(int type, int duration) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    /**
     * type is 1 for forward and 2 when the text contains 退 or backward. For example, 快退30秒 gives
     * type 2, and if parseDurationSeconds yields 30, the text has no 到, so it takes the seek
     * branch. A duration of 0 or less returns false without a toast.
     */
    public boolean handleSeek(String word) {
        int type = 1;
        if (word.contains("退") || word.contains("backward")) {
            type = 2;
        }

        int duration = (int) VideoUtils.parseDurationSeconds(word);
        if (duration > 0) {
            if (word.contains("到") || word.contains("ward to")) {
                showJumpUnsupported(duration);
            } else {
                showSeekUnsupported(type, duration);
            }
            return true;
        }
        return false;
    }

    public void showJumpUnsupported(int duration) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }

    public void showEpisodeUnsupported(int episodeNumber) {
        WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
    }
}
