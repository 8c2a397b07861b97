/*
 * Routes spoken commands to one target video app, identified by a package name that is fixed at
 * construction and can later be replaced. handleCommand passes the text to handleSearch, which
 * checks it in a fixed order. App-name phrases open the app or start an install. Watch-history
 * phrases open the record screen directly, and bare category requests just launch the app.
 * Everything else is sent as a search query through the IqiyiInterface singleton, after polling
 * until it connects. When the app can't be resolved or launched, launchApp speaks a prompt and
 * starts a forced install from an update descriptor.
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

public class IqiyiVideoHandler2 extends VideoController {
    /**
     * Supplies shared preferences, the package manager, activity launches and speech output;
     * handleSearch shadows it with its own parameter.
     */
    private Context context;
    private String logTag = "IqiyiVideo";
    String categories[] = {"电视剧", "电影", "动漫",
            "综艺", "少儿", "娱乐", "音乐", "旅游",
            "纪录片", "搞笑", "教育", "资讯", "财经",
            "体育", "军事", "片花", "汽车", "时尚",
            "母婴", "脱口秀", "科技", "最近更新", "动画片"};
    /**
     * Target package: compared with the stored default, checked for installation and launched;
     * setPackageName replaces it.
     */
    private String packageName = null;

    boolean enabled = false;
    long delay = 1000;

    /**
     * Version code of the host app (context.getPackageName()), not of the target; handleSearch
     * uses it to refuse searches for a range of host versions.
     */
    private int versionCode;


    public IqiyiVideoHandler2(Context context) {
        this.context = context;
        initPackage();
    }


    /**
     * Returns the default video package stored in shared preferences only when it equals
     * packageName and is installed. For example, a stored value matching packageName whose app was
     * uninstalled gives null.
     */
    private String getInstalledPackage() {
        String defaultVideoPackagename = new SharedPrefsCtl("com.sellator.quavador.setting").load(context,
                "defaultPackageVideo", AppTypeInfo.DEFAULT_PACKAGE_VIDEO);
        if (TextUtils.isEmpty(defaultVideoPackagename)) {
            return null;
        }
        if (defaultVideoPackagename.equals(packageName)) {
            if (BaseUtils.checkPackageInstalled(context, defaultVideoPackagename)) {
                return defaultVideoPackagename;
            }
        }
        return null;
    }

    /**
     * Returns pkg unchecked when it equals packageName. Otherwise it returns packageName if that
     * is installed, and null if not, because retPackagename is still null at the check.
     */
    private String getInstalledPackage(String pkg) {
        if(!TextUtils.isEmpty(pkg)) {
            if (pkg.equals(packageName)) {
                return pkg;
            }
        }
        String retPackagename = null;
        if(TextUtils.isEmpty(retPackagename) && BaseUtils.checkPackageInstalled(context, packageName)) {
                    retPackagename = packageName;
        }
        MyLog.d(logTag, "got installed:" + retPackagename);
        return retPackagename;
    }

    /**
     * The version code read here belongs to this host app, not to the target package.
     */
    private void initPackage() {
        packageName = "com.gitvvideo.weihaoapk";
        versionCode = BaseUtils.getPackageVersionCode(context, context.getPackageName());
    }


    /**
     * Speaks a notice and returns if the target is already installed. Otherwise it plays a
     * download prompt and starts the forced install service with the update descriptor.
     */
    private void promptInstall() {
        if (BaseUtils.checkPackageInstalled(context, packageName)) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装爱奇艺，不需要再次下载安装！");
            return;
        }
        String url = "https://ad.data.vendor.example/apks/preinstall/com.gitvdemo.video/update.xml";
        if (!TextUtils.isEmpty(url)) {
            WordsUtils.sendAudioFileToSynthesizerService(context, "vf_download_update_prompt_cn.mp3");
            // Hosts with a version code above 14026 also pass a label to the install service.
            if (BaseUtils.getPackageVersionCode(context, context.getPackageName()) > 14026) {
                BaseUtils.startAppInstallServiceForce(context, url, "下载爱奇艺");
            } else {
                BaseUtils.startAppInstallServiceForce(context, url);
            }
        }
    }

    @Override
    public long getDelay() {
        return 1000;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void openVideo(){
        MyLog.d(logTag, "openVideo");
        // Passing true means a failed launch falls through to the install prompt.
        launchApp(getInstalledPackage(), true);
    }

    @Override
    public void openVideo(boolean showInstall){
        MyLog.d(logTag, "openVideo");
        launchApp(getInstalledPackage(), showInstall);
    }

    /**
     * Uses the stored default first; an empty appPkg falls back to getInstalledPackage(null),
     * which yields packageName if installed.
     */
    private void launchApp(String appPkg, boolean showInstall) {
        if(TextUtils.isEmpty(appPkg)) {
            appPkg = getInstalledPackage(null);
        }
        try{
            if(!TextUtils.isEmpty(appPkg)) {
                // getLaunchIntentForPackage returns null for a package with no launcher entry, so
                // addFlags would throw; the catch absorbs this and the method continues to the
                // install handling.
                Intent intent = context.getPackageManager()
                        .getLaunchIntentForPackage(appPkg);
                // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                context.startActivity(intent);
                return;
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        // Callers passing false get a silent failure with no speech or install.
        if (!showInstall) {
            return;
        }

        if (!TextUtils.isEmpty("https://ad.data.vendor.example/apks/preinstall/com.gitvdemo.video/update.xml"))  {
            // Speaks an apology, then starts the install, using the same host-version split as
            // promptInstall.
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉，该设备未找到语音版爱奇艺，请根据提示更新安装！");

            if (BaseUtils.getPackageVersionCode(context, context.getPackageName()) > 14026) {
                BaseUtils.startAppInstallServiceForce(context, "https://ad.data.vendor.example/apks/preinstall/com.gitvdemo.video/update.xml", "下载爱奇艺");
            } else {
                BaseUtils.startAppInstallServiceForce(context, "https://ad.data.vendor.example/apks/preinstall/com.gitvdemo.video/update.xml");
            }
        } else {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到爱奇艺视频.");
        }
        MyLog.d(logTag, "open video app fail, no video app installed!");
    }

    /**
     * Returns false only for empty text or null context, a disconnected interface whose target
     * isn't installed, or an exception. Every other path handles the command and returns true.
     */
    private boolean handleSearch(Context context, String pkg, String text){
        MyLog.d(logTag, "openVideoSearch--");
        if (TextUtils.isEmpty(text) || (context == null)) {
            return false;
        }

        // Naming the app opens it, unless the text also asks to download or install it, which goes
        // to promptInstall.
        if(text.contains("爱奇艺") || text.contains("银河奇异果")) {
            if (text.contains("下载") || text.contains("安装")) {
                promptInstall();
            } else{
                openVideo();
            }
            return true;
        }
        if(VideoAppUtils.isVideoAppName(context, text)) {
            openVideo();
            return true;
        }
        // If neither lookup finds a package, openVideo takes over and ends in the install prompt.
        String videoPackage = getInstalledPackage();
        if (TextUtils.isEmpty(videoPackage)) {
            videoPackage = getInstalledPackage(pkg);
        }
        if (TextUtils.isEmpty(videoPackage)) {
            openVideo();
            return true;
        }
        // && binds tighter than ||, so this matches the history phrase alone, or a watch/play word
        // together with a record/history word.
        if (text.contains("历史记录")
                || (text.contains("观看") || text.contains("播放")) && (text.contains("记录") || text.contains("历史"))) {
            Intent intent2IQIYI = new Intent();
            // Opens the target's record screen by explicit class name; if that activity can't be
            // started, the plain app is launched.
            intent2IQIYI.setClassName(videoPackage, "com.gala.video.app.epg.ui.ucenter.record.RecordFavouriteActivity");
            intent2IQIYI.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                context.startActivity(intent2IQIYI);
            } catch (Exception e) {
                e.printStackTrace();
                openVideo();
            }
            return true;
        }
        if (text.contains("我要看") || text.contains("我想看")
                || text.contains("我要观看") || text.contains("我想观看")
                || text.contains("打开")) {
            // A request phrase plus a bare category opens the app instead of searching. For
            // example, a five-character command made of a three-character request phrase and a
            // two-character category leaves 2 characters, which is under 4.
            if (text.contains("动画片") || text.contains("电视剧")
                    || text.contains("纪录片") || text.contains("电影")
                    || text.contains("少儿") || text.contains("动漫")) {
                // 如果命令中含有 "我要看"， 删除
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
        }
        // Host version codes 14069 through 14075 only show a toast, yet still report the command
        // as handled.
        if ((versionCode >= 14069) && (versionCode < 14076)) {
            WordsUtils.toastShow(context, "兼容问题，请升级语音软件版本!");
            MyLog.d(logTag, "api not compatible, " + versionCode);
            return true;
        }

        // Builds the search query by stripping request and learning phrases; text may already have
        // lost some of them above.
        String text2 = WordsUtils.deleteSpecialWord(text, "我要观看");
        text2 = WordsUtils.deleteSpecialWord(text2, "我想观看");
        text2 = WordsUtils.deleteSpecialWord(text2, "我要看");
        text2 = WordsUtils.deleteSpecialWord(text2, "我想看");
        text2 = WordsUtils.deleteSpecialWord(text2, "我要学");
        text2 = WordsUtils.deleteSpecialWord(text2, "我想学");
        try {
            // isInstalled checks packageName, which can differ from videoPackage when the stored
            // default is used.
            if (!IqiyiInterface.getInstance().isConnect()) {
                if (!isInstalled()) {
                    return false;
                }
                IqiyiInterface.getInstance().checkConnect(context, videoPackage);
                Thread.sleep(500);
            }
            // Polls up to 10 times at 500 ms, so with the first wait the calling thread can block
            // about 5.5 seconds.
            for (int i = 0; i < 10; i++) {
                if (IqiyiInterface.getInstance().isConnect()) {
                    MyLog.d(logTag, "connect successfully");
                    IqiyiInterface.getInstance().goIqiyi(text2, "");
                    return true;
                }
                IqiyiInterface.getInstance().checkConnect(context, videoPackage);
                Thread.sleep(500);
            }
            MyLog.d(logTag, "IqiyiInterface disconnect========");
            // After 10 failed polls the connection is reset and the app is simply opened.
            IqiyiInterface.getInstance().resetConnect();
            openVideo();
            return true;

        } catch (Exception ex) {
            // Interruption of the sleeps or a failure inside the library makes the command count
            // as unhandled.
            ex.printStackTrace();
            return false;
        }

    }

    @Override
    public boolean handleCommand(String pkg, String text){
        return handleSearch(context, pkg, text);
    }

    @Override
    public void setSource(String title) {
    }

    @Override
    public void setDelay(long delay) {
        this.delay = delay;
    }

    @Override
    public void setActive(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * After this, getInstalledPackage() matches only if the stored default equals the new value.
     */
    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public boolean isInstalled(){
        if (BaseUtils.checkPackageInstalled(context, packageName)) {
            return true;
        }
        return false;
    }

}
