/*
 * Turns recognized speech text into commands for an external education app. handleText passes the
 * text to handleVoiceCommand, which either speaks a prompt, sends a playback control action or a
 * chosen index, or builds a textbook search keyword and sends that. Every command leaves as a
 * service intent aimed at one fixed package and action, with a "common" extra marking it as
 * control or search. buildSearchQuery keeps its working fields in the shared infoMap and
 * overwrites all five on each call. stop() launches the app itself and falls back to spoken errors
 * and an install prompt when launching fails.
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

/**
 * Handler whose handleText never reports failure: speech it cannot act on is answered with an
 * "unknown" audio prompt.
 */
public class GelingClassHandler extends EducationApp {

    /**
     * Matched in array order, so the first listed entry found anywhere in the text wins, not the
     * earliest one in the text. Numbered grades one to nine come first, then the junior and senior
     * year names. buildSearchQuery later rewrites junior-year names to seventh to ninth grade and
     * drops senior-year grades.
     */
    private static final String[] GRADE_NAMES = {
            "一年级", "二年级", "三年级", "四年级", "五年级", "六年级", "七年级", "八年级", "九年级",
            "初一", "初二", "初三", "高一", "高二", "高三"
    };
    private static final String[] PUBLISHER_NAMES = {
            "人教版","苏教版","鲁教版","北师大版","沪教版","冀教版","教科版","粤教版","浙教版","语文版","少儿版",
            "上外版","北京版","外研版","科普版","青岛版","西师大版","川教版","牛津上海版","长春版",};
    private static final String[] STAGE_NAMES = {
            "小学", "初中", "高中"
    };
    /**
     * 历史与社会 is listed before 历史, so text naming the combined subject matches the longer name
     * first. The first entry is also the default subject when a stage is known but no subject was
     * heard.
     */
    private static final String[] SUBJECT_NAMES = {
            "语文", "数学", "英语", "政治", "物理", "生物", "地理", "历史与社会", "科学", "化学", "历史"
    };
    private static final String[] TERM_NAMES = {
            "上册", "下册"
    };
    private String logTag = "GelingEducation";
    private Context context;
    /**
     * Raw map from the keys publish, stage, class, grade and term to strings. initInfoMap seeds
     * every key with an empty string, so the String casts in buildSearchQuery never meet a missing
     * key.
     */
    private HashMap infoMap;
    private String lastText = null;

    public GelingClassHandler(Context context) {
        this.context = context;
        initInfoMap();
    }

    /**
     * Sends a named control action as a service intent. Exceptions are printed and swallowed, so
     * it always returns true and callers cannot tell whether delivery worked.
     */
    private boolean sendControlAction(Context context, String action) {
        try {
            MyLog.d(logTag, "control action:" + action);
            Intent intent = new Intent();
            intent.setPackage("com.wyt.iexuetang.tv.sharp");
            intent.setAction("com.sellator.quavador.action.education");
            Bundle bundle = new Bundle();
            bundle.putString("common", "control");
            bundle.putString("action", action);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // On Android 8.0 and later, background services must be started with
            // startForegroundService.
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
     * Same delivery as sendControlAction, but tagged as a search and carrying the keyword extra;
     * it also always returns true.
     */
    private boolean sendSearchKeyword(Context context, String keyword) {
        try {
            MyLog.d(logTag, "search class:" + keyword);
            Intent intent = new Intent();
            intent.setPackage("com.wyt.iexuetang.tv.sharp");
            intent.setAction("com.sellator.quavador.action.education");
            Bundle bundle = new Bundle();
            bundle.putString("common", "search");
            bundle.putString("keyword", keyword);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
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
     * Reuses the control tag but sends the index as a string under PlayIndex instead of an action
     * extra. The index is passed on as parsed, with no range check.
     */
    private boolean sendSelectIndex(Context context, int index) {
        try {
            MyLog.d(logTag, "select class index:" + index);
            Intent intent = new Intent();
            intent.setPackage("com.wyt.iexuetang.tv.sharp");
            intent.setAction("com.sellator.quavador.action.education");
            Bundle bundle = new Bundle();
            bundle.putString("common", "control");
            bundle.putString("PlayIndex", String.valueOf(index));
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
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
     * Returns the first array entry contained in the text. For empty text, a null or empty array,
     * or no match, it returns an empty string and never null, which the concatenation in
     * buildSearchQuery relies on.
     */
    private String matchFirstKeyword(String[] keywords, String text) {
        if (!TextUtils.isEmpty(text) && keywords != null && keywords.length > 0) {
            for (int i = 0; i < keywords.length; i++) {
                String keyword = keywords[i];
                if (text.contains(keyword)) {
                    MyLog.d(logTag, "got " + keyword);
                    return keyword;
                }
            }
        }
        return "";
    }

    // Builds a search keyword from publisher, stage, subject, grade and term found in the text
    private String buildSearchQuery(String text) {
        // All five fields are overwritten here, so nothing carries over from an earlier search.
        infoMap.put("grade", matchFirstKeyword(GRADE_NAMES, text));
        infoMap.put("publish", matchFirstKeyword(PUBLISHER_NAMES, text));
        infoMap.put("stage", matchFirstKeyword(STAGE_NAMES, text));
        infoMap.put("class", matchFirstKeyword(SUBJECT_NAMES, text));
        infoMap.put("term", matchFirstKeyword(TERM_NAMES, text));
        // A term heard without a grade is dropped.
        if (TextUtils.isEmpty((String) this.infoMap.get("grade"))) {
            infoMap.put("term", "");
        }
        if (!TextUtils.isEmpty((String) this.infoMap.get("stage"))) {
            String stage = (String) this.infoMap.get("stage");
            // With junior middle school named, first to third grade are read from the whole text
            // and mapped to seventh to ninth grade, so 初中一年级 gives grade 七年级.
            if (stage.contains("初中")) {
                if (text.contains("一年级")) {
                    infoMap.put("stage", "初中");
                    infoMap.put("grade", "七年级");
                } else if (text.contains("二年级")) {
                    infoMap.put("stage", "初中");
                    infoMap.put("grade", "八年级");
                } else if (text.contains("三年级")) {
                    infoMap.put("stage", "初中");
                    infoMap.put("grade", "九年级");
                }
            } else if (((String) this.infoMap.get("stage")).contains("高中")) {
                // Senior high keeps only the stage, and any matched grade is cleared.
                infoMap.put("grade", "");
            }

        }
        if (!TextUtils.isEmpty((String) this.infoMap.get("grade"))) {
            String grade = (String) this.infoMap.get("grade");
            // Infers the stage when none was spoken: grades one to six give primary, seven to nine
            // give junior, and 初一 to 初三 are also renamed to seventh to ninth grade. The local
            // grade variable still holds the originally matched name.
            if (TextUtils.isEmpty((String) this.infoMap.get("stage"))) {
                if (grade.contains("一年级") || grade.contains("二年级") || grade.contains("三年级") || grade.contains("四年级") || grade.contains("五年级") || grade.contains("六年级")) {
                    infoMap.put("stage", "小学");
                } else if (grade.contains("七年级") || grade.contains("八年级") || grade.contains("九年级")) {
                    infoMap.put("stage", "初中");
                } else if (grade.contains("初一")) {
                    infoMap.put("stage", "初中");
                    infoMap.put("grade", "七年级");
                } else if (grade.contains("初二")) {
                    infoMap.put("stage", "初中");
                    infoMap.put("grade", "八年级");
                } else if (grade.contains("初三")) {
                    infoMap.put("stage", "初中");
                    infoMap.put("grade", "九年级");
                }
            }
            // Without a publisher the stage is cleared, even one given or just inferred. For
            // example, 初中一年级英语 ends up as the query 英语七年级.
            if (TextUtils.isEmpty((String) this.infoMap.get("publish"))) {
                infoMap.put("stage", "");
            }
            // Senior-year grades always end as stage 高中 with no grade, overriding the clearing
            // above, so 高二物理 becomes 高中物理.
            if (grade.contains("高一") || grade.contains("高二") || grade.contains("高三")) {
                infoMap.put("stage", "高中");
                infoMap.put("grade", "");
            }

        }
        if (!TextUtils.isEmpty((String) this.infoMap.get("stage")) && TextUtils.isEmpty((String) this.infoMap.get("class"))) {
            infoMap.put("class", SUBJECT_NAMES[0]);
        }
        MyLog.d(logTag, "grade" + (String) this.infoMap.get("grade") + (String) this.infoMap.get("term"));
        // Fields are joined in a fixed order: publisher, stage, subject, grade, term. For example,
        // 人教版三年级数学上册 matches grade 三年级, infers stage 小学 and gives 人教版小学数学三年级上册. If nothing matched
        // at all, the raw text is searched instead.
        String query = (String) this.infoMap.get("publish") + (String) this.infoMap.get("stage") + (String) this.infoMap.get("class") + (String) this.infoMap.get("grade") + (String) this.infoMap.get("term");
        if (TextUtils.isEmpty(query)) {
            query = text;
        }
        return query;
    }

    private void initInfoMap() {
        infoMap = new HashMap();
        this.infoMap.put("publish", "");
        this.infoMap.put("stage", "");
        this.infoMap.put("class", "");
        this.infoMap.put("grade", "");
        this.infoMap.put("term", "");
    }

    /**
     * Only speaks whether the target app is installed; nothing is downloaded here.
     */
    private void promptInstallStatus() {
        if (BaseUtils.checkPackageInstalled(context, "com.wyt.iexuetang.tv.sharp")) {
            SpeechUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装格灵课堂，不需要再次下载安装！");
        } else {
            SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未找到语音版教育软件");
        }
    }

    /**
     * Checks run in order and the first match wins. It returns false only for empty text, a null
     * context, or a search when the target app is missing; every other path returns true.
     */
    private boolean handleVoiceCommand(Context context, String text) {
        if (!TextUtils.isEmpty(text) && context != null) {
            // Naming the app opens it through stop(), unless a download or install is asked for.
            if (text.contains("格灵") || text.contains("教育软件")) {
                if (text.contains("下载") || text.contains("安装")) {
                    promptInstallStatus();
                } else {
                    stop();
                }
                return true;
            }
            if (text.contains("下一课") || text.contains("下一节") || text.contains("下一集") || text.contains("下一个")) {
                return sendControlAction(this.context, "ToNext");
            } else if (text.contains("暂停")) {
                return sendControlAction(this.context, "Pause");
            } else if (text.contains("重唱")) {
                return sendControlAction(this.context, "Replay");
            } else if (text.contains("全屏") && text.contains("退出")) {
                return sendControlAction(this.context, "ExitFullscreen");
            } else if (text.contains("全屏")) {
                return sendControlAction(this.context, "Fullscreen");
            } else if (text.contains("返回")) {
                return sendControlAction(this.context, "Return");
            } else if (text.contains("上一页")) {
                return sendControlAction(this.context, "PrePage");
            } else if (text.contains("下一页")) {
                return sendControlAction(this.context, "NextPage");
            } else if (text.contains("开始录音")) {
                return sendControlAction(this.context, "StartRec");
            } else if (text.contains("停止录音")) {
                return sendControlAction(this.context, "StopRec");
            } else if (text.contains("上一课") || text.contains("上一节") || text.contains("上一集") || text.contains("上一个")) {
                SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,当前页面不支持");
                return true;
            } else if ((text.contains("快进") || text.contains("快退") || text.contains("倒退") || text.contains("后退") || text.contains("前进") || text.contains("向前")) && (text.contains("分") || text.contains("秒") || text.contains("小时"))) {
                SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,当前页面不支持");
                return true;
            } else if (text.contains("第") && (text.contains("个") || text.contains("课") || text.contains("节") || text.contains("集"))) {
                String str = BaseUtils.getChineseNumberString(text);
                if (!TextUtils.isEmpty(str)) {
                    int index = BaseUtils.chineseToNumber(str);
                    sendSelectIndex(this.context, index);
                    return true;
                }
            } else if (text.contains("播放") && text.length() < 6) {
                return sendControlAction(this.context, "Play");
            }
            String query = WordsUtils.deleteSpecialWord(text, "我要学习");
            query = WordsUtils.deleteSpecialWord(query, "我想学习");
            query = WordsUtils.deleteSpecialWord(query, "我要学");
            query = WordsUtils.deleteSpecialWord(query, "我想学");
            // If nothing is left after removing the "want to learn" lead-ins, the app is opened
            // instead of searching.
            if (TextUtils.isEmpty(query)) {
                stop();
                return true;
            }
            // Without the target app no search is sent, and the false result makes handleText play
            // the unknown prompt.
            if (BaseUtils.checkPackageInstalled(context, "com.wyt.iexuetang.tv.sharp")) {
                return sendSearchKeyword(context, buildSearchQuery(query));
            }
        }
        return false;
    }

    @Override
    public boolean handleText(String text) {
         // Always returns true: unhandled text gets the unknown-command audio rather than being
         // passed on.
         if (handleVoiceCommand(context, text)) {
            return true;
        } else {
            SpeechUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.unknown");
            return true;
        }
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    public void onPartialResult(String text) {
    }

    @Override
    public void stop() {
        try {
            // Opens the target app's launch activity. Any failure, such as the package not being
            // installed, lands in the catch.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.wyt.iexuetang.tv.sharp");
            context.startActivity(launchIntent);
        } catch (Exception e) {
            // Without the authorized feature, only an apology is spoken and no install is
            // attempted.
            if (!AuthorizeController.getInstance(context).checkFeatures(0x2000000L)) {
                SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未添加语音教育功能");
                return;
            }
            if (!TextUtils.isEmpty("http://apps.example/apks/preinstall/com.wyt.iexuetang.tv.sharp/update.xml")) {
                SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉，该设备未找到语音版格灵课堂，请根据提示更新安装！");
                // The install starts from a fixed update descriptor address.
                SpeechUtils.startAppInstallByUrl(context,"http://apps.example/apks/preinstall/com.wyt.iexuetang.tv.sharp/update.xml");
            } else {
                SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到格灵课堂.");
            }
            MyLog.d(logTag, "open geling class failed, no app installed!");
        }
    }

    public void setLastText(String text) {
        lastText = text;
    }

    // The app's package is fixed; category and package name from the controller are not needed.
    @Override
    public void setCategory(String category) {
    }

    @Override
    public void setPackageName(String packageName) {
    }
}
