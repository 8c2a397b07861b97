/*
 * Controls whichever live-TV app setPackageName names, using a JSON channel table that it
 * downloads and caches as described by LiveDataInfo. Both constructors call liveDataUpdate, whose
 * background thread waits a random delay and then runs refreshLiveData. setPackageName and
 * setLiveDataInfo must be called before that refresh runs, or it returns without doing anything.
 * openByChannelName(top, name) handles launch phrases by opening the app and next/previous phrases
 * by sending D-pad keys. Other text is normalised and matched against the table's channel names,
 * and the resulting number goes to LiveUtils.openByChannelNumber. dataReady is shared with the
 * worker thread; it is cleared when the cache cannot be read, which schedules a forced
 * re-download.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.sellator.quavador.analyze.live.utils.LiveDataInfo;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeneralLive extends QuavaDorLive {
	private String logTag = "GeneralLive";
	private Context context = null;
	private String livePackageName = null;
	/**
	 * Supplies dataFile, dataVersion and dataUrl for the cached table; it stays null until
	 * setLiveDataInfo is called.
	 */
	private LiveDataInfo liveDataInfo = null;

	public GeneralLive() {
		super();
		initLiveData();
	}

	public GeneralLive(Context context) {
		super();
		this.context = context;
		initLiveData();
	}

	private void initLiveData() {
		// Runs after the field initialisers, so dataReady is already false and construction always
		// starts a refresh thread.
		liveDataUpdate(false);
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
		return 3000;
	}

	// -----------------------------------
	// -- open channel By channel name
	private boolean openChannelByName(Context context, String name) {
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
		// Channel stepping here uses a key code rather than an app-specific intent: DPAD_DOWN for
		// next, DPAD_UP for previous.
		WordsUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_DPAD_DOWN);
	}

	@Override
	public void preChannel() {
		MyLog.i(logTag, "preChannel Default");
		WordsUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_DPAD_UP);
	}

	@Override
	public void openLive() {
		MyLog.i(logTag, "openLive Default");
		try {
			if (!TextUtils.isEmpty(livePackageName)) {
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

		// Text mentioning download or install (下载, 安装) is reported as handled without any action.
		if (name.contains("下载") || name.contains("安装"))
			return true;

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
			// The text is not lowercased beforehand; resolveChannelNumber lowercases only the
			// normalised string it looks up.
			String channelNum = resolveChannelNumber(name);
			MyLog.d(logTag, "got :" + channelNum);
			if (TextUtils.isEmpty(channelNum)) {
				String chineseNum = BaseUtils.getChineseNumberString(name);
				if (!TextUtils.isEmpty(chineseNum)) {
					if (LiveUtils.hasFilterKeywords(name))
						return false;

					int num = BaseUtils.chineseToNumber(chineseNum);
					// Both the numeral fallback and the table match end in openByChannelNumber,
					// whose result is ignored, so the method reports true once a number has been
					// chosen.
					openByChannelNumber("" + num);
					WordsUtils.sendAudioFileToSynthesizerService(context,
							"asr.audio.play.changing");
					return true;
				} else {
					return false;
				}
			}
			openByChannelNumber(channelNum);
			WordsUtils.sendAudioFileToSynthesizerService(context,
					"asr.audio.play.changing");
			return true;
		}
		return true;
	}

	@Override
	public boolean openByChannelName(String name) {
		return openChannelByName(context, name);
	}

	@Override
	public boolean openByChannelNumber(String chNumber) {
		MyLog.i(logTag, "openByChannelNumber Default " + chNumber);
		LiveUtils.openByChannelNumber(context, chNumber);
		return true;
	}

	@Override
	public boolean openByChannelNumber(String top, String chNumber) {
		return openByChannelNumber(chNumber);
	}

	@Override
	public void liveDataUpdate(boolean forceUpdate) {
		// A forced update starts a thread even when data is ready, and each qualifying call starts
		// its own thread.
		if (!dataReady || forceUpdate) {
			try {
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							// 随机 5 s后去下载数据
							Thread.sleep(1000 * BaseUtils.getRamValue(5));
							refreshLiveData();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// ----------------------------------
	// -- data configure
	// ----------------------------------

	private boolean dataReady = false;
	/**
	 * Stays empty until setLiveDataInfo copies liveDataInfo.dataFile, so until then the paths
	 * built from it point at the cache directory itself.
	 */
	private String dataFileName = "";

	@Override
	public void setLiveDataInfo(LiveDataInfo ldi) {
		// Setting the info does not start a refresh; it only affects later refreshes and lookups.
		this.liveDataInfo = ldi;

		if (null != liveDataInfo) {
			dataFileName = liveDataInfo.dataFile;
		}
	}

	private void refreshLiveData() {
		// With no installed target app or no LiveDataInfo, there is nothing to fetch or check
		// against, so the refresh is skipped.
		if (!BaseUtils.checkPackageInstalled(context, livePackageName)
				|| null == liveDataInfo)
			return;

		String cachePath = context.getCacheDir().getAbsolutePath()
				+ File.separator;
		long version = 0;
		try {
			String fileName = cachePath + dataFileName;
			// An existing cache file marks the data ready even before its JSON is parsed. A
			// missing or unparseable file leaves version at 0, which forces a download whenever
			// dataVersion is above 0.
			if (BaseUtils.checkFileIsExist(fileName)) {
				dataReady = true;
				String result = readFileContent(fileName);
				JSONObject jsonObject = new JSONObject(result);
				version = jsonObject.getLong("version");
			}

			MyLog.d(logTag, "got remote configure version:" + version);
		} catch (Exception e2) {
			e2.printStackTrace();
		}

		// Example: with cached version 3 and dataVersion 5, a download happens. If the server
		// returns version 4, it is saved because 4 > 3, yet the next refresh downloads again
		// because 4 < 5.
		if (version >= liveDataInfo.dataVersion) {
			MyLog.d(logTag, "live data is up to date");
			return;
		}

		try {
			String remoteAddr = liveDataInfo.dataUrl;
			URL url = new URL(remoteAddr);
			URLConnection urlConnection = url.openConnection();
			urlConnection.setConnectTimeout(10000);
			InputStream in = urlConnection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					in, "UTF-8"));
			StringBuilder data = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				data.append(line + "\n");
			}
			String result = data.toString();
			reader.close();
			in.close();
			JSONObject jsonObject = new JSONObject(result);
			long remoteVersion = jsonObject.getLong("version");
			String remoteAppid = jsonObject.getString("appid");
			// A table whose appid differs from the current package name is discarded, so data
			// meant for another app never replaces the cache.
			if (!remoteAppid.equals(livePackageName)) {
				MyLog.d(logTag, "appid not match, ignore update");
				return;
			}

			MyLog.d(logTag, "got remote configure version:" + remoteVersion);
			if (remoteVersion > version) {
				// The file is replaced only when the remote version is strictly newer than the
				// cached one. Any failure while downloading, parsing or writing is only logged.
				BaseUtils.deleteFile(cachePath + dataFileName);
				Thread.sleep(100);
				BaseUtils.writefile(cachePath + dataFileName, result);

				dataReady = true;
			}
		} catch (Exception e) {
			MyLog.d(logTag, "getRemoteConfUrl error!");
		}
	}

	/**
	 * Applies the same word stripping and the same 央视/中央-to-CCTV rewriting as the name resolver in
	 * FengyunLive, but searches the cached JSON table named by dataFileName instead of a
	 * comma-separated file.
	 */
	private String resolveChannelNumber(String raw) {
		if (TextUtils.isEmpty(raw))
			return null;

		String dataFile = dataFileName;
		String cachePath = context.getCacheDir().getAbsolutePath()
				+ File.separator;
		String fileName = cachePath + dataFile;
		raw = WordsUtils.deleteSpecialWord(raw, "我想看");
		raw = WordsUtils.deleteSpecialWord(raw, "我要看");
		raw = WordsUtils.deleteSpecialWord(raw, "频道");
		raw = WordsUtils.deleteSpecialWord(raw, "跳转到");
		raw = WordsUtils.deleteSpecialWord(raw, "打开");
		raw = WordsUtils.deleteSpecialWord(raw, "切换到");
		raw = WordsUtils.deleteSpecialWord(raw, "电视台");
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
			result = lookupChannelNumber(fileName, raw.toLowerCase());
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Expects a JSON object whose channels array holds entries with name and num. Each name has
	 * '-' removed and, for numeric text, numerals converted to digits before a case-insensitive
	 * substring test. The first entry containing the text wins, so for cctv1 the table order
	 * decides between CCTV1 and CCTV13.
	 */
	private String lookupChannelNumber(String fileName, String raw) {
		if (TextUtils.isEmpty(raw) || TextUtils.isEmpty(fileName))
			return null;

		MyLog.d(logTag, "get channnel num, raw: " + raw);
		String rawChnNum = BaseUtils.getChineseNumberString(raw);
		boolean isNumString = false;
		if (!TextUtils.isEmpty(rawChnNum)) {
			if (rawChnNum.length() == raw.length())
				return null;

			raw = BaseUtils.formatToArabicNumber(raw);
			isNumString = true;
		}

		try {
			String result = readFileContent(fileName);
			JSONObject jsonObject = new JSONObject(result);
			JSONArray configJsonArray = jsonObject.getJSONArray("channels");
			for (int i = 0; i < configJsonArray.length(); ++i) {
				JSONObject item = configJsonArray.getJSONObject(i);
				String channelName = WordsUtils.deleteSpecialWord(
						item.getString("name"), "-");
				if (TextUtils.isEmpty(channelName))
					continue;

				if (isNumString)
					channelName = BaseUtils.formatToArabicNumber(channelName);

				if (channelName.toLowerCase().contains(raw)) {
					return item.getString("num");
				}
			}
		} catch (Exception e2) {
		}

		// Parse errors, missing keys and the empty string returned after a failed read all end
		// here as null.
		return null;
	}

	/**
	 * Joins lines without separators, which does no harm for JSON. On an IOException it clears
	 * dataReady and starts a forced liveDataUpdate, so a missing or unreadable cache triggers a
	 * background re-download. The caller gets whatever text was read, usually empty.
	 */
	private String readFileContent(String fileName) {
		String result = "";
		FileInputStream in = null;
		BufferedReader reader = null;
		try {
			in = new FileInputStream(fileName);
			InputStreamReader inputReader = new InputStreamReader(in, "UTF-8");
			reader = new BufferedReader(inputReader);
			String line = null;
			while ((line = reader.readLine()) != null) {
				result += line;
			}

			reader.close();
			if (null != in)
				in.close();
			inputReader.close();
		} catch (IOException e2) {
			MyLog.d(logTag, "read live data file error!");
			dataReady = false;
			liveDataUpdate(true);
		} finally {
			if (null != reader) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	@Override
	public boolean needPreRun() {
		return true;
	}

	@Override
	public void setApiPackageName(String apiPkName) {
	}
}
