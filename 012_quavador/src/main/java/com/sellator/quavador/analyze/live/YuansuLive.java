/*
 * Controls another external live-TV app from spoken phrases in the same way, but with its own
 * action names and a line-based channel file. openByChannelName(top, rawWords) lowercases the
 * phrase and chooses between opening the app, next/previous, a named channel and a channel number.
 * resolveChannelId applies the same cleanup of filler words and CCTV names. findChannelIdInFile
 * then searches comma-separated lines in the cache directory and returns the first field of the
 * matching line. That name is sent back through callChannelByName, and every command ends in
 * sendChannelIntent addressed to packageName.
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

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * 
 * <p>Title: YuansuLive Controller</p>
 * <p>Description: YuansuLive</p>
 */
public class YuansuLive extends QuavaDorLive {
	
	private String logTag = "YuansuLive";
	
	private Context context;
	
	/**
	 * Cache-directory file with one channel per line as comma-separated fields: first the name,
	 * then a field compared as channel numbers.
	 */
	private final String channelInfoFile = "hx_channel_info";

	/**
	 * Target of every intent; setPackageName can replace it.
	 */
	private String packageName = "com.yuansu.rjys.live";
	
	/**
	 * Runs the same cleanup as the sibling controller. Filler words go first, then 台 unless it is
	 * part of a place name like 台州 (or 广东 is also present). Last comes the 央视/套 normalization, so
	 * 央视一套 becomes cctv1 when the numeral converts to 1. Returns the first field of the matching
	 * line, or null.
	 */
	private String resolveChannelId(String origRawWordsName) {
		if (TextUtils.isEmpty(origRawWordsName)) {
			return null;
		}
		String mkChannelInfoPath = context.getCacheDir().getAbsolutePath()
				+ File.separator + channelInfoFile;
		origRawWordsName = WordsUtils.deleteSpecialWord(
				origRawWordsName, "我想看");
		origRawWordsName = WordsUtils.deleteSpecialWord(
				origRawWordsName, "我要看");
		origRawWordsName = WordsUtils.deleteSpecialWord(
				origRawWordsName, "频道");
		origRawWordsName = WordsUtils.deleteSpecialWord(
				origRawWordsName, "跳转到");
		origRawWordsName = WordsUtils.deleteSpecialWord(
				origRawWordsName, "打开");
		origRawWordsName = WordsUtils.deleteSpecialWord(
				origRawWordsName, "切换到");
		origRawWordsName = WordsUtils.deleteSpecialWord(
				origRawWordsName, "电视台");
		
		if (!(origRawWordsName.contains("烟台") || origRawWordsName.contains("台州") ||origRawWordsName.contains("台山") || origRawWordsName.contains("台北") || origRawWordsName.contains("港台") || origRawWordsName.contains("东台"))) {
			origRawWordsName = WordsUtils.deleteSpecialWord(
					origRawWordsName, "台");
		} else if (origRawWordsName.contains("广东")) {
			origRawWordsName = WordsUtils.deleteSpecialWord(
					origRawWordsName, "台");
		}
		
		
		origRawWordsName = WordsUtils.replaceSpecialWord(origRawWordsName, "央视", "中央");
		origRawWordsName = WordsUtils.deleteSpecialWord(origRawWordsName, "套");
		if (origRawWordsName.contains("中央")) {
			String chiChannelNum = BaseUtils.getChineseNumberString(origRawWordsName);
			if (!TextUtils.isEmpty(chiChannelNum)) {
				origRawWordsName = WordsUtils.replaceSpecialWord(origRawWordsName, "中央", "CCTV");
				origRawWordsName = WordsUtils.replaceSpecialWord(origRawWordsName, chiChannelNum, String.valueOf(BaseUtils.chineseToNumber(chiChannelNum)));
			} else {
				origRawWordsName = WordsUtils.deleteSpecialWord(origRawWordsName, "中央");
			}
		}
		String channelId = null;
		try {
			channelId = findChannelIdInFile(mkChannelInfoPath, origRawWordsName.toLowerCase());
		} catch (Exception e) {
			// ignore
		}
		return channelId;
	}

	/**
	 * Returns the first field of the first line that matches, or null. Only lines with at least
	 * three comma-separated fields count; field 0 is the name, and field 1 is compared against the
	 * query for numbered channels.
	 */
	private String findChannelIdInFile(String channelNameDataPath,
								   String rawChannelName) {
		String channelId = null;
		if (!TextUtils.isEmpty(rawChannelName) && !TextUtils.isEmpty(channelNameDataPath)) {
			
			MyLog.d(logTag, "get channnel id, raw: " + rawChannelName);
			boolean isChinese = false;
			String chineseNumStr = BaseUtils.getChineseNumberString(rawChannelName);
			// A query that is only a numeral returns null, so the caller handles it as a channel
			// number; otherwise a numeral switches the search into digit mode.
			if (!TextUtils.isEmpty(chineseNumStr)) {
				if (chineseNumStr.length() == rawChannelName.length()) {
					return null;
				}
				isChinese = true;
				rawChannelName = BaseUtils.formatToArabicNumber(rawChannelName);
			}
			
			try {
				// Commons IO reads every line; a missing or unreadable file throws, the error is
				// printed, and the result stays null.
				List<String> lines = FileUtils.readLines(new File(channelNameDataPath), "UTF-8");

				for (int lineI = 0; lineI < lines.size(); lineI++) {
					String line = lines.get(lineI);
					if (!TextUtils.isEmpty(line)) {
						// The first test runs on the whole line, so a hit may come from any field;
						// the branches below then confirm it against specific fields.
						String channelName = line.toLowerCase();
						if (isChinese) {
							channelName = WordsUtils.deleteSpecialWord(channelName, "-");
							channelName = BaseUtils
									.formatToArabicNumber(channelName);
						}
						if (channelName.contains(rawChannelName)) {
							String[] channelInfo = line.split(",");
							if (channelInfo != null && channelInfo.length >= 3) {
								// In digit mode a line matches if its converted name contains the
								// query or the query contains field 1. For example, the query
								// cctv5 matches a line whose field 1 is 5, but only after the
								// whole line already contains cctv5.
								if (isChinese) {
									// 如果是数字频道，则反着来
									channelName = WordsUtils.deleteSpecialWord(BaseUtils.formatToArabicNumber(channelInfo[0].toLowerCase()), "-");
									String channelNums = channelInfo[1].toLowerCase();
									if (channelName.contains(rawChannelName) || rawChannelName.contains(channelNums)) {
										channelId = channelInfo[0];
										break;
									}
									
								} else {
									// Outside digit mode the name field itself must contain the
									// query, so a hit found only in other fields is rejected.
									if (channelInfo[0].toLowerCase().contains(rawChannelName)) {
										channelId = channelInfo[0];
										break;
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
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
	 * @return
	 */
	@Override
	public String getPackageName() {
		return this.packageName;
	}
	
	/**
	 * 程序是否有直播app
	 * @return
	 */
	@Override
	public boolean hasLiveApp() {
		if (BaseUtils.checkPackageInstalled(this.context, this.getPackageName())) {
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
			Bundle bundle = new Bundle();
			bundle.putString("from", "DemoVendor");
			// Only the from extra is sent; which channel comes next is up to the target app, and
			// errors are printed rather than returned.
			sendChannelIntent(this.context,
					"com.yuansu.rjys.live.action.CHANGE_CHANNEL_NEXT", bundle);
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
		return callChannelByName(context, channelName);
	}

	/**
	 * 
	 * 按照频道编号打开
	 */
	@Override
	public boolean openByChannelNumber(String channelNumber){
		return true;
	}

	/**
	 * 直接打开直播app
	 */
	@Override
	public void openLive(){
		MyLog.i(logTag, "openLive Default");
		try {
			String pn = this.getPackageName();
			if (!TextUtils.isEmpty(pn)) {
				// Uses the app's launcher intent; FLAG_ACTIVITY_NEW_TASK is required when the
				// context is not an Activity. Any failure, including a missing launch intent, is
				// silently dropped.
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
	public void preChannel(){
			MyLog.i(logTag, "preChannel Default");
		try {
			Bundle bundle = new Bundle();
			bundle.putString("from", "DemoVendor");
			sendChannelIntent(context,
					"com.yuansu.rjys.live.action.CHANGE_CHANNEL_PRE", bundle);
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
		// Lowercased first, so Latin letters in the phrase, such as CCTV, match the lowercased
		// channel data.
		rawWords = rawWords.toLowerCase();
	
		// Opening phrases are checked first; 看电视 and its two variants must match exactly.
		if ( rawWords.contains("电视直播") 
				|| rawWords.contains("直播频道")
				|| rawWords.equals("我要看电视") 
				|| rawWords.equals("我想看电视")
				|| rawWords.equals("看电视")
				|| rawWords.contains("央视频道")) {
			this.openLive();
			return true;
		} else if (rawWords.contains("下一个") || rawWords.contains("下一台") || rawWords.contains("后一个") || rawWords.contains("后一台")) {
			nextChannel();
			WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
			return true;
		} else if (rawWords.contains("上一个") || rawWords.contains("上一台") || rawWords.contains("前一个") || rawWords.contains("前一台")) {
			preChannel();
			WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
			return true;
		} else {
			// On a hit, the name from the channel file is sent with the by-name action, not an id.
			String channelId = resolveChannelId(rawWords);
			MyLog.d(logTag, "got :" + channelId);
			if (!TextUtils.isEmpty(channelId)) {
				this.callChannelByName(context, channelId);
				WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
				return true;
			} else {
				// to find by num
				String ret = BaseUtils.getChineseNumberString(rawWords);
				if (!TextUtils.isEmpty(ret)) {
					if (LiveUtils.hasFilterKeywords(rawWords)) {
						return false;
					}
					
					String channelNum = String.valueOf(BaseUtils
							.chineseToNumber(ret));
					this.callChannelByNum(context, channelNum);
					WordsUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.changing");
					return true;
				}
			}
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

	public YuansuLive(){
		
	}
	
	/**
	 * Sends the number as the channel_num extra and returns whether the start succeeded.
	 */
	private boolean callChannelByNum(Context context, String channelNum) {
		try {
			MyLog.d(logTag, "channel " + channelNum);
			String action = "com.yuansu.rjys.live.action.CHANGE_CHANNEL_BY_NUM";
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
	 * Serves both openByChannelName and the names found by findChannelIdInFile.
	 */
	private boolean callChannelByName(Context context, String channelNum) {
		try {
			String action = "com.yuansu.rjys.live.action.CHANGE_CHANNEL_BY_NAME";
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
	 * setFlags replaces any existing flags, which here equals adding them because the intent is
	 * new. Returns true once startActivity returns and false on any exception, such as no activity
	 * answering the action.
	 */
	private boolean sendChannelIntent(Context context, String action, Bundle bundle) {
		try {
			Intent intent = new Intent();
			intent.setPackage(this.getPackageName());
			intent.setAction(action);
			intent.putExtras(bundle);
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// --------------------------------------------------------------------------------
	// constructor(s)
	
	public YuansuLive(Context context){
		this.context = context;
	}
}
