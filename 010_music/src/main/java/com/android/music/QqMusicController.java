package com.android.music;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;

import app.karaoke2.MusicUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class QqMusicController extends MusicAppController {
	private String tag = "QQMusic";
	private String packageName = null;
	private Context context;
	
	/**
	 * The context is kept for every later intent, package check and speech call; dispatchCommand
	 * returns false if it is null.
	 */
	public QqMusicController(Context context) {
		this.context = context;
	}
	
	private void sendMusicTvAction(Context context, int action, int m0, int m1) {
		Intent intent = new Intent();
		intent.setClassName("com.tencent.qqmusictv", "com.tencent.qqmusictv.app.activity.DispacherActivityForThird");
		intent.setAction("com.ktcp.music.MusicTV");
		intent.setData(
						Uri.parse("musictv://?action=" + action + "&m0=" + m0 + "&m1=" + m1));
		intent.addFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			MyLog.d(tag, "music action fail, no music app installed!");
		}
	}
    /**
     * When the package is already present the user only hears a spoken notice. Otherwise an audio
     * prompt plays and the forced install service is started with the update descriptor address.
     */
    private void promptInstallQqMusic() {
        if (BaseUtils.checkPackageInstalled(context, "com.tencent.qqmusictv")) {
            String notInstallQqMusicPrompt = "亲，该设备已安装QQ音乐，不需要再次下载安装！";
            WordsUtils.sendAudioTextToSynthesizerService(context, notInstallQqMusicPrompt);
        } else {
            String appUrl = "http://apps.vendor.example/apks/preinstall/com.tencent.qqmusictv/update.xml";
            if (!TextUtils.isEmpty(appUrl)) {
                WordsUtils.sendAudioFileToSynthesizerService(context, "vf_download_update_prompt_cn.mp3");
                BaseUtils.startAppInstallServiceForce(context, appUrl, "下载QQ音乐");
            }
        }
    }

	@Override
	public void nextSong() {
		MyLog.i(tag, "nextSong qq music");
	}

	@Override
	public boolean handleText(String command) {
		// All three handlers share dispatchCommand, so a phrase behaves the same whichever input
		// path delivers it.
		return dispatchCommand(context, command);
	}

	@Override
	public boolean handleKeyword(String keyword) {
		return dispatchCommand(context, keyword);
	}

	@Override
	public void setTargetPackage(String targetPackage) {
	}

	@Override
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	@Override
	public boolean handleQuery(String query) {
		return dispatchCommand(context, query);
	}

	@Override
	public void previousSong() {
		MyLog.i(tag, "preSong qq music");
	}

	@Override
	public void openMusicApp() {
		MyLog.d(tag, "open music");
		try {
			// If the package is absent, getLaunchIntentForPackage returns null and addFlags
			// throws. The catch below therefore also handles the not-installed case, announcing it
			// and starting the install service.
			Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.tencent.qqmusictv");
			intent.addFlags(
							Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		} catch (Exception e) {
            String appUrl = "http://apps.vendor.example/apks/preinstall/com.tencent.qqmusictv/update.xml";
            if (!TextUtils.isEmpty(appUrl)) {
                String notFoundMusicApp = "抱歉，该设备未找到QQ音乐，请根据提示更新安装！";
                WordsUtils.sendAudioTextToSynthesizerService(context, notFoundMusicApp);
                BaseUtils.startAppInstallServiceForce(context, appUrl, "下载QQ音乐");
            } else {
			    WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到QQ音乐.");
            }
			MyLog.d(tag, "open music fail, no music app installed!");
		}
	}

	@Override
	public void setAction(String action) {
	}

    @Override
    public boolean isInstalled(String appUrl) {
        // Checks installation of the fixed TV package through BaseUtils.
        return BaseUtils.checkPackageInstalled(context, "com.tencent.qqmusictv");
    }

	@Override
	public boolean isAvailable() {
		return false;
	}

	/**
	 * Returns true once a branch has acted on the command. Returns false for empty input, a null
	 * context, or a search that could not be launched.
	 */
	private boolean dispatchCommand(Context context, String command) {
		if (TextUtils.isEmpty(command) || context == null) {
			return false;
		}

        // install qq music
		if ((command.contains("QQ音乐") || command.contains("qq音乐") || command.contains("腾讯音乐"))
					&& (command.contains("下载") || command.contains("安装"))) {
			// This test runs before the generic music-request test, so a download or install
			// phrase naming the app is not taken as a request to open it.
			promptInstallQqMusic();
			return true;
		} else if (MusicUtils.isMusicRequest(command)) {
			openMusicApp();
			return true;
		} else if (command.contains("下一首") || command.contains("切歌") || command.contains(
						"不要这首歌") || command.contains("跳过这首歌")
						|| command.contains("不听这首歌") || command.contains("不唱这首歌")
						|| command.contains("下一曲") || command.contains("下一个")) {
			// Next-song phrases map to action 20 with m0 3; previous-song maps to m0 2, pause to
			// m0 1 and play to m0 0.
			sendMusicTvAction(this.context, 20, 3, 0);
			return true;
		} else if ((command.contains("暂停") || command.contains("停止")) && command.length() < 6) {
			sendMusicTvAction(this.context, 20, 1, 0);
			return true;
		} else if (command.contains("上一首") || command.contains("上一曲") || command.contains(
						"上一个")) {
			sendMusicTvAction(this.context, 20, 2, 0);
			return true;
		} else if (command.contains("播放列表")) {
			WordsUtils.requireKeyActionDefault(this.context, KeyEvent.KEYCODE_MENU);
			return true;
		} else if (command.contains("播放") && command.length() < 6) {
			sendMusicTvAction(this.context, 20, 0, 0);
			return true;
		} else if ((command.contains("快进") || command.contains("快退") || command.contains(
						"倒退") || command.contains("后退") || command.contains("前进") || command.contains(
						"向前"))
					&& (command.contains("分") || command.contains("秒") || command.contains("小时"))) {
			// seeking is not supported here
			WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,当前页面不支持");
			return true;
		}
		// Ordinal requests are refused only when a Chinese number can be extracted from the text;
		// otherwise the command continues to the search below.
		if (command.contains("第") && command.contains("首")) {
			String songSequenceNumberString = BaseUtils.getChineseNumberString(command);
			if (!TextUtils.isEmpty(songSequenceNumberString)) {
				WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,当前页面不支持");
				return true;
			}
		} else if (command.contains("第") && command.contains("个")) {
			String songSequenceNumberString = BaseUtils.getChineseNumberString(command);
			if (!TextUtils.isEmpty(songSequenceNumberString)) {
				WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,当前页面不支持");
				return true;
			}
		}
		// anything else is treated as a song search
		if (command.startsWith("搜索") || command.startsWith("查找")) {
			String songName = WordsUtils.deleteStartWords(WordsUtils.deleteStartWords(
							command, "搜索"), "查找");
			String uri = "musictv://?action=8&search_key=" + songName;
			if (!TextUtils.isEmpty(songName)) {
				try {
					Intent intent = new Intent();
					intent.setClassName("com.tencent.qqmusictv", "com.tencent.qqmusictv.app.activity.DispacherActivityForThird");
					intent.setAction("com.ktcp.music.MusicTV");
					intent.setData(Uri.parse(uri));
					intent.addFlags(
									Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);
					return true;
				} catch (ActivityNotFoundException e) {
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			// Unprefixed text is cleaned by MusicUtils.cleanQuery and searched with m1=true
			// appended to the URI.
			String songName = MusicUtils.cleanQuery(command);
			String uri = "musictv://?action=8&search_key=" + songName + "&m1=true";
			if (!TextUtils.isEmpty(songName)) {
				try {
					Intent intent = new Intent();
					intent.setClassName("com.tencent.qqmusictv", "com.tencent.qqmusictv.app.activity.DispacherActivityForThird");
					intent.setAction("com.ktcp.music.MusicTV");
					intent.setData(Uri.parse(uri));
					intent.addFlags(
									Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
					);
					context.startActivity(intent);
					return true;
				} catch (ActivityNotFoundException e) {
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Reached when no branch acted, including when the cleaned song name is empty or the
		// search activity failed to launch.
		return false;
	}


}
