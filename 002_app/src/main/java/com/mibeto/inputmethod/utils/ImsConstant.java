/*
 * Shared string keys for actions, messages and speech-recognition events, with some built by
 * appending a suffix to a prefix constant, plus two global switches.
 */
package com.mibeto.inputmethod.utils;

public class ImsConstant {

    public static final String IMS_MSG_ACTION = "msg.action";
    public static final String IMS_ACTION = "input.action";

    public static final String IMS_MSG_ACTION_LOCALE_CHANGE = IMS_MSG_ACTION + ".locale.change";
    public static final String IMS_ACTION_VOICE_DISABLE = IMS_ACTION + ".voice.disable";
    /**
     * Built on IMS_MSG_ACTION, not IMS_ACTION, so its value is "msg.action.keyboard.change".
     */
    public static final String IMS_ACTION_KEYBOARD_CHANGE = IMS_MSG_ACTION + ".keyboard.change";
    public static final String ACTION_TOAST_SHOW = IMS_MSG_ACTION + ".toast.show";

    public static final String ASR_START = "asr.start";
    public static final String ASR_STATUS = "asr.Status";
    
    public static final String ASR_INPUT_ACTION = "asr.input.action";

    /**
     * Gives "asr.input.action.start" and "asr.input.action.stop", which differ from
     * ASR_INPUT_START, "asr.input.start".
     */
    public static final String ASR_INPUT_ACTION_START = ASR_INPUT_ACTION + ".start";
    public static final String ASR_INPUT_ACTION_STOP = ASR_INPUT_ACTION + ".stop";
    public static final String ASR_INPUT_START = "asr.input.start";
    public static final String ASR_INPUT_KEYEVENT = "asr.input.keyevent";
    public static final String ASR_INPUT_MSG = "asr.input.msg";
    public static final String ASR_INPUT_TEXT = "asr.input.text";
    public static final String ASR_INPUT_VOICE_KEY= "asr.input.voice.key";

    public static final String CALLBACK_EVENT_ASR_BEGIN = "asr.begin";
    public static final String CALLBACK_EVENT_ASR_READY = "asr.ready";
    public static final String CALLBACK_EVENT_ASR_EXIT = "asr.exit";

    public static final String ASR_INPUT_MODE = "asr.input.mode";

    /**
     * Not final, so these are process-wide switches that any code can change at runtime; both
     * start false.
     */
    public static boolean DISABLE_IMS_CONTINUOUS_INPUT = false;
    public static boolean FIT_IMS_NAVIGATION_BAR = false;

}
