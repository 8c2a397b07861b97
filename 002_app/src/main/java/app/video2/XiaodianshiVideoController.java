/*
 * Handles command text for another TV video app. dispatchCommand opens the app when the text names
 * it or when VideoUtils recognizes a video query. It maps exact playback phrases and seek phrases
 * to control methods, and sends anything else, after stripping lead-in words, to a separate
 * manager service that opens the app's search screen. The control methods (play, pause, seek,
 * episode and the like) each only show a "command not supported" toast, so opening and searching
 * are the only actions that reach the app. packageName is the only target state and is used for
 * both launching and searching.
 */
package app.video2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class XiaodianshiVideoController extends VideoController {
    private String logTag = "XiaodianshiVideo";
    private String packageName = null;
    private Context context;

    boolean flag = false;
    long delayMillis = 1000;

    @Override
    public String getPackageName() {
        return this.packageName;
    }

    public XiaodianshiVideoController(Context context) {
        this.context = context;
        initPackageName();
    }

    private void initPackageName() {
        this.packageName = "com.xiaodianshi.tv.yst";
    }

    /**
     * Any failure, including the exception thrown when a missing package yields a null launch
     * Intent, ends in a spoken "no video software found" apology.
     */
    private void launchVideoApp(String targetPackageName, boolean showPrompt) {
        try {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(targetPackageName);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(launchIntent);
        } catch (Exception e) {
            e.printStackTrace();
            String words = "抱歉,未找到视频软件.";
            WordsUtils.sendAudioTextToSynthesizerService(context, words);
            MyLog.d(logTag, "open video app fail, no video app installed!");
        }
    }

    @Override
    public boolean handleCommand(String source, String text) {
        return dispatchCommand(context, text);
    }

    /**
     * Playback phrases are compared with equals, so "暂停一下" does not pause and falls through to
     * search. The episode-step phrases use contains, so "播放下一集吧" still maps to playNext.
     */
    private boolean dispatchCommand(Context context, String text) {
        if (TextUtils.isEmpty(text) || context == null) {
            return false;
        }
        if (text.contains("云视听小电视")) {
            openVideo();
            return true;
        }
        if (VideoUtils.isVideoQuery(this.context, text)) {
            openVideo();
            return true;
        }

        if (text.equals("播放") || text.equals("开始播放") || text.equals("继续播放")) {
            play();
            return true;
        } else if (text.equals("暂停") || text.equals("暂停播放")) {
            pause();
            return true;
        } else if (text.contains("下一集")) {
            playNext();
            return true;
        } else if (text.contains("上一集")){
            playPrevious();
            return true;
        } else if (text.equals("退出") || text.equals("退出播放")) {
            exit();
            return true;
        } else if (text.equals("重播") || text.equals("重新播放")) {
            replay();
            return true;
        } else if ((text.contains("快进") || text.contains("快退") || text.contains("倒退") || text.contains("后退") || text.contains("前进") || text.contains("向前"))
                && (text.contains("分") || text.contains("秒") || text.contains("小时"))) {
            handleSeek(text);
            return true;
        }else if (text.contains("播放第")) {
            // The episode number comes from the Chinese numeral in the text. Example: "播放第三集"
            // gives the numeral string from which chineseToNumber derives the episode.
            int episode = BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(text));
            playEpisode(episode);
            return true;
        }

        text = WordsUtils.deleteSpecialWord(text, "我要观看");
        text = WordsUtils.deleteSpecialWord(text, "我想观看");
        text = WordsUtils.deleteSpecialWord(text, "我要看");
        text = WordsUtils.deleteSpecialWord(text, "我想看");
        text = WordsUtils.deleteSpecialWord(text, "我要学");
        text = WordsUtils.deleteSpecialWord(text, "我想学");

        try {
            // searchVideo handles its own failures with a toast or a stack trace, so this branch
            // returns true whenever it is reached.
            searchVideo(this.context, text);
            return true;
        }  catch (ActivityNotFoundException e) {
        } catch (Exception e) {e.printStackTrace();}
        return false;
    }

    /**
     * Asks the TV manager service to open a named activity of packageName, passing the keyword and
     * type 3 in the extras. The app is not started directly, so searching depends on the manager
     * being installed.
     */
    private boolean searchVideo(Context context, String videoName) {
        try {
            if (BaseUtils.checkPackageInstalled(context, "com.sellator.TVManager")) {
                Intent intent = new Intent();
                intent.setPackage("com.sellator.TVManager");
                intent.setAction("com.sellator.TVManager.IRemoteService");
                Bundle bundle = new Bundle();
                intent.putExtra("packageName", packageName);
                int version = BaseUtils.getPackageVersionCode(context, packageName);
                // The class name depends on the installed versionCode. Example: 106500 lies
                // strictly between the bounds and gets the main.search path; 107400 or 106200 gets
                // the other path.
                if (version > 106200 && version < 107400)
                    intent.putExtra("className", "com.xiaodianshi.tv.yst.ui.main.search.SearchActivity");
                else
                    intent.putExtra("className", "com.xiaodianshi.tv.yst.ui.search.SearchActivity");
                intent.putExtra("intentType", 3);
                bundle.putString("bundle_keyword", videoName);
                bundle.putInt("type", 3);
                intent.putExtras(bundle);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // From Android O on, starting a service from the background needs
                // startForegroundService; earlier releases use startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    context.startForegroundService(intent);
                else
                    context.startService(intent);
                return true;
            } else {
                // When the manager is missing, only a toast is shown, and false is returned.
                String words = "抱歉, 暂不支持该指令" + "[需要AI智能管家配合!]";
                WordsUtils.toastShow(this.context, words);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean needsLaunch() {
        return false;
    }

    @Override
    public void openVideo() {
        MyLog.d(logTag, "openVideo");
        launchVideoApp(this.packageName, true);
    }

    @Override
    public void openVideoChecked(boolean showPrompt) {
        MyLog.d(logTag, "openVideo");
        launchVideoApp(this.packageName, showPrompt);
    }

    @Override
    public void setNeedsLaunch(boolean autoPlay) {
        flag = autoPlay;
    }

    @Override
    public void setDelay(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    @Override
    public long getDelay() {
        return 0;
    }

    @Override
    public void setPackageName(String text) {
        this.packageName = text;
    }

    @Override
    public void setSource(String source) {
    }

    /**
     * Like the other control methods below, this only toasts, yet dispatchCommand still reports
     * the command as handled.
     */
    public void pause() {
        String words = "抱歉, 暂不支持该指令";
        WordsUtils.toastShow(this.context, words);
    }

    public void play() {
        String words = "抱歉, 暂不支持该指令";
        WordsUtils.toastShow(this.context, words);
    }

    public void playNext() {
        String words = "抱歉, 暂不支持该指令";
        WordsUtils.toastShow(this.context, words);
    }

    public void playPrevious() {
        String words = "抱歉, 暂不支持该指令";
        WordsUtils.toastShow(this.context, words);
    }

    public void exit() {
        String words = "抱歉, 暂不支持该指令";
        WordsUtils.toastShow(this.context, words);
    }

    public void replay() {
        String words = "抱歉, 暂不支持该指令";
        WordsUtils.toastShow(this.context, words);
    }

    public void seekBy(int direction, int durationMinutes) {
        String words = "抱歉, 暂不支持该指令";
        WordsUtils.toastShow(this.context, words);
    }

    public boolean handleSeek(String text) {
        // 1: forward, 2: backward
        int direction = 1;
        // Direction 2 means backward and is chosen for any text containing "退", which covers "快退",
        // "倒退" and "后退".
        if (text.contains("退") || text.contains("backward")) direction = 2;
        int time = (int) VideoUtils.parseDurationSeconds(text);
        // A parsed time of zero or less means nothing is done and false is returned.
        boolean valid = time > 0;
        if (valid) {
            // Text with "到" is treated as an absolute position passed to seekTo; anything else is
            // a relative step passed to seekBy.
            if (text.contains("到") || text.contains("ward to")) {
                seekTo(time);
            } else {
                seekBy(direction, time);
            }
        }
        return valid;
    }

    public void seekTo(int timeSecond) {
        String words = "抱歉, 暂不支持该指令";
        WordsUtils.toastShow(this.context, words);
    }

    /**
     * The episode value comes straight from chineseToNumber and is not range-checked before use.
     */
    public void playEpisode(int episode) {
        String words = "抱歉, 暂不支持该指令";
        WordsUtils.toastShow(this.context, words);
    }
}
