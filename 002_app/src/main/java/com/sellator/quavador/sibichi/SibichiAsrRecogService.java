/*
 * Runs a started Android service that carries out cloud speech recognition sessions requested
 * through intent extras. onStartCommand() reads "asr.action" to start, stop, cancel or tear down a
 * session, and reads "msg.action" to edit a shared message queue. A start checks the overlay
 * permission and the network, mutes or lowers music, configures the engine and posts recordTask to
 * a worker thread, whose loop feeds microphone audio to the engine. RecognitionListener callbacks
 * and delayed MSG_* messages on a main-thread Handler drive the floating window, the prompts, the
 * unmuting and the final stopRecognition(). The recording and pending flags are written from both
 * threads, and the static savedVolume links muteStream() to restoreVolume().
 */
package com.sellator.quavador.sibichi;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.c_2;
import com.sellator.quavador.R;
import com.sellator.quavador.aimic.AIMicInputStream;
import com.sellator.quavador.aimic.localhost.AIMicInputStreamLH;
import com.sellator.quavador.aimic.AIMicDevice;
import com.sellator.quavador.baidu.AsrAnimationView;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.inputstream.DefaultMicInputStream;
import com.sellator.quavador.superuser.SettingInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.ScreenUtils;
import com.sellator.quavador.utils.SpeechUtils;

import messages.Message2;
import messages.MessageQueue;
import app.device.AppConfig;
import app.language.LanguageMap;
import app.mic.MicController;

import java.io.IOException;
import java.io.InputStream;

/**
 * 云端语音识别服务
 */
public class SibichiAsrRecogService extends Service {
    private final String TAG = "SibichiAsrRecogService";

    /**
     * Set from the asr.wakeup extra on each start. It decides whether MSG_END caps the session and
     * whether the stop paths plainly unmute music.
     */
    private boolean wakeupMode = false; //唤醒模式
    /**
     * Set only by asr.input.start. When true, MSG_START shows no floating window and results go to
     * the input method instead of sendAsrResult().
     */
    private boolean voiceInputMode = false; // 语音输入模式
    /**
     * Before the first start, both this flag and wakeupMode are false, so the stop and unmute
     * paths leave audio untouched.
     */
    private boolean commandMode = false; // 是否命令模式

    /**
     * Replaced in every onCreate(). It is built there without a Looper argument, so
     * HandlerCallBack runs on the main thread that called onCreate().
     */
    static private Handler handler;
    LinearLayout rootView;
    WindowManager windowManager;
    private Context context = null;
    /**
     * Null until initSpeech() succeeds and after any release. captureAudio() reads it on the
     * worker thread while stopRecognition() and onDestroy() clear it on the main thread.
     */
    private com.quavador.k.b.a_2 engine;
    private RecognitionListener listener;
    /**
     * Reused by every read in captureAudio(), which always asks for the full 3200 bytes.
     */
    private byte[] audioBuffer = new byte[3200];
    /**
     * Loop condition of captureAudio(). The worker thread sets it to true; stopRecording(),
     * stopRecognition(), onDestroy() and the error callback clear it.
     */
    private boolean recording;
    private boolean pending = false; // 是否正在等待识别开始，用于抑制重复发送录音指令
    private AudioManager audioManager;
    private MicController micController;
    /**
     * This is static, so the saved level is shared across service instances until restoreVolume() clears it.
     */
    private static int savedVolume;
    private static boolean authorized;
    /**
     * Becomes true on the first start that finds the network up. Later starts skip the network
     * check.
     */
    private boolean ready = false;
    private boolean active = true;
    private boolean idle = false;

    /**
     * Codes dispatched by HandlerCallBack. Several of them are removed and re-sent with a delay,
     * so a newer request replaces a pending one of the same kind.
     */
    private final int MSG_START = 100;
    private final int MSG_STOP = 101;
    private final int MSG_RESULT= 102;
    private final int MSG_END = 103;
    private final int MSG_NO_NETWORK = 104;
    private final int MSG_SAVE_STATE = 105;
    private final int MSG_RESTART = 106;
    private final int MSG_UNMUTE = 107;
    /**
     * Sent 500 ms after MSG_START to switch the animation from its processing view to its wave
     * view.
     */
    private final int MSG_TICK = 1001;

    /**
     * Runs recordTask, so the blocking read-and-sleep loop stays off the main thread.
     */
    private HandlerThread workerThread;
    private Handler workerHandler;
    /**
     * Delay for MSG_END in wakeup mode. No other code in this class changes it.
     */
    private long timeoutMs = 6000;
    /**
     * Replaced on each start from the asr.voice.input.source extra. captureAudio() maps two aimic
     * values to their own streams and uses the default microphone for any other value.
     */
    private String audioSource = "asr.voice.input.default";
    private InputStream micStream;
    /**
     * Set by createFloatView() and set to null at MSG_START in voice input mode. Most UI calls
     * check it first, so null means this session has no floating window.
     */
    private AsrAnimationView animationView;
    /**
     * Both prompt lists are picked by BaseUtils.getRamValue(length). Entries are asset names passed
     * to SpeechUtils.sendAudioFileToSynthesizerService.
     */
    private final String[] promptsCn = {"vf_no_voice_detected_cn.mp3",
            "vf_speak_again_cn.wav", "vf_speak_lower_cn.mp3"};
    private final String[] promptsEn = {"vf_no_voice_detected_en.mp3",
            "vf_speak_again_en.mp3", "vf_pls_speak_loudly_en.mp3"};
    private int layoutX = 0;
    private int layoutY = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null leaves binding unsupported, so every request must arrive through
        // onStartCommand().
        return null;
    }

    @Override
    public void onCreate() {
        // Authorization is requested before the engine is created. The worker thread and the main
        // handler are ready before onCreate() returns, which is before any start intent is
        // handled.
        super.onCreate();
        context = this;
        engine = null;
        micStream = null;
        recording = false;
        listener = null;
        x();
        initSpeech();
        workerThread = new HandlerThread("batch_test_thread");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        micController = MicController.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        handler = new Handler(new HandlerCallBack());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        // Clearing recording lets a running capture loop leave after its current read. Releasing
        // the engine also makes that loop return at its next null check.
        recording = false;
        if (engine != null) {
            engine.h();
            engine.c();
            engine = null;
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand===========");
        // A restarted service can receive a null intent, so both the intent and its extras are
        // checked.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // asr control action
                String msgid = bundle.getString("asr.action");
                if (!TextUtils.isEmpty(msgid)) {
                    Log.d(TAG, "receive action msg:" + msgid);
                    if (msgid.equals("asr.start") || msgid.equals("asr.input.start")) {
                        // The MicController recorder is stopped on every start request, even on
                        // one that is then dropped as a duplicate.
                        micController.stopRecorder();
                        // pending is set when a session is started and cleared by stopRecording(), by the
                        // start of speech, by a result or by an error, so a repeated start request
                        // is dropped while a session is still waiting to begin.
                        if (!pending) {
                            wakeupMode = false;
                            voiceInputMode = false;
                            // A missing source extra falls back to the same default value that the
                            // field starts with.
                            audioSource = bundle.getString("asr.voice.input.source", "asr.voice.input.default");
                            int lang = bundle.getInt("asr.lang", LanguageMap.unknownCode);
                            // Any positive asr.wakeup value turns wakeup mode on; a missing value
                            // or 0 turns it off.
                            wakeupMode = bundle.getInt("asr.wakeup", 0) > 0;
                            Log.d(TAG, "Language:" + lang + ",WakeUp:" + wakeupMode);

                            // Exactly one of wakeupMode and commandMode is true after a start. The
                            // stop and unmute paths use this to choose between a plain unmute and
                            // restoreVolume().
                            commandMode = !wakeupMode;
                            if (msgid.equals("asr.input.start")) {
                                Log.d(TAG, "voice input mode");
                                voiceInputMode = true;
                            }
                            startRecognition(lang);
                        }
                    } else if (msgid.equals("asr.stop")) {
                        // Only clears the capture flags. The loop ends and closes its stream, but
                        // the overlay and the engine remain until MSG_STOP or another request.
                        stopRecording();
                    } else if (msgid.equals("asr.cancel")) {
                        // asr.cancel releases the engine only when the AI mic device reports it is
                        // available; asr.action.service.destroy always releases it.
                        stopRecognition(false);
                    } else if (msgid.equals("asr.action.service.destroy")) {
                        stopRecognition(true);
                    }
                }

                // message list action
                String msgTxtAction = bundle.getString("msg.action");
                // Runs independently of the asr.action branch, so a single intent can both control
                // recognition and edit the queue.
                if (!TextUtils.isEmpty(msgTxtAction)) {
                    if (msgTxtAction.equals("msg.action.clear")) {
                        MessageQueue.getInstance(context).clear();
                    } else if (msgTxtAction.equals("msg.action.add")) {
                        String msgUri = bundle.getString("msg.action.value");
                        if (!TextUtils.isEmpty(msgUri)) {
                            // Queued entries are tagged with this class name so that their origin
                            // can be told apart in the shared queue.
                            String tag = getClass().getName();
                            Message2 msgTmp = new Message2();
                            msgTmp.name = tag;
                            msgTmp.value = msgUri;
                            MessageQueue.getInstance(context).push(msgTmp);
                        }
                    }
                    // Edits that arrive within 500 ms of each other collapse into one
                    // MSG_SAVE_STATE.
                    handler.removeMessages(MSG_SAVE_STATE);
                    handler.sendEmptyMessageDelayed(MSG_SAVE_STATE, 500);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns early without setting pending when the overlay permission is missing or the first
     * network check fails, so a later start request is not dropped as a duplicate.
     */
    private void startRecognition(int lang) {
        recording = false;
        // Overlay permission exists as a runtime check only from API 23, and createFloatView()
        // needs it for its window type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                String tips = context.getString(R.string.tip_float_permission_denied);
                SpeechUtils.toastShow(context, tips);
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivity(intent);
                return;
            }
        }
        // Only the first successful start checks the network. After that, network problems are
        // reported through the error callback or MSG_NO_NETWORK.
        if (!ready) {
            if (!BaseUtils.isNetworkAvailable(context)) {
                String tips = context.getString(R.string.tip_asr_no_network);
                SpeechUtils.sendAudioFileToSynthesizerService(context, tips);
                return;
            }
            ready = true;
        }
        pending = true;
        // A MSG_STOP left over from the previous result or error would otherwise end this new
        // session 1000 to 1500 ms after it starts.
        handler.removeMessages(MSG_STOP);
        // In wakeup mode, MSG_END calls stopRecording() after timeoutMs (6000 ms by default), which caps how
        // long audio is fed to the engine.
        if (wakeupMode) {
            handler.removeMessages(MSG_END);
            handler.sendEmptyMessageDelayed(MSG_END, timeoutMs);
        } else if (commandMode) {
            muteStream();
        }

        // Removes any overlay left by an earlier session. removeView() throws when rootView is not
        // attached, and the empty catch absorbs that. MSG_START adds the new window later.
        try {
            if (animationView != null) {
                animationView.start();
            }
            if (windowManager != null) {
                windowManager.removeView(rootView);
            }
        } catch (Exception e) {
        }

        // stopRecognition() and MSG_RESTART may have released the engine, so it is created again here. If initSpeech()
        // fails, engine stays null and no capture starts.
        if (engine == null) {
            initSpeech();
        } else {
            Log.d(TAG, "engine state:" + engine.e());
        }

        if (engine != null) {
            // Options are rebuilt on every start and passed to g() before capture is posted.
            com.quavador.k.c.a_2 options = new com.quavador.k.c.a_2();
            options.W(true, true);
            options.V("wss://asr.dui.ai/runtime/v2/recognize");
            options.Q(false);
            options.P(true);
            options.U("comm");
            options.O(true);
            options.N(com.quavador.k.c.a_2.a_3.WAV);
            options.T(500);
            options.S(0);
            options.R(10);
            engine.g(options);

            // The worker thread runs posted tasks one at a time, so a new capture loop starts only
            // after any earlier loop has returned.
            workerHandler.post(recordTask);
        }
    }

    /**
     * Ends the whole session: it clears the flags, puts audio back, calls h() and a() on the
     * engine, removes the overlay and broadcasts asr.exit. needDestroy then decides whether the
     * engine is fully released.
     */
    private void stopRecognition(boolean needDestroy) {
        Log.d(TAG, "stop, needDestroy " + needDestroy);
        recording = false;
        pending = false;
        // Mirrors the choice in startRecognition(): wakeup mode only clears the music mute, and
        // command mode undoes muteStream().
        if (wakeupMode) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        } else if (commandMode) {
            restoreVolume();
        }
        try {
            if (engine != null) {
                engine.h();
                engine.a();
            }
        } catch (Exception e) {
            e.printStackTrace();
            engine = null;
        }

        try {
            if (animationView != null) {
                animationView.start();
            }
            if (windowManager != null) {
                windowManager.removeView(rootView);
            }
        } catch (Exception e) {
        }

        // The monitor service and the input method both receive asr.exit, whichever mode the
        // session used.
        SpeechUtils.sendActionToMonitorService(this, "asr.Status", "asr.exit");
        SpeechUtils.sendInputMethodExtra(this, "asr.Status", "asr.exit");
        if (needDestroy) {
            if (engine != null) {
                engine.h();
                engine.c();
                engine = null;
            }
        } else {
            // With the AI mic device available, a plain stop also releases the engine, and the
            // next start rebuilds it.
            boolean micEnabled = AIMicDevice.getInstance(this).isAvailable();
            if (micEnabled) {
                if (engine != null) {
                    engine.h();
                    engine.c();
                    engine = null;
                }
            }
        }
    }

    /**
     * Only clears the flags. The capture loop sees this after its current read and 100 ms sleep,
     * then closes the stream. The engine, the window and the volume are left as they are.
     */
    private void stopRecording() {
        recording = false;
        pending = false;
    }

    /**
     * Called from MSG_START on the main thread for each session that is not in voice input mode.
     * It inflates a new AsrAnimationView each time and replaces rootView and windowManager.
     */
    private void createFloatView() {
        Log.d(TAG, "createAsrRecogFloatView####");
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        ScreenUtils.setCustomDensity(this);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);

        // This window type needs the overlay permission that startRecognition() checks before any session starts.
        wmParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        wmParams.format = PixelFormat.RGBA_8888;
        // Together with FLAG_DIM_BEHIND, this dims whatever lies behind the window to half
        // brightness. FLAG_NOT_TOUCH_MODAL lets touches outside the window reach the windows
        // behind it.
        wmParams.dimAmount = 0.5F;
        wmParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        wmParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        int layoutW = context.getResources().getDimensionPixelSize(R.dimen.float_window_width);
        int layoutH = context.getResources().getDimensionPixelSize(R.dimen.float_window_height);
        int paddingTop = context.getResources().getDimensionPixelSize(R.dimen.float_window_padding_top);
        // Because gravity is TOP, y is an offset down from the top edge of the screen. The width
        // comes from resources and the height follows the content.
        wmParams.y = paddingTop;
        wmParams.width = layoutW;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        LayoutInflater inflater = LayoutInflater.from(this);
        animationView = (AsrAnimationView) inflater.inflate(R.layout.asr_activity_layout, null);
        rootView = animationView;
        rootView.setFocusable(true);
        // A tap removes the window, broadcasts asr.cancel and stops the session. The second
        // removeView() inside stopRecognition() then throws, and its catch absorbs that.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                windowManager.removeView(rootView);
                SpeechUtils.sendSemanticAction(context, "asr.cancel");
                stopRecognition(false);
            }
        });

        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                // Both the down and up events of the back key are consumed so they do not reach
                // other windows, but stopRecognition() runs only once, on ACTION_DOWN.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        stopRecognition(false);
                    }
                    result = true;
                }
                return result;
            }
        });

        // The view is attached before setupViews() and the hint text are applied to it.
        windowManager.addView(rootView, wmParams);
        animationView.setupViews(context);
        String hintString = context.getString(R.string.prompt_asr_speak_now);
        // Wakeup sessions show the wakeup-activated prompt instead of the speak-now prompt.
        if (wakeupMode) {
            hintString = context.getString(R.string.prompt_asr_wakeup_activated);
        }

        animationView.setAsrResult(hintString);
        animationView.showTips();

        // Measuring with UNSPECIFIED specs lets the view report the size it wants, with no limit.
        int width = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int height = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        rootView.measure(width, height);

        layoutX = 0;
        layoutY = 0;
    }

    /**
     * Either mutes music or lowers it to 5% of its saved level, depending on AppConfig. Examples:
     * a saved 12 gives 0.6, raised to 1; a saved 30 gives 1.5, cut to 1; a saved 40 gives 2.
     */
    private void muteStream() {
        if (AppConfig.useStreamMute){
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
        } else if (AppConfig.lowerVolume) {
            // The volume is captured only while nothing is saved, so a second call before restoreVolume() does
            // not save the already lowered level. A saved level of 0 means nothing is saved, so a
            // real volume of 0 is read again on every call.
            if (savedVolume == 0) {
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }

            // Any value below 1 is raised to 1, so music is lowered but never set to 0 on this
            // path.
            float vol = savedVolume * 0.05F;
            if (vol < 1.0F){
                vol = 1.0F;
            }

            // When the stream volume is already 0, nothing is saved or changed, and
            // restoreVolume() will skip the restore.
            if (savedVolume != 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)vol, 0);
            }
        }
    }

    /**
     * Undoes muteStream() under the same AppConfig switch. Example: with savedVolume 12 and the
     * volume lowered to 1, this sets it back to 12 and clears the saved value.
     */
    private void restoreVolume() {
        if (AppConfig.useStreamMute){
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        } else if (AppConfig.lowerVolume) {
            // A restore happens only if muteStream() saved a level. Resetting to 0 makes the next muteStream()
            // capture a fresh level.
            if (savedVolume != 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            }
            savedVolume = 0;
        }
    }

    /**
     * Authorization is requested here in onCreate, before initSpeech() creates the engine. The callback
     * records its outcome in the static authorized flag.
     */
    private void x() {
        com.quavador.b_2 dcs = new com.quavador.b_2("YOUR_API_KEY",
                "YOUR_PRODUCT_ID",
                "YOUR_PRODUCT_KEY",
                "YOUR_PRODUCT_SECRET");
        dcs.C(5000);
        dcs.A(0);
        dcs.A(4);
        if (dcs.c() == 4) {
            com.quavador.a_2 dmOptions = new com.quavador.a_2();
            dmOptions.g("AEC_ch2-2-ch1_1ref_emd_20200508_v2.50.0.10.bin");
            dmOptions.h(2);
            dmOptions.i(1);
            dmOptions.j(1);
            dcs.D(dmOptions);
        }

        Log.d(TAG, "core version is: " + c_2.c());
        Log.d(TAG, "DUILite SDK is isAuthorized ？ " + c_2.f(getApplicationContext()));

        // Nothing waits for the callback, so onCreate() goes on to initSpeech() at once, and start
        // requests do not check the authorized flag.
        c_2.e(getApplicationContext(), dcs, new c_2.a_2() {
            @Override
            public void a(String error, String message) {
                authorized = false;
                Log.d(TAG, "Authorized error");

            }

            @Override
            public void b() {
                authorized = true;
                Log.d(TAG, "Authorized success");
            }
        });
    }

    /**
     * Called from onCreate() and again by startRecognition() after a release. Each successful call
     * pairs a new RecognitionListener with the engine.
     */
    private void initSpeech() {
        Log.d(TAG, "initSpeech");
        // This is a no-op while an engine exists. On failure, both engine and listener are left
        // null, so startRecognition() skips starting capture.
        if (engine != null) {
            return;
        }

        try {
            com.quavador.k.a.a_2 centralCloudConfig = new com.quavador.k.a.a_2();
            centralCloudConfig.e(false);
            Log.d(TAG, "setRecognitionListener");
            listener = new RecognitionListener();
            engine = com.quavador.k.b.a_2.b();
            engine.f(centralCloudConfig, listener);
        } catch (Exception e) {
            e.printStackTrace();
            engine = null;
            listener = null;
        }

    }

    /**
     * Guards recordTask against running while it is already running. The task is only ever posted
     * to workerHandler, so this flag is read and written on the worker thread alone.
     */
    private boolean running = false;
    private Runnable recordTask = new Runnable() {

        @Override
        public void run() {
            if (running) {
                Log.d(TAG, "recording has been running, return");
                return;
            }

            running = true;
            // e() posts MSG_START, so the window or the input-method prompt appears just before
            // audio starts flowing.
            if (listener != null) {
                listener.e();
            }
            captureAudio();
            running = false;
        }
    };

    /**
     * Picks the input stream, then feeds the engine 3200-byte reads about every 100 ms until
     * recording is cleared or the engine is released.
     */
    private void captureAudio() {
        micStream = null;
        // In wakeup mode, the enableSmartMic preference chooses the AI mic stream. An explicit
        // aimic source below still takes priority.
        if (wakeupMode) {
            SharedPrefsCtl perfs = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName());
            boolean enable = perfs.load(context, "enableSmartMic", false);
            if (enable) {
                micStream = AIMicInputStream.getInstance();
            }
        }

        if (audioSource.equals("asr.voice.input.aimic.local")) {
            micStream = AIMicInputStreamLH.getInstance();
        } else if (audioSource.equals("asr.voice.input.aimic.udp")) {
            micStream = AIMicInputStream.getInstance();
        }

        if (micStream == null) { // 默认麦克风输入
            micStream = DefaultMicInputStream.getInstance();
        }

        recording = true;
        int length;
        // The loop ends when recording is cleared by stopRecording(), stopRecognition(), an error or onDestroy. The current
        // read and the 100 ms sleep finish first, then the stream is closed below.
        while (recording) {
            try {
                length = micStream.read(audioBuffer, 0, 3200);
                // Copying the engine to a local makes the null check and the d() call use the same
                // reference, even if the main thread clears the field in between.
                com.quavador.k.b.a_2 current = engine;
                if (current == null) {
                    return;
                }
                current.d(audioBuffer, length);
                Thread.sleep(100);
                // onDestroy and stopRecognition() can set engine to null from the main thread while this runs on
                // the worker thread. Feeding stops once that happens.
                if (engine == null) {
                    return;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached only when the loop ends because recording was cleared. The two early returns
        // leave the stream open.
        try {
            micStream.close();
            engine.h();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles every MSG_* code on the main thread. Returning false also passes each message to
     * Handler's own handleMessage(), which this Handler does not override.
     */
    private class HandlerCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_START) {
                // Voice input sessions drop any old animationView, so the later null checks skip
                // the window and the input method shows the prompt instead.
                if (!voiceInputMode) {
                    createFloatView();
                } else {
                    animationView = null;
                    SpeechUtils.sendInputMethodExtra(context, "asr.input.text", getString(R.string.prompt_asr_voice_input));
                    SpeechUtils.sendInputMethodExtra(context, "asr.Status", "asr.ready");
                }
                if (animationView != null) {
                    animationView.showProcessing();
                }
                // MSG_TICK is sent once per MSG_START; it does not repeat.
                handler.sendEmptyMessageDelayed(MSG_TICK, 500);
            } else if (msg.what == MSG_TICK) {
                if (animationView != null) {
                    animationView.showWave();
                }
            } else if (msg.what == MSG_RESULT) {
                // obj holds the recognized text that c() attached when the overlay existed.
                String content = msg.obj.toString();
                animationView.setAsrResult(content);
            } else if (msg.what == MSG_STOP) {
                stopRecognition(false);
            } else if (msg.what == MSG_END) {
                stopRecording();
            } else if (msg.what == MSG_NO_NETWORK) {
                String tipText = context.getString(R.string.tip_no_network);
                SpeechUtils.sendAudioFileToSynthesizerService(context, tipText);
            } else if (msg.what == MSG_SAVE_STATE) {
            } else if (msg.what == MSG_RESTART) {
                // The engine is fully released first. The service is then asked to restart, and
                // startRecognition() will build a new engine.
                stopRecognition(true);
                SpeechUtils.sendActionToMonitorService(context, "asr.action", "asr.action.service.restart");
            } else if (msg.what == MSG_UNMUTE) {
                // Clears any further queued unmute, so a burst of errors restores audio only once.
                handler.removeMessages(MSG_UNMUTE);
                if (wakeupMode) {
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                } else if (commandMode) {
                    restoreVolume();
                }
            }
            return false;
        }

    }

    /**
     * Given to the engine in initSpeech(). recordTask calls e() directly on the worker thread,
     * which is why e() posts MSG_START and does not touch the window itself.
     */
    private class RecognitionListener implements com.quavador.k.d.a_2 {

        @Override
        public void onInit(int status) {
            Log.i(TAG, "Init result " + status);
            // A status of 0 is logged as success and any other value as failure. Neither case
            // changes state.
            if (status == 0) {
                Log.d(TAG, "初始化成功!");
            } else {
                Log.d(TAG, "初始化失败!" + "code:" + status);
            }
        }

        @Override
        public void e() {
            Log.d(TAG, "onReadyForSpeech");
            handler.sendEmptyMessage(MSG_START);
        }

        @Override
        public void b() {

        }

        @Override
        public void onBeginningOfSpeech() {
            Log.d(TAG, "onBeginningOfSpeech");
            if (animationView != null) {
                animationView.showWave();
            } else if (voiceInputMode) {
                SpeechUtils.sendInputMethodExtra(context, "asr.Status", "asr.begin");
            }
            SpeechUtils.sendActionToMonitorService(context, "asr.Status", "asr.begin");
            // Once speech has begun, a new start request is no longer dropped as a duplicate.
            pending = false;
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void d(byte[] buffer, int size) {

        }

        @Override
        public void f(byte[] buffer, int size) {

        }

        /**
         * Text is taken from the result only when both checks on aiResult pass. Otherwise
         * finalRecognizeResult stays null and a randomly picked retry prompt plays.
         */
        @Override
        public void c(AIResult aiResult) {
            String finalRecognizeResult = null;
            if (aiResult.e()) {
                if (aiResult.d() == 0) {
                    Log.i(TAG, "result JSON = " + aiResult.c().toString());
                    com.quavador.g.c_2 jsonResultParser = new com.quavador.g.c_2(
                            aiResult.c().toString());
                    finalRecognizeResult = jsonResultParser.d();
                    Log.d(TAG, "result :  " + aiResult.c().toString());
                }
            }

            if (!TextUtils.isEmpty(finalRecognizeResult)) {
                Log.i(TAG, "Final Recognize Result:" + finalRecognizeResult);

                // The result reaches the window only when an overlay exists. Voice input sessions
                // receive it through the input method instead.
                if (animationView != null) {
                    Message message = handler
                            .obtainMessage(MSG_RESULT, finalRecognizeResult);
                    handler.sendMessage(message);
                }

                if (!voiceInputMode) {
                    // When SpeechUtils.isEnabled() is true and the network is down, a spoken tip
                    // replaces delivery. When it is false, the result is always delivered.
                    if (SpeechUtils.isEnabled(context)) {
                        boolean networkEnabled = BaseUtils.isNetworkAvailable(context);
                        if (!networkEnabled) {
                            // 网络不可用，发送提示语音
                            handler.sendEmptyMessageDelayed(MSG_NO_NETWORK, 300);
                        } else {
                            SpeechUtils.sendAsrResult(context, finalRecognizeResult);
                        }
                    } else {
                        SpeechUtils.sendAsrResult(context, finalRecognizeResult);
                    }
                } else {
                    SpeechUtils.sendActionToMonitorService(context, "asr.input.text", finalRecognizeResult);
                    SpeechUtils.sendInputMethodExtra(context, "asr.input.text", finalRecognizeResult);
                }
                // Plays this cue after any non-empty result, in every mode.
                SpeechUtils.sendAudioFileToSynthesizerService(context, "processor.wav");
            } else {
                // 无识别结果
                String tipText = null;
                if (BaseUtils.isZh(context)) {
                    int idx = BaseUtils.getRamValue(promptsCn.length);
                    tipText = promptsCn[idx];
                } else {
                    int idx = BaseUtils.getRamValue(promptsEn.length);
                    tipText = promptsEn[idx];
                }
                SpeechUtils.sendAudioFileToSynthesizerService(context, tipText);
            }
            // Every result, with or without text, ends the session 1500 ms later unless a new
            // start removes this message first.
            handler.removeMessages(MSG_STOP);
            handler.sendEmptyMessageDelayed(MSG_STOP, 1500);

            pending = false;
        }

        @Override
        public void onEndOfSpeech() {
            // Ends capture and puts audio back at once. The engine and the window stay until
            // MSG_STOP.
            Log.d(TAG, "onEndOfSpeech");
            stopRecording();
            if (animationView != null) {
                animationView.showProcessing();
            }
            if (wakeupMode) {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            } else if (commandMode) {
                restoreVolume();
            }
        }

        @Override
        public void a(AIError error) {
            // Clears both flags first, so capture stops and a new start is accepted. The error id
            // then picks the spoken tip; ids not listed play nothing, and 70629 schedules
            // MSG_RESTART instead of a tip.
            Log.e(TAG, "error:" + error.toString());
            pending = false;
            recording = false;
            String tipText = null;
            switch (error.getErrId()) {
                case 70903:
                case 70904:
                    if (BaseUtils.isZh(context)) {
                        int idx = BaseUtils.getRamValue(promptsCn.length);
                        tipText = promptsCn[idx];
                    } else {
                        int idx = BaseUtils.getRamValue(promptsEn.length);
                        tipText = promptsEn[idx];
                    }
                    SpeechUtils.sendAudioFileToSynthesizerService(context, tipText);
                    break;
                case 70901:
                case 70913:
                    tipText = context.getString(R.string.tip_asr_recorder_error);
                    SpeechUtils.sendAudioFileToSynthesizerService(context, tipText);
                    break;
                case 70991:
                    tipText = context.getString(R.string.tip_asr_not_recognized);
                    SpeechUtils.sendAudioFileToSynthesizerService(context, tipText);
                    break;
                case 70911:
                case 70912:
                case 70914:
                    tipText = context.getString(R.string.tip_asr_net_error);
                    SpeechUtils.sendAudioFileToSynthesizerService(context, tipText);
                    break;
                case 70629:
                    handler.removeMessages(MSG_RESTART);
                    handler.sendEmptyMessageDelayed(MSG_RESTART, 1000);
                    break;
                case 74316:
                    tipText = context.getString(R.string.tip_no_network);
                    SpeechUtils.sendAudioFileToSynthesizerService(context, tipText);
                    break;
            }
            // Each error ends the session 1000 ms later and puts audio back after 100 ms,
            // replacing any stop or unmute message already queued.
            if (handler != null) {
                handler.removeMessages(MSG_STOP);
                handler.sendEmptyMessageDelayed(MSG_STOP, 1000);
                handler.removeMessages(MSG_UNMUTE);
                handler.sendEmptyMessageDelayed(MSG_UNMUTE, 100);
            }
        }
    }
}
