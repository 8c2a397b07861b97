/*
 * Turns recognized voice text into commands for a karaoke app. handleCommand passes the text to
 * handleVoiceCommand, which runs an ordered chain of keyword tests, and the first test that
 * matches decides the result. A match launches the app, closes it through AppCloser, speaks a
 * reply through the synthesizer service, or sends a broadcast. Each broadcast carries the action
 * voiceAction and a "uri" extra built as scheme + "://?action=" + a command. Text that matches no
 * command is treated as a song request, and the singer and song it names are broadcast as an
 * order_song uri. setPackageName can change scheme and voiceAction, so it must run before commands
 * are sent to the alternate app.
 */
package app.karaoke;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import appcontrol.AppCloser;

/**
 * 雷石K歌 Handler
 * 
 * 控制方式：Intent广播
 *   - Action: voiceAction
 *   - URI格式: scheme + "://?action=命令"
 */
public class ThunderKaraokeVoiceHandler extends AppHandler {

	/**
	 * Used for package checks, app launches and spoken replies; the private helpers take their own
	 * Context parameter for broadcasts.
	 */
	private Context context;
	private String logTag = "ThunderKaraoke";

	// 默认配置（可由 setPackageName 切换）
	private String packageName = "com.thunder.ktvplayer";
	/**
	 * Every broadcast reads scheme and voiceAction at send time, and setPackageName is the only
	 * method that changes them.
	 */
	private String scheme = "leishikge";
	private String voiceAction = "com.thunder.ktvplayer.VOICE_ACTION";

	public ThunderKaraokeVoiceHandler(Context context) {
		this.context = context;
	}

	@Override
	public long getTimeout() {
		return 2000;
	}

	@Override
	public String getPackageName() {
		return packageName;
	}

	@Override
	public boolean isInstalled(String packageName) {
		// The argument is ignored: the check always uses this handler's own packageName field.
		return BaseUtils.checkPackageInstalled(context, this.packageName);
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public boolean isStopCommand(String result) {
		// Returns false for any text, so no recognized text is ever treated as a stop command.
		return false;
	}

	@Override
	public void onTextReceived(String text) {
	}

	@Override
	public void onStateChanged(boolean isRunning) {
	}

	@Override
	public boolean handleCommand(String result) {
		return handleVoiceCommand(context, result);
	}

	@Override
	public void openApp() {
		MyLog.d(logTag, "open karaoke");
		try {
			PackageManager packageManager = context.getPackageManager();
			// getLaunchIntentForPackage returns null if the package is missing or has no launcher
			// activity; addFlags then throws, and the catch speaks an apology instead. NEW_TASK is
			// needed when context is not an Activity.
			Intent intent = packageManager.getLaunchIntentForPackage(packageName);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			context.startActivity(intent);
		} catch (Exception e) {
			WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未添加语音K歌功能");
			MyLog.d(logTag, "open music fail, no music app installed!");
		}
	}

	@Override
	public void setPackageName(String pkg) {
		packageName = pkg;
		// packageName is always replaced, but scheme and voiceAction change only for this one
		// package; no branch puts the defaults back, so the switch lasts for the life of the
		// handler.
		if (!TextUtils.isEmpty(pkg) && packageName.equals("com.huiaichang.sdm.desktop")) {
			scheme = "huiaichang";
			voiceAction = "com.hhc.huiaichang.AI_ACTION";
		}
	}

	/**
	 * 播报安装状态
	 */
	private void announceInstallState() {
		// Speaks one of two fixed replies and sends no broadcast.
		if (BaseUtils.checkPackageInstalled(context, packageName)) {
			WordsUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装该K歌软件，不需要再次下载安装！");
		} else {
			WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未找到语音版K歌软件");
		}
	}

	/**
	 * 广播控制命令
	 */
	private boolean broadcastAction(Context context, String action) {
		try {
			MyLog.d(logTag, "control action:" + action);
			Intent voiceIntent = new Intent();
			String uriString = scheme + "://?action=" + action;
			String actionString = voiceAction;
			voiceIntent.setAction(actionString);
			voiceIntent.putExtra("uri", uriString);
			context.sendBroadcast(voiceIntent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * 发送点歌请求
	 */
	private boolean broadcastSongOrder(Context context, String singer, String songName) {
		try {
			MyLog.d(logTag, "search singer:" + singer + ", song:" + songName);

			Intent voiceIntent = new Intent();
			// For singer 孙燕姿 and song 天黑黑, the uri ends with "action=order_song&m0=孙燕姿&m1=天黑黑"; an
			// empty singer gives "m0=&m1=...".
			String uriString = scheme + "://?action=order_song&m0=" + singer + "&m1=" + songName;
			String actionString = voiceAction;

			voiceIntent.setAction(actionString);
			voiceIntent.putExtra("uri", uriString);
			context.sendBroadcast(voiceIntent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * 选择歌曲索引
	 */
	private boolean broadcastSelectIndex(Context context, int index) {
		try {
			MyLog.d(logTag, "select song index:" + index);

			Intent voiceIntent = new Intent();
			// The index is sent exactly as the caller passes it, with no range check.
			String uriString = scheme + "://?action=select_item&m0=" + index;
			String actionString = voiceAction;

			voiceIntent.setAction(actionString);
			voiceIntent.putExtra("uri", uriString);
			context.sendBroadcast(voiceIntent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * 调整麦克风音量
	 */
	private boolean adjustMicVolume(Context context, String words) {
		// Returns true even when no broadcast is sent, so mic phrases without an up or down word
		// still count as handled.
		if (TextUtils.isEmpty(words)) {
			return true;
		}

		if (words.contains("大") || words.contains("加")) {
			broadcastAction(context, "UpMic");
		} else if (words.contains("小") || words.contains("减")) {
			broadcastAction(context, "DownMic");
		}

		return true;
	}

	/**
	 * 处理语音命令
	 * 
	 * @param context 上下文
	 * @param words 识别的文本
	 */
	private boolean handleVoiceCommand(Context context, String words) {
		// A false result tells the caller the text was not handled.
		if (TextUtils.isEmpty(words) || null == context) {
			return false;
		}

		String artistName = "";
		// 询问下载安装雷石K歌
		if (words.contains("雷石k歌") && (words.contains("下载") || words.contains("安装"))) {
			announceInstallState();
			return true;
		}

		// 打开K歌应用
		if (SongTextParser.isOpenCommand(words)) {
			openApp();
			return true;
		}

		// && binds tighter than ||, so the length limit of under 6 characters applies only to
		// "首页"; the other three phrases open the app at any length.
		if (words.contains("首页") && words.length() < 6 || words.contains("点歌界面") || words.contains("点歌页面") || words.contains("点歌台")) {
			openApp();
			return true;
		}

		// 退出应用
		if (words.contains("退出") || words.contains("结束") || words.contains("关闭")) {
			// An exit word alone is not enough: the text must also name the app or singing, or the
			// check falls through.
			if (words.contains("应用") || words.contains("软件") || words.contains("k歌") || words.contains("唱歌") || words.contains("金麦客")) {
				AppCloser.close(context);
				return true;
			}
		}

		// Text containing "新歌" is skipped here so that new-song chart requests reach the Latest
		// check below.
		if ((words.contains("排行榜") || words.contains("歌曲排行")) && !words.contains("新歌")) {// 打开排行榜
			return broadcastAction(context, "Leaderboard");
		}

		if (words.contains("热门歌曲") ||
				words.contains("热门榜") ||
				words.contains("热门歌") ||
				words.contains("最热歌") ||
				words.contains("常唱歌") ||
				words.contains("常点歌") ||
				words.contains("常唱榜") ||
				words.contains("常点榜") ||
				words.contains("热门点唱") ||
				words.contains("热门点歌") ||
				words.contains("最热榜")) {
			return broadcastAction(context, "Popular");
		}

		if (words.contains("新歌速递") ||
				words.contains("新歌榜") ||
				words.contains("最新发布") ||
				words.contains("最近新歌") ||
				words.contains("新歌排名") ||
				words.contains("新歌排行") ||
				words.contains("新歌飙升") ||
				words.contains("最新歌")) {
			return broadcastAction(context, "Latest");
		}

		if (words.contains("下一首") || // 切换下一首
				words.contains("切歌") ||
				words.contains("不要这首歌") ||
				words.contains("跳过这首歌") ||
				words.contains("不唱这首歌") ||
				words.contains("下一曲") ||
				words.contains("下一个")) {
			return broadcastAction(context, "next");
		}

		if (words.contains("暂停") || // 暂停
				words.contains("停止播放") ||
				words.contains("停止k歌") ||
				words.contains("停止唱") && words.length() < 6) {
			return broadcastAction(context, "pause");
		}

		// Phrases of 8 or more characters, or ones with "我想唱" or "我要唱", are passed on so they can
		// still reach the song-order path.
		if ((words.contains("重唱") || words.contains("重听") || words.contains("重新播放") ||
				words.contains("重新唱") || words.contains("重新来") || words.contains("重来一遍") ||
				words.contains("再唱一") || words.contains("再来一") || words.contains("重来一") || words.contains("再听一")) && !(words.contains("我想唱") || words.contains("我要唱")) && words.length() < 8) {// 重播
			return broadcastAction(context, "replay");
		}

		if (words.contains("原唱") || words.contains("原音") || words.contains("原声")) { // 原唱 伴唱
			// The default is "original" when no on or off word is found; "开" is tested first, so
			// text with both "开" and "关" turns the original vocal on.
			String controlAction = "original";
			if (words.contains("开") || words.contains("启用") || words.contains("开启")) {
				controlAction = "original";
			} else if (words.contains("关") || words.contains("消")) {
				controlAction = "accomp";
			}
			return broadcastAction(context, controlAction);
		}

		if (words.contains("伴唱") || words.contains("伴奏") || words.contains("伴音")) { // 原唱 伴唱
			// Mirrors the block above: turning accompaniment off sends "original".
			String controlAction = "accomp";
			if (words.contains("开") || words.contains("启用") || words.contains("开启")) {
				controlAction = "accomp";
			} else if (words.contains("关") || words.contains("消")) {
				controlAction = "original";
			}
			return broadcastAction(context, controlAction);
		}

		// This is tested before the plain "全屏" check, because the exit phrases also contain "全屏".
		if (words.contains("屏幕缩小") ||
				(words.contains("全屏") && (words.contains("退出") || words.contains("结束") || words.contains("关闭")))) {
			return broadcastAction(context, "exit_full_screen");
		}

		if (words.contains("全屏") || // 屏幕放大
				words.contains("屏幕放大")) {
			return broadcastAction(context, "enter_full_screen");
		}

		if (words.contains("上页") || // 上页
				words.contains("上一页") ||
				words.contains("前一页") ||
				words.contains("前面一页")) {
			return broadcastAction(context, "prev_page");
		}

		if (words.contains("下页") || // 下页
				words.contains("下一页") ||
				words.contains("后一页") ||
				words.contains("后面一页")) {
			return broadcastAction(context, "next_page");
		}

		if (words.contains("关闭页面")) {
			return broadcastAction(context, "close_page");
		}

		if (words.contains("麦克风") &&
				(words.contains("音量") || words.contains("声音") || words.contains("声"))) {
			return adjustMicVolume(context, words);
		}

		if (words.contains("上一首") || // 上一首
				words.contains("上一曲") ||
				words.contains("上一个")) {
			return broadcastAction(context, "previous");
		}

		if (words.contains("快进") || // 快进
				words.contains("快退") ||
				words.contains("倒退") ||
				words.contains("后退") ||
				words.contains("前进") ||
				words.contains("向前")) {
			// Seek requests with a time unit get a spoken refusal; without a unit they fall
			// through to the checks below.
			if (words.contains("分") || words.contains("秒") || words.contains("小时")) {
				WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
				return true;
			}
		}

		// Text with "第" plus "首" or "个" selects a list item. If no number string is found, the
		// else block is skipped and the text goes straight to song parsing.
		if (words.contains("第") && (words.contains("首"))) { // 点第N首
			String subWords = BaseUtils.getChineseNumberString(words);
			if (!TextUtils.isEmpty(subWords)) {
				int songIndex = BaseUtils.chineseToNumber(subWords);
				broadcastSelectIndex(context, songIndex);
				return true;
			}
		} else if (words.contains("第") && (words.contains("个"))) { // 点第N首
			String subWords = BaseUtils.getChineseNumberString(words);
			if (!TextUtils.isEmpty(subWords)) {
				int songIndex = BaseUtils.chineseToNumber(subWords);
				broadcastSelectIndex(context, songIndex);
				return true;
			}
		} else {
			// The length limits keep longer phrases such as "播放" plus a song title for the
			// song-order path.
			if ((words.contains("播放") && words.length() < 6) || // 播放（继续K歌）
					words.contains("继续k歌") ||
					(words.contains("继续唱") && words.length() < 6)) {
				return broadcastAction(context, "play");
			}

			if (words.contains("我的收藏") ||
					words.contains("收藏的歌曲") ||
					words.contains("我的歌单") ||
					words.contains("我的最爱") ||
					words.contains("收藏列表") ||
					words.contains("打开收藏") ||
					words.contains("收藏歌单")) {
				return broadcastAction(context, "open_fav");
			}

			if (words.contains("收藏这首歌") || // 收藏当前歌曲
					words.contains("收藏本首歌")) {
				return broadcastAction(context, "AddToFavorites");
			}

			if (words.contains("打开常唱") || // 打开常唱界面
					words.contains("打开我的常唱")) {
				return broadcastAction(context, "open_recent");
			}

			if (words.contains("打开已点")) {
				return broadcastAction(context, "open_ordered");
			}

			if (words.contains("打开已唱")) {
				return broadcastAction(context, "open_sang");
			}
		}

		// 点歌
		String songText = SongTextParser.extractSongText(words);
		if (TextUtils.isEmpty(songText)) {
			return false;
		}

		// 点播（如：点一首孙燕姿的天黑黑）
		// 处理点歌 - 提取歌手和歌名
		String extractedSongName = songText;
		// 未识别到歌手时使用的歌名；"xx的歌" 只有歌手，没有歌名
		String fallbackSongName = songText;
		try {
			// For a request ending in "的歌", the name left after trimming that suffix and a leading
			// "唱" or "听" becomes both artist and song name. fallbackSongName is cleared because
			// such a request names no song.
			if (extractedSongName.endsWith("的歌")) {
				artistName = WordsUtils.deleteEndWords(extractedSongName, "的歌");
				artistName = WordsUtils.deleteStartWords(artistName, "唱");
				extractedSongName = WordsUtils.deleteStartWords(artistName, "听");
				artistName = extractedSongName;
				fallbackSongName = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		extractedSongName = WordsUtils.deleteEndWords(extractedSongName, "的歌");
		if (TextUtils.isEmpty(extractedSongName)) {
			return false;
		}

		if (TextUtils.isEmpty(artistName)) {
			// When no artist was found yet, SongTextParser.matchSinger looks for a known singer in
			// the song text.
			artistName = resolveSongName(extractedSongName);
		}

		if (!TextUtils.isEmpty(artistName)) {
			// The singer is removed from the song name: first the "singer的" form, then the bare
			// name, each with any text before it.
			extractedSongName = WordsUtils.deleteSpecialWordAndBefore(extractedSongName, artistName + "的");
			extractedSongName = WordsUtils.deleteSpecialWordAndBefore(extractedSongName, artistName);
		} else {
			// With no singer, the untrimmed song text is sent as the song name and m0 is left
			// empty.
			extractedSongName = fallbackSongName;
		}

		return broadcastSongOrder(context, artistName, extractedSongName);
	}

	private String resolveSongName(String extractedSongName) {
		return SongTextParser.matchSinger(context, extractedSongName);
	}

}
