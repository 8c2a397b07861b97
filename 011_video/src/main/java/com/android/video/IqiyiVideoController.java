/*
 * Drives a single video app on the device from voice commands. It can start the app through its
 * launch intent, open the app's in-app search through a custom URI, or speak prompts through the
 * speech synthesizer service. handleCommand and handleCommandText both pass into
 * handleVoiceCommand, which picks one of these paths from the words in the command. The target
 * package name is set in the constructor and used by every launch, search and install check. The
 * next and previous calls only log.
 */
package com.android.video;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class IqiyiVideoController extends VideoController {
    private String logTag = "IqiyiPad";

    /**
     * Set to a non-empty name in the constructor; setPackageName refuses empty values, so it stays
     * non-empty afterwards.
     */
    private String packageName = null;
    private Context context = null;

    boolean autoPlay = false;

    long interval = 1000;

    public IqiyiVideoController(Context context) {
	super();
	this.context = context;
	initPackageName();
    }

    private void initPackageName() {
	packageName = "com.qiyi.video.pad";
    }

    /**
     * Answers a download or install request. If the package is already installed, it speaks a
     * notice that no install is needed. Otherwise it goes on to the installer only when a download
     * URL is non-empty and reachable within 1000 ms.
     */
    private void promptDownloadOrOpen() {
	boolean isPackageInstalled = VideoUtils.isPackageInstalled(context, packageName);
	if (isPackageInstalled) {
	    // 说明已安装：
	    WordsUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装爱奇艺，不需要再次下载安装！");
	} else {
	    String url = "";
	    if (!TextUtils.isEmpty(url) && VideoUtils.isUrlReachable(url, 1000)) {
		WordsUtils.sendAudioFileToSynthesizerService(context, "vf_download_update_prompt_cn.mp3");
		int versionCode = BaseUtils.getPackageVersionCode(context, context.getPackageName());
		// A host whose own version code is above 14026 gets the three-argument installer call with
		// an extra text argument; any other host gets the two-argument form.
		if (versionCode > 14026) {
		    BaseUtils.startAppInstallServiceForce(this.context, "", "下载爱奇艺");
		} else {
		    BaseUtils.startAppInstallServiceForce(this.context, "");
		}
	    }
	}
    }

    @Override
    public void setDelay(long interval) {
	this.interval = interval;
    }

    @Override
    public String getPackageName() {
	return packageName;
    }

    @Override
    public void setPackageName(String packageName) {
	// An empty name is logged and ignored, so the previous package stays in place and later
	// launches still have a target.
	if (TextUtils.isEmpty(packageName)) {
	    MyLog.d(logTag, "setPackageName error, null");
	    return;
	}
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
	launchApp(packageName, true);
    }

    @Override
    public void playPrevious() {
	MyLog.i(logTag, "preVideo");
    }

    /**
     * Returns pkg directly when it equals the configured package. Otherwise it returns the
     * configured package only if the package manager reports it installed, and null if not. For
     * example, a null pkg with the app absent yields null, and launchApp then goes to its error
     * path.
     */
    private String findInstalledPackage(String pkg) {
	// 指定了包名：
	if (!TextUtils.isEmpty(pkg) && pkg.equals(packageName)) {
	    return pkg;
	}
	String findPkg = null;
	if (TextUtils.isEmpty(findPkg)) {
	    if (VideoUtils.isPackageInstalled(context, packageName)) {
		findPkg = packageName;
	    }
	}
	MyLog.d(logTag, "got installed:" + findPkg);
	return findPkg;
    }

    @Override
    public long getDelay() {
	return 1000;
    }

    @Override
    public void setServicePackage(String servicePackage) {
    }

    @Override
    public boolean handleCommand(String command) {
	return handleVoiceCommand(this.context, null, command);
    }

    @Override
    public void setNeedsLaunch(boolean needsLaunch) {
	this.autoPlay = needsLaunch;
    }

    @Override
    public boolean handleCommandText(String pkg, String command) {
	return handleVoiceCommand(this.context, pkg, command);
    }

    @Override
    public void launchVideo(boolean showError) {
	MyLog.d(logTag, "openVideo");
	launchApp(packageName, showError);
    }

    @Override
    public boolean isAppInstalled() {
	boolean isPackageInstalled = VideoUtils.isPackageInstalled(context, packageName);
	if (isPackageInstalled) {
	    return true;
	}
	return false;
    }

    /**
     * Starts the app's launcher activity and returns at once on success. Only a missing package or
     * a failed start reaches the spoken error or install prompt below, and showError can suppress
     * that prompt.
     */
    private void launchApp(String pkg, boolean showError) {
	if (TextUtils.isEmpty(pkg)) {
	    pkg = findInstalledPackage(null);
	}
	try {
	    if (!TextUtils.isEmpty(pkg)) {
		// getLaunchIntentForPackage returns null for a package without a launcher activity. The
		// exception that addFlags then throws is caught, so that case also falls through to the
		// error handling.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		// NEW_TASK is required because the stored context need not be an Activity; CLEAR_TOP
		// clears any activities above an existing instance of the launcher activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
		return;
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}

	// Callers that pass false get a silent failure, with no speech and no install prompt.
	if (!showError) {
	    return;
	}

	String url = "";
	if (!TextUtils.isEmpty(url) && VideoUtils.isUrlReachable(url, 1000)) {
	    WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉，该设备未找到语音版爱奇艺，请根据提示更新安装！");
	    int versionCode = BaseUtils.getPackageVersionCode(context, context.getPackageName());
	    if (versionCode > 14026) {
		BaseUtils.startAppInstallServiceForce(this.context, "", "下载爱奇艺");
	    } else {
		BaseUtils //
			.startAppInstallServiceForce(this.context, "");
	    }
	} else {
	    WordsUtils //
		    .sendAudioTextToSynthesizerService(context, "抱歉,未找到爱奇艺视频.");
	}

	MyLog.d(logTag, "open video app fail, no video app installed!");
    }

    /**
     * Checks run in priority order. A command naming the app goes to install or open, and a
     * generic open-app phrase (as judged by VideoUtils) opens the app. Anything else becomes a
     * search. Returns false for an empty command or a null context, or when the search activity
     * cannot be started.
     */
    private boolean handleVoiceCommand(Context context, String pkg, String command) {
	MyLog.d(logTag, "openVideoSearch--");
	if (TextUtils.isEmpty(command) || context == null) {
	    return false;
	}
	// 处理：爱奇艺，银河奇异果:
	if (command.contains("爱奇艺") || command.contains("银河奇异果")) {
	    // Download or install wording turns a mention of the app into an install request instead
	    // of a launch.
	    if (command.contains("下载") || command.contains("安装")) {
		promptDownloadOrOpen();
	    } else {
		openVideo();
	    }
	    return true;
	} else if (VideoUtils.isVideoAppCommand(this.context, command, packageName)) {
	    // 打开视频：
	    openVideo();
	    return true;
	} else {
	    // 去除关键字：
	    String keyword = command;
	    keyword = WordsUtils.deleteSpecialWord(keyword, "我要观看"); // 我要观看兰陵王。
	    keyword = WordsUtils.deleteSpecialWord(keyword, "我想观看");
	    keyword = WordsUtils.deleteSpecialWord(keyword, "我要看");
	    keyword = WordsUtils.deleteSpecialWord(keyword, "我想看");
	    keyword = WordsUtils.deleteSpecialWord(keyword, "我要学");
	    keyword = WordsUtils.deleteSpecialWord(keyword, "我想学");
	    try {
		// 搜索：
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// setPackage keeps the VIEW intent within the configured app. If nothing there resolves
		// the URI, startActivity throws and the method returns false.
		intent.setPackage(packageName);
		intent.setData(Uri.parse("iqiyi://mobile/search?keyword=" + keyword));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.context.startActivity(intent);
		return true;
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
	return false;
    }
}
