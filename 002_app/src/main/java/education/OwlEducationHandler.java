/*
 * Handles speech text for one education app whose package is hard-coded. handleText passes each
 * utterance to handleSearch, which answers install questions, launches the app, or turns the text
 * into a grade number and a subject. That request is relayed as a service intent to a separate
 * manager package, carrying the app's package and detail activity class name, and both packages
 * must be installed. Text that is not handled plays the unknown-command audio.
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

public class OwlEducationHandler extends EducationApp {
    private String TAG = "OwlEducation";
    private Context context = null;
    private String packageName = null;
    public OwlEducationHandler(Context context) {
        this.context = context;
    }

    /**
     * Left empty: every intent here targets fixed packages.
     */
    @Override
    public void setCategory(String category) {

    }
    @Override
    public void setPackageName(String name) {
        packageName = name;
    }


    /**
     * Checks the fixed package rather than packageName, and speaks the not-found message without
     * any feature check.
     */
    private void announceInstallStatus() {
        boolean isPkgExisted = BaseUtils.checkPackageInstalled(context, "com.edu.owlclass");
        if (isPkgExisted) {
            SpeechUtils.sendAudioTextToSynthesizerService(this.context, "亲，该设备已安装猫头鹰课堂，不需要再次下载安装！");
        } else {
            SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,该设备未找到语音版教育软件");
        }
    }

    private boolean handleSearch(Context context, String text) {
        if (TextUtils.isEmpty(text) || context == null) {
            return false;
        }
        // Naming the app or 教育软件 is either an install question, answered by voice, or a request to
        // open the app through stop(), which launches it.
        if ((text.contains("猫头鹰")) || (text.contains("教育软件"))) {
            if (text.contains("下载") || text.contains("安装")) {
                announceInstallStatus();
            } else {
                stop();
            }
            return true;
        }
        String temp = text;
        temp = WordsUtils.deleteSpecialWord(temp, "我要学习");
        temp = WordsUtils.deleteSpecialWord(temp, "我想学习");
        temp = WordsUtils.deleteSpecialWord(temp, "我要学");
        temp = WordsUtils.deleteSpecialWord(temp, "我想学");
        if (TextUtils.isEmpty(temp)) {
            stop();
            return true;
        }
        // level stays 0 unless BaseUtils finds a number string in the stripped text.
        int level = 0;

        String grade = BaseUtils.getChineseNumberString(temp);
        if (!TextUtils.isEmpty(grade)) {
            level = BaseUtils.chineseToNumber(grade);
        }

        // Subject defaults to 语文; otherwise the first subject found in this order wins, so text
        // naming two subjects uses the earlier one.
        String subject = "语文";
        if (temp.contains("语文")) {
            subject = "语文";
        } else if (temp.contains("英语")) {
            subject = "英语";
        } else if (temp.contains("数学")) {
            subject = "数学";
        } else if (temp.contains("物理")) {
            subject = "物理";
        } else if (temp.contains("化学")) {
            subject = "化学";
        } else if (temp.contains("生物")) {
            subject = "生物";
        } else if (temp.contains("地理")) {
            subject = "地理";
        } else if (temp.contains("政治")) {
            subject = "政治";
        } else if (temp.contains("历史")) {
            subject = "历史";
        }
        boolean isPkgExisted = BaseUtils.checkPackageInstalled(context, "com.edu.owlclass");
        boolean isTVManagerInstalled = BaseUtils.checkPackageInstalled(context, "com.sellator.TVManager");
        // Both the app and the manager package must be installed; otherwise a spoken apology is
        // given and the text still counts as handled.
        if (isPkgExisted && isTVManagerInstalled) {
            return launchSubDetail(context, level, subject, "");
        } else {
            SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,该设备暂不支持猫头鹰课堂语音功能,请联系客服咨询,建议使用格灵课堂.");
        }
        return true;
    }

    /**
     * Relays the launch through the manager package's service: the extras name the target package,
     * its detail activity and intentType 9, and the bundle holds subject, category and grade. Any
     * exception returns false, which makes handleText play the unknown-command audio.
     */
    private boolean launchSubDetail(Context context, int level, String subject, String category) {
        try {
            Intent intent = new Intent();
            intent.setPackage("com.sellator.TVManager");
            intent.setAction("com.sellator.TVManager.IRemoteService");
            Bundle bundle = new Bundle();
            String className = "com.edu.owlclass.business.sub.SubDetailActivity";
            intent.putExtra("packageName", "com.edu.owlclass");
            intent.putExtra("className", className);
            intent.putExtra("intentType", 9);
            bundle.putString("SubFocus", subject);  //course name
            bundle.putString("SubTitle", category);//where select
            bundle.putInt("SubGrade", level);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public boolean handleText(String text) {
        if (handleSearch(this.context, text)) {
            return true;
        } else {
            SpeechUtils.sendAudioFileToSynthesizerService(this.context, "asr.audio.play.unknown");
        }
        return true;
    }

    /**
     * Launches the app. A missing package gives a null intent, so startActivity throws, and the
     * catch speaks a notice when the feature check fails or otherwise only logs.
     */
    @Override
    public void stop() {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.edu.owlclass");
            context.startActivity(intent);
        } catch(Exception e) {
            if (!AuthorizeController.getInstance(context).checkFeatures(33554432L)) {
                SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,该设备未添加语音教育功能");
            } else {
                MyLog.d(TAG, "open owlclass fail, no app installed!");
            }
        }
    }


    @Override
    public boolean isPlaying() {
        return false;
    }

}
