/*
 * Turns recognized speech text into commands for an external education app. handleText passes each
 * utterance to handleCommand, which tests a fixed keyword order: install questions, app-launch
 * phrases, playback and page controls, unsupported requests and lesson ordinals, then falls back
 * to a course search. Controls, ordinals and searches all go out as service intents with a
 * "common" extra, addressed to targetPackage, which setCategory and setPackageName fill;
 * packageName is used for install checks and launching. Search text is normalized by
 * buildSearchKey into a publisher, stage, subject, grade and term key, using the shared queryMap.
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

import java.util.HashMap;

public class OpenEducationHandler extends EducationApp {
    /**
     * Holds the five search fields keyed publish, stage, class, grade and term; every value is a
     * String, which the casts in buildSearchKey rely on. The map is reused across calls, but
     * buildSearchKey overwrites all five keys first, so no field carries over from an earlier
     * utterance.
     */
    private HashMap queryMap;
    private String TAG = "OpenEducation";
    private Context context = null;
    private String packageName = null;
    /**
     * Package that the service intents are addressed to; a non-empty category wins, otherwise it
     * falls back to packageName.
     */
    private String targetPackage = null;
    public OpenEducationHandler(Context context) {
        this.context = context;
        initQueryMap();
    }

    /**
     * Asks the target app's service to perform a named playback or page action. On Android O and
     * later a background start must use startForegroundService. Any exception is only printed, so
     * the method returns true whether or not the intent was delivered, and handleCommand treats
     * the command as handled.
     */
    private boolean sendControlAction(Context context, String action) {
        try {
            MyLog.d(TAG, "control action:" + action);
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.sellator.quavador.action.education");
            Bundle bundle = new Bundle();
            bundle.putString("common", "control");
            bundle.putString("action", action);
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
        }
        return true;
    }

    /**
     * Uses the same delivery as sendControlAction, but with common set to search and the
     * normalized keyword attached.
     */
    private boolean sendSearchAction(Context context, String keyword) {
        try {
            MyLog.d(TAG, "search class:" + keyword);
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.sellator.quavador.action.education");
            Bundle bundle = new Bundle();
            bundle.putString("common", "search");
            bundle.putString("keyword", keyword);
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
        }
        return true;
    }

    /**
     * Sends the parsed ordinal as a PlayIndex string under the control command; the number is
     * passed on without a range check.
     */
    private boolean sendSelectIndex(Context context, int index) {
        try {
            MyLog.d(TAG, "select class index:" + index);
            Intent intent = new Intent();
            intent.setPackage(targetPackage);
            intent.setAction("com.sellator.quavador.action.education");
            Bundle bundle = new Bundle();
            bundle.putString("common", "control");
            bundle.putString("PlayIndex", String.valueOf(index));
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
        }
        return true;
    }

    /**
     * Returns the first entry of strArray that occurs anywhere in sourceWord, so array order
     * decides overlaps: because "历史与社会" is listed before "历史", the longer subject wins when both
     * match. Empty text, a null or empty array, or no match each give an empty string, never null.
     */
    private String matchKeyword(String[] strArray, String sourceWord) {
        if (TextUtils.isEmpty(sourceWord) ||
                strArray == null || strArray.length <= 0) {
            return "";
        }
        for (int i = 0 ; i < strArray.length ; i++) {
            String target = strArray[i];
            if (sourceWord.contains(target)) {
                MyLog.d(TAG, "got " + target);
                return target;
            }
        }
        return "";
    }

    /**
     * Covers numbered grades one to nine plus the junior (初) and senior (高) short forms;
     * buildSearchKey rewrites the junior short forms to grades seven to nine.
     */
    private static final String[] GRADE_NAMES = {"一年级", "二年级", "三年级", "四年级", "五年级",
            "六年级", "七年级", "八年级", "九年级", "初一", "初二",
            "初三", "高一", "高二", "高三"};
    private static final String[] SUBJECT_NAMES = {"语文","数学","英语","政治","物理","生物","地理",
            "历史与社会","科学","化学","历史"};
    private static final String[] STAGE_NAMES = {"小学","初中","高中"};
    private static final String[] PUBLISHER_NAMES = {"人教版","苏教版","鲁教版","北师大版","沪教版",
            "冀教版","教科版","粤教版","浙教版","语文版","少儿版","上外版","北京版","外研版",
            "科普版","青岛版","西师大版","川教版","牛津上海版","长春版"};
    private static final String[] TERM_NAMES = {"上册","下册"};

    /**
     * Builds a compact search key from free text. After extracting each field it normalizes them:
     * no grade drops the term, stage 初中 with grades one to three becomes seven to nine, stage 高中
     * drops the grade, a grade with no stage infers one, a missing publisher clears the stage,
     * senior grades become 高中 with no grade, and a stage without a subject defaults to 语文. For
     * example, "人教版三年级数学上册" finds grade 三年级, infers stage 小学, and returns "人教版小学数学三年级上册".
     */
    private String buildSearchKey(String sourWord) {
        queryMap.put("grade", matchKeyword(GRADE_NAMES, sourWord));
        queryMap.put("publish", matchKeyword(PUBLISHER_NAMES, sourWord));
        queryMap.put("stage", matchKeyword(STAGE_NAMES, sourWord));
        queryMap.put("class", matchKeyword(SUBJECT_NAMES, sourWord));
        queryMap.put("term", matchKeyword(TERM_NAMES, sourWord));
        //format
        if (TextUtils.isEmpty((String) queryMap.get("grade"))) {
            queryMap.put("term", "");
        }
        if (!TextUtils.isEmpty((String) queryMap.get("stage"))) {
            String defineStage = (String) queryMap.get("stage");
            // Grades one to three said together with the junior stage mean grades seven to nine,
            // so "初中二年级" becomes grade 八年级; a grade already in seven-to-nine form is left
            // unchanged.
            if (defineStage.contains("初中")) {
                if (((String) queryMap.get("grade")).contains("一年级")) {
                    queryMap.put("stage", "初中");
                    queryMap.put("grade", "七年级");
                } else if (((String) queryMap.get("grade")).contains("二年级")) {
                    queryMap.put("stage", "初中");
                    queryMap.put("grade", "八年级");
                } else if (((String) queryMap.get("grade")).contains("三年级")) {
                    queryMap.put("stage", "初中");
                    queryMap.put("grade", "九年级");
                }
            } else if (((String) queryMap.get("stage")).contains("高中")) {
                queryMap.put("grade", "");
            }
        }
        if (!TextUtils.isEmpty((String) queryMap.get("grade"))) {
            // defineGrade is read after the stage rules above, so it already holds any remapped
            // grade.
            String defineGrade = (String) queryMap.get("grade");
            // Infers the stage only when the text named none; the short forms 初一 to 初三 are also
            // rewritten to 七年级 to 九年级 here.
            if (TextUtils.isEmpty((String) queryMap.get("stage"))) {
                if (defineGrade.contains("一年级") || defineGrade.contains("二年级")
                        || defineGrade.contains("三年级") || defineGrade.contains("四年级")
                        || defineGrade.contains("五年级") || defineGrade.contains("六年级")) {
                    queryMap.put("stage", "小学");
                } else if (defineGrade.contains("七年级") ||
                        defineGrade.contains("八年级") ||
                        defineGrade.contains("九年级")) {
                    queryMap.put("stage", "初中");
                } else if (defineGrade.contains("初一")) {
                    queryMap.put("stage", "初中");
                    queryMap.put("grade", "七年级");
                } else if (defineGrade.contains("初二")) {
                    queryMap.put("stage", "初中");
                    queryMap.put("grade", "八年级");
                } else if (defineGrade.contains("初三")) {
                    queryMap.put("stage", "初中");
                    queryMap.put("grade", "九年级");
                }
            }
            // Without a publisher the stage is cleared, even one just inferred, so "初中二年级语文" ends
            // as "语文八年级".
            if (TextUtils.isEmpty((String) queryMap.get("publish"))) {
                queryMap.put("stage", "");
            }
            // Senior grades always end as stage 高中 with an empty grade, even without a publisher,
            // because this runs after the clearing above.
            if (defineGrade.contains("高一") || defineGrade.contains("高二")
                    || defineGrade.contains("高三")) {
                queryMap.put("stage", "高中");
                queryMap.put("grade", "");
            }
        }
        // A stage with no subject defaults to the first subject in SUBJECT_NAMES.
        if (!TextUtils.isEmpty((String) queryMap.get("stage")) &&
                TextUtils.isEmpty((String) queryMap.get("class"))) {
            queryMap.put("class", SUBJECT_NAMES[0]);
        }
        //format

        MyLog.d(TAG, "grade"+(String) queryMap.get("grade") + (String) queryMap.get("term"));
        // Fields join in publisher, stage, subject, grade, term order, and empty ones add nothing.
        String result = (String) queryMap.get("publish") + (String) queryMap.get("stage") +
                (String) queryMap.get("class") + (String) queryMap.get("grade") +
                (String) queryMap.get("term");
        // When no field matched, the stripped text itself is used as the search keyword.
        if (TextUtils.isEmpty(result)) {
            return sourWord;
        } else {
            return result;
        }
    }

    private void initQueryMap() {
        queryMap = new HashMap();
        queryMap.put("publish", "");
        queryMap.put("stage", "");
        queryMap.put("class", "");
        queryMap.put("grade", "");
        queryMap.put("term", "");
    }

    /**
     * Answers a download or install request by voice. An installed package gets the
     * no-download-needed message; otherwise the not-found message is spoken only when the
     * AuthorizeController feature check fails, and nothing is said when it passes.
     */
    private void announceInstalled() {
        boolean isPkgExisted = BaseUtils.checkPackageInstalled(context, packageName);
        if (isPkgExisted) {
            SpeechUtils.sendAudioTextToSynthesizerService(this.context, "亲，该设备已安装教育软件，不需要再次下载安装！");
        } else {
            if (!AuthorizeController.getInstance(context).checkFeatures(33554432L)) {
                SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,该设备未找到语音版教育软件");
            }
        }
    }

    /**
     * Returns true when the text was acted on; false makes handleText play the unknown-command
     * audio. Each branch matches on substrings and the first hit wins, so branch order matters.
     */
    private boolean handleCommand(Context context, String text) {
        if (TextUtils.isEmpty(text) || context == null) {
            return false;
        }
        // Install questions need both an app word (教育软件 or 学习软件) and a download or install word.
        if ((text.contains("教育软件") || (text.contains("学习软件"))) &&
                (text.contains("下载") || text.contains("安装"))) {
            announceInstalled();
            return true;
        } else if (EducationUtils.isEducationCommand(text)) {
            // stop() here starts the app's launch activity rather than halting anything.
            stop();
            return true;
        } else if (text.contains("下一课") || (text.contains("下一节")) || (text.contains("下一集"))
                || (text.contains("下一个"))) {
            return sendControlAction(this.context, "ToNext");
        } else if (text.contains("暂停")) {
            return sendControlAction(this.context, "Pause");
        } else if (text.contains("重唱")) {
            return sendControlAction(this.context, "Replay");
        } else if ((text.contains("全屏")) && text.contains("退出")) {
            return sendControlAction(this.context, "ExitFullscreen");
        } else if ((text.contains("全屏"))) {
            return sendControlAction(this.context, "Fullscreen");
        } else if ((text.contains("返回"))) {
            return sendControlAction(this.context, "Return");
        } else if ((text.contains("上一页"))) {
            return sendControlAction(this.context, "PrePage");
        } else if ((text.contains("下一页"))) {
            return sendControlAction(this.context, "NextPage");
        } else if ((text.contains("开始录音"))) {
            return sendControlAction(this.context, "StartRec");
        } else if ((text.contains("停止录音"))) {
            return sendControlAction(this.context, "StopRec");
        } else if ((text.contains("上一课") || (text.contains("上一节")) || (text.contains("上一集"))
                || (text.contains("上一个")))) {
            SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,当前页面不支持");
            return true;
        } else if (((text.contains("快进") || (text.contains("快退")) || (text.contains("倒退")) || (text.contains("后退")) ||
                (text.contains("前进")) || (text.contains("向前"))) && (text.contains("分") || (text.contains("秒")) ||
                (text.contains("小时"))))) {
            SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,当前页面不支持");
            return true;
        } else if ((text.contains("第")) && (text.contains("个") || (text.contains("课")) || (text.contains("节")) ||
                (text.contains("集") ))) {
            String numberValue = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(numberValue)) {
                int index = BaseUtils.chineseToNumber(numberValue);
                sendSelectIndex(this.context, index);
                return true;
            }
        } else if ((text.contains("播放")) && text.length() < 6) {
            return sendControlAction(this.context, "Play");
        }
        String temp;
        temp = text;
        // Lead-in phrases are stripped, each longer form before its shorter prefix.
        temp = WordsUtils.deleteSpecialWord(temp, "我要学习");
        temp = WordsUtils.deleteSpecialWord(temp, "我想学习");
        temp = WordsUtils.deleteSpecialWord(temp, "我要学");
        temp = WordsUtils.deleteSpecialWord(temp, "我想学");
        // A bare lead-in opens the app.
        if (TextUtils.isEmpty(temp)) {
            stop();
            return true;
        }
        // A search is sent only when packageName is installed; otherwise false leads handleText to
        // play the unknown-command audio.
        boolean isPkgExisted = BaseUtils.checkPackageInstalled(context, packageName);
        if (isPkgExisted) {
            return sendSearchAction(context, buildSearchKey(temp));
        } else {
            return false;
        }
    }

    /**
     * Always returns true, so the caller treats every utterance as consumed even when it was not
     * understood.
     */
    @Override
    public boolean handleText(String text) {
        if (handleCommand(context, text)) {
            return true;
        } else {
            SpeechUtils.sendAudioFileToSynthesizerService(this.context, "asr.audio.play.unknown");
        }
        return true;
    }

    /**
     * A non-empty category redirects the intents to another package; null or empty leaves
     * targetPackage unchanged.
     */
    @Override
    public void setCategory(String category) {
        if (!TextUtils.isEmpty(category)) {
            targetPackage = category;
        }
    }

    /**
     * Fills targetPackage only when no category is set yet, so a non-empty category wins whatever
     * the call order.
     */
    @Override
    public void setPackageName(String name) {
        packageName = name;
        if (TextUtils.isEmpty(targetPackage)) {
            targetPackage = packageName;
        }
    }

    /**
     * getLaunchIntentForPackage returns null for a missing package, so addFlags then throws and
     * the catch only logs.
     */
    @Override
    public void stop() {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch(Exception e) {
            MyLog.d(TAG, "open geling class failed, no app installed!");
        }
    }

    /**
     * Reports not playing unconditionally; this handler does not track the external app's state.
     */
    @Override
    public boolean isPlaying() {
        return false;
    }
}
