/*
 * Voice text is turned into actions on one video app, identified by packageName, which the
 * constructor sets and setPackageName may replace. handleCommand sends each request to one of
 * three paths. Text that names the app opens it, unless it also contains download or install
 * words, in which case promptInstall runs. Text that VideoUtils accepts for this package also
 * opens the app. Anything else becomes a search deep link aimed at the package. openVideo and
 * launchApp launch the app and, when allowed, speak a failure message.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class IqiyiVideo extends VideoController {
    private Context context;
    private String tag = "IqiyiPad";
    private String packageName = null;
    boolean pendingRetry = false;
    long delayMs = 1000;

    @Override
    public long getDelay() {
        return 1000;
    }

    @Override
    public void setDelay(long j) {
        this.delayMs = j;
    }

    @Override
    public void setActive(boolean pendingRetry) {
        this.pendingRetry = pendingRetry;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public void setPackageName(String packageName) {
        // An empty or null name is ignored, so the package set earlier stays in use.
        if (TextUtils.isEmpty(packageName)) {
            MyLog.d(tag, "setPackageName error, null");
            return;
        }
        this.packageName = packageName;
    }

    @Override
    public void setSource(String url) {
    }

    @Override
    public boolean isActive() {
        return false;
    }

    public IqiyiVideo(Context context) {
        this.context = context;
        // Setting the package here means getPackageName and the launch paths have a value before
        // any setter is called.
        initPackageName();
    }

    private void initPackageName() {
        packageName = "com.qiyi.video.pad";
    }

    private void promptInstall() {
        // When the package is already installed, the user is told by speech and nothing is
        // downloaded.
        if (VideoUtils.isPackageInstalled(this.context, packageName)) {
            WordsUtils.sendAudioTextToSynthesizerService(this.context, "亲，该设备已安装爱奇艺，不需要再次下载安装！");
            return;
        }
        String downloadUrl = null;
        if (!TextUtils.isEmpty(downloadUrl)) {
            WordsUtils.sendAudioFileToSynthesizerService(this.context, "vf_download_update_prompt_cn.mp3");
            if (BaseUtils.getPackageVersionCode(this.context, this.context.getPackageName()) > 14026) {
                BaseUtils.startAppInstallServiceForce(this.context, "", "下载爱奇艺");
            } else {
                BaseUtils.startAppInstallServiceForce(this.context, "");
            }
        }
    }

	private String getInstalledPackage(String url) {
    	// A url equal to packageName is returned as is, without checking that it is installed;
    	// otherwise packageName is returned only if installed, else null (for example,
    	// getInstalledPackage(null) with the app absent gives null).
    	if (!TextUtils.isEmpty(url) && url.equals(packageName)) {
    		return url;
    	}
    	String result = null;
		if (TextUtils.isEmpty(result)) {
			if (VideoUtils.isPackageInstalled(context, packageName)) {
				result = packageName;
			}
		}
		MyLog.d(tag, "got installed:" + result);
		return result;
	}

    private void launchApp(String searchUrl, boolean shouldPrompt) {
		// An empty target falls back to the installed package, so a missing app leaves searchUrl
		// empty and skips the launch.
		if (TextUtils.isEmpty(searchUrl)) {
			searchUrl = getInstalledPackage(null);
		}
        try {
            if (!TextUtils.isEmpty(searchUrl)) {
                // getLaunchIntentForPackage returns null when the package has no launchable
                // activity; addFlags then throws, and the catch sends control to the failure path
                // below.
                Intent launchIntent = this.context.getPackageManager().getLaunchIntentForPackage(searchUrl);
                launchIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.context.startActivity(launchIntent);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With prompting off, a failed launch only logs and prints the stack trace.
        if (!shouldPrompt) {
            return;
        }
        if (!TextUtils.isEmpty("")) {
            WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉，该设备未找到语音版爱奇艺，请根据提示更新安装！");
            if (BaseUtils.getPackageVersionCode(this.context, this.context.getPackageName()) > 14026) {
                BaseUtils.startAppInstallServiceForce(this.context, "", "下载爱奇艺");
            } else {
                BaseUtils.startAppInstallServiceForce(this.context, "");
            }
        } else {
            WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,未找到爱奇艺视频.");
        }
        MyLog.d(this.tag, "open video app fail, no video app installed!");
    }

    @Override
    public boolean handleCommand(String command, String text) {
        MyLog.d(tag, "openVideoSearch--");
        if (TextUtils.isEmpty(text) || this.context == null) {
            return false;
        }

        if ((text.contains("爱奇艺") || text.contains("银河奇异果"))) {
            if (!text.contains("下载") && !text.contains("安装")) {
				openVideo();
			} else {
                promptInstall();
			}
            return true;
        }

        if (VideoUtils.canHandleVideoInPackage(this.context, text, packageName)) {
            openVideo();
            return true;
        }

		// Each call takes the previous result, so the six request phrases are stripped one after
		// another, leaving the title to search for.
		String keyword = WordsUtils.deleteSpecialWord(text, "我要观看");
		keyword = WordsUtils.deleteSpecialWord(keyword, "我想观看");
		keyword = WordsUtils.deleteSpecialWord(keyword, "我要看");
		keyword = WordsUtils.deleteSpecialWord(keyword, "我想看");
		keyword = WordsUtils.deleteSpecialWord(keyword, "我要学");
		keyword = WordsUtils.deleteSpecialWord(keyword, "我想学");

        try {
            Intent pIntent = new Intent(Intent.ACTION_VIEW);//android.intent.action.VIEW
            pIntent.setPackage(packageName);
            pIntent.setData(Uri.parse("iqiyi://mobile/search?keyword=" + keyword));
            pIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.context.startActivity(pIntent);
            return true;
        } catch (Exception intentEx) {
            intentEx.printStackTrace();
            return false;
        }
    }

	@Override
	public void openVideo() {
		MyLog.d(tag, "openVideo");
		// This overload always allows the spoken failure prompt; openVideo(boolean) lets the
		// caller suppress it.
		launchApp(packageName, true);
	}

	@Override
	public void openVideo(boolean prompt) {
		MyLog.d(tag, "openVideo");
		launchApp(packageName, prompt);
	}
}
