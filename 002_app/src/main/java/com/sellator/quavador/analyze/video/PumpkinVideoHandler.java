/*
 * Turns recognized speech into actions on one external TV video app. handleCommand passes the text
 * to handleVoiceRequest. That method either launches the app through its launch intent or opens
 * the app's search screen through a custom-scheme link carrying the leftover keyword. The
 * packageName field, which setPackageName can change, decides which package is launched and
 * version-checked. The search link's scheme stays fixed.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class PumpkinVideoHandler extends VideoController {
    private Context context;
    private String logTag = "PumpkinVideo";

    private String packageName = "com.vcinema.client.tv";

    boolean enabled = false;
    long delay = 1000L;

    public PumpkinVideoHandler(Context context) {
        this.context = context;
        initialize();
    }

    private void initialize() {
    }

    /**
     * Launches the package held in the field; the packageName argument is not read. When the
     * package has no launch intent, getLaunchIntentForPackage returns null and addFlags throws, so
     * control lands in the catch and then on the error path. Only a successful start returns
     * early.
     */
    private void launchVideoApp(String packageName, boolean isShowErr) {
        try {
            if (!TextUtils.isEmpty(this.packageName)) {
                PackageManager packageManager = context.getPackageManager();
                Intent openVideoAppIntent = packageManager.getLaunchIntentForPackage(this.packageName);
                openVideoAppIntent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                context.startActivity(openVideoAppIntent);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With isShowErr false, a failure stays silent; otherwise the apology is spoken through
        // the synthesizer service and logged.
        if (!isShowErr) {
            return;
        }

        WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到南瓜视频.");

        MyLog.d(logTag, "open video app fail, no video app installed!");
    }

    /**
     * Returns true when the text was acted on. The checks run in order: empty text or a null
     * context argument is rejected, VideoUtils.canHandleVideo opens the app, a request verb plus a
     * category word opens the app when little else remains, and anything else becomes a search
     * keyword.
     */
    private boolean handleVoiceRequest(Context context, String packageName, String VoiceText) {
        MyLog.d(logTag, "openVideoSearch--");

        if (TextUtils.isEmpty(VoiceText) || context == null) {
            return false;
        }

        if (VideoUtils.canHandleVideo(this.context, VoiceText)) {
            openVideo();
            return true;
        }

        if ((VoiceText.contains("我要看") || VoiceText.contains("我想看") ||
                VoiceText.contains("我要观看") || VoiceText.contains("我想观看") || VoiceText.contains("打开"))
                && (VoiceText.contains("动画片") || VoiceText.contains("电视剧")
                || VoiceText.contains("纪录片") || VoiceText.contains("电影")
                || VoiceText.contains("少儿") || VoiceText.contains("动漫"))) {
            VoiceText = WordsUtils.deleteSpecialWord(WordsUtils.deleteSpecialWord(VoiceText, "我要看"), "我想看");
            VoiceText = WordsUtils.deleteSpecialWord(WordsUtils.deleteSpecialWord(VoiceText, "我要观看"), "我想观看");
            VoiceText = WordsUtils.deleteSpecialWord(VoiceText, "打开");
            // Fewer than 4 characters left means a bare category request: 我想看纪录片 leaves 纪录片 (3
            // characters), so the app is opened. 我要看电视剧西游记 leaves six characters and goes on to
            // search.
            if (VoiceText.length() < 4) {
                openVideo();
                return true;
            }
        }

        //创建关键字变量以备使用。
        VoiceText = WordsUtils.deleteSpecialWord(VoiceText, "我要观看");
        VoiceText = WordsUtils.deleteSpecialWord(VoiceText, "我想观看");
        VoiceText = WordsUtils.deleteSpecialWord(VoiceText, "我要看");
        VoiceText = WordsUtils.deleteSpecialWord(VoiceText, "我想看");
        VoiceText = WordsUtils.deleteSpecialWord(VoiceText, "我要学");
        VoiceText = WordsUtils.deleteSpecialWord(VoiceText, "我想学");
        try {
            // A version code below 1585 only shows an upgrade toast; the search link is still
            // sent. An exception from the version lookup returns false.
            if (BaseUtils.getPackageVersionCode(this.context, this.packageName) < 1585) {
                WordsUtils.toastShow(this.context, "南瓜电影该版本不支持语音，请升级到最新版本。");
            }
            return launchSearchUri(VoiceText);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Appends the keyword as-is to SEARCH_TEXT and sends it as an implicit VIEW intent; NEW_TASK
     * lets a non-Activity context start it. Returns false when startActivity throws, e.g. when no
     * activity handles the scheme.
     */
    private boolean launchSearchUri(String keyword) {
        try {
            Uri uri = Uri.parse("ngdy://vcinema/openapp?TYPE=65&VIEW_SOURCE=38&SEARCH_TEXT=" + keyword);
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setData(uri);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public long getDelay() {
        return 1000;
    }

    @Override
    public String getPackageName() {
        return this.packageName;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void openVideo() {
        MyLog.d(logTag, "openVideo");
        launchVideoApp(this.packageName, true);
    }

    @Override
    public void openVideo(boolean isShowErr) {
        MyLog.d(logTag, "openVideo");
        launchVideoApp(this.packageName, isShowErr);
    }

    /**
     * The packageName argument is not forwarded; the stored context and package are used.
     */
    @Override
    public boolean handleCommand(String packageName, String VoiceText) {
        return handleVoiceRequest(this.context, packageName, VoiceText);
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
        this.enabled = active;
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
