/*
 * Turns recognized speech into simulated key presses for one customer ID and passes all other
 * speech on as text. handleAsrText is the gated entry. It calls handleCommand, which lowercases
 * the text and maps fixed phrases to D-pad, digit, letter, back, enter, delete or power keys. When
 * nothing matches, a short-lived background thread puts the text on the clipboard and then presses
 * F1. The text is also handed to GeneralController for parsing. pressKey closes the ASR view
 * before each key and has a fallback sending path.
 */
package app.voice;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.sellator.quavador.analyze.general.GeneralController;
import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;
import com.sellator.quavador.utils.WordsUtils;

import app.device.AppConfig;

public class KeyCommandController {
	private static KeyCommandController instance;
	/**
	 * Reset to false in the constructor and set true only when the customer ID equals
	 * AppConfig.codeC; handleAsrText reads it.
	 */
	private static boolean enabled = false;
	private Context context;
	private String logTag = "VKController";

	private KeyCommandController(Context context) {
		this.context = context;
		enabled = false;
		MyLog.d(logTag, "init instance");

		// enable only for the matching customer id
		String customer_id = CustomerController.getInstance(context)
				.getCustomerId();
		if (!TextUtils.isEmpty(customer_id)
				&& AppConfig.codeC.equals(customer_id)) {
			enabled = true;
		}
	}

	/**
	 * Lazy, unsynchronized singleton: later calls return the first instance and ignore their
	 * context argument.
	 */
	public static KeyCommandController getInstance(Context context) {
		if (instance == null)
			instance = new KeyCommandController(context);
		return instance;
	}

	/**
	 * Runs on a new thread that is given its own Looper. The clip is set before F1 is pressed, so
	 * the target can read the text when the key arrives. The Looper is quit before Looper.loop, so
	 * the thread then ends.
	 */
	private void copyInBackground(final String text) {
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Looper.prepare();
						copyToClipboard(context, text);
						pressKey(KeyEvent.KEYCODE_F1);
						Looper.myLooper().quitSafely();
						Looper.loop();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches a single Arabic digit or Chinese numeral only, so 十 or 12 return false and
	 * handleCommand goes on to later branches.
	 */
	private boolean handleDigitKey(String action) {
		if (action.equals("0") || action.equals("零")) {
			pressKey(KeyEvent.KEYCODE_0);
			MyLog.d(logTag, "key action: 0");
		} else if (action.equals("1") || action.equals("一")) {
			pressKey(KeyEvent.KEYCODE_1);
			MyLog.d(logTag, "key action: 1");
		} else if (action.equals("2") || action.equals("二")) {
			pressKey(KeyEvent.KEYCODE_2);
			MyLog.d(logTag, "key action: 2");
		} else if (action.equals("3") || action.equals("三")) {
			pressKey(KeyEvent.KEYCODE_3);
			MyLog.d(logTag, "key action: 3");
		} else if (action.equals("4") || action.equals("四")) {
			pressKey(KeyEvent.KEYCODE_4);
			MyLog.d(logTag, "key action: 4");
		} else if (action.equals("5") || action.equals("五")) {
			pressKey(KeyEvent.KEYCODE_5);
			MyLog.d(logTag, "key action: 5");
		} else if (action.equals("6") || action.equals("六")) {
			pressKey(KeyEvent.KEYCODE_6);
			MyLog.d(logTag, "key action: 6");
		} else if (action.equals("7") || action.equals("七")) {
			pressKey(KeyEvent.KEYCODE_7);
			MyLog.d(logTag, "key action: 7");
		} else if (action.equals("8") || action.equals("八")) {
			pressKey(KeyEvent.KEYCODE_8);
			MyLog.d(logTag, "key action: 8");
		} else if (action.equals("9") || action.equals("九")) {
			pressKey(KeyEvent.KEYCODE_9);
			MyLog.d(logTag, "key action: 9");
		} else {
			return false;
		}
		return true;
	}

	public boolean handleCommand(String action) {
		MyLog.d(logTag, "do:");
		try {
			action = action.toLowerCase();
			// Uses contains, not equals, so any phrase with 开机 or 关机 sends the power key. The key
			// goes through the delayed send with 500L, after the ASR view is closed.
			if (action.contains("开机") || action.contains("关机")) {
				// power key
				WordsUtils.forceCloseAsrView(context);
				SpeechUtils.sendKeyEventDelayed(context, KeyEvent.KEYCODE_POWER, 500L);
				MyLog.d(logTag, "key action: power");
				return true;
			} else if (action.equals("返回") || action.equals("退出")) {
				// Back and enter call requireKeyActionDefault directly, skipping pressKey and its
				// closing of the ASR view.
				SpeechUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_BACK);
				MyLog.d(logTag, "key action: esc");
				return true;
			} else if (action.equals("右")) {
				pressKey(KeyEvent.KEYCODE_DPAD_RIGHT);
				MyLog.d(logTag, "key action: right");
				return true;
			} else if (action.equals("下")) {
				pressKey(KeyEvent.KEYCODE_DPAD_DOWN);
				MyLog.d(logTag, "key action: down");
				return true;
			} else if (action.equals("左")) {
				pressKey(KeyEvent.KEYCODE_DPAD_LEFT);
				MyLog.d(logTag, "key action: left");
				return true;
			} else if (action.equals("上")) {
				pressKey(KeyEvent.KEYCODE_DPAD_UP);
				MyLog.d(logTag, "key action: up");
				return true;
			} else if (action.equals("确认") || action.equals("ok")
					|| action.equals("看不清")) {
				SpeechUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_ENTER);
				MyLog.d(logTag, "key action: ok");
				return true;
			} else if (handleDigitKey(action)) {
				return true;
			} else if (action.equals("点") || action.equals("设置")) {
				pressKey(KeyEvent.KEYCODE_PERIOD);
				MyLog.d(logTag, "key action: .");
				return true;
			} else if (action.equals("联网") || action.equals("wifi")) {
				pressKey(KeyEvent.KEYCODE_Q);
				MyLog.d(logTag, "key action: Q");
				return true;
			} else if (action.contains("网络设置") || action.contains("网络连接")
					|| action.contains("网路设置") || action.contains("打开网络")
					|| action.contains("打开wifi") || action.contains("wifi设置")
					|| action.contains("wifi连接")
					|| action.contains("wi-fi setting")
					|| action.contains("wifi setting")
					|| action.contains("ethernet setting")
					|| action.contains("internet setting")) {
				pressKey(KeyEvent.KEYCODE_Q);
				MyLog.d(logTag, "key action: Q");
				return true;
			} else if (action.contains("账号")) {
				pressKey(KeyEvent.KEYCODE_W);
				MyLog.d(logTag, "key action: W");
				return true;
			} else if (action.contains("人脸")) {
				pressKey(KeyEvent.KEYCODE_E);
				MyLog.d(logTag, "key action: E");
				return true;
			} else if (action.contains("游客")) {
				pressKey(KeyEvent.KEYCODE_R);
				MyLog.d(logTag, "key action: R");
				return true;
			} else if (action.contains("自测模式")) {
				pressKey(KeyEvent.KEYCODE_T);
				MyLog.d(logTag, "key action: T");
				return true;
			} else if (action.contains("医生模式")) {
				pressKey(KeyEvent.KEYCODE_Y);
				MyLog.d(logTag, "key action: Y");
				return true;
			} else if (action.contains("大屏模式")) {
				pressKey(KeyEvent.KEYCODE_U);
				MyLog.d(logTag, "key action: U");
				return true;
			} else if (action.contains("检测类目")) {
				pressKey(KeyEvent.KEYCODE_I);
				MyLog.d(logTag, "key action: I");
				return true;
			} else if (action.contains("检查更新")) {
				pressKey(KeyEvent.KEYCODE_S);
				MyLog.d(logTag, "key action: S");
				return true;
			} else if (action.equals("删除")) {
				pressKey(KeyEvent.KEYCODE_DEL);
				MyLog.d(logTag, "key action: backspace");
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns false only when disabled. Once enabled, every input counts as handled, because
	 * unmatched text is still copied and parsed.
	 */
	public boolean handleAsrText(String asr_text) {
		if (!enabled) {
			return false;
		}

		MyLog.d(logTag, "raw asr:" + asr_text);

		// check command first
		if (handleCommand(asr_text)) {
			return true;
		}

		// not a command: copy the text to the clipboard
		copyInBackground(asr_text);

		// general mode
		GeneralController.getInstance(context).parseAsrText(asr_text);
		return true;
	}

	private void copyToClipboard(Context context, String text) {
		ClipboardManager clipboardManager = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// The first argument is only the clip's label; the spoken text is stored as plain-text
		// content.
		ClipData clipData = ClipData.newPlainText("AI_ACME_CLIP", text);
		clipboardManager.setPrimaryClip(clipData);
	}

	/**
	 * A key of -1 returns false. Any other code returns true whether or not a send succeeded.
	 * requireKeyActionDefault is used only when requireKeyAction returns false.
	 */
	private boolean pressKey(int key) {
		if (key != -1) {
			WordsUtils.forceCloseAsrView(context);
			if (!SpeechUtils.requireKeyAction(context, key, -1, 0, 500L)) {
				SpeechUtils.requireKeyActionDefault(context, key, 0, 500L);
			}
			return true;
		}

		return false;
	}
}
