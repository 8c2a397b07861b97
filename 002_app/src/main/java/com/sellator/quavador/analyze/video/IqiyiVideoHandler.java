/*
 * Routes recognized voice text to a video app: it opens the app, asks for installation, shows the
 * app's watch history, or hands a search to the app through the IqiyiInterface singleton.
 * handleVoiceCommand first tries requests that name the app, then VideoUtils.canHandleVideo. After
 * that it needs a package, taken from the saved default or the installed packageName, before
 * trying history, short category requests and search. The search step can block the calling thread
 * for several seconds while it waits for IqiyiInterface to connect. openVideo ends in the
 * installer when the launch fails and prompting is on.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.AppTypeInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.WordsUtils;
import com.sellator.iqiyilibrary.IqiyiInterface;

public class IqiyiVideoHandler extends VideoController {
    private String logTag = "IqiyiVideo";
    private Context context;
    private String packageName = null;
    /**
     * This app's own version code, read once in initialize. handleVoiceCommand refuses searches
     * for one range of it.
     */
    private int versionCode;
    boolean promptEnabled = false;
    long delay = 1000L;

    public IqiyiVideoHandler(Context context) {
        this.context = context;
        initialize();
    }

    /**
     * Reads the default video package from settings, falling back to
     * AppTypeInfo.DEFAULT_PACKAGE_VIDEO when none is stored. It returns that value only when it
     * equals packageName and is installed, so the result is always packageName or null.
     */
    private String loadSavedPackage() {
        SharedPrefsCtl sharedPrefsCtl = new SharedPrefsCtl("com.sellator.quavador.setting");
        String savedPackage = sharedPrefsCtl.load(context, "defaultPackageVideo",
                AppTypeInfo.DEFAULT_PACKAGE_VIDEO);
        if (TextUtils.isEmpty(savedPackage)) {
            return null;
        }
        if (savedPackage.equals(packageName)
                && VideoUtils.isPackageInstalled(context, savedPackage)) {
            return savedPackage;
        }
        return null;
    }

    /**
     * Returns the preferred name only if it equals packageName and is also installed. Otherwise
     * returns packageName when installed, else null. Either way the result is packageName or null.
     */
    private String resolveInstalledPackage(String preferredPackage) {
        if (!TextUtils.isEmpty(preferredPackage) && preferredPackage.equals(packageName)
                && VideoUtils.isPackageInstalled(context, preferredPackage)) {
            return preferredPackage;
        }
        String onlineApp = null;
        String gotPackage = onlineApp;

        if (TextUtils.isEmpty(gotPackage)) {
            gotPackage = (VideoUtils.isPackageInstalled(context, packageName) ? packageName : null);
        }
        MyLog.d(logTag, "got installed:" + gotPackage);
        return gotPackage;
    }

    private void initialize() {
        packageName = "com.gitvvideo.weihaoapk";
        versionCode = BaseUtils.getPackageVersionCode(context, context.getPackageName());
    }

    @Override
    public long getDelay() {
        return 1000L;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    String[] categoryKeywords = {
            "电视剧", "电影", "动漫", "综艺", "少儿",
            "娱乐", "音乐", "旅游", "纪录片", "搞笑",
            "教育", "资讯", "财经", "体育", "军事",
            "片花", "汽车", "时尚", "母婴", "脱口秀", "科技", "最近更新", "动画片"};

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void openVideo() {
        MyLog.d(logTag, "openVideo");
        // A null from loadSavedPackage is replaced inside launchVideoApp by
        // resolveInstalledPackage(null).
        launchVideoApp(loadSavedPackage(), true);
    }

    @Override
    public void openVideo(boolean prompt) {
        MyLog.d(logTag, "openVideo");
        launchVideoApp(loadSavedPackage(), prompt);
    }

    @Override
    public boolean handleCommand(String pkgName, String voiceInput) {
        return handleVoiceCommand(context, pkgName, voiceInput);
    }

    @Override
    public void setSource(String keyword) {

    }

    @Override
    public void setDelay(long delay) {
        this.delay = delay;
    }

    @Override
    public void setActive(boolean prompt) {
        this.promptEnabled = prompt;
    }

    @Override
    public void setPackageName(String packageName) {
        // Stores the value as given, with no empty check. Later install checks, launches and
        // searches use it directly.
        this.packageName = packageName;
    }

    public boolean isVideoAppInstalled() {
        return VideoUtils.isPackageInstalled(context, packageName);
    }

    // local functions
    private void installVideoApp() {
        String targetPackage = packageName;
        Context context = this.context;
        if (VideoUtils.isPackageInstalled(context, targetPackage)) {
            WordsUtils.sendAudioTextToSynthesizerService(this.context,
                    "亲，该设备已安装爱奇艺，不需要再次下载安装！");
            return;
        }
        String versionCheckUrl = "http://update.vendor.example/apks/preinstall/com.gitvdemo.video/update.xml";
        if (!TextUtils.isEmpty(versionCheckUrl)) {
            WordsUtils.sendAudioFileToSynthesizerService(this.context, "vf_download_update_prompt_cn.mp3");
            context = this.context;
            if (BaseUtils.getPackageVersionCode(context, context.getPackageName()) > 14026) {
                BaseUtils.startAppInstallServiceForce(this.context, versionCheckUrl, "下载爱奇艺");
            } else {
                BaseUtils.startAppInstallServiceForce(this.context, versionCheckUrl);
            }
        }
    }

    // local functions
    private void launchVideoApp(String launchPackageName, boolean promptEnabled) {
        if (TextUtils.isEmpty(launchPackageName)) {
            launchPackageName = resolveInstalledPackage(null);
        }

        try {
            if (!TextUtils.isEmpty(launchPackageName)) {
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(launchPackageName);

                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                context.startActivity(launchIntent);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when no launch happened. Without prompting it returns quietly; with
        // prompting it speaks a not-found message and starts the install service.
        if (!promptEnabled) {
            return;
        }
        String versionCheckUrl = "http://update.vendor.example/apks/preinstall/com.gitvdemo.video/update.xml";
        if (!TextUtils.isEmpty(versionCheckUrl)) {
            WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉，该设备未找到语音版爱奇艺，请根据提示更新安装！");
            Context context = this.context;

            if (BaseUtils.getPackageVersionCode(context, context.getPackageName()) > 14026) {
                BaseUtils.startAppInstallServiceForce(this.context, versionCheckUrl, "下载爱奇艺");

            } else {
                BaseUtils.startAppInstallServiceForce(this.context, versionCheckUrl);
            }
        } else {
            WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,未找到爱奇艺视频.");
        }

        MyLog.d(logTag, "open video app fail, no video app installed!");
    }

    /**
     * Returns true for every route taken, even when that route falls back to openVideo. Returns
     * false for empty input, a null context, a missing app before connecting, or an exception
     * during search.
     */
    private boolean handleVoiceCommand(Context context, String defVideoPackage, String voiceInput) {
        MyLog.d(logTag, "openVideoSearch--");
        if (TextUtils.isEmpty(voiceInput) || context == null) {
            return false;
        }
        if (voiceInput.contains("爱奇艺") || voiceInput.contains("银河奇异果")) {
            if (voiceInput.contains("下载") || voiceInput.contains("安装")) {
                installVideoApp();
            } else {
                openVideo();
            }
            return true;
        }
        else if (VideoUtils.canHandleVideo(this.context, voiceInput)) {
            openVideo();
            return true;
        }
        // Both lookups only accept packageName, so finalPackageName is packageName when it is
        // installed and null otherwise. With no package, openVideo runs, which can lead to the
        // install prompt.
        String loadDefPackage = loadSavedPackage();
        String finalPackageName = loadDefPackage;
        if (TextUtils.isEmpty(finalPackageName)) {
            finalPackageName = resolveInstalledPackage(defVideoPackage);
        }

        if (TextUtils.isEmpty(finalPackageName)) {
            openVideo();
            return true;
        }
        else if (voiceInput.contains("历史记录") || ((voiceInput.contains("观看")
                || voiceInput.contains("播放")) && (voiceInput.contains("记录") || voiceInput.contains("历史")))) {

            Intent intent = new Intent();
            // History opens a named activity inside finalPackageName. If that start fails, the app
            // is opened instead and the result is still true.
            intent.setClassName(finalPackageName, "com.gala.video.app.epg.ui.ucenter.record.RecordFavouriteActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                openVideo();
            }
            return true;
        }
        // tab category
        else if ((voiceInput.contains("我要看") || voiceInput.contains("我想看")
                || voiceInput.contains("我要观看") || voiceInput.contains("我想观看") || voiceInput.contains("打开"))
                && (voiceInput.contains("动画片")
                || voiceInput.contains("电视剧") || voiceInput.contains("纪录片")
                || voiceInput.contains("电影") || voiceInput.contains("少儿")
                || voiceInput.contains("动漫"))) {
            String searchCommand1 = voiceInput;
            searchCommand1 = WordsUtils.deleteSpecialWord(searchCommand1, "我要看");
            searchCommand1 = WordsUtils.deleteSpecialWord(searchCommand1, "我想看");
            searchCommand1 = WordsUtils.deleteSpecialWord(searchCommand1, "我要观看");
            searchCommand1 = WordsUtils.deleteSpecialWord(searchCommand1, "我想观看");
            searchCommand1 = WordsUtils.deleteSpecialWord(searchCommand1, "打开");
            voiceInput = searchCommand1;
            if (searchCommand1.length() < 4) {
                openVideo();
                return true;
            }
        }

        // speech app versions with an incompatible interface
        if (versionCode >= 14069 && versionCode < 14076) {
            WordsUtils.toastShow(this.context, "兼容问题，请升级语音软件版本!");
            MyLog.d(logTag, "api not compatible, " + versionCode);
            return true;
        }

        String searchCommand = voiceInput;
        searchCommand = WordsUtils.deleteSpecialWord(searchCommand, "我要观看");
        searchCommand = WordsUtils.deleteSpecialWord(searchCommand, "我想观看");
        searchCommand = WordsUtils.deleteSpecialWord(searchCommand, "我要看");
        searchCommand = WordsUtils.deleteSpecialWord(searchCommand, "我想看");
        searchCommand = WordsUtils.deleteSpecialWord(searchCommand, "我要学");
        searchCommand = WordsUtils.deleteSpecialWord(searchCommand, "我想学");

        try {
            // When not yet connected, an uninstalled packageName ends the command with false.
            // Otherwise it asks for a connection to finalPackageName and waits 500 ms before
            // polling.
            if (!IqiyiInterface.getInstance().isConnect()) {
                if (!isVideoAppInstalled()) {
                    return false;
                }
                IqiyiInterface.getInstance().checkConnect(context, finalPackageName);
                Thread.sleep(500L);
            }

            // wait for the connection, checking up to 10 times
            int count = 10;
            // count drops before each test, so isConnect is polled ten times, at counts 9 down to
            // 0. Each miss triggers another connect request and a 500 ms sleep. At -1 it resets
            // the connection and opens the app, so the worst case is about 5.5 s including the
            // first sleep.
            while (true) {
                count--;
                if (count < 0) {
                    MyLog.d(logTag, "IqiyiInterface disconnect========");
                    IqiyiInterface.getInstance().resetConnect();
                    openVideo();
                    return true;
                }
                if (IqiyiInterface.getInstance().isConnect()) {
                    MyLog.d(logTag, "connect successfully");
                    // On a successful connection, the stripped command is handed to goIqiyi once
                    // and the loop ends.
                    IqiyiInterface.getInstance().goIqiyi(searchCommand, "");
                    break;
                }
                IqiyiInterface.getInstance().checkConnect(context, finalPackageName);
                Thread.sleep(500L);
            }
            return true;
        } catch (Exception e) {
            // An interrupted sleep or any exception from the library ends the command here with
            // false.
            e.printStackTrace();
            return false;
        }
    }
}
