/*
 * Turns a voice phrase into an action for one video app, by default the package set in the
 * constructor and replaceable through setPackageName. handleCommand first checks whether the
 * caller named a different app, in which case this one simply opens. Otherwise it tests fixed
 * keyword rules in order: playback phrases show a not-supported toast, seek phrases go through
 * handleSeek, and remaining text becomes a title search. searchMovie sends the default package
 * straight to its search activity. Any other package is first queried through VideoAppUtils and,
 * if that finds nothing, sent a search broadcast. Setting forceOpen through setActive disables the
 * first open-instead shortcut.
 */
package com.sellator.quavador.analyze.video;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class TvBoxVideoHandler extends VideoController {

	private Context context;
	private String logTag = "TVBVideo";
	private String packageName = null;
	/**
	 * Set by setActive and reported by isActive. While it is false, a command naming another
	 * package opens this app instead of being parsed.
	 */
	boolean forceOpen = false;
	/**
	 * Returned by getDelay and replaced by setDelay; this class itself never waits on it.
	 */
	long delayMillis = 1000;

	public TvBoxVideoHandler(Context context) {
		this.context = context;
		initPackageName();
	}

	private void initPackageName() {
		packageName = "com.ella.tvbox";
	}

	/**
	 * If the package has no launch intent, the lookup gives null and addFlags throws. The catch
	 * only logs: no speech is produced and the caller is not told.
	 */
	private void launchApp(String packageName, boolean force) {
		try {
			Intent launchIntent =context.getPackageManager().getLaunchIntentForPackage(packageName);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(launchIntent);
		} catch (Exception e) {
			e.printStackTrace();
			MyLog.d(logTag, "open video app fail, no video app installed!");
		}

	}


	/**
	 * The packageName parameter is the app the caller named and hides the field, which is why the
	 * comparison uses this.packageName. Returns false only for an empty phrase, a null context or
	 * a failed search.
	 */
	private boolean handleCommand(Context context, String packageName, String voice) {
		if (!TextUtils.isEmpty(voice) && context != null) {
			// 未强制打开且指定了其他应用时，直接打开本应用
			if (!this.forceOpen && !TextUtils.isEmpty(packageName) && !packageName.equals(this.packageName)) {
				openVideo();
				return true;
			} else if (VideoAppUtils.isVideoAppName(this.context, voice)) {
				openVideo();
				return true;
			} else if (voice.equals("播放") || voice.equals("开始播放") || voice.equals("继续播放")) {
				showPlayUnsupported();//恢复
				return true;
			} else if (voice.equals("暂停") || voice.equals("暂停播放") ) {
				showPauseUnsupported();//暂停
				return true;
			} else if (voice.contains("下一集")) {
				showNextUnsupported();//下一集
				return true;
			} else if (voice.contains("上一集")) {
				showPrevUnsupported();//上一集
				return true;
			} else if (voice.equals("退出") || voice.equals("退出播放") ) {
				showExitUnsupported();//退出
				return true;
			} else if (voice.equals("重播") || voice.equals("重新播放") ) {
				showReplayUnsupported();//重播
				return true;
			} else if ((voice.contains("快进") || voice.contains("快退") || voice.contains("倒退") || voice.contains("后退") || voice.contains("前进") || voice.contains("向前"))
					&& (voice.contains("分") || voice.contains("秒") || voice.contains("小时"))) {
				handleSeek(voice);
				return true;
			} else if (voice.contains("播放第")) {
				showPlayEpisode(BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(voice)));
				return true;
			} else {
				voice = WordsUtils.deleteSpecialWord(voice, "我要观看");
				voice = WordsUtils.deleteSpecialWord(voice, "我想观看");
				voice = WordsUtils.deleteSpecialWord(voice, "我要看");
				voice = WordsUtils.deleteSpecialWord(voice, "我想看");
				voice = WordsUtils.deleteSpecialWord(voice, "我要学");
				voice = WordsUtils.deleteSpecialWord(voice, "我想学");
				return searchMovie(context, voice);
			}
		}
		return false;
	}


	/**
	 * For "电影X" the key becomes "X". If the phrase ends with "电影", stripping leaves nothing, so
	 * the whole phrase is searched instead.
	 */
	private boolean searchMovie(Context context, String voice) {
		// 去掉"电影"、"电视剧"及其之前的内容
		String searchKey = WordsUtils.deleteSpecialWordAndBefore(WordsUtils.deleteSpecialWordAndBefore(voice, "电影"), "电视剧");
		// 如果结果为空,则使用原字符串
		if (TextUtils.isEmpty(searchKey)) {
			searchKey = voice;
		}
		// Only the default package is matched here. After setPackageName switches to another app,
		// the in-package search and the broadcast are used instead.
		if (packageName.equals("com.ella.tvbox")) {
			return startSearchActivity(searchKey);
		}
		if (tryLaunch(searchKey)) {
			return true;
		}
		try {
			Intent intent = new Intent();
			// The broadcast is limited to the target package. FLAG_INCLUDE_STOPPED_PACKAGES lets
			// it reach that app even if it is in the stopped state.
			intent.setPackage(packageName);
			intent.setAction("android.content.movie.search.Action");
			Bundle b = new Bundle();
			b.putString("title", searchKey);
			intent.putExtras(b);
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			context.sendBroadcast(intent);
			// Returns true as soon as the broadcast is sent, whether or not the app acts on it.
			return true;
		} catch (ActivityNotFoundException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Starts the package's fast-search screen by explicit component, with the key in a "title"
	 * extra. Any failure to start is swallowed and returns false.
	 */
	private boolean startSearchActivity(String searchKey) {
		try {
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(packageName, "com.github.tvbox.osc.ui.activity.FastSearchActivity"));
			Bundle b = new Bundle();
			b.putString("title", searchKey);
			intent.putExtras(b);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
			return true;
		} catch (Exception e) {}
		return false;
	}

	/**
	 * On a hit, the package is cached with the value 1. On a miss, it is removed from that cache
	 * and from LocalVideoController's pending apps, and the caller falls back to the broadcast.
	 */
	private boolean tryLaunch(String keyword) {
		if (VideoAppUtils.searchInPackage(context, packageName, keyword)) {
			VideoAppUtils.cachePackage(context, packageName, 1);
			return true;
		} else {// 如果没有找到结果，则移除缓存
			VideoAppUtils.removeCachedPackage(context, packageName);
			LocalVideoController.getInstance(context).removePendingApp(packageName);
		}
		return false;
	}

	@Override
	public long getDelay() {
		return delayMillis;
	}

	@Override
	public String getPackageName() {
		return packageName;
	}

	@Override
	public boolean isActive() {
		return forceOpen;
	}

	@Override
	public void openVideo() {
		MyLog.d(logTag, "openVideo");
		launchApp(packageName, false);
	}

	@Override
	public void openVideo(boolean force) {
		MyLog.d(logTag, "openVideo");
		launchApp(packageName, force);
	}

	@Override
	public boolean handleCommand(String appNameString, String voice) {
		return handleCommand(context, appNameString, voice);
	}

	@Override
	public void setSource(String voice) {

	}

	@Override
	public void setDelay(long millis) {
		this.delayMillis = millis;
	}

	@Override
	public void setActive(boolean forceOpen) {
		this.forceOpen = forceOpen;
	}

	@Override
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * 播放
	 */
	public void showPlayUnsupported() {
		WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
	}

	/**
	 * 暂停
	 */
	public void showPauseUnsupported() {
		WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
	}

	/**
	 * 下一集
	 */
	public void showNextUnsupported() {
		WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
	}

	/**
	 * 上一集
	 */
	public void showPrevUnsupported() {
		WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
	}

	/**
	 * 退出
	 */
	public void showExitUnsupported() {
		WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
	}

	/**
	 * 重播
	 */
	public void showReplayUnsupported() {
		WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
	}

	/**
	 * 快进快退
	 */
	public void showSeekUnsupported(int type, int seconds) {
		WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
	}
	/**
	 * Minutes take priority: a phrase with "分" uses 60 even if it also has "秒". A phrase with only
	 * "小时" gets multiplier 0 and returns false. Only "快进" (1) and "快退" (2) set a direction. "两" is
	 * rewritten as "二" before the numeral is read, so "快进两分钟" gives 2 × 60 = 120 seconds, provided
	 * the numeral converts to 2.
	 */
	public boolean handleSeek(String voice) {
		int timeMultiple = 0;
		if (voice.contains("分")) {
			timeMultiple = 60;
		} else if (voice.contains("秒")) {
			timeMultiple = 1;
		}
		int seekType = 0;
		if (voice.contains("快进")) {
			seekType = 1;
		} else if (voice.contains("快退")) {
			seekType = 2;
		}

		voice = WordsUtils.replaceSpecialWord(voice, "两", "二");
		if (timeMultiple > 0 && seekType > 0) {  
			int seconds = BaseUtils.chineseToNumber(BaseUtils.getChineseNumberString(voice)) * timeMultiple;
			// Any jump longer than an hour is clamped, so "快进九十分钟" becomes 3600 seconds, not 5400.
			if (seconds > 3600) {
				seconds = 3600;
			}
			// "到" marks an absolute target, so the same number is passed on as a position instead
			// of an offset.
			if (voice.contains("到")) {
				showSeekToUnsupported(seconds);
			} else {
				showSeekUnsupported(seekType, seconds);//快进快退
			}
			return true;
		}
		return false;
	}

	/**
	 * 指定位置
	 */
	public void showSeekToUnsupported(int seconds) {
		WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
	}

	/**
	 * 播放第N集
	 */
	public void showPlayEpisode(int episode) {
		WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
	}
}
