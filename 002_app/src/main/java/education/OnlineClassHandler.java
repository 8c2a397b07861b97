/*
 * Turns recognized speech text into commands for one external online-class app, and speaks its
 * replies through the synthesizer service. handleText passes each utterance to handleCommand. That
 * method matches keywords in a fixed order and then sends a playback control, an item index or a
 * course search to the app's service, launches the app, or speaks a not-supported prompt. Before a
 * search, buildCourseQuery reduces the text to publisher, stage, subject, grade and term fields.
 * These fields live in the shared classInfo map, which the constructor must initialize before any
 * query.
 */
package education;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;
import com.sellator.quavador.utils.WordsUtils;

import java.util.HashMap;

public class OnlineClassHandler extends EducationApp {
	private String logTag = "AcmeEducation";
	private Context context = null;
	private String currentPackage = null;

	public OnlineClassHandler(Context context) {
		this.context = context;

		initClassInfo();
	}

	/**
	 * Lookup tables scanned in array order by findFirstMatch, so an entry earlier in the array
	 * wins over one that appears earlier in the sentence; buildCourseQuery uses subjectNames[0] as
	 * the default subject.
	 */
	private static final String[] gradeNames = { "一年级", "二年级", "三年级", "四年级",
			"五年级", "六年级", "七年级", "八年级", "九年级", "初一", "初二", "初三", "高一", "高二",
			"高三", };
	private static final String[] publishNames = new String[] { "人教版", "苏教版", "鲁教版",
			"北师大版", "沪教版", "冀教版", "教科版", "粤教版", "浙教版", "语文版", "少儿版", "上外版",
			"北京版", "外研版", "科普版", "青岛版", "西师大版", "川教版", "牛津上海版", "长春版", };
	private static final String[] stageNames = new String[] { "小学", "初中", "高中", };
	private static final String[] subjectNames = new String[] { "语文", "数学", "英语", "政治",
			"物理", "生物", "地理", "历史与社会", "科学", "化学", "历史", };
	private static final String[] termNames = new String[] { "上册", "下册", };

	/**
	 * Sends a playback command to the app's service: the bundle's "common" key selects control
	 * mode and "action" names the command. It returns true every time; any exception is printed
	 * and swallowed, so a failed start still reports true.
	 */
	private boolean sendControlAction(Context context, String action) {
		try {
			MyLog.d(logTag, "control action:" + action);
			Intent intent = new Intent();
			intent.setPackage("com.wyt.iexuetang.tv.jiaoyuyun");
			intent.setAction("com.sellator.quavador.action.education");
			Bundle bundle = new Bundle();
			bundle.putString("common", "control");
			bundle.putString("action", action);
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Sends the same explicit service request in search mode, with the composed query under
	 * "keyword"; it also returns true even if starting the service throws.
	 */
	private boolean sendSearchAction(Context context, String content) {

		try {
			MyLog.d(logTag, "search class:" + content);
			Intent intent = new Intent();
			intent.setPackage("com.wyt.iexuetang.tv.jiaoyuyun");
			intent.setAction("com.sellator.quavador.action.education");
			Bundle bundle = new Bundle();
			bundle.putString("common", "search");
			bundle.putString("keyword", content);
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Asks the app to play item nIndex, sent in control mode as a decimal string under
	 * "PlayIndex"; the index goes out as parsed, with no range check.
	 */
	private boolean sendSelectClassIndex(Context context, int nIndex) {
		try {
			MyLog.d(logTag, "select class index:" + nIndex);
			Intent intent = new Intent();
			intent.setPackage("com.wyt.iexuetang.tv.jiaoyuyun");
			intent.setAction("com.sellator.quavador.action.education");
			Bundle bundle = new Bundle();
			bundle.putString("common", "control");
			bundle.putString("PlayIndex", String.valueOf(nIndex));
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Returns the first array entry found anywhere in strSrc. It returns "" for empty text, a null
	 * or empty array, or no match. Example: for "初中三年级", gradeNames yields "三年级" and stageNames
	 * yields "初中".
	 */
	private String findFirstMatch(String[] strArr, String strSrc) {
		if (TextUtils.isEmpty(strSrc) || strArr == null || strArr.length <= 0)
			return "";
		for (int i = 0; i < strArr.length; i++) {
			String strKey = strArr[i];
			if (strSrc.contains(strKey)) {
				MyLog.d(logTag, "got " + strKey);
				return strKey;
			}
		}
		return "";
	}

	/**
	 * Rebuilds every classInfo field from content, normalizes the fields, and joins publish,
	 * stage, class, grade and term in that order. When all five end up empty it returns content
	 * unchanged. Example: "人教版三年级数学上册" finds grade 三年级, publish 人教版, subject 数学 and term 上册,
	 * infers stage 小学, and yields "人教版小学数学三年级上册".
	 */
	private String buildCourseQuery(String content) {
		String publish = "", stage = "", subject = "", grade = "", term = "";

		{
			// All five keys are overwritten on each call, so nothing carries over from an earlier
			// query.
			grade = findFirstMatch(gradeNames, content);
			classInfo.put("grade", grade);
		}

		{
			publish = findFirstMatch(publishNames, content);
			classInfo.put("publish", publish);
		}
		{
			stage = findFirstMatch(stageNames, content);
			classInfo.put("stage", stage);
		}

		{
			subject = findFirstMatch(subjectNames, content);
			classInfo.put("class", subject);
		}

		{
			term = findFirstMatch(termNames, content);
			classInfo.put("term", term);
		}

		if (TextUtils.isEmpty((String) classInfo.get("grade"))) {
			classInfo.put("term",
					""); /* if no grade specified, ignore term (e.g. 上册/下册) */
		}

		// An explicit junior-middle stage maps 一/二/三年级 to 七/八/九年级; an explicit senior-high stage
		// drops the grade.
		if (!TextUtils.isEmpty((String) classInfo.get("stage"))) {
			String _stage = (String) classInfo.get("stage");
			if (_stage.contains("初中")) {
				if (((String) classInfo.get("grade")).contains("一年级")) {
					classInfo.put("stage", "初中");
					classInfo.put("grade", "七年级");
				} else if (((String) classInfo.get("grade")).contains("二年级")) {
					classInfo.put("stage", "初中");
					classInfo.put("grade", "八年级");
				} else if (((String) classInfo.get("grade")).contains("三年级")) {
					classInfo.put("stage", "初中");
					classInfo.put("grade", "九年级");
				}
			} else if (((String) classInfo.get("stage")).contains("高中")) {
				classInfo.put("grade", ""); /* 高中不说年级 */
			}
		}

		if (!TextUtils.isEmpty((String) classInfo.get("grade"))) {
			// _grade is read once here, so rewrites made inside this block do not change the later
			// high-school check.
			String _grade = (String) classInfo.get("grade");
			// With no stage spoken, the stage is inferred from the grade, and 初一 to 初三 are also
			// rewritten to 七 to 九年级.
			if (TextUtils.isEmpty((String) classInfo.get("stage"))) {
				if (_grade.contains("一年级") || _grade.contains("二年级")
						|| _grade.contains("三年级") || _grade.contains("四年级")
						|| _grade.contains("五年级") || _grade.contains("六年级")) {
					classInfo.put("stage", "小学");
				} else if (_grade.contains("七年级") || _grade.contains("八年级")
						|| _grade.contains("九年级")) {
					classInfo.put("stage", "初中");
				} else if (_grade.contains("初一")) {
					classInfo.put("stage", "初中");
					classInfo.put("grade", "七年级");
				} else if (_grade.contains("初二")) {
					classInfo.put("stage", "初中");
					classInfo.put("grade", "八年级");
				} else if (_grade.contains("初三")) {
					classInfo.put("stage", "初中");
					classInfo.put("grade", "九年级");
				}
			}

			// Without a publisher the stage is cleared. Example: "初二数学" becomes stage 初中 and grade
			// 八年级, then loses the stage, giving "数学八年级".
			if (TextUtils.isEmpty((String) classInfo.get("publish"))) {
				classInfo.put("stage", "");
			}

			// This runs after the publisher check, so high-school grades keep stage 高中 even with
			// no publisher: "高一物理" yields "高中物理".
			if (_grade.contains("高一") || _grade.contains("高二")
					|| _grade.contains("高三")) {
				classInfo.put("stage", "高中");
				classInfo.put("grade", ""); /* 高中不说年级，如：高一指定为高中 */
			}
		}

		// A stage with no subject gets subjectNames[0] as its subject.
		if (!TextUtils.isEmpty((String) classInfo.get("stage"))
				&& TextUtils.isEmpty((String) classInfo.get("class"))) {
			classInfo.put("class", subjectNames[0]); /* 默认为语文 */
		}

		MyLog.d(logTag, "grade" + (String) classInfo.get("grade")
				+ (String) classInfo.get("term"));

		String query = (String) classInfo.get("publish")
				+ (String) classInfo.get("stage")
				+ (String) classInfo.get("class")
				+ (String) classInfo.get("grade")
				+ (String) classInfo.get("term");

		if (TextUtils.isEmpty(query))
			query = content;

		return query;
	}

	/**
	 * Raw map whose values are all Strings; initClassInfo and buildCourseQuery put only Strings,
	 * and the casts throughout depend on that.
	 */
	private HashMap classInfo;

	private void initClassInfo() {
		classInfo = new HashMap();

		classInfo.put("publish", "");
		classInfo.put("stage", "");
		classInfo.put("class", "");
		classInfo.put("grade", "");
		classInfo.put("term", "");
	}

	/**
	 * Only speaks whether the online-class app is installed; it does not download or install
	 * anything.
	 */
	private void announceInstallStatus() {
		if (BaseUtils.checkPackageInstalled(context,
				"com.wyt.iexuetang.tv.jiaoyuyun")) {
			SpeechUtils.sendAudioTextToSynthesizerService(context,
					"亲，该设备已安装在线课堂，不需要再次下载安装！");
		} else {
			SpeechUtils.sendAudioTextToSynthesizerService(context,
					"抱歉,该设备未找到语音版教育软件");
		}
	}

	/**
	 * Matches keywords in a fixed order, so earlier checks shadow later ones: "退出全屏" must be
	 * tested before plain "全屏". Returns true when the utterance is handled, spoken refusals
	 * included. Returns false for empty input, a null context, or a search while the app is not
	 * installed.
	 */
	private boolean handleCommand(Context context, String content) {
		if (TextUtils.isEmpty(content) || context == null)
			return false;

		// Mentioning the app itself either answers an install request or launches the app.
		if (content.contains("在线") || content.contains("教育软件")) {
			if (content.contains("下载") || content.contains("安装")) {
				announceInstallStatus();
			} else {
				stop();
			}
			return true;
		} else if (content.contains("下一课") || content.contains("下一节")
				|| content.contains("下一集") || content.contains("下一个")) {
			return sendControlAction(context, "ToNext");
		} else if (content.contains("暂停")) {
			return sendControlAction(context, "Pause");
		} else if (content.contains("重唱")) {
			return sendControlAction(context, "Replay");
		} else if (content.contains("全屏") && content.contains("退出")) {
			return sendControlAction(context, "ExitFullscreen");
		} else if (content.contains("全屏")) {
			return sendControlAction(context, "Fullscreen");
		} else if (content.contains("返回")) {
			return sendControlAction(context, "Return");
		} else if (content.contains("上一页")) {
			return sendControlAction(context, "PrePage");
		} else if (content.contains("下一页")) {
			return sendControlAction(context, "NextPage");
		} else if (content.contains("开始录音")) {
			return sendControlAction(context, "StartRec");
		} else if (content.contains("停止录音")) {
			return sendControlAction(context, "StopRec");
		} else if (content.contains("上一课") || content.contains("上一节")
				|| content.contains("上一集") || content.contains("上一个")) {
			SpeechUtils.sendAudioTextToSynthesizerService(context,
					"抱歉,当前页面不支持");
			return true;
		} else {
			// Seek words together with a time unit are refused aloud; seek words alone fall
			// through to the checks below.
			do {
				if (!(content.contains("快进") || content.contains("快退")
						|| content.contains("倒退") || content.contains("后退")
						|| content.contains("前进") || content.contains("向前"))) {
					break;
				}

				if (content.contains("分") || content.contains("秒")
						|| content.contains("小时")) {
					SpeechUtils.sendAudioTextToSynthesizerService(context,
							"抱歉,当前页面不支持");
					return true;
				}
			} while (false);

			// An ordinal such as "第三课" selects an item when a number string is found. If none is
			// found, the 播放 check is skipped and the text goes on to search.
			if (content.contains("第") && (content.contains("个")
					|| content.contains("课") || content.contains("节") || content
						.contains("集"))) {
				String s = BaseUtils.getChineseNumberString(content);
				if (!TextUtils.isEmpty(s)) {
					int nIndex = BaseUtils.chineseToNumber(s);
					sendSelectClassIndex(context, nIndex);
					return true;
				}
			} else if (content.contains("播放")) {
				// Only utterances shorter than six characters count as a bare play command; longer
				// ones containing 播放 are searched.
				if (content.length() < 6) {
					return sendControlAction(context, "Play");
				}
			}

			// Longer phrases are passed before their shorter prefixes, so 我要学 is never tried on
			// text that still holds 我要学习.
			content = WordsUtils.deleteSpecialWord(content, "我要学习");
			content = WordsUtils.deleteSpecialWord(content, "我想学习");
			content = WordsUtils.deleteSpecialWord(content, "我要学");
			content = WordsUtils.deleteSpecialWord(content, "我想学");
			content = WordsUtils.deleteSpecialWord(content, "我想读书");
			content = WordsUtils.deleteSpecialWord(content, "我要读书");

			// Empty text after stripping only launches the app.
			if (TextUtils.isEmpty(content)) {
				stop();
				return true;
			}
			if (BaseUtils.checkPackageInstalled(context,
					"com.wyt.iexuetang.tv.jiaoyuyun") == true) {
				return sendSearchAction(context, buildCourseQuery(content));
			}

			return false;
		}
	}

	@Override
	public boolean handleText(String content) {
		// Unhandled text gets a spoken unknown-command prompt, and the method still reports true.
		if (handleCommand(context, content))
			return true;

		SpeechUtils.sendAudioFileToSynthesizerService(context,
				"asr.audio.play.unknown");
		return true;
	}
	
	@Override
	public boolean isPlaying() {
		// Playing state comes only from the OS version: true above API level 28, whatever the app
		// is doing.
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
	}

	@Override
	public void setCategory(String strCategory) {
	}

	@Override
	public void setPackageName(String strPackage) {
		currentPackage = strPackage;
	}

	@Override
	public void stop() {
		try {
			// Launches the app's main activity. Any exception, such as when the package has no
			// launch intent, becomes a spoken prompt and a log line.
			Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.wyt.iexuetang.tv.jiaoyuyun");
			context.startActivity(intent);

		} catch (Exception e) {
			SpeechUtils.sendAudioTextToSynthesizerService(
					context,
					"抱歉,该设备未添加语音教育功能");
			MyLog.d(logTag, "open acme class failed, no app installed!");
		}
	}

}
