/*
 * Turns recognised voice text into commands for an external karaoke app. Text from handleCommand,
 * handleText or handleInput goes to parseCommand, which checks keyword groups in a fixed order,
 * and the first group that matches wins. Most matches send a service intent to targetPackage with
 * a control action. A few are answered locally through the speech synthesizer. Text that matches
 * no group is treated as a search, and a singer and song name are pulled out of it. setPackageName
 * should be called before use, because install checks, launching and the default intent target all
 * come from that stored package.
 */
package com.android.ktv;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

/**
 * Keeps no playback state: position, playing status and searchSong return fixed values, and the
 * next/previous overrides only log, so real song control goes through parseCommand's intents.
 */
public class KtvVoiceController extends MusicAppHandler {
	private String tag = "OpenKaraok";
	private Context context;
	/**
	 * Package that is checked for installation and launched; it stays null until setPackageName is
	 * called.
	 */
	private String packageName = null;
	/**
	 * Receiver of every intent built here. It takes packageName's value the first time
	 * setPackageName runs while it is still empty, unless setTargetPackage has already filled it.
	 */
	private String targetPackage = null;

	public KtvVoiceController(Context context) {
		this.context = context;
	}
	private final String hints[] = new String[] {
		"请直接说出歌手或歌曲的名称，如我要听周杰伦的歌",
		"您可以直接说出歌曲的名称",
		"您可以说，我要听最新的歌曲",
		"您可以说，我想听乡村音乐",
		"你可以说，我想听网络歌曲",		
	};

	/**
	 * Spoken reply to a download or install request: one message if packageName is not installed,
	 * another if it already is. Nothing is downloaded.
	 */
	private void announceInstallStatus() {
		if (!BaseUtils.checkPackageInstalled(context, packageName)) {
			WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未找到语音版K歌软件");
		} else {
			WordsUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装K歌软件，不需要再次下载安装！");
		}
	}

	/**
	 * Only used when the "的歌" split in parseCommand did not already give a singer.
	 */
	private String findSinger(final String text) {
		return KtvTextUtils.findSingerName(this.context, text);
	}

	@Override
	public long getPosition() {
		return 0L;
	}

	@Override
	public String getPackageName() {
		return this.packageName;
	}

	@Override
	public boolean isPlaying() {
		return false;
	}

	@Override
	public void nextSong() {
		MyLog.i(this.tag, "nextSong");
	}

	@Override
	public boolean searchSong(final String paramString) {
		return false;
	}

	@Override
	public void previousSong() {
		MyLog.i(this.tag, "preSong");
	}

	@Override
	public boolean isInstalled(String paramString) {
		return BaseUtils.checkPackageInstalled(this.context, this.packageName);
	}

	@Override
	public boolean handleCommand(String text) {
		return parseCommand(context, text);
	}

	@Override
	public void openKaraoke() {
		MyLog.d(tag, "open karaoke");
		// Any exception while launching is reported to the user by speech and in the log, and is
		// not passed on.
		try {
			BaseUtils.openAppPure(context, packageName, null);
		} catch (Exception e) {
			WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未添加语音K歌功能");
			MyLog.d(tag, "open music fail, no music app installed!");
		}
	}

	private boolean adjustMicVolume(Context context, String text) {
		// Empty text sends nothing. Every path returns true, so the command counts as handled even
		// when no direction word is found.
		if (TextUtils.isEmpty(text)) {
			return true;
		}

		// Raise words are checked first, so text holding both a raise and a lower word sends only
		// UpMic.
		if ((text.contains("大")) || (text.contains("加"))) {
			sendControlAction(context, "UpMic");
		} else if ((text.contains("小")) || (text.contains("减"))) {
			sendControlAction(context, "DownMic");
		}

		return true;
	}

	/**
	 * Builds an explicit intent for targetPackage with extras common=control and action=<name>.
	 * Exceptions are printed and swallowed, and the method always returns true.
	 */
	private boolean sendControlAction(Context context, String action) {
		try {
			MyLog.d(this.tag, "control action:" + action);
			Intent it = new Intent();
			it.setPackage(targetPackage);
			it.setAction("com.sellator.quavador.action.ktv");
			Bundle bundle = new Bundle();
			bundle.putString("common", "control");
			bundle.putString("action", action);
			it.putExtras(bundle);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// From API 26 on, a service started from the background must use
			// startForegroundService.
			if (Build.VERSION.SDK_INT >= 26) {
				context.startForegroundService(it);
			} else {
				context.startService(it);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public boolean handleText(String text) {
		return parseCommand(context, text);
	}

	/**
	 * Returns false only for empty text, a null context, or a search fallback that yields no song
	 * name. Every matched command returns true, whether the matching branch returns directly or
	 * falls through to the final return.
	 */
	private boolean parseCommand(Context context, String text) {
		if (TextUtils.isEmpty(text) || (context == null)) {
			return false;
		}
		// Lower-casing lets "K歌" and "k歌" match the same keywords.
		String lowerText = text.toLowerCase();
		String name = "";
		String singer = "";
		// The install check comes before the open check, so a download or install request about
		// karaoke is answered by speech and does not launch the app.
		if ((lowerText.contains("唱歌") || lowerText.contains("k歌")) &&(lowerText.contains("下载") || lowerText.contains("安装"))) {
			this.announceInstallStatus();
		} else if (KtvTextUtils.isOpenCommand(lowerText)) {
			openKaraoke();
		} else if ((lowerText.contains("首页") && lowerText.length() < 6) || lowerText.contains("点歌界面") || lowerText.contains("点歌页面") || lowerText.contains("点歌台")) {
			openKaraoke();
		} else if ((lowerText.contains("退出") || lowerText.contains("结束") || lowerText.contains("关闭")) && (lowerText.contains("应用") || lowerText.contains("软件") || lowerText.contains("k歌") || lowerText.contains("唱歌"))) {
            KtvLauncher.exitKaraoke(this.context);
		} else if ((lowerText.contains("排行榜") || lowerText.contains("歌曲排行")) && !lowerText.contains("新歌")) {
			sendControlAction(this.context, "Leaderboard");
		} else if (lowerText.contains("热门歌曲") || lowerText.contains("热门榜") || lowerText.contains("热门歌") || lowerText.contains("最热歌") || lowerText.contains("常唱歌") || lowerText.contains("常点歌")
				|| lowerText.contains("常唱榜") || lowerText.contains("常点榜") || lowerText.contains("热门点唱") || lowerText.contains("热门点歌") || lowerText.contains("最热榜")) {
			sendControlAction(this.context, "Popular");
		} else if (lowerText.contains("新歌速递") || lowerText.contains("新歌榜") || lowerText.contains("最新发布") || lowerText.contains("最近新歌") || lowerText.contains("新歌排名") || lowerText.contains("新歌排行")
				|| lowerText.contains("新歌飙升") || lowerText.contains("最新歌")) {
			sendControlAction(this.context, "Latest");
		} else if ((lowerText.contains("下一首") || lowerText.contains("切歌") || lowerText.contains("不要这首歌") || lowerText.contains("跳过这首歌") || lowerText.contains("不唱这首歌")|| lowerText.contains("下一曲")
	            || lowerText.contains("下一个"))) {
			sendControlAction(this.context, "ToNext");
		} else if (lowerText.contains("暂停") || lowerText.contains("停止播放") || lowerText.contains("停止k歌") || (lowerText.contains("停止唱") && (lowerText.length() < 6))) {
			sendControlAction(this.context, "Pause");
		} else if ((lowerText.contains("重唱") || lowerText.contains("重听") || lowerText.contains("重新播放") || lowerText.contains("重新唱") || lowerText.contains("重新来") || lowerText.contains("重来一遍") || lowerText.contains("再唱一")
				|| lowerText.contains("再来一") || lowerText.contains("重来一") || lowerText.contains("再听一")) && !lowerText.contains("我想唱") && !lowerText.contains("我要唱") && lowerText.length() < 8) {
			sendControlAction(this.context, "Replay");
		} else if ((lowerText.contains("原唱") || lowerText.contains("原音") || lowerText.contains("原声"))) {
			// Turning the original vocal on maps to OriginTrack and turning it off maps to Track.
			// With no on/off word, the default is OriginTrack.
			if (lowerText.contains("开") || lowerText.contains("启用") || lowerText.contains("开启")) {
				sendControlAction(this.context, "OriginTrack");
			} else if (lowerText.contains("关") || lowerText.contains("消")) {
				sendControlAction(this.context, "Track");
			}
			else {
				sendControlAction(this.context, "OriginTrack");
			}
		} else if ((lowerText.contains("伴唱") || lowerText.contains("伴奏") || lowerText.contains("伴音"))) {
			// The mapping is the mirror of the original-vocal branch: accompaniment on means
			// Track, off means OriginTrack, and with no on/off word the default is Track.
			if (lowerText.contains("开") || lowerText.contains("启用") || lowerText.contains("开启")) {
				sendControlAction(this.context, "Track");
			} else if (lowerText.contains("关") || lowerText.contains("消")) {
				sendControlAction(this.context, "OriginTrack");
			}
			else {
				sendControlAction(this.context, "Track");
			}
		} else if (lowerText.contains("升一个音调")) {
            return sendControlAction(this.context, "UpTone");
        } else if (lowerText.contains("降一个音调")) {
            return sendControlAction(this.context, "DownTone");
        } else if (lowerText.contains("恢复原调")) {
            return sendControlAction(this.context, "OriginTone");
        } else if (lowerText.contains("全屏") && (lowerText.contains("退出") || lowerText.contains("关闭"))) {
            return sendControlAction(this.context, "ExitFullscreen");
        } else if (lowerText.contains("全屏")) {
            return sendControlAction(this.context, "Fullscreen");
        } else if ((lowerText.contains("停止") || lowerText.contains("返回") || lowerText.contains("结束") || lowerText.contains("退出")) && (lowerText.length() < 6) && !lowerText.contains("停止录音") ) {
            return sendControlAction(this.context, "Return");
        } else if (lowerText.contains("上一页") || lowerText.contains("前一页") || lowerText.contains("前面一页")) {
            return sendControlAction(this.context, "PrePage");
        } else if (lowerText.contains("下一页") || lowerText.contains("后一页") || lowerText.contains("后面一页")) {
            return sendControlAction(this.context, "NextPage");
        } else if (lowerText.contains("开始录音")) {
            return sendControlAction(this.context, "StartRec");
        } else if (lowerText.contains("停止录音")) {
            return sendControlAction(this.context, "StopRec");
        } else if (lowerText.contains("麦克风") && ((lowerText.contains("音量")) || (lowerText.contains("声音")) || (lowerText.contains("声")))) {
            return adjustMicVolume(this.context, lowerText);
        } else if (lowerText.contains("上一首") || lowerText.contains("上一曲") || lowerText.contains("上一个")) {
            return sendControlAction(this.context, "ToPrevious");
        } else if ((lowerText.contains("快进") || lowerText.contains("快退") || lowerText.contains("倒退") || lowerText.contains("后退") || lowerText.contains("前进") || lowerText.contains("向前")) && (lowerText.contains("分") || lowerText.contains("秒") || lowerText.contains("小时"))) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            return true;
        } else {
			// Ordinal song selection: for "第三首", the number string is converted and sent as
			// PlaySongIndex. If no number is found, control falls through to the search below.
			if (lowerText.contains("第") && lowerText.contains("首")) {
				String num = BaseUtils.getChineseNumberString(lowerText);
				if (!TextUtils.isEmpty(num)) {
					int index = BaseUtils.chineseToNumber(num);
					selectSongIndex(context, index);
					return true;
				}
			} else if (lowerText.contains("第") && lowerText.contains("个")) {
				String num = BaseUtils.getChineseNumberString(lowerText);
				if (!TextUtils.isEmpty(num)) {
					int index = BaseUtils.chineseToNumber(num);
					selectSongIndex(context, index);
					return true;
				}
			} else if ((lowerText.contains("播放") && lowerText.length() < 6) || lowerText.contains("继续k歌") || (lowerText.contains("继续唱") && (lowerText.length() < 6))) {
				return sendControlAction(this.context, "Play");
			} else if (lowerText.contains("我的收藏") || lowerText.contains("收藏的歌曲") || lowerText.contains("我的歌单") || lowerText.contains("我的最爱") || lowerText.contains("收藏列表") || lowerText.contains("收藏歌单")) {
				return sendControlAction(this.context, "MyFavorites");
			} else if (lowerText.contains("收藏这首歌") || lowerText.contains("收藏本首歌")) {
				return sendControlAction(this.context, "AddToFavorites");
			}

			// Fallback search. It is reached when none of the keyword groups above apply, or when
			// an ordinal gave no number.
			String songName = KtvTextUtils.extractSongName(lowerText);
			if (TextUtils.isEmpty(songName)) {
				return false;
			}
			name = songName;

			// "<singer>的歌" asks for the songs of that singer
			try {
				// Example: songName "周杰伦的歌". indexOf gives 3, so tmpName, singer and songName all
				// become "周杰伦". Because indexOf finds the first occurrence, the cut is made at the
				// earliest "的歌".
				if (songName.endsWith("的歌")) {
					int last = songName.indexOf("的歌");
					if (last > 0) {
						String tmpName = songName.substring(0, last);
						if (!TextUtils.isEmpty(tmpName)) {
							singer = tmpName;
							songName = tmpName;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// If stripping the ending leaves nothing, the search is abandoned and the method
			// returns false.
			String deleteWorlds = WordsUtils.deleteEndWords(songName, "的歌");
			if (TextUtils.isEmpty(deleteWorlds)) {
				return false;
			}

			if (TextUtils.isEmpty(singer)) {
				singer = findSinger(deleteWorlds);
			}
			// The unsplit extracted text is restored. It is sent as the song name only when no
			// singer was found.
			songName = name;
			if (!TextUtils.isEmpty(singer)) {
				// When a singer is known, the song name is whatever remains after removing
				// "<singer>的" and then "<singer>" through the two WordsUtils calls.
				String lastName = WordsUtils.deleteSpecialWordAndBefore(deleteWorlds, singer + "的");
				lastName = WordsUtils.deleteSpecialWordAndBefore(lastName, singer);
				songName = lastName;
			}

			return sendSearchIntent(context, singer, songName);
		}

		return true;
	}

	@Override
	public void setPackageName(String packageName) {
		this.packageName = packageName;
		if (TextUtils.isEmpty(this.targetPackage)) {
			this.targetPackage = this.packageName;
		}
	}

	@Override
	public void setTargetPackage(String packageName) {
		if (!TextUtils.isEmpty(packageName)) {
			this.targetPackage = packageName;
		}
	}

	@Override
	public boolean handleInput(String text) {
		return parseCommand(this.context, text);
	}

	/**
	 * Same delivery as sendControlAction, but with common=search and singerName/songName extras.
	 * The singer may be an empty string, and the method always returns true.
	 */
	private boolean sendSearchIntent(Context context, String singer, String songName) {
		try {
			MyLog.d(tag, "search singer:" + singer + ", song:" + songName);
			Intent it = new Intent();
			it.setPackage(targetPackage);
			it.setAction("com.sellator.quavador.action.ktv");
			Bundle bundle = new Bundle();
			bundle.putString("common", "search");
			bundle.putString("singerName", singer);
			bundle.putString("songName", songName);
			it.putExtras(bundle);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (Build.VERSION.SDK_INT >= 26) {
				context.startForegroundService(it);
			} else {
				context.startService(it);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	// select song by index
	private boolean selectSongIndex(Context context, int index) {
		// The index goes in as a string under PlaySongIndex, alongside common=control. It carries
		// no action extra.
		try {
			MyLog.d(tag, "select song index:" + index);
			Intent it = new Intent();
			it.setPackage(targetPackage);
			it.setAction("com.sellator.quavador.action.ktv");
			Bundle bundle = new Bundle();
			bundle.putString("common", "control");
			bundle.putString("PlaySongIndex", String.valueOf(index));
			it.putExtras(bundle);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (Build.VERSION.SDK_INT >= 26) {
				context.startForegroundService(it);
			} else {
				context.startService(it);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
}
