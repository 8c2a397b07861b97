/*
 * Handles spoken commands for an education app whose package is set through setPackageName. The
 * public handleText forwards to a private overload. That overload launches the app for education
 * commands and shows a not-supported toast for playback, episode and seek commands. Any other text
 * has its request phrases stripped and is searched. A search first tries EducationUtils with the
 * package and its variantCode, updates the saved prefs and the controller registration with the
 * outcome, and on failure falls back to a search broadcast. Both stop and search target
 * currentPackage, which stays null until setPackageName runs.
 */
package education;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class TvbEducationHandler extends EducationApp {
	private String logTag = "TVBEdu";
	private Context context = null;
	private String currentPackage = null;

	/**
	 * Passed to EducationUtils.searchEducationApp; setPackageName chooses it per package.
	 */
	private int variantCode = 9978;

	private void init() {
	}

	public TvbEducationHandler(Context context) {
		this.context = context;

		init();
	}

	/**
	 * Starts the package's launch activity as a new task with the stack above it cleared; a
	 * missing launch intent ends in the catch with only a log line.
	 */
	private void openEducationApp(String strPackage, boolean bLaunchOrHome) {
		try {
			Intent IntentPlay = context.getPackageManager()
					.getLaunchIntentForPackage(strPackage);
			IntentPlay.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(IntentPlay);
		} catch (Exception e) {
			e.printStackTrace();
			MyLog.d(logTag, "open Education app fail, no Education app installed!");
		}
	}

	/**
	 * A non-empty strDomain that differs from the current package only launches the app; the
	 * public overload passes null, which skips that check. The exact-text checks use equals, so
	 * "播放" alone matches but a longer sentence containing it does not.
	 */
	private boolean handleText(Context context, String strDomain, String strCommand) {
		if (TextUtils.isEmpty(strCommand) || context == null)
			return false;

		if (!TextUtils.isEmpty(strDomain) && !strDomain.equals(currentPackage)) {
			stop();
			return true;
		}

		if (EducationUtils.isEducationCommand(strCommand)) {
			stop();
			return true;
		} else if (strCommand.equals("播放")
				|| strCommand.equals("开始播放")
				|| strCommand.equals("继续播放")) {
			showUnsupportedPlay();
			return true;
		} else if (strCommand.equals("暂停") || strCommand.equals("暂停播放")) {
			showUnsupportedPause();
			return true;
		} else if (strCommand.contains("下一集")) {
			showUnsupportedNext();
			return true;
		} else if (strCommand.contains("上一集")) {
			showUnsupportedPrevious();
			return true;
		} else if (strCommand.equals("退出") || strCommand.equals("退出播放")) {
			showUnsupportedExit();
			return true;
		} else if (strCommand.equals("重播") || strCommand.equals("重新播放")) {
			showUnsupportedReplay();
			return true;
		} else {
			// Seek handling needs both a direction word and a time unit; if either is missing, the
			// loop breaks out to the episode and search steps. Once both are present, the command
			// counts as handled whatever handleSeek returns.
			do {
				if (!((strCommand.contains("快进") || strCommand.contains("快退")
						|| strCommand.contains("倒退")
						|| strCommand.contains("后退")
						|| strCommand.contains("前进") || strCommand
							.contains("向前")))) {
					break;
				}

				if (!(strCommand.contains("分") || strCommand.contains("秒") || strCommand
						.contains("小时"))) {
					break;
				}

				handleSeek(strCommand);
				return true;

			} while (true);

			do {
				// Only the phrase "播放第" selects an episode; the parsed number goes to
				// showUnsupportedPlayEpisode.
				if (strCommand.contains("播放第")) {
					String s = BaseUtils
							.getChineseNumberString(strCommand);
					int nIndex = BaseUtils.chineseToNumber(s);
					showUnsupportedPlayEpisode(nIndex);
					return true;
				}
			} while (false);

			strCommand = WordsUtils.deleteSpecialWord(strCommand, "我要观看");
			strCommand = WordsUtils.deleteSpecialWord(strCommand, "我想观看");
			strCommand = WordsUtils.deleteSpecialWord(strCommand, "我要看");
			strCommand = WordsUtils.deleteSpecialWord(strCommand, "我想看");
			strCommand = WordsUtils.deleteSpecialWord(strCommand, "我要学");
			strCommand = WordsUtils.deleteSpecialWord(strCommand, "我想学");

			return sendSearchBroadcast(context, strCommand);
		}
	}

	/**
	 * Returns true if the EducationUtils search succeeds. Otherwise it broadcasts the title to
	 * currentPackage, with FLAG_INCLUDE_STOPPED_PACKAGES so a stopped package can still receive
	 * it. It returns false only if sending throws.
	 */
	private boolean sendSearchBroadcast(Context context, String strCommand) {
		if (tryPlayCached(strCommand))
			return true;

		try {
			Intent intent = new Intent();
			intent.setPackage(currentPackage);
			intent.setAction("android.content.movie.search.Action");
			Bundle bundle = new Bundle();
			bundle.putString("title", strCommand);
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			this.context.sendBroadcast(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * A successful search records the package in prefs with value 1. A failed one removes it from
	 * prefs and unregisters it from EducationController before the caller falls back to the
	 * broadcast.
	 */
	private boolean tryPlayCached(String command) {
			if (EducationUtils.searchEducationApp(context, currentPackage,
					command, variantCode)) {
				EducationUtils.saveAppToPrefs(context, currentPackage, 1);
				return true;
			} else {
				EducationUtils.removeAppFromPrefs(context, currentPackage);
				EducationController.getInstance(context)
						.unregisterApp(currentPackage);
			}
		return false;
	}

	@Override
	public boolean handleText(String content) {
		return handleText(context, null, content);
	}

	@Override
	public boolean isPlaying() {
		return false;
	}
	
	@Override
	public void setCategory(String strCategory) {
	}

	/**
	 * strPackage must be non-null. variantCode returns to 9978 after switching to another
	 * package.
	 */
	@Override
	public void setPackageName(String strPackage) {
		currentPackage = strPackage;
		// One specific package gets the alternate variantCode, and every other package gets the
		// default.
		if (strPackage.equals("com.tbykt.jmy")) {
			variantCode = 9979;
		} else {
			variantCode = 9978;
		}
	}

	@Override
	public void stop() {
		MyLog.d(logTag, "openEducation");
		openEducationApp(currentPackage, true);
	}

	public void showUnsupportedPause() {
		WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
	}

	public void showUnsupportedPlay() {
		WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
	}

	public void showUnsupportedNext() {
		WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
	}

	public void showUnsupportedPrevious() {
		WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
	}

	public void showUnsupportedExit() {
		WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
	}

	public void showUnsupportedReplay() {
		WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
	}

	public void showUnsupportedSeek(int nAction, int seekSeconds) {
		WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
	}

	/**
	 * The unit check tests 分 (60) before 秒 (1), so text containing both uses minutes. Direction is
	 * 1 for 快进 and 2 for 快退. Returns false when the unit or either of those two words is missing,
	 * otherwise true after the toast.
	 */
	public boolean handleSeek(String strCommand) {
		int seekUnit = 0, actionCode = 0, seekSeconds = 0;

		if (strCommand.contains("分")) {
			seekUnit = 60;
		} else if (strCommand.contains("秒")) {
			seekUnit = 1;
		}

		if (strCommand.contains("快进")) {
			actionCode = 1;
		} else if (strCommand.contains("快退")) {
			actionCode = 2;
		}

		// 两 is rewritten to 二 before the number is parsed.
		strCommand = WordsUtils.replaceSpecialWord(strCommand, "两", "二");
		if (seekUnit > 0 && actionCode > 0) {
			String s = BaseUtils.getChineseNumberString(strCommand);
			seekSeconds = BaseUtils.chineseToNumber(s);
			// Example: a parsed 2 with 分 gives 120 seconds; 90 minutes gives 5400, which is capped
			// at 3600.
			seekSeconds *= seekUnit;
			if (seekSeconds > (60 * 60)) {
				seekSeconds = (60 * 60);
			}

			// 到 marks a target position rather than a relative jump.
			if (strCommand.contains("到")) {
				showUnsupportedSeekTo(seekSeconds);
			} else {
				showUnsupportedSeek(actionCode, seekSeconds);
			}

			return true;
		}
		return false;
	}

	public void showUnsupportedSeekTo(int seekSeconds) {
		WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
	}

	public void showUnsupportedPlayEpisode(int episodeNum) {
		WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
	}
}
