/*
 * Connects one video app to spoken commands through processSpeech. Opening phrases launch the app,
 * and playback commands get a "not supported" toast. Category requests open a category tab by deep
 * link when liteMode is on, and all other text becomes a deep-link search. init sets the default
 * package. setPackageName may replace it, and one specific package value also changes the
 * deep-link host and turns liteMode on. Launches, deep links and toasts all use the constructor's
 * context.
 */
package com.android.video;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class SohuVideo extends VideoAppBase {

	private String logTag = "SohuVideo";
	private String packageName = null;
	private String domain = "sohu.tv";
	/**
	 * Set only by that same switch. openNavigation does nothing unless it is true.
	 */
	private boolean liteMode = false;
	private Context context;

	public SohuVideo(Context context) {
		this.context = context;
		init();
	}

	private void init() {
		packageName = "com.sohuott.tv.vod";
	}

	@Override
	public long getDelayMillis() {
		long ret = 0;
		return ret;
	}

	@Override
	public String getPackageName() {
		return packageName;
	}

	@Override
	public boolean isInstalled() {
		if (BaseUtils.checkPackageInstalled(context, packageName)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isSearchSupported() {
		return false;
	}

	@Override
	public void nextVideo() {
		MyLog.i(logTag, "nextVideo");
	}

	/**
	 * open video software
	 */
	@Override
	public void openVideo() {
		MyLog.d(logTag, "openVideo");
		launchApp(packageName, true);
	}

	@Override
	public void previousVideo() {
		MyLog.i(logTag, "preVideo");
	}

	public void pauseUnsupported() {
		WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
	}

	public void playUnsupported() {
		WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
	}

	public void nextEpisodeUnsupported() {
		WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
	}

	public void previousEpisodeUnsupported() {
		WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
	}

	public void exitUnsupported() {
		WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
	}

	public void replayUnsupported() {
		WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
	}

	/**
	 * Every failure, including a null intent from getLaunchIntentForPackage, is printed, logged
	 * and spoken, whatever showError says.
	 */
	private void launchApp(String packageName, boolean showError) {
		try {
			Intent it = context.getPackageManager().getLaunchIntentForPackage(
					packageName);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(it);
		} catch (Exception e) {
			e.printStackTrace();
			WordsUtils.sendAudioTextToSynthesizerService(this.context,
					"抱歉,未找到视频软件");
			MyLog.d(logTag, "open video app fail, no video app installed!");
		}
	}

	public void playEpisodeUnsupported(int episode) {
		WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
	}

	@Override
	public void setPackageName(String packageName) {
		this.packageName = packageName;
		// Only this package value changes domain and liteMode, and no branch resets them. A null
		// argument throws here, after the field has already been set.
		if (packageName.equals("com.sohuott.tv.lite")) {
			this.domain = "sohuott.tv";
			this.liteMode = true;
		}
	}
	private boolean openNavigation(String navigation) {
		if(!this.liteMode) {
			return false;
		}
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setPackage(this.packageName);
			intent.setData(Uri.parse("yt://"+this.domain+"/home?navi_name="+navigation));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
			return true;
		} catch (android.content.ActivityNotFoundException exp) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Same rules as the other adapter: 退 or "backward" selects seekType 2, and 到 or "ward to"
	 * selects the jump path. Only a positive value from VideoCommandHelper.parseSeekTime acts, and
	 * both paths just show the toast.
	 */
	public boolean handleTimeCommand(String itemName) {
		int seekType = 1;
		if (itemName.contains("退") || itemName.contains("backward")) {
			seekType = 2;
		}
		int time = (int) VideoCommandHelper.parseSeekTime(itemName);
		if (time > 0) {
			if (itemName.contains("到") || itemName.contains("ward to")) {
				this.jumpUnsupported(time);
			} else {
				this.seekUnsupported(seekType, time);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * open video software
	 */
	@Override
	public void openVideo(boolean showError) {
		MyLog.d(logTag, "openVideo");
		launchApp(packageName, showError);
	}

	/**
	 * Order matters: findCategory returns the first listed word found in the text. For example,
	 * "少儿电影" yields 电影, because 电影 comes before 少儿 in the list.
	 */
	String[] categories = {
			"电视剧", "电影", "动漫", "综艺", "少儿", "精选", "纪录片"
	};
	private String findCategory(String command) {
		for(int i = 0; i < categories.length; i++) {
			String category = categories[i];
			if(command.contains(category)) {
				return category;
			}
		}
		return null;
	}
	
	private boolean processSpeech(Context context, String itemName) {
		if (!TextUtils.isEmpty(itemName) && context != null) {
			// Text ending with either fixed app name opens the app before any other check runs.
			if(itemName.endsWith("搜狐视频") || itemName.endsWith("悦厅TV")) {
				this.openVideo();
				return true;
			}
			// VideoCommandHelper decides whether the text is an open command for the current
			// package.
			if (VideoCommandHelper.isOpenPackageCommand(this.context, itemName, packageName)) {
				this.openVideo();
				return true;
			}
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
			}  else if (itemName.equals("退出") || itemName.equals("退出播放")) {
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
				this.playEpisodeUnsupported(BaseUtils
						.chineseToNumber(BaseUtils
								.getChineseNumberString(itemName)));
				return true;
			} else {
				// With a category word present, the request phrases are removed and text of 4
				// characters or fewer is treated as a category request. For example, "我想看纪录片"
				// becomes "纪录片" (3 characters): it opens that tab in liteMode, or the app home
				// otherwise. Longer text carries on to search in its stripped form.
				String category = this.findCategory(itemName);
				if(!TextUtils.isEmpty(category)) {
					itemName = WordsUtils.deleteSpecialWord(itemName, "我要看");
					itemName = WordsUtils.deleteSpecialWord(itemName, "我想看");
					itemName = WordsUtils.deleteSpecialWord(itemName, "我要观看");
					itemName = WordsUtils.deleteSpecialWord(itemName, "我想观看");
					itemName = WordsUtils.deleteSpecialWord(itemName, "打开");
					if (itemName.length() <= 4) {
						if(!this.openNavigation(category)) {
							this.openVideo();
						}
						return true;
					} 
				}
				// The innermost call runs first. Six request phrases go through deleteSpecialWord,
				// then 的电影, 的电视剧 and 的综艺 through deleteEndWords, then 电影 and 电视剧 through
				// deleteStartWords.
				String keyword = WordsUtils.deleteStartWords(
						WordsUtils.deleteStartWords(
								WordsUtils.deleteEndWords(
										WordsUtils.deleteEndWords(
												WordsUtils.deleteEndWords(
														WordsUtils.deleteSpecialWord(
																WordsUtils.deleteSpecialWord(
																		WordsUtils.deleteSpecialWord(
																				WordsUtils.deleteSpecialWord(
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
				MyLog.d(logTag, "keyword," + keyword);
				try {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setPackage(this.packageName);
					// Uses the same host as navigation, so search also follows the liteMode
					// switch.
					intent.setData(Uri.parse("yt://"+this.domain+"/search?search_txt=" + keyword));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);
					// Success only means startActivity did not throw. ActivityNotFoundException,
					// meaning no handler for the link, returns false without logging.
					return true;
				} catch (android.content.ActivityNotFoundException exp) {
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public void onSearchText(String searchText) {
	}

	/* (non Javadoc)
	 * @see com.android.video.VideoAppBase#handleCommand(java.lang.String)
	 */
	@Override
	public boolean handleCommand(String itemName) {
		return processSpeech(context, itemName);
	}

	/* (non Javadoc)
	 * @see com.android.video.VideoAppBase#handleCommand(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean handleCommand(String packageName, String itemName) {
		// The package argument is not passed on, so both overloads behave the same way.
		return processSpeech(context, itemName);
	}

	/**
	 * Like the other *Unsupported methods, this shows the fixed toast and does not use its
	 * arguments.
	 */
	public void seekUnsupported(int seekType, int time) {
		WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
	}

	public void jumpUnsupported(int time) {
		WordsUtils.toastShow(this.context, "抱歉, 暂不支持该指令");
	}
}
