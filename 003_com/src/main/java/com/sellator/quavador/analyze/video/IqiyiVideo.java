/*
 * Handles voice-driven launch, download and search requests for the single video app package held
 * in packageName. openVideo takes the package from the saved default-video preference.
 * launchVideoApp falls back to findInstalledPackage, and after that to a spoken prompt and a
 * forced install when allowed. All four search overloads funnel into searchVideo, which sorts the
 * text into app-name, history, short category and general requests; general keywords go to
 * IqiyiInterface once its connection is up, polled on the calling thread. Only the Context
 * constructor sets context; with the no-argument one, searchVideo returns false.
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

/**
 * QuavaDorVideo for one package, packageName_default until setPackageName changes it. nextVideo
 * and preVideo only log.
 */
public class IqiyiVideo extends QuavaDorVideo {
    private String logTag = IqiyiVideo.class.getSimpleName();

    /**
     * The package that every launch, install check and search targets; both constructors set it to
     * packageName_default, and only setPackageName replaces it.
     */
    private String packageName = null;
    private Context context = null;

    /**
     * Launches packageName, or, when it is empty, whatever findInstalledPackage(null) yields,
     * which is this.packageName if it is installed. If the package has no launch intent, addFlags
     * throws on the null intent; the catch then lets control fall through to the install path, as
     * for an empty name.
     */
    private void launchVideoApp(String packageName, boolean forceInstallIfNoVideoApp) {
        if (TextUtils.isEmpty(packageName)) {
            packageName = findInstalledPackage(null);
        }
        try {
            if (!TextUtils.isEmpty(packageName)) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT + Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                // Returning here keeps a successful launch from also speaking the not-found prompt
                // and starting an install.
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With false, a failed launch ends silently; openVideo() always passes true.
        if (!forceInstallIfNoVideoApp) {
            return;
        }

        if (!TextUtils.isEmpty("http://apps.vendor.example/apks/preinstall/com.gitvvideo.weihaoapk/update.xml")) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉，该设备未找到语音版爱奇艺，请根据提示更新安装！");
            // Speaks the apology first, then asks the install service to fetch the app from its
            // update descriptor, labelled as a download of the app.
            BaseUtils.startAppInstallServiceForce(context, "http://apps.vendor.example/apks/preinstall/com.gitvvideo.weihaoapk/update.xml", "下载" + "爱奇艺");
        } else {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到爱奇艺视频.");
        }
        MyLog.d(logTag, "open video app fail, no video app installed!");

    }//end launchVideoApp

    String[] categories = {
            "电视剧",
            "电影",
            "动漫",
            "综艺",
            "少儿",
            "娱乐",
            "音乐",
            "旅游",
            "纪录片",
            "搞笑",
            "教育",
            "资讯",
            "财经",
            "体育",
            "军事",
            "片花",
            "汽车",
            "时尚",
            "母婴",
            "脱口秀",
            "科技",
            "最近更新",
            "动画片"
    };

    private String packageName_default = "com.gitvvideo.weihaoapk";

    private void initPackageName(){
        packageName = packageName_default;
    }

    public IqiyiVideo() {
        initPackageName();
    }

    /* tells the user the app is already installed, otherwise starts its download
     */
    private void promptDownloadVideoApp() {
        // Checks this.packageName rather than the preference-resolved default, so after
        // setPackageName the check applies to the new package.
        if (BaseUtils.checkPackageInstalled(context, packageName)) {
            WordsUtils.sendAudioTextToSynthesizerService(context,
                    "亲，该设备已安装爱奇艺，不需要再次下载安装！");
        } else if (!TextUtils.isEmpty("http://apps.vendor.example/apks/preinstall/com.gitvvideo.weihaoapk/update.xml")) {
            WordsUtils.sendAudioFileToSynthesizerService(context,
                    "vf_download_update_prompt_cn.mp3");
            BaseUtils.startAppInstallServiceForce(
                    context, "http://apps.vendor.example/apks/preinstall/com.gitvvideo.weihaoapk/update.xml", "下载" + "爱奇艺");
        }
    }

    @Override
    public long getDelayTime() {
        return 1000;
    }

    @Override
    public String getPackageName() {
        return this.packageName;
    }

    /**
     * No-op: this class uses only packageName for launching and searching.
     */
    @Override
    public void setApiPackageName(String packageName) {
    }

    @Override
    public boolean hasVideoApp() {
        if (BaseUtils.checkPackageInstalled(context, packageName)) {
            return true;
        }

        return false;
    }

    @Override
    public void nextVideo() {
        MyLog.i(logTag, "nextVideo");
    }

    @Override
    public boolean needPreRun() {
        return true;
    }

    @Override
    public void openVideo() {
        MyLog.d(logTag, "openVideo");

        // This is null when the preference names another package or the app is absent;
        // launchVideoApp then retries through findInstalledPackage.
        String packageName = resolveDefaultPackage();

        launchVideoApp(packageName, true);
    }

    @Override
    public void preVideo() {
        MyLog.i(logTag, "preVideo");
    }

    @Override
    public boolean searchByActorName(String input) {
        boolean ret = searchVideo(context, null, input);

        return ret;
    }

    @Override
    public boolean searchByRawName(String input) {
        boolean ret = searchVideo(context, null, input);
        return ret;
    }

    @Override
    public boolean searchByActorName(String packageName, String input) {
        boolean ret = searchVideo(context, packageName, input);

        return ret;
    }

    @Override
    public boolean searchByRawName(String packageName, String input) {
        boolean ret = searchVideo(context, packageName, input);

        return ret;
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public void openVideo(boolean forceInstallIfNoVideoApp) {
        MyLog.d(logTag, "openVideo");

        String packageName = resolveDefaultPackage();

        launchVideoApp(packageName, forceInstallIfNoVideoApp);
    }

    public IqiyiVideo(Context context) {
        this.context = context;

        initPackageName();
    }

    /**
     * Returns the saved default-video package only when it equals packageName and is installed,
     * otherwise null. Example: a preference of com.gitvvideo.weihaoapk, the same packageName and
     * the app installed returns it; a preference naming any other package returns null, even if
     * that package is installed.
     */
    private String resolveDefaultPackage() {
        String pPackageName = null;
        // Reads key defaultPackageVideo from the com.sellator.quavador.setting preferences and
        // falls back to AppTypeInfo.DEFAULT_PACKAGE_VIDEO when the key is unset.
        String defaultPackage = new SharedPrefsCtl("com.sellator.quavador.setting").load(context, "defaultPackageVideo", AppTypeInfo.DEFAULT_PACKAGE_VIDEO);
        if (!TextUtils.isEmpty(defaultPackage)) {
            if (defaultPackage.equals(packageName)) {
                if (BaseUtils.checkPackageInstalled(context, defaultPackage)) {
                    pPackageName = defaultPackage;
                }
            }
        }
        return pPackageName;
    }

    /**
     * Returns true once the request is handled, including the fallbacks that only open the app.
     * Returns false for empty text, a null context, an app that is neither connected nor
     * installed, or an exception during the connection phase.
     */
    private boolean searchVideo(Context context, String packageName, String searchKeyWords) {
        MyLog.d(logTag, "openVideoSearch--");

        if (!TextUtils.isEmpty(searchKeyWords) && context != null) {
            // Text that names the app itself is a request about the app, not a title: with 下载 or
            // 安装 it triggers the download prompt, otherwise the app is opened.
            if (searchKeyWords.contains("爱奇艺") || searchKeyWords.contains("银河奇异果")) {

                if (searchKeyWords.contains("下载") || searchKeyWords.contains("安装")) {
                    promptDownloadVideoApp();
                    return true;
                } else {
                    openVideo();
                    return true;
                }
            }

            // The package is chosen in order: preference default, then the caller's package if it
            // matches packageName, then packageName if installed. With none of these, openVideo
            // runs its own not-found and install handling.
            String pPackageName = resolveDefaultPackage();
            if (TextUtils.isEmpty(pPackageName)) {
                pPackageName = findInstalledPackage(packageName);
            }
            if(TextUtils.isEmpty(pPackageName)){
                this.openVideo();
                return true;
            }

            // History requests are 历史记录 alone, or 观看/播放 together with 记录/历史, e.g. 播放记录. They open
            // the record activity inside the resolved package and fall back to opening the app if
            // that start fails.
            if ((searchKeyWords.contains("历史记录") || ((searchKeyWords.contains("观看") || searchKeyWords.contains("播放")) && (searchKeyWords.contains("记录") || searchKeyWords.contains("历史"))))) {
                Intent intent = new Intent();
                intent.setClassName(pPackageName, "com.gala.video.app.epg.ui.ucenter.record.RecordFavouriteActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    this.context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    this.openVideo();
                }
                return true;
            }

            // A bare category request opens the app instead of searching. For example, 我要看电影
            // reduced to 电影 is under four characters, so openVideo runs; 我想看电视剧西游记 keeps six
            // characters and goes on to the search.
            if ((searchKeyWords.contains("我要看") || searchKeyWords.contains("我想看") || searchKeyWords.contains("我要观看") || searchKeyWords.contains("我想观看") || searchKeyWords.contains("打开"))) {
                if ((searchKeyWords.contains("动画片") || searchKeyWords.contains("电视剧") || searchKeyWords.contains("纪录片") || searchKeyWords.contains("电影") || searchKeyWords.contains("少儿") || searchKeyWords.contains("动漫"))) {
                    searchKeyWords = WordsUtils.deleteSpecialWord(searchKeyWords, "我要看");
                    searchKeyWords = WordsUtils.deleteSpecialWord(searchKeyWords, "我想看");
                    searchKeyWords = WordsUtils.deleteSpecialWord(searchKeyWords, "我要观看");
                    searchKeyWords = WordsUtils.deleteSpecialWord(searchKeyWords, "我想观看");
                    searchKeyWords = WordsUtils.deleteSpecialWord(searchKeyWords, "打开");

                    if (searchKeyWords.length() < 4) {
                        openVideo();
                        return true;
                    }
                }

            }//end if(searchKeyWords.contains("我要看"))

            // Request phrases, including 我要学/我想学, are stripped from any remaining input so that
            // only the content words reach goIqiyi.
            searchKeyWords = WordsUtils.deleteSpecialWord(searchKeyWords, "我要观看");
            searchKeyWords = WordsUtils.deleteSpecialWord(searchKeyWords, "我想观看");
            searchKeyWords = WordsUtils.deleteSpecialWord(searchKeyWords, "我要看");
            searchKeyWords = WordsUtils.deleteSpecialWord(searchKeyWords, "我想看");
            searchKeyWords = WordsUtils.deleteSpecialWord(searchKeyWords, "我要学");
            searchKeyWords = WordsUtils.deleteSpecialWord(searchKeyWords, "我想学");

            try {
                // There are three cases. If already connected, control goes straight to the
                // polling loop. If not connected but installed, it asks for a connection to
                // pPackageName and waits 500 ms. If not installed, it returns false.
                if (IqiyiInterface.getInstance().isConnect()) ;
                else if (hasVideoApp()) {
                    IqiyiInterface.getInstance().checkConnect(this.context, pPackageName);
                    Thread.sleep(500);
                } else {
                    return false;
                }

                // wait up to ten times for the iQIYI service connection
                for (int i = 0; i < 10; i++) {
                    // The worst case is ten failed checks at 500 ms each: about five seconds plus
                    // the first 500 ms, all blocking the calling thread.
                    if (IqiyiInterface.getInstance().isConnect()) {
                        MyLog.d(logTag, "connect successfully");
                        IqiyiInterface.getInstance().goIqiyi(searchKeyWords, "");
                        return true;
                    }

                    IqiyiInterface.getInstance().checkConnect(this.context, pPackageName);
                    Thread.sleep(500);
                } //end for

                MyLog.d(logTag, "IqiyiInterface disconnect========");
                // After the tenth failed check the connection is reset and the app is opened
                // plainly, and the method still reports true.
                IqiyiInterface.getInstance().resetConnect();

                this.openVideo();
                return true;
            } catch (Exception e) {
                // Any exception here, including an interrupted sleep, leads to the final false.
                e.printStackTrace();
            }

        }

        return false;
    }

    /**
     * Returns packageName unchecked when it equals this.packageName; otherwise returns
     * this.packageName if it is installed, else null. Example: findInstalledPackage("other")
     * ignores "other" and returns com.gitvvideo.weihaoapk only if that app is installed.
     */
    private String findInstalledPackage(String packageName) {
        if(!TextUtils.isEmpty(packageName) && packageName.equals(this.packageName)){
            return packageName;
        }
        String pPackageName = null;
        if(TextUtils.isEmpty(pPackageName) && BaseUtils.checkPackageInstalled(context, this.packageName)){
            pPackageName = this.packageName;
        }
        MyLog.d(logTag, "got installed:" + pPackageName);
        return pPackageName;
    }
}
