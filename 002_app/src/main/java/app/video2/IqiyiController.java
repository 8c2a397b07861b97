/*
 * Handles voice commands for one video app package. openVideo and openVideoChecked start that
 * package's launcher activity, and handleCommand sends a keyword to an install message, a plain
 * launch or a search. The constructor fills packageName, which setPackageName can later replace
 * for every launch, search and install check. A search first deletes request phrases from the
 * keyword and then hands the rest to the app as a query.
 */
package app.video2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

/**
 * Controller for a single fixed tablet app package. Searches open the app through a deep-link URI.
 * needsLaunch always reports false.
 */
public class IqiyiController extends VideoController {
	private String tag = "IqiyiPad";
	private String packageName = null;
	private Context context;

	boolean autoPlay = false;
	long delayMs = 1000;

	public IqiyiController(Context context) {
		this.context = context;
		// Must run here so that packageName is set before any launch, search or install check
		// builds on it.
		initPackageName();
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
	public boolean needsLaunch() {
		return false;
	}
	
	/**
	 * Returns pkg when it equals the configured package. Otherwise it returns packageName if the
	 * package manager reports it installed, or null if not. launchVideoApp calls it only when it
	 * was given no package.
	 */
	private String findInstalledPackage(String pkg) {
		if (!TextUtils.isEmpty(pkg) && pkg.equals(packageName)) {
			return pkg;
		}
		String target = null;
		if (TextUtils.isEmpty(target)) {
			if (BaseUtils.checkPackageInstalled(context, packageName)) {
				target = packageName;
			}
		}
		MyLog.d(tag, "got installed:" + target);
		return target;
	}

	private void initPackageName() {
		packageName = "com.qiyi.video.pad";
	}

	/**
	 * When the configured package is already installed, speaks a message through the synthesizer
	 * service saying no download is needed.
	 */
	private void promptInstallVideoApp() {
		if (BaseUtils.checkPackageInstalled(context, packageName)) {
			WordsUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装爱奇艺，不需要再次下载安装！");
		} else {
			if (!TextUtils.isEmpty("")) {
				WordsUtils.sendAudioFileToSynthesizerService(context, "vf_download_update_prompt_cn.mp3");
				if (BaseUtils.getPackageVersionCode(context, context.getPackageName()) > 14026) {
					BaseUtils.startAppInstallServiceForce(context, "", "下载爱奇艺");
				} else {
					BaseUtils.startAppInstallServiceForce(context, "");
				}
			}
		}
	}

	/**
	 * Starts the launcher activity of pkg, or of findInstalledPackage's result when pkg is empty.
	 * If the package has no launch intent, getLaunchIntentForPackage returns null and addFlags
	 * throws. The catch absorbs that, so control falls through to the prompt path.
	 */
	private void launchVideoApp(String pkg, boolean prompt) {
		String target = pkg;
		if (TextUtils.isEmpty(pkg) ) {
			target = findInstalledPackage(null);
		}
		try {
			if (!TextUtils.isEmpty(target)) {
				Intent intent =  context.getPackageManager().getLaunchIntentForPackage(target);
				intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				// NEW_TASK is required because the stored context need not be an Activity.
				// CLEAR_TOP reuses an existing instance of the launcher activity instead of
				// stacking a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The app could not be launched: prompt the user if asked to
		if (!prompt) {
			return;
		}
		if (!TextUtils.isEmpty("")) {
			WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉，该设备未找到语音版爱奇艺，请根据提示更新安装！");
			if (BaseUtils.getPackageVersionCode(context, context.getPackageName()) > 14026) {
				BaseUtils.startAppInstallServiceForce(context, "", "下载爱奇艺");
			} else {
				BaseUtils.startAppInstallServiceForce(context, "");
			}
		} else {
			WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到爱奇艺视频.");
		}
		MyLog.d(tag, "open video app fail, no video app installed!");
	}

	@Override
	public void openVideo() {
		MyLog.d(tag, "openVideo");
		launchVideoApp(packageName, true);
	}

	@Override
	public void openVideoChecked(boolean p) {
		MyLog.d(tag, "openVideo");
		launchVideoApp(packageName, p);
	}

	/**
	 * Returns false without acting for an empty keyword or a null context. Otherwise it returns
	 * true once an action has been started, and false only when starting the search intent throws.
	 */
	private boolean openVideoSearch(Context context, String fulltext, String keyword) {
		MyLog.d(tag, "openVideoSearch--");
		if (TextUtils.isEmpty(keyword) || context == null) {
			return false;
		}
		
		// Keywords naming the app itself are commands, not searches. With a download or install
		// word they lead to promptInstallVideoApp; otherwise the app is just opened.
		if (keyword.contains("爱奇艺")
				|| keyword.contains("银河奇异果")) {
			if (keyword.contains("下载") || keyword.contains("安装")) {
				promptInstallVideoApp();
			} else {
				openVideo();
			}
			return true;
		}
		// Queries that VideoUtils ties to this package open the app instead of searching.
		if (VideoUtils.isVideoQueryInPackage(this.context, keyword, packageName)) {
			openVideo();
			return true;
		}
		// Removes the 'I want to watch / learn' request phrases so the query carries only the
		// title.
		keyword = WordsUtils.deleteSpecialWord(keyword, "我要观看");
		keyword = WordsUtils.deleteSpecialWord(keyword, "我想观看");
		keyword = WordsUtils.deleteSpecialWord(keyword, "我要看");
		keyword = WordsUtils.deleteSpecialWord(keyword, "我想看");
		keyword = WordsUtils.deleteSpecialWord(keyword, "我要学");
		keyword = WordsUtils.deleteSpecialWord(keyword, "我想学");
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// setPackage restricts resolution to the configured app. If no activity there handles
			// the URI, startActivity throws and the method returns false.
			intent.setPackage(packageName);
			intent.setData(Uri.parse("iqiyi://mobile/search?keyword=" + keyword));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.context.startActivity(intent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean handleCommand(String fulltext, String keyword) {
		// Passes the controller's own context, so the null check in openVideoSearch fails only if
		// the constructor received null.
		return openVideoSearch(context, fulltext, keyword);
	}

	@Override
	public void setSource(String target) {
	}

	@Override
	public void setDelay(long delayMs) {
		this.delayMs = delayMs;
	}

	@Override
	public void setNeedsLaunch(boolean enable) {
		autoPlay = enable;
	}

	@Override
	public void setPackageName(String text) {
		// Empty input is ignored and logged, so packageName keeps its previous value.
		if (TextUtils.isEmpty(text)) {
			MyLog.d(tag, "setPackageName error, null");
			return;
		}
		packageName = text;
	}
}
