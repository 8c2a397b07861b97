/*
 * Handles recognized speech for one training app, whose package is set after construction through
 * setPackageName. handleText passes the text to handleCommand, which checks keyword groups in a
 * fixed order and maps the first hit to a control, select or search request. Install questions and
 * unsupported commands get a spoken reply instead. Each request reaches the target package as a
 * service start, foreground on API 26 and later, and handleText reports every text as handled.
 */
package app.training;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.authorize.AuthorizeController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;
import com.sellator.quavador.utils.WordsUtils;

/**
 * Turns recognized text into service intents with action "com.sellator.quavador.action.training"
 * sent to the training app. The "common" extra says control or search.
 */
public class AppTrainingHandler extends TrainingHandler {
    private Context context;

    // 包名
    private String packageName = null;

    // 调试的tag
    private String logTag = "OpenTraining";


    public AppTrainingHandler(Context context) {
        this.context = context;
        init();
    }

    private void init() {

    }


    /**
     * Speaks that the app is already installed, or that the device lacks the feature bit this
     * authorization check tests.
     */
    private void showInstallPrompt() {
        if (BaseUtils.checkPackageInstalled(context, packageName)) {
            // 已安装
            SpeechUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装培训软件，不需要再次下载安装！");
            return;
        }

        if (!AuthorizeController.getInstance(context).checkFeatures(0x2000000L)) {
            SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未找到语音版教育软件");
            return;
        }

    }

    /**
     * Returns false for empty text, a null context, or text that reaches the search step while the
     * app is not installed. Every other path returns true, because the send helpers always do.
     */
    private boolean handleCommand(Context context, String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        if (context == null) {
            return false;
        }


        // Text that names the training software plus a download or install word only speaks the
        // install prompt, e.g. '安装培训软件'. Any other mention, such as '打开培训软件', launches the app.
        if (text.contains("培训软件") ) {
            if (text.contains("下载") || text.contains("安装")) {
                showInstallPrompt();
            } else {
                launchApp();
            }
            return true;
        }


        // 执行控制命令 
        if (text.contains("下一课") || text.contains("下一节")
                || text.contains("下一集") || text.contains("下一个")) {
            return sendControlAction(context, "ToNext");
        }

        if (text.contains("暂停")) {
            return sendControlAction(context, "Pause");
        }

        if (text.contains("重唱")) {
            return sendControlAction(context, "Replay");
        }

        // Must precede the plain full-screen check. '退出全屏' also contains '全屏' and would otherwise
        // switch full screen on.
        if (text.contains("全屏") && text.contains("退出")) {
            return sendControlAction(context, "ExitFullscreen");
        }

        if (text.contains("全屏")) {
            return sendControlAction(context, "Fullscreen");
        }

        if (text.contains("返回")) {
            return sendControlAction(context, "Return");
        }

        if (text.contains("上一页")) {
            return sendControlAction(context, "PrePage");
        }

        if (text.contains("下一页")) {
            return sendControlAction(context, "NextPage");
        }

        if (text.contains("开始录音")) {
            return sendControlAction(context, "StartRec");
        }

        if (text.contains("停止录音")) {
            return sendControlAction(context, "StopRec");
        }

        if (text.contains("上一课") || text.contains("上一节")
                || text.contains("上一集") || text.contains("上一个")) {
            SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            return true;
        }

        // Seeking by a time amount, such as '快进三十秒', is refused. The same words without a unit
        // fall through and can end up as a search keyword.
        if (text.contains("快进") || text.contains("快退") || text.contains("倒退") || text.contains("后退")
                || text.contains("前进") || text.contains("向前")
        ) {
            if (text.contains("分") || text.contains("秒") || text.contains("小时")) {
                SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
                return true;
            }
        }

        // Ordinal requests like '第三集' send the spoken index. Because of the else-if, '播放第三集'
        // selects an episode and never reaches Play. When no number is found, the text goes on
        // toward search.
        if (text.contains("第") && (text.contains("个") || text.contains("课")
                || text.contains("节") || text.contains("集"))) {
            String rawIndex = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(rawIndex)) {
                // 执行选择命令
                int index = BaseUtils.chineseToNumber(rawIndex);
                sendSelectAction(context, index);
                return true;
            }
        } else if (text.contains("播放") && text.length() < 6) {
            // 恢复播放
            return sendControlAction(context, "Play");
        }

        // The four-character phrases are removed before their three-character prefixes, so a
        // prefix never strips only part of a longer phrase.
        text = WordsUtils.deleteSpecialWord(text, "我要学习");
        text = WordsUtils.deleteSpecialWord(text, "我想学习");

        text = WordsUtils.deleteSpecialWord(text, "我要学");
        text = WordsUtils.deleteSpecialWord(text, "我想学");

        if (TextUtils.isEmpty(text)) {
            launchApp();
        }

        // 搜索 如果没安装 就不要搜索了
        if (!BaseUtils.checkPackageInstalled(context, packageName)) {
            return false;
        }

        return sendSearchAction(context, text);
    }

    /**
     * Puts the command name in the action extra. Returns true even when starting the service
     * throws, so callers treat the command as handled.
     */
    private boolean sendControlAction(Context context, String action) {
        try {
            MyLog.d(logTag, "control action:" + action);
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction("com.sellator.quavador.action.training");

            Bundle bundle = new Bundle();
            bundle.putString("common", "control");
            bundle.putString("action", action);

            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // From API 26 the service is started as a foreground service, which must then call
            // startForeground promptly.
            if (Build.VERSION.SDK_INT >= 26) { 
				context.startForegroundService(intent);			
			}else{
				context.startService(intent);
			}
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    private boolean sendSearchAction(Context context, String text) {
        try {
            MyLog.d(logTag, "search class:" + text);
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction("com.sellator.quavador.action.training");

            Bundle bundle = new Bundle();
            bundle.putString("common", "search");
            bundle.putString("keyword", text);

            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			if (Build.VERSION.SDK_INT >= 26) { 
				context.startForegroundService(intent);			
			}else{
				context.startService(intent);
			}
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Carries the index as a decimal string under PlayIndex and sets no action extra.
     */
    private boolean sendSelectAction(Context context, int index) {
        try {
            MyLog.d(logTag, "select class index:" + index);
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction("com.sellator.quavador.action.training");

            Bundle bundle = new Bundle();
            bundle.putString("common", "control");
            bundle.putString("PlayIndex", String.valueOf(index));

            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (android.os.Build.VERSION.SDK_INT >= 26) { 
				context.startForegroundService(intent);			
			}else{
				context.startService(intent);
			}
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean handleText(String text) {
        if (handleCommand(context, text)) {
            return true;
        }

        // 未知错误
        SpeechUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.unknown");
        return true;
    }

    /**
     * False means TrainingController does not launch the app before passing text here.
     */
    @Override
    public boolean needsLaunch() {
        return false;
    }

    @Override
    public void launchApp() {
        try {
            // For a package that is not installed this lookup yields null and the start fails. The
            // exception is caught and only logged.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            context.startActivity(intent);
        } catch (Exception ex) {
            MyLog.d(logTag, "open geling class failed, no app installed!");
        }
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
