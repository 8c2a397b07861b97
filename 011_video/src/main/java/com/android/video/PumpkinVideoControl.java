/*
 * Wraps one TV video app behind the VideoController interface: it opens the app through its launch
 * intent, or sends the app a search through a custom view URI. Voice text comes in through
 * handleCommand or handleCommandText, and both lead to handleVoiceCommand. That method opens the
 * app outright when the text names a video package or asks only for a content category. Otherwise
 * it strips the request phrases and hands the rest to openSearchUri. The Context given to the
 * constructor is used for every intent, package lookup, toast and speech call, and
 * handleVoiceCommand returns false when it is null.
 */
package com.android.video;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class PumpkinVideoControl extends VideoController {
    private String logTag = "PumpkinVideo";
    /**
     * The package that is launched, checked for installation and queried for its version code;
     * setPackageName replaces it.
     */
    private String packageName = "com.vcinema.client.tv";
    boolean flag = false;
    long delay = 1000L;

    private Context context;

    public PumpkinVideoControl(Context context) {
        this.context = context;
        init();
    }

    private void init() {
    }

    @Override
    public void setDelay(long stepMillis) {
        this.delay = stepMillis;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public boolean needsLaunch() {
        return false;
    }

    @Override
    public void playNext() {
        MyLog.i(logTag, "nextVideo");
    }

    @Override
    public void openVideo() {
        MyLog.d(logTag, "openVideo");
        // openVideo always passes true for userAction, so a failed launch from here is announced
        // by speech.
        launchApp(packageName, true);
    }

    @Override
    public void playPrevious() {
        MyLog.i(logTag, "preVideo");
    }

    /**
     * Appends the search text unchanged to the fixed URI and fires an ACTION_VIEW intent. NEW_TASK
     * is needed because the stored Context need not be an Activity. Returns false only if building
     * or starting the intent throws, for example when no installed app handles the scheme.
     */
    private boolean openSearchUri(String srhText) {
        boolean ret = true;
        String uriScheme = "ngdy://vcinema/openapp?TYPE=65&VIEW_SOURCE=38&SEARCH_TEXT=";
        try {
            Uri uri = Uri.parse(uriScheme + srhText);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setData(uri);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    @Override
    public long getDelay() {
        // Reports a fixed 1000 ms step.
        return 1000;
    }

    @Override
    public void setServicePackage(String servicePackage) {
    }

    @Override
    public boolean isAppInstalled() {
        if (VideoUtils.isPackageInstalled(context, packageName)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean handleCommand(String text) {
        // Command entry with no source package; it shares handleVoiceCommand with
        // handleCommandText.
        return handleVoiceCommand(context, null, text);
    }

    @Override
    public void setNeedsLaunch(boolean flag) {
        this.flag = flag;
    }

    @Override
    public boolean handleCommandText(String packageName, String text) {
        return handleVoiceCommand(context, packageName, text);
    }

    @Override
    public void launchVideo(boolean userAction) {
        MyLog.d(logTag, "openVideo");
        launchApp(packageName, userAction);
    }

    private void launchApp(String packageName, boolean userAction) {
        try {
            if (!TextUtils.isEmpty(this.packageName)) {
                // getLaunchIntentForPackage returns null when the package has no launcher entry,
                // so addFlags throws, control drops into the catch and then reaches the fallback
                // below.
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(this.packageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                context.startActivity(intent);
                // Returning here skips the failure message, which is reached only after an
                // exception or when the package field is empty.
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Background launches fail with no message; only user-initiated ones speak an apology
        // through the synthesizer service and log the failure.
        if (!userAction) return;
        WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到南瓜视频.");
        MyLog.d(logTag, "open video app fail, no video app installed!");
    }

    private boolean handleVoiceCommand(Context context, String packageName, String text) {
        MyLog.d(logTag, "openVideoSearch--");
        // Empty text or a null context is rejected before any matching.
        if (TextUtils.isEmpty(text) || context == null) {
            return false;
        }

        // Text that names a video package just opens this app, without a search.
        if (VideoUtils.isVideoPackage(this.context, text)) {
            openVideo();
            return true;
        }

        if (text.contains("我要看") || text.contains("我想看") || text.contains("我要观看") || text.contains("我想观看") || text.contains("打开")) {
            if (text.contains("动画片") || text.contains("电视剧") || text.contains("纪录片") || text.contains("电影") || text.contains("少儿") || text.contains("动漫")) {
                // The phrases are removed from text itself, so when four or more characters
                // remain, the stripped text flows into the search below. Example, if
                // deleteSpecialWord removes the phrase: 我要看电影 leaves 电影, two characters, so the
                // app simply opens; 我想看电影流浪地球 leaves six characters and is searched.
                text = WordsUtils.deleteSpecialWord(text, "我要看");
                text = WordsUtils.deleteSpecialWord(text, "我想看");
                text = WordsUtils.deleteSpecialWord(text, "我要观看");
                text = WordsUtils.deleteSpecialWord(text, "我想观看");
                text = WordsUtils.deleteSpecialWord(text, "打开");
                // Only a category name is left, so just open the app
                if (text.length() < 4) {
                    openVideo();
                    return true;
                }
            }
        }

        // Request phrases for watching and learning are dropped here; 打开 is gone only if the
        // category branch above already stripped it. Example: 我要看流浪地球 searches 流浪地球.
        String search = WordsUtils.deleteSpecialWord(text, "我要观看");
        search = WordsUtils.deleteSpecialWord(search, "我想观看");
        search = WordsUtils.deleteSpecialWord(search, "我要看");
        search = WordsUtils.deleteSpecialWord(search, "我想看");
        search = WordsUtils.deleteSpecialWord(search, "我要学");
        search = WordsUtils.deleteSpecialWord(search, "我想学");

        try {
            // Older app versions lack voice search support
            int code = BaseUtils.getPackageVersionCode(this.context, this.packageName);
            // Below 1585 the user gets a toast, but the search URI is still sent.
            if (code < 1585) {
                WordsUtils.toastShow(this.context, "南瓜电影该版本不支持语音，请升级到最新版本。");
            }
            return openSearchUri(search);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
