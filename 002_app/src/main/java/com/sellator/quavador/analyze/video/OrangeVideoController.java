/*
 * Opens one TV video app and passes voice search text to it. handleCommand goes through
 * handleVoiceSearch, which either launches the app with launchApp or cleans the phrase with
 * WordsUtils and gives it to searchKeyword. searchKeyword starts the app's WordSearchActivity with
 * a keywords extra. When a launch fails and showInfo is true, an apology is spoken through the
 * synthesizer service.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class OrangeVideoController extends VideoController {
    private String tag = "OrangeVideo";
    private Context context;
    private String packageName = "tv.fun.orgban";

    boolean enabled = false;
    long delay = 1000L;

    public OrangeVideoController(Context c) {
        this.context = c;
        init();
    }

    private void init() {

    }

    /**
     * If packageName is empty, or the package has no launch activity (the null intent makes
     * addFlags throw), control reaches the spoken apology, unless showInfo is false.
     */
    private void launchApp(String packageName, boolean showInfo) {
        try {
            if (!TextUtils.isEmpty(this.packageName)) {
                Intent intent = this.context.getPackageManager().getLaunchIntentForPackage(this.packageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                this.context.startActivity(intent);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!showInfo) {
            return;
        }
        WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到对应视频软件.");
        MyLog.d(tag, "open video app fail, no video app installed!");
    }

    private boolean handleVoiceSearch(Context context, String packageName, String cmd) {
        MyLog.d(tag, "openVideoSearch--");
        if (TextUtils.isEmpty(cmd) || (context == null)) {
            return false;
        }
        if (VideoAppUtils.isVideoAppName(this.context, cmd)) {
            openVideo();
            return true;
        } else if ((cmd.contains("我要看") || cmd.contains("我想看") || cmd.contains("我要观看") || cmd.contains("我想观看") || cmd.contains("打开"))
                && (cmd.contains("动画片") || cmd.contains("电视剧") || cmd.contains("纪录片") || cmd.contains("电影") || cmd.contains("少儿") || cmd.contains("动漫"))) {
            cmd = WordsUtils.deleteSpecialWord(cmd, "我要看");
            cmd = WordsUtils.deleteSpecialWord(cmd, "我想看");
            cmd = WordsUtils.deleteSpecialWord(cmd, "我要观看");
            cmd = WordsUtils.deleteSpecialWord(cmd, "我想观看");
            cmd = WordsUtils.deleteSpecialWord(cmd, "打开");
            if (cmd.length() < 4) {
                openVideo();
                return true;
            }
        }

        // The verbs are deleted again because the branch above runs only for genre requests.
        // Trailing phrases such as 的电影 and leading genre words are then removed before the search.
        cmd = WordsUtils.deleteSpecialWord(cmd, "我要观看");
        cmd = WordsUtils.deleteSpecialWord(cmd, "我想观看");
        cmd = WordsUtils.deleteSpecialWord(cmd, "我要看");
        cmd = WordsUtils.deleteSpecialWord(cmd, "我想看");
        cmd = WordsUtils.deleteSpecialWord(cmd, "我要学");
        cmd = WordsUtils.deleteSpecialWord(cmd, "我想学");
        cmd = WordsUtils.deleteEndWords(cmd, "的电影");
        cmd = WordsUtils.deleteEndWords(cmd, "的电视剧");
        cmd = WordsUtils.deleteEndWords(cmd, "的综艺");

        cmd = WordsUtils.deleteStartWords(cmd, "电影");
        cmd = WordsUtils.deleteStartWords(cmd, "电视剧");
        cmd = WordsUtils.deleteStartWords(cmd, "动画片");
        return searchKeyword(cmd);
    }

    /**
     * An empty keyword opens the app instead of searching. A missing package or activity throws,
     * and the method returns false.
     */
    private boolean searchKeyword(String cmd) {
        if (TextUtils.isEmpty(cmd)) {
            openVideo();
            return true;
        }

        try {
            Intent intent = new Intent();
            // The search screen is named by an explicit class inside packageName, so
            // setPackageName also changes where searches are sent.
            intent.setClassName(this.packageName, "com.funshion.ott.search.ui.WordSearchActivity");
            intent.putExtra("keywords", cmd);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void setDelay(long delay) {
        this.delay = delay;
    }

    @Override
    public void setActive(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public long getDelay() {
        return 1000;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public void openVideo() {
        MyLog.d(tag, "openVideo");
        launchApp(packageName, true);
    }

    @Override
    public void openVideo(boolean showInfo) {
        MyLog.d(tag, "openVideo");
        launchApp(packageName, showInfo);
    }

    @Override
    public boolean handleCommand(String packageName, String cmd) {
        return handleVoiceSearch(context, packageName, cmd);
    }

    @Override
    public void setSource(String packageName) {}
}
