/*
 * Runs wake-word detection with the speech SDK's "wp" event manager and is controlled through the
 * "asr.wakeup" extra of start intents. The value "asr.wakeup.open" builds JSON parameters and
 * sends wp.start. The value "asr.wakeup.close" sends wp.stop and drops the manager. When a
 * "wp.data" event with parameters arrives, detection is stopped, SpeechUtils.onWakeup is
 * triggered, and a randomly chosen reply clip in Chinese or English goes to the synthesizer
 * service.
 */
package com.sellator.quavador.baidu;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.sellator.quavador.aimic.AIMicDevice;
import com.sellator.quavador.config.AsrSwitch;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.utils.SpeechUtils;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class BaiduAsrWakeUpService extends Service implements EventListener {
    private EventManager eventManager;
    /**
     * Guards against starting twice. It is cleared by stopWakeUp and by every incoming event, not
     * only by a successful wake-up.
     */
    private boolean isWakingUp = false;
    private final String[] chineseReplies = {
            "vf_wp_zaide_chs.mp3",
            "vf_wp_wozai_chs.mp3",
            "vf_wp_qingfenfu_chs.mp3"
    };

    private final String[] englishReplies = {
            "vf_wp_iamhere_en.mp3",
            "vf_wp_whatcanidoforyou_en.mp3",
            "vf_wp_ellaishere_en.mp3"
    };
    private boolean enabled = true;

    private void startWakeUp() {
        isWakingUp = true;
        // A TreeMap writes the keys into the JSON in sorted order.
        Map<String, Object> map = new TreeMap<>();
        if (AIMicDevice.getInstance(this).isAvailable()) {
            map.put("infile", "#com.sellator.quavador.aimic.AIMicInputStream.getInstance()");
        }
        map.put("accept-audio-volume", false);
        map.put("kws-file", SpeechUtils.getWakeUpWordsFile(this));

        // A remote key is given as "appid|key|secret"
        boolean remote = false;
        AsrSwitch asrSwitch = AsrSwitch.getInstance(this);
        String token = asrSwitch.getRemoteKey();
        if (!TextUtils.isEmpty(token)) {
            // The pipe is escaped because split takes a regex. "a|b|c" gives appid a, key b,
            // secret c. Because split drops trailing empty parts, "a|b|" yields two parts and
            // falls back to the local credentials.
            String[] tokens = token.split("\\|");
            if ((tokens != null) && (tokens.length == 3)) {
                remote = true;
                map.put("appid", tokens[0]);
                map.put("key", tokens[1]);
                map.put("secret", tokens[2]);
                Log.d("BaiduAsrWakeUpService", "use remote key!");
            }
        }

        if (!remote) {
            map.put("appid", "YOUR_APP_ID");
            map.put("key", "YOUR_API_KEY");
            map.put("secret", "YOUR_SECRET_KEY");
        }

        String json = new JSONObject(map).toString();
        // The manager is created once and reused across repeated starts. It is only replaced after
        // stopWakeUp has set it to null.
        if (eventManager == null) {
            eventManager = EventManagerFactory.create(this, "wp");
            eventManager.registerListener(this);
        }
        eventManager.send("wp.start", json, null, 0, 0);
    }

    private void stopWakeUp() {
        Log.d("Wakeup", "stop++++++++++++++++++++++");
        isWakingUp = false;
        if (eventManager != null) {
            // The listener is unregistered and the reference cleared, so the next startWakeUp
            // creates and registers a fresh manager.
            eventManager.send("wp.stop", null, null, 0, 0);
            eventManager.unregisterListener(this);
            eventManager = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind to the service and can only control it through
        // start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        eventManager = null;
    }

    @Override
    public void onDestroy() {
        stopWakeUp();
        super.onDestroy();
        Log.d("Wakeup", "onDestroy-----");
    }

    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        Log.i("BaiduAsrWakeUpService", "name:" + name + "; params:" + params);

        boolean success = false;
        // Only a "wp.data" event with non-empty parameters counts as a detected wake word. The
        // error branch only logs, for error 3001 with command 3.
        if ((params != null) && !params.isEmpty()) {
            success = "wp.data".equals(name);

            if (!TextUtils.isEmpty(name)) {
                if ("wp.error".equals(name)) {
                    ErrorResult error = ErrorResult.parse(params);
                    if (error.isValid()) {
                        int cmd = error.getCommand();
                        if (error.getErrorCode() == 3001) {
                            if (cmd == 3) {
                                Log.d("BaiduAsrWakeUpService", "ai mic is invalidable.");
                            }
                        }
                    }
                }
            }
        }

        // Cleared on every event, so a later open command sends wp.start again even while the
        // existing manager is still registered.
        isWakingUp = false;

        if (success) {
            // Detection is stopped before the wake-up is triggered. It starts again only when
            // another open command arrives.
            stopWakeUp();
            SpeechUtils.onWakeup(getApplicationContext(), "asr.voice.input.default", 1, 1000);
            Log.d("BaiduAsrWakeUpService", "wakeup sucess----------");
            // Any exception raised while picking or sending the reply clip is printed, so it does
            // not leave this callback.
            try {
                String replyAudioFile;
                if (BaseUtils.isZh(this)) {
                    int replyIndex = BaseUtils.getRamValue(chineseReplies.length);
                    replyAudioFile = chineseReplies[replyIndex];
                } else {
                    int replyIndex = BaseUtils.getRamValue(englishReplies.length);
                    replyAudioFile = englishReplies[replyIndex];
                }
                SpeechUtils.sendAudioFileToSynthesizerService(getApplicationContext(), replyAudioFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("BaiduAsrWakeUpService", "onStartCommand===========");

        // An unknown command is logged and ignored. An open command is ignored while a start is
        // pending, but a close command always stops detection.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String command = bundle.getString("asr.wakeup");
                if (!TextUtils.isEmpty(command)) {
                    Log.d("BaiduAsrWakeUpService", "receive action msg:" + command);
                    if (command.equals("asr.wakeup.open")) {
                        if (!isWakingUp) {
                            startWakeUp();
                        }
                    } else if (command.equals("asr.wakeup.close")) {
                        stopWakeUp();
                    }
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
