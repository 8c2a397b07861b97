/*
 * Routes spoken story requests to one of three actions: an install flow, a plain app launch, or a
 * keyword search inside the story app. search passes the text to openSearchPage, which checks for
 * install or open phrases first. If the bound package is missing it falls back to launching the
 * app; otherwise it strips listening phrases and starts the app's recognize activity with the
 * keyword. bind changes the package used for the install check and the search, while
 * promptStoryInstall and launchStoryApp use a fixed package name. Problems are reported to the
 * user as speech, not thrown.
 */
package app.story.providers;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sellator.quavador.authorize.AuthorizeController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;
import com.sellator.quavador.utils.WordsUtils;

import app.story.StoryHandler;
import appstore.AppStoreController;

public class StoryLauncher extends StoryHandler {
    private Context context;
    private String logTag = "XimalayaStory";
    private String storyPackage = "com.fmxos.app.smarttv";

    public StoryLauncher(Context context) {
        this.context = context;
    }

    /**
     * If the app is present, only a spoken notice is given. Otherwise a failed feature check
     * speaks a not-found message. A passed check hands a download command to an available store,
     * or plays a prompt file and starts a URL-based install when no store exists.
     */
    private void promptStoryInstall() {
        if (BaseUtils.checkPackageInstalled(this.context, "com.fmxos.app.smarttv")) {
            SpeechUtils.sendAudioTextToSynthesizerService(this.context, "亲,该设备已安装喜马拉雅软件,不需要再次下载安装！");
        } else if (!AuthorizeController.getInstance(this.context).checkFeatures(33554432L)) {
            SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,该设备未找到语音版喜马拉雅软件");
        } else if (!TextUtils.isEmpty("http://ad.data.vendor.example/apks/preinstall/com.fmxos.app.smarttv/update.xml")) {
            if (AppStoreController.getInstance(this.context).hasAvailableStore()) {
                AppStoreController.getInstance(this.context).handleVoiceCommand("下载喜马拉雅");
                return;
            }
            SpeechUtils.sendAudioFileToSynthesizerService(this.context, "vf_download_update_prompt_cn.mp3");
            SpeechUtils.startAppInstallByUrl(this.context, "http://ad.data.vendor.example/apks/preinstall/com.fmxos.app.smarttv/update.xml");
        }
    }

    /**
     * Returns false only for null context or empty text. The install check runs before the open
     * check, so text naming the app together with both a download word and an open word goes to
     * the install flow.
     */
    private boolean openSearchPage(Context ctx, String content) {
        MyLog.d(this.logTag, "openSearchPage");
        if (!TextUtils.isEmpty(content) && ctx != null) {
            if ((content.contains("喜马拉雅") || content.contains("小雅智能")) && (content.contains("下载") || content.contains("安装"))) {
                promptStoryInstall();
                return true;
            } else if ((content.contains("喜马拉雅") || content.contains("小雅智能")) && content.contains("打开")) {
                launchStoryApp();
                return true;
            } else if (!BaseUtils.checkPackageInstalled(this.context, this.storyPackage)) {
                launchStoryApp();
                return true;
            } else {
                return launchRecognize(ctx, this.storyPackage, WordsUtils.deleteSpecialWord(WordsUtils.deleteSpecialWord(content, "我要听"), "我想听"));
            }
        }
        return false;
    }

    /**
     * Picks the entry activity by installed version code. Below 10402 it uses an agreement
     * activity under the package's own ui path, from 20001 up one scheme activity, and between
     * them another. For example, version 15000 takes the third. A throw returns false, so search
     * reports the request as unhandled.
     */
    private boolean launchRecognize(Context context, String packageName, String keyword) {
        try {
            Intent intent = new Intent();
            // The entry activity depends on the installed app version
            if (BaseUtils.getPackageVersionCode(context, packageName) < 10402) {
                intent.setComponent(new ComponentName(packageName, packageName + ".ui.module.agreement.RecognizeAgreementActivity"));
            } else if (BaseUtils.getPackageVersionCode(context, packageName) >= 20001) {
                intent.setComponent(new ComponentName(packageName, "com.fmxos.app.smarttv.ui.activity.SchemeAgreementActivity"));
            } else {
                intent.setComponent(new ComponentName(packageName, "com.fmxos.app.smarttv.xyos.SchemeAgreementActivity"));
            }
            intent.setData(Uri.parse("ximalayaos://com.fmxos.smarttv/recognize?keyword=" + keyword));
            intent.addFlags(335544320);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean search(String packageName, String content) {
        return openSearchPage(this.context, content);
    }

    @Override
    public void bind(String pkg) {
        this.storyPackage = pkg;
    }

    /**
     * getLaunchIntentForPackage returns null when the package has no launcher entry, so addFlags
     * throws and the catch block handles the missing app with spoken prompts or an install.
     */
    public void launchStoryApp() {
        try {
            Intent i = this.context.getPackageManager().getLaunchIntentForPackage("com.fmxos.app.smarttv");
            i.addFlags(335544320);
            this.context.startActivity(i);
        } catch (Exception e) {
            if (!AuthorizeController.getInstance(this.context).checkFeatures(33554432L)) {
                SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,该设备未添加语音故事功能");
            } else if (!TextUtils.isEmpty("http://ad.data.vendor.example/apks/preinstall/com.fmxos.app.smarttv/update.xml")) {
                if (AppStoreController.getInstance(this.context).hasAvailableStore()) {
                    AppStoreController.getInstance(this.context).handleVoiceCommand("下载喜马拉雅");
                } else {
                    SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉，该设备未找到喜马拉雅软件，请根据提示更新安装！");
                    SpeechUtils.startAppInstallByUrl(this.context, "http://ad.data.vendor.example/apks/preinstall/com.fmxos.app.smarttv/update.xml");
                }
            } else {
                SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,未找到喜马拉雅软件.");
            }
            MyLog.d(this.logTag, "open story app fail, no story app installed!");
        }
    }
}
