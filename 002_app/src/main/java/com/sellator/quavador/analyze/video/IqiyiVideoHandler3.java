/*
 * Turns recognised voice text into actions on a tablet video app whose package name is set in
 * initPackageName and can be replaced through setPackageName. handleCommand passes the text to
 * handleVoiceSearch, which opens the app, runs the install prompt, or starts an ACTION_VIEW search
 * link built from the text once the request phrases are removed. Opening goes through launchApp,
 * which finds a package with findInstalledPackage when none is given and can speak a not-found
 * message when nothing starts. The packageName field is the shared state that every launch, search
 * and installed check reads.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class IqiyiVideoHandler3 extends VideoController {
    private Context context;
    private String logTag = "IqiyiPad";

    /**
     * Null until the constructor calls initPackageName, so that call must come before any launch,
     * search or install check.
     */
    private String packageName = null;

    boolean enabled = false;

    long delay = 1000;

    public IqiyiVideoHandler3(Context context) {
        this.context = context;

        initPackageName();
    }

    /**
     * Returns the argument only when it equals packageName; otherwise it returns packageName if
     * that package is installed, else null.
     */
    private String findInstalledPackage(String user_package) {
        String package_to_launch;
        if (!TextUtils.isEmpty(user_package) && user_package.equals(packageName)) {
            return user_package;
        }

        package_to_launch = null;
        if (TextUtils.isEmpty(package_to_launch)) {
            // all else is failed.
            if (BaseUtils.checkPackageInstalled(context,
                    packageName)) {
                package_to_launch = packageName;
            }
        }
        MyLog.d(logTag, "got installed:" + package_to_launch);
        return package_to_launch;
    }

    private void initPackageName() {
        packageName = "com.qiyi.video.pad";
    }

    private void promptInstall() {
        // When the app is already installed, a spoken notice takes the place of any download and
        // the method stops here.
        if (BaseUtils.checkPackageInstalled(context,
                packageName)) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装爱奇艺，不需要再次下载安装！");
            return;
        }
        String download_node = "";
        if (!TextUtils.isEmpty(download_node)) {
            WordsUtils
                    .sendAudioFileToSynthesizerService(context, "vf_download_update_prompt_cn.mp3");
            if (BaseUtils.getPackageVersionCode(context,
                    context.getPackageName()) > 14026) {
                BaseUtils.startAppInstallServiceForce(context, "", "下载爱奇艺");

            } else {
                BaseUtils.startAppInstallServiceForce(context, "");
            }
        }
    }

    /**
     * An empty user_package is resolved to packageName only if it is installed; showToast only
     * controls the spoken feedback when nothing could be started.
     */
    private void launchApp(String user_package, boolean showToast) {
        if (TextUtils.isEmpty(user_package)) {
            user_package = findInstalledPackage(null);
        }
        try {
            if (!TextUtils.isEmpty(user_package)) {
                Intent intent = context.getPackageManager()
                        .getLaunchIntentForPackage(user_package);
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                // NEW_TASK lets startActivity work from a non-Activity context such as a service,
                // and CLEAR_TOP reuses an existing instance of the target activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                return;
            }
        } catch (Exception ex) {
            // A lookup or start that throws is printed, and control falls through to the not-found
            // handling below instead of returning.
            ex.printStackTrace();
        }
        // Reached only when no activity was started, either because no package resolved or because
        // the launch threw.
        if (showToast) {
            String download_node = "";
            if (!TextUtils.isEmpty(download_node)) {
                WordsUtils.sendAudioTextToSynthesizerService(context,
                                "抱歉，该设备未找到语音版爱奇艺，请根据提示更新安装！");

                if (BaseUtils.getPackageVersionCode(context,
                        context.getPackageName()) > 14026) {
                    BaseUtils.startAppInstallServiceForce(context, "", "下载爱奇艺");

                } else {
                    BaseUtils.startAppInstallServiceForce(context, "");
                }
            } else {
                WordsUtils.sendAudioTextToSynthesizerService(context,
                                "抱歉,未找到爱奇艺视频.");
            }
            MyLog.d(logTag, "open video app fail, no video app installed!");
        }
    }

    private boolean handleVoiceSearch(Context context, String extra, String text) {
        MyLog.d(logTag, "openVideoSearch--");
        // The null check tests the context argument, while the launches below use the field
        // this.context.
        if (TextUtils.isEmpty(text) || context == null) {
            return false;
        }
        // The app's own name, with a download or install word, runs the install prompt; the name
        // alone opens the app, and both cases end here.
        if (text.contains("爱奇艺") || text.contains("银河奇异果")) {
            if (text.contains("下载") || text.contains("安装")) {
                promptInstall();
            } else {
                openVideo();
            }
            return true;
        } else if (VideoAppUtils.isVideoAppNameWithPackage(this.context, text, packageName)) {
            openVideo();
            return true;
        }
        // Each request phrase is passed to deleteSpecialWord in turn, so the remaining text is
        // used as the search keyword.
        String keywords = WordsUtils.deleteSpecialWord(text, "我要观看");
        keywords = WordsUtils.deleteSpecialWord(keywords, "我想观看");
        keywords = WordsUtils.deleteSpecialWord(keywords, "我要看");
        keywords = WordsUtils.deleteSpecialWord(keywords, "我想看");
        keywords = WordsUtils.deleteSpecialWord(keywords, "我要学");
        keywords = WordsUtils.deleteSpecialWord(keywords, "我想学");

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage(packageName);
            intent.setData(
                    Uri.parse("iqiyi://mobile/search?keyword=" + Uri.encode(keywords)));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.context.startActivity(intent);
            // True means startActivity returned; if no activity handles the link, it throws (for
            // example ActivityNotFoundException) and the method returns false.
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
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
        return false;
    }

    @Override
    public void openVideo() {
        MyLog.d(logTag, "openVideo");
        launchApp(packageName, true);
    }

    @Override
    public void openVideo(boolean isWithLaunchApp) {
        MyLog.d(logTag, "openVideo");
        launchApp(packageName, isWithLaunchApp);
    }

    @Override
    public boolean handleCommand(String extra, String text) {
        return handleVoiceSearch(context, extra, text);
    }

    @Override
    public void setSource(String text) {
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
        // An empty or null name is logged and ignored, so the previous package name stays in use.
        if (TextUtils.isEmpty(packageName)) {
            MyLog.d(logTag, "setPackageName error, null");
            return;
        }
        this.packageName = packageName;
    }
}
