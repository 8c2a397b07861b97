package com.sellator.quavador.analyze.video;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class PumpkinVideoController extends VideoController {
    private String tag = "PumpkinVideo";
    private Context context;
    private String packageName = "com.vcinema.client.tv";

    boolean enabled = false;
    long delay = 1000L;

    public PumpkinVideoController(Context c) {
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
        WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到南瓜视频.");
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

        // Only the request verbs are deleted here; genre words stay in the text that becomes
        // SEARCH_TEXT.
        cmd = WordsUtils.deleteSpecialWord(cmd, "我要观看");
        cmd = WordsUtils.deleteSpecialWord(cmd, "我想观看");
        cmd = WordsUtils.deleteSpecialWord(cmd, "我要看");
        cmd = WordsUtils.deleteSpecialWord(cmd, "我想看");
        cmd = WordsUtils.deleteSpecialWord(cmd, "我要学");
        cmd = WordsUtils.deleteSpecialWord(cmd, "我想学");
        try {
            // The toast is only a warning, and the link is sent whatever the version code is. If
            // the version lookup throws, the method returns false without searching.
            if (BaseUtils.getPackageVersionCode(this.context, this.packageName) < 1585) {
                WordsUtils.toastShow(this.context, "南瓜电影该版本不支持语音，请升级到最新版本。");
            }
            return openUriSearch(cmd);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean openUriSearch(String cmd) {
        try {
            // The command is appended to the query as it is, so empty text gives a link ending in
            // SEARCH_TEXT=. No package is set, so the system picks whichever activity handles the
            // ngdy scheme; if none does, the exception makes the method return false.
            Uri uri = Uri.parse("ngdy://vcinema/openapp?TYPE=65&VIEW_SOURCE=38&SEARCH_TEXT=" + cmd);
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setData(uri);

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
