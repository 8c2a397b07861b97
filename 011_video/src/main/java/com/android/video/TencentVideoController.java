/*
 * Turns spoken text into actions on an external TV video app that may be installed under one of
 * three package names. handleVoiceCommand is the central dispatcher: it matches the text against
 * fixed phrases and either launches the app, offers a download, broadcasts a play_control_req
 * intent whose integer extras pick the playback action, or, when nothing matches, sends the text
 * as a search query. Package choice comes from a saved preference when it names one of the three
 * installed packages; otherwise a fixed order of installed packages is used. Launch failures can
 * speak a prompt and start an install service.
 */
package com.android.video;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.AppTypeInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.WordsUtils;

public class TencentVideoController extends VideoController {
	private String tag = "TencentVideo";
	private Context context;
	private String pendingQuery = null;
	boolean enabled = true;
	long delay = 1000;

	public TencentVideoController(Context context) {
		this.context = context;
	}

	@Override
	public void setDelay(long delay) {
		this.delay = delay;
	}

	@Override
	public String getPackageName() {
		// Checks the packages in a fixed order and returns the first one installed, so
		// com.ktcp.tvvideo wins when several are present; com.ktcp.video is returned even when
		// nothing is installed.
		String packageName;
		if (VideoUtils.isPackageInstalled(context, "com.ktcp.tvvideo")) {
			packageName = "com.ktcp.tvvideo";
		} else if (VideoUtils.isPackageInstalled(context, "com.ktcp.svideo")) {
			packageName = "com.ktcp.svideo";
		} else {
			packageName = "com.ktcp.video";
		}
		return packageName;
	}

	@Override
	public void setPackageName(String packageName) {
		pendingQuery = packageName;
	}

	@Override
	public boolean needsLaunch() {
		return true;
	}

	@Override
	public void playNext() {
		MyLog.i(tag, "nextVideo");
	}

	@Override
	public void openVideo() {
		MyLog.d(tag, "openVideo");
		// getDefaultVideoPackage may return null, and launchVideoApp then picks an installed
		// package itself, so openVideo always attempts a launch with autoStart true.
		String pkg = getDefaultVideoPackage();
		launchVideoApp(pkg, true);
	}

	@Override
	public void playPrevious() {
		MyLog.i(tag, "preVideo");
	}

	/**
	 * Pause playback command
	 */
	public void pausePlayback() {
		// Every playback command goes out as a broadcast on the same action; the integer extra
		// type selects the control group (1 for these play-state commands, 5 for episode commands)
		// and sub_type selects the action within it.
		Intent intent = new Intent();
		intent.setAction("com.tencent.qqlivetv.play_control_req");
		intent.putExtra("type", 1);
		intent.putExtra("sub_type", 2);
		context.sendBroadcast(intent);
	}

	/**
	 * Resume playback command
	 */
	public void resumePlayback() {
		Intent intent = new Intent();
		intent.setAction("com.tencent.qqlivetv.play_control_req");
		intent.putExtra("type", 1);
		intent.putExtra("sub_type", 1);
		context.sendBroadcast(intent);
	}

	/**
	 * Next episode command
	 */
	public void nextEpisode() {
		Intent intent = new Intent();
		intent.setAction("com.tencent.qqlivetv.play_control_req");
		intent.putExtra("type", 5);
		intent.putExtra("sub_type", 2);
		context.sendBroadcast(intent);
	}

	/**
	 * Previous episode command
	 */
	public void previousEpisode() {
		Intent intent = new Intent();
		intent.setAction("com.tencent.qqlivetv.play_control_req");
		intent.putExtra("type", 5);
		intent.putExtra("sub_type", 1);
		context.sendBroadcast(intent);
	}

	/**
	 * Play control request with sub type 3, sent for replay commands
	 */
	public void stopPlayback() {
		Intent intent = new Intent();
		intent.setAction("com.tencent.qqlivetv.play_control_req");
		intent.putExtra("type", 1);
		intent.putExtra("sub_type", 3);
		context.sendBroadcast(intent);
	}

	/**
	 * Milliseconds to wait after launching the app before searching
	 */
	@Override
	public long getDelay() {
		return 1000;
	}

	@Override
	public boolean isAppInstalled() {
		return VideoUtils.isPackageInstalled(context, "com.ktcp.tvvideo")
				|| VideoUtils.isPackageInstalled(context, "com.ktcp.video")
				|| VideoUtils.isPackageInstalled(context, "com.ktcp.svideo");
	}

	/**
	 * Seeks by the spoken offset, or to the spoken time when the text says "to".
	 */
	public boolean seekByText(String command) {
		int subType = 1;
		// subType defaults to 1, the forward offset, and switches to 2 when the text contains a
		// backward marker. For example, a backward command that parses to 30 seconds becomes
		// seekByOffset(2, 30).
		if (command.contains("退") || command.contains("backward")) {
			subType = 2;
		}
		// The parsed duration is cast to int, so any fractional part is truncated before the
		// positive check.
		int seconds = (int) VideoUtils.parseDurationSeconds(command);
		if (seconds > 0) {
			// A "to" marker turns the same number into an absolute position, so the direction
			// computed above is ignored in that branch.
			if (command.contains("到") || command.contains("ward to")) {
				seekToTime(seconds);
			} else {
				seekByOffset(subType, seconds);
			}
			return true;
		}
		// A zero or negative duration sends nothing and returns false, which handleVoiceCommand
		// passes straight back to its caller.
		return false;
	}

	@Override
	public boolean handleCommand(String command) {
		// A null package makes the search fallback in handleVoiceCommand choose the package
		// itself.
		return handleVoiceCommand(context, null, command);
	}

	@Override
	public boolean handleCommandText(String packageName, String command) {
		return handleVoiceCommand(context, packageName, command);
	}

	/**
	 * Search entry used when the target app's version code is at least 1190000; it opens the app's
	 * own open action with the query in the search_key URI parameter, and any exception from
	 * building or starting the activity yields false instead of propagating.
	 */
	private boolean openVideoByAction(Context context, String pkgName, String queryText) {
		try {
			Intent intent = new Intent();
			intent.setAction("com.tencent.qqlivetv.open");
			intent.setPackage(pkgName);
			Uri uri = Uri.parse("tenvideo2://?action=9&search_key=" + queryText);
			intent.setData(uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public void launchVideo(boolean autoStart) {
		MyLog.d(tag, "openVideo");
		String pkg = getDefaultVideoPackage();
		launchVideoApp(pkg, autoStart);
	}

	/**
	 * Returns null unless the saved preference names one of the three known packages and that
	 * package is installed, so a stale preference falls back to the callers' own package order.
	 */
	private String getDefaultVideoPackage() {
		String defaultPkg = null;
		SharedPrefsCtl ctl = new SharedPrefsCtl("com.sellator.quavador.setting");
		String pkgName = ctl.load(context, "defaultPackageVideo", AppTypeInfo.DEFAULT_PACKAGE_VIDEO);
		if (!TextUtils.isEmpty(pkgName)) {
			if (pkgName.equals("com.ktcp.video") || pkgName.equals("com.ktcp.svideo") || pkgName.equals("com.ktcp.tvvideo")) {
				if (VideoUtils.isPackageInstalled(context, pkgName)) {
					defaultPkg = pkgName;
				}
			}
		}

		return defaultPkg;
	}

	/**
	 * An empty package name is replaced by the first installed package from the same order as
	 * getPackageName, with com.ktcp.video as the fallback.
	 */
	private void launchVideoApp(String pkgName, boolean autoStart) {
		try {
			if (TextUtils.isEmpty(pkgName)) {
				pkgName = "com.ktcp.video";
				if (VideoUtils.isPackageInstalled(context, "com.ktcp.tvvideo")) {
					pkgName = "com.ktcp.tvvideo";
				} else if (VideoUtils.isPackageInstalled(context, "com.ktcp.svideo")) {
					pkgName = "com.ktcp.svideo";
				}
			}
			// When the package is not installed the launch intent is null, so the following
			// addFlags call throws and control moves into the catch block below.
			Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(launchIntent);
		} catch (Exception e) {
			// With autoStart false a failed launch ends silently, with no speech and no install.
			if (!autoStart) {
				return;
			}
			
			String updateUrl = "https://ad.data.vendor.example/apks/preinstall/com.ktcp.video/update.xml";
			// The install path runs only if the update URL answers within the 1000 timeout passed
			// to isUrlReachable; otherwise only a short not-found message is spoken.
			if (!TextUtils.isEmpty(updateUrl) && VideoUtils.isUrlReachable(updateUrl, 1000)) {
				java.lang.String speakText = "抱歉，该设备未找到语音版腾讯视频，请根据提示更新安装！";
				WordsUtils.sendAudioTextToSynthesizerService(context, speakText);
				int currentVersion = BaseUtils.getPackageVersionCode(context, context.getPackageName());
				// This app's own version code picks the install call: above 14026 the overload
				// that also takes a title string is used.
				if (currentVersion > 14026) {
					BaseUtils.startAppInstallServiceForce(context, updateUrl, "下载云视听极光");
				} else {
					BaseUtils.startAppInstallServiceForce(context, updateUrl);
				}
			} else {
				WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到腾讯视频.");
			}
			MyLog.d(tag, "open video app fail, no video app installed!");
		}
	}

	@Override
	public void setServicePackage(String servicePackage) {
	}

	@Override
	public void setNeedsLaunch(boolean needsLaunch) {
		enabled = needsLaunch;
	}

	/**
	 * If any of the three packages is installed it only speaks a notice; otherwise, when the
	 * update URL is reachable, it plays a prompt audio file and starts the install service, and
	 * when it is unreachable it does nothing.
	 */
	private void promptVideoAppDownload() {
		if (VideoUtils.isPackageInstalled(context, "com.ktcp.tvvideo") //
				|| VideoUtils.isPackageInstalled(context, "com.ktcp.video") //
				|| VideoUtils.isPackageInstalled(context, "com.ktcp.svideo")) {
			// already installed
			java.lang.String speakText = "亲，该设备已安装云视听极光，不需要再次下载安装！";
			WordsUtils.sendAudioTextToSynthesizerService(context, speakText);
		} else {
			String updateUrl = "https://ad.data.vendor.example/apks/preinstall/com.ktcp.video/update.xml";
			if (!TextUtils.isEmpty(updateUrl) && VideoUtils.isUrlReachable(updateUrl, 1000)) {
				WordsUtils.sendAudioFileToSynthesizerService(context, "vf_download_update_prompt_cn.mp3");
				int currentVersion = BaseUtils.getPackageVersionCode(context, context.getPackageName());
				if (currentVersion > 14026) {
					BaseUtils.startAppInstallServiceForce(context, updateUrl, "下载云视听极光");
				} else {
					BaseUtils.startAppInstallServiceForce(context, updateUrl);
				}
			}
		}
	}

	/**
	 * Search entry for target versions below 1190000, using action 59 and the search_keyword
	 * parameter; it returns false on any exception, like openVideoByAction.
	 */
	private boolean openVideoByKeyword(Context context, String pkgName, String queryText) {
		try {
			Intent intent = new Intent();
			intent.setAction("com.tencent.qqlivetv.open");
			intent.setPackage(pkgName);
			Uri uri = Uri.parse("tenvideo2://?action=59&search_keyword=" + queryText);
			intent.setData(uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Seek to a specific episode number
	 * 
	 * @param episodeNumber
	 *            Episode number to jump to
	 */
	public void seekToEpisode(int episodeNumber) {
		// Converts the spoken 1-based episode number to the 0-based index extra: 3 becomes 2,
		// while 0 or any negative value becomes 0.
		if (episodeNumber - 1 >= 0) {
			episodeNumber = episodeNumber - 1;
		} else {
			episodeNumber = 0;
		}
		Intent intent = new Intent();
		intent.setAction("com.tencent.qqlivetv.play_control_req");
		intent.putExtra("type", 5);
		intent.putExtra("sub_type", 3);
		intent.putExtra("index", episodeNumber);
		context.sendBroadcast(intent);
	}

	/**
	 * Seek to a specific time in current video
	 * 
	 * @param time
	 *            Time in seconds to seek to
	 */
	public void seekToTime(int time) {
		Intent intent = new Intent();
		intent.setAction("com.tencent.qqlivetv.play_control_req");
		// Type 3 carries an absolute position in the time extra and has no sub_type.
		intent.putExtra("type", 3);
		intent.putExtra("time", time);
		context.sendBroadcast(intent);
	}

	/**
	 * Branch order matters: mentions of the app name are checked first, so a download request that
	 * names the app never reaches search. Play, pause, exit and replay need the whole text to
	 * match exactly, while episode stepping matches anywhere in the text.
	 */
	private boolean handleVoiceCommand(Context context, String pkgName, String command) {
		if (TextUtils.isEmpty(command) || context == null) {
			return false;
		}

		if ((command.contains("腾讯视频") //
				|| command.contains("云视听极光"))) {

			if ((command.contains("下载") || command.contains("安装"))) {
				promptVideoAppDownload();
			} else {
				openVideo();
			}
			return true;
		}

		// Uses the field context rather than the parameter; both refer to the same object when
		// called from handleCommand or handleCommandText.
		if (VideoUtils.isVideoPackage(this.context, command)) {
			openVideo();
			return true;
		} else if (command.equals("播放") //
				|| command.equals("开始播放") //
				|| command.equals("继续播放") //
				|| command.equals("全屏播放")) {
			resumePlayback();
			return true;
		} else if (command.equals("暂停") //
				|| command.equals("暂停播放")) {
			pausePlayback();
			return true;
		} else if (command.contains("下一集")) {
			nextEpisode();
			return true;
		} else if (command.contains("上一集")) {
			previousEpisode();
			return true;
		} else if (command.equals("退出") || command.equals("退出播放")) {
			return true;
		} else if (command.equals("重播") || command.equals("重新播放")) {
			stopPlayback();
			return true;
		} else if ((command.contains("快进") || command.contains("快退") || command.contains("倒退") || command.contains("后退") || command.contains("前进") || command
				.contains("向前")) //
				&& (command.contains("分") || command.contains("秒") || command.contains("小时"))) {
			return seekByText(command);
		} else if (command.contains("第") && command.contains("集")) {
			String chineseNumber = BaseUtils.getChineseNumberString(command);
			if (!TextUtils.isEmpty(chineseNumber)) {
				int value = BaseUtils.chineseToNumber(chineseNumber);
				seekToEpisode(value);
				return true;
			}
		} else if (command.contains("第") && command.contains("个")) {
			String chineseNumber = BaseUtils.getChineseNumberString(command);
			if (!TextUtils.isEmpty(chineseNumber)) {
				int value = BaseUtils.chineseToNumber(chineseNumber);
				showNotSupported(value);
				return true;
			}
		}

		// anything else is treated as a search query
		String queryText = command;
		// Same fallback order as launchVideoApp, except that com.ktcp.video is used when neither
		// of the other two is installed, whether or not it is installed itself.
		String pkg = getDefaultVideoPackage();
		if (TextUtils.isEmpty(pkg)) {
			pkg = "com.ktcp.tvvideo";
			if (!VideoUtils.isPackageInstalled(context, "com.ktcp.tvvideo")) {
				pkg = "com.ktcp.svideo";
				if (!VideoUtils.isPackageInstalled(context, "com.ktcp.svideo")) {
					pkg = "com.ktcp.video";
				}
			}
		}
		// Removes leading request phrases so only the title remains as the query; each call strips
		// one fixed phrase, and the order places the longer phrases first.
		queryText = WordsUtils.deleteSpecialWord(queryText, "我要观看");
		queryText = WordsUtils.deleteSpecialWord(queryText, "我想观看");
		queryText = WordsUtils.deleteSpecialWord(queryText, "我要看");
		queryText = WordsUtils.deleteSpecialWord(queryText, "我想看");
		queryText = WordsUtils.deleteSpecialWord(queryText, "我要学");
		queryText = WordsUtils.deleteSpecialWord(queryText, "我想学");

		// The target package's version code chooses between the two search URI formats; a package
		// that is not installed goes to the keyword form unless its version code returns 1190000
		// or more.
		if (BaseUtils.getPackageVersionCode(context, pkg) >= 1190000) {
			return openVideoByAction(context, pkg, queryText);
		} else {
			return openVideoByKeyword(context, pkg, queryText);
		}
	}

	/**
	 * Seek forward or backward by a certain offset in current video
	 * 
	 * @param subType
	 *            1 for forward, 2 for backward
	 * @param offset
	 *            Offset in seconds
	 */
	public void seekByOffset(int subType, int offset) {
		// subType: 1=forward, 2=backward
		// offset: offset in seconds
		Intent intent = new Intent();
		intent.setAction("com.tencent.qqlivetv.play_control_req");
		intent.putExtra("type", 2); // type=2 for offset based seeking
		intent.putExtra("sub_type", subType);
		intent.putExtra("offset", offset);
		// Sent as a broadcast, so nothing confirms that a player received it.
		context.sendBroadcast(intent);
	}

	/**
	 * Only shows a fixed not-supported toast; the number passed in does not change the message.
	 */
	private void showNotSupported(int keyCode) {
		WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
	}
}
