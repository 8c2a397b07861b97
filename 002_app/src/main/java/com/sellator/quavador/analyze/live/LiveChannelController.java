/*
 * Turns recognized voice text into commands for a separate live-TV player app, sent as service
 * intents, and keeps a cached JSON config in the app cache directory that maps spoken channel
 * names to player targets. handleVoiceText passes the text to handleVoiceCommand, which checks for
 * open-live, next and previous phrases first. Otherwise it resolves a channel name through
 * resolveChannelName and findChannelTargetByVoice, and falls back to a spoken number. The config
 * is refreshed by fetchRemoteConfig on a background thread started from setAutoSwitch, and the
 * version field is shared between the reset at construction and that refresh.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.sellator.quavador.analyze.live.utils.LiveChannelUtils;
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
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveChannelController extends BaseLiveAnalyse {
	private Context context;
	private String tag = "CloudMediaLive";
	private HashMap channelMap;
	/**
	 * Version of the cached config; a downloaded config replaces the cache only when its version
	 * is greater than this value.
	 */
	private long version;
	private final String configFileName = "CloudMediaLive.json";
	private final String configUrl = "http://download.vendor.example/work/app/update/yuyin/yuyin.json";
	/**
	 * Set by setPackageName; setAutoSwitch does nothing unless BaseUtils reports this package as
	 * installed.
	 */
	private String targetPackage = null;
	@Override
	public long getTimeout() {
		return 0;
	}

	/**
	 * Lines are joined without separators, so line breaks are dropped, which JSON parsing
	 * tolerates. On an IOException whatever was read so far is returned, possibly empty, and
	 * callers then fail to parse it.
	 */
	private String readFileContent(String path) {
		FileInputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader reader = null;
		String content = "";
		try {
			inputStream = new FileInputStream(path);
			inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
			reader = new BufferedReader(inputStreamReader);
			String line;
			while ((line = reader.readLine()) != null) {
				content += line;
			}
			reader.close();
			inputStream.close();
			inputStreamReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return content;
	}

	@Override
	public void setAutoSwitch(boolean force) {
		if (!BaseUtils.checkPackageInstalled(context, targetPackage)) {
			return;
		}
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						fetchRemoteConfig();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String findChannelTargetByVoice(String name) {
		// Returns null when the numeral string BaseUtils extracts is as long as the whole name,
		// which leaves purely numeric requests to the number path in handleVoiceCommand.
		String chineseNumber = BaseUtils.getChineseNumberString(name);
		if (!TextUtils.isEmpty(chineseNumber) &&chineseNumber.length() == name.length() ) {
			return null;
		}
		String cachePath = context.getCacheDir().getAbsolutePath() + File.separator;
		String cacheFile = cachePath + configFileName;
		// With no cached file this request cannot be matched; it only starts a refresh so that a
		// later request can use the file.
		if (!BaseUtils.checkFileIsExist(cacheFile)) {
			setAutoSwitch(true);//load the latest config
			return null;
		}
		try {
			String conf = readFileContent(cacheFile);
			JSONObject jsonObject = new JSONObject(conf);
			JSONArray data = jsonObject.getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				JSONObject channel = data.getJSONObject(i);
				String voice = channel.getString("voice");

				if (!TextUtils.isEmpty(voice)) {
					// The same substitution that resolveChannelName applies to the input is
					// applied here to each entry's voice text, so both sides are compared in one
					// form. An entry matches when its voice text contains the name, and the first
					// match wins.
					if (voice.contains("央视")) {
						voice = WordsUtils.replaceSpecialWord(voice,"央视","中央");
					}
					if (voice.contains(name)) {
						return channel.getString("target");
					}
				}

			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * The cached version is read first. If the file is missing or unreadable, the field keeps its
	 * earlier value, which is 0 after construction, so any positive remote version gets written.
	 */
	private void fetchRemoteConfig() {
		if (!BaseUtils.checkPackageInstalled(context,"com.cloudmedia.videoplayer")) {
			return;
		}
		String cachePath = context.getCacheDir().getAbsolutePath() + File.separator;
		try {
			String cacheFile = cachePath + configFileName;
			if (BaseUtils.checkFileIsExist(cacheFile)) {
				String conf = readFileContent(cacheFile);
				JSONObject jsonObject = new JSONObject(conf);
				version = jsonObject.getLong("version");
			}
			MyLog.d(tag, "got remote configure version:" + version);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			URL updateurl = new URL(configUrl);
			URLConnection conn = updateurl.openConnection();
			// Only the connect step is bounded, at 10 seconds.
			conn.setConnectTimeout(10000);
			InputStream inputStream = conn.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}
			br.close();
			inputStream.close();
			String conf = sb.toString();
			JSONObject jsonObject = new JSONObject(conf);
			// This local shadows the field, and the field is not updated after the write; it is
			// re-read from the file on the next refresh.
			long version = jsonObject.getLong("version");
			MyLog.d(tag, "got remote configure version:" + version);
			// replace the cached config only when the remote one is newer
			if (version > this.version) {
				BaseUtils.deleteFile(cachePath + configFileName);
				Thread.sleep(1000);
				BaseUtils.writefile(cachePath + configFileName, conf);
			}
		} catch (Exception e) {
			// Network, parse and write failures are only logged.
			MyLog.d(tag, "getRemoteConfUrl error!");
		}

	}

	private void initChannelMap() {
		// The version is reset to 0 before the refresh is requested.
		version = 0;
		setAutoSwitch(false);
		channelMap = new HashMap();
		channelMap.put("CCTV1","中央一");
		channelMap.put("CCTV2","中央二");
		channelMap.put("CCTV3","中央三");
		channelMap.put("CCTV4","中央四");
		channelMap.put("CCTV5","中央五");
		channelMap.put("CCTV6","中央六");
		channelMap.put("CCTV7","中央七");
		channelMap.put("CCTV8","中央八");
		channelMap.put("CCTV9","中央九");
		channelMap.put("CCTV10","中央十");
		channelMap.put("CCTV11","中央十一");
		channelMap.put("CCTV12","中央十二");
		channelMap.put("CCTV13","中央十三");
		channelMap.put("CCTV14","中央十四");
		channelMap.put("CCTV15","中央十五");
		channelMap.put("CCTV17","中央十七");
		channelMap.put("CCTV5+","中央五加");
	}

	/**
	 * The number travels as a string extra, and "from" carries the value of getVideoPlayerPackage.
	 * From Android O on, startForegroundService is used because background apps cannot call
	 * startService there.
	 */
	private void sendChangeChannel(Context context, int channel) {
		try {
			MyLog.i(tag, "CloudMedia live,channel :" + channel);
			Intent intent = new Intent();
			intent.setAction("com.cloudmedia.videoplayer.ChangeChannel");
			intent.setPackage("com.cloudmedia.videoplayer");
			intent.putExtra("channel_num", String.valueOf(channel));
			intent.putExtra("from",getVideoPlayerPackage());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.startForegroundService(intent);
			} else {

				context.startService(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same delivery as sendChangeChannel, but carries the resolved config target as the channel
	 * name.
	 */
	private void sendPlayChannelName(Context context, String channel) {
		try {
			MyLog.i(tag, "CloudMedia live,channel name:" + channel);
			Intent intent = new Intent();
			intent.setAction("com.cloudmedia.videoplayer.PlayChannelName");
			intent.setPackage("com.cloudmedia.videoplayer");
			intent.putExtra("channel_name", channel);
			intent.putExtra("from",getVideoPlayerPackage());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.startForegroundService(intent);
			} else {

				context.startService(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public LiveChannelController(Context context) {
		this.context = context;
		initChannelMap();
	}

	/**
	 * Strips request phrases and the word for "channel", then converts a "中央" name with a Chinese
	 * numeral into the Latin-prefix key form with Arabic digits. For example, "我想看中央五套" loses
	 * "我想看" and "套", and its numeral 五 becomes 5.
	 */
	private String resolveChannelName(String name) {
		if (TextUtils.isEmpty(name)) {
			return null;
		}
		name = WordsUtils.deleteSpecialWord(name, "我想看");
		name = WordsUtils.deleteSpecialWord(name, "我要看");
		name = WordsUtils.deleteSpecialWord(name, "频道");
		name = WordsUtils.deleteSpecialWord(name, "跳转到");
		name = WordsUtils.deleteSpecialWord(name, "打开");
		name = WordsUtils.deleteSpecialWord(name, "切换到");
		name = WordsUtils.deleteSpecialWord(name, "电视台");

		// The single character 台 is deleted only when it is not part of one of the listed place
		// names, so those names stay intact for matching.
		if (!name.contains("烟台") && !name.contains("台州") && !name.contains("台山") && !name.contains("台北") && !name.contains("港台") && !name.contains("东台")) {
			name = WordsUtils.deleteSpecialWord(name, "台");
		}
		name = WordsUtils.replaceSpecialWord(name, "央视", "中央");
		name = WordsUtils.deleteSpecialWord(name, "套");
		if (name.contains("中央")) {
			String number = BaseUtils.getChineseNumberString(name);
			if (!TextUtils.isEmpty(number)) {
				name = WordsUtils.replaceSpecialWord(name, "中央", "CCTV");
				name = WordsUtils.replaceSpecialWord(name, number, String.valueOf(BaseUtils.chineseToNumber(number)));
			}
		}
		name = LiveChannelUtils.normalizeChannelName(name);
		try {
			return findChannelTargetByVoice(name);
		} catch (Exception e) {
			return null;
		}
	}

	public String getVideoPlayerPackage() {
		return "com.cloudmedia.videoplayer";
	}

	public void sendNextChannel(){
		MyLog.i(tag,  "nextChannel");
		Intent intent = new Intent();
		intent.setAction("com.cloudmedia.videoplayer.NextChannel");
		intent.setPackage("com.cloudmedia.videoplayer");
		intent.putExtra("from",getVideoPlayerPackage());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}

	@Override
	public void onChannelChanged(String channel) {
	}




	/**
	 * Returns true only when a command was sent. The checks run in order: the open-live phrases
	 * first, then the exact phrase that is left unhandled, then next and previous by substring,
	 * and finally name or number resolution.
	 */
	public boolean handleVoiceCommand(String voice) {
		if (TextUtils.isEmpty(voice)) {
			return false;
		}
		if (LiveChannelUtils.isWatchLiveTvCommand(voice)) {
			openDefaultLive();
			return true;
		} else if (voice.equals("打开电视")) {
			// This exact phrase returns false and is left to other handlers.
			return false;
		} else if (voice.contains("下一个") || voice.contains("下一台") ||voice.contains("后一个") ||voice.contains("后一台")) {
			sendNextChannel();
			WordsUtils.sendAudioFileToSynthesizerService(context,"asr.audio.play.changing");
			return true;
		} else if (voice.contains("上一个") || voice.contains("上一台") ||voice.contains("前一个") ||voice.contains("前一台")) {
			sendPreChannel();
			WordsUtils.sendAudioFileToSynthesizerService(context,"asr.audio.play.changing");
			return true;
		} else {
			String name = resolveChannelName(voice);
			if (TextUtils.isEmpty(name)) {
				// No config match, so a numeral is taken from the raw voice text. If BaseUtils
				// converts it to 3, for example, channel number 3 is sent, unless
				// isNonChannelQuery rejects the text.
				name = BaseUtils.getChineseNumberString(voice);
				if (TextUtils.isEmpty(name)) {
					return false;
				}
				if (LiveChannelUtils.isNonChannelQuery(voice)) {
					return false;
				}
				int channel = BaseUtils.chineseToNumber(name);
				sendChangeChannel(context, channel);
				WordsUtils.sendAudioFileToSynthesizerService(context,"asr.audio.play.changing");
			} else {
				sendPlayChannelName(context, name);
				WordsUtils.sendAudioFileToSynthesizerService(context,"asr.audio.play.changing");
			}
			return true;
		}
	}




	/**
	 * Stores the package that setAutoSwitch checks before it refreshes the config.
	 */
	@Override
	public void setPackageName(String packageName) {
		this.targetPackage = packageName;
	}

	@Override
	public boolean isAvailable() {
		return false;
	}

	@Override
	public void updateLiveData(LiveDataInfo liveDataInfo) {

	}

	/**
	 * getLaunchIntentForPackage returns null when the player is not installed. addFlags then
	 * throws, and the catch block logs the failure.
	 */
	@Override
	public void openDefaultLive() {
		try {
			Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.cloudmedia.videoplayer");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();

			MyLog.d(tag,"open live tv failed, no live app installed.");
		}
	}

	/**
	 * top is only logged; the decision depends on text alone.
	 */
	@Override
	public boolean handleVoiceText(String top, String text) {
		MyLog.d(tag, "top:" + top + ", " + text);
		return handleVoiceCommand(text);
	}

	/**
	 * Mirrors sendNextChannel. Unlike sendChangeChannel, neither method catches exceptions from
	 * starting the service.
	 */
	public void sendPreChannel(){
		MyLog.i(tag,  "preChannel");
		Intent intent = new Intent();
		intent.setAction("com.cloudmedia.videoplayer.PreChannel");
		intent.setPackage("com.cloudmedia.videoplayer");
		intent.putExtra("from",getVideoPlayerPackage());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		} else {

			context.startService(intent);
		}
	}
}
