/*
 * Connects one video app, whose package is held in a field, to spoken commands. All text goes
 * through processSpeech, which either launches the app or opens the app's word-search screen with
 * a cleaned-up keyword. No playback command is recognised: any non-empty text that is not taken as
 * an open request becomes a search. launchApp and openSearch both target the current packageName,
 * which setPackageName can replace, and both use the constructor's context.
 */
package com.android.video;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class OrangeVideo extends VideoController {

	private String logTag = "OrangeVideo";
	private String packageName = "tv.fun.orgban";
	private Context context;

	public OrangeVideo(Context context) {
		this.context = context;
		init();
	}

	private void init() {
	}

	@Override
	public long getDelay() {
		return 1000;
	}

	@Override
	public String getPackageName() {
		return packageName;
	}

	@Override
	public boolean isAppInstalled() {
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
		// showError is true here, so a failed launch is spoken as an error through the synthesizer
		// service.
		launchApp(packageName, true);
	}

	private void launchApp(String packageName, boolean showError) {
		try {
			// The launch reads this.packageName. An empty value skips the try block and goes
			// straight to the error path below.
			if (!TextUtils.isEmpty(this.packageName)) {
				Intent it = context.getPackageManager()
						.getLaunchIntentForPackage(this.packageName);
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				context.startActivity(it);
				// Returning here keeps a successful launch away from the error speech. A null
				// launch intent throws on addFlags and falls through to that speech instead.
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The error is spoken and logged only when showError is set, so launchVideo(false) fails
		// silently.
		if (showError) {
			WordsUtils.sendAudioTextToSynthesizerService(this.context,
					"抱歉,未找到对应视频软件.");
			MyLog.d(logTag, "open video app fail, no video app installed!");
		}
	}

	@Override
	public void playPrevious() {
		MyLog.i(logTag, "preVideo");
	}

	@Override
	public void setServicePackage(String servicePackage) {

	}

	@Override
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * open video software
	 * 
	 * @param showError
	 *            when video software not found, show error info if value is
	 *            true.
	 */
	@Override
	public void launchVideo(boolean showError) {
		MyLog.d(logTag, "openVideo");
		launchApp(packageName, showError);
	}

	private boolean openSearch(String entity) {
		// An empty keyword, for example when cleaning removed every word, opens the app home
		// instead of an empty search.
		if (TextUtils.isEmpty(entity)) {
			openVideo();
			return true;
		}
		try {
			Intent intent = new Intent();
			// Targets a fixed activity class inside the current package. If that class cannot be
			// started, the exception is caught and the method returns false.
			intent.setClassName(packageName, "com.funshion.ott.search.ui.WordSearchActivity");
			intent.putExtra("keywords", entity);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean handleCommand(String itemName) {
		return processSpeech(context, null, itemName);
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
		MyLog.d(logTag, "openVideoSearch--");
		if (!TextUtils.isEmpty(itemName) && context != null) {
			// Text that VideoUtils matches to a video package just opens the app.
			if(VideoUtils.isVideoPackage(this.context, itemName)) {
				this.openVideo();
				return true;
			} 
			
			// When the text has a request phrase and a category word, only the request phrase is
			// removed, and text shorter than 4 characters opens the app. Example: "我要看电影" becomes
			// "电影" (2 characters) and opens the app. "我要看少儿动画片" becomes "少儿动画片" (5 characters) and
			// goes on to search in that stripped form.
			if ((itemName.contains("我要看")
					|| itemName.contains("我想看")
					|| itemName.contains("我要观看")
					|| itemName.contains("我想观看") || itemName.contains("打开"))
					&& (itemName.contains("动画片")
							|| itemName.contains("电视剧")
							|| itemName.contains("纪录片")
							|| itemName.contains("电影")
							|| itemName.contains("少儿")
							|| itemName.contains("动漫")
							)) {
				itemName = WordsUtils.deleteSpecialWord(itemName, "我要看");
				itemName = WordsUtils.deleteSpecialWord(itemName, "我想看");
				itemName = WordsUtils.deleteSpecialWord(itemName, "我要观看");
				itemName = WordsUtils.deleteSpecialWord(itemName, "我想观看");
				itemName = WordsUtils.deleteSpecialWord(itemName, "打开");
				if (itemName.length() < 4) {
					this.openVideo();
					return true;
				} 
			}

			// The innermost call runs first. Six request phrases go through deleteSpecialWord,
			// then 的电影, 的电视剧 and 的综艺 through deleteEndWords, then 电影, 电视剧 and 动画片 through
			// deleteStartWords.
			String keyword = WordsUtils.deleteStartWords(
					WordsUtils.deleteStartWords(
							WordsUtils.deleteStartWords(
									WordsUtils.deleteEndWords(
											WordsUtils.deleteEndWords(
													WordsUtils.deleteEndWords(
															WordsUtils.deleteSpecialWord(
																	WordsUtils.deleteSpecialWord(
																			WordsUtils.deleteSpecialWord(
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
															"的综艺"),
															"电影"),
											"电视剧"),"动画片");
			// Returns false only when starting the search activity threw; an empty keyword opens
			// the app instead.
			return openSearch(keyword);
		} else {
			return false;
		}
	}

	@Override
	public boolean handleCommandText(String packageName, String itemName) {
		return processSpeech(context, packageName, itemName);
	}
}
