/*
 * Turns spoken app requests into a keyword search in one app store's search activity and confirms
 * with a speech prompt. handleVoiceCommand sets an operation verb and an app name the same way as
 * the launcher controller above, then passes only the app name to startSearch. A single instance
 * keeps the Context of the first getInstance call, and isInstalled reports whether the store
 * package is present.
 */
package app.voice;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sellator.quavador.R;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;
import com.sellator.quavador.utils.WordsUtils;

public class FunTvController {
    private String tag = "FunTvController";

    private Context context = null;

    /**
     * The single store package; it is used for the search activity's class name and for
     * isInstalled.
     */
    private String packageName = "tv.fun.appstore";

    private static FunTvController instance;

    public static FunTvController getInstance(Context context) {
        if (instance == null) {
            instance = new FunTvController(context);
        }
        return instance;
    }

    private FunTvController(Context context) {
        this.context = context;
    }

    /**
     * The class name is built from the package, giving "tv.fun.appstore.ui.SearchActivity". If the
     * activity cannot be started, the exception reaches handleVoiceCommand's catch and the command
     * returns false.
     */
    private void startSearch(String keyword) {
        Intent intent = new Intent();
        intent.setClassName(packageName, packageName + ".ui.SearchActivity");
        intent.putExtra("keyword", keyword);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public boolean handleVoiceCommand(String question) {
        MyLog.d(tag, "execute:" + question);
        try {
            question = question.toLowerCase();
            boolean isOpen = question.contains("开");
            boolean isUninstall = question.contains("卸载");
            boolean isInstall = question.contains("安装");
            boolean isUpdate = question.contains("下载");
            String opstr;

            // Same precedence as the launcher controller: open, then uninstall, then download,
            // then install.
            if (isOpen) {
                opstr = "打开";
            }
            else if (isUninstall) {
                opstr = "卸载";
            }
            else if (isUpdate) {
                opstr = "下载";
            }
            else if (isInstall) {
                opstr = "安装";
            }
            else {
                opstr = "";
            }

            String appname = "";
            // Aliases map to canonical names; both spellings of one app supply "打开" when no verb
            // was spoken.
            if (question.contains("腾讯视频")) {
                appname = "云视听极光";
            } else if (question.contains("云视听极光")) {
                appname = "云视听极光";
            } else if (question.contains("爱奇艺")) {
                appname = "银河奇异果";
                if (TextUtils.isEmpty(opstr)) {
                    opstr = "打开";
                }
            } else if (question.contains("银河奇异果")) {
                appname = "银河奇异果";
                if (TextUtils.isEmpty(opstr)) {
                    opstr = "打开";
                }
            } else if (question.contains("酷喵") || question.contains("优酷") || question.contains("cibn") || question.contains("CIBN")) {
                appname = "CIBN酷喵";
            } else if (question.contains("芒果tv") || question.contains("芒果视频") || question.contains("芒果影视")) {
                appname = "芒果TV";
            } else if (question.contains("当贝音乐")) {
                appname = "酷狗音乐";
            } else if (question.contains("酷狗音乐")) {
                appname = "酷狗音乐";
            }
            if (TextUtils.isEmpty(appname)) {
                appname = "";
                // Such questions are left for other handlers unless they ask to uninstall.
                if ((!question.contains("卸载")) && (question.endsWith("直播") || question.contains("电视商城")
                        || question.contains("电视家") || question.contains("智能家居") || question.contains("在线课堂"))) {
                    return false;
                }
                else {
                    // the remaining words after the operation keywords are taken as the app name
                    appname = WordsUtils.deleteSpecialWordAndBefore(question, "下载");
                    appname = WordsUtils.deleteSpecialWordAndBefore(appname, "安装");
                    appname = WordsUtils.deleteSpecialWordAndBefore(appname, "搜索");
                    // Unlike the launcher controller's chain, "打开" is also removed here before the
                    // name is used as a search keyword.
                    appname = WordsUtils.deleteSpecialWordAndBefore(appname, "打开");
                    appname = WordsUtils.deleteSpecialWord(appname, "软件");
                    appname = WordsUtils.deleteSpecialWord(appname, "卸载");
                }
            }
            if (TextUtils.isEmpty(appname) || TextUtils.isEmpty(opstr)) {
                return false;
            }
            else {
                // Voice-assistant requests to open return false; other verbs search for the fixed
                // name instead.
                if(question.contains("语音助手")) {
                    appname = "示例语音";
                    if(opstr.equals("打开")) {
                        return false;
                    }
                }
                // The verb only decides whether a search happens; it is not passed to the store.
                startSearch(appname);
                String tip = context.getString(R.string.app_invoked);
                SpeechUtils.sendAudioFileToSynthesizerService(context, tip);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Checks only the store package that startSearch targets.
     */
    public boolean isInstalled() {
        return BaseUtils.checkPackageInstalled(context, packageName);
    }
}
