/*
 * Drives an external live-TV app from spoken phrases by starting its activities with explicit
 * intents. openByChannelName(top, rawWords) is the entry point. It sorts a phrase into one of five
 * cases: install talk, a plain request to open the app, next or previous channel, a named channel,
 * or a channel number. A named channel goes first through resolveChannelId, which strips filler
 * words and normalizes CCTV names, and then through findChannelIdInJson, which scans a JSON
 * channel list in the cache directory for an epgId. All commands share the context and packageName
 * fields and end in sendChannelIntent.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.analyze.live.utils.LiveDataInfo;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XiaokuLive extends QuavaDorLive {

	private String logTag = "Xiaoku";

	/**
	 * Used for the cache directory, for package checks and for starting activities; only the
	 * one-argument constructor assigns it.
	 */
	private Context context;

	/**
	 * File name under the cache directory that holds the channel list as a JSON array of groups.
	 */
	private final String channelInfoFile = "mk_channel_info";

	/**
	 * Target of every intent; setPackageName can replace it, which also changes what hasLiveApp
	 * checks.
	 */
	private String packageName = "com.system.miui.cool.iptv";

	/**
	 * Install or download requests are only logged here, yet openByChannelName still reports them
	 * as handled.
	 */
	private void logInstall() {
		MyLog.i(logTag, "install openLive");
	}

	/**
	 * Turns a spoken phrase into a channel name and returns the matching epgId, or null for empty
	 * input, no match or any failure. 电视台 is deleted before the lone 台, so the whole word goes
	 * rather than leaving 电视 behind.
	 */
	private String resolveChannelId(String origRawWordsName) {
		if (TextUtils.isEmpty(origRawWordsName)) {
			return null;
		}
		String mkChannelInfoPath = context.getCacheDir().getAbsolutePath()
				+ File.separator + channelInfoFile;
		origRawWordsName = WordsUtils.deleteSpecialWord(origRawWordsName,
				"我想看");
		origRawWordsName = WordsUtils.deleteSpecialWord(origRawWordsName,
				"我要看");
		origRawWordsName = WordsUtils.deleteSpecialWord(origRawWordsName,
				"频道");
		origRawWordsName = WordsUtils.deleteSpecialWord(origRawWordsName,
				"跳转到");
		origRawWordsName = WordsUtils
				.deleteSpecialWord(origRawWordsName, "打开");
		origRawWordsName = WordsUtils.deleteSpecialWord(origRawWordsName,
				"切换到");
		origRawWordsName = WordsUtils.deleteSpecialWord(origRawWordsName,
				"电视台");

		// A 台 meaning station is dropped unless it belongs to a place name such as 烟台 or 台州, so
		// 湖南台 becomes 湖南 while 烟台 stays. If a protected name appears together with 广东, the 台
		// deletion runs anyway.
		if (!(origRawWordsName.contains("烟台")
				|| origRawWordsName.contains("台州")
				|| origRawWordsName.contains("台山")
				|| origRawWordsName.contains("台北")
				|| origRawWordsName.contains("港台")
				|| origRawWordsName.contains("东台"))) {
			origRawWordsName = WordsUtils
					.deleteSpecialWord(origRawWordsName, "台");
		} else if (origRawWordsName.contains("广东")) {
			origRawWordsName = WordsUtils.deleteSpecialWord(origRawWordsName,
					"台");
		}

		// 央视 is mapped to 中央 and 套 is removed, so 央视一套 and 中央一套 both reduce to 中央一.
		origRawWordsName = WordsUtils.replaceSpecialWord(origRawWordsName,
				"央视", "中央");
		origRawWordsName = WordsUtils.deleteSpecialWord(origRawWordsName, "套");
		// With a numeral present the name is rewritten to the CCTV form. For example, 中央一 becomes
		// CCTV一 and then, when chineseToNumber yields 1, CCTV1, which is lowercased to cctv1 for
		// the lookup. Without a numeral, 中央 itself is deleted.
		if (origRawWordsName.contains("中央")) {
			String chiChannelNum = BaseUtils
					.getChineseNumberString(origRawWordsName);
			if (!TextUtils.isEmpty(chiChannelNum)) {
				origRawWordsName = WordsUtils.replaceSpecialWord(
						origRawWordsName, "中央", "CCTV");
				origRawWordsName = WordsUtils.replaceSpecialWord(
						origRawWordsName, chiChannelNum,
						String.valueOf(BaseUtils
								.chineseToNumber(chiChannelNum)));
			} else {
				origRawWordsName = WordsUtils.deleteSpecialWord(
						origRawWordsName, "中央");
			}
		}
		String channelId = null;
		// Lookup failures are swallowed, so the caller just sees null and falls back to number
		// handling.
		try {
			channelId = findChannelIdInJson(mkChannelInfoPath,
					origRawWordsName.toLowerCase());
		} catch (Exception e) {
			// ignore
		}
		return channelId;
	}

	/**
	 * Scans the JSON list for the first channel whose name contains the query and returns its
	 * epgId, or null. The expected shape is an array of objects, each with a channels array whose
	 * entries carry channelName and epgId.
	 */
	private String findChannelIdInJson(String channelNameDataPath,
			String rawChannelName) {
		String channelId = null;
		if (!TextUtils.isEmpty(rawChannelName)
				&& !TextUtils.isEmpty(channelNameDataPath)) {

			MyLog.d(logTag, "get channnel id, raw: " + rawChannelName);
			boolean isChinese = false;
			String chineseNumStr = BaseUtils
					.getChineseNumberString(rawChannelName);
			// When the query holds a Chinese numeral, both the query and each channel name go
			// through formatToArabicNumber, so the two sides compare in the same digit form.
			if (!TextUtils.isEmpty(chineseNumStr)) {
				// A query that is nothing but a numeral returns null at once, leaving
				// openByChannelName to treat it as a channel number.
				if (chineseNumStr.length() == rawChannelName.length()) {
					return null;
				}
				isChinese = true;
				rawChannelName = BaseUtils.formatToArabicNumber(rawChannelName);
			}

			try {
				// readFileText yields an empty string when the file can't be read; the JSONArray
				// constructor then throws and the outer catch returns null.
				String content = readFileText(channelNameDataPath);
				JSONArray groupArr = new JSONArray(content);
				for (int i = 0; i < groupArr.length(); i++) {
					// A malformed group only skips that group; the scan goes on with the next one.
					try {
						JSONObject groups = groupArr.getJSONObject(i);
						JSONArray channelArr = groups
								.getJSONArray("channels");
						for (int j = 0; j < channelArr.length(); j++) {
							JSONObject channel = channelArr
									.getJSONObject(j);
							// Hyphens are removed, so an entry like CCTV-1 matches the normalized
							// query cctv1.
							String channelName = WordsUtils
									.deleteSpecialWord(
											channel.getString("channelName"),
											"-");
							if (!TextUtils.isEmpty(channelName)) {
								if (isChinese) {
									channelName = BaseUtils
											.formatToArabicNumber(channelName);
								}

								// Matching is by substring in file order and the first hit wins,
								// so a shorter query can match a longer name listed earlier.
								if (channelName.toLowerCase().contains(rawChannelName)) {
									channelId = channel.getString("epgId");
									return channelId;
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				// 频道数据读取或解析失败时返回 null
			}
		}
		return channelId;
	}

	@Override
	public long getDelayTime() {
		return 1000;
	}

	/**
	 * 得到直播app的PackageName
	 * 
	 * @return
	 */
	@Override
	public String getPackageName() {
		return this.packageName;
	}

	/**
	 * 程序是否有直播app
	 * 
	 * @return
	 */
	@Override
	public boolean hasLiveApp() {
		if (BaseUtils.checkPackageInstalled(this.context,
				this.getPackageName())) {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * 下一个频道
	 */
	@Override
	public void nextChannel() {
		MyLog.i(logTag, "nextChannel Default");
		try {
			// Next and previous commands carry only the from extra; which channel follows is left
			// to the target app, and send failures are printed rather than returned.
			Bundle bundle = new Bundle();
			bundle.putString("from", "DemoVendor");
			sendChannelIntent(this.context,
					"com.system.miui.cool.iptv.action.CALL_CHANNEL_NEXT",
					bundle);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * 按照频道名字打开
	 */
	@Override
	public boolean openByChannelName(String channelName) {
		return callChannelByName(this.context, channelName);
	}

	/**
	 * 
	 * 按照频道编号打开
	 */
	@Override
	public boolean openByChannelNumber(String channelNumber) {
		return true;
	}

	/**
	 * 直接打开直播app
	 */
	@Override
	public void openLive() {
		MyLog.i(logTag, "openLive Default");
		try {
			String pn = this.getPackageName();
			// Starts the app through its launcher intent; FLAG_ACTIVITY_NEW_TASK is needed because
			// the context need not be an Activity. Any failure, including a missing launch intent,
			// ends in the silent catch.
			if (!TextUtils.isEmpty(pn)) {
				Intent intent = context.getPackageManager()
						.getLaunchIntentForPackage(pn);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				context.startActivity(intent);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 
	 * 上一个频道
	 */
	@Override
	public void preChannel() {
		MyLog.i(logTag, "preChannel Default");
		try {
			Bundle bundle = new Bundle();
			bundle.putString("from", "DemoVendor");
			sendChannelIntent(this.context,
					"com.system.miui.cool.iptv.action.CALL_CHANNEL_PRE",
					bundle);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean needPreRun() {
		return false;
	}

	@Override
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	@Override
	public boolean openByChannelName(String top, String rawWords) {
		MyLog.d(logTag, "top:" + top + ", " + rawWords);
		if (TextUtils.isEmpty(rawWords)) {
			return false;
		}

		// For example, 下载秒看电视 is only logged and never opens the app.
		if (rawWords.contains("秒看电视")
				&& (rawWords.contains("下载") || rawWords.contains("安装"))) {
			logInstall();
			return true;
		}

		// Plain requests to watch TV open the app. 看电视 and its two variants must match exactly, so
		// 我想看电视剧 falls through to the channel logic.
		if (!(rawWords.contains("打开秒看电视") || rawWords.contains("电视直播")
				|| rawWords.contains("直播频道")
				|| rawWords.equals("我要看电视") || rawWords.equals("我想看电视")
				|| rawWords.equals("看电视") || rawWords.contains("央视频道"))) {

			if (rawWords.contains("下一个") || rawWords.contains("下一台")
					|| rawWords.contains("后一个") || rawWords.contains("后一台")) {

				nextChannel();
				WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
				return true;
			} else if (rawWords.contains("上一个") || rawWords.contains("上一台")
					|| rawWords.contains("前一个") || rawWords.contains("前一台")) {
				preChannel();
				WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
				return true;
			}

			// Name lookup uses the original phrase; on a hit the epgId is sent, followed by the
			// changing audio cue.
			String channelId = resolveChannelId(rawWords);
			MyLog.d(this.logTag, "got :" + channelId);
			if (!TextUtils.isEmpty(channelId)) {
				this.callChannelById(this.context, channelId);
				WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
				return true;
			} else {
				// to find by num
				String chineseNumStr = BaseUtils
						.getChineseNumberString(rawWords);
				if (!TextUtils.isEmpty(chineseNumStr)) {
					if (LiveUtils.hasFilterKeywords(rawWords)) {
						return false;
					}

					String channelNum = String.valueOf(BaseUtils
							.chineseToNumber(chineseNumStr));
					this.callChannelByNum(this.context, channelNum);
					WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
					return true;
				}
			}
		} else {
			this.openLive();
			return true;
		}

		return false;
	}

	@Override
	public boolean openByChannelNumber(String top, String channelNumber) {
		// Delegates to the one-argument form; top is ignored.
		return openByChannelNumber(channelNumber);
	}

	@Override
	public void liveDataUpdate(boolean dataReset) {

	}

	@Override
	public void setApiPackageName(String packageName) {

	}

	@Override
	public void setLiveDataInfo(LiveDataInfo liveDataInfo) {

	}

	public XiaokuLive() {

	}

	/**
	 * channel_num carries the number as a decimal string; the result tells whether the activity
	 * start went through.
	 */
	private boolean callChannelByNum(Context context, String channelNum) {
		try {
			MyLog.d(logTag, "channel " + channelNum);
			String action = "com.system.miui.cool.iptv.action.CALL_CHANNEL_BY_NUM";
			Bundle bundle = new Bundle();
			bundle.putString("channel_num", channelNum);
			bundle.putString("from", "DemoVendor");
			return sendChannelIntent(context, action, bundle);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * channel_id carries the epgId that findChannelIdInJson returned.
	 */
	private boolean callChannelById(Context context, String channelNum) {
		try {
			String action = "com.system.miui.cool.iptv.action.CALL_CHANNEL_BY_ID";
			Bundle bundle = new Bundle();
			bundle.putString("channel_id", channelNum);
			bundle.putString("from", "DemoVendor");
			return sendChannelIntent(context, action, bundle);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private boolean callChannelByName(Context context, String channelNum) {
		try {
			String action = "com.system.miui.cool.iptv.action.CALL_CHANNEL_BY_NAME";
			Bundle bundle = new Bundle();
			bundle.putString("channel_name", channelNum);
			bundle.putString("from", "DemoVendor");
			return sendChannelIntent(context, action, bundle);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Addresses the current packageName with the given action and extras. It returns true as soon
	 * as startActivity returns, and false on any exception, such as no activity answering the
	 * action.
	 */
	private boolean sendChannelIntent(Context context, String action,
			Bundle bundle) {
		try {
			Intent intent = new Intent();
			intent.setPackage(this.getPackageName());
			intent.setAction(action);
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Reads the whole file as UTF-8 and joins the lines without line breaks, which keeps JSON
	 * intact since line breaks there are only whitespace. Returns an empty string on an I/O error.
	 */
	private String readFileText(String path) {
		String ret = "";

		BufferedReader reader = null;
		try {
			FileInputStream fileIS = new FileInputStream(path);
			InputStreamReader fileReader = new InputStreamReader(fileIS, "UTF-8");

			reader = new BufferedReader(fileReader);

			String line = null;
			while ((line = reader.readLine()) != null) {
				ret += line;
			}

			reader.close();
			fileIS.close();
			fileReader.close();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return ret;
	}

	// --------------------------------------------------------------------------------
	// constructor(s)

	public XiaokuLive(Context context) {
		this.context = context;
	}

}
