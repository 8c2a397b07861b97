/*
 * Turns spoken text into short key strings and delivers each one to a service in an external
 * package. Delivery uses an explicit-component startService intent that carries the key as the
 * vst_key extra. handleCommand wraps dispatchCommand, which returns false at once if that package
 * is missing. Otherwise it lowercases the text and runs keyword checks in a fixed order, and the
 * first hit decides the key. Signal-source phrases go through selectSignalSource, which strips
 * spaces before matching.
 */
package app.voice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class ExtUiCommandController {
	private static ExtUiCommandController instance;
	private Context context;
	private String logTag = "WstController";

	private ExtUiCommandController(Context context) {
		this.context = context;
	}

	/**
	 * Lazy, unsynchronized singleton: later calls return the first instance and ignore their
	 * context argument.
	 */
	public static ExtUiCommandController getInstance(Context context) {
		if (instance == null)
			instance = new ExtUiCommandController(context);
		return instance;
	}

	public boolean isExtUiInstalled(){
		return BaseUtils.checkPackageInstalled(context, "com.vst.extui");
	}

	// ------------------------- key dispatch -------------------------

	public boolean handleCommand(String action) {
		// Any exception, including the NullPointerException a null action causes at toLowerCase,
		// is printed and turned into false.
		try {
			return dispatchCommand(action);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * A null or empty key sends nothing. True means only that startService did not throw; the
	 * external service decides what the key does.
	 */
	private boolean sendExtCommand(String key) {
		if (TextUtils.isEmpty(key))
			return false;
		try {
			Intent intent = new Intent();
			intent.setComponent(new ComponentName("com.vst.extui",
					"com.vst.extui.XiajieVoiceService"));
			intent.setAction("com.vst.xiajie.action");
			intent.putExtra("vst_key", key);
			context.startService(intent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;

	}

	// -------------------- keyword helpers --------------------

	private boolean dispatchCommand(String action) {
		if (!isExtUiInstalled()) {
			return false;
		}
		// Lowercasing lets spoken English such as HDMI, WiFi or OPS match the lowercase literals
		// below; Chinese characters are unaffected.
		String q = action.toLowerCase();

		// Order matters: specific phrases come before the general 设置 check, so 网络设置 sends
		// network_settings and 关于设置 sends about_settings rather than settings.
		if (q.contains("白板")) {
			return sendExtCommand("whiteboard");
		}
		if (q.contains("批注")) {
			return sendExtCommand("comments");
		}
		if (q.contains("欢迎词")) {
			return sendExtCommand("welcome_message");
		}
		if (q.contains("计算器")) {
			return sendExtCommand("calculator");
		}
		if (q.contains("截屏")) {
			return sendExtCommand("screenshot");
		}
		if (q.contains("录屏")) {
			return sendExtCommand("screencap");
		}
		if (q.contains("日历")) {
			return sendExtCommand("calendar");
		}
		if (q.contains("时钟")) {
			return sendExtCommand("clock");
		}
		if (q.contains("会议")) {
			return sendExtCommand("meeting");
		}
		if (q.contains("投票")) {
			return sendExtCommand("vote");
		}
		if (q.contains("文件管理")) {
			return sendExtCommand("file_manager");
		}
		if (q.contains("相机")) {
			return sendExtCommand("camera");
		}
		if (q.contains("系统检测")) {
			return sendExtCommand("system_detection");
		}
		if (q.contains("用户说明书")) {
			return sendExtCommand("user_manual");
		}
		if (q.contains("浏览器")) {
			return sendExtCommand("browser");
		}
		if (q.contains("无线投屏")) {
			return sendExtCommand("wireless_screen");
		}
		if (q.contains("办公软件")) {
			return sendExtCommand("office");
		}
		if (q.contains("网络设置")) {
			return sendExtCommand("network_settings");
		}
		if (q.contains("蓝牙设置")) {
			return sendExtCommand("bluetooth_settings");
		}
		if (q.contains("系统更新")) {
			return sendExtCommand("systemupdate_settings");
		}
		if (q.contains("关于")) {
			return sendExtCommand("about_settings");
		}
		if (q.contains("设置")) {
			return sendExtCommand("settings");
		}
		if (q.contains("开") && q.contains("蓝牙") || q.contains("蓝牙") && q.contains("设置")) {
			MyLog.d(logTag, "open bluetooth");
			return sendExtCommand("bluetooth_settings");
		}
		if (q.contains("开") && (q.contains("wifi") || q.contains("无线网络")) || q.contains("设置") && (q.contains("wifi") || q.contains("无线网络"))) {
			MyLog.d(logTag, "open wifi");
			return sendExtCommand("network_settings");
		}
		if (q.contains("开") && q.contains("网络") || q.contains("设置") && q.contains("网络")) {
			MyLog.d(logTag, "open eth");
			return sendExtCommand("network_settings");
		}
		if (q.contains("启") && q.contains("批注") || q.contains("开") && q.contains("批注")) {
			MyLog.d(logTag, "open comments");
			return sendExtCommand("comments");
		}
		// Any of these source words hands the text to selectSignalSource. If that finds no
		// specific source, the method returns false without reaching the power checks below.
		if (q.contains("hdmi") || q.contains("高清口") || q.contains("vga") || q.contains("分量") || q.contains("av") || q.contains("内置电脑") || q.contains("ops") || q.contains("多媒体") || q.contains("前置高清") || q.contains("信号源")) {
			return selectSignalSource(q);
		}
		// 直接关机 and 关机 send the same poweroff key; the first is tested separately only so it logs
		// differently.
		if (q.contains("直接关机")) {
			MyLog.d(logTag, "power direct");
			return sendExtCommand("poweroff");
		} else if (q.contains("关机")) {
			MyLog.d(logTag, "power off");
			return sendExtCommand("poweroff");
		} else if (q.contains("重启")) {
			MyLog.d(logTag, "reboot");
			return true;
		}

		return false;
	}

	private boolean selectSignalSource(String action) {
		// remove spaces
		action = WordsUtils.deleteSpecialWord(action, " ");

		String command = null;
		// hdmi2 and the front-port variants are tested before plain hdmi because their text also
		// contains hdmi. For example, 切换hdmi2 gives signal_source_hdmi2, not signal_source_hdmi1.
		if (action.contains("hdmi2") || action.contains("高清口2")) {
			command = "signal_source_hdmi2";
		}else if (action.contains("前置hdmi") || action.contains("前置高清")) {
			command = "signal_source_prehdmi";
		} else if (action.contains("hdmi") || action.contains("高清口")) {
			command = "signal_source_hdmi1";
		} else if ((action.contains("内置电脑") || action.contains("ops"))
				&& (action.contains("切换") || action.contains("打开"))) {
			command = "signal_source_ops";
		} else if (action.contains("av")
				&& (action.contains("口") || action.contains("切换"))) {
			command = "signal_source_av";
		} else if (action.contains("多媒体")
				&& (action.contains("切换") || action.contains("打开"))) {
			command = "multimedia";
		} else {
			return false;
		}

		return sendExtCommand(command);
	}
}
