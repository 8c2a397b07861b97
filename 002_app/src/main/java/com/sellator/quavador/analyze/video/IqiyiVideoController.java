/*
 * Drives one installed tablet video app from voice commands: it launches the app, speaks feedback,
 * or opens the app's search deep link. handleCommand hands the text to openVideoSearch. That
 * method launches the app when the command names it or when VideoUtils says the package can play
 * it, and otherwise strips request phrases and searches. openVideoApp does the actual launch; when
 * it fails and prompting is on, it speaks a failure message. All paths target packageName, which
 * the constructor fills in and setPackageName may replace.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class IqiyiVideoController extends VideoController {
	private Context context;
	private String logTag = "IqiyiPad";
	private String packageName = null;

	long delay = 1000;
	boolean enabled=false;

	public IqiyiVideoController(Context c) {
		this.context = c;
		initPackageName();
	}

	/**
	 * Returns the given package if it is the controlled one, otherwise the
	 * controlled package when it is installed, or null.
	 */
	private String getInstalledPackage(String packageName) {
		// A caller-supplied name is returned only when it equals the controlled package; null,
		// empty or other names fall through to the installed check, so the result is either the
		// controlled package or null.
		if (!TextUtils.isEmpty(packageName) && packageName.equals(this.packageName)) {
			return packageName;
		}

		String lastPackage = null;

		if (TextUtils.isEmpty(lastPackage) && VideoUtils.isPackageInstalled(context, this.packageName)) {
			lastPackage = this.packageName;
		}

		MyLog.d(logTag, "got installed:" + lastPackage);
		return lastPackage;
	}

	private void initPackageName()
	{
		packageName = "com.qiyi.video.pad";
	}

	private void promptDownloadUpdate()
	{
		if (VideoUtils.isPackageInstalled(context, packageName)) {
			WordsUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装爱奇艺，不需要再次下载安装！");
		} else {
			String url = "";
			if (!TextUtils.isEmpty(url) && VideoUtils.isUrlReachable(url, 1000)) {
				WordsUtils.sendAudioFileToSynthesizerService(context, "vf_download_update_prompt_cn.mp3");
				// The calling app's own version code picks the install-service overload: above
				// 14026 a label string is passed along with the URL, otherwise only the URL.
				if (BaseUtils.getPackageVersionCode(context, context.getPackageName()) > 14026)
					BaseUtils.startAppInstallServiceForce(context, url, "下载爱奇艺");
				else
					BaseUtils.startAppInstallServiceForce(context, url);
			}
		}
	}

	private void openVideoApp(String packageName, boolean prompt) {
		// An empty name is resolved through getInstalledPackage(null), which yields the controlled
		// package only if it is installed; otherwise the launch block is skipped and the failure
		// path below runs.
		String installedPackageName = packageName;
		if (TextUtils.isEmpty(installedPackageName))
			installedPackageName = getInstalledPackage(null);

		try {
			if (!TextUtils.isEmpty(installedPackageName)) {
				// getLaunchIntentForPackage returns null for a package with no launcher entry, so
				// addFlags then throws; the catch sends that case, like any start failure, to the
				// fallback below.
				Intent intent = context.getPackageManager().getLaunchIntentForPackage(installedPackageName);
				intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// With prompt false a failed launch ends silently, so callers can try the app without any
		// spoken message.
		if(!prompt) {
			return;
		}

		String url = "";
		if (!TextUtils.isEmpty(url) && VideoUtils.isUrlReachable(url, 1000)) {
			WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉，该设备未找到语音版爱奇艺，请根据提示更新安装！");
			if (BaseUtils.getPackageVersionCode(context, context.getPackageName()) > 14026)
				BaseUtils.startAppInstallServiceForce(context, url, "下载爱奇艺");
			else
				BaseUtils.startAppInstallServiceForce(context, url);

		} else {
			WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到爱奇艺视频.");
		}
		MyLog.d(logTag, "open video app fail, no video app installed!");
	}


	private boolean openVideoSearch(Context context, String packageName, String cmd)
	{
		MyLog.d(logTag, "openVideoSearch--");

		if (TextUtils.isEmpty(cmd) || context == null) {
			return false;
		}


		// Commands naming the app return true right away: with a download or install word they go
		// to promptDownloadUpdate, otherwise the app is simply launched.
		if (cmd.contains("爱奇艺") || cmd.contains("银河奇异果")) {
			if (cmd.contains("下载") || cmd.contains("安装")) {
				promptDownloadUpdate();
			} else {
				openVideo();
			}
			return true;
		}

		if (VideoUtils.canHandleVideoInPackage(this.context, cmd, this.packageName)) {
			openVideo();
			return true;
		}

		// Each request phrase is passed through deleteSpecialWord so that the text left over
		// serves as the search keyword.
		cmd = WordsUtils.deleteSpecialWord(cmd, "我要观看");
		cmd = WordsUtils.deleteSpecialWord(cmd, "我想观看");

		cmd = WordsUtils.deleteSpecialWord(cmd, "我要看");
		cmd = WordsUtils.deleteSpecialWord(cmd, "我想看");

		cmd = WordsUtils.deleteSpecialWord(cmd, "我要学");
		cmd = WordsUtils.deleteSpecialWord(cmd, "我想学");


		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setPackage(this.packageName);
			// The keyword is concatenated into the query of the search URI, and setPackage limits
			// which app may resolve the view intent.
			Uri content_url = Uri.parse("iqiyi://mobile/search?keyword=" + cmd);
			intent.setData(content_url);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// If no activity in the package accepts the URI, startActivity throws; the exception
			// is printed and the method returns false.
			this.context.startActivity(intent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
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
	public boolean isActive() {
		return false;
	}

	@Override
	public void openVideo() {
		MyLog.d(logTag, "openVideo");
		openVideoApp(packageName, true);
	}

	@Override
	public void openVideo(boolean prompt) {
		MyLog.d(logTag, "openVideo");
		openVideoApp(packageName, prompt);
	}

	@Override
	public boolean handleCommand(String packageName, String cmd) {
		return openVideoSearch(context, packageName, cmd);
	}

	@Override
	public void setSource(String path) {

	}

	@Override
	public void setDelay(long delay)
	{
		this.delay=delay;
	}


	@Override
	public void setActive(boolean enable)
	{
		this.enabled=enable;
	}

	@Override
	public void setPackageName(String name)
	{
		// Null or empty names are ignored, so the previous package stays in effect.
		if(TextUtils.isEmpty(name))
		{
			MyLog.d(logTag, "setPackageName error, null");
			return;
		}

		this.packageName=name;
	}
}
