package com.android.ktv;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

/**
 * 当贝音乐
 *
 */
public class DbMusicHandler extends KtvController {
	/**
	 * Log tag passed to MyLog in open, nextSong and preSong.
	 */
	private String tag = "DbMusic";

	/**
	 * Operate codes sent as the type parameter of the operate URI; sendOperate and sendSeek put
	 * these values into the URI unchanged.
	 */
	int CMD_PLAY_PAUSE_ON = 1;// 暂停/播放
	int CMD_PLAY = 2;// 播放
	int CMD_STOP = 3;// 停止
	int CMD_NEXT_SONG = 4;// 下一首
	int CMD_PREV_SONG = 5;// 上一首
	int CMD_CLOSE = 6;// 退出

	/**
	 * sendPlayMode sends this type together with a play_mode parameter.
	 */
	int OPERATE_TYPE_PLAY_MODE = 7;
	int TYPE_RESERVED_8 = 8;

	int CMD_FAST_FORWARD = 9;// 快进
	int CMD_FAST_REWIND = 10;// 快退
	int CMD_SEEK_ABSOLUTE = 11;// 定位到指定时间

	int CMD_FAVORITE = 12;// 收藏
	int CMD_UNFAVORITE = 13;// 取消收藏

	int CMD_CHANGE_SONG = 14;// 换一首歌

	int CMD_BACKGROUND_PLAY = 15;// 后台播放
	int CMD_CANCEL_BACKGROUND = 16;// 取消后台播放

	int CMD_SOFT_DECODE = 17;// 切换软解
	int CMD_HARD_DECODE = 18;// 切换硬解

	int CMD_PLAYLIST = 19;// 播放列表

	int CMD_SCREENSAVER = 20;// 手动打开屏保

	/**
	 * play_mode values for sendPlayMode; list loop is also the fixed play_mode of every search
	 * URI.
	 */
	int PLAY_MODE_LIST_LOOP = 2;//列表播放
	int PLAY_MODE_SINGLE_LOOP = 1;//单曲循环
	int PLAY_MODE_RANDOM = 3;//随机循环

	private Context context;

	private String targetPackage = null;

	private String getSingerName(String cmd) {
		return KtvTextUtils.findSingerName(context, cmd);
	}

	/**
	 * Direction starts as fast-forward and becomes rewind if the text contains 退; 到 makes the seek
	 * absolute. If parseDurationSeconds returns 30 for "快退30秒", this sends rewind with time 30.
	 * Nothing is sent and false is returned when no positive duration is found.
	 */
	private boolean handleSeekTime(String cmd) {
		int action = CMD_FAST_FORWARD;
		if (cmd.contains("退")) {
			action = CMD_FAST_REWIND;
		}
		// The cast to int drops any fractional seconds.
		int time = (int) KtvTextUtils.parseDurationSeconds(cmd);
		if (time > 0) {
			if (cmd.contains("到")) {
				sendSeek(cmd, action, time, true);
			} else {
				sendSeek(cmd, action, time, false);
			}
			return true;
		}
		return false;
	}

	public DbMusicHandler(Context context){
		this.context = context;
	}

	@Override
	public boolean openHomePage(String cmd) {
		return false;
	}

	@Override
	public boolean openByRawName(String speech) {
		return dispatchCommand(context, speech);
	}

	@Override
	public boolean openBySingerName(String speech) {
		return dispatchCommand(context, speech);
	}

	@Override
	public boolean openBySongName(String speech) {
		return dispatchCommand(context, speech);
	}

	@Override
	public void setPackageName(String text) {
	}

	@Override
	public void setCustomized(boolean enabled) {

	}

	@Override
	public boolean hasApp(String targetApp) {
		// Depends only on the package being installed; targetApp is not consulted.
		return KtvTextUtils.isPackageInstalled(context, "com.dangbei.dbmusic");
	}

    @Override
    public String getPackageName() {
        return "com.dangbei.dbmusic";
    }

	@Override
	public void setTargetPackage(String name) {
		targetPackage = name;
	}

    /**
     * Speaks a reply instead of installing when the package is already present; otherwise speaks
     * an apology and forces the install service to start.
     */
    private void promptInstall() {
        if (KtvTextUtils.isPackageInstalled(context, "com.dangbei.dbmusic")) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装当贝音乐，不需要再次下载安装！");
            return;
        }
        WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未找到语音版音乐软件");
        BaseUtils.startAppInstallServiceForce(context, null, "下载当贝酷狗音乐");
        return;
    }


	/**
	 * Branch order is significant because phrases overlap. For example, "停止播放" (4 chars) matches
	 * the pause branch before the stop branch, so it sends CMD_PLAY_PAUSE_ON, not CMD_STOP. Empty
	 * text or a null context returns false. Every control branch returns true even though a
	 * broadcast gives no result back. Only the search path can return false.
	 */
	private boolean dispatchCommand(Context context, String worlds) {
		if (TextUtils.isEmpty(worlds) || context == null){
			return false;
		}
		// 下载/安装当贝音乐
		if((worlds.contains("当贝音乐") || worlds.contains("酷狗音乐")) && (worlds.contains("下载")||worlds.contains("安装"))){
			promptInstall();
		} else if (KtvTextUtils.isKtvRequest(worlds)) {
			if (worlds.contains("关闭")) {
				sendOperate(CMD_CLOSE);
			} else {
				open();
			}
		} else if (worlds.contains("下一首") || worlds.contains("切歌") || worlds.contains("不要这首歌")
				|| worlds.contains("换一首") || worlds.contains("跳过这首歌") || worlds.contains("不听这首歌") || worlds.contains("不唱这首歌")
				|| worlds.contains("下一曲") || worlds.contains("下一个")) {
			sendOperate(CMD_NEXT_SONG);
		} else if ((worlds.contains("暂停") || worlds.contains("停止播放") || worlds.contains("停止k歌")|| worlds.contains("停止唱"))
				&& worlds.length() < 6) {
			// The length limit (under 6 chars) keeps this branch to short utterances, so longer
			// sentences that happen to contain these words go on to later rules or to search.
			sendOperate(CMD_PLAY_PAUSE_ON);
		} else if ((worlds.contains("停止") || worlds.contains("返回") || worlds.contains("结束") || worlds.contains("退出"))
				&& worlds.length() < 6) {
			sendOperate(CMD_STOP);
		} else if (worlds.contains("上一首") || worlds.contains("上一曲") || worlds.contains("上一个")) {
			sendOperate(CMD_PREV_SONG);
		} else if (worlds.contains("换一首") || worlds.contains("换一曲") && worlds.length() < 6) {
			this.sendOperate(CMD_CHANGE_SONG);
		} else if (worlds.contains("播放列表")) {
			this.sendOperate(CMD_PLAYLIST);
		} else if (worlds.contains("播放") && worlds.length() < 6 && !worlds.contains("列表播放") && !worlds.contains("单曲播放")
				&& !worlds.contains("随机播放") && !worlds.contains("后台播放")) {
			// Play-mode phrases are excluded here so they reach the sendPlayMode branches below
			// instead of sending a plain play.
			sendOperate(CMD_PLAY);
		} else if ((worlds.contains("快进") || worlds.contains("前进") || worlds.contains("向前"))
				&& (worlds.contains("分") || worlds.contains("秒") || worlds.contains("小时"))) {
			// Forward or back words plus a time unit seek by a duration. Without a unit, the
			// short-phrase branches below send the bare fast-forward or rewind code with no time.
			handleSeekTime(worlds);
		} else if ((worlds.contains("快退") || worlds.contains("倒退") || worlds.contains("后退"))
				&& (worlds.contains("分") || worlds.contains("秒") || worlds.contains("小时"))) {
			handleSeekTime(worlds);
		} else if ((worlds.contains("快进") || worlds.contains("前进")|| worlds.contains("向前")) && worlds.length() < 6) {
			this.sendOperate(CMD_FAST_FORWARD);
		} else if ((worlds.contains("快退") || worlds.contains("倒退")|| worlds.contains("后退")) && worlds.length() < 6) {
			this.sendOperate(CMD_FAST_REWIND);
		} else {
			// Ordinal selections only get a spoken "not supported" reply. If no number string is
			// found, control falls through to the search path.
			if (worlds.contains("第") && worlds.contains("首")) {
				String numberString = BaseUtils.getChineseNumberString(worlds);
				if (!TextUtils.isEmpty(numberString)) {
					BaseUtils.chineseToNumber(numberString);
					WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
					return true;
				}
			} else if (worlds.contains("第") && worlds.contains("个")) {
				String numberString = BaseUtils.getChineseNumberString(worlds);
				if (!TextUtils.isEmpty(numberString)) {
					BaseUtils.chineseToNumber(numberString);
					WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
					return true;
				}
			} else if((worlds.contains("收藏")||worlds.contains("保存")) && worlds.contains("这首歌")){
				// 取消 in the same sentence turns a favorite request into an unfavorite.
				sendOperate(worlds.contains("取消") ? CMD_UNFAVORITE : CMD_FAVORITE);
				return true;
			} else if((worlds.equals("收藏")||worlds.contains("存一下")) && worlds.length() < 8){
				sendOperate(CMD_FAVORITE);
				return true;
			} else if((worlds.contains("取消收藏"))){
				sendOperate(CMD_UNFAVORITE);
				return true;
			} else if(worlds.contains("后台播放")){
				// 取消 or 关闭 cancels background play; any other wording turns it on.
				if(worlds.contains("取消") || worlds.contains("关闭")){
					sendOperate(CMD_CANCEL_BACKGROUND);
				} else {
					sendOperate(CMD_BACKGROUND_PLAY);
				}
				return true;
			} else if(worlds.contains("切换")&&worlds.contains("软解")){
				sendOperate(CMD_SOFT_DECODE);
				return true;
			} else if(worlds.contains("切换")&&worlds.contains("硬解")){
				sendOperate(CMD_HARD_DECODE);
				return true;
			} else if(worlds.contains("列表播放")){
				sendPlayMode(PLAY_MODE_LIST_LOOP);
				return true;
			} else if(worlds.contains("单曲循环") || worlds.contains("单曲播放")){
				sendPlayMode(PLAY_MODE_SINGLE_LOOP);
				return true;
			} else if(worlds.contains("随机播放")){
				sendPlayMode(PLAY_MODE_RANDOM);
				return true;
			} else if(worlds.contains("打") && worlds.contains("屏保")){
				sendOperate(CMD_SCREENSAVER);
				return true;
			}
			// 其余语句作为歌曲/歌手搜索，交给当贝音乐播放
			worlds = KtvTextUtils.stripCommandWords(worlds);
			if (TextUtils.isEmpty(worlds)){
				return false;
			}
			String singer = "";
			String songName = worlds;
			try {
				// "听X的歌" yields singer "X" after removing the suffix and a leading 唱 or 听. The
				// search key becomes "X" and the song is left empty.
				if (worlds.endsWith("的歌")) {
					singer = WordsUtils.deleteEndWords(worlds, "的歌");
					singer = WordsUtils.deleteStartWords(singer,"唱");
					singer = WordsUtils.deleteStartWords(singer,"听");
					worlds = singer;
					songName = "";
				}
			}catch (Exception e){
				e.printStackTrace();
			}
			// Has no effect when the branch above already removed the suffix; otherwise it trims a
			// trailing 的歌 from the key.
			worlds = WordsUtils.deleteEndWords(worlds, "的歌");
			if (TextUtils.isEmpty(worlds)){
				return false;
			}
			// When no singer came from the 的歌 pattern, one is looked up in the text. The song name
			// then loses the singer and everything before it. For "X的Y", the song becomes "Y"
			// while the key stays "X的Y".
			if(TextUtils.isEmpty(singer)){
				singer = getSingerName(worlds);
			}
			if (!TextUtils.isEmpty(singer)) {
				songName = worlds;
				songName = WordsUtils.deleteSpecialWordAndBefore(songName, singer+"的");
				songName = WordsUtils.deleteSpecialWordAndBefore(songName, singer);
			}

			// The key, singer and song values are concatenated into the query as they are.
			String uri = "music://com.dangbei.dbmusic/search_voice?key=" + worlds
					+ "&singer=" + singer + "&play_mode="+PLAY_MODE_LIST_LOOP+"&song=" + songName;

			try {
				// Explicit component and action target the app's external-play activity. A missing
				// activity is caught and leads to the false return below.
				Intent intent = new Intent();
				intent.setClassName("com.dangbei.dbmusic", "com.dangbei.dbmusic.model.foreign.ForeignPlayActivity");
				intent.setAction("com.dangbei.dbmusic.action.foreign_play");
				intent.setData(Uri.parse(uri));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
				return true;
			} catch (ActivityNotFoundException e) {
			}catch (Exception e){
				e.printStackTrace();
			}
			return false;
		}
		return true;
	}

	@Override
	public void open() {
		MyLog.d(tag, "open karaoke");
		try {
			// Uses the package's launch intent. Any failure, including the app not being
			// installed, is caught and answered with a spoken apology.
			Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.dangbei.dbmusic");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备添加语音音乐功能");
		}
	}
	
	@Override
	public boolean needLaunchFirst() {
		return false;
	}

	@Override
	public void nextSong() {
		// Only logs; spoken next-song requests are handled by dispatchCommand through
		// sendOperate(CMD_NEXT_SONG).
		MyLog.i(tag, "nextSong qq music");
	}

	@Override
	public void preSong() {
		MyLog.i(tag, "preSong qq music");
	}

	@Override
	public long getLaunchDelay() {
		return 0;
	}

	private void sendOperate(int type) {
		Intent intent = new Intent();
        final String uri = "music://com.dangbei.dbmusic/operate?type=" + type;
        // From API 26 the broadcast names its receiver explicitly; since API 26 implicit
        // broadcasts do not reach manifest-declared receivers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setComponent(new ComponentName("com.dangbei.dbmusic",
                    "com.dangbei.dbmusic.broadcast.MusicOperateBroadcast"));
        }
        intent.setAction("com.dangbei.dbmuisc.play.operate");
        intent.setData(Uri.parse(uri));
        context.sendBroadcast(intent);
	}

	private void sendPlayMode(int playMode){
        Intent intent = new Intent();
        // Always sends type 7, with the chosen mode as play_mode. For example, random gives
        // type=7&play_mode=3.
        final String uri = "music://com.dangbei.dbmusic/operate?type=" + OPERATE_TYPE_PLAY_MODE + "&play_mode=" + playMode;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setComponent(new ComponentName("com.dangbei.dbmusic",
                    "com.dangbei.dbmusic.broadcast.MusicOperateBroadcast"));
        }
        intent.setAction("com.dangbei.dbmuisc.play.operate");
        intent.setData(Uri.parse(uri));
        context.sendBroadcast(intent);
    }

    private void sendSeek(String worlds, int action, int second, boolean absolute) {

        // An absolute seek replaces the given direction with CMD_SEEK_ABSOLUTE, so the direction
        // is not used.
        if(absolute){
            action = CMD_SEEK_ABSOLUTE;
        }
        // Seconds become milliseconds in int arithmetic. For example, 90 seconds absolute sends
        // type=11&time=90000.
        int time = second * 1000;

        Intent intent = new Intent();
        final String uri = "music://com.dangbei.dbmusic/operate?type=" + action + "&time=" +time;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setComponent(new ComponentName("com.dangbei.dbmusic",
                    "com.dangbei.dbmusic.broadcast.MusicOperateBroadcast"));
        }
        intent.setAction("com.dangbei.dbmuisc.play.operate");
        intent.setData(Uri.parse(uri));
        this.context.sendBroadcast(intent);
    }
}
