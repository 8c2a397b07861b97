/*
 * Turns recognised speech text into commands for an external education app that is addressed by
 * one fixed package. Playback and page controls, lesson-index picks and course searches all go out
 * as service intents, each carrying a "common" extra of "control" or "search". handleText passes
 * the text to handleVoiceCommand, which tests keyword groups in a fixed order and returns at the
 * first match. Text that matches no command has its learning phrases stripped and becomes a search
 * query through buildSearchQuery. The searchSlots map is the only state that query building
 * writes, and all five slots are overwritten on each call. stop() launches the app, and when that
 * throws it falls back to a spoken apology or an install download.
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

public class GelingClassHandler2 extends EducationApp {
    private String tag = "GelingHomeEducation";
    private Context context;

    private static final String[] STAGE_NAMES =
            {"小学", "初中", "高中"};
    /**
     * Holds both the numbered grade names and the short middle- and high-school forms;
     * buildSearchQuery later rewrites the short middle-school forms to the numbered ones and turns
     * the high-school forms into a stage.
     */
    private static final String[] GRADE_NAMES =
            {"一年级", "二年级", "三年级", "四年级", "五年级", "六年级", "七年级", "八年级", "九年级",
                    "初一", "初二", "初三", "高一", "高二", "高三"};
    /**
     * Order matters because matchFirstKeyword keeps the first hit, so the longer 历史与社会 is listed
     * before 历史 and wins when both are in the text; index 0 is also the default subject in
     * buildSearchQuery.
     */
    private static final String[] SUBJECT_NAMES =
            {"语文", "数学", "英语", "政治", "物理", "生物", "地理", "历史与社会", "科学", "化学", "历史"};
    private static final String[] PUBLISHER_NAMES =
            {"人教版", "苏教版", "鲁教版", "北师大版", "沪教版", "冀教版", "教科版", "粤教版",
                    "浙教版", "语文版", "少儿版", "上外版", "北京版", "外研版", "科普版",
                    "青岛版", "西师大版", "川教版", "牛津上海版", "长春版"};
    private static final String[] TERM_NAMES =
            {"上册", "下册"};

    /**
     * Raw map keyed by publish, stage, class, grade and term, each holding a String;
     * resetSearchSlots seeds all five with "" and matchFirstKeyword never returns null, so the
     * String casts in buildSearchQuery never see a missing value.
     */
    private HashMap searchSlots;
    private String pendingText = null;

    public GelingClassHandler2(Context context) {
        this.context = context;
        resetSearchSlots();
    }

    /**
     * Returns true even when building or sending the intent throws, so any command that reaches
     * here counts as handled and handleText plays no unknown-command prompt.
     */
    private boolean sendControlAction(Context context, String action) {
        try {
            MyLog.d(tag, "control action:" + action);
            Intent intent = new Intent();
            intent.setPackage("com.wyt.iexuetang.tv.jtb");
            intent.setAction("com.sellator.quavador.action.education");
            Bundle bundle = new Bundle();
            bundle.putString("common", "control");
            bundle.putString("action", action);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // From Android O on, starting a service from the background is restricted, so
            // startForegroundService is used there and startService on older releases.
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

    private boolean sendSearchKeyword(Context context, String keyword) {
        try {
            MyLog.d(tag, "search class:" + keyword);
            Intent intent = new Intent();
            intent.setPackage("com.wyt.iexuetang.tv.jtb");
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
        } catch(Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * The index goes out as a string under "PlayIndex" with "common" set to "control" and no
     * "action" extra, which is how the receiver tells lesson selection apart from the named
     * actions of sendControlAction.
     */
    private boolean selectClassIndex(Context context, int index) {
        try {
            MyLog.d(tag, "select class index:" + index);
            Intent intent = new Intent();
            intent.setPackage("com.wyt.iexuetang.tv.jtb");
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
        } catch(Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Plain substring test in array order: returns the first entry found in the text, or "" for
     * empty text, an empty or null array, or no hit, never null.
     */
    private String matchFirstKeyword(String[] keywords, String text) {
        if(TextUtils.isEmpty(text))
            return "";
        if(keywords == null || keywords.length <= 0)
            return "";

        for(int i = 0;i < keywords.length;i ++) {
            String k = keywords[i];
            if (text.contains(k)) {
                MyLog.d(tag, "got " + k);
                return k;
            }
        }

        return "";
    }

    /**
     * Fills every slot from the text, normalises stage and grade against each other, then joins
     * publish, stage, class, grade and term. Example: 人教版高一英语上册 gives publish 人教版, class 英语, term
     * 上册 and grade 高一; the high-school rule then sets stage 高中 and clears grade, so the query is
     * 人教版高中英语上册.
     */
    private String buildSearchQuery(String text) {
        searchSlots.put("grade", matchFirstKeyword(GRADE_NAMES, text) );
        searchSlots.put("publish", matchFirstKeyword(PUBLISHER_NAMES, text));
        searchSlots.put("stage", matchFirstKeyword(STAGE_NAMES, text));
        searchSlots.put("class", matchFirstKeyword(SUBJECT_NAMES, text));
        searchSlots.put("term", matchFirstKeyword(TERM_NAMES, text));

        // A term is kept only together with a grade, so a text that names only a term adds nothing
        // for it.
        if(TextUtils.isEmpty((String)searchSlots.get("grade"))) {
            searchSlots.put("term", "");
        }

        if(!TextUtils.isEmpty((String)searchSlots.get("stage"))) {
            // Within a junior-middle stage, a spoken 一年级, 二年级 or 三年级 means the first to third year
            // of that stage, so it is rewritten to 七年级, 八年级 or 九年级.
            if(((String)searchSlots.get("stage")).contains("初中")) {
                if(((String)searchSlots.get("grade")).contains("一年级")) {
                    searchSlots.put("stage", "初中");
                    searchSlots.put("grade", "七年级");
                } else if(((String)searchSlots.get("grade")).contains("二年级")) {
                    searchSlots.put("stage", "初中");
                    searchSlots.put("grade", "八年级");
                } else if(((String)searchSlots.get("grade")).contains("三年级")) {
                    searchSlots.put("stage", "初中");
                    searchSlots.put("grade", "九年级");
                }
            } else if(((String)searchSlots.get("stage")).contains("高中")) {
                searchSlots.put("grade", "");
            }
        }

        if(!TextUtils.isEmpty((String)searchSlots.get("grade"))) {
            String grade = (String) searchSlots.get("grade");

            // When no stage was spoken it is inferred from the grade, and 初一 to 初三 are rewritten
            // to 七年级 to 九年级; the local grade variable still holds the value matched before this
            // rewrite.
            if (TextUtils.isEmpty((String) searchSlots.get("stage"))) {
                if (grade.contains("一年级") || grade.contains("二年级") || grade.contains("三年级")
                        || grade.contains("四年级") || grade.contains("五年级") || grade.contains("六年级")) {
                    searchSlots.put("stage", "小学");
                } else if (grade.contains("七年级") || grade.contains("八年级") || grade.contains("九年级")) {
                    searchSlots.put("stage", "初中");
                } else if (grade.contains("初一")) {
                    searchSlots.put("stage", "初中");
                    searchSlots.put("grade", "七年级");
                } else if (grade.contains("初二")) {
                    searchSlots.put("stage", "初中");
                    searchSlots.put("grade", "八年级");
                } else if (grade.contains("初三")) {
                    searchSlots.put("stage", "初中");
                    searchSlots.put("grade", "九年级");
                }
            }

            // Without a publisher the stage is cleared again, even one inferred just above.
            // Example: 初中一年级数学 ends with grade 七年级, class 数学 and no stage, giving the query 数学七年级.
            if(TextUtils.isEmpty((String) searchSlots.get("publish"))) {
                searchSlots.put("stage", "");
            }

            // Tests the grade captured before the rewrites, so a high-school grade always ends as
            // stage 高中 with an empty grade, whatever the publisher rule did.
            if(grade.contains("高一") || grade.contains("高二") || grade.contains("高三")) {
                searchSlots.put("stage", "高中");
                searchSlots.put("grade", "");
            }
        }

        // A query with a stage but no subject defaults to the first entry of SUBJECT_NAMES.
        if(!TextUtils.isEmpty((String)searchSlots.get("stage"))) {
            if(TextUtils.isEmpty((String)searchSlots.get("class"))) {
                searchSlots.put("class", SUBJECT_NAMES[0]);
            }
        }

        MyLog.d(tag, "grade" + (String)searchSlots.get("grade") +
                (String)searchSlots.get("term"));

        String q =
            (String)searchSlots.get("publish") +
            (String)searchSlots.get("stage") +
            (String)searchSlots.get("class") +
            (String)searchSlots.get("grade") +
            (String)searchSlots.get("term") ;

        // When no slot matched, the concatenation is empty and the cleaned text itself is sent as
        // the keyword.
        return TextUtils.isEmpty(q) ? text : q;
    }

    private void resetSearchSlots() {
        searchSlots = new HashMap();
        searchSlots.put("publish", "");
        searchSlots.put("stage", "");
        searchSlots.put("class", "");
        searchSlots.put("grade", "");
        searchSlots.put("term", "");
    }

    /**
     * Checks run in order: already installed gives a spoken notice, a failed feature check gives a
     * spoken apology, and otherwise a prompt audio file plays and an install from the update URL
     * starts.
     */
    private void promptGelingUpdate() {
        if (BaseUtils.checkPackageInstalled(context, "com.wyt.iexuetang.tv.jtb")) {
            SpeechUtils.sendAudioTextToSynthesizerService(context,
                    "亲，该设备已安装在线课堂，不需要再次下载安装！");
            return;
        }

        // voice education feature
        if (!AuthorizeController.getInstance(context).checkFeatures(33554432L)) {
            SpeechUtils.sendAudioTextToSynthesizerService(context,
                    "抱歉,该设备未找到语音版教育软件");
            return;
        }

        String downloadUrl = "https://ad.data.vendor.example/apks/preinstall/com.wyt.iexuetang.tv.jiaoyuyun/update.xml";
        if (!TextUtils.isEmpty(downloadUrl)) {
            SpeechUtils.sendAudioFileToSynthesizerService(context, "vf_download_update_prompt_cn.mp3");

            // open downloadUrl
            SpeechUtils.startAppInstallByUrl(context, downloadUrl);
        }
    }

    /**
     * Checks run top to bottom and the first match returns, so a text holding several keywords is
     * handled by the earliest group. Returning false tells handleText to play the unknown-command
     * audio.
     */
    private boolean handleVoiceCommand(Context context, String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        if (null == context) {
            return false;
        }

        // open or update geling
        if (text.contains("在线") || text.contains("教育软件") || text.contains("智慧教育")) {
            // Texts that name the app and mention downloading or installing lead to the install
            // prompt; any other mention opens the app through stop().
            if (text.contains("下载") || text.contains("安装")) {
                promptGelingUpdate();
            } else {
                stop();
            }

            return true;
        }

        // ToNext
        if (text.contains("下一课") || text.contains("下一节") || text.contains("下一集")
                || text.contains("下一个")) {
            return sendControlAction(this.context, "ToNext");
        }

        // Pause
        if (text.contains("暂停")) {
            return sendControlAction(this.context, "Pause");
        }

        // Replay
        if (text.contains("重唱")) {
            return sendControlAction(this.context, "Replay");
        }

        // fullscreen
        if (text.contains("全屏") && text.contains("退出")) {
            // Exit is checked before plain fullscreen because both phrases contain 全屏.
            return sendControlAction(this.context, "ExitFullscreen");
        } else if (text.contains("全屏")) {
            return sendControlAction(this.context, "Fullscreen");
        }

        // return
        if (text.contains("返回")) {
            return sendControlAction(this.context, "Return");
        }

        // PrePage
        if (text.contains("上一页")) {
            return sendControlAction(this.context, "PrePage");
        }

        // NextPage
        if (text.contains("下一页")) {
            return sendControlAction(this.context, "NextPage");
        }

        // start record
        if (text.contains("开始录音")) {
            return sendControlAction(this.context, "StartRec");
        }

        // stop record
        if (text.contains("停止录音")) {
            return sendControlAction(this.context, "StopRec");
        }

        // previous item is not supported
        if (text.contains("上一课") || text.contains("上一节") || text.contains("上一集")
                || text.contains("上一个")) {
            SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,当前页面不支持");
            return true;
        }

        // seeking by time is not supported
        if ((text.contains("快进") || text.contains("快退") || text.contains("倒退")
                || text.contains("后退") || text.contains("前进") || text.contains("向前"))
                && (text.contains("分") || text.contains("秒") || text.contains("小时"))) {
            SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,当前页面不支持");
            return true;
        }

        // An ordinal phrase such as 第N课 sends the number found by BaseUtils as a lesson index;
        // when no number is found, control falls through to the phrase stripping and search below.
        if (text.contains("第") && (text.contains("个") || text.contains("课")
                || text.contains("节") || text.contains("集"))) {
            String numberText = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(numberText)) {
                int index = BaseUtils.chineseToNumber(numberText);
                selectClassIndex(this.context, index);
                return true;
            }
        } else if (text.contains("播放") ) {

            // Only short texts count as a bare play command; a longer one such as 播放人教版数学 goes on
            // to become a search.
            if (text.length() < 6) {
                return sendControlAction(this.context, "Play");
            }
        }

        // Longer phrases are removed before their shorter prefixes, so 我要学习 goes whole instead of
        // leaving 习 behind after 我要学 is removed.
        text = WordsUtils.deleteSpecialWord(text, "我要学习");
        text = WordsUtils.deleteSpecialWord(text, "我想学习");
        text = WordsUtils.deleteSpecialWord(text, "我要学");
        text = WordsUtils.deleteSpecialWord(text, "我想学");
        text = WordsUtils.deleteSpecialWord(text, "我想读书");
        text = WordsUtils.deleteSpecialWord(text, "我要读书");

        // A text that held only a learning phrase opens the app instead of sending an empty
        // search.
        if (TextUtils.isEmpty(text)) {
            stop();
            return true;
        }

        // A search is sent only when the target package is installed; otherwise false leads
        // handleText to the unknown-command audio.
        if (BaseUtils.checkPackageInstalled(context, "com.wyt.iexuetang.tv.jtb")) {
            return sendSearchKeyword(context, buildSearchQuery(text));
        }

        return false;
    }

    @Override
    public boolean isPlaying() {
        return true;
    }

    public void setPendingText(String text) {
        pendingText = text;
    }

    /**
     * Always reports the text as consumed; when no command matched, it plays the unknown-command
     * audio file first.
     */
    @Override
    public boolean handleText(String text) {
        if (handleVoiceCommand(context, text)) {
            return true;
        }

        // Say something unknown
        SpeechUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.unknown");

        return true;
    }

    public void onResult(String text) {

    }

    /**
     * Opens the app from its launcher intent. Any exception, such as the app not being installed,
     * leads to the feature check and then to a spoken notice with an install download.
     */
    @Override
    public void stop() {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.wyt.iexuetang.tv.jtb");
            context.startActivity(intent);
        } catch (Exception e) {
            // voice education feature
            if (!AuthorizeController.getInstance(context).checkFeatures(33554432L)) {
                SpeechUtils.sendAudioTextToSynthesizerService(context,
                        "抱歉,该设备未添加语音教育功能");
                return;
            }

            String downloadUrl = "https://ad.data.vendor.example/apks/preinstall/com.wyt.iexuetang.tv.jiaoyuyun/update.xml";
            if (!TextUtils.isEmpty(downloadUrl)) {
                SpeechUtils.sendAudioTextToSynthesizerService(context,
                        "抱歉，该设备未找到语音版在线课堂，请根据提示更新安装！");

                // open downloadUrl
                SpeechUtils.startAppInstallByUrl(context, downloadUrl);
            } else {
                SpeechUtils.sendAudioTextToSynthesizerService(context,
                        "抱歉,未找到在线课堂.");
            }
            MyLog.d(tag, "open geling class failed, no app installed!");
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
