/*
 * Routes spoken video commands to one fixed video package: it opens that app, starts an install
 * flow when the app is missing, opens its watch-history screen, or passes a cleaned-up search
 * phrase to the app through IqiyiInterface. The constructor sets packageName and reads this host
 * app's own versionCode, and later calls share both fields. Text commands enter handleSearch,
 * which resolves the target through getDefaultPackage and then findInstalledPackage. When nothing
 * usable is found it falls back to openVideo, whose launchPackage path can announce the failure
 * and start an install from IQIYI_UPDATE_URL.
 */
package com.android.video;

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
    /**
     * Both install paths probe this update descriptor with a 1000 ms reachability check before any
     * install service is started.
     */
    private static final String IQIYI_UPDATE_URL = "https://ad.data.vendor.example/apks/preinstall/com.gitvdemo.video/update.xml";

    private String logTag = "IqiyiVideo";

    String[] categories = {"电视剧", "电影", "动漫", "综艺", "少儿", "娱乐",
            "音乐", "旅游", "纪录片", "搞笑", "教育", "资讯", "财经", "体育",
            "军事", "片花", "汽车", "时尚", "母婴", "脱口秀", "科技", "最近更新", "动画片"};

    private Context context;

    private String packageName = null;

    boolean enabled = false;

    long delay = 1000;
    private int versionCode;

    public IqiyiVideoHandler(Context context) {
        this.context = context;
        initPackageInfo();
    }

    /**
     * Reads the package chosen in the settings prefs, defaulting to
     * AppTypeInfo.DEFAULT_PACKAGE_VIDEO, and returns it only when it equals packageName and is
     * installed. For example, a stored "com.other" gives null even if that app is installed, so
     * callers fall through to findInstalledPackage.
     */
    private String getDefaultPackage() {
        SharedPrefsCtl mPrefsControl = new SharedPrefsCtl("com.sellator.quavador.setting");
        String setPackages = mPrefsControl.load(context, "defaultPackageVideo", AppTypeInfo.DEFAULT_PACKAGE_VIDEO);
        if (TextUtils.isEmpty(setPackages)) {
            return null;
        }

        if (setPackages.equals(packageName)) {
            if (!VideoUtils.isPackageInstalled(context, setPackages)) {
                return null;
            }
            return setPackages;
        }

        return null;
    }

    private void initPackageInfo() {
        // versionCode is read for context.getPackageName(), the host app, not the video package;
        // handleSearch uses it to block searching on host versions 14069 through 14075.
        packageName = "com.gitvvideo.weihaoapk";
        versionCode = BaseUtils.getPackageVersionCode(context, context.getPackageName());
    }

    /**
     * If the app is already installed, a spoken notice is given and nothing else happens.
     * Otherwise an install starts only when the update URL answers within 1000 ms; if it does not,
     * this method ends without any spoken feedback.
     */
    private void promptInstall() {
        if (VideoUtils.isPackageInstalled(context, packageName)) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装爱奇艺，不需要再次下载安装！");
            return;
        }

        if (!TextUtils.isEmpty(IQIYI_UPDATE_URL)) {
            if (VideoUtils.isUrlReachable(IQIYI_UPDATE_URL, 1000)) {
                WordsUtils.sendAudioFileToSynthesizerService(context, "vf_download_update_prompt_cn.mp3");
                // Host versions above 14026 use the install overload that takes a label, and 14026
                // or lower use the URL-only overload; launchPackage uses the same threshold.
                if (BaseUtils.getPackageVersionCode(context, context.getPackageName()) > 14026) {
                    BaseUtils.startAppInstallServiceForce(context, IQIYI_UPDATE_URL, "下载爱奇艺");
                } else {
                    BaseUtils.startAppInstallServiceForce(context, IQIYI_UPDATE_URL);
                }
                return;
            }
        }
    }

    @Override
    public void setDelay(long delay) {
        this.delay = delay;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public void setPackageName(String pkgName) {
        packageName = pkgName;
    }

    @Override
    public boolean needsLaunch() {
        return true;
    }

    @Override
    public void playNext() {
        MyLog.i(logTag, "nextVideo");
    }

    @Override
    public void openVideo() {
        MyLog.d(logTag, "openVideo");
        // Whether or not a package was found, the value goes to launchPackage with prompting on,
        // and an empty value makes launchPackage look up an installed package itself.
        String setPkgName = getDefaultPackage();
        if (TextUtils.isEmpty(setPkgName)) {
            launchPackage(setPkgName, true);
        } else {
            launchPackage(setPkgName, true);
        }
    }

    @Override
    public void playPrevious() {
        MyLog.i(logTag, "preVideo");
    }

    /**
     * Returns preferPackage only when it is the same as packageName and installed, and otherwise
     * returns packageName if it is installed, else null, so the result is always packageName or
     * null.
     */
    private String findInstalledPackage(String preferPackage) {
        if (!TextUtils.isEmpty(preferPackage) && preferPackage.equals(packageName)
                && VideoUtils.isPackageInstalled(context, preferPackage)) {
            return preferPackage;
        }
        String preferred = null;
        if (TextUtils.isEmpty(preferred) && VideoUtils.isPackageInstalled(context, packageName)) {
            preferred = packageName;
        }
        MyLog.d(logTag, "got installed:" + preferred);
        return preferred;
    }

    @Override
    public long getDelay() {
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
    public boolean handleCommand(String customPackage) {
        // The customPackage argument is treated as the spoken text, with no preferred package.
        return handleSearch(context, null, customPackage);
    }

    @Override
    public void setNeedsLaunch(boolean needsLaunch) {
        enabled = needsLaunch;
    }

    @Override
    public boolean handleCommandText(String packageName, String text) {
        return handleSearch(context, packageName, text);
    }

    @Override
    public void launchVideo(boolean promptInstall) {
        MyLog.d(logTag, "openVideo");
        String setPkgName = getDefaultPackage();
        if (TextUtils.isEmpty(setPkgName)) {
            launchPackage(setPkgName, promptInstall);
        } else {
            launchPackage(setPkgName, promptInstall);
        }
    }

    /**
     * An empty pkg is resolved through findInstalledPackage. Any exception while getting or
     * starting the launch intent is printed and then handled like the no-package case below.
     * FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity.
     */
    private void launchPackage(String pkg, boolean isPromptInstall) {
        if (TextUtils.isEmpty(pkg)) {
            pkg = findInstalledPackage(null);
        }

        try {
            if (!TextUtils.isEmpty(pkg)) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With prompting off, a failed launch is silent and nothing is logged.
        if(!isPromptInstall){
            return;
        }

        // A reachable URL leads to a spoken apology and a forced install, and an unreachable one
        // leads to a spoken "not found" notice; both cases then log the failure.
        if (!TextUtils.isEmpty(IQIYI_UPDATE_URL) && VideoUtils.isUrlReachable(IQIYI_UPDATE_URL, 1000)) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉，该设备未找到语音版爱奇艺，请根据提示更新安装！");
            if (BaseUtils.getPackageVersionCode(context, context.getPackageName()) > 14026) {
                BaseUtils.startAppInstallServiceForce(context, IQIYI_UPDATE_URL, "下载爱奇艺");
            } else {
                BaseUtils.startAppInstallServiceForce(context, IQIYI_UPDATE_URL);
            }
        } else {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到爱奇艺视频.");
        }
        MyLog.d(logTag, "open video app fail, no video app installed!");
    }

    /**
     * Returns false only for empty text or a null context, when the app is neither connected nor
     * installed, or on an exception; every other path returns true. The checks run in this order:
     * app-name keywords, video package names, package resolution, history phrases, the category
     * shortcut, the version gate, and then the search.
     */
    private boolean handleSearch(Context context, String preferPackage, String text) {
        MyLog.d(logTag, "openVideoSearch--");
        if (TextUtils.isEmpty(text) || null == context) {
            return false;
        }

        // If the text names the app itself, a download or install word sends it to promptInstall,
        // and any other wording just opens the app.
        if (text.contains("爱奇艺") || text.contains("银河奇异果")) {
            if (text.contains("下载") || text.contains("安装")) {
                promptInstall();
                return true;
            }
            openVideo();
            return true;
        }


        if(VideoUtils.isVideoPackage(this.context, text)){
            openVideo();
            return true;
        }

        String installedPackage = getDefaultPackage();
        if (TextUtils.isEmpty(installedPackage)) {
            installedPackage = findInstalledPackage(preferPackage);
        }
        // With no installed package, openVideo leads into launchPackage's install or notice path.
        if (TextUtils.isEmpty(installedPackage)) {
            openVideo();
            return true;
        }

        // Matches "历史记录" on its own, or a watch or play word together with a record or history
        // word, and opens the history activity directly. If that start fails, the app is opened
        // normally instead.
        if (text.contains("历史记录") || ((text.contains("观看") || text.contains("播放")) && (text.contains("记录") || text.contains("历史")))) {
            Intent intent = new Intent();
            intent.setClassName(installedPackage, "com.gala.video.app.epg.ui.ucenter.record.RecordFavouriteActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                this.context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                openVideo();
            }
            return true;
        }

        // For a view or open phrase that contains a category word, the lead-ins are stripped
        // first. "我要看电影" leaves "电影", 2 characters, under 4, so the app is simply opened.
        // "我想看纪录片大自然" leaves 6 characters and goes on to the search.
        if ((text.contains("我要看") || text.contains("我想看") || text.contains("我要观看") || text.contains("我想观看") || text.contains("打开")) && (text.contains("动画片") || text.contains("电视剧") || text.contains("纪录片") || text.contains("电影") || text.contains("少儿") || text.contains("动漫"))) {
            text = WordsUtils.deleteSpecialWord(text, "我要看");
            text = WordsUtils.deleteSpecialWord(text, "我想看");
            text = WordsUtils.deleteSpecialWord(text, "我要观看");
            text = WordsUtils.deleteSpecialWord(text, "我想观看");
            text = WordsUtils.deleteSpecialWord(text, "打开");
            if (text.length() < 4) {
                openVideo();
                return true;
            }
        }

        // the search interface is not compatible with these versions
        if (versionCode >= 14069 && versionCode < 14076) {
            // The toast asks for an upgrade, and the method returns true without searching.
            WordsUtils.toastShow(this.context, "兼容问题，请升级语音软件版本!");
            MyLog.d(logTag, "api not compatible, " + versionCode);
            return true;
        }

        // Request lead-ins are removed so that only the topic reaches the search, for example
        // "我想学画画" becomes "画画".
        text = WordsUtils.deleteSpecialWord(text, "我要观看");
        text = WordsUtils.deleteSpecialWord(text, "我想观看");
        text = WordsUtils.deleteSpecialWord(text, "我要看");
        text = WordsUtils.deleteSpecialWord(text, "我想看");
        text = WordsUtils.deleteSpecialWord(text, "我要学");
        text = WordsUtils.deleteSpecialWord(text, "我想学");
        try {
            IqiyiInterface iqiyiInterface = IqiyiInterface.getInstance();
            // When not yet connected, the method returns false if the app is not installed;
            // otherwise it requests a connection and waits 500 ms before polling.
            if (!iqiyiInterface.isConnect()) {
                if (!isAppInstalled()) {
                    return false;
                }

                iqiyiInterface.checkConnect(this.context, installedPackage);

                Thread.sleep(500L);
            }

            // retry the connection up to 10 times before falling back to opening the app
            for (int i = 0; i < 10; i++) {
                if (iqiyiInterface.isConnect()) {
                    MyLog.d(logTag, "connect successfully");
                    iqiyiInterface.goIqiyi(text, "");
                    return true;
                }

                // Each failed poll asks again and sleeps 500 ms, so the calling thread can block
                // for about 5.5 s in total. On success goIqiyi receives the cleaned text and an
                // empty second argument.
                iqiyiInterface.checkConnect(this.context, installedPackage);

                Thread.sleep(500L);
            }

            MyLog.d(logTag, "IqiyiInterface disconnect========");
            // After the last attempt fails, the connection state is reset so the next command
            // starts fresh, and then the app is opened plainly.
            iqiyiInterface.resetConnect();
            openVideo();
            return true;
        } catch (Exception e) {
            // Any exception, including an InterruptedException from the sleeps, makes the method
            // return false.
            e.printStackTrace();
            return false;
        }
    }
}
