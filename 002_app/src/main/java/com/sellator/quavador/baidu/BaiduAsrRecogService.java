/*
 * Runs a background Android service that records one utterance of 16 kHz 16-bit PCM, uploads it in
 * a single HTTP POST to a speech-recognition endpoint and broadcasts the recognized text or plays
 * a spoken error prompt. onStartCommand reads intent extras and calls startRecognition or
 * startAnimationOnly. startRecognition posts recordTask to a worker HandlerThread, where
 * captureAudio fills pcmBuffer until the recording flag drops; recognizeOnline then uploads the
 * buffer and parseResult dispatches the outcome. Overlay, timeout, stop and volume work goes
 * through messageHandler on the main looper using the msg* codes. The flags running, recording and
 * recordingActive are read and written from both threads, and the music stream is muted or lowered
 * while capturing.
 */
package com.sellator.quavador.baidu;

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

import app.language.LanguageMap;
import com.sellator.quavador.R;
import com.sellator.quavador.aimic.AIMicInputStream;
import com.sellator.quavador.aimic.localhost.AIMicInputStreamLH;
import com.sellator.quavador.authorize.AuthorizeController;
import app.mic.MicController;
import com.sellator.quavador.inputstream.DefaultMicInputStream;
import com.sellator.quavador.superuser.SettingInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.ScreenUtils;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.utils.SpeechUtils;
import com.sylelin.vad.Vad;
import com.sylelin.vad.VadConfig;
import com.sylelin.vad.VadCallback;
import messages.Message2;
import messages.MessageQueue;
import speech.HttpUtils;
import speech.ResponseReadException;
import app.device.AppConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Started-only service: intents carry commands in extras, and onBind returns null.
 */
public class BaiduAsrRecogService extends Service {
    private AudioManager audioManager;
    private MicController micController;
    /**
     * Music volume saved before ducking; 0 means nothing is saved, so muteStream samples it only
     * once and restoreVolume clears it. Being static, it outlives one service instance.
     */
    private static int savedVolume;
    /**
     * Created on the first recognizeOnline call and refreshed before every upload.
     */
    private TokenFetcher accessTokenFetcher;
    WindowManager windowManager;
    LinearLayout floatView;
    /**
     * Built in onCreate on the main thread, so every msg* code is handled on the main looper even
     * when it is sent from the worker thread.
     */
    private static Handler messageHandler = null;
    /**
     * Single worker thread, so posted recordTask runs never overlap one another.
     */
    private HandlerThread workerThread;
    private Handler workHandler;

    //是否正在识别
    private boolean running = false;
    //上下文
    private Context appContext = null;
    // 是否已收到识别结果
    private boolean resultReceived = false;
    // 动画
    private AsrAnimationView animationView;
    // 是否拥有显示悬浮框的权限
    private boolean canDrawOverlays;
    /**
     * wakeUp and notWakeUp are set together in onStartCommand, so exactly one is true after a
     * start. They choose between the timeout-plus-mute path and the duck-volume path.
     */
    private boolean wakeUp;
    private boolean notWakeUp;
    private boolean voiceInputMode;

    /**
     * The input stream is picked anew in each captureAudio call, then closed once capture ends.
     */
    private InputStream audioInput;
    private boolean recording;
    /**
     * Fixed capture buffer allocated in onCreate; pcmLength counts its valid bytes and is the
     * exact length uploaded.
     */
    private byte[] pcmBuffer;
    private int pcmLength;
    /**
     * Cleared by initVad when the detector cannot be built, which turns capture into a plain timed
     * recording.
     */
    private boolean vadEnabled = true;
    private Vad vad = null;
    private VadConfig.SampleRate vadSampleRate = VadConfig.SampleRate.SAMPLE_RATE_16K;
    /**
     * 160 samples at 16 kHz make 10 ms frames, matching the 320-byte frames that captureAudio
     * cuts.
     */
    private VadConfig.FrameSize vadFrameSize = VadConfig.FrameSize.FRAME_SIZE_160;
    private VadConfig.Mode vadMode = VadConfig.Mode.VERY_AGGRESSIVE;
    private int vadMinSpeechMs = 500;
    private int vadMinSilenceMs = 500;

    private boolean showAnimation = true;
    /**
     * Codes dispatched by the messageHandler callback. They must stay distinct, because each
     * removeMessages call cancels every pending message with that code.
     */
    private final int msgStartRecord = 100;
    private final int msgAnimationTick = 1001;
    private final int msgStopRecord = 101;
    private final int msgShowResult = 102;
    private final int msgWakeupTimeout = 103;
    private final int msgNoVoice = 104;
    private final int msgClearResult = 105;
    private final int msgRestart = 106;
    private final int msgUnmute = 107;
    private final int msgStopRequest = 108;
    private final int msgDismiss = 109;
    /**
     * 话语超时
     */
    private long timeoutMs = 6000;
    /**
     * Replaced on every start from the "asr.voice.input.source" extra; the ".aimic.none" value
     * shows the animation without recording.
     */
    private String voiceInputSource = "asr.voice.input.default";
    // 音频格式
    private final String audioFormat = "pcm";

    /*采样率*/
    private final int sampleRateHz = 16000;

    /*pid*/
    private int devPid = 1537;

    /*服务器参考地址 & 识别服务接口 type*/
    private String serverUrl = "http://vop.baidu.com/server_api";
    /**
     * Also passed to TokenFetcher, which is built only once, so the fetcher keeps the value
     * current at the first upload.
     */
    private String serviceType = "audio_voice_assistant_get";


    /**
     * Assigned in recognizeOnline and sent URL-encoded as the cuid query parameter.
     */
    private String deviceId;

    {
        // Repeats the field defaults; startRecognition overwrites all three for each session
        // anyway.
        devPid = 1537;
        serviceType = "audio_voice_assistant_get";
    }

    /**
     * Prompt files played when no text comes back or on errors 3301 and 3307. The index comes from
     * BaseUtils.getRamValue(length), and the language follows BaseUtils.isZh.
     */
    private final String[] promptsCn = {
            "vf_no_voice_detected_cn.mp3",
            "vf_speak_again_cn.wav",
            "vf_speak_lower_cn.mp3",
    };
    private final String[] promptsEn = {
            "vf_no_voice_detected_en.mp3",
            "vf_speak_again_en.mp3",
            "vf_pls_speak_loudly_en.mp3",
    };

    /**
     * Posted by startAnimationOnly to switch the overlay from the processing look to the wave
     * look; it does nothing once animationView is null.
     */
    private Runnable animationTick = new Runnable() {
        @Override
        public void run() {
            if (animationView != null) {
                animationView.showWave();
            }
        }
    };

    /**
     * 设置并且启动语音识别
     */
    private void startRecognition(int lang) {
        recording = false;
        resultReceived = false;

        // Codes 1536 and 1537 both map to the pro_api endpoint with devPid 80001. Any other code
        // is sent unchanged: lang 1737 gives server_api with dev_pid 1737.
        if (lang == 1536 || lang == 1537) {
            serverUrl = "http://vop.baidu.com/pro_api";
            devPid = 80001;
            serviceType = "brain_enhanced_asr";
        } else {
            serverUrl = "http://vop.baidu.com/server_api";
            devPid = lang;
            serviceType = "audio_voice_assistant_get";
        }


        // On API 23+ without overlay permission, the settings screen opens only once, tracked by
        // the "startOverlaySetting" preference. Recording still proceeds; canDrawOverlays false
        // later makes createFloatView use TYPE_TOAST.
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                // 检测使用应用的弹窗权限
                canDrawOverlays = Settings.canDrawOverlays(this);
                if (!canDrawOverlays) {
                    final SharedPrefsCtl preferences = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName());
                    boolean startOverly = preferences.load(appContext, "startOverlaySetting", true);
                    if (startOverly) {
                        preferences.save(appContext, "startOverlaySetting", false);
                        Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);

                        String msg = appContext.getString(R.string.dialog_show_permission_setting);
                        restoreVolume();
                        SpeechUtils.toastShow(appContext, msg);
                    }
                }
            } catch (Exception ex) {
            }
        }

        // While running is true, onStartCommand ignores further start actions; captureAudio and
        // stopRecognition clear it.
        running = true;

        // Drops a stop that an earlier session scheduled, which would otherwise end this one
        // early.
        messageHandler.removeMessages(msgStopRecord);

        // Wake-up sessions get a hard time limit; the rest duck the music stream instead.
        if (wakeUp) {
            messageHandler.removeMessages(msgWakeupTimeout);
            messageHandler.sendEmptyMessageDelayed(msgWakeupTimeout, timeoutMs);
        } else if (notWakeUp) {
            muteStream();
        }

        // Clears any overlay left from an earlier session. removeView throws when the view is not
        // attached, so the exception is caught; the new overlay is built when msgStartRecord
        // arrives.
        try {
            if (animationView != null) {
                animationView.start();
            }
            if (windowManager != null) {
                windowManager.removeView(floatView);
            }
        } catch (Exception ex) {
        }

        // Capture blocks on reads and on the upload, so it must stay off the main thread.
        workHandler.post(recordTask);
    }

    /**
     * Shows the overlay for six seconds without recording anything, used for the ".aimic.none"
     * input source. Without overlay permission it only toasts and opens the settings screen.
     */
    private void startAnimationOnly() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.canDrawOverlays(this)) {
                String msg = appContext.getString(R.string.dialog_show_permission_setting);
                restoreVolume();
                SpeechUtils.toastShow(appContext, msg);

                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivity(intent);
                return;
            }
        }

        messageHandler.removeMessages(msgStopRecord);

        if (wakeUp) {
            messageHandler.removeMessages(msgWakeupTimeout);
            messageHandler.sendEmptyMessageDelayed(msgWakeupTimeout, timeoutMs);
        } else if (notWakeUp) {
            muteStream();
        }
        createFloatView();


        if (animationView != null) {
            animationView.showProcessing();
        }

        // One second of the processing look, then animationTick switches to the wave look.
        messageHandler.postDelayed(animationTick, 1000);

        messageHandler.removeMessages(msgStopRecord);
        // msgStopRecord ends this animation-only session through stopRecognition after 6000 ms.
        messageHandler.sendEmptyMessageDelayed(msgStopRecord, 6000);
    }

    /**
     * 停止录音识别
     */
    private void stopRecognition(boolean stopService) {
        Log.d("BaiduAsrRecogService", "stop, needDestroy " + stopService);
        recording = false;
        running = false;
        workHandler.removeCallbacks(recordTask);
        recordingActive = false;
        if (wakeUp) {
            // Mirrors the start path: wake-up sessions were muted, the rest were ducked.
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        } else if (notWakeUp) {
            restoreVolume();
        }

        try {
            if (animationView != null) {
                animationView.start();
            }
            if (windowManager != null) {
                windowManager.removeView(floatView);
            }
        } catch (Exception ex) {
        }
        // Both the monitor service and the input method get the exit status, so each can reset its
        // own state.
        SpeechUtils.sendActionToMonitorService(this, "asr.Status", "asr.exit");
        SpeechUtils.sendInputMethodExtra(this, "asr.Status", "asr.exit");
    }

    /**
     * Ends only the capture loop. captureAudio then still uploads and parses what was recorded,
     * unlike stopRecognition, which also tears down the UI.
     */
    private void stopRecording() {
        recording = false;
        running = false;
    }

    /**
     * Inflates and attaches the overlay. When animation is disabled or addView fails,
     * animationView stays null, and every later animation call checks for that.
     */
    private void createFloatView() {
        Log.d("BaiduAsrRecogService", "createAsrRecogFloatView####");
        if (!showAnimation) {
            animationView = null;
            return;
        }
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) getSystemService(getApplication().WINDOW_SERVICE);
        ScreenUtils.setCustomDensity(this);
        final DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        if (canDrawOverlays) {
            // Overlay permission gives a real overlay window, TYPE_APPLICATION_OVERLAY on O and
            // later; otherwise TYPE_TOAST is tried and may fail in addView.
            wmParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        // 设置图片格式，效果为背景透明
        wmParams.format = PixelFormat.RGBA_8888;
        // Takes effect only with FLAG_DIM_BEHIND below, dimming the screen behind the overlay by
        // half.
        wmParams.dimAmount = 0.5f;

        // FLAG_NOT_TOUCH_MODAL lets touches outside the overlay reach the windows behind it.
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        wmParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        int offsetY;
        int floatViewWidth = appContext.getResources().getDimensionPixelSize(R.dimen.asr_diag_width);
        int floatViewHeight = appContext.getResources().getDimensionPixelSize(R.dimen.asr_diag_height);
        offsetY = appContext.getResources().getDimensionPixelSize(R.dimen.asr_diag_offset);
        wmParams.y = offsetY;
        wmParams.width = floatViewWidth;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        LayoutInflater inflater = LayoutInflater.from(this);
        animationView = (AsrAnimationView) inflater.inflate(R.layout.diag_voice_asr_recog_v2, null);
        floatView = animationView;
        animationView.setFocusable(true);
        // click to stop listening
        floatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                windowManager.removeView(floatView);
                SpeechUtils.sendSemanticAction(appContext, "asr.cancel");
                stopRecognition(false);
            }
        });
        //返回键关闭
        floatView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is consumed on both down and up, but the stop runs only on down, so one
                // press stops once.
                if (keyCode == KeyEvent.KEYCODE_BACK) { //监听按键
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        stopRecognition(false);
                    }
                    return true;
                }
                return false;
            }
        });
        // If the window cannot be added, the method bails out before setupViews, and animationView
        // is nulled so later calls skip the animation.
        try {
            windowManager.addView(floatView, wmParams);
        } catch (Exception ex) {
            animationView = null;
            return;
        }

        animationView.setupViews(appContext);
        String hintMsg = appContext.getString(R.string.baidu_asr_hint_msg);
        // Wake-up sessions show a different hint text until a result replaces it.
        if (wakeUp) {
            hintMsg = appContext.getString(R.string.baidu_asr_hint_msg_wakeup);
        }
        animationView.setAsrResult(hintMsg);
        animationView.showTips();

        // Unspecified specs let the view measure its natural size, which the WRAP_CONTENT height
        // uses.
        final int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        floatView.measure(w, h);
    }

    // 设置混音属性
    private void muteStream() {
        if (AppConfig.useStreamMute) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
        } else if (AppConfig.lowerVolume) {
            if (savedVolume == 0) {
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
            float duck = savedVolume * 0.05f;

            if (duck < 1) {
                duck = 1;
            }
            if (savedVolume != 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) duck, 0);
            }
        }
    }

    /**
     * Feeds one 10 ms frame to the detector. Speech start is recorded only once; speech end stops
     * capture only if at least 1500 ms have passed since then. With a start at t, an end at t+1200
     * is ignored and an end at t+1600 stops. The callbacks run on the worker thread.
     */
    private void processVadFrame(short[] frame) throws Exception {
        if (vadEnabled && vad != null && vad.isReady()) {
            vad.feed(frame, new VadCallback() {
                @Override
                public void onSpeechStart() {
                    if (!speechStarted) {
                        speechStarted = true;
                        speechStartTime = System.currentTimeMillis();
                        System.out.print("AI, bos: " + System.currentTimeMillis() + "\n");
                    }
                }

                @Override
                public void onSpeechEnd() {
                    if (speechStarted && (System.currentTimeMillis() >= (1500 + speechStartTime)) && speechStartTime != 0) {
                        System.out.print("AI, eos: " + System.currentTimeMillis() + "\n");
                        stopRecording();
                        speechStarted = false;
                        speechStartTime = 0;
                    }
                }
            });
        }
    }

    /**
     * Reset at the start of every captureAudio call; 0 means no speech start has been seen yet.
     */
    long speechStartTime = 0;
    boolean speechStarted = false;

    /**
     * Handles text delivered by another component through the "asr.Result" extra. Without input
     * mode it is shown and sent as a recognition result, behind the authorization check when
     * SpeechUtils.isEnabled; in input mode it is broadcast as typed text. Either way the session
     * stops 1500 ms later.
     */
    private void handleInputResult(String inputResult, boolean needInput) {
        if (!needInput) {
            if (animationView != null) {
                animationView.setAsrResult(inputResult);
            }
            if (SpeechUtils.isEnabled(appContext)) {
                if (!AuthorizeController.getInstance(appContext).checkAuthorize()) {
                    messageHandler.sendEmptyMessageDelayed(msgNoVoice, 300);
                } else {
                    SpeechUtils.sendAsrResult(appContext, inputResult);
                }
            } else {
                SpeechUtils.sendAsrResult(appContext, inputResult);
            }
        } else {
            SpeechUtils.sendActionToMonitorService(this, "asr.input.text", inputResult);
            SpeechUtils.sendInputMethodExtra(this, "asr.input.text", inputResult);
        }

        messageHandler.removeMessages(msgStopRecord);
        messageHandler.sendEmptyMessageDelayed(msgStopRecord, 1500);
    }

    /**
     * Any exception while building the detector disables VAD for the life of the service. Capture
     * then ends only on a stop request, a timeout or a full buffer.
     */
    private void initVad() {
        try {
            vad = new Vad(VadConfig.builder()
                    .setSampleRate(vadSampleRate)
                    .setFrameSize(vadFrameSize)
                    .setMode(vadMode)
                    .setMinSpeechMs(vadMinSpeechMs)
                    .setMinSilenceMs(vadMinSilenceMs)
                    .build());
        } catch (Exception ex) {
            vad = null;
            vadEnabled = false;
        }
    }

    /**
     * Set by recordTask while captureAudio runs, so a second post returns at once instead of
     * recording twice.
     */
    private boolean recordingActive = false;

    /**
     * Source priority: the smart mic for wake-up sessions when "enableSmartMic" is set, then an
     * explicit voiceInputSource, then the default microphone.
     */
    private void captureAudio() {
        audioInput = null;
        if (wakeUp) {
            SharedPrefsCtl preferences = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName());
            boolean enableSmartMic = preferences.load(appContext, "enableSmartMic", false);
            if (enableSmartMic) {
                audioInput = AIMicInputStream.getInstance();
            }
        }
        if (voiceInputSource.equals("asr.voice.input.aimic.local")) {
            audioInput = AIMicInputStreamLH.getInstance();
        } else if (voiceInputSource.equals("asr.voice.input.aimic.udp")) {
            audioInput = AIMicInputStream.getInstance();
        }
        if (audioInput == null) {
            audioInput = DefaultMicInputStream.getInstance();
        }

        recording = true;
        pcmLength = 0;
        int sendOffset = 0;
        int vadOffset = 0;
        int read = 0;
        // Each 3200-byte read holds 1600 samples (100 ms), and each 320-byte VAD frame holds 160
        // samples, so one read yields ten frames.
        short[] vadFrameShort = new short[160];
        byte[] vadFrameBytes = new byte[320];
        final byte[] byteBuffer = new byte[3200];

        // 录制语音到缓冲区
        if (vadEnabled && vad != null) {
            if (vad.isReady()) {
                vad.start();
            }
        }
        speechStarted = false;
        speechStartTime = 0;
        // Reads are appended to pcmBuffer until recording drops or the next read would overflow
        // it, which happens after 160 reads of 3200 bytes, about 16 seconds.
        while (recording) {
            try {
                read = audioInput.read(byteBuffer, 0, byteBuffer.length);
                if ((sendOffset + read) > pcmBuffer.length) {
                    break;
                }
                System.arraycopy(byteBuffer, 0, pcmBuffer, sendOffset, read);
                sendOffset += read;
                pcmLength += read;

                if (!vadEnabled) {
                    // Without VAD it only paces the loop; ending capture is left to stop requests,
                    // the timeout or a full buffer.
                    Thread.sleep(50);
                    continue;
                }
                // vadOffset trails pcmLength and walks it in whole frames; bytes short of a full
                // frame wait for the next read. Samples are little-endian.
                while (recording && (vadOffset + 320) <= pcmLength) {
                    try {
                        System.arraycopy(pcmBuffer, vadOffset, vadFrameBytes, 0, 320);
                        ByteBuffer.wrap(vadFrameBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(vadFrameShort);
                    } catch (Exception ex) {
                        // A copy or VAD failure ends framing for this read only. Because vadOffset
                        // has already advanced, the next read resumes after the failed frame.
                        break;
                    }
                    vadOffset += 320;
                    try {
                        processVadFrame(vadFrameShort);
                    } catch (Exception ex) {
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (vadEnabled && vad != null && vad.isReady()) {
            vad.stop();
        }
        // The upload runs here on the worker thread, so recordTask returns only after the response
        // has been parsed. If close or the upload throws, parsing is skipped.
        try {
            audioInput.close();
            messageHandler.removeMessages(msgDismiss);
            messageHandler.sendEmptyMessage(msgDismiss);
            recognizeOnline();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clearing running allows the next start command; the music stream comes back after 100
        // ms, and the overlay closes 1500 ms later so the result stays visible.
        running = false;
        //取消混音
        messageHandler.removeMessages(msgUnmute);
        messageHandler.sendEmptyMessageDelayed(msgUnmute, 100);
        //stop record
        messageHandler.removeMessages(msgStopRecord);
        messageHandler.sendEmptyMessageDelayed(msgStopRecord, 1500);
    }

    /**
     * Posted by startRecognition to workHandler. It tells the main thread to build the UI, then
     * blocks in captureAudio.
     */
    private Runnable recordTask = new Runnable() {
        @Override
        public void run() {
            if (recordingActive) {
                Log.d("BaiduAsrRecogService", "recording has been running, return");
                return;
            }
            recordingActive = true;
            messageHandler.removeMessages(msgStartRecord);
            messageHandler.sendEmptyMessage(msgStartRecord);
            captureAudio();
            recordingActive = false;
        }
    };

    /**
     * Maps the server's err_no to a spoken reply: known codes send a string resource or a random
     * prompt file to the synthesizer service, and any other code plays
     * bdspeech_recognition_error.mp3.
     */
    private void handleAsrError(int err_no) {
        Log.d("BaiduAsrRecogService", "asr error:" + err_no);
        if (err_no == 3101) {
            String msg = appContext.getString(R.string.baidu_asr_mic_error);
            SpeechUtils.sendAudioFileToSynthesizerService(appContext, msg);
        } else if (err_no == 3301 || err_no == 3307) {
            String promptFile = null;
            if (BaseUtils.isZh(appContext)) {
                int index = BaseUtils.getRamValue(promptsCn.length);
                promptFile = promptsCn[index];
            } else {
                int index = BaseUtils.getRamValue(promptsEn.length);
                promptFile = promptsEn[index];
            }
            SpeechUtils.sendAudioFileToSynthesizerService(appContext, promptFile);
        } else if (err_no == 1005) {
            String msg = appContext.getString(R.string.baidu_asr_fail);
            SpeechUtils.sendAudioFileToSynthesizerService(appContext, msg);
        } else if (err_no == 2100) {
            String msg = appContext.getString(R.string.baidu_asr_fail);
            SpeechUtils.sendAudioFileToSynthesizerService(appContext, msg);
        } else if (err_no == 3001) {
            String msg = appContext.getString(R.string.baidu_asr_service_error);
            SpeechUtils.sendAudioFileToSynthesizerService(appContext, msg);
        } else if (err_no == 10012) {
            String msg = appContext.getString(R.string.baidu_asr_key_fail);
            SpeechUtils.sendAudioFileToSynthesizerService(appContext, msg);
        } else if (err_no == 5001) {
            String msg = appContext.getString(R.string.baidu_asr_network_error);
            SpeechUtils.sendAudioFileToSynthesizerService(appContext, msg);
        } else if (err_no == 3100) {
            String msg = appContext.getString(R.string.baidu_asr_network_error);
            SpeechUtils.sendAudioFileToSynthesizerService(appContext, msg);
        } else {
            SpeechUtils.sendAudioFileToSynthesizerService(appContext, "bdspeech_recognition_error.mp3");
        }
    }

    /**
     * Reads err_no and the first entry of "result". A parse failure leaves bestResult null and
     * falls into the prompt branch; a nonzero err_no is handled by handleAsrError and returns
     * early.
     */
    private void parseResult(String result) {
        String bestResult = null;
        try {
            JSONObject r = new JSONObject(result);
            int err = r.getInt("err_no");
            if (err != 0) {
                handleAsrError(err);
                return;
            }
            JSONArray results = r.getJSONArray("result");
            bestResult = results.get(0).toString();
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        if (!TextUtils.isEmpty(bestResult)) {
            resultReceived = true;
            // 返回最优的识别结果
            Log.i("BaiduAsrRecogService", "Final Recognize Result:" + bestResult);
            if (!TextUtils.isEmpty(bestResult)) {
                // Only the first punctuation kind found is passed to deleteSpecialWord: "," is
                // checked before "，", and that before "。".
                if (bestResult.contains(",")) {
                    bestResult = SpeechUtils.deleteSpecialWord(bestResult, ",");
                } else if (bestResult.contains("，")) {
                    bestResult = SpeechUtils.deleteSpecialWord(bestResult, "，");
                } else if (bestResult.contains("。")) {
                    bestResult = SpeechUtils.deleteSpecialWord(bestResult, "。");
                }
            }
            if (animationView != null) {
                // The view is updated only through the main-thread handler, because this code runs
                // on the worker thread.
                Message message = messageHandler.obtainMessage(msgShowResult, bestResult);
                messageHandler.sendMessage(message);
            }
            // Same delivery rules as handleInputResult: the authorization check gates the result
            // only when SpeechUtils.isEnabled holds.
            if (!voiceInputMode) {
                if (SpeechUtils.isEnabled(appContext)) {
                    if (!AuthorizeController.getInstance(appContext).checkAuthorize()) {
                        messageHandler.sendEmptyMessageDelayed(msgNoVoice, 300);
                    } else {
                        SpeechUtils.sendAsrResult(appContext, bestResult);
                    }
                } else {
                    SpeechUtils.sendAsrResult(appContext, bestResult);
                }
            }
            //语音输入广播
            else {
                SpeechUtils.sendActionToMonitorService(appContext, "asr.input.text", bestResult);
                SpeechUtils.sendInputMethodExtra(appContext, "asr.input.text", bestResult);
            }
            // The volume is restored before the sound plays, so the processor.wav confirmation is
            // heard at normal level.
            restoreVolume();
            SpeechUtils.sendAudioFileToSynthesizerService(appContext, "processor.wav");
        } else {
            // resultReceived is reset at each start, so an empty response plays one "speak again"
            // style prompt.
            if (!resultReceived) {
                String promptFile = null;
                if (BaseUtils.isZh(appContext)) {
                    int index = BaseUtils.getRamValue(promptsCn.length);
                    promptFile = promptsCn[index];
                } else {
                    int index = BaseUtils.getRamValue(promptsEn.length);
                    promptFile = promptsEn[index];
                }
                restoreVolume();
                SpeechUtils.sendAudioFileToSynthesizerService(appContext, promptFile);
            }
        }
    }

    /**
     * Undoes muteStream and resets savedVolume to 0, so the next duck samples the volume that is
     * current then.
     */
    private void restoreVolume() {
        if (AppConfig.useStreamMute) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        } else if (AppConfig.lowerVolume) {
            if (savedVolume != 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            }
            savedVolume = 0;
        }
    }

    /**
     * Refreshes the token before every upload, then parses the raw response on the same thread.
     */
    private void recognizeOnline() throws IOException, Exception {
        deviceId = "YOUR_APP_ID";
        if (accessTokenFetcher == null) {
            accessTokenFetcher = new TokenFetcher("YOUR_API_KEY", "YOUR_SECRET_KEY", serviceType);
        }
        accessTokenFetcher.refresh();
        String accessToken = accessTokenFetcher.getToken();
        String result = postAudio(accessToken);
        Log.d("BaiduAsrRecogService", "got asr:" + result);

        parseResult(result);
    }

    /**
     * Query parameters are cuid, dev_pid and token. The body is exactly pcmLength bytes of raw
     * PCM, labelled with a 16000 Hz rate to match the capture format. The connect timeout is 3 s,
     * and the token is masked in the log.
     */
    private String postAudio(String token) throws IOException, ResponseReadException {
        String baseUrl = serverUrl + "?cuid=" + HttpUtils.urlEncode(deviceId) +
                "&dev_pid=" + devPid;
        String url = baseUrl + "&token=" + token;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(3000);
        conn.setRequestProperty("Content-Type", "audio/pcm; rate=16000");
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.getOutputStream().write(pcmBuffer, 0, pcmLength);
        conn.getOutputStream().close();

        // 不输出 token
        System.out.println("url is " + baseUrl + "&token=***");
        System.out.println("header is " + " Content-Type :" + "audio/pcm; rate=16000");

        return HttpUtils.readResponse(conn);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        audioInput = null;
        recording = false;
        canDrawOverlays = true;
        // 512000 bytes equals 16 s of 16 kHz 16-bit mono audio at 32000 bytes per second.
        pcmBuffer = new byte[5120 * 100];
        // The detector is built before any session starts, so captureAudio only has to start and
        // stop it.
        initVad();

        workerThread = new HandlerThread("batch_test_thread");
        workerThread.start();
        workHandler = new Handler(workerThread.getLooper());

        // 获取语音识别对象
        micController = MicController.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Created on the main thread with no explicit Looper, so it binds to the main looper.
        // Returning false lets Handler.handleMessage also run, which is a no-op here.
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Sent from recordTask on the worker thread. It builds the overlay, or in
                // voice-input mode sends placeholder text and a ready status to the input method,
                // then switches to the wave look after 500 ms.
                if (msg.what == msgStartRecord) {
                    if (!voiceInputMode) {
                        createFloatView();
                    } else {
                        animationView = null;
                        SpeechUtils.sendInputMethodExtra(appContext, "asr.input.text", getString(R.string.voice_input_default_text));
                        SpeechUtils.sendInputMethodExtra(appContext, "asr.Status", "asr.ready");
                    }
                    if (animationView != null) {
                        animationView.showProcessing();
                    }
                    messageHandler.removeMessages(msgAnimationTick);
                    messageHandler.sendEmptyMessageDelayed(msgAnimationTick, 500);
                } else if (msg.what == msgAnimationTick) {
                    if (animationView != null) {
                        animationView.showWave();
                    }

                } else if (msg.what == msgDismiss) {
                    if (animationView != null) {
                    }

                } else if (msg.what == msgShowResult) {
                    if (animationView != null) {
                        animationView.showProcessing();
                        String result = msg.obj.toString();
                        animationView.setAsrResult(result);
                    }
                } else if (msg.what == msgStopRecord) {
                    stopRecognition(false);
                } else if (msg.what == msgStopRequest) {
                    stopRecording();
                } else if (msg.what == msgWakeupTimeout) {
                    stopRecording();
                } else if (msg.what == msgNoVoice) {
                    String msg_audio_rule_not_found = appContext.getString(R.string.audio_rule_not_found_desc);
                    restoreVolume();
                    SpeechUtils.sendAudioFileToSynthesizerService(appContext, msg_audio_rule_not_found);
                } else if (msg.what == msgClearResult) {
                } else if (msg.what == msgRestart) {
                    stopRecognition(true);
                    SpeechUtils.sendActionToMonitorService(appContext, "asr.action", "asr.action.service.restart");
                } else if (msg.what == msgUnmute) {
                    messageHandler.removeMessages(msgUnmute);
                    if (wakeUp) {
                        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                    } else if (notWakeUp) {
                        restoreVolume();
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("BaiduAsrRecogService", "onDestroy");
        // Clearing recording makes a running capture loop exit after its current read.
        recording = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("BaiduAsrRecogService", "onStartCommand===========");
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {

                String action = bundle.getString("asr.action");
                if (!TextUtils.isEmpty(action)) {
                    Log.d("BaiduAsrRecogService", "receive action msg:" + action);
                    if (action.equals("asr.start") || action.equals("asr.input.start")) {
                        // micController.stopRecorder runs before the running check, so it happens
                        // even when the start is then ignored.
                        micController.stopRecorder();
                        if (!running) {
                            wakeUp = false;
                            voiceInputMode = false;
                            voiceInputSource = bundle.getString("asr.voice.input.source", "asr.voice.input.default");
                            int language = bundle.getInt("asr.lang", LanguageMap.unknownCode);
                            // Any positive "asr.wakeup" value selects a wake-up session; notWakeUp
                            // is always its opposite.
                            wakeUp = bundle.getInt("asr.wakeup", 0) > 0;
                            Log.d("BaiduAsrRecogService", "Language:" + language + ", input:" + voiceInputSource + ",WakeUp:" + wakeUp);
                            notWakeUp = !wakeUp;
                            if (action.equals("asr.input.start")) {
                                Log.d("BaiduAsrRecogService", "voice input mode");
                                voiceInputMode = true;
                            }
                            showAnimation = bundle.getBoolean("asr.animation", true);

                            if (voiceInputSource.equals("asr.voice.input.aimic.none")) {
                                startAnimationOnly();
                            } else {
                                startRecognition(language);
                            }
                        }
                    } else if (action.equals("asr.stop")) {
                        // Stop is delayed 100 ms through msgStopRequest and only ends capture, so
                        // the recorded audio is still recognized; cancel tears everything down at
                        // once.
                        messageHandler.removeMessages(msgStopRequest);
                        messageHandler.sendEmptyMessageDelayed(msgStopRequest, 100);
                    } else if (action.equals("asr.cancel")) {
                        stopRecognition(false);
                    } else if (action.equals("asr.action.service.destroy")) {
                        stopRecognition(true);
                    }
                }

                String msgAction = bundle.getString("msg.action");
                if (!TextUtils.isEmpty(msgAction)) {
                    // The shared MessageQueue is cleared, or given an entry whose name is this
                    // service's class name and whose value is the supplied text. Empty values are
                    // skipped.
                    if (msgAction.equals("msg.action.clear")) {
                        MessageQueue.getInstance(appContext).clear();
                    } else if (msgAction.equals("msg.action.add")) {
                        String msg = bundle.getString("msg.action.value");
                        if (!TextUtils.isEmpty(msg)) {
                            String className = this.getClass().getName();
                            Message2 msgEntry = new Message2();
                            msgEntry.name = className;
                            msgEntry.value = msg;
                            MessageQueue.getInstance(appContext).push(msgEntry);
                        }
                    }
                    messageHandler.removeMessages(msgClearResult);
                    messageHandler.sendEmptyMessageDelayed(msgClearResult, 500);
                }

                String result = bundle.getString("asr.Result");
                if (!TextUtils.isEmpty(result)) {
                    boolean needInput = bundle.getBoolean("asr.input.mode", false);
                    handleInputResult(result, needInput);
                }
            }
        }
        // Returns the Service default start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
