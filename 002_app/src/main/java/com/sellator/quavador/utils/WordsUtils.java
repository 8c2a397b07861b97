/*
 * Helpers for voice-command handling: trimming or replacing keywords in recognized text,
 * converting Chinese characters to pinyin, and sending requests by Intent action to services
 * inside this same package. Key presses go through the input method service when this app is the
 * default input method. Otherwise they become "input keyevent" commands that BaseUtils sends to a
 * separate installed package, from a background thread after a delay. Every method is static
 * synchronized, so calls from any thread, including the plain text helpers, are serialized on the
 * class lock.
 */
package com.sellator.quavador.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

public class WordsUtils {

    public static final long SIMULATE_KEY_ACTION_DELAY = 2500;
    /**
     * Delays are in milliseconds, and the short one is the pause each fallback and digit path
     * waits before sending its first key.
     */
    public static final long SIMULATE_KEY_ACTION_DELAY_SHORT = 500;
    public static final long ASR_RECOGNIZE_VIEW_CLOSE_DELAY = 1500;

    /**
     * Bundle keys and values read by the monitor service: ACTION_TOAST_SHOW carries toast text,
     * and ASR_AIMIC_ACTION carries ASR_AIMIC_VOICE_CLOSE_VIEW to close the recognition view.
     */
    public static final String ACTION_TOAST_SHOW = "msg.action.toast.show";
    public static final String ASR_AIMIC_ACTION = "asr.aimic.action";
    public static final String ASR_AIMIC_VOICE_CLOSE_VIEW = "asr.aimic.voice.close.view";
    public static String NATIVE_LIBRARY_SECOND_PATH;

    /**
     * Removes every occurrence, not just the first, so deleting "ab" from "xabyab" gives "xy"; a
     * null or empty input returns the message as it was.
     */
    public static synchronized String deleteSpecialWord(final String message, final String keyWords) {
        if (TextUtils.isEmpty(keyWords) || TextUtils.isEmpty(message)) {
            return message;
        }

        try {
            if (message.contains(keyWords)) {
                return message.replace(keyWords, "");
            }
        } catch (Exception e) {

        }

        return message;
    }

    /**
     * Drops everything up to and including the first match, so "open the app" with "the " gives
     * "app".
     */
    public static synchronized String deleteSpecialWordAndBefore(final String message, final String keyWords) {
        if (TextUtils.isEmpty(keyWords) || TextUtils.isEmpty(message)) {
            return message;
        }

        try {
            int offset = message.indexOf(keyWords);
            if (offset >= 0) {
                return message.substring(offset + keyWords.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return message;
    }

    /**
     * Strips a single leading copy only, so "aab" with "a" gives "ab".
     */
    public static synchronized String deleteStartWords(final String message, final String keyWords) {
        if (TextUtils.isEmpty(keyWords) || TextUtils.isEmpty(message)) {
            return message;
        }

        try {
            if (message.startsWith(keyWords)) {
                return message.substring(keyWords.length());
            }
        } catch (Exception e) {

        }

        return message;
    }

    /**
     * Strips a single trailing copy by cutting the keyword length off the end, so "play it" with "
     * it" gives "play".
     */
    public static synchronized String deleteEndWords(final String message, final String keyWords) {
        if (TextUtils.isEmpty(keyWords) || TextUtils.isEmpty(message)) {
            return message;
        }

        try {
            if (message.endsWith(keyWords)) {
                return message.substring(0, message.length() - keyWords.length());
            }
        } catch (Exception e) {

        }

        return message;
    }

    public static synchronized String replaceSpecialWord(final String message, final String keyWords,
                                                         final String value) {
        // An empty replacement also returns the message unchanged, so this method never deletes
        // text; deleteSpecialWord does that.
        if (TextUtils.isEmpty(keyWords) || TextUtils.isEmpty(value) || TextUtils.isEmpty(message)) {
            return message;
        }

        try {
            if (message.contains(keyWords)) {
                return message.replace(keyWords, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return message;
    }

    /**
     * Keeps the text before the first match, so "turn on light" with " on" gives "turn". Because
     * the check is offset > 0, a keyword at the very start returns the whole message, not an empty
     * string.
     */
    public static synchronized String deleteSpecialWordAndAfter(final String message, final String keyWords) {
        if (TextUtils.isEmpty(keyWords) || TextUtils.isEmpty(message)) {
            return message;
        }

        try {
            int offset = message.indexOf(keyWords);
            if (offset > 0) {
                return message.substring(0, offset);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return message;
    }

    /**
     * Keeps text through the end of the first match, so "abcde" with "bc" gives "abc".
     */
    public static synchronized String getSpecialWordAndBefore(final String message, final String keyWords) {
        if (TextUtils.isEmpty(keyWords) || TextUtils.isEmpty(message)) {
            return message;
        }

        try {
            int offset = message.indexOf(keyWords);
            if (offset >= 0) {
                return message.substring(0, offset + keyWords.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return message;
    }

    /**
     * Keeps the first match and everything after it, so "abcde" with "bc" gives "bcde"; with no
     * match the whole message comes back.
     */
    public static synchronized String getSpecialWordAndAfter(final String message, final String keyWords) {
        if (TextUtils.isEmpty(keyWords) || TextUtils.isEmpty(message)) {
            return message;
        }

        try {
            int offset = message.indexOf(keyWords);
            if (offset >= 0) {
                return message.substring(offset);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return message;
    }

    /**
     * Nothing is shown here: the text goes to the monitor service under ACTION_TOAST_SHOW, and
     * that service displays it.
     */
    public static synchronized void toastShow(final Context context, final String message) {
        MyLog.d("toast", message);
        WordsUtils.sendActionToMonitorService(context, ACTION_TOAST_SHOW, message);
    }

    /**
     * Sends one string extra stored under the key inputAction. From Android O on,
     * startForegroundService is needed to start a service from the background, and the service
     * must then call startForeground soon after.
     */
    public static synchronized void sendActionToMonitorService(final Context context,
                                                              final String inputAction,
                                                              final String extra) {
        Intent monitorService = new Intent();
        monitorService.setAction("com.sylelin.voiceplus.start");
        monitorService.setPackage(context.getPackageName());

        Bundle bundle = new Bundle();
        bundle.putString(inputAction, extra);
        monitorService.putExtras(bundle);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(monitorService);
        } else {
            context.startService(monitorService);
        }
    }

    /**
     * Text to speak and an audio file path go to the same synthesizer action and differ only by
     * bundle key, asr.audio.text versus asr.audio.play; start failures are logged and swallowed.
     */
    public static synchronized void sendAudioTextToSynthesizerService(final Context context, final String message) {
        try {
            Intent ttsService = new Intent();
            ttsService.setAction("com.sellator.quavador.action.synthesizer");
            ttsService.setPackage(context.getPackageName());

            Bundle bundle = new Bundle();
            bundle.putString("asr.audio.text", message);
            ttsService.putExtras(bundle);
            context.startService(ttsService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void sendAudioFileToSynthesizerService(final Context context, final String filePath) {
        try {
            Intent ttsService = new Intent();
            ttsService.setAction("com.sellator.quavador.action.synthesizer");
            ttsService.setPackage(context.getPackageName());

            Bundle bundle = new Bundle();
            bundle.putString("asr.audio.play", filePath);
            ttsService.putExtras(bundle);
            context.startService(ttsService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void forceCloseAsrView(Context context) {
        sendActionToMonitorService(context, ASR_AIMIC_ACTION, ASR_AIMIC_VOICE_CLOSE_VIEW);
    }

    /**
     * Returns false without sending anything unless this app is the default input method. The key
     * code, action, repeat count and delay travel as extras for the input method service to act
     * on.
     */
    public static synchronized boolean requireKeyAction(Context context, int key_code,
                                                        int key_action, int repeat_times,
                                                        long delay_ms) {
        String inputMethodPkg = BaseUtils.getDefaultInputMethodPkgName(context);
        if (TextUtils.isEmpty(inputMethodPkg)
                || !inputMethodPkg.equals(context.getPackageName())) {
            return false;
        }

        try {
            Intent inputMethodService = new Intent();
            inputMethodService.setAction("com.sellator.quavador.action.inputmethod");
            inputMethodService.setPackage(context.getPackageName());

            Bundle bundle = new Bundle();
            bundle.putString("asr.input.action", "asr.input.keyevent");
            bundle.putInt("KeyCode", key_code);
            bundle.putInt("KeyAction", key_action);
            bundle.putInt("RepeatTimes", repeat_times);
            bundle.putLong("DelayMs", delay_ms);
            inputMethodService.putExtras(bundle);
            inputMethodService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startService(inputMethodService);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Closes the recognition view first, then tries the input method with key action -1, one
     * repeat and the short delay. If that route is refused and the other package is installed, one
     * key is sent on a new thread after SIMULATE_KEY_ACTION_DELAY_SHORT. Returns false only when
     * neither route is available.
     */
    public static synchronized boolean requireKeyActionDefault(Context context, int key_code) {
        forceCloseAsrView(context);

        if (requireKeyAction(context, key_code,
                -1, 1, SIMULATE_KEY_ACTION_DELAY_SHORT)) {
            return true;
        }

        if (BaseUtils.checkPackageInstalled(context, "com.sellator.TVManager")) {
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(SIMULATE_KEY_ACTION_DELAY_SHORT);
                        BaseUtils.sendActionToTVManagerService(context,
                                "input keyevent " + key_code + " \n");
                    } catch (Exception e) {
                        MyLog.e("InputKey", e.toString());
                    }

                }
            }.start();

            return true;
        }

        return false;
    }

    /**
     * Unlike the two-argument form, this does not close the recognition view first. On the
     * fallback path, repeat_times below 1 is raised to 1, and keys go out delay_ms after the call
     * with 1000 ms between them, so 3 repeats with a 500 ms delay send at about 0.5 s, 1.5 s and
     * 2.5 s.
     */
    public static synchronized boolean requireKeyActionDefault(Context context, int key_code,
                                                               int repeat_times, long delay_ms) {
        if (requireKeyAction(context, key_code,
                -1, 1, delay_ms)) {
            return true;
        }

        if (BaseUtils.checkPackageInstalled(context, "com.sellator.TVManager")) {
            new Thread() {
                public void run() {
                    try {
                        int run_times = Math.max(1, repeat_times);
                        Thread.sleep(delay_ms);
                        while (run_times-- > 0) {
                            BaseUtils.sendActionToTVManagerService(context,
                                    "input keyevent " + key_code + " \n");
                            Thread.sleep(1000);
                        }
                    } catch (Exception e) {
                        MyLog.e("InputKey", e.toString());
                    }

                }
            }.start();

            return true;
        }

        return false;
    }

    public static synchronized boolean requireNumKeyAction(Context context, final String numString) {
        if (TextUtils.isEmpty(numString)) {
            return false;
        }

        if (!BaseUtils.checkNumString(numString)) {
            return false;
        }

        // Both routes are checked up front so the method can return false synchronously, before
        // any thread is started.
        final String inputMethodPkg = BaseUtils.getDefaultInputMethodPkgName(context);

        boolean isInputMethod = !TextUtils.isEmpty(inputMethodPkg)
                && inputMethodPkg.equals(context.getPackageName());
        boolean isInstalledTVManager = BaseUtils.checkPackageInstalled(context, "com.sellator.TVManager");

        if (!(isInputMethod || isInstalledTVManager)) {
            return false;
        }

        forceCloseAsrView(context);

        new Thread() {
            public void run() {
                try {
                    // The default input method is read again inside the thread, so the route is
                    // picked at send time rather than at call time.
                    String defaultInputMethodPkg = BaseUtils.getDefaultInputMethodPkgName(context);
                    boolean isInputMethod = !TextUtils.isEmpty(defaultInputMethodPkg)
                            && defaultInputMethodPkg.equals(context.getPackageName());

                    Thread.sleep(SIMULATE_KEY_ACTION_DELAY_SHORT);
                    // After the first 500 ms, each digit costs 350 ms on the input method route
                    // and 500 ms on the other route, so "123" sent the second way takes about 2 s.
                    for (int i = 0; i < numString.length(); i++) {
                        // '0'..'9' map to key codes 7..16
                        int key_code = numString.charAt(i) - 41;
                        if (isInputMethod) {
                            requireKeyAction(context, key_code,
                                    -1, 1, 0);
                        } else {
                            BaseUtils.sendActionToTVManagerService(context,
                                    "input keyevent " + key_code + " \n");
                            Thread.sleep(150);
                        }
                        Thread.sleep(350);
                    }

                } catch (Exception e) {
                    MyLog.e("InputKey", e.toString());
                }

            }
        }.start();

        return true;
    }

    /**
     * Converts only characters in U+4E00..U+9FA5 and skips all others. The first reading of each
     * converted character is joined with single spaces, in lowercase, with the tone as a trailing
     * digit and ü written as v.
     */
    public static synchronized String getHanyuPinyin(final String values) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        // 输出设置，大小写，音标方式
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITH_TONE_NUMBER);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);

        StringBuilder pinyinMixDes = new StringBuilder();
        try {
            char[] input = values.toCharArray();
            for (char curChar : input) {
                //判断是否为汉字，如果是返回拼音
                if (java.lang.Character.toString(curChar).matches("[\\u4E00-\\u9FA5]+")) {
                    // A character with several readings contributes only the first entry of the
                    // returned array.
                    String[] temp = PinyinHelper.toHanyuPinyinStringArray(curChar, format);
                    pinyinMixDes.append(temp[0]);
                    pinyinMixDes.append(" ");
                }
            }
            // Removes the trailing space. If nothing matched, the builder is empty, this throws,
            // and the catch leaves an empty string as the result.
            pinyinMixDes.deleteCharAt(pinyinMixDes.length() - 1);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return pinyinMixDes.toString();
    }

    /**
     * Uses the same filter and format but appends only the first letter of each first reading,
     * with no separator, so two matching characters give two letters and the tone digit at the end
     * never appears.
     */
    public static synchronized String getHanyuPinyinFirstLetter(final String values) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        // 输出设置，大小写，音标方式
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITH_TONE_NUMBER);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);

        StringBuilder pinyinMixDes = new StringBuilder();
        try {
            char[] input = values.toCharArray();
            for (char curChar : input) {
                //判断是否为汉字，如果是返回拼音
                if (java.lang.Character.toString(curChar).matches("[\\u4E00-\\u9FA5]+")) {
                    String[] temp = PinyinHelper.toHanyuPinyinStringArray(curChar, format);
                    pinyinMixDes.append(temp[0].charAt(0));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pinyinMixDes.toString();
    }

}
