/*
 * Routes spoken commands to one video app, named by packageName, by launching it, opening its
 * watch-record activity, or passing a search keyword over the IqiyiInterface connection.
 * handleCommand tests, in order, phrases naming the app, generic video queries, history requests
 * and bare category requests, and otherwise starts a keyword search. Many paths fall back to
 * openVideo when something is missing or fails. openVideo and openVideoChecked resolve a package
 * through getDefaultPackage and launch it in openApp, which falls back to findInstalledPackage and
 * can offer an install from apkurl. The constructor fills packageName and apiVersion through
 * initPackage.
 */
package app.video2;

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
    private Context context;
    private String logTag = "IqiyiVideo";
    String[] categories = {"电视剧", "电影", "动漫", "综艺", "少儿", "娱乐", "音乐", "旅游", "纪录片", "搞笑", "教育",
            "资讯", "财经", "体育", "军事", "片花", "汽车", "时尚", "母婴", "脱口秀", "科技", "最近更新", "动画片"};
    /**
     * Version code of the hosting app itself, not of the video app, read once in initPackage;
     * handleCommand refuses searches while it lies in 14069 through 14075.
     */
    private int apiVersion;
    public IqiyiVideoHandler(Context context) {
        this.context = context;
        initPackage();
    }

    /**
     * Reads the saved default video package, with AppTypeInfo.DEFAULT_PACKAGE_VIDEO when nothing
     * is saved. The value counts only when it equals packageName and that package is installed, so
     * a different saved app yields null.
     */
    private String getDefaultPackage() {
        SharedPrefsCtl sharedCtl = new SharedPrefsCtl(
                "com.sellator.quavador.setting");
        String result = sharedCtl.load(context, "defaultPackageVideo", AppTypeInfo.DEFAULT_PACKAGE_VIDEO);
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        if (result.equals(packageName)) {
            if (BaseUtils.checkPackageInstalled(context, result)) {
                return result;
            }
        }
        return null;
    }

    /**
     * A pkg equal to packageName is returned only if it is installed. Anything else falls back to
     * packageName only if it is installed, otherwise null.
     */
    private String findInstalledPackage(String pkg) {
        if (!TextUtils.isEmpty(pkg) && pkg.equals(packageName)
                && BaseUtils.checkPackageInstalled(context, pkg))
            return pkg;

        // From here the pkg argument plays no part: the result depends only on whether packageName
        // is installed.
        String retpkg = null;
        if (TextUtils.isEmpty(retpkg)) {
            if (BaseUtils.checkPackageInstalled(context, packageName)) {
                retpkg = packageName;
            }
        }
        MyLog.d(logTag, "got installed:" + retpkg);
        return retpkg;
    }

    /**
     * Package of the video app to drive. It is set in initPackage and replaceable through
     * setPackageName, which changes the app that every install check and default lookup here
     * compares against.
     */
    private String packageName = null;
    private void initPackage() {

        packageName = "com.gitvvideo.weihaoapk";
        // Reads the version code of this host app, not of the video app.
        apiVersion = BaseUtils.getPackageVersionCode(context, context.getPackageName());
    }

    /**
     * If the app is already installed, it only says so and stops. Otherwise, with a nonempty
     * apkurl, it plays a download prompt and forces an install. Host versions above 14026 get the
     * extra title argument.
     */
    private void promptInstall() {
        if (BaseUtils.checkPackageInstalled(context,packageName)) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装爱奇艺，不需要再次下载安装！");
            return;
        }
        if (!TextUtils.isEmpty(apkurl)) {
            WordsUtils.sendAudioFileToSynthesizerService(context, "vf_download_update_prompt_cn.mp3");
            if (BaseUtils.getPackageVersionCode(context, context.getPackageName()) > 14026) {
                BaseUtils.startAppInstallServiceForce(context, apkurl, "下载爱奇艺");
            } else {
                BaseUtils.startAppInstallServiceForce(context, apkurl);
            }
        }
    }

    /**
     * An empty name falls back to findInstalledPackage. If getLaunchIntentForPackage returns null,
     * addFlags throws and the exception is caught, so a missing app ends up in the prompt path
     * below. That path runs only when fromUser is true: it offers an install, or speaks a
     * not-found message when apkurl is empty.
     */
    private void openApp(String packageName, boolean fromUser) {
        if (TextUtils.isEmpty(packageName)) {
            packageName = findInstalledPackage(null);
        }
        try {
            if (!TextUtils.isEmpty(packageName)) {
                Intent intent = context.getPackageManager()
                        .getLaunchIntentForPackage(packageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                context.startActivity(intent);
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (!fromUser)
            return;
        if (!TextUtils.isEmpty(apkurl)) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉，该设备未找到语音版爱奇艺，请根据提示更新安装！");
            if (BaseUtils.getPackageVersionCode(context, context.getPackageName()) > 14026)
                BaseUtils.startAppInstallServiceForce(context, apkurl, "下载爱奇艺");
            else
                BaseUtils.startAppInstallServiceForce(context, apkurl);
        }else {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到爱奇艺视频.");
        }

        MyLog.d(logTag, "open video app fail, no video app installed!");
    }

    /**
     * Returns true whenever the command was consumed, including each fallback to openVideo. It
     * returns false only for empty text or a null context, an uninstalled packageName before
     * connecting, or an exception in the connection code.
     */
    private boolean handleCommand(Context context, String pendingTxt, String text) {
        MyLog.d(logTag, "openVideoSearch--");
        if (TextUtils.isEmpty(text) || context == null)
            return false;
        // Naming the app directly: download or install words trigger promptInstall, and anything
        // else just opens it.
        if (text.contains("爱奇艺") || text.contains("银河奇异果")) {
            if (text.contains("下载") || text.contains("安装")) {
                promptInstall();
            } else
                openVideo();
            return true;
        }
        if (VideoUtils.isVideoQuery(this.context, text)) {
            openVideo();
            return true;
        }
        // Prefers the saved default when it matches packageName; otherwise uses whichever of
        // pendingTxt or packageName is installed. With neither, the app is opened, which then
        // offers an install.
        String pkg = getDefaultPackage();
        if (TextUtils.isEmpty(pkg))
            pkg = findInstalledPackage(pendingTxt);

        if (TextUtils.isEmpty(pkg)) {
            openVideo();
            return true;
        }

        // 查询历史记录，打开收藏记录
        if ((text.contains("历史记录"))
                || ((text.contains("观看") || text.contains("播放"))
                && (text.contains("记录") || text.contains("历史")))) {
            Intent intent = new Intent();
            intent.setClassName(pkg, "com.gala.video.app.epg.ui.ucenter.record.RecordFavouriteActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                openVideo();
            }
            return true;
        }
        // For a bare category request, the lead phrases are deleted from text. If fewer than 4
        // characters remain, the app is opened instead of searching. Longer text goes on to the
        // search with these phrases already removed.
        if ((text.contains("我要看") || text.contains("我想看") || text.contains("我要观看")
                || text.contains("我想观看") || text.contains("打开"))) {
            if (text.contains("动画片") || text.contains("电视剧")
                    || text.contains("纪录片") || text.contains("电影") || text.contains("少儿") || text.contains("动漫")) {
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

        // Host versions 14069 through 14075 get a toast and no search, yet the command is reported
        // as handled.
        if (apiVersion >= 14069 && apiVersion < 14076) {
            WordsUtils.toastShow(context, "兼容问题，请升级语音软件版本!");
            MyLog.d(logTag, "api not compatible, " + apiVersion);
            return true;
        }

        // Removes request phrases so that mostly the title reaches goIqiyi.
        String keyword = WordsUtils.deleteSpecialWord(text, "我要观看");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我想观看");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我要看");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我想看");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我要学");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我想学");
        try {
            // When no connection exists yet, one connect attempt gets 500 ms, but only if
            // packageName is installed; otherwise the search is abandoned with false.
            if(!IqiyiInterface.getInstance().isConnect()) {
                if (isInstalled()) {
                    IqiyiInterface.getInstance().checkConnect(context, pkg);
                    Thread.sleep(500);
                } else {
                    return false;
                }
            }

            // retry the connection up to 10 times before falling back to opening the app
            int i = 0;
            // Each failed check re-requests the connection and sleeps 500 ms on the calling
            // thread, so a dead connection blocks for about 5.5 s in all before resetConnect and
            // openVideo.
            while (i++ < 10) {
                if (IqiyiInterface.getInstance().isConnect()) {
                    MyLog.d(logTag, "connect successfully");
                    IqiyiInterface.getInstance().goIqiyi(keyword, "");
                    return true;
                }
                IqiyiInterface.getInstance().checkConnect(context, pkg);
                Thread.sleep(500);
            }
            MyLog.d(logTag, "IqiyiInterface disconnect========");
            IqiyiInterface.getInstance().resetConnect();
            openVideo();
            return true;

        } catch (Exception e) {

            e.printStackTrace();
            return false;
        }
    }
    /**
     * Always 1000, whatever was stored through setDelay.
     */
    @Override
    public long getDelay() {
        return 1000;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean needsLaunch() {
        return true;
    }

    @Override
    public void openVideo() {
        MyLog.d(logTag, "openVideo");
        openApp(getDefaultPackage(), true);
    }

    /**
     * Same as openVideo, but a false fromUser suppresses the install and not-found prompts.
     */
    @Override
    public void openVideoChecked(boolean fromUser) {
        MyLog.d(logTag, "openVideo");
        openApp(getDefaultPackage(), fromUser);
    }

    @Override
    public boolean handleCommand(String pendingTxt, String text) {
        return handleCommand(context, pendingTxt, text);
    }

    @Override
    public void setSource(String source) {
    }

    /**
     * Written by setDelay; getDelay does not read it.
     */
    long delay = 1000;
    @Override
    public void setDelay(long delay) {
        this.delay = delay;
    }

    @Override
    public void setNeedsLaunch(boolean enable) {
        this.enabled = enable;
    }

    /**
     * Replaces the target app for getDefaultPackage, findInstalledPackage, promptInstall,
     * isInstalled and the launch fallback.
     */
    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Checks packageName only, not the pkg chosen in handleCommand.
     */
    public boolean isInstalled() {
        if (BaseUtils.checkPackageInstalled(context, packageName))
            return true;
        return false;
    }

    /**
     * Install source for promptInstall and openApp; both skip the install when it is empty.
     */
    String apkurl = "https://downloads.example/apks/preinstall/com.gitvdemo.video/update.xml";
    boolean enabled = false;

}
