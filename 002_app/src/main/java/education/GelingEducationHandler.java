/*
 * Turns recognised speech text into commands for an external education app, sent as service
 * intents to one fixed package whose "common" extra is either "control" or "search". handleText
 * passes each utterance to dispatchCommand, which tests keyword phrases in a fixed order: opening
 * the app or asking about installing it, playback and page controls, requests answered as
 * unsupported, lesson numbers, and finally a free-text course search. For a search,
 * buildSearchQuery fills the shared slots map with the publisher, school stage, subject, grade and
 * term found in the text and joins them into one keyword. stop() launches the app rather than
 * halting playback.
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

public class GelingEducationHandler extends EducationApp {

    private Context context;
    private String tag = "GelingEducation";
    private String mPackageName = null;

    public GelingEducationHandler(Context ctx) {
        context = ctx;
        initSlots();
    }

    /**
     * Sends one named playback or page action. Every request here uses the same package and
     * action, so the receiving service tells them apart only by their extras. From API 26 (O) on
     * it starts a foreground service, where plain background starts are restricted. Exceptions are
     * only printed, so the method returns true even when nothing was delivered.
     */
    private boolean sendControl(Context context, String action) {
        try {
            MyLog.d(tag, "control action:" + action);
            Intent intent = new Intent();
            intent.setPackage("com.wyt.iexuetang.tv.sharp");
            intent.setAction("com.sellator.quavador.action.education");
            Bundle bundle = new Bundle();
            bundle.putString("common", "control");
            bundle.putString("action", action);
            intent.putExtras(bundle);
            intent.addFlags(335544320);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else
                context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Same delivery as sendControl, but with common "search" and the keyword built by
     * buildSearchQuery; it also always returns true.
     */
    private boolean sendSearch(Context context, String str) {
        try {
            MyLog.d(tag, "search class:" + str);
            Intent intent = new Intent();
            intent.setPackage("com.wyt.iexuetang.tv.sharp");
            intent.setAction("com.sellator.quavador.action.education");
            Bundle bundle = new Bundle();
            bundle.putString("common", "search");
            bundle.putString("keyword", str);
            intent.putExtras(bundle);
            intent.addFlags(335544320);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else
                context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Asks the app to play a lesson by index: a "control" request that carries a PlayIndex extra
     * with the number as a string instead of an action name.
     */
    private boolean selectClassIndex(Context context, int index) {
        try {
            MyLog.d(tag, "select class index:" + index);
            Intent intent = new Intent();
            intent.setPackage("com.wyt.iexuetang.tv.sharp");
            intent.setAction("com.sellator.quavador.action.education");
            Bundle bundle = new Bundle();
            bundle.putString("common", "control");
            bundle.putString("PlayIndex", String.valueOf(index));
            intent.putExtras(bundle);
            intent.addFlags(335544320);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else
                context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Tried in this order by findFirstContained; the 初一–初三 and 高一–高三 forms are normalised later in
     * buildSearchQuery.
     */
    private static final String[] grades = {
        "一年级",
        "二年级",
        "三年级",
        "四年级",
        "五年级",
        "六年级",
        "七年级",
        "八年级",
        "九年级",
        "初一",
        "初二",
        "初三",
        "高一",
        "高二",
        "高三"
    };

    private static final String[] publishers = {
        "人教版", "苏教版", "鲁教版", "北师大版", "沪教版", "冀教版", "教科版", "粤教版", "浙教版",
        "语文版", "少儿版", "上外版", "北京版", "外研版", "科普版", "青岛版", "西师大版", "川教版",
        "牛津上海版", "长春版"
    };

    private static final String[] stages = {
        "小学", "初中", "高中"
    };
    private static final String[] subjects = {
        "语文", "数学", "英语", "政治", "物理", "生物", "地理", "历史与社会", "科学",
        "化学", "历史"
    };
    private static final String[] terms = {
        "上册", "下册"
    };
    /**
     * Search fields publish, stage, class, grade and term, each a String that is empty when not
     * found. buildSearchQuery overwrites all five on every call, so nothing carries over from an
     * earlier utterance.
     */
    private HashMap slots;
    private String pendingText = null;

    @Override
    public boolean handleText(String text) {
        // dispatchCommand returns false only for empty text, a null context, or a search when the
        // app is not installed; in that case an unknown-command sound plays. Either way, the
        // caller is told the text was handled.
        if (dispatchCommand(context, text)) {
            return true;
        } else {
            SpeechUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.unknown");
        }
        return true;
    }

    /**
     * Returns the first option, in array order, that occurs anywhere in the text. It returns an
     * empty string for empty text, a null or empty array, or no match, and buildSearchQuery tests
     * for that empty string.
     */
    private String findFirstContained(String[] options, String text) {
        if (!TextUtils.isEmpty(text) && options != null && options.length > 0) {
            for (int i = 0; i < options.length; ++i) {
                String option = options[i];
                if (text.contains(option)) {
                    MyLog.d(tag, "got " + option);
                    return option;
                }
            }
        }
        return "";
    }

    /**
     * Example: "人教版初中数学一年级上册" yields publish 人教版, stage 初中, class 数学, grade 一年级, term 上册. The 初中
     * rule turns the grade into 七年级, so the keyword is "人教版初中数学七年级上册".
     */
    private String buildSearchQuery(String str) {
        slots.put("grade", findFirstContained(grades,str));
        slots.put("publish", findFirstContained(publishers,str));
        slots.put("stage", findFirstContained(stages,str));
        slots.put("class", findFirstContained(subjects,str));
        slots.put("term", findFirstContained(terms,str));
        // A term without a grade is dropped.
        if (TextUtils.isEmpty((CharSequence)slots.get("grade"))) {
            slots.put("term", "");
        }

        if (!TextUtils.isEmpty((CharSequence)slots.get("stage"))) {
            String stage = (String)slots.get("stage");
            String stageGrade = (String)slots.get("grade");
            // With 初中 spoken, 一/二/三年级 are read as grades 七/八/九年级.
            if (stage.contains("初中")) {
                if (stageGrade.contains("一年级")) {
                    slots.put("stage", "初中");
                    slots.put("grade", "七年级");
                } else if (stageGrade.contains("二年级")) {
                    slots.put("stage", "初中");
                    slots.put("grade", "八年级");
                } else if (stageGrade.contains("三年级")) {
                    slots.put("stage", "初中");
                    slots.put("grade", "九年级");
                }
            } else if (((String)slots.get("stage")).contains("高中")) {
                slots.put("grade", "");
            }
        }

        if (!TextUtils.isEmpty((CharSequence)slots.get("grade"))) {
            // This local keeps the grade as read here, so the 高一–高三 test below still sees it after
            // the rewrites that follow.
            String grade = (String)slots.get("grade");
            // If no stage was spoken, it is inferred: 一–六年级 give 小学, 七–九年级 give 初中, and 初一–初三
            // become 初中 with 七–九年级.
            if (TextUtils.isEmpty((CharSequence)slots.get("stage"))) {
                if (!grade.contains("一年级") && !grade.contains("二年级") && !grade.contains("三年级") && !grade.contains("四年级") && !grade.contains("五年级") && !grade.contains("六年级")) {
                    if (!grade.contains("七年级") && !grade.contains("八年级") && !grade.contains("九年级")) {
                        if (grade.contains("初一")) {
                            slots.put("stage", "初中");
                            slots.put("grade", "七年级");
                        } else if (grade.contains("初二")) {
                            slots.put("stage", "初中");
                            slots.put("grade", "八年级");
                        } else if (grade.contains("初三")) {
                            slots.put("stage", "初中");
                            slots.put("grade", "九年级");
                        }
                    } else {
                        slots.put("stage", "初中");
                    }
                } else {
                    slots.put("stage", "小学");
                }
            }

            // Without a publisher the stage is cleared, even one inferred just above. For example,
            // "初二数学" becomes grade 八年级, loses its stage, and ends as the keyword "数学八年级".
            if (TextUtils.isEmpty((CharSequence)slots.get("publish"))) {
                slots.put("stage", "");
            }

            if (grade.contains("高一") || grade.contains("高二") || grade.contains("高三")) {
                slots.put("stage", "高中");
                slots.put("grade", "");
            }
        }

        // A stage with no subject defaults to the first subject, 语文.
        if (!TextUtils.isEmpty((CharSequence)slots.get("stage")) && TextUtils.isEmpty((CharSequence)slots.get("class"))) {
            slots.put("class", subjects[0]);
        }

        MyLog.d(tag, "grade" + (String)slots.get("grade") + (String)slots.get("term"));
        // Fields are joined in this fixed order with no separators; empty fields simply vanish.
        String keyword = (String)slots.get("publish") + (String)slots.get("stage") + (String)slots.get("class") + (String)slots.get("grade") + (String)slots.get("term");
        // If nothing matched, the text is searched as spoken.
        if (TextUtils.isEmpty(keyword)) {
            return str;
        }
        return keyword;
    }

    private void initSlots() {
        slots = new HashMap<>();
        slots.put("publish", "");
        slots.put("stage", "");
        slots.put("class", "");
        slots.put("grade", "");
        slots.put("term", "");
    }

    private void announceInstallStatus() {
        if (BaseUtils.checkPackageInstalled(context, "com.wyt.iexuetang.tv.sharp")) {
            SpeechUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装格灵课堂，不需要再次下载安装！");
        } else {
            SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未找到语音版教育软件");
        }
    }

    /**
     * The branch order matters because tests are substring checks; the first phrase that matches
     * decides the command.
     */
    private boolean dispatchCommand(Context context, String text) {
        if (TextUtils.isEmpty(text) || context == null) {
            return false;
        }
        // Naming the app or "education software" opens it through stop(), unless a download or
        // install word is present, in which case install status is spoken instead.
        if (text.contains("格灵") || text.contains("教育软件")) {
            if (!text.contains("下载") && !text.contains("安装")) {
                stop();
            } else {
                announceInstallStatus();
            }
            return true;
        } else if (text.contains("下一课") || text.contains("下一节") || text.contains("下一集") || text.contains("下一个")) {
            return sendControl(this.context, "ToNext");
        } else if (text.contains("暂停")) {
            return sendControl(this.context, "Pause");
        } else if (text.contains("重唱")) {
            return sendControl(this.context, "Replay");
        } else if (text.contains("全屏") && text.contains("退出")) {
            return sendControl(this.context, "ExitFullscreen");
        } else if (text.contains("全屏")) {
            return sendControl(this.context, "Fullscreen");
        } else if (text.contains("返回")) {
            return sendControl(this.context, "Return");
        } else if (text.contains("上一页")) {
            return sendControl(this.context, "PrePage");
        } else if (text.contains("下一页")) {
            return sendControl(this.context, "NextPage");
        } else if (text.contains("开始录音")) {
            return sendControl(this.context, "StartRec");
        } else if (text.contains("停止录音")) {
            return sendControl(this.context, "StopRec");
        } else if (text.contains("上一课") || text.contains("上一节") || text.contains("上一集") || text.contains("上一个")) {
            SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,当前页面不支持");
            return true;
        } else if ((text.contains("快进") || text.contains("快退") || text.contains("倒退") || text.contains("后退") || text.contains("前进") || text.contains("向前")) && (text.contains("分") || text.contains("秒") || text.contains("小时"))) {
            SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,当前页面不支持");
            return true;
        } else if (text.contains("第") && (text.contains("个") || text.contains("课") || text.contains("节") || text.contains("集"))) {
            String chineseNumStr = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(chineseNumStr)) {
                int num = BaseUtils.chineseToNumber(chineseNumStr);
                selectClassIndex(this.context, num);
                return true;
            }
        } else if (text.contains("播放") && text.length() < 6) {
            return sendControl(this.context, "Play");
        }

        String keyword = text;
        keyword = WordsUtils.deleteSpecialWord(keyword, "我要学习");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我想学习");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我要学");
        keyword = WordsUtils.deleteSpecialWord(keyword, "我想学");

        // When only the filler words were spoken, the app is just opened.
        if(TextUtils.isEmpty(keyword)) {
            stop();
            return true;
        }
        // A search is sent only when the app is installed; otherwise false reaches handleText.
        if (BaseUtils.checkPackageInstalled(context, "com.wyt.iexuetang.tv.sharp")) {
            keyword = buildSearchQuery(keyword);
            return sendSearch(context, keyword);
        }
        return false;
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public void stop() {
        try {
            // If the app cannot be launched, the catch branch uses the device's authorization
            // features to choose which apology to speak.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.wyt.iexuetang.tv.sharp");
            context.startActivity(intent);
        } catch (Exception e) {
            //如果没有安装, 则根据授权信息进行处理
            if (!AuthorizeController.getInstance(context).checkFeatures(33554432L)) {
                SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未添加语音教育功能");
            } else {
                SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到格灵课堂.");
                MyLog.d(tag, "open geling class failed, no app installed!");
            }
        }
    }

    @Override
    public void setCategory(String pkg) {

    }

    @Override
    public void setPackageName(String name) {
        pendingText = name;
    }
}
