/*
 * Recognised voice text is translated into commands for one player app. These cover launching,
 * playback control, paging, episode or item selection, seeking and search. Controls go out as
 * broadcasts to broadcastPackage with an "action" extra on controlAction, while episode and item
 * selection use searchAction. A search starts an activity from a custom URI that carries
 * Base64-encoded JSON. handleCommand tests its rules in a fixed order and the first match wins.
 * Unmatched text becomes a search, with an actor name taken from a cache file when one matches.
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

public class MovienVideo extends VideoController {
    private Context context;
    private String tag = "Yingnn2Video";
    /**
     * Base of the search deep link; launchSearch appends a voice_data query parameter to it.
     */
    private String onlineScheme = "movienn://online2/main";
    private String controlAction = "com.movienn.player.control";
    private String searchAction = "com.movienn.action.search";
    private String packageName = "com.movienn.video";
    /**
     * Kept apart from packageName: setPackageName changes what launchApp opens and what the logs
     * show, but every broadcast still goes to this package.
     */
    private String broadcastPackage = "com.movienn.video";
    long delayMs = 0;

    @Override
    public long getDelay() {
        return 1000;
    }

    @Override
    public void setDelay(long j) {
        delayMs = j;
    }

    @Override
    public void setActive(boolean active) {
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void setSource(String url) {
    }

    public MovienVideo(Context context) {
        this.context = context;
    }

    /**
     * An empty name returns at once; a missing launch intent makes addFlags throw, and the
     * exception is logged as no app installed.
     */
    private void launchApp(String packageName, boolean IsPromptWrong) {
        try {
            if (TextUtils.isEmpty(packageName)) {
                return;
            }
            Intent launchIntent = this.context.getPackageManager().getLaunchIntentForPackage(packageName);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.context.startActivity(launchIntent);
        } catch (Exception e) {
            MyLog.d(this.tag, "open video app fail, no video app installed!");
        }
    }

    /**
     * FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the player's receiver even when the
     * app is in the stopped state.
     */
    private void sendAction(String paramString) {
        MyLog.i(this.tag, "open video, package:" + packageName + ",action:" + paramString);
        Intent intent = new Intent();
        intent.setPackage(broadcastPackage);
        intent.setAction(this.controlAction);
        Bundle localBundle = new Bundle();
        localBundle.putString("action", paramString);
        intent.putExtras(localBundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        this.context.sendBroadcast(intent);
    }

    @Override
    public boolean handleCommand(String command, String text) {
        if (TextUtils.isEmpty(text) || context == null) {
            return false;
        }
        // This check runs first, so any text VideoUtils accepts only opens the app and never
        // reaches the control rules below.
        if ((VideoUtils.canHandleVideo(this.context, text))) {
			openVideo();
			return true;
        }
        // The equals rules need the exact phrase, while the endsWith rules allow a prefix: for
        // example, "播放下一集" is not an exact play phrase but ends with "下一集", so it selects the next
        // episode.
        if (text.equals("播放") || text.equals("开始播放") || text.equals("继续播放") || text.equals("全屏播放")) {
            play();
            return true;
        }
        if (text.equals("暂停") || text.equals("暂停播放")){
            pause();
            return true;
        }
        if (text.endsWith("下一集") || text.endsWith("下一个")) {
            playNextEpisode();
            return true;
        }
        if (text.endsWith("上一集") || text.endsWith("上一个")) {
            playPrevEpisode();
            return true;
        }
        if (text.endsWith("下一页") || text.endsWith("翻页")) {
            nextPage();
            return true;
        }
        if (text.endsWith("上一页") || text.endsWith("前一页")) {
            prevPage();
            return true;
        }
        if (text.equals("退出") || text.equals("返回") || text.equals("退出全屏") || text.equals("退出播放")) {
            closePage();
            return true;
        }
        if (text.equals("打开历史") || text.equals("打开历史电影") || text.equals("历史记录") || text.endsWith("观看记录")) {
            sendAction("open_history");
            return true;
        }
        if (text.equals("打开收藏") || text.endsWith("收藏记录") || text.endsWith("我的收藏")) {
            sendAction("open_fav");
            return true;
        }
        if (text.endsWith("全部电影") || text.endsWith("全部影视")) {
            sendAction("open_all_movie");
            return true;
        }
        // Replay sends the same "start" action as play.
        if (text.equals("重播") || text.equals("重新播放")) {
            replay();
            return true;
        }
        // Seeking needs both a direction word and a time unit. The result of handleSeekCommand is
        // returned directly, so an unparsed duration gives false without falling through to
        // search.
        if ((text.contains("快进") || text.contains("快退") || text.contains("倒退") || text.contains("后退") || text.contains("前进") || text.contains("向前"))
				&& (text.contains("分") || text.contains("秒") || text.contains("小时"))) {
			return handleSeekCommand(text);
		}

        // The episode rule is tested before the item rule, so text with both "集" and "个" goes to
        // the episode branch. If no number is found there, the item branch is not tried and the
        // text falls through to search.
        if (text.contains("第") && text.contains("集")) {
            String sindex = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(sindex)) {
                selectEpisode(BaseUtils.chineseToNumber(sindex));
                return true;
            }
        } else if (text.contains("第") && text.contains("个")) {
            String sindex = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(sindex)) {
                selectPlayIndex(BaseUtils.chineseToNumber(sindex));
                return true;
            }
        }

		String keyword = VideoUtils.cleanVideoName(text);

        String searchActor = "";
        String actorName = "";
        if (TextUtils.isEmpty(null)) {
        	// Takes the longest cached name found anywhere in the keyword.
        	actorName = findActorName(keyword);
		}

        // Names are stripped only when the keyword starts with the actor name. The directed-by
        // phrase is handled alone; otherwise longer phrases are tried before the bare name.
        // searchActor stays empty when no name matches, so the JSON actor array then holds one
        // empty string.
        if (!TextUtils.isEmpty(actorName) && keyword.startsWith(actorName)) {
			if (keyword.contains("导演的")) {
				keyword = WordsUtils.deleteSpecialWordAndBefore(keyword, actorName + "导演的");
			} else {
				keyword = WordsUtils.deleteSpecialWordAndBefore(keyword, actorName + "演的");
				keyword = WordsUtils.deleteSpecialWordAndBefore(keyword, actorName + "的");
				keyword = WordsUtils.deleteSpecialWordAndBefore(keyword, actorName);
			}
			searchActor = actorName;
		}
        try {
			launchSearch(keyword, searchActor, true);
			return true;
        } catch (Exception intentEx) {
        	intentEx.printStackTrace();
        	MyLog.e(this.tag, MyLog.getStackTraceString(intentEx));
        }
        return false;
    }

	/**
	 * Reads the cache file as UTF-8, one name per line. Any read failure, such as a missing file,
	 * is swallowed and yields "". Ties keep the first line: with lines "AB" and "ABC" and a query
	 * containing "ABC", the result is "ABC" because length 3 beats 2.
	 */
	private String findActorName(String queryText) {
		String actorName = "";
		String cacheRoot = this.context.getCacheDir().getAbsolutePath() + File.separator;
		final String FILE_ARTIST_NAME = "artistname";
		String nameFile = cacheRoot + FILE_ARTIST_NAME;
		try {
			List<String> names = FileUtils.readLines(new File(nameFile), "UTF-8");
			int len = 0;
			for (int i = 0; i < names.size(); i++) {
				String name = names.get(i);
				if (!TextUtils.isEmpty(name) && queryText.contains(name)) {
					int tl = name.length();
					if (tl > len) {
						actorName = name;
						len = tl;
					}
				}
			}
		} catch (Exception e) {}
		return actorName;
	}

	/**
	 * The payload holds fixed result, home and directPlay flags, plus one-element keyword and
	 * actor arrays. byActivity chooses between startActivity and sendBroadcast. Any exception,
	 * including no handling activity, returns false.
	 */
	private boolean launchSearch(String keyword, String actorName, boolean byActivity) {
		MyLog.i(tag, "search, keyword:" + keyword + ", by scheme " + byActivity);
		try {
			JSONObject data = new JSONObject();
			data.put("result", 0);
			data.put("home", 1);
			data.put("directPlay", 0);

			JSONArray keywordArray = new JSONArray();
			keywordArray.put(keyword);
			data.put("keyword", keywordArray);

			JSONArray actorArray = new JSONArray();
			actorArray.put(actorName);
			data.put("actor", actorArray);

			// URL-safe Base64 with NO_WRAP keeps the JSON free of '+', '/' and line breaks, so it
			// can sit in a query parameter unescaped.
			String url = onlineScheme + "?voice_data=" + Base64.encodeToString(data.toString().getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			if (byActivity) {
				context.startActivity(intent);
			} else {
				context.sendBroadcast(intent);
			}
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Episode numbers come from chineseToNumber in handleCommand; the values -1 and -2 are used by
	 * playNextEpisode and playPrevEpisode to mean next and previous.
	 */
	public void selectEpisode(int episode) {
        MyLog.i(tag, "open video, package:" + packageName + ", index:" + episode);
        Intent intent = new Intent();
        intent.setPackage(broadcastPackage);
        intent.setAction(searchAction);
        Bundle bundle = new Bundle();
        bundle.putString("action", "teleplay_ep_selected");
        bundle.putInt("ep_index", episode);
        intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);
    }

    /**
     * Unlike selectEpisode, this intent carries only "play_index" and no "action" extra.
     */
    public void selectPlayIndex(int index) {
        MyLog.i(tag, "select, package:" + packageName + ", index:" + index);
        Intent intent = new Intent();
        intent.setPackage(broadcastPackage);
        intent.setAction(searchAction);
        Bundle bundle = new Bundle();
        bundle.putInt("play_index", index);
        intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);
    }

	@Override
	public void openVideo() {
		MyLog.d(tag, "openVideo");
		launchApp(packageName, true);
	}

	@Override
	public void openVideo(boolean prompt) {
		MyLog.d(tag, "openVideo");
		launchApp(packageName, prompt);
	}

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

	public void nextPage() {
		sendAction("next_page");
	}

    public void pause() {
        sendAction("pause");
    }

    public void play() {
        sendAction("start");
    }

    public void playNextEpisode() {
	    selectEpisode(-1);
    }

    public void playPrevEpisode() {
	    selectEpisode(-2);
    }

    public void prevPage() {
        sendAction("prev_page");
    }

	public void closePage() {
		sendAction("close_page");
	}

    public void replay() {
        sendAction("start");
    }

	/**
	 * A direct value of 2 means backward and any other value forward. Seconds are sent as
	 * milliseconds, so 90 becomes 90000; the int product overflows for offsets above 2147483
	 * seconds.
	 */
	public void seekBy(int direct, int time) {
		MyLog.i(tag, "seek offset, package:" + packageName + ", type:" + direct + ", offset:" + time);
		Intent intent = new Intent();
		intent.setPackage(broadcastPackage);
		intent.setAction(controlAction);
		Bundle bundle = new Bundle();
		if (direct == 2) {
			bundle.putString("action", "fast_backward");
		} else {
			bundle.putString("action", "fast_forward");
		}
		bundle.putInt("time_ms", time * 1000);
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		context.sendBroadcast(intent);
	}

	public boolean handleSeekCommand(String command) {
		// Any "退" picks backward, which covers 快退, 倒退 and 后退; other text seeks forward.
		int direct = command.contains("退") || command.contains("backward") ? 2 : 1;
		int offset = (int)VideoUtils.parseDurationSeconds(command);
		// A parsed duration of zero or less, after truncation to int, returns false. When "到" is
		// present the seek is absolute and ignores direction: if 600 is parsed, seekTo sends
		// 600000 ms, and without "到" the call is seekBy(direct, 600).
		if (offset > 0) {
			if (command.contains("到") || command.contains("ward to")) {
				seekTo(offset);
			} else {
				seekBy(direct, offset);
			}
			return true;
		}
		return false;
	}

	/**
	 * Seeks to an absolute position given in seconds, sent as milliseconds under the "seekTo"
	 * action.
	 */
	public void seekTo(int time) {
		MyLog.i(tag, "seekto, package:" + packageName + ", offset:" + time);
		Intent intent = new Intent();
		intent.setPackage(broadcastPackage);
		intent.setAction(controlAction);
		Bundle bundle = new Bundle();
		bundle.putString("action", "seekTo");
		bundle.putInt("time_ms", time * 1000);
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		context.sendBroadcast(intent);
	}
}
