/*
 * Turns recognised voice text into commands for one karaoke app, whose package name is held in
 * packageName and can be changed. openByRawName, openBySingerName and openBySongName all pass the
 * text to handleKaraokeCommand. That method runs ordered keyword checks on the lower-cased text,
 * and the first match wins. A match becomes a service intent that carries a control action, a song
 * index, or a singer and song search. It may instead open the app, go home, speak a tip, or open a
 * category album page through a deep link. Every intent is sent with setPackage(packageName), so
 * the current package name decides which app receives it.
 */
package com.android.ktv;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

/**
 * Voice control for the karaoke app named by packageName. Commands go as service intents with
 * action "com.sellator.quavador.action.ktv"; the "common" extra is "control" or "search".
 */
public class KaraokeProvider extends KtvController {

	/**
	 * Used for every intent, installed-package check and spoken tip; the per-call helpers take
	 * their own context, and handleKaraokeCommand passes this field in.
	 */
	private Context context; 
	/**
	 * Default target; setPackageName replaces it, and after that every intent, launch and
	 * installed check uses the new value.
	 */
	private String packageName = "cn.jmake.karaoke.box";
	private String logTag = "JMakeKaraokTV";
	
	public KaraokeProvider(Context context) {
		this.context = context;
	}

	@Override
	public void open() {
		MyLog.d(logTag, "open karaoke");
		try{
			// Only a thrown exception counts as failure here; the catch then speaks a tip instead
			// of launching anything.
			BaseUtils.openAppPure(context, packageName, null);
		}catch(Exception e){
			String tip = "抱歉,该设备未添加语音K歌功能";
			WordsUtils.sendAudioTextToSynthesizerService(context, tip);
			MyLog.d(logTag, "open music fail, no music app installed!");
		}
	}
	
	@Override
	public String getPackageName() {
		return packageName;
	}

	@Override
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * Returns true whether or not the start call throws; exceptions are only printed, so callers
	 * cannot tell if the app received the action.
	 */
	private boolean sendControlAction(Context context, String action) {
		try {
			MyLog.d(logTag, "control action:" + action);
			Intent intent = new Intent();
			intent.setPackage(packageName);
			intent.setAction("com.sellator.quavador.action.ktv");
			Bundle bundle = new Bundle();
			// The "common" extra is "control" here, and "action" names the command, for example
			// "Pause" or "UpMic".
			bundle.putString("common", "control");
			bundle.putString("action", action);
			intent.putExtras(bundle);
			int flags = 268435456 | 4194304;
			intent.addFlags(flags);
			// From Android O on, startForegroundService is used for the service start; older
			// releases use plain startService.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.startForegroundService(intent);
			} else {
				context.startService(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Sends the singer and song as separate extras; either may be empty when only one of them was
	 * found in the text.
	 */
	private boolean sendSearchRequest(Context context, String singer, String song) {
		try {
			MyLog.d(logTag, "search singer:" + singer + ", song:" + song);
			Intent intent = new Intent();
			intent.setPackage(packageName);
			intent.setAction("com.sellator.quavador.action.ktv");
			Bundle bundle = new Bundle();
			bundle.putString("common", "search");
			bundle.putString("singerName", singer);
			bundle.putString("songName", song);
			intent.putExtras(bundle);
			int flags = 268435456 | 4194304;
			intent.addFlags(flags);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.startForegroundService(intent);
			} else {
				context.startService(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Shares the "control" common value with sendControlAction but sends no "action" extra; the
	 * index goes as a decimal string under "PlaySongIndex".
	 */
	private boolean selectSongIndex(Context context, int index) {
		try {
			MyLog.d(logTag, "select song index:" + index);
			Intent intent = new Intent();
			intent.setPackage(packageName);
			intent.setAction("com.sellator.quavador.action.ktv");
			Bundle bundle = new Bundle();
			bundle.putString("common", "control");
			bundle.putString("PlaySongIndex", String.valueOf(index));
			intent.putExtras(bundle);
			int flags = 268435456 | 4194304;
			intent.addFlags(flags);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.startForegroundService(intent);
			} else {
				context.startService(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Used for download or install requests: it speaks one tip if packageName is installed and a
	 * different tip if it is not, and it never downloads anything.
	 */
	private void announceInstallStatus(){
		if (KtvTextUtils.isPackageInstalled(context, packageName)) {
			String tip = "亲，该设备已安装该K歌软件，不需要再次下载安装！";
			WordsUtils.sendAudioTextToSynthesizerService(context, tip);
		}else {
			String tip = "抱歉,该设备未找到语音版K歌软件";
			WordsUtils.sendAudioTextToSynthesizerService(context, tip);
		}
	}

	/**
	 * The raw-name, singer-name and song-name entry points all behave the same; each hands the
	 * whole text to handleKaraokeCommand.
	 */
	@Override
	public boolean openByRawName(String text){
		return handleKaraokeCommand(context, text);
	}

	// Opens the recommended-songs album page through the karaoke app's deep link
	private boolean openDanceAlbum() {
		// Unlike the service senders, the album openers start an activity and return false when
		// that throws, so the caller can report a miss.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("jmake://category.karaoke.jmake.cn?data={\\\"data\\\":{\\\"groupType\\\":\\\"singleGroup\\\",\\\"ns\\\":\\\"songAlbum\\\",\\\"id\\\":\\\"home\\\",\\\"title\\\":\\\"K歌推荐\\\",\\\"type\\\":\\\"4ef6f963-19d1-4a98-9550-7da48599f109\\\",\\\"pageCode\\\":\\\"0023\\\"},\\\"function\\\":\\\"openPage\\\",\\\"jump_route\\\":{\\\"ns\\\":\\\"songAlbum\\\",\\\"id\\\":\\\"home\\\",\\\"type\\\":\\\"4ef6f963-19d1-4a98-9550-7da48599f109\\\",\\\"pageCode\\\":\\\"0023\\\"},\\\"backJmakeHome\\\":\\\"true\\\",\\\"backJmakeNotice\\\":\\\"true\\\",\\\"version\\\":\\\"0\\\"}"));
			intent.setPackage(packageName);
			intent.addFlags(268435456 | 67108864);
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Same deep-link form as the recommendation page, but with the square-dance title and its own
	 * type id.
	 */
	private boolean openSquareDanceAlbum() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("jmake://category.karaoke.jmake.cn?data={\\\"data\\\":{\\\"groupType\\\":\\\"singleGroup\\\",\\\"ns\\\":\\\"songAlbum\\\",\\\"id\\\":\\\"home\\\",\\\"title\\\":\\\"广场舞\\\",\\\"type\\\":\\\"a9b48575-628d-456d-9d87-28bcbf41fd2a\\\",\\\"pageCode\\\":\\\"0023\\\"},\\\"function\\\":\\\"openPage\\\",\\\"jump_route\\\":{\\\"ns\\\":\\\"songAlbum\\\",\\\"id\\\":\\\"home\\\",\\\"type\\\":\\\"a9b48575-628d-456d-9d87-28bcbf41fd2a\\\",\\\"pageCode\\\":\\\"0023\\\"},\\\"backJmakeHome\\\":\\\"true\\\",\\\"backJmakeNotice\\\":\\\"true\\\",\\\"version\\\":\\\"0\\\"}"));
			intent.setPackage(packageName);
			intent.addFlags(268435456 | 67108864);
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Opens the opera album page; only the title and type id differ from the other album openers.
	 */
	private boolean openOperaAlbum() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("jmake://category.karaoke.jmake.cn?data={\\\"data\\\":{\\\"groupType\\\":\\\"singleGroup\\\",\\\"ns\\\":\\\"songAlbum\\\",\\\"id\\\":\\\"home\\\",\\\"title\\\":\\\"戏曲\\\",\\\"type\\\":\\\"a957ff6c-ae3f-4b74-a261-682d19f427aa\\\",\\\"pageCode\\\":\\\"0023\\\"},\\\"function\\\":\\\"openPage\\\",\\\"jump_route\\\":{\\\"ns\\\":\\\"songAlbum\\\",\\\"id\\\":\\\"home\\\",\\\"type\\\":\\\"a957ff6c-ae3f-4b74-a261-682d19f427aa\\\",\\\"pageCode\\\":\\\"0023\\\"},\\\"backJmakeHome\\\":\\\"true\\\",\\\"backJmakeNotice\\\":\\\"true\\\",\\\"version\\\":\\\"0\\\"}"));
			intent.setPackage(packageName);
			intent.addFlags(268435456 | 67108864);
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Opens the children's album page; only the title and type id differ from the other album
	 * openers.
	 */
	private boolean openChildrenAlbum() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("jmake://category.karaoke.jmake.cn?data={\\\"data\\\":{\\\"groupType\\\":\\\"singleGroup\\\",\\\"ns\\\":\\\"songAlbum\\\",\\\"id\\\":\\\"home\\\",\\\"title\\\":\\\"儿童\\\",\\\"type\\\":\\\"5a40d7b2-d601-482b-b22a-aa72b68dead2\\\",\\\"pageCode\\\":\\\"0023\\\"},\\\"function\\\":\\\"openPage\\\",\\\"jump_route\\\":{\\\"ns\\\":\\\"songAlbum\\\",\\\"id\\\":\\\"home\\\",\\\"type\\\":\\\"5a40d7b2-d601-482b-b22a-aa72b68dead2\\\",\\\"pageCode\\\":\\\"0023\\\"},\\\"backJmakeHome\\\":\\\"true\\\",\\\"backJmakeNotice\\\":\\\"true\\\",\\\"version\\\":\\\"0\\\"}"));
			intent.setPackage(packageName);
			intent.addFlags(268435456 | 67108864);
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Thin wrapper that binds the stored context to KtvTextUtils.findSingerName.
	 */
	private String resolveSingerName(String name) {
		return KtvTextUtils.findSingerName(context, name);
	}

	/**
	 * Needs the whole text to equal one phrase, except for two "open" forms, which are matched
	 * with endsWith. Dance phrases open the square-dance album, opera phrases the opera album,
	 * children phrases the children album and recommendation phrases openDanceAlbum. Any other
	 * text returns false, and the caller then runs a search.
	 */
	private boolean matchCategory(String text) {
		if (!text.equals("跳舞") && !text.equals("广场舞") && !text.endsWith("打开广场舞") && !text.endsWith("打开跳舞")) {
			if (!text.equals("戏曲") && !text.equals("打开戏曲")) {
				if (text.equals("儿童") || text.equals("儿童歌曲") || text.equals("儿歌") || text.equals("少儿歌曲") || text.equals("打开儿童") || text.equals("打开儿歌") || text.equals("打开少儿歌曲") || text.equals("打开儿童歌曲")) {
					return this.openChildrenAlbum();
				}

				if (text.equals("k歌推荐") || text.equals("推荐") || text.equals("打开推荐") || text.equals("打开k歌推荐")) {
					return this.openDanceAlbum();
				}
			} else {
				return this.openOperaAlbum();
			}
		} else {
			return this.openSquareDanceAlbum();
		}

		return false;
	}

	/**
	 * Always declines, so home-page requests are not handled by this provider.
	 */
	@Override
	public boolean openHomePage(String text){
		return false;
	}

	/**
	 * Ignores pkg; the target stays the packageName set through setPackageName.
	 */
	@Override
	public void setTargetPackage(String pkg) {

	}

	@Override
	public boolean openBySingerName(String text) {
		return handleKaraokeCommand(context, text);
	}

	/**
	 * No effect; this provider has no customised mode.
	 */
	@Override
	public void setCustomized(boolean enabled) {

	}

	@Override
	public boolean openBySongName(String text) {
		return handleKaraokeCommand(context, text);
	}

	private boolean handleKaraokeCommand(Context context, String text) {
		// Empty text or a null context returns false before any intent is built.
		if (TextUtils.isEmpty(text) || context == null) {
			return false;
		} else {
			// Lower-casing lets English phrases and the upper-case "K" in "K歌" match the
			// lower-case keywords; Chinese characters are unchanged.
			String lowerText = text.toLowerCase();
			// A brand or singing word together with a download or install word only speaks the
			// install status. For example, "下载k歌" matches here and sends nothing to the app.
			if ((lowerText.contains("金麦客") || lowerText.contains("雷石k歌") || lowerText.contains("唱歌") || lowerText.contains("k歌")) && (lowerText.contains("下载") || lowerText.contains("安装"))) {
				announceInstallStatus();
				return true;
			}

			if (KtvTextUtils.isKtvRequest(lowerText)) {
				open();
				return true;
			}

			// Short home-page texts (a text with "首页" and fewer than 6 characters) and
			// song-request-page phrases fall to the else branch, which just opens the app.
			if ((!lowerText.contains("首页") || lowerText.length() >= 6) && !lowerText.contains("点歌界面") && !lowerText.contains("点歌页面") && !lowerText.contains("点歌台")) {
				// This fails only when the text has both an exit word and an app word, for example
				// "退出k歌". That text skips every command below and goes home at the end. Every
				// other path inside this block returns before reaching goHome.
				if (!lowerText.contains("退出") && !lowerText.contains("结束") && !lowerText.contains("关闭") || !lowerText.contains("应用") && !lowerText.contains("软件") && !lowerText.contains("k歌") && !lowerText.contains("唱歌") && !lowerText.contains("金麦客")) {

					// Chart texts that mention "新歌" are kept out here so they reach the Latest
					// branch further down.
					if ((lowerText.contains("排行榜") || lowerText.contains("歌曲排行")) && !lowerText.contains("新歌")) {
						return sendControlAction(context, "Leaderboard");
					}

					if (lowerText.contains("热门歌曲") || lowerText.contains("热门榜") || lowerText.contains("热门歌") || lowerText.contains("最热歌") || lowerText.contains("常唱歌") || lowerText.contains("常点歌") || lowerText.contains("常唱榜") || lowerText.contains("常点榜") || lowerText.contains("热门点唱") || lowerText.contains("热门点歌") || lowerText.contains("最热榜")) {
						return sendControlAction(context, "Popular");
					}

					// Any new-song phrase sends "Latest" from the else branch; the checks are
					// nested so that this wins over all later commands.
					if (!lowerText.contains("新歌速递") && !lowerText.contains("新歌榜") && !lowerText.contains("最新发布") && !lowerText.contains("最近新歌") && !lowerText.contains("新歌排名") && !lowerText.contains("新歌排行") && !lowerText.contains("新歌飙升") && !lowerText.contains("最新歌")) {
						// Next-song phrases send "ToNext" from the else branch. English is
						// accepted as an exact "skip" or "next" phrase, or as text that starts
						// with "skip" and contains "song".
						if (!lowerText.contains("下一首") && !lowerText.contains("切歌") && !lowerText.contains("不要这首歌") && !lowerText.contains("换一首") && !lowerText.contains("跳过这首歌") && !lowerText.contains("不唱这首歌") && !lowerText.contains("下一曲") && !lowerText.contains("下一个") && !lowerText.equals("skip song") && !lowerText.equals("skip") && !lowerText.equals("next") && !lowerText.equals("next song") && (!lowerText.startsWith("skip") || !lowerText.contains("song"))) {
							// && binds tighter than ||, so "停止唱" needs fewer than 6 characters,
							// while "暂停" and "停止播放" match at any length.
							if (lowerText.contains("暂停") || lowerText.contains("停止播放") || lowerText.contains("停止k歌") || lowerText.contains("停止唱") && lowerText.length() < 6 || lowerText.equals("pause") || lowerText.equals("stop") || lowerText.startsWith("pause") && lowerText.contains("song")) {
								return sendControlAction(context, "Pause");
							}

							if ((lowerText.contains("重唱") || lowerText.contains("重听") || lowerText.contains("重新播放") || lowerText.contains("重新唱") || lowerText.contains("重新来") || lowerText.contains("重来一遍") || lowerText.contains("再唱一") || lowerText.contains("再来一") || lowerText.contains("重来一") || lowerText.contains("再听一")) && !lowerText.contains("我想唱") && !lowerText.contains("我要唱") && lowerText.length() < 8 || lowerText.equals("replay") || lowerText.startsWith("replay") && lowerText.contains("song")) {
								return sendControlAction(context, "Replay");
							}

							// Any original-vocal word jumps to the OriginTrack/Track choice
							// further down, before the backing-track and tone checks.
							if (!lowerText.contains("原唱") && !lowerText.contains("原音") && !lowerText.contains("原声") && !lowerText.contains("original vocals") && !lowerText.contains("original track") && !lowerText.contains("artist vocals")) {
								if (!lowerText.contains("伴唱") && !lowerText.contains("伴奏") && !lowerText.contains("伴音") && !lowerText.contains("backing vocals") && !lowerText.contains("backing track") && !lowerText.contains("switch to instrumental")) {
									if (lowerText.contains("升一个音调")) {
										return sendControlAction(context, "UpTone");
									}

									if (lowerText.contains("降一个音调")) {
										return sendControlAction(context, "DownTone");
									}

									if (lowerText.contains("恢复原调")) {
										return sendControlAction(context, "OriginTone");
									}

									// Screen-shrink, or "全屏" together with an exit word (for
									// example "退出全屏"), sends ExitFullscreen from the else branch.
									if (!lowerText.contains("屏幕缩小") && (!lowerText.contains("全屏") || !lowerText.contains("退出") && !lowerText.contains("结束") && !lowerText.contains("关闭"))) {
										if (lowerText.contains("全屏") || lowerText.contains("屏幕放大")) {
											return sendControlAction(context, "Fullscreen");
										}

										// Short stop, back or exit texts send "Return". "停止录音" is
										// excluded even though it has 4 characters, so that it
										// reaches StopRec below.
										if ((lowerText.contains("停止") || lowerText.contains("返回") || lowerText.contains("结束") || lowerText.contains("退出")) && !lowerText.contains("停止录音") && lowerText.length() < 6 || lowerText.equals("stop") || lowerText.equals("close") || lowerText.equals("exit")) {
											return sendControlAction(context, "Return");
										}

										if (lowerText.contains("上一页") || lowerText.contains("前一页") || lowerText.contains("前面一页")) {
											return sendControlAction(context, "PrePage");
										}

										if (lowerText.contains("下一页") || lowerText.contains("后一页") || lowerText.contains("后面一页")) {
											return sendControlAction(context, "NextPage");
										}

										if (lowerText.contains("开始录音")) {
											return sendControlAction(context, "StartRec");
										}

										if (lowerText.contains("停止录音")) {
											return sendControlAction(context, "StopRec");
										}

										if (lowerText.contains("play back recording") || lowerText.contains("start recording") || lowerText.contains("record my performance")) {
											return sendControlAction(context, "StartRec");
										}

										if (lowerText.contains("stop recording")) {
											return sendControlAction(context, "StopRec");
										}

										// Mic texts go to adjustMicVolume, which reads the
										// direction from the same text.
										if (lowerText.contains("麦克风") && (lowerText.contains("音量") || lowerText.contains("声音") || lowerText.contains("声"))) {
											return adjustMicVolume(context, lowerText);
										}

										// Previous-song phrases are checked after the mic check,
										// so a text with both goes to the mic.
										if (lowerText.contains("上一首") || lowerText.contains("上一曲") || lowerText.contains("上一个")) {
											return sendControlAction(context, "ToPrevious");
										} else if ((lowerText.contains("快进") || lowerText.contains("快退") || lowerText.contains("倒退") || lowerText.contains("后退") || lowerText.contains("前进") || lowerText.contains("向前")) && (lowerText.contains("分") || lowerText.contains("秒") || lowerText.contains("小时"))) {
											// Seeking to a time position is not supported on this page
											WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
											return true;
										} else {
											// Handles "第N首" or "第N个": BaseUtils pulls out the
											// number text and converts it to an int for
											// selectSongIndex. If no number text is found, the
											// play and favourites checks are skipped and the whole
											// text goes to the search step.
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
											} else {
												// "播放" and "继续唱" need fewer than 6 characters;
												// longer texts go on to the search step.
												if ((lowerText.contains("播放") && lowerText.length() < 6) || lowerText.contains("继续k歌") || lowerText.contains("继续唱") && lowerText.length() < 6) {
													return sendControlAction(context, "Play");
												}

												// English play or resume texts must be exact, or
												// start with "play" and contain "song".
												if (lowerText.equals("play") || lowerText.equals("resume") || lowerText.startsWith("play") && lowerText.contains("song")) {
													return sendControlAction(context, "Play");
												}

												// Favourites-list phrases open the list; adding the
												// current song is a separate action.
												if (lowerText.contains("我的收藏") || lowerText.contains("收藏的歌曲") || lowerText.contains("我的歌单") || lowerText.contains("我的最爱") || lowerText.contains("收藏列表") || lowerText.contains("收藏歌单")) {
													return sendControlAction(context, "MyFavorites");
												}

												if (lowerText.contains("收藏这首歌") || lowerText.contains("收藏本首歌")) {
													return sendControlAction(context, "AddToFavorites");
												}
											}

											// Only what stripCommandWords leaves is searched; an
											// empty remainder means the text was only command
											// words, so false is returned.
											String content = KtvTextUtils.stripCommandWords(lowerText);
											if (TextUtils.isEmpty(content)) {
												return false;
											}

											// A category match opens an album page and no search
											// is sent.
											if (matchCategory(content)) {
												return true;
											} else {
												String singer = "";
												String song;

												try {
													// A "…的歌" remainder is treated as a singer request:
													// WordsUtils removes the trailing "的歌" and a leading
													// "唱" or "听", song becomes empty, and content is
													// replaced by the singer.
													if (content.endsWith("的歌")) {
														singer = WordsUtils.deleteEndWords(content, "的歌");
														singer = WordsUtils.deleteStartWords(singer, "唱");
														singer = WordsUtils.deleteStartWords(singer, "听");
														song = "";
														content = singer;
													} else {
														singer = "";
														song = content;
													}
												} catch (Exception exception) {
													exception.printStackTrace();
													song = content;
												}

												// Removes "的歌" again, which matters only on the song
												// path; an empty keyword means there is nothing to
												// search.
												String keyword = WordsUtils.deleteEndWords(content, "的歌");
												if (TextUtils.isEmpty(keyword)) {
													return false;
												} else {
													// When the text did not name a singer by the "的歌"
													// form, findSingerName tries to find one inside the
													// keyword.
													if (TextUtils.isEmpty(singer)) {
														singer = resolveSingerName(keyword);
													}

													// With a known singer, first "singer的" and then the
													// singer name, together with anything before them,
													// are cut from the keyword, so the rest is the song;
													// in the "的歌" case this usually leaves it empty.
													if (!TextUtils.isEmpty(singer)) {
														String finalSongName = WordsUtils.deleteSpecialWordAndBefore(keyword, singer + "的");
														song = WordsUtils.deleteSpecialWordAndBefore(finalSongName, singer);
													}

													return sendSearchRequest(context, singer, song);
												}
											}
										}
									} else {
										return sendControlAction(context, "ExitFullscreen");
									}
								} else {
									// Backing-track branch: the default is "Track". A backing word
									// with "关" and no enable word, for example "关闭伴奏", switches to
									// "OriginTrack". An English phrase with "off" does the same.
									String action = "Track";
									if (lowerText.contains("伴唱") || lowerText.contains("伴奏") || lowerText.contains("伴音")) {
										if (!lowerText.contains("开") && !lowerText.contains("启用") && !lowerText.contains("开启") && lowerText.contains("关")) {
											action = "OriginTrack";
										}
									} else if (lowerText.contains("off")) {
										action = "OriginTrack";
									}

									return sendControlAction(context, action);
								}
							} else {
								// Original-vocal branch: the default is "OriginTrack". An enable
								// word is checked first, so "打开原唱" stays OriginTrack, while "关" or
								// "消" without one, for example "关闭原唱", sends "Track".
								String action = "OriginTrack";
								if (lowerText.contains("原唱") || lowerText.contains("原音") || lowerText.contains("原声")) {
									if (lowerText.contains("开") || lowerText.contains("启用") || lowerText.contains("开启")) {
										action = "OriginTrack";
									} else if (lowerText.contains("关") || lowerText.contains("消")) {
										action = "Track";
									}
								} else if (lowerText.contains("off")) {
									action = "Track";
								}

								return sendControlAction(context, action);
							}
						} else {
							return sendControlAction(context, "ToNext");
						}
					} else {
						return sendControlAction(context, "Latest");
					}
				}

				LaunchUtils.goHome(context);
				return true;
			} else {
				open();
				return true;
			}
		}
	}

	/**
	 * Returns true even when no direction word is found, so the mic request counts as handled
	 * while nothing is sent.
	 */
	private boolean adjustMicVolume(Context context, String lowerText) {
		if (TextUtils.isEmpty(lowerText)) {
			return true;
		} else {
			// Increase words are tested first, so a text with both "加" and "小" sends UpMic.
			return lowerText.contains("大") || lowerText.contains("加") ? sendControlAction(context, "UpMic") : (lowerText.contains("小") || lowerText.contains("减") ? sendControlAction(context, "DownMic") : true);
		}
	}

	/**
	 * Commands go straight to the app's service, so no launch step or delay is requested.
	 */
	@Override
	public boolean needLaunchFirst(){
		return false;
	}

	@Override
	public boolean hasApp(String targetApp) {
		// Depends only on the installed package; the argument is ignored.
		return KtvTextUtils.isPackageInstalled(context, packageName);
	}

	@Override
	public long getLaunchDelay() {
		return 0l;
	}

	/**
	 * Only logs; voice next and previous requests go through handleKaraokeCommand as ToNext and
	 * ToPrevious.
	 */
	@Override
	public void nextSong(){
		MyLog.i(logTag, "nextSong");
	}

	/**
	 * Only logs the call; no previous-song intent is sent from here.
	 */
	@Override
	public void preSong(){
		MyLog.i(logTag, "preSong");
	}
}
