/*
 * Drives the TV video app with package com.xiaodianshi.tv.yst from spoken text: it starts the app
 * through its launch intent and turns commands into actions. Each search entry point passes its
 * text to handleVoiceCommand, which tests phrases in a fixed order and either opens the app, calls
 * a playback method, parses a seek, picks an episode, or forwards what is left as a search keyword
 * to the com.sellator.TVManager service. All of these share the stored context and appPackageName.
 * The context stays null with the no-argument constructor, so commands are then refused.
 */
package com.sellator.quavador.analyze.video;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class XiaodianshiVideo extends QuavaDorVideo {

	private String tag = "XiaodianshiVideo";

	/**
	 * Set only by the one-argument constructor; launch, install checks, toasts and search
	 * forwarding all read it.
	 */
	private Context context;
	//小电视  pacakage:com.xiaodianshi.tv.yst
	
	private String appPackageName = null;

	public XiaodianshiVideo() {
		initPackageName();
	}

	public XiaodianshiVideo(Context context) {
		this.context = context;
		initPackageName();
	}

	/**
	 * Both constructors call this, so the package is always set before use; setPackageName can
	 * replace it later.
	 */
	private void initPackageName(){
		appPackageName = "com.xiaodianshi.tv.yst";
	}


	@Override
	public String getPackageName() {
		return appPackageName;
	}

	@Override
	public boolean hasVideoApp() {
		// Checks whatever appPackageName currently holds, so it follows setPackageName.
		if (BaseUtils.checkPackageInstalled(context, appPackageName)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void nextVideo() {
		MyLog.i(tag, "nextVideo");
	}

	@Override
	public void openVideo() {
		MyLog.d(tag, "openVideo");
		launchVideoApp(appPackageName, true);
	}

	@Override
	public void openVideo(boolean immediately) {
		MyLog.d(tag, "openVideo");
		launchVideoApp(appPackageName, immediately);
	}

	// 暂停
	public void pauseVideo() {
		WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
	}

	public void playEpisode(int i) {
		WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
	}

	@Override
	public void preVideo() {
		MyLog.i(tag, "preVideo");
	}

	/**
	 * The name argument is not used; only the full spoken command is routed.
	 */
	@Override
	public boolean searchByActorName(String name, String command) {
		return handleVoiceCommand(context,  command);
	}

	@Override
	public boolean searchByRawName(String name, String command) {
		return handleVoiceCommand(context,  command);
	}

	@Override
	public void setApiPackageName(String packageName) {
	}

	@Override
	public void setPackageName(String pkgName) {
		// Also changes the package that launchVideoApp opens and the packageName extra sent with
		// searches.
		this.appPackageName = pkgName;
	}

	private void launchVideoApp(String packageName, boolean immediately) {
		Intent intent = null;

		try {
			// getLaunchIntentForPackage returns null when the package has no launcher activity, so
			// addFlags then throws and the catch below reports the failure by speech instead of
			// crashing.
			intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
			// NEW_TASK is needed to start an activity from a non-activity context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到视频软件.");
			MyLog.d(tag, "open video app fail, no video app installed!");
		}
	}

	// 播放
	public void resumeVideo() {
		WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
	}

	// 下一集
	public void nextEpisode() {
		WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
	}

	// 上一集
	public void previousEpisode() {
		WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
	}

	// 退出
	public void exitVideo() {
		WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
	}

	// 重播
	public void replayVideo() {
		WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
	}

	/**
	 * The raw title itself is treated as the command, so a bare title ends in the search fallback.
	 */
	@Override
	public boolean searchByRawName(String rawName) {
		return handleVoiceCommand(context,  rawName);
	}

	@Override
	public boolean searchByActorName(String actorName) {
		return handleVoiceCommand(context,  actorName);
	}

	/**
	 * Search is handed to the com.sellator.TVManager service, which is told to open this app's
	 * search activity with the keyword. If that service is not installed, this toasts and returns
	 * false.
	 */
	private boolean sendSearchToTvManager(Context context, String data){
		try {
			Intent intent = null;
			Bundle bundle = null;

			if (BaseUtils.checkPackageInstalled(context, "com.sellator.TVManager")) {
				intent = new Intent();
				intent.setPackage("com.sellator.TVManager");
				bundle = new Bundle();
			} else {
				String msg = "抱歉, 暂不支持该指令";
				msg += "[需要AI智能管家配合!]";
				WordsUtils.toastShow(this.context, msg);
				return false;
			}
			intent.putExtra("packageName", appPackageName);
			intent.putExtra("className", "com.xiaodianshi.tv.yst.ui.main.search.SearchActivity");
			intent.putExtra("intentType", 3);
			bundle.putString("bundle_keyword", data);
			bundle.putInt("type", 3);
			intent.putExtras(bundle);
			intent.addFlags(1409286144);
			// From API 26 a background app must use startForegroundService to start another app's
			// service.
			if (Build.VERSION.SDK_INT >= 26) {
				context.startForegroundService(intent);
			} else {
				context.startService(intent);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private boolean handleVoiceCommand(Context context, String command){
		// An empty command or a null context returns false without any action.
		if (!TextUtils.isEmpty(command) && context != null) {

			if (command.contains("云视听小电视")){
				openVideo();
				return true;
			}

			// Only a command with both a want-to-watch or open verb and a genre word reaches this
			// stripping step.
			if ((command.contains("我要看")
					|| command.contains("我想看")
					|| command.contains("我要观看")
					|| command.contains("我想观看")
					|| command.contains("打开"))
					&& (command.contains("动画片")
					|| command.contains("电视剧")
					|| command.contains("纪录片")
					|| command.contains("电影"))) {

				// The stripped command keeps flowing into the later checks, so the exact-match
				// tests below compare the reduced text.
				command = WordsUtils.deleteSpecialWord(command, "我要看");
				command = WordsUtils.deleteSpecialWord(command, "我想看");
				command = WordsUtils.deleteSpecialWord(command, "我要观看");
				command = WordsUtils.deleteSpecialWord(command, "我想观看");
				command = WordsUtils.deleteSpecialWord(command, "打开");

				command = WordsUtils.deleteSpecialWord(command, "电影");


				// If deleteSpecialWord removes the phrases, 我要看电影 leaves an empty string and 打开电视剧
				// leaves 电视剧 (three characters). Both open the app, while a longer remainder such
				// as a title falls through.
				if (command.length() < 4) {
					openVideo();
					return true;
				}
			}

			if (command.equals("播放")
					|| command.equals("开始播放")
					|| command.equals("继续播放")) {
				resumeVideo();
				return true;
			}

			if (command.equals("暂停")
					|| command.equals("暂停播放")) {
				pauseVideo();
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

			if (command.equals("退出")
					|| command.equals("退出播放")) {
				exitVideo();
				return true;
			}

			if (command.equals("重播")
					|| command.equals("重新播放")) {
				replayVideo();
				return true;
			}

			// A command needs both a direction word and a time unit here. After that, true is
			// returned even if seekFromSpeech does nothing.
			if ((command.contains("快进")
					|| command.contains("快退")
					|| command.contains("倒退")
					|| command.contains("后退")
					|| command.contains("前进")
					|| command.contains("向前"))
					&& (command.contains("分")
					|| command.contains("秒")
					|| command.contains("小时"))){
				seekFromSpeech(command);
				return true;
			}


			// The episode number is read from the command by the BaseUtils Chinese-number helpers.
			if (command.contains("播放第")){
				String episode = BaseUtils.getChineseNumberString(command);
				int index = BaseUtils.chineseToNumber(episode);
				playEpisode(index);
				return true;
			}

			{
				command = WordsUtils.deleteSpecialWord(command, "我要观看");
				command = WordsUtils.deleteSpecialWord(command, "我想观看");

				command = WordsUtils.deleteSpecialWord(command, "我要看");
				command = WordsUtils.deleteSpecialWord(command, "我想看");

				command = WordsUtils.deleteSpecialWord(command, "我要学");
				command = WordsUtils.deleteSpecialWord(command, "我想学");

				try{
					//电视管家
					sendSearchToTvManager(this.context, command);
					return true;

				}catch (ActivityNotFoundException ex){
					return false;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
		}

		return false;
	}

	public boolean seekFromSpeech(String text){
		int seek = 0;

		// 分 is checked before 秒, so 一分三十秒 uses the 60-second multiplier.
		if (text.contains("分")) {
			seek = 60 ;
		} else if (text.contains("秒")) {
			seek = 1;
		}

		int earlyLater = 0;
		// Only 快进 and 快退 set a direction. 倒退, 后退, 前进 and 向前 leave it at 0, so the method returns
		// false without seeking.
		if (text.contains("快进")) {
			earlyLater = 1;
		} else if (text.contains("快退")) {
			earlyLater = 2;
		}

		// 两 is rewritten to 二 before the number helpers read the text.
		text = WordsUtils.replaceSpecialWord(text, "两", "二");

		if (seek > 0 && earlyLater > 0) {
			// If the helpers yield 2 for 快进两分钟, seekTime is 2 × 60 = 120. 90 minutes would give
			// 5400, which is clamped to 3600.
			int seekTime = BaseUtils.chineseToNumber(
					BaseUtils.getChineseNumberString(text)) * seek;
			if (seekTime > 3600) {
				seekTime = 3600;
			}
			// A 到 in the text makes the value an absolute position rather than an offset.
			if (text.contains("到")) {
				seekTo(seekTime);
			} else {
				seekRelative(earlyLater, seekTime);
			}
			return true;
		}

		return false;
	}

	public void seekRelative(int earlyLater, int seconds){
		WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
	}

	public void seekTo(int seconds){
		WordsUtils.toastShow(context, "抱歉, 暂不支持该指令");
	}

	/**
	 * The caller is told there is no delay and no pre-run step for this app.
	 */
	@Override
	public long getDelayTime(){
		return 0;
	}

	@Override
	public boolean needPreRun(){
		return false;
	}
}
