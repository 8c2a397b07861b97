/*
 * Connects one video app, whose package name is held in a field, to spoken commands. Text arrives
 * through handleCommand or handleCommandText and is parsed in processSpeech. It then ends in one
 * of three ways: launching the app, a toast saying the command is not supported, or a broadcast
 * carrying a search keyword to the app. Playback commands such as pause, next episode, seek and
 * replay are recognised, but each is answered only with that toast. The constructor's context is
 * used by every launch, toast and broadcast. setPackageName changes the package that all later
 * checks, launches and broadcasts target.
 */
package com.android.video;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class ChengchengVideo extends VideoController {

	private String logTag = "ChchVideo";
	/**
	 * Default target package. setPackageName replaces it, and isAppInstalled, launchApp and
	 * sendBroadcastCommand all read the current value.
	 */
	private String packageName = "com.chengchengtv.appsj";
	/**
	 * Kept for the object's whole life. handleCommand and handleCommandText pass it into
	 * processSpeech, which returns false without acting when it is null.
	 */
	private Context context;

	public ChengchengVideo(Context context) {
		this.context = context;
		init();
	}

	private void init() {
	}

	@Override
	public long getDelay() {
		return 3000;
	}

	@Override
	public String getPackageName() {
		return packageName;
	}

	@Override
	public boolean isAppInstalled() {
		// Checked against the current packageName, so a later setPackageName changes the answer.
		if (BaseUtils.checkPackageInstalled(context, packageName)) {
			return true;
		} else {
			return false;
		}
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
		// The launch logs a failure the same way whatever the flag is, so no error is spoken or
		// shown here.
		launchApp(packageName, true);
	}

	@Override
	public void playPrevious() {
		MyLog.i(logTag, "preVideo");
	}

	@Override
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * open video software
	 */
	@Override
	public void launchVideo(boolean showError) {
		MyLog.d(logTag, "openVideo");
		launchApp(packageName, showError);
	}

	/**
	 * process command from voice command.
	 * 
	 * @param context
	 * @param command
	 * @return
	 */
	private boolean processCommand(Context context, String command) {
		// Forwards to processSpeech with the package argument set to null.
		return processSpeech(context, null, command);
	}

	/**
	 * process voice command.
	 * 
	 * @param context
	 * @param itemName
	 * @return
	 */
	private boolean processSpeech(Context context, String packageName,
			String itemName) {
		// Empty or null text, or a null context, returns false with no side effect.
		if (!TextUtils.isEmpty(itemName) && context != null) {
			// Both a request phrase and a category word must be present. If nothing or only a
			// category word remains after stripping, no title was given: "我要看电影" becomes "" and
			// the app opens. Other leftovers, such as a short title, fall through in their
			// stripped form.
			if ((itemName.contains("我要看")
					|| itemName.contains("我想看")
					|| itemName.contains("我要观看")
					|| itemName.contains("我想观看") || itemName.contains("打开"))
					&& (itemName.contains("动画片")
							|| itemName.contains("电视剧")
							|| itemName.contains("纪录片")
							|| itemName.contains("电影") )) {
				itemName = WordsUtils.deleteSpecialWord(itemName, "我要看");
				itemName = WordsUtils.deleteSpecialWord(itemName, "我想看");
				itemName = WordsUtils.deleteSpecialWord(itemName, "我要观看");
				itemName = WordsUtils.deleteSpecialWord(itemName, "我想观看");
				itemName = WordsUtils.deleteSpecialWord(itemName, "打开");
				// "的电影" is removed before "电影"; otherwise removing the shorter word first would
				// leave a stray "的" behind.
				itemName = WordsUtils.deleteSpecialWord(itemName, "的电影");
				itemName = WordsUtils.deleteSpecialWord(itemName, "电影");
				if (itemName.isEmpty() || itemName.equals("动画片")
						|| itemName.equals("电视剧") || itemName.equals("纪录片")) {
					this.openVideo();
					return true;
				} 
			}

			// These checks run on the text as changed by the block above. The exact-match words
			// use equals, so "暂停一下" misses the pause branch and falls through to the keyword
			// broadcast.
			if (itemName.equals("播放") || itemName.equals("开始播放")
					|| itemName.equals("继续播放")) {
				this.playUnsupported();
				return true;
			} else if (itemName.equals("暂停") || itemName.equals("暂停播放")) {
				this.pauseUnsupported();
				return true;
			}else if (itemName.contains("下一集")) {
				this.nextEpisodeUnsupported();
				return true;
			}else if (itemName.contains("上一集")) {
				this.previousEpisodeUnsupported();
				return true;
			} else if (itemName.equals("退出") || itemName.equals("退出播放")) {
				this.exitUnsupported();
				return true;
			} else if (itemName.equals("重播") || itemName.equals("重新播放")) {
				this.replayUnsupported();
				return true;
			} else if ((itemName.contains("快进") || itemName.contains("快退")
					|| itemName.contains("倒退") || itemName.contains("后退")
					|| itemName.contains("前进") || itemName.contains("向前"))
					&& (itemName.contains("分") || itemName.contains("秒") || itemName
							.contains("小时"))) {
				this.handleTimeCommand(itemName);
				return true;
			} else if (itemName.contains("播放第")) {
				// The Chinese numeral after "播放第" is extracted and turned into an int, which is
				// passed on but not used in the toast text.
				this.playEpisodeUnsupported(BaseUtils
						.chineseToNumber(BaseUtils
								.getChineseNumberString(itemName)));
				return true;
			} else {
				// The innermost call runs first. deleteSpecialWord removes six request phrases,
				// deleteEndWords is then given 的电影, 的电视剧 and 的综艺, and deleteStartWords is given 电影
				// and 电视剧. Example: "我想看西游记的电影" was already cut to "西游记" above, because it is not
				// a bare category it reaches here, and it goes out unchanged unless WordsUtils'
				// own lists match it.
				String keyword = WordsUtils.deleteStartWords(
						WordsUtils.deleteStartWords(
								WordsUtils.deleteEndWords(
										WordsUtils.deleteEndWords(
												WordsUtils.deleteEndWords(
														WordsUtils.deleteSpecialWord(
																WordsUtils.deleteSpecialWord(
																		WordsUtils
																				.deleteSpecialWord(
																						WordsUtils
																								.deleteSpecialWord(
																										WordsUtils
																												.deleteSpecialWord(
																														WordsUtils
																																.deleteSpecialWord(
																																		itemName,
																																		"我要观看"),
																														"我想观看"),
																												"我要看"),
																										"我想看"),
																						"我要学"),
																				"我想学"),
																		"的电影"),
																"的电视剧"),
														"的综艺"), "电影"),
										"电视剧");
				// The command counts as handled once the broadcast has been sent, whatever text is
				// left.
				return this.sendBroadcastCommand(this.context, keyword);
			}
		} else {
			return false;
		}
	}

	/**
	 * Sends a broadcast limited to the current package. It uses a fixed action string and puts the
	 * keyword in the "name" extra. The method returns true as soon as sendBroadcast returns, which
	 * does not show that any receiver got it.
	 */
	private boolean sendBroadcastCommand(Context context, String keyword) {
		try {
			Intent playVideoIntent = new Intent();
			playVideoIntent.setPackage(this.packageName);
			playVideoIntent.setAction("chengchengtv");
			Bundle bd = new Bundle();
			bd.putString("name", keyword);
			playVideoIntent.putExtras(bd);
			// FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the package even when it is
			// in the stopped state, such as after install or after a force-stop.
			playVideoIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			context.sendBroadcast(playVideoIntent);

			return true;
		} catch (ActivityNotFoundException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/* (non Javadoc)
	 * @see com.android.video.VideoController#handleCommand(java.lang.String)
	 */
	@Override
	public boolean handleCommand(String itemName) {
		return processCommand(context, itemName);
	}

	/* (non Javadoc)
	 * @see com.android.video.VideoController#handleCommand(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean handleCommandText(String packageName, String itemName) {
		return processSpeech(context, packageName, itemName);
	}

	/* (non Javadoc)
	 * @see com.android.video.VideoController#setServicePackage(java.lang.String)
	 */
	@Override
	public void setServicePackage(String servicePackage) {
	}

	/**
	 * getLaunchIntentForPackage returns null when the package is missing or has no launcher
	 * activity. The NullPointerException from addFlags then lands in the catch, which only prints
	 * and logs.
	 */
	private void launchApp(String packageName, boolean showError) {
		try {
			Intent it = context.getPackageManager().getLaunchIntentForPackage(
					packageName);
			// FLAG_ACTIVITY_NEW_TASK is needed for startActivity when the context is not an
			// Activity.
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			context.startActivity(it);
		} catch (Exception e) {
			e.printStackTrace();
			MyLog.d(logTag, "open video app fail, no video app installed!");
		}
	}

	/**
	 * seekType starts at 1 and becomes 2 when the text contains 退 (which covers 快退, 倒退 and 后退) or
	 * "backward". Text with 到 or "ward to", such as "快进到十分钟", goes to jumpUnsupported; any other
	 * text goes to seekUnsupported. Both get the positive value from
	 * VideoUtils.parseDurationSeconds. A value of 0 or less returns false.
	 */
	public boolean handleTimeCommand(String itemName) {
		int seekType = 1;
		if (itemName.contains("退") || itemName.contains("backward")) {
			seekType = 2;
		}
		int time = (int) VideoUtils.parseDurationSeconds(itemName);
		if (time > 0) {
			if (itemName.contains("到") || itemName.contains("ward to")) {
				this.jumpUnsupported(time);
			} else {
				this.seekUnsupported(seekType,  time);
			}
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Every recognised playback command ends in one of these nine methods. Each shows the same
	 * fixed toast text, whatever its arguments are.
	 */
	public void playUnsupported(){
		WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
	}
	public void pauseUnsupported(){
		WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
	}
	public void nextEpisodeUnsupported(){
		WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
	}
	public void previousEpisodeUnsupported(){
		WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
	}
	public void exitUnsupported(){
		WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
	}
	public void replayUnsupported(){
		WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
	}
	public void playEpisodeUnsupported(int episode){
		WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
	}
	public void seekUnsupported(int seekType, int time){
		WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
	}
	public void jumpUnsupported(int time){
		WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
	}
}
