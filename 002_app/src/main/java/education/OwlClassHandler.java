/*
 * Maps spoken text to a launch request for a second education app. Text naming the app either
 * opens it or triggers an install notice. Other text is cut down to a grade number and a subject,
 * which go out through a separate manager service. handleText calls handleOwlCommand, which
 * returns at the first matching rule, and launchOwlSubject builds the service intent. stop() opens
 * the app directly and, when that throws, checks the device feature flag and starts an install
 * download.
 */
package education;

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

public class OwlClassHandler extends EducationApp {
    private String tag = "OwlEducation";
    private Context context;
    private String pendingText = null;

    public OwlClassHandler(Context context) {
        this.context = context;
    }

    /**
     * Unlike the other handler's install prompt, this one never starts a download; it only speaks
     * one of two notices.
     */
    private void promptOwlUpdate() {
        if (BaseUtils.checkPackageInstalled(context, "com.edu.owlclass")) {
            SpeechUtils.sendAudioTextToSynthesizerService(context,
                    "亲，该设备已安装猫头鹰课堂，不需要再次下载安装！");
            return;
        }

        SpeechUtils.sendAudioTextToSynthesizerService(context,
                "抱歉,该设备未找到语音版教育软件");
    }

    /**
     * Returns true once a rule has responded to the text and false for empty text, a null context
     * or a failed launch, after which handleText plays the unknown-command audio.
     */
    private boolean handleOwlCommand(Context context, String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        if (null == context) {
            return false;
        }

        // open or update owl class
        if (text.contains("猫头鹰") || text.contains("教育软件")) {
            if (text.contains("下载") || text.contains("安装")) {
                promptOwlUpdate();
            } else {
                stop();
            }

            return true;
        }

        // Strips learning-intent phrases, longer ones before their shorter prefixes; if nothing is
        // left, the app is simply opened.
        text = WordsUtils.deleteSpecialWord(text, "我要学习");
        text = WordsUtils.deleteSpecialWord(text, "我想学习");
        text = WordsUtils.deleteSpecialWord(text, "我要学");
        text = WordsUtils.deleteSpecialWord(text, "我想学");

        if(TextUtils.isEmpty(text)) {
            stop();
            return true;
        }

        // The grade stays 0 when BaseUtils finds no number in the text.
        String value = BaseUtils.getChineseNumberString(text);
        int grade = 0;
        if(!TextUtils.isEmpty(value)) {
            grade = BaseUtils.chineseToNumber(value);
        }
        // Subjects are tested in a fixed order with 语文 as the default, so a text naming both 英语
        // and 数学 picks 英语, and a text naming none picks 语文.
        String subject = "语文";
        if(text.contains("语文")) {
            subject = "语文";
        } else if(text.contains("英语")) {
            subject = "英语";
        } else if(text.contains("数学")) {
            subject = "数学";
        } else if(text.contains("物理")) {
            subject = "物理";
        } else if(text.contains("化学")) {
            subject = "化学";
        } else if(text.contains("生物")) {
            subject = "生物";
        } else if(text.contains("地理")) {
            subject = "地理";
        } else if(text.contains("政治")) {
            subject = "政治";
        } else if(text.contains("历史")) {
            subject = "历史";
        }
        String title = "";

        // Both the app and the manager package must be installed; otherwise a spoken apology is
        // given and the text still counts as handled.
        if (BaseUtils.checkPackageInstalled(context, "com.edu.owlclass") &&
                BaseUtils.checkPackageInstalled(context, "com.sellator.TVManager")) {
            if (launchOwlSubject(context, grade, subject, title)) {
                return true;
            }
        } else {
            SpeechUtils.sendAudioTextToSynthesizerService(this.context,
                    "抱歉,该设备暂不支持猫头鹰课堂语音功能,请联系客服咨询,建议使用格灵课堂.");
            return true;
        }

        return false;
    }

    /**
     * Sends the request to the manager service rather than to the app: the target package,
     * activity class and intent type go in as extras, and subject, title and grade go in the
     * bundle. Returns true only when no exception was thrown.
     */
    private boolean launchOwlSubject(Context context, int grade, String subject, String title) {
        try {
            Intent intent = new Intent();
            intent.setPackage("com.sellator.TVManager");
            intent.setAction("com.sellator.TVManager.IRemoteService");
            Bundle bundle = new Bundle();

            intent.putExtra("packageName", "com.edu.owlclass");
            intent.putExtra("className", "com.edu.owlclass.business.sub.SubDetailActivity");
            intent.putExtra("intentType", 9);
            bundle.putString("SubFocus", subject);
            bundle.putString("SubTitle", title);
            bundle.putInt("SubGrade", grade);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    public void setPendingText(String text) {
        pendingText = text;
    }

    @Override
    public boolean handleText(String text) {
        if (handleOwlCommand(context, text)) {
            return true;
        }

        // Say something unknown
        SpeechUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.unknown");

        return true;
    }

    public void onResult(String text) {

    }

    /**
     * Opens the app from its launcher intent; any exception leads to the feature check and then to
     * a spoken notice with an install download.
     */
    @Override
    public void stop() {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.edu.owlclass");
            context.startActivity(intent);
        } catch (Exception e) {
            // voice education feature
            if (!AuthorizeController.getInstance(context).checkFeatures(33554432L)) {
                SpeechUtils.sendAudioTextToSynthesizerService(context,
                        "抱歉,该设备未添加语音教育功能");
                return;
            }

            String downloadUrl = "https://ad.data.vendor.example/apks/preinstall/com.edu.owlclass/update.xml";
            if (!TextUtils.isEmpty(downloadUrl)) {
                SpeechUtils.sendAudioTextToSynthesizerService(context,
                        "抱歉，该设备未找到语音版猫头鹰课堂，请根据提示更新安装！");

                // open downloadUrl
                SpeechUtils.startAppInstallByUrl(context, downloadUrl);
            } else {
                SpeechUtils.sendAudioTextToSynthesizerService(context,
                        "抱歉,未找到猫头鹰课堂.");
            }
            MyLog.d(tag, "open owlclass fail, no app installed!");
        }
    }

    // The app's package is fixed; category and package name from the controller are not needed.
    @Override
    public void setCategory(String category) {
    }

    @Override
    public void setPackageName(String packageName) {
    }
}
