/*
 * Turns spoken commands into actions on one fixed video package: launching it, opening its
 * watch-history screen, prompting a download, or passing a search keyword through the
 * IqiyiInterface singleton. handleCommand delegates to handleSearch, which tries its cases in a
 * fixed order and returns at the first match. Package resolution goes through getDefaultPackage
 * and then findInstalledPackage, and both only ever yield this.packageName or null. launchApp is
 * the shared fallback: it starts the package if a launch intent exists. Otherwise, when asked, it
 * checks the update address and starts the install service with a spoken prompt.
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

public class IqiyiVideoApp extends VideoController {
	private String tag = "IqiyiVideo";
	String[] genres = { "电视剧", "电影", "动漫", "综艺", "少儿", "娱乐", "音乐", "旅游", "纪录片", "搞笑", "教育", "资讯",
			"财经", "体育", "军事", "片花", "汽车", "时尚", "母婴", "脱口秀", "科技", "最近更新", "动画片" };
	
	private Context context;
	
	/**
	 * Set to a fixed package in initPackageInfo and replaceable through setPackageName; every
	 * installed check and launch reads it.
	 */
	private String packageName = null;
	/**
	 * Version code of the hosting app itself (context.getPackageName()), not of the video package;
	 * handleSearch uses it to refuse searches in one version range.
	 */
	private int versionCode;

	boolean enabled = false;
	long timeout = 1000;

	public IqiyiVideoApp(Context context) {
		this.context = context;
		initPackageInfo();
	}

	/**
	 * Reads the preferred video package from the settings preferences, defaulting to
	 * AppTypeInfo.DEFAULT_PACKAGE_VIDEO. It returns that name only when it equals this.packageName
	 * and is installed; an empty preference, any other package or a missing install gives null.
	 */
	private String getDefaultPackage() {
		SharedPrefsCtl sharedPrefsCtl = new SharedPrefsCtl("com.sellator.quavador.setting");
		String packageNameVideo = sharedPrefsCtl.load(context, "defaultPackageVideo", AppTypeInfo.DEFAULT_PACKAGE_VIDEO);
		if (TextUtils.isEmpty(packageNameVideo) == false) {
			if (packageNameVideo.equals(this.packageName) == false) {
				return null;
			}
			if (VideoUtils.isPackageInstalled(this.context, packageNameVideo)) {
				return packageNameVideo;
			}
		}
		return null;
	}

	/**
	 * Returns defaultName when it equals this.packageName; otherwise returns this.packageName if
	 * it is installed, else null, so the hint can never select a different package.
	 */
	private String findInstalledPackage(String defaultName) {
		String versionPackage = null;
		if (TextUtils.isEmpty(defaultName) == false) {
			if (defaultName.equals(this.packageName)) {
				return defaultName;
			}
		}
		
		if (TextUtils.isEmpty(versionPackage)) {
			if (VideoUtils.isPackageInstalled(context, packageName)) {
				versionPackage = packageName;
			}
		}

		MyLog.d(tag, "got installed:" + versionPackage);
		return versionPackage;
	}

	private void initPackageInfo() {
		this.packageName = "com.gitvvideo.weihaoapk";
		// Read once at construction, so a later update of the hosting app is only seen by a new
		// instance.
		this.versionCode = BaseUtils.getPackageVersionCode(this.context, this.context.getPackageName());
	}

	@Override
	public long getDelay() {
		// Fixed at 1000 whatever setDelay stored in the timeout field.
		return 1000;
	}

	@Override
	public String getPackageName() {
		return this.packageName;
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public void openVideo() {
		MyLog.d(tag, "openVideo");
		String defaultVideoPackage = getDefaultPackage();
		launchApp(defaultVideoPackage, true);
	}

	@Override
	public void openVideo(boolean p) {
		MyLog.d(tag, "openVideo");
		String defaultVideoPackage = getDefaultPackage();
		launchApp(defaultVideoPackage, p);
	}
	
	/**
	 * Speaks an "already installed" reply when the package is present. Otherwise, if the update
	 * address answers within the 1000 limit, it plays a prompt file and forces the install
	 * service; when the address is unreachable nothing is spoken.
	 */
	private void downloadAndInstallUpdate() {
		boolean isInstalled = VideoUtils.isPackageInstalled(this.context, this.packageName);
		if (isInstalled) {
			WordsUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装爱奇艺，不需要再次下载安装！");
		} else {
			String page = "http://ad.data.example/apks/preinstall/com.gitvdemo.video/update.xml";
			if (TextUtils.isEmpty(page) == false) {
				boolean reachable = VideoUtils.isUrlReachable(page, 1000);
				if (reachable) {
					WordsUtils.sendAudioFileToSynthesizerService(context, "vf_download_update_prompt_cn.mp3");
					// Hosts newer than 14026 get the overload that also passes a title to the
					// install service.
					if (BaseUtils.getPackageVersionCode(this.context, this.context.getPackageName()) > 14026) {
						BaseUtils.startAppInstallServiceForce(context, page, "下载爱奇艺");
					} else {
						BaseUtils.startAppInstallServiceForce(context, page);
					}
					return;
				}
			}
		}
	}

	/**
	 * Starts defaultVideoPackage, resolving a null or empty name through findInstalledPackage
	 * first. If nothing can be started and p is true, it offers the install flow, or speaks a
	 * not-found message when the update address is unreachable; with p false it returns silently.
	 */
	private void launchApp(String defaultVideoPackage, boolean p) {
		if (TextUtils.isEmpty(defaultVideoPackage)) {
			defaultVideoPackage = findInstalledPackage(null);
		}
		try {
			if (TextUtils.isEmpty(defaultVideoPackage) == false) {
				// getLaunchIntentForPackage returns null when the package has no launcher entry;
				// the NullPointerException from addFlags is caught below, so that case also falls
				// through to the install prompt.
				Intent launchIntentForPackage = this.context.getPackageManager().getLaunchIntentForPackage(defaultVideoPackage);
				launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				this.context.startActivity(launchIntentForPackage);	
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (p) {
			String page = "http://ad.data.example/apks/preinstall/com.gitvdemo.video/update.xml";
			if (TextUtils.isEmpty(page) == false) {
				boolean reachable = VideoUtils.isUrlReachable(page, 1000);
				if (reachable) {
					WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉，该设备未找到语音版爱奇艺，请根据提示更新安装！");
					if (BaseUtils.getPackageVersionCode(this.context, this.context.getPackageName()) > 14026) {
						BaseUtils.startAppInstallServiceForce(context, page, "下载爱奇艺");
					} else {
						BaseUtils.startAppInstallServiceForce(context, page);
					}
				} else {
					WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到爱奇艺视频.");
				}
				MyLog.d(tag, "open video app fail, no video app installed!");
			}
		}
	}

	@Override
	public boolean handleCommand(String command, String command2) {
		return handleSearch(context, command, command2);
	}

	/**
	 * Order matters: app-name commands, commands VideoUtils.canHandleVideo accepts, and an
	 * unresolved package all end in openVideo before history, genre shortcuts or search are tried.
	 * Returns false only for empty text, a null context, a missing install before connecting, or
	 * an exception while connecting.
	 */
	private boolean handleSearch(Context context, String packageHint, String command) {
		MyLog.d(tag, "openVideoSearch--");
		if (TextUtils.isEmpty(command) || context == null) {
			return false;
		}
		if (command.contains("爱奇艺") || command.contains("银河奇异果")) {
			if (command.contains("下载") || command.contains("安装")) {
				downloadAndInstallUpdate();
			} else {
				openVideo();
			}
			return true;
		}
		if (VideoUtils.canHandleVideo(this.context, command)) {
			openVideo();
			return true;
		}
		
		String targetPackageName = null;
		{ // get default package name
			targetPackageName = getDefaultPackage();
			if (TextUtils.isEmpty(targetPackageName)) {
				targetPackageName = findInstalledPackage(packageHint);
			}
		}
		if (TextUtils.isEmpty(targetPackageName)) {
			openVideo();
			return true;
		}
		//open history platform
		if (command.contains("历史记录") || (command.contains("观看") || command.contains("播放"))
				&& (command.contains("记录") || command.contains("历史"))) {
			// The condition reads as "历史记录" or (("观看" or "播放") and ("记录" or "历史")), because &&
			// binds tighter than ||; "播放历史" matches while "播放电影" does not.
			Intent intent = new Intent();
		    intent.setClassName(targetPackageName, "com.gala.video.app.epg.ui.ucenter.record.RecordFavouriteActivity");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				this.context.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
				openVideo();
			}
			return true;
		}
		
		//check special command pattern
		
		if ((command.contains("我要看") || command.contains("我想看") || command.contains("我要观看") || command.contains("我想观看") || command.contains("打开"))
				&& (command.contains("动画片") || command.contains("电视剧") || command.contains("纪录片") || command.contains("电影") || command.contains("少儿") || command.contains("动漫")) ) {
			// The stripped command carries on into the keyword below; "我要看电影" becomes "电影", length
			// 2, which only opens the app, while a longer title falls through to search.
			command = WordsUtils.deleteSpecialWord(command, "我要看");
			command = WordsUtils.deleteSpecialWord(command, "我想看");
			command = WordsUtils.deleteSpecialWord(command, "我要观看");
			command = WordsUtils.deleteSpecialWord(command, "我想观看");
			command = WordsUtils.deleteSpecialWord(command, "打开");
			if (command.length() < 4) {
		    	openVideo();
				return true;
		    }					
		}
		
		// Hosting versions 14069 through 14075 show a toast and report the command handled without
		// searching.
		if (this.versionCode >= 14069 && this.versionCode < 14076) {
			WordsUtils.toastShow(this.context, "兼容问题，请升级语音软件版本!");
			MyLog.d(tag, "api not compatible, " + this.versionCode);
			return true;
		}
		
		// The request prefixes are stripped again, plus "我要学" and "我想学", so commands that skipped
		// the genre shortcut also lose their request phrase.
		String keyword = command;
		{ // delete redundant words
			keyword = WordsUtils.deleteSpecialWord(keyword, "我要观看");
			keyword = WordsUtils.deleteSpecialWord(keyword, "我想观看");
			keyword = WordsUtils.deleteSpecialWord(keyword, "我要看");
			keyword = WordsUtils.deleteSpecialWord(keyword, "我想看");
			keyword = WordsUtils.deleteSpecialWord(keyword, "我要学");
			keyword = WordsUtils.deleteSpecialWord(keyword, "我想学");
		}

		// connect to the player and hand over the search keyword
		try {
			// Connects only when not already connected; an uninstalled package returns false here
			// without falling back to openVideo.
			if (IqiyiInterface.getInstance().isConnect() == false) {
				if (isInstalled() == false) {
					return false;
				}
				IqiyiInterface.getInstance().checkConnect(this.context, targetPackageName);
				Thread.sleep(500);
			}
			// retry the connection up to 10 times
			for (int i = 0; i < 10; ++i) {
				if (IqiyiInterface.getInstance().isConnect()) {
					MyLog.d(tag, "connect successfully");
					IqiyiInterface.getInstance().goIqiyi(keyword, "");
					return true;
				}
				IqiyiInterface.getInstance().checkConnect(this.context, targetPackageName);
				Thread.sleep(500);
			}
			// reset connection status to enable reconnect
			MyLog.d(tag, "IqiyiInterface disconnect========");
			// Clears the connection state so the next command reconnects from scratch, then opens
			// the app so the user still sees a result.
			IqiyiInterface.getInstance().resetConnect();
			openVideo();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void setDelay(long timeout) {
		this.timeout = timeout;
	}

	@Override
	public void setActive(boolean active) {
		this.enabled = active;
	}

	@Override
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	
	@Override
	public void setSource(String source) {
		return;
	}

	/**
	 * Checks this.packageName, not whatever package getDefaultPackage resolved.
	 */
	public boolean isInstalled() {
		if (VideoUtils.isPackageInstalled(this.context, this.packageName)) {
			return true;
		}
		return false;
	}
}
