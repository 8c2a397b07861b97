/*
 * Controls one live-TV app, named by livePackageName, from recognised speech text by sending it
 * explicit intents. openByChannelName(top, name) sorts the text into three kinds: phrases that
 * launch the app, next/previous phrases that send step actions, and other text. Other text is
 * normalised by resolveChannelNumber and matched against a comma-separated cache file to find a
 * channel to switch to by name; if that fails, it falls back to a number read from Chinese
 * numerals. Each channel switch goes through sendChannelIntent and is followed by a request for a
 * spoken confirmation. The context comes only from the Context constructor; the no-argument
 * constructor leaves it null.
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

public class FengyunLive extends QuavaDorLive {
	private String logTag = "FengyunLive";
	private Context context = null;
	/**
	 * Default target package. setPackageName replaces it, and the intents and install checks here
	 * all use the current value.
	 */
	private String livePackageName = "com.fengyun.live";

	public FengyunLive() {
		super();
	}

	public FengyunLive(Context context) {
		super();
		this.context = context;
	}

	@Override
	public String getPackageName() {
		return livePackageName;
	}

	@Override
	public void setPackageName(String pkName) {
		this.livePackageName = pkName;
	}

	@Override
	public long getDelayTime() {
		return 1000;
	}

	/**
	 * Returns sendChannelIntent's result, or false if building the bundle throws.
	 */
	private boolean changeChannelByName(Context context, String name) {
		try {
			Bundle bundle = new Bundle();
			bundle.putString("channel_name", name);
			bundle.putString("from", "Sylelin");
			return sendChannelIntent(context,
					"com.fengyun.live.action.CHANGE_CHANNEL_BY_NAME", bundle);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private boolean changeChannelByNumber(Context context, String num) {
		try {
			MyLog.d(logTag, "channel " + num);
			Bundle bundle = new Bundle();
			bundle.putString("channel_num", num);
			bundle.putString("from", "Sylelin");
			return sendChannelIntent(context,
					"com.fengyun.live.action.CHANGE_CHANNEL_BY_NUM", bundle);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean hasLiveApp() {
		if (BaseUtils.checkPackageInstalled(context, livePackageName)) {
			return true;
		}
		return false;
	}

	@Override
	public void nextChannel() {
		MyLog.i(logTag, "nextChannel Default");
		try {
			Bundle bundle = new Bundle();
			bundle.putString("from", "Sylelin");
			// The result of sendChannelIntent is ignored, so a failed step shows only in the stack
			// trace it prints.
			sendChannelIntent(context,
					"com.fengyun.live.action.CHANGE_CHANNEL_NEXT", bundle);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void preChannel() {
		MyLog.i(logTag, "preChannel Default");
		try {
			Bundle bundle = new Bundle();
			bundle.putString("from", "Sylelin");
			sendChannelIntent(context,
					"com.fengyun.live.action.CHANGE_CHANNEL_PRE", bundle);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void openLive() {
		MyLog.i(logTag, "openLive Default");
		try {
			if (!TextUtils.isEmpty(livePackageName)) {
				// getLaunchIntentForPackage returns null when the package has no launcher
				// activity. The exception that follows, like one from a null context, is swallowed
				// by the empty catch, so the call silently does nothing.
				Intent intent = context.getPackageManager()
						.getLaunchIntentForPackage(livePackageName);
				intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean openByChannelName(String top, String name) {
		MyLog.d(logTag, "top:" + top + ", " + name);
		if (TextUtils.isEmpty(name))
			return false;

		// Lowercasing first lets Latin channel names match whatever their case; the Chinese
		// phrases below are unaffected.
		name = name.toLowerCase();
		// The first three branches only launch the app and then fall through to the final return
		// true, without the spoken confirmation that the switching branches send.
		if (name.contains("电视直播") || name.contains("直播频道")) {
			openLive();
		} else if (name.equals("我要看电视") || name.equals("我想看电视") || name.equals("看电视")) {
			openLive();
		} else if (name.contains("央视频道")) {
			openLive();
		} else if (name.contains("下一个") || name.contains("下一台")
				|| name.contains("后一个") || name.contains("后一台")) {
			nextChannel();
			WordsUtils.sendAudioFileToSynthesizerService(context,
					"asr.audio.play.changing");
			return true;
		} else if (name.contains("上一个") || name.contains("上一台")
				|| name.contains("前一个") || name.contains("前一台")) {
			preChannel();
			WordsUtils.sendAudioFileToSynthesizerService(context,
					"asr.audio.play.changing");
			return true;
		} else {
			// Lookup by name is tried before numerals, so text naming a channel in the cache file
			// wins over any numeral it contains. A missing file, a failed lookup or no match all
			// give null here.
			String channelNum = resolveChannelNumber(name);
			MyLog.d(logTag, "got :" + channelNum);
			if (TextUtils.isEmpty(channelNum)) {
				String chineseNum = BaseUtils.getChineseNumberString(name);
				if (!TextUtils.isEmpty(chineseNum)) {
					// Even when a numeral is present, text flagged by LiveUtils.hasFilterKeywords
					// is declined with false rather than taken as a channel number.
					if (LiveUtils.hasFilterKeywords(name))
						return false;

					int num = BaseUtils.chineseToNumber(chineseNum);
					changeChannelByNumber(context, "" + num);
					WordsUtils.sendAudioFileToSynthesizerService(context,
							"asr.audio.play.changing");
					return true;
				} else {
					return false;
				}
			}
			// The value passed on as a name is the first field of the matching cache line, not the
			// user's wording.
			changeChannelByName(context, channelNum);
			WordsUtils.sendAudioFileToSynthesizerService(context,
					"asr.audio.play.changing");
			return true;
		}

		return true;
	}

	@Override
	public boolean openByChannelName(String name) {
		return changeChannelByName(context, name);
	}

	/**
	 * setPackage makes the intent explicit to the live app. FLAG_ACTIVITY_NEW_TASK is needed
	 * because context need not be an Activity. If no activity in that package handles act,
	 * startActivity throws; the exception is caught and reported as false.
	 */
	private boolean sendChannelIntent(Context context, String act, Bundle bundle) {
		try {

			Intent intent = new Intent();
			intent.setPackage(livePackageName);
			intent.setAction(act);
			intent.putExtras(bundle);
			intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean openByChannelNumber(String chNumber) {
		return true;
	}

	@Override
	public boolean openByChannelNumber(String top, String chNumber) {
		return openByChannelNumber(chNumber);
	}

	// ------------------
	// -- channel resolver
	// ----------------------------
	private final String cacheFileName = "hx_channel_info";

	/**
	 * Example: 我想看中央一套 loses 我想看 and 套, leaving 中央一. If the numeral found is 一 and chineseToNumber
	 * gives 1, the text becomes CCTV1 and is searched as cctv1 in hx_channel_info under the app's
	 * cache directory.
	 */
	private String resolveChannelNumber(String raw) {
		if (TextUtils.isEmpty(raw))
			return null;

		String cachePath = context.getCacheDir().getAbsolutePath()
				+ File.separator;
		String fileName = cachePath + cacheFileName;
		raw = WordsUtils.deleteSpecialWord(raw, "我想看");
		raw = WordsUtils.deleteSpecialWord(raw, "我要看");
		raw = WordsUtils.deleteSpecialWord(raw, "频道");
		raw = WordsUtils.deleteSpecialWord(raw, "跳转到");
		raw = WordsUtils.deleteSpecialWord(raw, "打开");
		raw = WordsUtils.deleteSpecialWord(raw, "切换到");
		raw = WordsUtils.deleteSpecialWord(raw, "电视台");
		// 台 is removed unless it is part of one of these place names, so 烟台 is not cut down to 烟.
		// The else branch still strips it when the text also contains 广东.
		if (!raw.contains("烟台") && !raw.contains("台州") && !raw.contains("台山")
				&& !raw.contains("台北") && !raw.contains("港台")
				&& !raw.contains("东台")) {
			raw = WordsUtils.deleteSpecialWord(raw, "台");
		} else if (raw.contains("广东")) {
			raw = WordsUtils.deleteSpecialWord(raw, "台");
		}

		raw = WordsUtils.replaceSpecialWord(raw, "央视", "中央");
		raw = WordsUtils.deleteSpecialWord(raw, "套");
		if (raw.contains("中央")) {
			String num = BaseUtils.getChineseNumberString(raw);
			if (!TextUtils.isEmpty(num)) {
				raw = WordsUtils.replaceSpecialWord(raw, "中央", "CCTV");
				raw = WordsUtils.replaceSpecialWord(raw, num,
						"" + BaseUtils.chineseToNumber(num));
			} else
				raw = WordsUtils.deleteSpecialWord(raw, "中央");
		}

		String result = null;
		try {
			// Any exception from the lookup gives null, which openByChannelName treats as no
			// match.
			result = lookupChannelId(fileName, raw.toLowerCase());
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Expects comma-separated lines with at least three fields and returns the first field of the
	 * first qualifying line, keeping its case. Text made only of a Chinese numeral returns null,
	 * so the caller's numeral path handles it.
	 */
	private String lookupChannelId(String fileName, String raw) {
		if (TextUtils.isEmpty(raw) || TextUtils.isEmpty(fileName))
			return null;

		MyLog.d(logTag, "get channnel id, raw: " + raw);
		String rawChnNum = BaseUtils.getChineseNumberString(raw);
		boolean isNumString = false;
		if (!TextUtils.isEmpty(rawChnNum)) {
			if (rawChnNum.length() == raw.length())
				return null;

			// When the text contains a numeral, both the text and each line are converted to
			// Arabic digits, and each line has '-' removed, so spelled and hyphenated forms are
			// compared on the same footing.
			raw = BaseUtils.formatToArabicNumber(raw);
			isNumString = true;
		}

		try {
			File file = new File(fileName);
			List<String> lines = FileUtils.readLines(file, "UTF-8");
			for (int i = 0; i < lines.size(); ++i) {
				String content = lines.get(i);
				if (TextUtils.isEmpty(content))
					continue;

				String matchContent = content.toLowerCase();
				if (isNumString) {
					// 移除中间的减号
					matchContent = BaseUtils.formatToArabicNumber(WordsUtils
							.deleteSpecialWord(matchContent, "-"));
				}

				if (matchContent.contains(raw)) {
					String[] split = content.split(",");
					if (null != split && split.length >= 3) {
						// A numeric match needs a second check: either the converted first field
						// without '-' contains the text, or the text contains the lowercased
						// second field. A digit appearing anywhere else on the line is not enough.
						if (isNumString) {
							// 对提取的内容做符号-的处理
							String channelNum = WordsUtils.deleteSpecialWord(
									BaseUtils.formatToArabicNumber(split[0].toLowerCase()),
									"-");
							String channelName = split[1].toLowerCase();
							// 频道号和用户识别的内容比较，能找到则认为充足条件
							if (channelNum.contains(raw)
									|| raw.contains(channelName)) {
								return split[0];
							}
						} else if (split[0].toLowerCase().contains(raw)) {
							return split[0];
						}
					}
				}
			}
			// A missing or unreadable file makes readLines throw, which also ends in null, like a
			// miss.
			return null;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public boolean needPreRun() {
		return false;
	}

	@Override
	public void setApiPackageName(String apiPkName) {
	}

	@Override
	public void setLiveDataInfo(LiveDataInfo liveDataInfo) {
	}

	@Override
	public void liveDataUpdate(boolean isSWUpdate) {
	}
}
