/*
 * Translates spoken commands into intents for one movie player package. handleVoiceCommand tests
 * the text in a fixed order: launch check, exact playback phrases, navigation suffixes, seek
 * phrases with a time unit, ordinal episode or item picks, and finally a keyword search that may
 * split off a performer name taken from a cached list. Player controls are broadcast to
 * targetPackage with controlAction and an "action" extra. Episode picks and in-app searches use
 * searchAction instead. When the caller names a different package, a search instead opens an
 * activity through the scheme URI. setPackageName changes only videoPackage, which is used for
 * launching and for that comparison, while broadcasts always go to targetPackage.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class YingnnVideoController extends VideoController {
	private Context context;
	private String logTag = "Yingnn2Video";

	private String scheme = "movienn://online2/main";
	private String controlAction = "com.movienn.player.control";
	private String searchAction = "com.movienn.action.search";

	private String videoPackage = "com.movienn.video";
	private String targetPackage = "com.movienn.video";

	long delay = 0;

	public YingnnVideoController(Context c) {
		this.context = c;
	}

	private void launchVideoApp(String packageName, boolean prompt) {
		try {
			// An empty name returns quietly; an uninstalled package gives a null launch intent,
			// and the exception that follows is only logged.
			if (TextUtils.isEmpty(packageName)) {
				return;
			}

			Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		} catch (Exception e) {
			MyLog.d(logTag, "open video app fail, no video app installed!");
		}
	}

	private void sendPlayerAction(String action) {
		MyLog.i(this.logTag, "open video, package:" + videoPackage + ",action:" + action);
		Intent intent = new Intent();
		intent.setPackage(targetPackage);
		intent.setAction(controlAction);
		Bundle bundle = new Bundle();
		bundle.putString("action", action);
		intent.putExtras(bundle);
		// FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the player even when it is in the
		// stopped state.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		this.context.sendBroadcast(intent);
	}

	private boolean handleVoiceCommand(Context context, String packageName, String cmd) {
		if (TextUtils.isEmpty(cmd) || context == null) {
			return false;
		}

		// The VideoUtils check runs before any control phrase, so commands it accepts launch the
		// app instead of being treated as controls.
		if (VideoUtils.canHandleVideo(this.context, cmd)) {
			openVideo();
			return true;
		}

		// Playback and exit phrases must match exactly, while navigation phrases only need to end
		// the command; any extra words make an exact phrase fall through to the later checks and,
		// in the end, to search.
		if (cmd.equals("播放") || cmd.equals("开始播放") || cmd.equals("继续播放") || cmd.equals("全屏播放")) {
			startPlayback();
			return true;
		}

		if (cmd.equals("暂停") || cmd.equals("暂停播放")) {
			pausePlayback();
			return true;
		}

		// Next phrases call selectLastEpisode, which sends episode index -1; previous phrases send
		// -2 through selectPrevEpisode.
		if (cmd.endsWith("下一集") || cmd.endsWith("下一个")) {
			selectLastEpisode();
			return true;
		}

		if (cmd.endsWith("上一集") || cmd.endsWith("上一个")) {
			selectPrevEpisode();
			return true;
		}

		if (cmd.endsWith("下一页") || cmd.endsWith("翻页")) {
			playNextPage();
			return true;
		}

		if (cmd.endsWith("上一页") || cmd.endsWith("前一页")) {
			playPrevPage();
			return true;
		}

		if (cmd.equals("退出") || cmd.equals("返回")|| cmd.equals("退出全屏") || cmd.equals("退出播放")) {
			closePage();
			return true;
		}

		if (cmd.equals("打开历史") || cmd.equals("打开历史电影") || cmd.equals("历史记录") || cmd.endsWith("观看记录")) {
			sendPlayerAction("open_history");
			return true;
		}

		if (cmd.equals("打开收藏") || cmd.endsWith("收藏记录") || cmd.endsWith("我的收藏")) {
			sendPlayerAction("open_fav");
			return true;
		}

		if (cmd.endsWith("全部电影") || cmd.endsWith("全部影视")) {
			sendPlayerAction("open_all_movie");
			return true;
		}

		if (cmd.equals("重播") || cmd.equals("重新播放")) {
			resumePlayback();
			return true;
		}

		// A seek needs both a direction word and a time unit. The result of handleSeekCommand is
		// returned directly, so a duration that parses to zero returns false without falling
		// through to search.
		if ((cmd.contains("快进") || cmd.contains("快退") || cmd.contains("倒退") || cmd.contains("后退") || cmd.contains("前进") || cmd.contains("向前"))
				&& (cmd.contains("分") || cmd.contains("秒") || (cmd.contains("小时")))) {
			return handleSeekCommand(cmd);
		}


		// The episode form is tested before the item form, so a command containing both counter
		// words is treated as an episode pick; if no number string is found, the command falls
		// through to search.
		if(cmd.contains("第") && cmd.contains("集"))
		{
			String chunk = BaseUtils.getChineseNumberString(cmd);
			if(!TextUtils.isEmpty(chunk)) {
				int no = BaseUtils.chineseToNumber(chunk);
				selectEpisode(no);
				return true;
			}
		}
		else if(cmd.contains("第") && cmd.contains("个"))
		{
			String chunk = BaseUtils.getChineseNumberString(cmd);
			if(!TextUtils.isEmpty(chunk)) {
				int no = BaseUtils.chineseToNumber(chunk);
				selectPlayIndex(no);
				return true;
			}
		}

		// matchActorName runs on the cleaned key. Its result is kept only when the key starts with
		// it; the director form is then removed, or the acted-by, possessive and bare-name forms
		// in turn, longest first.
		String key = VideoUtils.cleanVideoName(cmd);
		String actorName = "";

		if(TextUtils.isEmpty(actorName))
			actorName = matchActorName(key);

		if(!TextUtils.isEmpty(actorName) && key.startsWith(actorName)) {
			if(key.contains("导演的"))
				key = WordsUtils.deleteSpecialWordAndBefore(key, actorName+"导演的");
			else {
				key = WordsUtils.deleteSpecialWordAndBefore(key, actorName+"演的");
				key = WordsUtils.deleteSpecialWordAndBefore(key, actorName+"的");
				key = WordsUtils.deleteSpecialWordAndBefore(key, actorName);
			}

		} else {
			actorName = "";
		}

		try {
			// A caller package that is non-empty and differs from videoPackage makes the search
			// open through the scheme URI; otherwise the search goes as a broadcast.
			if(!TextUtils.isEmpty(packageName) && !packageName.equals(videoPackage)) {
				openSearch(key, actorName, true);
			} else {
				openSearch(key, actorName, false);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			MyLog.e(this.logTag, MyLog.getStackTraceString(e));
		}

		return false;
	}

	// Longest artist name from the cached list that occurs in the command
	private String matchActorName(String cmd)
	{
		String pathUrl = context.getCacheDir().getAbsolutePath()+ File.separator;
		String actorNameFile = pathUrl + "artistname";
		String actorName="";
		try {
			// The cache file "artistname" is read as UTF-8 lines. A missing or unreadable file
			// leaves the empty result, and a tie in length keeps the earlier line. For example,
			// with lines "AB" and "ABC" both present in the command, "ABC" wins because 3 > 2.
			List<String> list = FileUtils.readLines(new File(actorNameFile), "UTF-8");
			int maxlen=0;
			for (int i = 0; i < list.size(); i++) {
				String name = list.get(i);
				if(!TextUtils.isEmpty(name)) {
					if(cmd.contains(name)) {
						int len = name.length();
						if (len > maxlen) {
							actorName = name;
							maxlen = len;
						}
					}
				}
			}
		} catch (Exception e) {
		}

		return actorName;
	}

	private boolean openSearch(String key, String actor, boolean toScheme) {
		MyLog.i(this.logTag, "search, keyword:" + key+ ", by scheme "+toScheme);

		try {
			// The payload fixes result 0, home 1 and directPlay 0, and wraps keyword and actor
			// each in a one-element array; actor is "" when no name matched.
			JSONObject object = new JSONObject();
			object.put("result", 0);
			object.put("home", 1);
			object.put("directPlay", 0);

			JSONArray array = new JSONArray();
			array.put(key);
			object.put("keyword", array);

			JSONArray array2 = new JSONArray();
			array2.put(actor);
			object.put("actor", array2);

			// Flag 10 is Base64.URL_SAFE (8) plus Base64.NO_WRAP (2), so the text has no line
			// breaks and uses '-' and '_' instead of '+' and '/', which lets it sit in the URI
			// query as it is.
			String base64 = Base64.encodeToString(object.toString().getBytes(), 10);
			if(toScheme) {
				String scheme = this.scheme+"?voice_data=" + base64;
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			} else {
				Intent intent = new Intent(this.searchAction);
				intent.setPackage(targetPackage);
				intent.putExtra("voice_data", base64);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				this.context.sendBroadcast(intent);
			}
		} catch (Exception e) {
			// Only a failure while building the JSON or sending the intent returns false.
			return false;
		}
		return true;
	}

	public void selectEpisode(int num) {
		MyLog.i(this.logTag, "open video, package:" + videoPackage + ", index:" + num);

		Intent intent = new Intent();
		intent.setPackage(targetPackage);
		intent.setAction(searchAction);
		Bundle bundle = new Bundle();
		// Episode picks go out on the search action, not the control action, with the index in
		// "ep_index"; the negative values from the next and previous helpers use the same path.
		bundle.putString("action", "teleplay_ep_selected");
		bundle.putInt("ep_index", num);
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		this.context.sendBroadcast(intent);
	}

	public void selectPlayIndex(int index)
	{
		MyLog.i(this.logTag, "select, package:" + videoPackage + ", index:" + index);

		Intent intent = new Intent();
		intent.setPackage(targetPackage);
		intent.setAction(searchAction);
		Bundle bundle = new Bundle();
		// Unlike the other broadcasts, this one carries no "action" extra, only "play_index".
		bundle.putInt("play_index", index);
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		this.context.sendBroadcast(intent);
	}

	@Override
	public long getDelay() {
		return 1000L;
	}

	@Override
	public String getPackageName() {
		return videoPackage;
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public void openVideo() {
		MyLog.d(this.logTag, "openVideo");
		launchVideoApp(videoPackage, true);
	}

	@Override
	public void openVideo(boolean prompt) {
		MyLog.d(this.logTag, "openVideo");
		launchVideoApp(videoPackage, prompt);
	}

	@Override
	public boolean handleCommand(String packageName, String cmd) {
		return handleVoiceCommand(context, packageName, cmd);
	}

	@Override
	public void setSource(String source) {
	}

	@Override
	public void setDelay(long delayMills) {
		this.delay = delayMills;
	}

	@Override
	public void setActive(boolean enable) {
	}

	@Override
	public void setPackageName(String name) {
		// The name is stored unchecked, even when null or empty, and it does not redirect the
		// broadcasts, which still go to targetPackage.
		this.videoPackage = name;
	}

	public void playNextPage() {
		sendPlayerAction("next_page");
	}

	public void pausePlayback() {
		sendPlayerAction("pause");
	}

	public void startPlayback() {
		sendPlayerAction("start");
	}

	public void selectLastEpisode() {
		selectEpisode(-1);
	}

	public void selectPrevEpisode() {
		selectEpisode(-2);
	}

	public void playPrevPage() {
		sendPlayerAction("prev_page");
	}

	public void closePage() {
		sendPlayerAction("close_page");
	}

	public void resumePlayback() {
		sendPlayerAction("start");
	}

	public void seekByOffset(int type, int duration) {
		MyLog.i(this.logTag, "seek offset, package:" + videoPackage + ", type:" + type + ", offset:" + duration);
		Intent intent = new Intent();
		intent.setPackage(targetPackage);
		intent.setAction(controlAction);
		Bundle bundle = new Bundle();
		// Type 2 means backward and any other value means forward. The offset is sent in
		// milliseconds, so 90 seconds becomes time_ms 90000, and values above 2147483 seconds
		// overflow the int.
		if (type == 2)
			bundle.putString("action", "fast_backward");
		else
			bundle.putString("action", "fast_forward");

		bundle.putInt("time_ms", duration * 1000);
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		this.context.sendBroadcast(intent);
	}

	public boolean handleSeekCommand(String cmd) {
		int type = 1;
		// Any command containing "退" counts as backward, which covers each backward phrase in the
		// seek check.
		if ((cmd.contains("退")) || (cmd.contains("backward")))
			type = 2;
		int duration = (int) VideoUtils.parseDurationSeconds(cmd);
		if (duration > 0) {
			// A "到" (to) in the command makes the seek absolute and ignores direction. For
			// example, if the parsed duration is 30 with no "到", seekByOffset(1, 30) broadcasts
			// time_ms 30000.
			if ((cmd.contains("到")) || (cmd.contains("ward to")))
				seekTo(duration);
			else {
				seekByOffset(type, duration);
			}

			return true;
		}

		return false;
	}

	public void seekTo(int duration) {

		MyLog.i(this.logTag, "seekto, package:" + videoPackage + ", offset:" + duration);

		Intent intent = new Intent();
		intent.setPackage(this.targetPackage);
		intent.setAction(this.controlAction);
		Bundle bundle = new Bundle();
		bundle.putString("action", "seekTo");
		// The target position is absolute, converted from seconds to milliseconds in the same way
		// as offset seeks.
		bundle.putInt("time_ms", duration * 1000);
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		this.context.sendBroadcast(intent);
	}
}
