package com.android.video;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class PumpkinVideoController extends LiveChannelBase {
    private String tag = "PumpkinVideo";

    /**
     * Default package used for every launch, install check and version-code check until
     * setPackageName replaces it.
     */
    private String packageName = "com.vcinema.client.tv";
    private Context context;

    public PumpkinVideoController(Context context) {
        this.context = context;
        initialize();
    }

    private void initialize() {

    }

    @Override
    public long getDelay() {
        return 1000L;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean isInstalled() {
        if (BaseUtils.checkPackageInstalled(context, packageName)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean supportsControl() {
        return false;
    }

    @Override
    public void playNext() {
        MyLog.i(tag, "nextVideo");
    }

    @Override
    public void launchVideoApp() {
        MyLog.d(tag, "openVideo");
        launchApp(packageName, true);
    }

    @Override
    public void playPrevious() {
        MyLog.i(tag, "preVideo");
    }


    /**
     * Launches the package held in the packageName field. A missing launch intent makes addFlags
     * throw, and the exception is caught. After a failure or an empty package, a spoken apology
     * goes to the synthesizer service only when fromUser is true; otherwise the method returns
     * silently.
     */
    private void launchApp(String appPackage, boolean fromUser) {
        try {
            if(!TextUtils.isEmpty(packageName)) {
                    Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                    intent.addFlags(0x10400000);
                    context.startActivity(intent);
                    return;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        if (!fromUser) {
            return;
        }

        WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到南瓜视频.");
        MyLog.d(tag, "open video app fail, no video app installed!");
    }

    /**
     * ACTION_VIEW on the ngdy deep link lets whichever app handles that scheme open the search. If
     * nothing handles it, startActivity throws and false is returned.
     */
    private boolean searchByUri(String keyword) {
        try {
            Intent intent;
            Uri aNgdyUri = Uri.parse("ngdy://vcinema/openapp?TYPE=" + 65 + "&VIEW_SOURCE=32&SEARCH_TEXT=" + keyword);
            intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setData(aNgdyUri);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void setServicePackage(String servicePackage) {
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public void openVideo(boolean fromUser) {
        MyLog.d(tag,"openVideo");
        launchApp(packageName, fromUser);
    }

    /**
     * The app-command check runs first, then the category shortcut, then the search; null or empty
     * text and a null activity return false.
     */
    private boolean handleVoiceCommand(Context activity, String pkgName, String keyword) {
        MyLog.d(tag, "openVideoSearch--");
        if (TextUtils.isEmpty(keyword) || activity == null) {
            return false;
        }

        if (VideoUtils.handleVideoCommand(context, keyword)) {
            launchVideoApp();
            return true;
        }

        // A request phrase plus a category word opens the app when under 4 characters remain after
        // stripping. For example, if 我要看 is removed from 我要看电影, 电影 is left with 2 characters, so
        // the app opens instead of searching.
        if(keyword.contains("我要看") || keyword.contains("我想看")
                || keyword.contains("我要观看") || keyword.contains("我想观看") || keyword.contains("打开")) {
            if (keyword.contains("动画片") || keyword.contains("电视剧") || keyword.contains("纪录片") || keyword.contains("电影")
                    || keyword.contains("少儿") || keyword.contains("动漫")) {
                keyword = WordsUtils.deleteSpecialWord(keyword, "我要看");
                keyword = WordsUtils.deleteSpecialWord(keyword, "我想看");
                keyword = WordsUtils.deleteSpecialWord(keyword, "我要观看");
                keyword = WordsUtils.deleteSpecialWord(keyword, "我想观看");
                keyword = WordsUtils.deleteSpecialWord(keyword, "打开");
                if (keyword.length() < 4) {
                    launchVideoApp();
                    return true;
                }
            }
        }
        // Longer requests reach here. 打开 is stripped only in the branch above, while 我要学 and 我想学
        // are stripped only here.
        keyword = WordsUtils.deleteSpecialWord(keyword, "我要观看");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我想观看");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我要看");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我想看");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我要学");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我想学");

        try {
            // Installs with a version code below 1585 only get a toast; the search is still
            // attempted.
            if (BaseUtils.getPackageVersionCode(this.context, packageName) < 1585) {
                WordsUtils.toastShow(this.context, "南瓜电影该版本不支持语音，请升级到最新版本。");
            }
            return searchByUri(keyword);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean handleText(String keyword) {
        // Passes a null package name; handleVoiceCommand does not read it.
        return handleVoiceCommand(context, null, keyword);
    }

    @Override
    public boolean handleQuery(String pkgName, String keyword) {
        return handleVoiceCommand(context, pkgName, keyword);
    }
}
