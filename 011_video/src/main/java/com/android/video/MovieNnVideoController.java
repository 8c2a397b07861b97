/*
 * Controls an external video player by sending it broadcasts and intents. Playback, paging and
 * episode commands become broadcasts to targetPackage whose extras carry an action string or an
 * index. Searches become a Base64-encoded JSON payload, sent either as a broadcast or through a
 * custom URI scheme. handleVoiceCommand, reached from handleCommand and handleCommandText, tries
 * fixed phrases first, then seek, episode and item patterns. Otherwise it searches the text as a
 * title, splitting off a leading artist name found in a cached list.
 */
package com.android.video;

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

public class MovieNnVideoController extends VideoController {
    private String logTag = "Yingnn2Video";

    private Context context = null;
    /**
     * Base URI for searches sent by scheme; searchByScheme appends the voice_data query to it.
     */
    private String onlineScheme = "movienn://online2/main";

    /**
     * Action for playback broadcasts (play, pause, paging, seeking); searchAction carries searches
     * and episode or item selection.
     */
    private String controlAction = "com.movienn.player.control";
    private String searchAction = "com.movienn.action.search";
    private String packageName = "com.movienn.video";
    /**
     * Receiver of every broadcast. It has no setter, so setPackageName changes what is launched
     * and checked for install but not where commands are sent.
     */
    private String targetPackage = "com.movienn.video";

    long interval = 0;

    public MovieNnVideoController(Context context) {
	this.context = context;
    }

    @Override
    public void setDelay(long interval) {
	this.interval = interval;
    }

    @Override
    public String getPackageName() {
	return packageName;
    }

    @Override
    public void setPackageName(String packageName) {
	// Accepts any value; an empty name makes launchApp do nothing.
	this.packageName = packageName;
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
	launchApp(packageName, true);
    }

    @Override
    public void playPrevious() {
	MyLog.i(logTag, "preVideo");
    }

    public void nextPage() {
	sendAction("next_page");
    }

    public void pauseVideo() {
	sendAction("pause");
    }

    public void resumeVideo() {
	sendAction("start");
    }

    public void nextEpisode() {
	// Next and previous episode are requested with the fixed ep_index values -1 and -2, through
	// the same broadcast as a numbered episode.
	selectEpisode(-1);
    }

    public void previousEpisode() {
	selectEpisode(-2);
    }

    public void previousPage() {
	sendAction("prev_page");
    }

    public void closePage() {
	sendAction("close_page");
    }

    public void startPlayback() {
	sendAction("start");
    }

    /**
     * Builds a control broadcast with a single "action" string extra, addressed to targetPackage;
     * the local pkg is only logged. FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the
     * player's receiver even while that app is in the stopped state.
     */
    private void sendAction(String action) {
	String pkg = packageName;
	MyLog.i(logTag, "open video, package:" + pkg + ",action:" + action);

	Intent intent = new Intent();
	intent.setPackage(targetPackage);
	intent.setAction(controlAction);

	Bundle bundle = new Bundle();
	bundle.putString("action", action);

	intent.putExtras(bundle);
	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
	this.context.sendBroadcast(intent);
    }

    /**
     * Finds the longest non-empty line of the cached artistname file that occurs anywhere in
     * command; among equal lengths, the earliest line wins. For example, with lines "Ann" and
     * "Anna" and the command "Anna films", both match and "Anna" wins at length 4. A missing or
     * unreadable file, or no match, yields an empty string. The file is read again on every call.
     */
    private String matchArtist(//
	    String command) {
	String fileDir = this.context.getCacheDir().getAbsolutePath() + File.separator;
	String filePath = fileDir + "artistname";
	try {
	    String matchArtistName = "";
	    int maxLength = 0, length = 0;
	    List<String> lines = FileUtils.readLines(new File(filePath), "UTF-8");
	    for (int i = 0; i < lines.size(); i++) {
		String line = lines.get(i);
		if (TextUtils.isEmpty(line)) {
		    continue;
		}
		if (command.contains(line)) {
		    length = line.length();
		    if (length > maxLength) {
			maxLength = length;
			matchArtistName = line;
		    }
		}
	    }

	    return matchArtistName;
	} catch (Exception e) {
	}

	return "";
    }

    @Override
    public long getDelay() {
	return 1000;
    }

    @Override
    public void setServicePackage(String servicePackage) {
    }

    @Override
    public boolean isAppInstalled() {
	boolean isPackageInstalled = VideoUtils.isPackageInstalled(context, packageName);
	return isPackageInstalled ? true : false;
    }

    @Override
    public boolean handleCommand(String command) {
	return handleVoiceCommand(this.context, null, command);
    }

    @Override
    public void setNeedsLaunch(boolean needsLaunch) {
    }

    public void selectItem(int index) {
	String pkg = packageName;
	MyLog.i(logTag, "select, package:" + pkg + ", index:" + index);
	Intent intent = new Intent();
	intent.setPackage(targetPackage);
	intent.setAction(searchAction);

	Bundle bundle = new Bundle();
	bundle.putInt("play_index", index);

	intent.putExtras(bundle);
	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
	this.context.sendBroadcast(intent);
    }

    public boolean seekByVoice(String command) {
	// Any retreat or "backward" wording selects action 2 and everything else selects 1; seekOffset
	// maps these to backward and forward.
	int action = ((command.contains("退") || command.contains("backward")) ? 2 : 1);
	int seconds = (int) VideoUtils.parseDurationSeconds(command);
	// A duration of zero or less means nothing was parsed, so false is returned and the caller
	// reports the command as unhandled.
	if (seconds > 0) {
	    // "到" or "ward to" marks an absolute target: "forward to 90 seconds" seeks to 90 s.
	    // Without it, the seconds are a relative jump in the chosen direction.
	    if (command.contains("到") || command.contains("ward to")) {
		seekTo(seconds);
	    } else {
		seekOffset(action, seconds);
	    }
	    return true;
	}

	return false;
    }

    @Override
    public boolean handleCommandText(String pkg, String command) {
	return handleVoiceCommand(this.context, pkg, command);
    }

    public void selectEpisode(int index) {
	String pkg = packageName;
	MyLog.i(logTag, "open video, package:" + pkg + ", index:" + index);

	Intent intent = new Intent();
	intent.setPackage(targetPackage);
	intent.setAction(searchAction);

	Bundle bundle = new Bundle();
	bundle.putString("action", "teleplay_ep_selected");
	bundle.putInt("ep_index", index);

	intent.putExtras(bundle);
	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
	this.context.sendBroadcast(intent);
    }

    @Override
    public void launchVideo(boolean showError) {
	MyLog.d(logTag, "openVideo");
	launchApp(packageName, showError);
    }

    /**
     * Launches only when pkg is non-empty. A package without a launch intent makes addFlags throw,
     * and that exception is caught and logged.
     */
    private void launchApp(String pkg, boolean showError) {
	try {
	    if (!TextUtils.isEmpty(pkg)) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	    }
	} catch (Exception e) {
	    MyLog.d(logTag, "open video app fail, no video app installed!");
	}
    }

    /**
     * Branch order matters. A command naming a video package opens the app first. Exact phrases
     * and suffix matches for play, pause, episodes, pages, exit, history, favourites and
     * all-movies come next. Seeking follows, when a direction word appears with a time unit, then
     * numbered episode or item selection. Anything unmatched, including a numbered phrase whose
     * numeral cannot be extracted, falls through to the search below.
     */
    private boolean handleVoiceCommand(Context context, String pkg, String command) {
	if (TextUtils.isEmpty(command) || context == null) {
	    return false;
	}
	if (VideoUtils.isVideoPackage(this.context, command)) {
	    openVideo();
	    return true;
	} else if (command.equals("播放") || command.equals("开始播放") || command.equals("继续播放") || command.equals("全屏播放")) {
	    resumeVideo();
	    return true;
	} else if (command.equals("暂停") || command.equals("暂停播放")) {
	    pauseVideo();
	    return true;
	} else if (command.endsWith("下一集") || command.endsWith("下一个")) {
	    nextEpisode();
	    return true;
	} else if (command.endsWith("上一集") || command.endsWith("上一个")) {
	    previousEpisode();
	    return true;
	} else if (command.endsWith("下一页") || command.endsWith("翻页")) {
	    nextPage();
	    return true;
	} else if (command.endsWith("上一页") || command.endsWith("前一页")) {
	    previousPage();
	    return true;
	} else if (command.equals("退出") || command.equals("返回") || command.equals("退出全屏") || command.equals("退出播放")) {
	    closePage();
	    return true;
	} else if (command.equals("打开历史") || command.equals("打开历史电影") || command.equals("历史记录") || command.endsWith("观看记录")) {
	    sendAction("open_history");
	    return true;
	} else if (command.equals("打开收藏") || command.endsWith("收藏记录") || command.endsWith("我的收藏")) {
	    sendAction("open_fav");
	    return true;
	} else if (command.endsWith("全部电影") || command.endsWith("全部影视")) {
	    sendAction("open_all_movie");
	    return true;
	} else if (command.equals("重播") || command.equals("重新播放")) {
	    startPlayback();
	    return true;
	} else if ((command.contains("快进") || command.contains("快退") || command.contains("倒退") //
		|| command.contains("后退") || command.contains("前进") || command.contains("向前")) //
		&& (command.contains("分") || command.contains("秒") || command.contains("小时"))) {
	    // 处理电影播放控制：
	    return seekByVoice(command);
	} else if (command.contains("第") && command.contains("集")) {
	    // Needs both "第" and "集"; the Chinese numeral is extracted and converted, and the result
	    // becomes ep_index. If no numeral is found, this branch does not return and the command is
	    // searched instead.
	    String chinese = BaseUtils.getChineseNumberString(command);
	    if (!TextUtils.isEmpty(chinese)) {
		selectEpisode(BaseUtils.chineseToNumber(chinese));
		return true;
	    }
	} else if (command.contains("第") && command.contains("个")) {
	    // Same numeral extraction, but the value becomes a list item's play_index. Because the
	    // episode test runs first, a phrase with both "集" and "个" is treated as an episode.
	    String chinese = BaseUtils.getChineseNumberString(command);
	    if (!TextUtils.isEmpty(chinese)) {
		selectItem(BaseUtils.chineseToNumber(chinese));
		return true;
	    }
	}

	// 去除关键字：
	String keyword = VideoUtils.extractVideoName(command);
	String artistName = "", actor = "";
	// actor is still empty here, so the artist lookup runs for every search.
	if (TextUtils.isEmpty(actor)) {
	    // 处理演员取值：
	    artistName = matchArtist(keyword);
	}
	// The artist is split off only when the keyword starts with the name. A name found elsewhere
	// leaves the keyword whole and actor empty.
	if (!TextUtils.isEmpty(artistName) && keyword.startsWith(artistName)) {
	    actor = artistName;
	    // "Directed by" phrasing is stripped as one unit, and the name is still sent in the actor
	    // field.
	    if (keyword.contains("导演的")) {
		keyword = WordsUtils.deleteSpecialWordAndBefore(keyword, actor + "导演的");
	    } else {

		// Each later pattern is a prefix of the one before. Trying the longest first lets the
		// whole name-plus-particle phrase match before a shorter part of it is removed.
		keyword = WordsUtils.deleteSpecialWordAndBefore(keyword, actor + "演的");
		keyword = WordsUtils.deleteSpecialWordAndBefore(keyword, actor + "的");
		keyword = WordsUtils.deleteSpecialWordAndBefore(keyword, actor);
	    }
	}
	try {
	    // A caller-supplied package that differs from the configured one uses the URI scheme.
	    // handleCommand passes null, so its searches go by broadcast.
	    if (!TextUtils.isEmpty(pkg) && !pkg.equals(packageName)) {
		// 通过scheme调用:
		searchByScheme(keyword, actor, true);
	    } else {
		searchByScheme(keyword, actor, false);
	    }

	    return true;
	} catch (Exception e) {
	    e.printStackTrace();
	    MyLog.e(logTag, MyLog.getStackTraceString(e));
	}
	return false;
    }

    /**
     * Packs the search into JSON such as
     * {"result":0,"home":1,"directPlay":0,"keyword":["title"],"actor":[""]}; an empty actor is
     * still sent as a one-element array. Base64 with URL_SAFE and NO_WRAP gives one line with "-"
     * and "_" in place of "+" and "/", so the payload fits in a URI query. Returns false only if
     * building the JSON or sending fails.
     */
    private boolean searchByScheme(String keyword, String actor, boolean asScheme) {
	MyLog.i(logTag, "search, keyword:" + keyword + ", by scheme " + asScheme);
	try {
	    JSONObject json = new JSONObject();
	    json.put("result", 0);
	    json.put("home", 1);
	    json.put("directPlay", 0);

	    JSONArray nameArr = new JSONArray();
	    nameArr.put(keyword);
	    json.put("keyword", nameArr);

	    JSONArray actorsArr = new JSONArray();
	    actorsArr.put(actor);
	    json.put("actor", actorsArr);

	    String jsonString = json.toString();
	    String base64Data = Base64.encodeToString(jsonString.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
	    if (asScheme) {
		// 通过scheme调用:
		String onlineUrl = this.onlineScheme + "?" + "voice_data=" + base64Data;
		// ACTION_VIEW on the scheme URI goes to whichever app handles that scheme. NEW_TASK is
		// needed because the context need not be an Activity.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(onlineUrl));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	    } else {
		// 通过广播调用:
		Intent intent = new Intent(this.searchAction);
		// The broadcast alternative carries the same payload in the voice_data extra, sent on
		// searchAction to targetPackage.
		intent.setPackage(targetPackage);
		intent.putExtra("voice_data", base64Data);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		context.sendBroadcast(intent);
	    }
	    return true;
	} catch (Exception e) {
	}

	return false;
    }

    /**
     * action 2 sends fast_backward, and any other value sends fast_forward. size is in seconds and
     * is sent as milliseconds, so 30 becomes time_ms 30000.
     */
    public void seekOffset(int action, int size) {
	String pkg = packageName;
	MyLog.i(logTag, "seek offset, package:" + pkg + ", type:" + action + ", offset:" + size);
	Intent intent = new Intent();
	intent.setPackage(targetPackage);
	intent.setAction(controlAction);

	Bundle bundle = new Bundle();
	if (action == 2) {
	    bundle.putString("action", "fast_backward");
	} else {
	    bundle.putString("action", "fast_forward");
	}
	bundle.putInt("time_ms", size * 1000);

	intent.putExtras(bundle);
	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
	this.context.sendBroadcast(intent);
    }

    /**
     * offset is an absolute position in seconds, converted the same way: seekTo(90) sends action
     * seekTo with time_ms 90000.
     */
    public void seekTo(int offset) {
	String pkg = packageName;
	MyLog.i(logTag, "seekto, package:" + pkg + ", offset:" + offset);
	Intent intent = new Intent();
	intent.setPackage(targetPackage);
	intent.setAction(controlAction);

	Bundle bundle = new Bundle();
	bundle.putString("action", "seekTo");
	bundle.putInt("time_ms", offset * 1000);

	intent.putExtras(bundle);
	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
	this.context.sendBroadcast(intent);
    }
}
