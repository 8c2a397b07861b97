package com.sellator.quavador;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.SettingInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.SpeechUtils;

import app.aidl.GeneralManagerTask;
import app.authorize.AuthorizeUpdateTask;
import app.language.LanguageMap;
import app.livedata.LiveDataUpdateTask;
import app.mic.MicController;
import app.music.update.MusicJarUpdateTask;
import app.openapps.OpenAppsUpdateTask;
import app.speech.SpeechServiceLauncher;
import app.update2.SemanticUpdateTask;
import app.update4.KtvJarUpdateTask;
import app.video.VideoJarUpdateTask;

import general.update.GeneralJarUpdateTask;

/**
 * The voice hub. Every part of the app sends its events here (voice keys, the AI mic, the touch
 * ball, the input method, recognition status, settings, system events); the hub turns a voice key
 * into a recognition (AsrRecogService "asr.start"), runs the start-up sequence once and the
 * licence and content update tasks on a tick.
 */
public class AIMonitorService extends Service {
    private static final String TAG = "AIMonitorService";
    private static final long TICK_MS = 60 * 1000;

    private Context context;
    private Handler mainHandler;
    private Handler taskHandler;
    private HandlerThread taskThread;
    private boolean started = false;
    private boolean asrLocked = false;
    private int voiceKeyCode = -1;
    private int languageId;
    private AuthorizeUpdateTask authorizeTask;
    private Runnable[] updateTasks;

    private final Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            for (Runnable task : updateTasks) {
                try {
                    task.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            taskHandler.removeCallbacks(tickTask);
            taskHandler.postDelayed(tickTask, TICK_MS);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        startForegroundNotification();
        mainHandler = new Handler(Looper.getMainLooper());
        taskThread = new HandlerThread("monitor_tasks");
        taskThread.start();
        taskHandler = new Handler(taskThread.getLooper());
        authorizeTask = new AuthorizeUpdateTask(context);
        updateTasks = new Runnable[]{authorizeTask, new KtvJarUpdateTask(context), new MusicJarUpdateTask(context),
                new SemanticUpdateTask(context), new OpenAppsUpdateTask(context), new LiveDataUpdateTask(context),
                new GeneralJarUpdateTask(context), new VideoJarUpdateTask(context)};
        voiceKeyCode = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName()).load(context, "voiceKeyCode", -1);
        languageId = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName()).load(context, "recLanguageId", LanguageMap.unknownCode);
    }

    private void startForegroundNotification() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "com.sellator.quavador";
                NotificationChannel chan = new NotificationChannel(channelId, "VOICE SERVICE", NotificationManager.IMPORTANCE_MIN);
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(chan);
                Notification notification = new Notification.Builder(context, channelId)
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.icon_ai_speech)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .build();
                startForeground(9, notification);
            }
        } catch (Exception e) {
            MyLog.e(TAG, "start foreground error, " + e.getMessage());
        }
    }

    /** The start-up sequence runs once, on its own thread (it loops a Looper of its own). */
    private void startUp() {
        if (started) return;
        started = true;
        new Thread(new GeneralManagerTask(context, 0), "general_manager").start();
        taskHandler.postDelayed(tickTask, TICK_MS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startUp();
        Bundle bundle = intent == null ? null : intent.getExtras();
        if (bundle == null) {
            return START_STICKY;
        }
        if (bundle.containsKey("from")) {
            MyLog.d(TAG, "start from " + bundle.getString("from"));
        }
        String value;
        if (!TextUtils.isEmpty(value = bundle.getString("asr.aimic.action"))) {
            onAiMicAction(value);
        }
        if ("asr.touch.voice.keydown".equals(bundle.getString("asr.touch.action"))) {
            startRecognize(null, true);
        }
        if (!TextUtils.isEmpty(value = bundle.getString("asr.input.action"))) {
            onInputAction(value, bundle.getInt("keyCode", -1), bundle.getInt("keyAction", -1));
        }
        if (!TextUtils.isEmpty(value = bundle.getString("asr.Status"))) {
            if (value.equals("asr.begin")) {
                MicController.getInstance(context).stopRecorder();
            } else if (value.equals("asr.exit")) {
                MicController.getInstance(context).scheduleStart();
            }
        }
        if (!TextUtils.isEmpty(value = bundle.getString("asr.input.text"))) {
            MyLog.d(TAG, "input text:" + value);
        }
        if (!TextUtils.isEmpty(value = bundle.getString("asr.aimic.result.text"))) {
            SpeechUtils.sendAsrResult(context, value);
        }
        if (!TextUtils.isEmpty(value = bundle.getString("asr.lang"))) {
            languageId = LanguageMap.getInstance().getCode(value);
            MicController.getInstance(context).setLanguageId(languageId);
        }
        if (!TextUtils.isEmpty(value = bundle.getString("asr.wakeup"))) {
            SpeechUtils.sendSynthesizerCommand(context, value);
        }
        if ("asr.action.service.restart".equals(bundle.getString("asr.action"))) {
            SpeechServiceLauncher.stopRecogService(context);
        }
        if (!TextUtils.isEmpty(value = bundle.getString("msg.action"))) {
            onMessageAction(value);
        }
        if (!TextUtils.isEmpty(value = bundle.getString("msg.action.toast.show"))) {
            final String text = value;
            mainHandler.post(() -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show());
        }
        if ("action.network.change".equals(bundle.getString("action.network"))) {
            if (BaseUtils.isNetworkAvailable(context)) {
                taskHandler.removeCallbacks(tickTask);
                taskHandler.post(tickTask);
            }
        }
        return START_STICKY;
    }

    /** A voice key, the touch ball or the AI mic asks for a recognition in the current language. */
    private void startRecognize(String inputSource, boolean animation) {
        if (asrLocked) {
            MyLog.d(TAG, "asr locked, ignore");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("asr.action", "asr.start");
        bundle.putInt("asr.lang", languageId);
        bundle.putBoolean("asr.animation", animation);
        if (inputSource != null) {
            bundle.putString("asr.voice.input.source", inputSource);
        }
        SpeechServiceLauncher.startRecogService(context, bundle);
        SpeechUtils.sendSynthesizerAudioAction(context, "asr.audio.cancel.synthesizer");
    }

    private void onAiMicAction(String action) {
        switch (action) {
            case "asr.aimic.voice.keydown":
            case "asr.aimic.voice.start":
            case "asr.aimic.udp.voice.keydown":
                startRecognize("asr.voice.input.aimic.local", true);
                break;
            case "asr.aimic.voice.keydown.silent":
                startRecognize("asr.voice.input.aimic.local", false);
                break;
            case "asr.aimic.voice.keyup":
            case "asr.aimic.voice.stop":
            case "asr.aimic.voice.keyup.silent":
            case "asr.aimic.udp.voice.keyup":
            case "asr.wakeup.voice.stop":
                SpeechServiceLauncher.startRecogAction(context, "asr.stop");
                break;
            case "asr.wakeup.voice.start":
                SpeechUtils.onWakeup(context, "asr.voice.input.aimic.local", 1, 0);
                break;
            case "asr.aimic.volume.trigger.enable":
            case "asr.aimic.volume.trigger.force.enable":
            case "asr.aimic.volume.trigger.force.cancel":
                boolean enable = action.endsWith("enable");
                new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName()).save(context, "enableVolumeTrigger", enable);
                MicController.getInstance(context).setVolumeTriggerEnabled(enable);
                MicController.getInstance(context).scheduleStart();
                break;
            default:
                MyLog.d(TAG, "unknown aimic action:" + action);
                break;
        }
    }

    /** Keys from the input method (or the accessibility service); the voice key starts a recognition. */
    private void onInputAction(String action, int keyCode, int keyAction) {
        if (action.equals("asr.input.voice.key")) {
            voiceKeyCode = keyCode;
            new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName()).save(context, "voiceKeyCode", keyCode);
        } else if (action.equals("asr.input.keyevent")) {
            boolean voiceKey = keyCode == voiceKeyCode || keyCode == KeyEvent.KEYCODE_SEARCH
                    || keyCode == KeyEvent.KEYCODE_VOICE_ASSIST;
            if (voiceKey && keyAction == KeyEvent.ACTION_DOWN) {
                startRecognize(null, true);
            }
        } else if (action.equals("asr.input.action.start")) {
            SpeechServiceLauncher.startRecogAction(context, "asr.input.start");
        } else if (action.equals("asr.input.action.stop")) {
            SpeechServiceLauncher.startRecogAction(context, "asr.stop");
        }
    }

    private void onMessageAction(String action) {
        MyLog.d(TAG, "msg action:" + action);
        switch (action) {
            case "msg.action.authorize.require":
                authorizeTask.resetInterval();
                taskHandler.post(authorizeTask);
                break;
            case "msg.action.locale.change":
                SpeechUtils.sendInputMethodExtra(context, "msg.action", action);
                break;
            case "msg.action.bluetooth.change":
                SpeechUtils.startDeviceService(context, "com.sellator.voiceble");
                break;
            case "msg.action.asr.lock":
                asrLocked = true;
                break;
            case "msg.action.asr.unlock":
                asrLocked = false;
                break;
            case "msg.action.clear":
            case "msg.value.usage.permission":
                Bundle bundle = new Bundle();
                if (action.equals("msg.action.clear")) {
                    bundle.putString("msg.action", "msg.action.clear");
                } else {
                    bundle.putString("msg.action", "msg.action.add");
                    bundle.putString("msg.action.value", getString(R.string.usage_permission_tip));
                }
                SpeechServiceLauncher.startRecogService(context, bundle);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        taskHandler.removeCallbacksAndMessages(null);
        taskThread.quitSafely();
        sendBroadcast(new Intent("com.sellator.quavador.destroy").setPackage(getPackageName()));
    }
}
