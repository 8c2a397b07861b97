/*
 * Turns recognized speech text into intents for one fixed external education app, each started as
 * a service call carrying a "common" extra of either control or search. handleText passes text to
 * dispatchCommand, which first handles requests to open or download the app, then matches playback
 * and navigation phrases in a fixed order, and finally treats the rest as a course search.
 * buildSearchKeyword assembles that search keyword from the grade, publisher, stage, subject and
 * term found in the text. The slots map is shared state that is overwritten on each search, so the
 * constructor must create it first. When the app cannot be launched, stop answers with spoken
 * prompts and may start an install.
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

public class CourseVoiceHandler extends EducationApp {
  private String logTag = "SampleEducation";
  private String lastText = null;
  /**
   * Holds the five keyword parts under the keys publish, stage, class, grade and term as strings,
   * never null. resetSlots creates it in the constructor, and buildSearchKeyword would throw
   * without it.
   */
  private HashMap slots = null;
  /**
   * Set only in the constructor. Most sends and speech calls use this field even where a Context
   * parameter is also passed.
   */
  private Context context = null;

  /**
   * Order matters because findFirstContained takes the first entry found in the text. The numbered
   * grades are tried before the 初 and 高 short forms.
   */
  private static final String[] GRADES = {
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
    "高三",
  };

  private static final String[] PUBLISHERS = {
    "人教版",
    "苏教版",
    "鲁教版",
    "北师大版",
    "沪教版",
    "冀教版",
    "教科版",
    "粤教版",
    "浙教版",
    "语文版",
    "少儿版",
    "上外版",
    "北京版",
    "外研版",
    "科普版",
    "青岛版",
    "西师大版",
    "川教版",
    "牛津上海版",
    "长春版"
  };

  private static final String[] STAGES = {
    "小学", "初中", "高中",
  };

  /**
   * 历史与社会 comes before 历史 so that the longer subject wins. The first entry, 语文, is also the
   * default subject in buildSearchKeyword.
   */
  private static final String[] SUBJECTS = {
    "语文", "数学", "英语", "政治", "物理", "生物", "地理", "历史与社会", "科学", "化学", "历史",
  };

  private static final String[] TERMS = {
    "上册", "下册",
  };

  /**
   * Starts the app's service with common=control and the action name. Exceptions are printed and
   * swallowed, so this returns true even when delivery failed, and dispatchCommand reports that as
   * handled.
   */
  private boolean sendControlCommand(Context context, String action) {
    try {
      MyLog.d(logTag, "control action:" + action);
      Intent intent = new Intent();
      intent.setPackage("com.wyt.iexuetang.tv.jiaoyuyun");
      intent.setAction("com.sellator.quavador.action.education");
      Bundle bundle = new Bundle();
      bundle.putString("common", "control");
      bundle.putString("action", action);
      intent.putExtras(bundle);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      context.startService(intent);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return true;
  }

  /**
   * Same delivery as sendControlCommand, but with common=search and the keyword extra.
   */
  private boolean sendSearchCommand(Context context, String keyword) {
    try {
      MyLog.d(logTag, "search class:" + keyword);
      Intent intent = new Intent();
      intent.setPackage("com.wyt.iexuetang.tv.jiaoyuyun");
      intent.setAction("com.sellator.quavador.action.education");
      Bundle bundle = new Bundle();
      bundle.putString("common", "search");
      bundle.putString("keyword", keyword);
      intent.putExtras(bundle);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      context.startService(intent);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return true;
  }

  /**
   * Sends the index as a string under PlayIndex with common=control and no action extra. The index
   * is not range-checked.
   */
  private boolean selectClassByIndex(Context context, int index) {
    try {
      MyLog.d(logTag, "select class index:" + index);
      Intent intent = new Intent();
      intent.setPackage("com.wyt.iexuetang.tv.jiaoyuyun");
      intent.setAction("com.sellator.quavador.action.education");
      Bundle bundle = new Bundle();
      bundle.putString("common", "control");
      bundle.putString("PlayIndex", String.valueOf(index));
      intent.putExtras(bundle);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      context.startService(intent);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return true;
  }

  /**
   * Returns the first entry, in array order, that occurs anywhere in text. It returns an empty
   * string when the text is empty, the array is null or empty, or nothing matches. It never
   * returns null, which the casts and contains calls in buildSearchKeyword rely on.
   */
  private String findFirstContained(String[] searchStrings, String text) {
    String ret = "";
    if (!TextUtils.isEmpty(text)
        && ((searchStrings != null && searchStrings.length > 0))) {
      for (int i = 0; i < searchStrings.length; i++) {
        String chekStr = searchStrings[i];
        if (text.contains(chekStr)) {
          ret = chekStr;
          MyLog.d(logTag, "got " + chekStr);
          break;
        }
      }
    }
    return ret;
  }

  // Fills the slots from the text, normalizes stage/grade and joins them into a search keyword.
  private String buildSearchKeyword(String text) {
    slots.put("grade", findFirstContained(GRADES, text));
    slots.put("publish", findFirstContained(PUBLISHERS, text));
    slots.put("stage", findFirstContained(STAGES, text));
    slots.put("class", findFirstContained(SUBJECTS, text));
    slots.put("term", findFirstContained(TERMS, text));

    // A term only counts together with a grade. Without a grade, 上册 or 下册 is dropped.
    if (TextUtils.isEmpty((String) slots.get("grade"))) {
      slots.put("term", "");
    }

    if (!TextUtils.isEmpty((String) slots.get("stage"))) {
      String strStage = (String) slots.get("stage");
      // With 初中 spoken, a primary-style grade becomes the middle-school grade. For example,
      // 初中二年级数学 first finds 二年级, then is rewritten to 八年级. With 高中, the grade is cleared and only
      // the stage is kept.
      if (strStage.contains("初中")) {
        if (((String) slots.get("grade")).contains("一年级")) {
          slots.put("stage", "初中");
          slots.put("grade", "七年级");
        } else if (((String) slots.get("grade")).contains("二年级")) {
          slots.put("stage", "初中");
          slots.put("grade", "八年级");
        } else if (((String) slots.get("grade")).contains("三年级")) {
          slots.put("stage", "初中");
          slots.put("grade", "九年级");
        }
      } else if (((String) slots.get("stage")).contains("高中")) {
        slots.put("grade", "");
      }
    }

    if (!TextUtils.isEmpty((String) slots.get("grade"))) {
      // Captured before any rewrite below, so the 高 check further down tests the grade as
      // originally found.
      String strGrade = (String) slots.get("grade");
      // With no spoken stage, the stage is inferred from the grade: 一 to 六年级 gives 小学, 七 to 九年级
      // gives 初中, and 初一, 初二 and 初三 give 初中 with the grade rewritten to 七, 八 or 九年级.
      if (TextUtils.isEmpty((String) slots.get("stage"))) {
        if (strGrade.contains("一年级")
            || strGrade.contains("二年级")
            || strGrade.contains("三年级")
            || strGrade.contains("四年级")
            || strGrade.contains("五年级")
            || strGrade.contains("六年级")) {
          slots.put("stage", "小学");
        } else if (strGrade.contains("七年级")
            || strGrade.contains("八年级")
            || strGrade.contains("九年级")) {
          slots.put("stage", "初中");
        } else if (strGrade.contains("初一")) {
          slots.put("stage", "初中");
          slots.put("grade", "七年级");
        } else if (strGrade.contains("初二")) {
          slots.put("stage", "初中");
          slots.put("grade", "八年级");
        } else if (strGrade.contains("初三")) {
          slots.put("stage", "初中");
          slots.put("grade", "九年级");
        }
      }

      // A stage, whether spoken or just inferred, is kept only when a publisher was also found.
      if (TextUtils.isEmpty((String) slots.get("publish"))) {
        slots.put("stage", "");
      }

      // Runs after the publisher check, so 高一, 高二 and 高三 always end with stage 高中 and an empty
      // grade, with or without a publisher.
      if (strGrade.contains("高一") || strGrade.contains("高二") || strGrade.contains("高三")) {
        slots.put("stage", "高中");
        slots.put("grade", "");
      }
    }

    // Any keyword that has a stage also gets a subject.
    if (!TextUtils.isEmpty((String) slots.get("stage"))
        && TextUtils.isEmpty((String) slots.get("class"))) {
      slots.put("class", SUBJECTS[0]);
    }

    MyLog.d(logTag, "grade" + (String) slots.get("grade") + (String) slots.get("term"));

    // The parts are joined with no separators. For 人教版三年级数学上册, the finds are 三年级, 人教版, 数学 and 上册.
    // The stage is inferred as 小学 and kept because a publisher exists, giving 人教版小学数学三年级上册.
    String keyword =
        (String) slots.get("publish")
            + (String) slots.get("stage")
            + (String) slots.get("class")
            + (String) slots.get("grade")
            + (String) slots.get("term");
    // When nothing matched, the cleaned text itself becomes the keyword.
    if (TextUtils.isEmpty(keyword)) {
      keyword = text;
    }

    return keyword;
  }

  /**
   * Only the constructor calls this. After that, buildSearchKeyword overwrites all five keys on
   * each call, so no values carry over between searches.
   */
  private void resetSlots() {
    slots = new HashMap();
    slots.put("publish", "");
    slots.put("stage", "");
    slots.put("class", "");
    slots.put("grade", "");
    slots.put("term", "");
  }

  /**
   * If the app is installed, the device says no download is needed. Otherwise a feature check
   * through AuthorizeController chooses between saying the app is unavailable and playing a
   * download prompt while starting an install from a fixed update address.
   */
  private void promptCourseDownload() {
    if (BaseUtils.checkPackageInstalled(context, "com.wyt.iexuetang.tv.jiaoyuyun")) {
      SpeechUtils.sendAudioTextToSynthesizerService(
          context, "亲，该设备已安装在线课堂，不需要再次下载安装！");
    } else {
      if (!AuthorizeController.getInstance(context).checkFeatures(33554432L)) {
        SpeechUtils.sendAudioTextToSynthesizerService(
            context, "抱歉,该设备未找到语音版教育软件");
      } else if (!TextUtils.isEmpty(
          "http://update.vendor.example/apks/preinstall/com.wyt.iexuetang.tv.jiaoyuyun/update.xml")) {
        SpeechUtils.sendAudioFileToSynthesizerService(
            context, "vf_download_update_prompt_cn.mp3");
        SpeechUtils.startAppInstallByUrl(
            context,
            "http://update.vendor.example/apks/preinstall/com.wyt.iexuetang.tv.jiaoyuyun/update.xml");
      }
    }
  }

  /**
   * Returns false for empty text or a null context. It also returns false when text reaches the
   * search path but the app is not installed.
   */
  private boolean dispatchCommand(Context context, String text) {
    if (!TextUtils.isEmpty(text) && context != null) {
      // Any mention of 在线 or 教育软件 is caught before the playback phrases. With 下载 or 安装 it prompts
      // a download, otherwise stop() opens the app.
      if (text.contains("在线") || text.contains("教育软件")) {
        if (text.contains("下载") || text.contains("安装")) {
          promptCourseDownload();
        } else {
          stop();
        }
        return true;
      }
      // Branch order decides overlapping phrases. For example, 退出全屏 has to be tested before the
      // plain 全屏 branch.
      if (text.contains("下一课")
          || text.contains("下一节")
          || text.contains("下一集")
          || text.contains("下一个")) {
        return sendControlCommand(this.context, "ToNext");
      } else if (text.contains("暂停")) {
        return sendControlCommand(this.context, "Pause");
      } else if (text.contains("重唱")) {
        return sendControlCommand(this.context, "Replay");
      } else if (text.contains("全屏") && text.contains("退出")) {
        return sendControlCommand(this.context, "ExitFullscreen");
      } else if (text.contains("全屏")) {
        return sendControlCommand(this.context, "Fullscreen");
      } else if (text.contains("返回")) {
        return sendControlCommand(this.context, "Return");
      } else if (text.contains("上一页")) {
        return sendControlCommand(this.context, "PrePage");
      } else if (text.contains("下一页")) {
        return sendControlCommand(this.context, "NextPage");
      } else if (text.contains("开始录音")) {
        return sendControlCommand(this.context, "StartRec");
      } else if (text.contains("停止录音")) {
        return sendControlCommand(this.context, "StopRec");
      } else if (text.contains("上一课")
          || text.contains("上一节")
          || text.contains("上一集")
          || text.contains("上一个")) {
        // Previous-item requests, and seek requests that name a time unit, get a spoken refusal
        // but still count as handled.
        SpeechUtils.sendAudioTextToSynthesizerService(
            this.context, "抱歉,当前页面不支持");
        return true;
      } else if ((text.contains("快进")
              || text.contains("快退")
              || text.contains("倒退")
              || text.contains("后退")
              || text.contains("前进")
              || text.contains("向前"))
          && (text.contains("分") || text.contains("秒") || text.contains("小时"))) {
        SpeechUtils.sendAudioTextToSynthesizerService(
            this.context, "抱歉,当前页面不支持");
        return true;
      } else if (text.contains("第")
          && (text.contains("个")
              || text.contains("课")
              || text.contains("节")
              || text.contains("集"))) {
        String params = BaseUtils.getChineseNumberString(text);
        if (!TextUtils.isEmpty(params)) {
          int nIndex = BaseUtils.chineseToNumber(params);
          selectClassByIndex(this.context, nIndex);
          return true;
        }
      } else if (text.contains("播放") && text.length() < 6) {
        return sendControlCommand(this.context, "Play");
      }

      boolean success = false;
      // Lead-in phrases are stripped before searching. Each longer phrase, such as 我要学习, is listed
      // before its shorter prefix 我要学.
      text = WordsUtils.deleteSpecialWord(text, "我要学习");
      text = WordsUtils.deleteSpecialWord(text, "我想学习");
      text = WordsUtils.deleteSpecialWord(text, "我要学");
      text = WordsUtils.deleteSpecialWord(text, "我想学");
      text = WordsUtils.deleteSpecialWord(text, "我想读书");
      text = WordsUtils.deleteSpecialWord(text, "我要读书");
      // If the utterance was only a lead-in phrase, the app is simply opened.
      if (TextUtils.isEmpty(text)) {
        stop();
        return true;
      }
      // The search is sent only when the app is installed. Otherwise success stays false, and
      // handleText plays the unknown-request audio.
      if (BaseUtils.checkPackageInstalled(context, "com.wyt.iexuetang.tv.jiaoyuyun")) {
        success = sendSearchCommand(context, buildSearchKeyword(text));
      }
      return success;
    }

    return false;
  }

  public CourseVoiceHandler(Context context) {
    super();
    this.context = context;
    resetSlots();
  }

  @Override
  public boolean handleText(String text) {
    // Always returns true. When dispatchCommand fails, it plays an unknown-request audio instead.
    if (dispatchCommand(context, text)) {
      return true;
    }
    SpeechUtils.sendAudioFileToSynthesizerService(context, "asr.audio.play.unknown");
    return true;
  }

  @Override
  public boolean isPlaying() {
    // Decided only by the Android version, reporting playing above API level P. No playback state
    // is queried.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
      return true;
    }
    return false;
  }

  @Override
  public void stop() {
    // Opens the app's launch activity rather than sending a stop command. Any exception while
    // launching is caught and answered with spoken prompts. A feature check chooses between an
    // unavailable message and an update prompt that also starts an install.
    try {
      Intent intent =
          context
              .getPackageManager()
              .getLaunchIntentForPackage("com.wyt.iexuetang.tv.jiaoyuyun");
      context.startActivity(intent);
    } catch (Exception e) {
      if (!AuthorizeController.getInstance(context).checkFeatures(33554432L)) {
        SpeechUtils.sendAudioTextToSynthesizerService(
            context, "抱歉,该设备未添加语音教育功能");
      } else if (!TextUtils.isEmpty(
          "http://update.vendor.example/apks/preinstall/com.wyt.iexuetang.tv.jiaoyuyun/update.xml")) {
        SpeechUtils.sendAudioTextToSynthesizerService(
            context,
            "抱歉，该设备未找到语音版在线课堂，请根据提示更新安装！");
        SpeechUtils.startAppInstallByUrl(
            context,
            "http://update.vendor.example/apks/preinstall/com.wyt.iexuetang.tv.jiaoyuyun/update.xml");
      } else {
        SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到在线课堂.");
      }
      MyLog.d(logTag, "open demo class failed, no app installed!");
    }
  }

  public void onPartialResult(String s) {}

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
