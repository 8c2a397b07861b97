/*
 * Turns recognized voice text into audio and device settings, either through a bound remote
 * ShellAidl service or through the Android music stream, and reports whether the text was handled.
 * handleVoiceCommand binds lazily through initConnect, lowercases the text and tests keyword
 * groups in a fixed order; the first group that matches issues its remote calls and returns. When
 * the connection arrives, the controller registers the SoundAidl callback, mirrors the remote lock
 * mode into asrLocked, broadcasts it, and posts suggestionTask on the main-looper handler to
 * filter four controllers' app lists against packages named by the service. Binding is
 * asynchronous, so the command that starts the bind returns false unless the connection has
 * already been delivered.
 */
package app.voice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.sellator.quavador.analyze.live.LiveDexController;
import com.sellator.quavador.authorize.AuthorizeController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.aidl2.ShellAidl;
import app.aidl2.SoundAidl;
import app.device.SystemHelper;
import app.ktv.KtvController;
import app.video2.VideoController2;
import app.karaoke2.MusicController;

public class JiChangController {
    /**
     * Static, so it is shared by every instance; mute stores the music-stream volume here and
     * unmute restores it, with 0 meaning nothing was saved yet.
     */
    private static int savedVolume;
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static JiChangController instance;
    /**
     * Null until onServiceConnected runs, and set back to null on disconnect or bind failure;
     * every remote call checks it first.
     */
    private ShellAidl service;
    private Context context;
    private String logTag = "JiChangController";
    /**
     * Mirrors the remote lock mode; written by the setLevel callback and by syncAsrLockState, each
     * of which also broadcasts the matching lock or unlock action.
     */
    private boolean asrLocked;
    /**
     * Re-entry guard for suggestionTask; it is set just before the remote query and cleared after
     * the catch, so a failed update still releases it.
     */
    private boolean updating;
    /**
     * Bound to the main looper, so posted tasks such as suggestionTask run on the UI thread.
     */
    private Handler handler;
    /**
     * Non-null while a bind is pending or established, which makes initConnect a no-op; it is
     * cleared whenever binding fails so the next voice command tries again.
     */
    private ServiceConnection serviceConn;

    /**
     * Registered with the service in onServiceConnected and unregistered in onServiceDisconnected;
     * the remote side drives lock state through it.
     */
    private SoundAidl asrCallback = new SoundAidl.SoundAidlStub() {
        @Override
        public void play() throws RemoteException {
            MyLog.i(logTag, "update sound");
        }

        @Override
        public void setLevel(int sound) throws RemoteException {
            MyLog.i(logTag, "etAiSoundStatus, " + sound);
            // A level of exactly 1 locks; any other value, including 0 or negatives, unlocks.
            if (sound == 1) {
                asrLocked = true;
                SpeechUtils.sendActionToMonitorService(context, "msg.action", "msg.action.asr.lock");
            } else {
                asrLocked = false;
                SpeechUtils.sendActionToMonitorService(context, "msg.action", "msg.action.asr.unlock");
            }
        }

        @Override
        public void pause() throws RemoteException {
            MyLog.i(logTag, "OnAppBindChange");
            // Re-queries the mode instead of trusting a passed value, and through syncAsrLockState
            // this also schedules a fresh app-suggestion update.
            syncAsrLockState();
        }
    };
    /**
     * keyCode and keyAction are read only when keyPostTask runs, so both must be set before the
     * task is posted.
     */
    int keyCode;
    int keyAction;

    private Runnable keyPostTask = new Runnable() {
        public void run() {
            MyLog.d(logTag, "post key event.");
            try {
                if (service == null) {
                    return;
                }
                // Actions 0 and 1 are forwarded once; any other value sends a 0 then a 1 to the
                // service, 300 ms apart.
                if (keyAction == 0 || keyAction == 1) {
                    MyLog.d(logTag, "SetInputKeyCode:keycode " + keyCode + ", action " + keyAction);
                    service.setParams(keyCode, keyAction);
                } else {
                    service.setParams(keyCode, 0);
                    MyLog.d(logTag, "SetInputKeyCode:keycode " + keyCode + ", action 0");
                    // The sleep blocks whichever thread runs the task; on the main-looper handler
                    // that stalls the UI for 300 ms.
                    Thread.sleep(300);
                    service.setParams(keyCode, 1);
                    MyLog.d(logTag, "SetInputKeyCode:keycode " + keyCode + ", action 1");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private Runnable suggestionTask = new Runnable() {
        public void run() {
            MyLog.d(logTag, "update suggested application.");
            // Drops any other queued copies, so several posts in a row collapse into this one run.
            handler.removeCallbacks(suggestionTask);

            if (updating) {
                return;
            }

            try {
                if (service == null) {
                    return;
                }

                updating = true;
                // The service answers with a JSON array of objects, each expected to carry a
                // "package" string; if this call or the array parse throws, the whole update is
                // skipped.
                String ret = service.getName();
                MyLog.d(logTag, "get default package:" + ret);

                ArrayList scopePackags = new ArrayList();
                JSONArray configs = new JSONArray(ret);

                for (int i = 0; i < configs.length(); i++) {
                    // A malformed entry or one without "package" is skipped on its own and the
                    // loop carries on.
                    try {
                        JSONObject app = configs.getJSONObject(i);
                        String packagename = app.getString("package");
                        if (!TextUtils.isEmpty(packagename)) {
                            scopePackags.add(packagename);
                            MyLog.d(logTag, "suggested package:" + packagename);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Each of the four controllers gets the service's packages that also appear in its
                // own app list. For example, if the service names [a, b, c] and the video list
                // holds [c, a], the video suggestions become [a, c].
                ArrayList liveDexApps = LiveDexController.getInstance(context).getAppList();
                ArrayList intersect = intersect(scopePackags, liveDexApps);
                LiveDexController.getInstance(context).updateSuggestedAppList(intersect);

                ArrayList videoApps = VideoController2.getInstance(context).getAppList();
                ArrayList videoAppFiltered = intersect(scopePackags, videoApps);
                VideoController2.getInstance(context).updateSuggestedAppList(videoAppFiltered);

                ArrayList ktvApps = KtvController.getInstance(context).getAppList();
                ArrayList ktvAppFiltered = intersect(scopePackags, ktvApps);
                KtvController.getInstance(context).updateSuggestedAppList(ktvAppFiltered);

                ArrayList faverites = MusicController.getInstance(context).getAppList();
                ArrayList faveriteApps = intersect(scopePackags, faverites);
                MusicController.getInstance(context).updateSuggestedAppList(faveriteApps);

            } catch (Exception e) {
                e.printStackTrace();
            }

            updating = false;
        }
    };

    public static JiChangController getInstance(Context context) {

        if (instance == null) {
            instance = new JiChangController(context);
        }

        return instance;
    }

    private JiChangController(Context context) {
        this.context = context;
        service = null;
        asrLocked = false;
        updating = false;
        handler = new Handler(context.getMainLooper());
    }

    /**
     * Keeps the elements of the first list that the second list contains, in the first list's
     * order and with duplicates kept. Despite the parameter names, callers pass the service
     * packages first. An element that is not a String stops the loop with a ClassCastException,
     * and the items collected so far are returned; a null list gives an empty result.
     */
    private ArrayList intersect(ArrayList packages, ArrayList scopePackags) {
        ArrayList result = new ArrayList();
        try {
            for (int i = 0; i < packages.size(); i++) {
                if (scopePackags.contains(packages.get(i))) {
                    result.add((String) packages.get(i));
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Command codes: 1 mutes, 2 unmutes, 3 and 4 step up or down by one clamped to 0..max, 5 sets
     * max, 6 sets 1, and 8 sets value when it lies in 1..63; any other code, 7 included, changes
     * nothing. Every change uses FLAG_SHOW_UI, so the system volume panel appears.
     */
    private void adjustVolume(int cmd, int value) {
        AudioManager audioManager = (AudioManager) context.getSystemService(context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        MyLog.d(logTag, "volume max:" + maxVolume + ", current:" + currVolume);

        switch (cmd) {
            default:
                break;
            case 1:
                if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
                } else {
                    // Already silent, so the volume is left unchanged and only the volume panel is
                    // shown.
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                }
                break;
            case 2:
                // Unmute acts only on a silent stream. With max 15 and nothing saved, 15 / 5 gives
                // 3; a saved value outside 0..15 becomes 15 / 2 = 7.
                if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                    if (savedVolume == 0) {
                        savedVolume = maxVolume / 5;
                    } else if (savedVolume < 0 || savedVolume > maxVolume) {
                        savedVolume = maxVolume / 2;
                    }
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_SHOW_UI);
                }
                break;
            case 3:
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.min(currVolume + 1, maxVolume), AudioManager.FLAG_SHOW_UI);

                break;
            case 4:
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(currVolume - 1, 0), AudioManager.FLAG_SHOW_UI);

                break;
            case 5:
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_SHOW_UI);

                break;
            case 6:
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, AudioManager.FLAG_SHOW_UI);

                break;
            case 8:
                // The 1..63 window does not depend on the stream maximum, and 0 is ignored, so a
                // spoken zero leaves the volume unchanged.
                if (value > 0 && value < 64) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, AudioManager.FLAG_SHOW_UI);
                }
        }
    }

    /**
     * Returns false for text naming a microphone so it is not taken as a music-volume command;
     * otherwise the first matching test below wins and true is returned even if nothing matched.
     * "太" reverses the direction: "音量太小" raises by one and "声音太大" lowers by one. The caller
     * ignores the return value.
     */
    private boolean handleVolumeCommand(String text) {
        if (!(text.contains("麦克风") || text.contains("话筒"))) {
            // do nothing
        } else {
            return false;
        }

        // The "最" plus "大"/"高" or "小"/"低" tests come before the plain direction words, so "最大"
        // jumps to max instead of stepping up once.
        if (text.contains("最") && (text.contains("大") || text.contains("高"))) {
            adjustVolume(5, 0);
        } else {
            if (text.contains("最") && (text.contains("小") || text.contains("低"))) {
                adjustVolume(6, 0);
            } else {
                if (text.contains("max") || text.contains("loudest")) {
                    adjustVolume(5, 0);
                } else {
                    if (text.contains("lowest")) {
                        adjustVolume(6, 0);
                    } else {
                        if (text.contains("louder")) {
                            adjustVolume(3, 0);
                        } else {
                            if (text.contains("lower")) {
                                adjustVolume(4, 0);
                            } else {
                                if (text.contains("小") || text.contains("低") || text.contains("减")) {
                                    if (text.contains("太")) {
                                        adjustVolume(3, 0);
                                    } else {
                                        adjustVolume(4, 0);
                                    }
                                } else {
                                    if (text.contains("大") || text.contains("高") || text.contains("加")) {
                                        if (text.contains("太")) {
                                            adjustVolume(4, 0);
                                        } else {
                                            adjustVolume(3, 0);
                                        }
                                    } else {
                                        // Cancel-mute phrases are tested before plain "静音", so
                                        // "取消静音" unmutes instead of muting.
                                        if (text.contains("静音") && (text.contains("取消") || text.contains("关"))) {
                                            adjustVolume(2, 0);
                                        } else {
                                            if (text.contains("静音") || text.contains("silent")) {
                                                adjustVolume(1, 0);
                                            } else {
                                                // 如果是数字中等的话，单独处理
                                                if (text.contains("中") && !text.contains("好声音")) {
                                                    // 31 is used for "中"; the "好声音" exclusion stops that
                                                    // phrase, which also contains "中", from being read
                                                    // this way.
                                                    adjustVolume(8, 31);
                                                } else {
                                                    if (text.contains("设置") && text.contains("打开")) {
                                                        SystemHelper.openSoundSetting(context);
                                                    } else {
                                                        // A spoken number over 63 is refused with a spoken
                                                        // message and nothing is changed; otherwise it is
                                                        // passed to command 8, which ignores 0.
                                                        String chinese = BaseUtils.getChineseNumberString(text);
                                                        if (!TextUtils.isEmpty(chinese)) {
                                                            int number = BaseUtils.chineseToNumber(chinese);
                                                            if (number > 63) {
                                                                SpeechUtils.sendAudioTextToSynthesizerService(context, "最大音量63，您的设置超出范围了，请重新设置吧");
                                                                return true;
                                                            }
                                                            number = Math.min(number, 63);
                                                            adjustVolume(8, number);
                                                        }

                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return true;
    }

    private void updateAuthorizeStatus() {
        try {
            // Pushes status only when bound and when the authorize check passes; the value sent is
            // 1 plus an ID derived from the Android ID.
            if (service == null || !AuthorizeController.getInstance(context).checkAuthorize()) {
                return;
            }
            MyLog.d(logTag, "updateAuthorizeStatus, " + 1);
            service.setName(1, BaseUtils.getUuidByAndroidId(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void syncAsrLockState() {
        try {
            if (service == null) {
                return;
            }
            // Mode 1 means locked and any other value unlocked. If queryMode throws, the catch
            // skips the suggestion post as well.
            if (service.queryMode() == 1) {
                asrLocked = true;
                SpeechUtils.sendActionToMonitorService(context, "msg.action", "msg.action.asr.lock");
            } else {
                asrLocked = false;
                SpeechUtils.sendActionToMonitorService(context, "msg.action", "msg.action.asr.unlock");
            }
            MyLog.d(logTag, "lock voice asr," + asrLocked);
            // Every connect and every pause callback therefore refreshes the suggested-app lists.
            handler.post(suggestionTask);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when a keyword branch matched. It returns false when the service is not bound,
     * the text is null, no branch matched, or any exception occurs: NullPointerException and
     * RemoteException reach the final return false, and NullPointerException is swallowed without
     * a trace.
     */
    public boolean handleVoiceCommand(String voice) {

        try {
            if (service == null) {
                initConnect();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        try {
            if (service == null) {
                MyLog.d(logTag, "初始化失败");
                return false;
            }

            // Lowercasing lets the English keywords "wifi", "hdmi", "mic" and "volume" match in
            // any case.
            voice = voice.toLowerCase();

            // Branch order decides meaning. For example "麦克风音量大一点" is caught by the microphone
            // branch long before the general volume branch at the end.
            if ((voice.contains("开") && voice.contains("蓝牙"))
                    || (voice.contains("蓝牙") && voice.contains("设置"))) {

                // The log labels this call as opening Bluetooth.
                service.reset();
                MyLog.d(logTag, "open bluetooth");
                return true;

            } else if (voice.contains("开") && (voice.contains("wifi") || voice.contains("网络"))
                    || (voice.contains("设置") && (voice.contains("wifi") || voice.contains("网络")))) {

                // The log labels this call as opening Wi-Fi.
                service.start();
                MyLog.d(logTag, "open wifi");
                return true;

            } else if (voice.contains("音效") && voice.contains("控制")) {

                // Consumed without any remote call, so such phrases never reach the effect-mode
                // branch below.
                return true;

            } else if ((voice.contains("音效") && (voice.contains("模式") || voice.contains("换")))
                    || (voice.contains("效果") && (voice.contains("模式") || voice.contains("换")))
                    || voice.contains("专业效果") || voice.contains("专业模式") || voice.contains("用户效果") || voice.contains("用户模式")) {

                String chinese = BaseUtils.getChineseNumberString(voice);
                boolean userMode = voice.contains("用户");
                // 查询模式
                if (TextUtils.isEmpty(chinese) || voice.contains("一个")) {
                    int mode = service.getFlag(3);

                    MyLog.d(logTag, "get effect model [1 ~ 9] " + mode);
                    if (userMode) {
                        if (mode > 8) {
                            mode = 0;
                        }
                    } else {
                        if (mode > 5) {
                            mode = 0;
                        }
                    }

                    int duration = service.getDuration(mode);
                    MyLog.d(logTag, "set effect model [0 ~ 8] " + mode + ", ret " + duration);

                    return true;
                }

                int num = BaseUtils.chineseToNumber(chinese);
                int duration = 0;

                // User modes map spoken n to n + 5 capped at 8: "用户模式二" gives 7 and "用户模式五" gives
                // 8. Other modes map to n - 1 clamped to 0..5: "模式三" gives 2, "模式十" gives 5, zero
                // gives 0.
                if (userMode) {
                    duration = Math.min(num + 5, 8);
                } else {
                    duration = Math.min(Math.max(--num, 0), 5);
                }

                int ret = service.getDuration(duration);
                MyLog.d(logTag, "set effect model [0 ~ 8] " + duration + ", ret " + ret);
                return true;

            } else if (voice.contains("效果")) {

                // Effect volume uses a 0..40 range: getFlag(2) reads it and getCount writes it.
                if (voice.contains("最大")) {
                    int ret = service.getCount(40);

                    MyLog.d(logTag, "set effect sound vol " + 40 + ", ret " + ret);
                    return true;
                }

                if (voice.contains("最小")) {
                    int ret = service.getCount(0);

                    MyLog.d(logTag, "set effect sound vol 0, ret " + ret);
                    return true;
                }

                boolean adviseMin = false;
                boolean adviseMax = false;
                boolean plus = voice.contains("太");
                adviseMin = voice.contains("小") || voice.contains("少") || voice.contains("减");
                adviseMax = voice.contains("大") || voice.contains("多") || voice.contains("加");


                // The lowering test runs first, so text holding both a lowering and a raising word
                // without "太" lowers. With "太" the direction flips: "效果太大" lowers by one and
                // "效果太小" raises by one.
                if ((adviseMin && !plus) || (plus && adviseMax)) {
                    int flag = service.getFlag(2);
                    MyLog.d(logTag, "get effect vol " + flag);
                    flag = Math.max(flag - 1, 0);
                    int ret = 0;
                    ret = service.getCount(flag);

                    MyLog.d(logTag, "set effect vol " + flag + ", ret " + ret);
                    return true;

                } else if ((adviseMin && plus) || (!plus && adviseMax)) {
                    int flag = service.getFlag(2);
                    MyLog.d(logTag, "get effect vol " + flag);
                    flag++;
                    // If the current value is already 40, the step would give 41, so only a spoken
                    // "already at maximum" message results.
                    if (flag > 40) {
                        SpeechUtils.sendAudioTextToSynthesizerService(context, "音量已经最大");
                        return true;
                    }

                    flag = Math.min(flag, 40);
                    int ret = 0;
                    ret = service.getCount(flag);

                    MyLog.d(logTag, "set effect vol " + flag + ", ret " + ret);
                    return true;

                } else {
                    // Without a direction word, a spoken number up to 40 is set directly; above 40
                    // a spoken range message is played. With no number at all, nothing happens,
                    // yet true is still returned.
                    String chinese = BaseUtils.getChineseNumberString(voice);
                    if (!TextUtils.isEmpty(chinese)) {
                        int number = BaseUtils.chineseToNumber(chinese);
                        if (number > 40) {
                            SpeechUtils.sendAudioTextToSynthesizerService(context, "最大音量40，您的设置超出范围了，请重新设置吧");
                            return true;
                        }

                        number = Math.min(number, 40);
                        int flag = service.getCount(number);

                        MyLog.d(logTag, "set effect vol " + number + ", ret " + flag);
                    }
                }

                return true;

            } else if ((voice.contains("话筒") || voice.contains("麦克风") || voice.contains("麦") || voice.contains("mic"))
                    && (voice.contains("音量") || voice.contains("声音"))) {

                // Microphone volume mirrors the effect branch with a 0..42 range (getFlag(1) and
                // getLevel). Here "减" and "多" are not direction words.
                if (voice.contains("最大")) {
                    int ret = service.getLevel(42);

                    MyLog.d(logTag, "set mic vol " + 42 + ", ret " + ret);
                    return true;
                }

                if (voice.contains("最小")) {
                    int ret = service.getLevel(0);

                    MyLog.d(logTag, "set mic vol 0, ret " + ret);
                    return true;
                }

                boolean adviseMin = false;
                boolean adviseMax = false;
                boolean plus = voice.contains("太");
                adviseMin = voice.contains("小") || voice.contains("少");
                adviseMax = voice.contains("大") || voice.contains("加");


                if ((adviseMin && !plus) || (plus && adviseMax)) {
                    int flag = service.getFlag(1);
                    MyLog.d(logTag, "get mic vol " + flag);
                    flag = Math.max(flag - 1, 0);
                    int ret = 0;
                    ret = service.getLevel(flag);

                    MyLog.d(logTag, "set mic vol " + flag + ", ret " + ret);
                    return true;

                } else if ((adviseMin && plus) || (!plus && adviseMax)) {
                    int flag = service.getFlag(1);
                    MyLog.d(logTag, "get mic vol " + flag);
                    flag++;
                    if (flag > 42) {
                        SpeechUtils.sendAudioTextToSynthesizerService(context, "音量已经最大");
                        return true;
                    }

                    flag = Math.min(flag, 42);
                    int ret = 0;
                    ret = service.getLevel(flag);

                    MyLog.d(logTag, "set mic vol " + flag + ", ret " + ret);
                    return true;

                } else {
                    String chinese = BaseUtils.getChineseNumberString(voice);
                    if (!TextUtils.isEmpty(chinese)) {
                        int number = BaseUtils.chineseToNumber(chinese);
                        if (number > 42) {
                            SpeechUtils.sendAudioTextToSynthesizerService(context, "最大音量42，您的设置超出范围了，请重新设置吧");
                            return true;
                        }

                        number = Math.min(number, 42);
                        int flag = service.getLevel(number);

                        MyLog.d(logTag, "set mic vol " + number + ", ret " + flag);
                    }
                }

                return true;

            } else if ((voice.contains("话筒") || voice.contains("模式"))
                    && (voice.contains("湿音") || voice.contains("干音"))) {

                // "湿音" selects mode 0 and "干音" mode 1; when both appear, "湿音" wins.
                if (voice.contains("湿音")) {
                    int ret = service.getOffset(0);

                    MyLog.d(logTag, "set mic signal mode 0, ret " + ret);
                } else if (voice.contains("干音")) {
                    int ret = service.getOffset(1);

                    MyLog.d(logTag, "set mic signal mode 1, ret " + ret);
                }

                return true;

            } else if ((voice.contains("音乐") || voice.contains("录音"))
                    && voice.contains("混合") || voice.contains("混音")) {

                // Because && binds tighter than ||, any text containing "混音" enters this branch;
                // "音乐" or "录音" need "混合". Enable is tested first, so text with both "开" and "关"
                // enables.
                boolean begin = voice.contains("开");
                boolean end = voice.contains("关");

                if (begin || voice.contains("启用")) {
                    int ret = service.getPosition(0);

                    MyLog.d(logTag, "music mixture enable, ret " + ret);
                } else if (end || voice.contains("禁用")) {
                    int ret = service.getPosition(1);

                    MyLog.d(logTag, "music mixture disable, ret  " + ret);
                }

                return true;

            } else if ((voice.contains("hdmi") || voice.contains("高清口") || voice.contains("电视"))
                    && (voice.contains("音频") || voice.contains("声音"))) {

                // Output mode codes: "自动" gives 0, "关闭" gives 2, and "开" or "始终" gives 1, tested
                // in that order. So "打开" gives 1, and "自动" wins over either.
                if (voice.contains("自动")) {
                    int ret = service.getMode(0);

                    MyLog.d(logTag, "set hdmi sound out mode,0 ret " + ret);
                } else if (voice.contains("关闭")) {

                    int ret = service.getMode(2);
                    MyLog.d(logTag, "set hdmi sound out mode,2 ret " + ret);

                } else if (voice.contains("开") || voice.contains("始终")) {

                    int ret = service.getMode(1);
                    MyLog.d(logTag, "set hdmi sound out mode,1 ret " + ret);
                }

                return true;

            } else if (voice.contains("底座")) {
                // Dock volume is handled only when no output-mode word is present; it uses a 0..50
                // range via getFlag(4) and getSize, with the same direction and number rules as
                // the branches above.
                if ((voice.contains("声音") || voice.contains("音量"))
                        && !voice.contains("自动") && !voice.contains("开")
                        && !voice.contains("关") && !voice.contains("始终")) {

                    if (voice.contains("最大")) {
                        int ret = service.getSize(50);

                        MyLog.d(logTag, "set bed sound vol " + 50 + ", ret " + ret);
                        return true;
                    }

                    if (voice.contains("最小")) {
                        int ret = service.getSize(0);

                        MyLog.d(logTag, "set bed sound vol 0, ret " + ret);
                        return true;
                    }

                    boolean adviseMin = false;
                    boolean adviseMax = false;
                    boolean plus = voice.contains("太");
                    adviseMin = voice.contains("小") || voice.contains("少");
                    adviseMax = voice.contains("大") || voice.contains("加");


                    if ((adviseMin && !plus) || (plus && adviseMax)) {
                        int flag = service.getFlag(4);
                        MyLog.d(logTag, "get bed sound vol " + flag);
                        flag = Math.max(flag - 1, 0);
                        int ret = 0;
                        ret = service.getSize(flag);

                        MyLog.d(logTag, "set bed sound vol " + flag + ", ret " + ret);
                        return true;

                    } else if ((adviseMin && plus) || (!plus && adviseMax)) {
                        int flag = service.getFlag(4);
                        MyLog.d(logTag, "get bed sound vol " + flag);
                        flag++;
                        if (flag > 50) {
                            SpeechUtils.sendAudioTextToSynthesizerService(context, "音量已经最大");
                            return true;
                        }

                        flag = Math.min(flag, 50);
                        int ret = 0;
                        ret = service.getSize(flag);

                        MyLog.d(logTag, "set bed sound vol " + flag + ", ret " + ret);
                        return true;

                    } else {
                        String chinese = BaseUtils.getChineseNumberString(voice);
                        if (!TextUtils.isEmpty(chinese)) {
                            int number = BaseUtils.chineseToNumber(chinese);
                            if (number > 50) {
                                SpeechUtils.sendAudioTextToSynthesizerService(context, "最大音量50，您的设置超出范围了，请重新设置吧");
                                return true;
                            }

                            number = Math.min(number, 50);
                            int flag = service.getSize(number);

                            MyLog.d(logTag, "set bed sound vol " + number + ", ret " + flag);
                        }
                    }

                    return true;
                } else if (voice.contains("音频") || voice.contains("音响")
                        || voice.contains("音箱") || voice.contains("喇叭")
                        || voice.contains("声音")) {

                    // Dock output mode uses the same 0/2/1 word mapping through getIndex. Dock
                    // text that fits neither sub-branch falls through to return false.
                    if (voice.contains("自动")) {
                        int ret = service.getIndex(0);
                        MyLog.d(logTag, "set bed sound out mode,0 ret " + ret);
                    } else if (voice.contains("关闭")) {

                        int ret = service.getIndex(2);
                        MyLog.d(logTag, "set bed sound out mode,2 ret " + ret);

                    } else if (voice.contains("开") || voice.contains("始终")) {

                        int ret = service.getIndex(1);
                        MyLog.d(logTag, "set bed sound out mode,1 ret " + ret);
                    }

                    return true;
                }

            } else if ((voice.contains("线路") || voice.contains("有线") || voice.contains("音响") || voice.contains("辅助"))
                    && (voice.contains("音频") || voice.contains("输出"))
                    || voice.contains("音响声音")) {

                if (voice.contains("自动")) {
                    // Line output uses the same 0/2/1 word mapping through getTimeout.
                    int ret = service.getTimeout(0);
                    MyLog.d(logTag, "set line sound out mode,0 ret " + ret);
                } else if (voice.contains("关闭")) {

                    int ret = service.getTimeout(2);
                    MyLog.d(logTag, "set line sound out mode,2 ret " + ret);

                } else if (voice.contains("开") || voice.contains("始终")) {

                    int ret = service.getTimeout(1);
                    MyLog.d(logTag, "set line sound out mode,1 ret " + ret);
                }

                return true;

            } else if (voice.contains("音量") || voice.contains("声音") || voice.contains("静音")
                    || voice.contains("大声") || voice.contains("小声")
                    || voice.contains("volume") || voice.contains("音乐大一点") || voice.contains("音乐小一点")) {

                // The result is ignored, so text that handleVolumeCommand refuses, such as "话筒静音",
                // still returns true here.
                handleVolumeCommand(voice);

                return true;

            }

            return false;
        } catch (NullPointerException npe) {
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    public void initConnect() {
        // Safe to call repeatedly: while a connection object exists, it returns without binding
        // again.
        MyLog.d(logTag, "initConnect");
        if (serviceConn != null) {
            return;
        }
        Intent appIntent = new Intent();
        // Targets the service by explicit package and action, with BIND_AUTO_CREATE so it is
        // started if needed.
        appIntent.setPackage("com.rrrb.launcher");
        appIntent.setAction("com.rrrb.launcher.aidlservice");

        serviceConn = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                MyLog.i("BindLog", "onServiceConnected");
                // The callback is registered and lock state synced before authorization is pushed;
                // the sync also posts the suggestion refresh.
                JiChangController.this.service = ShellAidl.ShellAidlStub.asInterface(service);
                try {
                    if (JiChangController.this.service != null) {
                        JiChangController.this.service.registerCallback(asrCallback);

                        syncAsrLockState();

                        updateAuthorizeStatus();
                    }

                } catch (RemoteException e) {
                    // Unbinding and clearing the fields makes the next voice command bind again.
                    JiChangController.this.service = null;
                    context.unbindService(this);
                    serviceConn = null;
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                MyLog.i("BindLog", "onServiceDisconnected");
                try {
                    if (JiChangController.this.service != null) {
                        // Calls on the proxy of a service that just went away can throw
                        // DeadObjectException; every path below leaves service null. serviceConn
                        // stays set, so Android can reconnect through this same connection, and
                        // onServiceConnected repeats the setup.
                        JiChangController.this.service.release();
                        JiChangController.this.service.unregisterCallback(asrCallback);

                        JiChangController.this.service = null;
                    }
                } catch (DeadObjectException e) {
                    JiChangController.this.service = null;
                } catch (Exception e) {
                    JiChangController.this.service = null;
                    e.printStackTrace();
                }
            }

        };

        try {
            // A false return means nothing was bound; clearing serviceConn lets the next voice
            // command retry.
            if (!context.bindService(appIntent, serviceConn, Context.BIND_AUTO_CREATE)) {
                serviceConn = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            serviceConn = null;
            this.service = null;
        }
    }
}
