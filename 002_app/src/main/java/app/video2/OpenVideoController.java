/*
 * Turns spoken commands into service intents for a player app. handleCommand maps playback,
 * paging, exit, replay, seek and episode phrases to control messages and sends every other keyword
 * as a search, while generic video queries only launch packageName's launcher activity. Every
 * control and search intent is addressed with setPackage(targetPackage), carries a Bundle of
 * extras, and starts a service with startForegroundService on API 26 and above or startService
 * below. targetPackage follows packageName until setSource gets a non-empty value, which sourceSet
 * records. needsLaunch and getDelay return what setNeedsLaunch and setDelay stored.
 */
package app.video2;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

/**
 * Controller that drives a player service with the action com.sellator.quavador.action.video. The
 * "common" extra selects "control" or "search", and targetPackage addresses the intent.
 */
public class OpenVideoController extends VideoController {
	private String tag = "OpenVideo";
	private String packageName = null;
	private String targetPackage = null;
	/**
	 * Becomes true once setSource receives a non-empty target. From then on, setPackageName no
	 * longer overwrites targetPackage.
	 */
	private boolean sourceSet = false;
	private Context context;

	/**
	 * Defaults to true, so needsLaunch reports true until setNeedsLaunch(false) is called.
	 */
	boolean autoPlay = true;
	/**
	 * Returned by getDelay; it stays at 1000 until setDelay replaces it.
	 */
	long delayMs = 1000;

	public OpenVideoController(Context context) {
		this.context = context;
	}

	@Override
	public long getDelay() {
		return delayMs;
	}

	@Override
	public String getPackageName() {
		return packageName;
	}

	/**
	 * Follows the autoPlay flag, which setNeedsLaunch sets.
	 */
	@Override
	public boolean needsLaunch() {
		return autoPlay;
	}

	private void launchVideoApp(String pkg, boolean prompt) {
		try {
			if (TextUtils.isEmpty(pkg)) {
				return;
			}
			// A package with no launcher entry yields a null intent. The exception from addFlags
			// is caught and only logged.
			Intent intent =  context.getPackageManager().getLaunchIntentForPackage(pkg);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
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
	 * Sends a 'control' message whose 'action' extra names the command; for example, pause() sends
	 * 'Pause'. This path has no try/catch, so an exception from starting the service reaches the
	 * caller of handleCommand.
	 */
	private void sendControlAction(String action) {
		MyLog.i(tag, "open video, package:" + packageName + ",action:" + action);
		Intent intent = new Intent();
		intent.setPackage(targetPackage);
		intent.setAction("com.sellator.quavador.action.video");
		Bundle bundle = new Bundle();
		bundle.putString("common", "control");
		bundle.putString("action", action);
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// From API 26, a service started in the background must be started as a foreground
		// service, and it must then call startForeground promptly.
		if (Build.VERSION.SDK_INT >= 26) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}

	/**
	 * Order matters because the first match returns. Exact and suffix phrases are tried before the
	 * substring seek and episode tests. For example, '播放下一集' fails the exact play test, ends with
	 * '下一集', and becomes nextEpisode.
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
			play();
			return true;
		}
		if (keyword.equals("暂停")
				|| keyword.equals("暂停播放")) {
			pause();
			return true;
		}
		// Suffix matching lets longer phrases that end in the command, such as '我要看下一集', still
		// count.
		if (keyword.endsWith("下一集")
				|| keyword.endsWith("下一个")) {
			nextEpisode();
			return true;
		}
		if (keyword.endsWith("上一集")
				|| keyword.endsWith("上一个")) {
			previousEpisode();
			return true;
		}
		if (keyword.endsWith("下一页")
				|| keyword.endsWith("翻页")) {
			nextPage();
			return true;
		}
		if (keyword.endsWith("上一页")
				|| keyword.endsWith("前一页")) {
			previousPage();
			return true;
		}
		// All four exit or back phrases send the same 'ExitFullscreen' control.
		if (keyword.equals("退出")
				|| keyword.equals("返回")
				|| keyword.equals("退出全屏")
				|| keyword.equals("退出播放")) {
			exitFullscreen();
			return true;
		}
		if (keyword.equals("重播")
				|| keyword.equals("重新播放")) {
			replay();
			return true;
		}
		// For example, '后退10秒' has the direction word '后退' and the unit '秒'. handleSeekCommand's
		// result is returned as is, so a seek phrase whose duration does not parse is never sent
		// as a search.
		if ((keyword.contains("快进") || keyword.contains("快退") || keyword.contains("倒退") || keyword.contains("后退") || keyword.contains("前进") || keyword.contains("向前"))
				&& (keyword.contains("分") || keyword.contains("秒") || keyword.contains("小时"))) {
			return handleSeekCommand(keyword);
		}
		// When no number text is found, the keyword falls through to the search below.
		if (keyword.contains("第") && keyword.contains("集")) {
			String episode = BaseUtils.getChineseNumberString(keyword);
			if (!TextUtils.isEmpty(episode)) {
				int episodeIndex = BaseUtils.chineseToNumber(episode);
				selectEpisode(episodeIndex);
				return true;
			}
		} else if (keyword.contains("第") && keyword.contains("个")) {
			String episode = BaseUtils.getChineseNumberString(keyword);
			if (!TextUtils.isEmpty(episode)) {
				int episodeIndex = BaseUtils.chineseToNumber(episode);
				selectEpisode(episodeIndex);
				return true;
			}
		}
		// The English prefixes include their trailing space, so the space goes with them.
		keyword = VideoUtils.removePrefix(keyword, "我要观看");
		keyword = VideoUtils.removePrefix(keyword, "我想观看");
		keyword = VideoUtils.removePrefix(keyword, "我要看");
		keyword = VideoUtils.removePrefix(keyword, "我想看");
		keyword = VideoUtils.removePrefix(keyword, "我要学");
		keyword = VideoUtils.removePrefix(keyword, "我想学");
		keyword = VideoUtils.removePrefix(keyword, "i want to watch ");
		keyword = VideoUtils.removePrefix(keyword, "i want to see ");
		try {
			MyLog.i(tag, "open video, package:" + packageName + "keyword:" + keyword);
			Intent intent = new Intent();
			intent.setPackage(targetPackage);
			intent.setAction("com.sellator.quavador.action.video");
			Bundle bundle = new Bundle();
			// 'common' set to 'search' tells the service to treat 'keyword' as a query rather than
			// a control action.
			bundle.putString("common", "search");
			bundle.putString("keyword", keyword);

			intent.putExtras(bundle);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Unlike the control senders, this start is inside the try, so a failure returns false
			// instead of propagating.
			if (Build.VERSION.SDK_INT >= 26) {
				context.startForegroundService(intent);
			} else {
				context.startService(intent);
			}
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

	public void nextPage() {
		sendControlAction("NextPage");
	}

	public void pause() {
		sendControlAction("Pause");
	}

	public void play() {
		sendControlAction("Play");
	}

	public void nextEpisode() {
		sendControlAction("ToNext");
	}

	public void previousEpisode() {
		sendControlAction("ToPre");
	}

	public void previousPage() {
		sendControlAction("PrePage");
	}

	public void exitFullscreen() {
		sendControlAction("ExitFullscreen");
	}

	public void replay() {
		sendControlAction("Replay");
	}

	/**
	 * Type 2 puts the offset under 'FastBackward', and any other type under 'FastForward'.
	 * handleSeekCommand passes the parsed duration in seconds.
	 */
	public void sendSeekOffset(int type, int offset) {
		MyLog.i(tag, "seek offset, package:" + packageName + ", type:" + type + ", offset:" + offset);
		Intent intent = new Intent();
		intent.setPackage(targetPackage);
		intent.setAction("com.sellator.quavador.action.video");
		Bundle bundle = new Bundle();
		bundle.putString("common", "control");
		if (type == 2) {
			bundle.putInt("FastBackward", offset);
		} else {
			bundle.putInt("FastForward", offset);
		}
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (Build.VERSION.SDK_INT >= 26) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}

	/**
	 * '快退', '倒退' and '后退' all contain '退', so they give type 2, while '快进', '前进' and '向前' give
	 * type 1. A zero or negative duration returns false without sending anything.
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
			// '到' marks an absolute target. For example, '快进到10分' goes to seekTo with the parsed
			// seconds instead of a FastForward offset.
			if (keyword.contains("到") || keyword.contains("ward to")) {
				seekTo(durationSeconds);
			} else {
				sendSeekOffset(type, durationSeconds);
			}
			return true;
		}
		return false;
	}

	public void seekTo(int offset) {
		MyLog.i(tag, "seekto, package:" + packageName + ", offset:" + offset);
		Intent intent = new Intent();
		intent.setPackage(targetPackage);
		intent.setAction("com.sellator.quavador.action.video");
		Bundle bundle = new Bundle();
		bundle.putString("common", "control");
		// The absolute position is sent as an int under 'SeekTo', in the same seconds unit that
		// handleSeekCommand parsed.
		bundle.putInt("SeekTo", offset);
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (Build.VERSION.SDK_INT >= 26) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}

	public void selectEpisode(int index) {
		MyLog.i(tag, "open video, package:" + packageName + ", index:" + index);
		Intent intent = new Intent();
		intent.setPackage(targetPackage);
		intent.setAction("com.sellator.quavador.action.video");
		Bundle bundle = new Bundle();
		bundle.putString("common", "control");
		// The episode number is sent as a string under 'PlayIndex', unlike the int extras used for
		// seeking.
		bundle.putString("PlayIndex", String.valueOf(index));
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (Build.VERSION.SDK_INT >= 26) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}

	@Override
	public void setSource(String target) {
		// Empty targets leave both targetPackage and sourceSet unchanged.
		if (!TextUtils.isEmpty(target)) {
			targetPackage = target;
			sourceSet = true;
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
		// Empty or null text is stored as well. targetPackage copies it only while sourceSet is
		// false.
		packageName = text;
		if (!sourceSet) {
			targetPackage = packageName;
		}
	}
}
