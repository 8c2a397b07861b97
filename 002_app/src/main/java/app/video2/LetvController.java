/*
 * Routes spoken commands for a video app that accepts only searches. handleCommand opens the app
 * for generic video queries and answers play, pause, episode, replay and seek phrases with an
 * "unsupported" toast. Any other keyword is sent as a search to an activity in targetPackage. The
 * app is launched from packageName, while searches go to targetPackage, which follows packageName
 * only until setSource supplies one. needsLaunch always reports true.
 */
package app.video2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import org.json.JSONObject;

public class LetvController extends VideoController {
	private String tag = "LetvVideo";
	private String packageName = null;
	/**
	 * Package that receives search intents. setSource overrides it, and setPackageName fills it
	 * only while it is still empty.
	 */
	private String targetPackage = null;
	private Context context;

	/**
	 * Action of the search intent sent to targetPackage.
	 */
	private String receiverAction = "com.letv.leso.desktop.receiver";
	boolean autoPlay = false;
	long delayMs = 1000;

	public LetvController(Context context) {
		this.context = context;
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
		return true;
	}

	private void launchVideoApp(String pkg, boolean prompt) {
		try {
			if (TextUtils.isEmpty(pkg)) {
				return;
			}
			// getLaunchIntentForPackage returns null for a package with no launcher entry. The
			// resulting exception is caught and only logged.
			Intent intent =  context.getPackageManager().getLaunchIntentForPackage(pkg);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			context.startActivity(intent);
		} catch (Exception e) {
			MyLog.d(tag, "open video app fail, no video app installed!");
		}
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
	 * Checks run in order and the first match wins, so exact control phrases are tested before the
	 * substring tests for seeks and episodes. Anything still unmatched becomes a search. Returns
	 * false only for an empty keyword or null context, a seek whose duration does not parse, or a
	 * search that fails to start.
	 */
	private boolean handleVideoCommand(Context context, String name, String keyword) {
		if (TextUtils.isEmpty(keyword) || context == null) {
			return false;
		}

		if (VideoUtils.isVideoQuery(this.context, keyword)) {
			openVideo();
			return true;
		}

		if (keyword.equals("播放")
				|| keyword.equals("开始播放")
				|| keyword.equals("继续播放")
				|| keyword.equals("全屏播放")) {
			showPlayUnsupported();
			return true;
		}
		if (keyword.equals("暂停")
				|| keyword.equals("暂停播放")) {
			showPauseUnsupported();
			return true;
		}
		if (keyword.contains("下一集")) {
			showNextEpisodeUnsupported();
			return true;
		}
		if (keyword.contains("上一集")) {
			showPreviousEpisodeUnsupported();
			return true;
		}
		// Exit phrases are accepted without any action, so they are never sent on as searches.
		if (keyword.equals("退出播放")
				|| keyword.equals("退出")) {
			return true;
		}
		if (keyword.equals("重新播放")
				|| keyword.equals("重播")) {
			showReplayUnsupported();
			return true;
		}
		// A seek needs both a direction word and a time unit. For example, '快进30秒' matches, while
		// '快进' alone falls through to the episode checks and then to a search.
		if ((keyword.contains("快进") || keyword.contains("快退") || keyword.contains("倒退") || keyword.contains("后退") || keyword.contains("前进") || keyword.contains("向前"))
				&& (keyword.contains("分") || keyword.contains("秒") || keyword.contains("小时"))) {
			return handleSeekCommand(keyword);
		}
		// When getChineseNumberString finds no number text, the keyword is not treated as an
		// episode choice and falls through to the search below.
		if (keyword.contains("第") && keyword.contains("集")) {
			String episode = BaseUtils.getChineseNumberString(keyword);
			if (!TextUtils.isEmpty(episode)) {
				int episodeIndex = BaseUtils.chineseToNumber(episode);
				showSelectEpisodeUnsupported(episodeIndex);
				return true;
			}
		} else if (keyword.contains("第") && keyword.contains("个")) {
			String episode = BaseUtils.getChineseNumberString(keyword);
			if (!TextUtils.isEmpty(episode)) {
				int episodeIndex = BaseUtils.chineseToNumber(episode);
				showSelectEpisodeUnsupported(episodeIndex);
				return true;
			}
		}
		keyword = WordsUtils.deleteSpecialWord(keyword, "我要观看");
		keyword = WordsUtils.deleteSpecialWord(keyword, "我想观看");
		keyword = WordsUtils.deleteSpecialWord(keyword, "我要看");
		keyword = WordsUtils.deleteSpecialWord(keyword, "我想看");
		keyword = WordsUtils.deleteSpecialWord(keyword, "我要学");
		keyword = WordsUtils.deleteSpecialWord(keyword, "我想学");
		try {
			MyLog.i(tag, "open video, package:" + packageName + "keyword:" + keyword);
			Intent intent = new Intent();
			// Addressed to targetPackage, which differs from packageName once setSource has been
			// given a target.
			intent.setPackage(targetPackage);
			intent.setAction(receiverAction);
			Bundle bundle = new Bundle();
			// The extras carry a fixed type and resource code, plus a JSON string in which both
			// 'keyword' and 'fulltext' hold the cleaned keyword.
			bundle.putInt("type", 1);
			bundle.putInt("resource", 14);
			JSONObject obj = new JSONObject();
			obj.put("keyword", keyword);
			obj.put("fulltext", keyword);
			bundle.putString("value", obj.toString());

			intent.putExtras(bundle);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// If no activity in targetPackage handles receiverAction, startActivity throws; that,
			// or a JSON failure, is logged and the method returns false.
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			MyLog.e(tag, MyLog.getStackTraceString(e));
		}
		return false;
	}

	@Override
	public boolean handleCommand(String name, String keyword) {
		return handleVideoCommand(context, name, keyword);
	}

	@Override
	public void setSource(String target) {
		// Empty targets are ignored, so an earlier source or the one copied from packageName
		// stays.
		if (!TextUtils.isEmpty(target)) {
			targetPackage = target;
		}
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
		packageName = text;
		// The target follows the package only while no source has been stored. After that,
		// renaming the package leaves search routing unchanged.
		if (TextUtils.isEmpty(targetPackage)) {
			targetPackage = packageName;
		}
	}

	public void showPauseUnsupported() {
		WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
	}

	public void showPlayUnsupported() {
		WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
	}

	public void showNextEpisodeUnsupported() {
		WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
	}

	public void showPreviousEpisodeUnsupported() {
		WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
	}

	public void showReplayUnsupported() {
		WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
	}

	public void showSeekRelativeUnsupported(int type, int offset) {
		WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
	}

	/**
	 * Any keyword containing '退' or 'backward' gives type 2, and every other keyword gives type 1.
	 * A positive duration is reported as a seek-to when '到' or 'ward to' appears, and as a
	 * relative seek otherwise; both end in the unsupported toast. A zero or negative duration
	 * returns false, and handleVideoCommand passes that straight back, so no search is tried.
	 */
	public boolean handleSeekCommand(String keyword) {
		int type = 1;
		if (keyword.contains("退") || keyword.contains("backward")) {
			type = 2;
		} else {
			type = 1;
		}
		int durationSeconds = (int) VideoUtils.parseDurationSeconds(keyword);
		if (durationSeconds > 0) {
			if (keyword.contains("到") || keyword.contains("ward to")) {
				showSeekToUnsupported(durationSeconds);
			} else {
				showSeekRelativeUnsupported(type, durationSeconds);
			}
			return true;
		}
		return false;
	}

	public void showSeekToUnsupported(int offset) {
		WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
	}

	public void showSelectEpisodeUnsupported(int index) {
		WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
	}
}
