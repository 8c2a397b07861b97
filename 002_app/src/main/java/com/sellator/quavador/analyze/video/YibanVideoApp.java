/*
 * Turns spoken commands into actions on one fixed video package. Most actions are broadcasts with
 * action "tv.ysten.play_control_req" sent to that package; category pages and keyword search
 * instead start its main activity explicitly. handleCommand passes only its second argument to
 * handleSpeech, which checks its cases in order: app name, category shortcut,
 * VideoUtils.canHandleVideoInPackage, exact playback words, episode steps, seeks, episode number,
 * and finally title or actor search. Broadcasts carry integer type and sub_type codes fixed by the
 * public control methods, so those codes must stay in step with the receiving app. Every send
 * catches its exceptions and reports them only as a false result.
 */
package com.sellator.quavador.analyze.video;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class YibanVideoApp extends VideoController {
	private String tag = "YibanVideo";
	private Context context;

	private String packageName = null;

	boolean enabled = true;
	long timeout = 1000;

	public YibanVideoApp(Context context) {
		this.context = context;
		initPackageName();
	}

	/**
	 * Absolute seek: type 3 with the position in the time extra and no sub_type.
	 */
	private boolean seekToBroadcast(int second) {
		boolean success = true;
		try {
			Intent intent = new Intent();
			intent.setPackage(this.packageName);
			intent.setAction("tv.ysten.play_control_req");
			intent.putExtra("type", 3);
			intent.putExtra("time", second);
			intent.putExtra("from", "101100");
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			context.sendBroadcast(intent);
		} catch (Exception e) {
			success = false;
		}
		return success;
	}

	/**
	 * Puts value in the index extra; playEpisode uses this with type 5 and sub_type 3.
	 */
	private boolean sendPlayControl(int action, int type, int value) {
		boolean success = true;
		try {
			Intent intent = new Intent();
			intent.setPackage(this.packageName);
			intent.setAction("tv.ysten.play_control_req");
			intent.putExtra("type", action);
			intent.putExtra("sub_type", type);
			intent.putExtra("index", value);
			intent.putExtra("from", "101100");
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			context.sendBroadcast(intent);
		} catch (Exception e) {
			success = false;
		}
		return success;
	}

	/**
	 * findCategory scans this array in order, so the first listed word found wins: "动画片" matches
	 * "动画", and a command holding both "电影" and "电视剧" resolves to "电影". Every entry has a key in
	 * epgIdMap.
	 */
	String[] categories = { "电影", "电视剧", "纪录片", "综艺", "短视频", "短剧",
			"少儿", "儿童", "动漫", "动画", "生活", "电竞", "游戏" };
	/**
	 * Synonyms share one id, for example "少儿" and "儿童", or "短剧" and "短视频".
	 */
	private static final HashMap epgIdMap = new HashMap() {
		{
			put("电影", "4220365");
			put("电视剧", "4220366");
			put("综艺", "4220368");
			put("纪录片", "4220367");
			put("少儿", "4220370");
			put("儿童", "4220370");
			put("动漫", "4220344");
			put("动画", "4220344");
			put("生活", "4220373");
			put("电竞", "4220388");
			put("游戏", "4220388");
			put("短剧", "4220398");
			put("短视频", "4220398");
		}
	};

	private String findCategory(String command) {
		for (int i = 0; i < this.categories.length; ++i) {
			if (command.contains(this.categories[i])) {
				return this.categories[i];
			}
		}
		return null;
	}

	/**
	 * Same broadcast as sendPlayControl but without the from extra; only type and sub_type are
	 * sent.
	 */
	private boolean sendPlayCommand(int action, int type) {
		boolean success = true;
		try {
			Intent intent = new Intent();
			intent.setPackage(this.packageName);
			intent.setAction("tv.ysten.play_control_req");
			intent.putExtra("type", action);
			intent.putExtra("sub_type", type);
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			context.sendBroadcast(intent);
		} catch (Exception e) {
			success = false;
		}
		return success;
	}

	private void initPackageName() {
		this.packageName = "tv.ysten.xinba.yiban";
	}

	/**
	 * Looks up the category id and opens the main activity with actionType "cate"; a category
	 * without a map entry would send a null actionUrl. Only a failure to start the activity
	 * returns false.
	 */
	private boolean openEpgCategory(String category) {
		boolean success = true;
		try {
			String epgid = null;
			if (epgIdMap.containsKey(category)) {
				epgid = (String) epgIdMap.get(category);
			}
			MyLog.d(this.tag, "epgid," + epgid);
			Intent intent = new Intent();
			ComponentName comp = new ComponentName(this.packageName,
					"tv.ysten.xinba.ui.main.MainActivity");
			intent.putExtra("actionUrl", epgid);
			intent.putExtra("actionType", "cate");
			intent.setComponent(comp);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			success = false;
		}
		return success;
	}

	/**
	 * A missing launcher intent raises a NullPointerException in addFlags, which lands in the
	 * catch and speaks the not-found message.
	 */
	private void launchApp(String defaultVideoPackage, boolean p) {
		try {
			Intent launchIntentForPackage = this.context.getPackageManager()
					.getLaunchIntentForPackage(defaultVideoPackage);
			launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			this.context.startActivity(launchIntentForPackage);
		} catch (Exception e) {
			e.printStackTrace();
			WordsUtils.sendAudioTextToSynthesizerService(context,
					"抱歉,未找到视频软件");
			MyLog.d(this.tag,
					"open video app fail, no video app installed!");
		}
	}

	@Override
	public boolean handleCommand(String command, String command2) {
		return handleSpeech(context, command2);
	}

	/**
	 * Playback words are matched with equals, so "暂停" pauses but "暂停一下" falls through toward
	 * search; episode steps and seeks use contains.
	 */
	private boolean handleSpeech(Context context, String command) {
		if (TextUtils.isEmpty(command) || context == null) {
			return false;
		}
		if (command.endsWith("怡伴影视")) {
			openVideo();
			return true;
		}
		// Request phrases are stripped only when a category word is present. At four characters or
		// fewer the category page opens: "我想看综艺" becomes "综艺" (2). Longer text, such as a category
		// plus a title, continues with the stripped command.
		String category = findCategory(command);
		if (!TextUtils.isEmpty(category)) {
			command = WordsUtils.deleteSpecialWord(command, "我要看");
			command = WordsUtils.deleteSpecialWord(command, "我想看");
			command = WordsUtils.deleteSpecialWord(command, "我要观看");
			command = WordsUtils.deleteSpecialWord(command, "我想观看");
			command = WordsUtils.deleteSpecialWord(command, "打开");
			if (command.length() <= 4) {
				boolean openSuccess = openEpgCategory(category);
				if (!openSuccess) {
					openVideo();
				}
				return true;
			}
		}
		if (VideoUtils.canHandleVideoInPackage(this.context, command,
				this.packageName)) {
			openVideo();
			return true;
		}
		if ((command.equals("播放")) || (command.equals("开始播放"))
				|| (command.equals("继续播放"))) {
			play();
			return true;
		}
		if ((command.equals("暂停")) || (command.equals("暂停播放"))) {
			pause();
			return true;
		}
		if (command.contains("下一集")) {
			nextEpisode();
			return true;
		}
		if (command.contains("上一集")) {
			previousEpisode();
			return true;
		}
		if ((command.equals("退出")) || (command.equals("退出播放"))) {
			exitPlayback();
			return true;
		}
		if ((command.equals("重播")) || (command.equals("重新播放"))) {
			replay();
			return true;
		}
		// A seek needs both a direction word and a unit word: "快进三十秒" qualifies, while "快进" alone
		// moves on to later checks.
		if (((command.contains("快进")) || (command.contains("快退"))
				|| (command.contains("倒退")) || (command.contains("后退"))
				|| (command.contains("前进")) || (command.contains("向前")))
				&& ((command.contains("分")) || (command.contains("秒")) || (command
						.contains("小时")))) {
			handleRelativeSeek(command);
			// Reported as handled even when handleRelativeSeek finds no positive duration and
			// sends nothing.
			return true;
		}
		if (command.contains("播放第")) {
			playEpisode(BaseUtils.chineseToNumber(BaseUtils
					.getChineseNumberString(command)));
			return true;
		}
		// The longest known artist name in the keyword is used only when the keyword starts with
		// it. That name and everything before it are removed together with "导演的", or else with
		// "演的", then "的", then the bare name, in that order.
		String keyword = VideoUtils.cleanVideoName(command);
		MyLog.d(this.tag, "keyword," + keyword);
		String searchActor = "";
		String actorName = "";
		if (TextUtils.isEmpty(actorName)) {
			actorName = findArtistName(keyword);
		}
		if ((!TextUtils.isEmpty(actorName))
				&& (keyword.startsWith(actorName)) == true) {
			if (keyword.contains("导演的")) {
				keyword = WordsUtils.deleteSpecialWordAndBefore(keyword, actorName
						+ "导演的");
			} else {
				keyword = WordsUtils.deleteSpecialWordAndBefore(keyword, actorName
						+ "演的");
				keyword = WordsUtils.deleteSpecialWordAndBefore(keyword, actorName
						+ "的");
				keyword = WordsUtils.deleteSpecialWordAndBefore(keyword, actorName);
			}
			searchActor = actorName;
		}
		int version = BaseUtils.getPackageVersionCode(this.context,
				this.packageName);
		// Actor broadcast search needs the video app at version 4059 or above; older versions, or
		// no actor, fall back to the search page with the keyword appended unchanged as psName.
		if ((version >= 4059) && (!TextUtils.isEmpty(searchActor))) {
			return searchMovie(searchActor, keyword);
		}
		try {
			Intent intent = new Intent();
			ComponentName comp = new ComponentName(this.packageName,
					"tv.ysten.xinba.ui.main.MainActivity");
			intent.putExtra("actionUrl",
					"http://sns.center.bcs.ottcn.com/sosuo/index.html?psName="
							+ keyword);
			intent.putExtra("actionType", "custom");
			intent.setComponent(comp);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			this.context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public long getDelay() {
		// Starts at 1000 and is replaced by setDelay.
		return this.timeout;
	}

	@Override
	public String getPackageName() {
		return this.packageName;
	}

	/**
	 * Reads one name per line from the "artistname" file in the cache directory and returns the
	 * longest non-empty line contained in command; lines "AB" and "ABC" with a command containing
	 * "ABC" give "ABC". A missing or unreadable file gives "".
	 */
	private String findArtistName(String command) {
		String actorName = "";
		String fname = context.getCacheDir().getAbsolutePath() + File.separator
				+ "artistname";
		try {
			List<String> artistNames = FileUtils.readLines(new File(fname),
					"UTF-8");
			int max_length = 0;
			for (int i = 0; i < artistNames.size(); ++i) {
				String name = artistNames.get(i);
				if ((TextUtils.isEmpty(name) == false)
						&& (command.contains(name))) {
					if (name.length() > max_length) {
						max_length = name.length();
						actorName = name;
					}
				}
			}
		} catch (Exception e) {

		}
		return actorName;
	}

	/**
	 * Broadcasts "android.content.movie.search.Action" with actor and title extras; true means
	 * only that the broadcast was sent, not that anything was found.
	 */
	private boolean searchMovie(String actorName, String keyword) {
		boolean success = true;
		try {
			MyLog.d(this.tag, "search," + actorName + ",title " + keyword);
			Intent intent = new Intent();
			intent.setAction("android.content.movie.search.Action");
			intent.setPackage(this.packageName);
			intent.putExtra("actor", actorName);
			intent.putExtra("title", keyword);
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			context.sendBroadcast(intent);
		} catch (Exception e) {
			success = false;
		}
		return success;
	}

	@Override
	public boolean isActive() {
		return this.enabled;
	}

	@Override
	public void openVideo() {
		MyLog.d(this.tag, "openVideo");
		String defaultVideoPackage = this.packageName;
		launchApp(defaultVideoPackage, true);
	}

	@Override
	public void openVideo(boolean p) {
		MyLog.d(this.tag, "openVideo");
		String defaultVideoPackage = this.packageName;
		launchApp(defaultVideoPackage, p);
	}

	private boolean sendPlayControlWithOffset(int action, int type, int offset) {
		boolean success = true;
		try {
			Intent intent = new Intent();
			intent.setPackage(this.packageName);
			intent.setAction("tv.ysten.play_control_req");
			intent.putExtra("type", action);
			intent.putExtra("sub_type", type);
			intent.putExtra("offset", offset);
			intent.putExtra("from", "101100");
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			context.sendBroadcast(intent);
		} catch (Exception e) {
			success = false;
		}
		return success;
	}

	/**
	 * Direction is backward (sub_type 2) when the text contains "退", covering 快退, 倒退 and 后退,
	 * otherwise forward (1). Text containing "到" becomes an absolute seek. The
	 * VideoUtils.parseDurationSeconds result is truncated to whole seconds, and nothing is sent
	 * when it is zero or less.
	 */
	public boolean handleRelativeSeek(String command) {
		int type;
		if ((command.contains("退"))
				|| (command.contains("backward")) == true) {
			type = 2;
		} else {
			type = 1;
		}
		double seconds = VideoUtils.parseDurationSeconds(command);
		int duration = (int) seconds;
		if (duration > 0) {
			if ((command.contains("到"))
					|| (command.contains("ward to")) == true) {
				seekToTime(duration);
			} else {
				sendOffsetSeek(type, duration);
			}
			return true;
		}
		return false;
	}

	/**
	 * The value goes unchanged into the time extra; handleRelativeSeek passes whole seconds here.
	 */
	public void seekToTime(int milisecond) {
		seekToBroadcast(milisecond);
	}

	public void playEpisode(int episode) {
		sendPlayControl(5, 3, episode);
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
	}

	/**
	 * pause, play, replay and exit use type 1 with sub_type 2, 1, 3 and 4; episode steps use type
	 * 5 with 1 for previous and 2 for next.
	 */
	public void pause() {
		sendPlayCommand(1, 2);
	}

	public void play() {
		sendPlayCommand(1, 1);
	}

	public void nextEpisode() {
		sendPlayCommand(5, 2);
	}

	public void previousEpisode() {
		sendPlayCommand(5, 1);
	}

	public void exitPlayback() {
		sendPlayCommand(1, 4);
	}

	public void replay() {
		sendPlayCommand(1, 3);
	}

	/**
	 * Relative seek: type 2, with the direction as sub_type and the length in the offset extra.
	 */
	public void sendOffsetSeek(int actionType, int offset) {
		sendPlayControlWithOffset(2, actionType, offset);
	}
}
