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
     * Checks use substring tests, and the first match wins, so their order matters. Text such as
     * "退出全屏" also contains "全屏", so the exit test must stay first. "下一个" is taken as next before
     * the "第…个" index test. Returns false only for empty text, a null context, or a search when
     * the app is not installed.
     */
    private boolean handleCommand(Context context, String json) {
        if (TextUtils.isEmpty(json)) {
            return false;
        }

        if (context == null) {
            return false;
        }


        // Text about the training software itself: download or install wording gives the install
        // prompt, anything else launches the app.
        if (json.contains("培训软件") ) {
            if (json.contains("下载") || json.contains("安装")) {
                showInstallPrompt();
            } else {
                launchApp();
            }
            return true;
        }


        // 执行控制命令 
        if (json.contains("下一课") || json.contains("下一节")
                || json.contains("下一集") || json.contains("下一个")) {
            return sendControlAction(context, "ToNext");
        }

        if (json.contains("暂停")) {
            return sendControlAction(context, "Pause");
        }

        if (json.contains("重唱")) {
            return sendControlAction(context, "Replay");
        }

        if (json.contains("全屏") && json.contains("退出")) {
            return sendControlAction(context, "ExitFullscreen");
        }

        if (json.contains("全屏")) {
            return sendControlAction(context, "Fullscreen");
        }

        if (json.contains("返回")) {
            return sendControlAction(context, "Return");
        }

        if (json.contains("上一页")) {
            return sendControlAction(context, "PrePage");
        }

        if (json.contains("下一页")) {
            return sendControlAction(context, "NextPage");
        }

        if (json.contains("开始录音")) {
            return sendControlAction(context, "StartRec");
        }

        if (json.contains("停止录音")) {
            return sendControlAction(context, "StopRec");
        }

        if (json.contains("上一课") || json.contains("上一节")
                || json.contains("上一集") || json.contains("上一个")) {
            SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            return true;
        }

        if (json.contains("快进") || json.contains("快退") || json.contains("倒退") || json.contains("后退")
                || json.contains("前进") || json.contains("向前")
        ) {
            // Only seeking by an amount of time is refused; other seeking words go on to the later
            // checks and may end up as a search.
            if (json.contains("分") || json.contains("秒") || json.contains("小时")) {
                SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
                return true;
            }
        }

        // For ordinal selection, the numeral is converted and sent as the PlayIndex extra. When no
        // numeral is found, the text goes on to search.
        if (json.contains("第") && (json.contains("个") || json.contains("课")
                || json.contains("节") || json.contains("集"))) {
            String rawIndex = BaseUtils.getChineseNumberString(json);
            if (!TextUtils.isEmpty(rawIndex)) {
                // 执行选择命令
                int index = BaseUtils.chineseToNumber(rawIndex);
                sendSelectAction(context, index);
                return true;
            }
        } else if (json.contains("播放") && json.length() < 6) {
            // 恢复播放
            return sendControlAction(context, "Play");
        }

        // Longer phrases are stripped first: removing "我要学" first would turn "我要学习" into a
        // leftover "习".
        json = WordsUtils.deleteSpecialWord(json, "我要学习");
        json = WordsUtils.deleteSpecialWord(json, "我想学习");

        json = WordsUtils.deleteSpecialWord(json, "我要学");
        json = WordsUtils.deleteSpecialWord(json, "我想学");

        // When the text held only a learning phrase, the app is opened, and an empty search is
        // still sent below if the app is installed.
        if (TextUtils.isEmpty(json)) {
            launchApp();
        }

        // 搜索 如果没安装 就不要搜索了
        if (!BaseUtils.checkPackageInstalled(context, packageName)) {
            return false;
        }

        return sendSearchAction(context, json);
    }

    /**
     * Always returns true, so a failed send still counts as handled. From API 26 the target is
     * started with startForegroundService, so that service must call startForeground.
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
     * The index goes in as a decimal string, for example 3 becomes "3".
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

    /**
     * Always true: unmatched text plays the unknown prompt instead of passing the text on.
     */
    @Override
    public boolean handleText(String json) {
        if (handleCommand(context, json)) {
            return true;
        }

        // 未知错误
        SpeechUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.unknown");
        return true;
    }

    @Override
    public boolean needsLaunch() {
        return false;
    }

    @Override
    public void launchApp() {
        try {
            // A missing app or a missing launch entry ends in the catch and is only logged.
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
