/*
 * Runs one speech-recognition session at a time with the platform SpeechRecognizer, shows a
 * floating animation window while it listens, and forwards the recognized text either as a command
 * result or as input-method text. onStartCommand reads the "asr.action" extra and calls
 * startRecognition, startWithoutInput or stopRecognition. The recognizer callbacks in
 * GoogleRecognitionListener post codes to callbackHandler, which updates the overlay, plays spoken
 * notices and ends the session after a delay through msgEndSession. While listening, the music
 * stream is muted or lowered, and unmuteAudio restores it from savedVolumeState and volumeBackup.
 * A 5 s silenceTimer aborts the session if speech never begins, and errors push entries into the
 * shared MessageQueue under this class name, which msgEndSession removes again.
 */
package com.sellator.quavador.google;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.sellator.quavador.R;
import com.sellator.quavador.authorize.AuthorizeController;
import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.sylelin.AsrAnimationView;
import com.sellator.quavador.superuser.SettingInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.WordsUtils;
import com.spreada.utils.chinese.ZHConverter;

import policy.PolicyChecker;
import messages.Message2;
import messages.MessageQueue;
import app.mic.MicController;
import com.sellator.quavador.utils.WordsUtils;
import app.language.LanguageMap;
import com.sellator.quavador.utils.SpeechUtils;
import com.sellator.quavador.utils.ScreenUtils;
import app.device.SemanticWordMap;
import app.device.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class GoogleAsrRecogService extends Service {
    /**
     * Set to the service itself in onCreate and used for resources, helper calls and singletons
     * throughout.
     */
    private Context serviceContext = null;

    /**
     * Wake-up timeout: in wake-up mode msgWakeupTimeout stops listening after 6000 ms, and
     * startWithoutInput ends its session at timeoutMs + 3000 = 9000 ms.
     */
    private final long timeoutMs = 6000;

    /**
     * True from startRecognition until speech begins, a no-match or speech-timeout error arrives,
     * or stopRecognition runs; it gates the cancelling of silenceTimer in the listener.
     */
    protected volatile boolean listening;

    private static int maxRetries = 6;

    protected CountDownTimer silenceTimer;

    private SpeechRecognizer speechRecognizer;
    private RecognitionListener recognitionListener;

    private AudioManager audioManager;
    /**
     * Audio state captured before muting: -1 means not captured, 1 means the stream was already
     * silent (so unmuting leaves it alone), 0 means it was audible and this service silenced or
     * lowered it.
     */
    private int savedVolumeState = -1;

    /**
     * Window fields are static, so the overlay views and their layout params outlive a single
     * service instance and are reused by showFloatView when present.
     */
    private static WindowManager windowManager = null;
    private static LinearLayout floatView = null;
    private static LinearLayout backgroundView = null;

    private static WindowManager.LayoutParams floatParams = null;
    private static WindowManager.LayoutParams backgroundParams = null;

    /**
     * True while a session is active; onStartCommand ignores new start actions while it is set,
     * and every stop and error path clears it.
     */
    private boolean recognizing = false;

    /**
     * Set from the "asr.wakeup" extra (greater than 0); it adds the msgWakeupTimeout limit to a
     * started session.
     */
    private boolean wakeUpMode = false;
    /**
     * Set by the "asr.input.start" action; results then go to the monitor service and input method
     * as "asr.input.text" instead of as a command result, and no overlay is shown.
     */
    private boolean voiceInputMode = false;
    /**
     * Set true in onCreate: the recognizer started there by initSpeechRecognizer reaches
     * onReadyForSpeech once, and that first ready event is cancelled instead of showing the
     * overlay.
     */
    private boolean cancelOnReady;

    private Handler workerHandler;
    /**
     * Background looper thread started in onCreate; workerHandler posts to it.
     */
    private HandlerThread workerThread;
    private MicController micController;

    private static String[] requiredPermissions = new String[] { 
        Manifest.permission.RECORD_AUDIO
    };

    private boolean keepAlive = true;
    /**
     * Whether overlays may be drawn; set true in onCreate and refreshed from
     * Settings.canDrawOverlays on API 23+ at each start. It chooses the window type and whether
     * the periodic re-add loops in uiHandler run.
     */
    private boolean overlayGranted;
    /**
     * The value "asr.voice.input.aimic.none" makes onStartCommand call startWithoutInput instead
     * of startRecognition.
     */
    private String inputSource = "asr.voice.input.default";

    /**
     * Message codes handled by callbackHandler; each sender removes a pending message of the same
     * code before posting, so at most one of each waits.
     */
    private final int msgSpeechReady = 100;
    private final int msgLoopMonitor = 1001;
    private final int msgEndSession = 101;
    private final int msgShowResult = 102;
    private final int msgWakeupTimeout = 103;
    private final int msgAuthorizeFailed = 104;
    private final int msgActionDelay = 105;
    private final int msgRestartService = 106;
    private final int msgUnmute = 107;
    private final int msgStopRequest = 108;
    private final int msgEndOfSpeech = 109;
    private final int msgNetworkError = 110;
    private final int msgUnavailable = 112;
    private final int msgWakeupOpen = 113;

    /**
     * Chinese prompt files; playNoVoicePrompt picks one by index from BaseUtils.getRamValue(3).
     */
    private final String[] zhPrompts = {
        "vf_no_voice_detected_cn.mp3", "vf_speak_again_cn.wav", "vf_speak_lower_cn.mp3" 
    };

    /**
     * English counterparts of zhPrompts, selected the same way when the device language is not
     * Chinese.
     */
    private final String[] enPrompts = {
        "vf_no_voice_detected_en.mp3", "vf_speak_again_en.mp3", "vf_pls_speak_loudly_en.mp3" 
    };

    private boolean showAnimation = true;
    /**
     * Period of uiHandler's re-add loops; the background loop first fires at half of it, 1750 ms,
     * and the foreground loop at 3500 ms.
     */
    private int animationDelayMs = 3500;

    // Stream volume saved before lowering it, restored afterwards.
    private static HashMap volumeBackup = new HashMap();
    private String channelId = null;
    private AsrAnimationView animationView = null;
    private AsrAnimationView backgroundAnimationView = null;

    /**
     * Set by uiHandler message 2 so that any later message 3 returns without re-adding the
     * background view; showFloatView resets it to false when the overlay is shown again.
     */
    private static boolean suppressFloatView = false;

    /**
     * Created in onCreate on the thread that runs the service; the recognizer callbacks,
     * start/stop paths and timers all post their delayed steps here.
     */
    private static Handler callbackHandler;
    /**
     * Reset in startRecognition and set only when onResults carries non-empty text.
     */
    private boolean hasFinalResult = false;

    /**
     * Drives the overlay without overlay permission: message 1 re-adds floatView and message 3
     * re-adds backgroundView, each rescheduling itself every animationDelayMs, and message 2 stops
     * both loops and removes the background view.
     */
    private final Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    try {
                        if (windowManager != null && floatView != null) {
                            // Removing and re-adding an attached view places it above windows
                            // added since, which keeps the toast-type overlay visible.
                            if (floatView.isAttachedToWindow()) {
                                windowManager.removeView(floatView);
                                windowManager.addView(floatView, floatParams);
                            } else {
                                windowManager.addView(floatView, floatParams);
                            }
                            floatView.bringToFront();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Rescheduled even when the add failed, so the loop keeps running until
                    // message 2 removes it or onDestroy clears the handler.
                    uiHandler.sendEmptyMessageDelayed(1, animationDelayMs);
                    break;
                case 3:
                    // Returning here skips the reschedule, so a message 3 that was already queued
                    // when message 2 ran ends the background loop.
                    if (suppressFloatView) {
                        return;
                    }

                    try {
                        if (windowManager != null && backgroundView != null) {
                            if (backgroundView.isAttachedToWindow()) {
                                windowManager.removeView(backgroundView);
                                windowManager.addView(backgroundView, backgroundParams);
                            } else {
                                windowManager.addView(backgroundView, backgroundParams);
                            }
                            backgroundView.invalidate();
                            // The foreground view is brought forward again after the background
                            // copy is re-added so the two keep their stacking order.
                            floatView.bringToFront();
                        }
                    } catch (Exception e) {}
                    uiHandler.sendEmptyMessageDelayed(3, animationDelayMs);
                    break;
                case 2:
                    // Both loops are removed before suppression is set; callers remove floatView
                    // themselves, since this case only detaches backgroundView.
                    uiHandler.removeMessages(1);
                    uiHandler.removeMessages(3);
                    suppressFloatView = true;

                    if (windowManager != null && backgroundView != null) {
                        try {
                            windowManager.removeView(backgroundView);
                        } catch (Exception e) {}
                    }
                    break;
            }
        }
    };

    /**
     * Restores any earlier mute or lowering first, which also resets savedVolumeState to -1, so
     * the new capture records the stream's real level rather than the already lowered one.
     */
    private void muteAudio() {
        unmuteAudio();
        muteStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Records whether the stream is already silent, then either mutes it (AppConfig.useStreamMute)
     * or lowers it to 5% (AppConfig.lowerVolume); an already silent stream is left untouched in
     * both modes.
     */
    private void muteStream(int stream) {
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                if (audioManager.isStreamMute(stream)
                        || audioManager.getStreamVolume(stream) == 0) {
                    savedVolumeState = 1;
                } else {
                    savedVolumeState = 0;
                }
            } else {
                if (audioManager.getStreamVolume(stream) == 0) {
                    savedVolumeState = 1;
                } else {
                    savedVolumeState = 0;
                }
            }
            if (AppConfig.useStreamMute) {
                if (savedVolumeState != 1) {
                    audioManager.setStreamMute(stream, true);
                }
                MyLog.d("GAsrRecogService", "is mute mode: " + savedVolumeState);
            } else if (AppConfig.lowerVolume && savedVolumeState != 1) {
                int currVolume = 0;
                // volumeBackup holds the original level per stream, with 0 meaning none saved; an
                // existing backup is kept so lowering twice never overwrites the original with the
                // lowered level.
                if (volumeBackup != null && volumeBackup.containsKey(stream)) {
                    Integer v = (Integer)volumeBackup.get(stream);
                    if (v != null) {
                        currVolume = v.intValue();
                    }
                }
                if (currVolume == 0) {
                    currVolume = audioManager.getStreamVolume(stream);
                    volumeBackup.put(stream, currVolume);
                }
                // Lowered to 5% of the original with a floor of 1, so the stream is quiet but not
                // zero: volume 15 gives 0.75, clamped to 1; volume 40 gives 2.
                float minVolume = currVolume * 0.05f;
                if (minVolume < 1.0f) {
                    minVolume = 1.0f;
                }
                audioManager.setStreamVolume(stream, (int) minVolume, 0);
            }
        } catch (Exception e) {
            MyLog.e("GAsrRecogService", "volume control error!");
        }
    }
    /**
     * Receives the SpeechRecognizer callbacks; it updates the overlay text directly and hands
     * every state change on to callbackHandler, which sequences the rest of the session.
     */
    public class GoogleRecognitionListener implements RecognitionListener  {
        public void onRmsChanged(float rmsdB) {
        }

        public void onBufferReceived(byte[] buffer) {               
            MyLog.d("GAsrRecogService","onBufferReceived");                     
        }   

        public void onPartialResults(Bundle partialResults)
        {

            String str = new String();
            MyLog.d("GAsrRecogService", "onPartialResults " + partialResults);
            // buildRecognizeIntent requests no partial results, so this only shows text when the
            // recognizer sends them anyway; only the first candidate is displayed.
            ArrayList data = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (data.size() > 0) {
                str = data.get(0).toString();
            }
            if (!TextUtils.isEmpty(str) && animationView != null) {
                String text = str;
                String lang = Locale.getDefault().toString();
                // On zh_CN with API 26+ the recognizer is asked for zh_TW, so the text is
                // converted back to simplified characters before it is displayed.
                if ("zh_CN".equals(lang) && Build.VERSION.SDK_INT >= 26) {
                    ZHConverter converter = ZHConverter.getInstance(ZHConverter.SIMPLIFIED);
                    text = converter.convert(text);
                }
                animationView.setAsrResult(text);
            }
        }

        public void onEvent(int eventType, Bundle params) {
            MyLog.d("GAsrRecogService", "onEvent " + eventType);
        }

        public void onReadyForSpeech(Bundle p) {
            MyLog.d("GAsrRecogService", "onReadyForSpeech");
            // The first ready event after onCreate stops and cancels that session and clears the
            // flag, so later sessions take the normal path below.
            if (cancelOnReady) {
                cancelOnReady = false;
                if (speechRecognizer != null) {
                    speechRecognizer.stopListening();
                    speechRecognizer.cancel(); 
                }
                return;
            }
            // Removing before sending collapses repeated ready events into one pending
            // msgSpeechReady, which shows the overlay.
            callbackHandler.removeMessages(msgSpeechReady);
            callbackHandler.sendEmptyMessage(msgSpeechReady);
        }

        public void onError(int error) {
            String errorMessage = "";
            MyLog.d("GAsrRecogService", "error " + error);
            // Cleared on every error so a later start action is accepted; ERROR_CLIENT returns
            // right after this, without unmuting or scheduling msgEndSession.
            recognizing = false;
            switch (error) {           
            case SpeechRecognizer.ERROR_AUDIO:
                errorMessage += " audio";
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                return;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                errorMessage += " insufficient permissions";
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                errorMessage += " network";
                {
                    // The network notice is spoken through the synthesizer service, with the audio
                    // restored first so it plays at normal volume.
                    String noticeNetworkError = serviceContext.getString(R.string.no_network_connected);
                    unmuteAudio();
                    SpeechUtils.sendAudioFileToSynthesizerService(serviceContext, noticeNetworkError);
                }
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                errorMessage += " network timeout";
                // Network timeout gets its own spoken notice, again after restoring the audio.
                String noticeTTimeOut = serviceContext.getString(R.string.googleasr_network_timeout);
                unmuteAudio();
                SpeechUtils.sendAudioFileToSynthesizerService(serviceContext, noticeTTimeOut);
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                errorMessage += " no match";
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                errorMessage += " recogniser busy";
                break;
            case SpeechRecognizer.ERROR_SERVER:
                errorMessage += " server";
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                errorMessage += " speech time out";
                break;
            }
            MyLog.i("GAsrRecogService","Error: " + error + " - " + errorMessage);

            // The session is torn down after 1 s through msgEndSession. msgUnmute fires
            // first, at 100 ms, and restores the audio once more.
            unmuteAudio();
            callbackHandler.removeMessages(msgEndSession);
            callbackHandler.sendEmptyMessageDelayed(msgEndSession, 1000);

            callbackHandler.removeMessages(msgUnmute);
            callbackHandler.sendEmptyMessageDelayed(msgUnmute, 100);
            // Only no-match and speech-timeout stop the 5 s silence timer here. For any other
            // error, listening stays true until stopRecognition cancels the timer.
            if ((error==SpeechRecognizer.ERROR_NO_MATCH
                || error==SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
                && listening) {
                listening = false;
                silenceTimer.cancel();
            } 
        }

        public void onResults(Bundle results) {
            MyLog.d("GAsrRecogService", "onResults " + results);
            // Stays null when the result list is empty; then nothing is forwarded but
            // msgEndSession is still scheduled below.
            String str = null;
            ArrayList data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (data.size() > 0) {
                str = data.get(0).toString();
            }
            if (!TextUtils.isEmpty(str)) {
                hasFinalResult = true;
                String speakStatus = "Final Recognize Result:" + str;
                MyLog.i("GAsrRecogService", speakStatus);

                // Each of four marks, ASCII and CJK comma and full stop, is passed to
                // WordsUtils.deleteSpecialWord when present, so the text is forwarded without
                // them.
                if (!TextUtils.isEmpty(str)) {
                    if (str.contains(",")) {
                        str = WordsUtils.deleteSpecialWord(str, ",");
                    }
                    if (str.contains("，")) {
                        str = WordsUtils.deleteSpecialWord(str, "，");
                    }
                    if (str.contains("。")) {
                        str = WordsUtils.deleteSpecialWord(str, "。");
                    }
                    if (str.contains(".")) {
                        str = WordsUtils.deleteSpecialWord(str, ".");
                    }
                }

                // Keywords are replaced through SemanticWordMap before both the display and the
                // dispatch below; the display copy gets its own simplified-Chinese conversion.
                SemanticWordMap textConverter = SemanticWordMap.getInstance(serviceContext);
                String text = textConverter.replaceKeywords(str);
                if (animationView != null) {
                    String lang = Locale.getDefault().toString();
                    if ("zh_CN".equals(lang) && Build.VERSION.SDK_INT >= 26) {
                        ZHConverter converter = ZHConverter.getInstance(ZHConverter.SIMPLIFIED);
                        text = converter.convert(text);
                    }
                    animationView.setAsrResult(text);
                }

                // Command mode converts to simplified when BaseUtils.isZh holds, and when
                // SpeechUtils.isEnabled requires authorization a failed check schedules
                // msgAuthorizeFailed after 300 ms instead of sending the result.
                if (!voiceInputMode) {
                    if (BaseUtils.isZh(serviceContext)) {
                        ZHConverter converter = ZHConverter.getInstance(ZHConverter.SIMPLIFIED);
                        text = converter.convert(text);
                        MyLog.d("GAsrRecogService", "convert:" + text);
                    }
                    if (SpeechUtils.isEnabled(serviceContext)) {
                        AuthorizeController authorizeController = AuthorizeController.getInstance(serviceContext);
                        if (!authorizeController.checkAuthorize()) {
                            callbackHandler.sendEmptyMessageDelayed(msgAuthorizeFailed, 300);
                        } else {
                            SpeechUtils.sendAsrResult(serviceContext, text);
                        }
                    } else {
                        SpeechUtils.sendAsrResult(serviceContext, text);
                    }
                } else {
                    // Input mode skips the authorization check and the Chinese conversion, sending
                    // the text to both the monitor service and the input method.
                    SpeechUtils.sendActionToMonitorService(serviceContext, "asr.input.text", text);
                    SpeechUtils.sendInputMethodExtra(serviceContext, "asr.input.text", text);
                }
            }
            // Every final result, empty or not, ends the session one second later through
            // msgEndSession.
            callbackHandler.removeMessages(msgEndSession);
            callbackHandler.sendEmptyMessageDelayed(msgEndSession, 1000);
        }

        public void onBeginningOfSpeech() {
            MyLog.d("GAsrRecogService", "onBeginningOfSpeech");
            callbackHandler.removeMessages(msgLoopMonitor);
            callbackHandler.sendEmptyMessage(msgLoopMonitor);
            // Speech has begun, so the 5 s silence timer is cancelled here; otherwise its onFinish
            // would abort a session that is receiving speech.
            if (listening) {
                listening = false;
                silenceTimer.cancel();
            }
        }

        public void onEndOfSpeech() {
            MyLog.d("GAsrRecogService", "onEndofSpeech");
            // msgEndOfSpeech stops listening so the recognizer can finish, switches the overlay to
            // its thinking state and restores the audio.
            callbackHandler.removeMessages(msgEndOfSpeech);
            callbackHandler.sendEmptyMessage(msgEndOfSpeech);
        }
    }

    /**
     * Hides any current overlay first, then either re-adds the cached static floatView with
     * floatParams or builds the window from scratch. With showAnimation false it sets
     * animationView to null and returns, which disables every later overlay update in this
     * session.
     */
    private void showFloatView() {
        MyLog.d("GAsrRecogService", "createAsrRecogFloatView####");

        try {
            if (animationView != null) {
                animationView.showIdleState();
            }
            if (windowManager != null) {
                // dispatchMessage runs message 2 synchronously, stopping both re-add loops before
                // floatView is removed.
                uiHandler.dispatchMessage(uiHandler.obtainMessage(2));
                windowManager.removeView(floatView);
            }
        } catch (Exception e) {
        }

        if (!showAnimation) {
            animationView = null;
            return;
        }
        try {
            // Reuse path: the views and params already exist, so the view is re-added and reset to
            // the listening text; the re-add loops restart only without overlay permission.
            if (animationView != null && windowManager != null && floatView != null) {
                windowManager.addView(floatView, floatParams);
                floatView.bringToFront();
                String asrResult = this.getString(R.string.asr_recognizer_asr_listening);
                animationView.setAsrResult(asrResult);
                animationView.showProcessingState();
                suppressFloatView = false;
                MyLog.d("GAsrRecogService", "acttach view to windows==========");
                if (!overlayGranted) {
                    uiHandler.sendEmptyMessageDelayed(3, animationDelayMs/2);
                    uiHandler.sendEmptyMessageDelayed(1, animationDelayMs);
                }
                return;
            }
        } catch (Exception e) {
        }

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        // Build path, reached on the first show for this instance since onCreate sets
        // windowManager to null.
        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        ScreenUtils.setCustomDensity(this);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);

        // The overlay type (TYPE_PHONE, from API 26 TYPE_APPLICATION_OVERLAY) needs the overlay
        // permission. Without it a TYPE_TOAST window is used, with no
        // dimming, and the re-add loops keep it on top.
        if (overlayGranted) {
            //System Window
            params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            //toast
            params.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
         
        params.format = PixelFormat.RGBA_8888;
        // Dimming is only requested for the overlay window type; FLAG_NOT_TOUCH_MODAL lets touches
        // outside the window reach the windows behind it.
        if (overlayGranted) {
            params.dimAmount = 0.5f;
            params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        } else {
            params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Positioned from the top centre, offset downward by the asr_window_y dimension resource.
        params.y = serviceContext.getResources().getDimensionPixelSize(R.dimen.asr_window_y);
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        LayoutInflater inflater = LayoutInflater.from(this);
        animationView = (AsrAnimationView) inflater.inflate(R.layout.layout_gasr_animation, null);
        animationView.setFromClassName(this.getClass().getName());
        floatView = animationView;
        floatView.setFocusable(true);

        // A tap cancels the session: the view is removed, the loops stop, "asr.cancel" is sent as
        // a semantic action and the recognizer is cancelled without being destroyed.
        floatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    windowManager.removeView(floatView);
                } catch (Exception e) {

                }
                uiHandler.sendEmptyMessage(2);
                SpeechUtils.sendSemanticAction(serviceContext, "asr.cancel");
                stopRecognition(false);
            }
        });

        // Back key stops recognition on ACTION_DOWN, and both down and up are consumed so the key
        // goes no further.
        floatView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        stopRecognition(false);
                    }
                    return true;
                }  else {
                    return false;
                }
            }
        });

        // If adding with the overlay type fails, it falls back to TYPE_TOAST; an exception from
        // the second add propagates, and the msgSpeechReady handler catches it and sets
        // animationView to null.
        try {
            windowManager.addView(floatView, params);
        } catch (Exception e) {
            MyLog.e("GAsrRecogService", "create type_system_alert error!!");
            params.type = WindowManager.LayoutParams.TYPE_TOAST;
            try {
                windowManager.removeView(floatView);
            } catch (Exception ex) {

            }
            windowManager.addView(floatView, params);
        }

        // A copy of the final params, including the TYPE_TOAST fallback, used by the reuse path
        // and by uiHandler message 1.
        floatParams = new WindowManager.LayoutParams();
        floatParams.copyFrom(params);

        // Without overlay permission a second animation view in background mode is created with
        // the same params, linked to the foreground view, and both re-add loops are started.
        if (!overlayGranted) {
            MyLog.d("GAsrRecogService", "overlay permission false.");
            backgroundAnimationView = (AsrAnimationView) inflater.inflate(R.layout.layout_gasr_animation, null);
            backgroundView = backgroundAnimationView;
            backgroundParams = new WindowManager.LayoutParams();
            backgroundParams.copyFrom(params);

            backgroundAnimationView.setBackGroundViewMode(true);
            animationView.setBackGroundView(backgroundAnimationView);
            uiHandler.sendEmptyMessageDelayed(3, animationDelayMs/2);
            uiHandler.sendEmptyMessageDelayed(1, animationDelayMs);
        }

        // Views are initialized and set to the listening text after the window is added.
        animationView.initViews(serviceContext);
        String asrResult = this.getString(R.string.asr_recognizer_asr_listening);
        animationView.setAsrResult(asrResult);
        animationView.showProcessingState();
        floatView.measure(View.MeasureSpec.makeMeasureSpec(0,
            View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED));

        suppressFloatView = false;
    }

    /**
     * Handles text delivered in the "asr.Result" extra rather than by the recognizer: the same
     * punctuation and keyword steps as onResults, without Chinese conversion, then the session
     * ends 1.5 s later. voice true routes to the input method.
     */
    private void handleRecognizedText(String str, boolean voice) {
        if (!TextUtils.isEmpty(str)) {
            if (str.contains(",")) {
                str = WordsUtils.deleteSpecialWord(str, ",");
            }
            if (str.contains("，")) {
                str = WordsUtils.deleteSpecialWord(str, "，");
            }
            if (str.contains("。")) {
                str = WordsUtils.deleteSpecialWord(str, "。");
            }
            if (str.contains(".")) {
                str = WordsUtils.deleteSpecialWord(str, ".");
            }
        }

        SemanticWordMap textConverter = SemanticWordMap.getInstance(serviceContext);
        // onStartCommand only calls this with non-empty text, so the keyword replacement always
        // receives the stripped result.
        String text = textConverter.replaceKeywords(str);

        if (!voice) {
            if (animationView != null) {
                animationView.setAsrResult(text);
            }

            if (SpeechUtils.isEnabled(serviceContext)) {
                AuthorizeController authorizeController = AuthorizeController.getInstance(serviceContext);
                if (!authorizeController.checkAuthorize()) {
                    callbackHandler.sendEmptyMessageDelayed(msgAuthorizeFailed, 300);
                } else {
                    SpeechUtils.sendAsrResult(serviceContext, text);
                }
            } else {
                SpeechUtils.sendAsrResult(serviceContext, text);
            }
        } else {
            SpeechUtils.sendActionToMonitorService(this, "asr.input.text", text);
            SpeechUtils.sendInputMethodExtra(this, "asr.input.text", text);
        }

        callbackHandler.removeMessages(msgEndSession);
        callbackHandler.sendEmptyMessageDelayed(msgEndSession, 1500);
    }

    /**
     * Triggered by the "asr.error.no.voice" extra; picks a random prompt file for the device
     * language and plays it through the synthesizer service.
     */
    private void playNoVoicePrompt() {
    	String noSpeechNotice = null;
        if (BaseUtils.isZh(serviceContext)) {
            int index = BaseUtils.getRamValue(zhPrompts.length);
            noSpeechNotice = zhPrompts[index];
        } else {
            int index = BaseUtils.getRamValue(enPrompts.length);
            noSpeechNotice = enPrompts[index];
        }

        SpeechUtils.sendAudioFileToSynthesizerService(serviceContext, noSpeechNotice);
    }

    /**
     * Builds a free-form request for one result with partial results off; the language is the
     * default locale string, except zh_CN on API 26+, which requests zh_TW and is converted back
     * when shown.
     */
    private Intent buildRecognizeIntent() {
        // Define the default speech input intent.
        Intent recognizeIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        recognizeIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        Locale locale = Locale.getDefault();
        MyLog.d("GAsrRecogService", "locale:" + locale.toString());
        if ("zh_CN".equals(locale.toString()) && Build.VERSION.SDK_INT >= 26) {
            recognizeIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh_TW");
        } else {
            recognizeIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toString());
        }
        recognizeIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, serviceContext.getPackageName());
        recognizeIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
        recognizeIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

        return recognizeIntent;
    }

    /**
     * Creates a recognizer and starts listening at once. When recognition is unavailable, or
     * creation throws, speechRecognizer stays null, so the next startRecognition calls this again.
     */
    private void initSpeechRecognizer() {
        MyLog.d("GAsrRecogService", "initSpeech");
        if (speechRecognizer != null) {
            speechRecognizer = null;
            recognitionListener = null;
        }

        try {
            MyLog.d("GAsrRecogService", "setRecognitionListener");
            recognitionListener = new GoogleRecognitionListener();
            if (SpeechRecognizer.isRecognitionAvailable(serviceContext)) {
                speechRecognizer = SpeechRecognizer.createSpeechRecognizer(serviceContext);
                speechRecognizer.setRecognitionListener(recognitionListener);
                final Intent recognizeIntent = buildRecognizeIntent();
                MyLog.d("GAsrRecogService", "Speech recognition started!");
                if (speechRecognizer != null) {
                    // Listening starts immediately; when called from onCreate, cancelOnReady
                    // cancels this session at its first ready event.
                    speechRecognizer.startListening(recognizeIntent);
                }
            }else{
                MyLog.d("GAsrRecogService", "Speech Recognizer is not available!!");
                speechRecognizer = null;
                String noticeRecognizerNotAvailable = serviceContext.getString(R.string.asr_recognizer_not_supported);
                unmuteAudio();
                WordsUtils.toastShow(serviceContext, noticeRecognizerNotAvailable);
            }
        } catch (Exception e) {
            e.printStackTrace();
            speechRecognizer = null;
        }
    }

    private void unmuteAudio() {
        unmuteStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * If no state was captured (-1) the stream is re-read; a stream found silent (1) is left as
     * is. Otherwise it is unmuted, or its backed-up level restored and the backup cleared to 0, so
     * the next mute captures afresh. Example: original 12 lowered to 1 is restored to 12.
     */
    private void unmuteStream(int stream) {
        if (savedVolumeState == -1) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (audioManager.isStreamMute(stream)
                        || audioManager.getStreamVolume(stream) == 0) {
                    savedVolumeState = 1;
                } else {
                    savedVolumeState = 0;
                }
            } else {
                if (audioManager.getStreamVolume(stream) == 0) {
                    savedVolumeState = 1;
                } else {
                    savedVolumeState = 0;
                }
            }
        }

        // The stream was silent before this service touched it, so it stays silent and only the
        // state is reset.
        if (savedVolumeState == 1) {
            savedVolumeState = -1;
            return;
        }

        // Reset before restoring, so a repeat call re-reads the now audible stream; in lowering
        // mode it then finds the backup at 0 and changes nothing.
        savedVolumeState = -1;
        try {
            if (AppConfig.useStreamMute) {
                audioManager.setStreamMute(stream, false);
            } else if (AppConfig.lowerVolume) {
                int currVolume = 0;
                if (volumeBackup != null && volumeBackup.containsKey(stream)) {
                    Integer v = (Integer)volumeBackup.get(stream);
                    if (v != null) {
                        currVolume = v.intValue();
                    }
                }
                if (currVolume != 0) {
                    audioManager.setStreamVolume(stream, currVolume, 0);
                    if (volumeBackup != null) {
                        volumeBackup.put(stream, 0);
                    }
                }
            }
        } catch (Exception e) {
            MyLog.e("GAsrRecogService", "volume control error!");
        }
    }

    /**
     * Initializes session state, the worker thread, the audio manager, a first recognizer (which
     * starts listening and is cancelled at its first ready event), the silence timer and
     * callbackHandler. overlayGranted is assumed true until a start checks it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        serviceContext = this;
        speechRecognizer = null;
        recognitionListener = null;

        cancelOnReady = true;
        overlayGranted = true;
        channelId = BaseUtils.getChannelID(this);

        workerThread = new HandlerThread("batch_test_thread");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());

        audioManager = (AudioManager) getSystemService(this.AUDIO_SERVICE);
        initSpeechRecognizer();
        micController = MicController.getInstance(this);

        animationView = null;
        // windowManager is static; clearing it makes showFloatView build a new overlay on this
        // instance's first show.
        windowManager = null;

        // A single 5 s period with no ticks. If no speech begins within 5 s of startRecognition,
        // the recognizer is treated as unusable: the session is destroyed, a toast is shown and a
        // message is queued.
        silenceTimer = new CountDownTimer(5000, 5000) {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                MyLog.d("GAsrRecogService", "CountDownTimer, onFinish()");
                recognizing = false;
                listening = false;
                // Stopping with destroy releases the recognizer, so the next startRecognition
                // creates a new one through initSpeechRecognizer.
                stopRecognition(true);

                String noticeNotSupport = serviceContext.getString(R.string.asr_recognizer_not_supported);
                WordsUtils.toastShow(serviceContext, noticeNotSupport);
                String detail = serviceContext.getString(R.string.cs_no_allow_sync);
                addMessageToQueue(detail);
            }
        };

        // Sequences every delayed step of a session; together with the remove-then-send pattern of
        // the senders, each code has at most one pending message.
        callbackHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case msgSpeechReady:
                        // Command mode shows the overlay in its ready state; input mode shows none
                        // and instead sends the ready text and "asr.ready" status to the input
                        // method.
                        if (!voiceInputMode) {
                            try {
                                showFloatView();
                                if (animationView != null) {
                                    animationView.showReadyState();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                animationView = null;
                            }
                        } else {
                            animationView = null;
                            String recognizeState = GoogleAsrRecogService.this.getString(R.string.asr_state_ready);
                            SpeechUtils.sendInputMethodExtra(serviceContext, "asr.input.text", recognizeState);
                            SpeechUtils.sendInputMethodExtra(serviceContext, "asr.Status", "asr.ready");
                        }

                        callbackHandler.removeMessages(msgLoopMonitor);
                        callbackHandler.sendEmptyMessageDelayed(msgLoopMonitor, 500);
                        break;
                    case msgNetworkError:
                        // A pending authorization failure is dropped so only the network notice
                        // plays for this start.
                        callbackHandler.removeMessages(msgAuthorizeFailed);
                        callbackHandler.removeMessages(msgNetworkError);

                        String noticeNetworkStatus = serviceContext.getString(R.string.no_network_connected);
                        String customerId = CustomerController.getInstance(serviceContext).getCustomerId();
                        // For two specific customer ids an audio file name is passed to the
                        // synthesizer instead of the localized network message.
                        if (!TextUtils.isEmpty(customerId) && 
                            (customerId.equals("080073")
                                || (customerId.equals("080131")))) {
                                noticeNetworkStatus = "vf_network_error_car_cn.mp3";
                        }
                        unmuteAudio();
                        SpeechUtils.sendAudioFileToSynthesizerService(serviceContext, noticeNetworkStatus);
                        String detail = serviceContext.getString(R.string.cs_network_error);
                        addMessageToQueue(detail);
                        break;
                    case msgUnavailable:
                        // The service is unavailable: the session is cancelled without destroying
                        // the recognizer, the notice is spoken and a detail entry queued.
                        callbackHandler.removeMessages(msgUnavailable);
                        stopRecognition(false);
                        String noticeUnavailable = serviceContext.getString(R.string.cs_unavailable);
                        unmuteAudio();
                        SpeechUtils.sendAudioFileToSynthesizerService(serviceContext, noticeUnavailable);
                        detail = serviceContext.getString(R.string.cs_unavailable_detail);
                        addMessageToQueue(detail);
                        break;
                    case msgAuthorizeFailed:
                        String noticeNoAuth = serviceContext.getString(R.string.function_no_authorize_long);
                        detail = serviceContext.getString(R.string.cs_authorize);
                        unmuteAudio();
                        // A status of 3 keeps the long notice and cs_authorize detail; every other
                        // status uses the short notice and cs_authorize_detail.
                        int authorizeStatus = AuthorizeController.getInstance(serviceContext).getAuthorizeStatus();
                        if (authorizeStatus != 3) {
                            noticeNoAuth = serviceContext.getString(R.string.function_no_authorize);
                            detail = serviceContext.getString(R.string.cs_authorize_detail);
                        }
                        SpeechUtils.sendAudioFileToSynthesizerService(serviceContext, noticeNoAuth);
                        addMessageToQueue(detail);
                        break;
                    case msgActionDelay:
                        break;
                    // Sent 100 ms after an "asr.stop" action; only stops listening, so the
                    // recognizer can still deliver its final result.
                    case msgStopRequest:
                        stopListeningOnly();
                        break;
                    case msgEndOfSpeech:
                        stopListeningOnly();
                        if (animationView != null) {
                            animationView.showThinkingState();
                        }
                        unmuteAudio();
                        break;
                    case msgUnmute:
                        callbackHandler.removeMessages(msgUnmute);
                        unmuteAudio();
                        break;
                    case msgRestartService:
                        stopRecognition(true);
                        SpeechUtils.sendActionToMonitorService(serviceContext, "asr.action", "asr.action.service.restart");
                        break;
                    // Wake-up sessions stop listening once timeoutMs has passed, letting the
                    // recognizer finish with what it heard.
                    case msgWakeupTimeout:
                        stopListeningOnly();
                        break;
                    case msgWakeupOpen:
                        SpeechUtils.sendSynthesizerCommand(serviceContext, "asr.wakeup.open");
                        break;
                    // Ends the session without destroying the recognizer. It also removes the
                    // queued messages this service added under its class name.
                    case msgEndSession:
                        stopRecognition(false);
                        clearOwnMessages();
                        break;
                    case msgShowResult:
                        if (animationView != null) {
                            animationView.showReadyState();
                            // msg.obj must be non-null here, since it is converted to text without
                            // a check.
                            String text = msg.obj.toString();
                            SemanticWordMap textConverter = SemanticWordMap.getInstance(serviceContext);
                            text = textConverter.replaceKeywords(text);
                            animationView.setAsrResult(text);
                        }
                        break; 
                    case msgLoopMonitor:
                        break;
                    default:
                        break;
                }
                // Returning false lets the Handler's own handleMessage run as well, which for this
                // plain Handler adds nothing.
                return false;
            }
        });
    }


    /**
     * The entry is keyed by this class name and marked forcePlay. The overlay is shown again
     * through msgSpeechReady, and after 3 s msgEndSession ends the session and removes the
     * entry.
     */
    private void addMessageToQueue(String detail) {
        // The class name is the key later used by clearOwnMessages to remove only this service's
        // entries.
        String name = this.getClass().getName();
        Message2 entry = new Message2();
        entry.name = name;
        entry.value = detail;
        entry.forcePlay = true;

        MessageQueue messageQueue = MessageQueue.getInstance(serviceContext);
        messageQueue.push(entry);
        callbackHandler.removeMessages(msgSpeechReady);
        callbackHandler.sendEmptyMessage(msgSpeechReady);
        callbackHandler.removeMessages(msgEndSession);
        callbackHandler.sendEmptyMessageDelayed(msgEndSession, 3000);
    }

    /**
     * Network and authorization are checked before any state changes, so a failed start leaves
     * recognizing false and schedules its notice after 300 ms. A passed start mutes audio, hides
     * any old overlay, starts or reuses the recognizer and arms the silence timer.
     */
    private void startRecognition(int asrLanguage) {
        hasFinalResult = false;
        boolean isNetProvisioned = BaseUtils.isNetworkAvailable(serviceContext);
        if (!isNetProvisioned) {
            callbackHandler.sendEmptyMessageDelayed(msgNetworkError, 300);
            return;
        }

        boolean NeedAuthorize = SpeechUtils.isEnabled(serviceContext);
        if (NeedAuthorize) {
            AuthorizeController authorizeController = AuthorizeController.getInstance(serviceContext);
            if (!authorizeController.checkAuthorize()) {
                callbackHandler.sendEmptyMessageDelayed(msgAuthorizeFailed, 300);
                return;
            }
        }

        // On API 23+ without overlay permission, the settings screen is opened only once: the
        // "startOverlaySetting" preference is saved false before launching it, and a notice is
        // spoken.
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                overlayGranted = Settings.canDrawOverlays(this);
                if (!overlayGranted) {
                    SharedPrefsCtl sp = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName());
                    boolean startOverlaySetting = sp.load(serviceContext, "startOverlaySetting", true);
                    if (startOverlaySetting) {
                        sp.save(serviceContext, "startOverlaySetting", false);
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        String noticeOverlay = serviceContext.getString(R.string.start_overlay_setting_notice);
                        unmuteAudio();
                        SpeechUtils.sendAudioTextToSynthesizerService(serviceContext, noticeOverlay);
                    }
                }
            } catch (Exception e) {

            }
        }

        // Set only after the checks pass; from here onStartCommand ignores further start actions
        // until the session ends.
        recognizing = true;
        // A pending end from a previous session is removed so it cannot cut this new one short.
        callbackHandler.removeMessages(msgEndSession);
        if (wakeUpMode) {
            callbackHandler.removeMessages(msgWakeupTimeout);
            callbackHandler.sendEmptyMessageDelayed(msgWakeupTimeout, timeoutMs);
        }
        // The music stream is lowered or muted before listening begins and restored on end of
        // speech, errors or stop.
        muteAudio();

        // Any overlay from a previous session is hidden; it is shown again when the recognizer
        // reports ready.
        try {
            if (animationView != null) {
                animationView.showIdleState();
            }
            if (windowManager != null) {
                uiHandler.sendEmptyMessage(2);
                windowManager.removeView(floatView);
            }
        } catch (Exception e) {

        }

        // A null recognizer (after destroy or a failed creation) is recreated, which also starts
        // listening; otherwise the existing one is reused with a fresh intent.
        if (speechRecognizer == null) {
            initSpeechRecognizer();
        } else {
            final Intent recognizeIntent = buildRecognizeIntent();
            MyLog.d("GAsrRecogService", "Speech recognition started!");
            if (speechRecognizer != null) {
                speechRecognizer.startListening(recognizeIntent);
            }
        }

        // The timer starts even if creation failed and the recognizer is null; onFinish then
        // reports the recognizer as not supported after 5 s.
        listening = true;
        silenceTimer.start();
    }

    /**
     * Used for the "asr.voice.input.aimic.none" source: no recognizer runs and no network or
     * authorization check is made. The overlay is shown at once through msgSpeechReady and the
     * session ends after timeoutMs + 3000 = 9000 ms; recognizing is not set.
     */
    private void startWithoutInput() {
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                overlayGranted = Settings.canDrawOverlays(this);
                if (!overlayGranted) {
                    SharedPrefsCtl sp = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName());
                    boolean startOverlaySetting = sp.load(serviceContext, "startOverlaySetting", true);
                    if (startOverlaySetting) {
                        sp.save(serviceContext, "startOverlaySetting", false);
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        String noticeOverlay = serviceContext.getString(R.string.start_overlay_setting_notice);
                        unmuteAudio();
                        SpeechUtils.sendAudioTextToSynthesizerService(serviceContext, noticeOverlay);
                    }
                }
            } catch (Exception e) {

            }
        }

        callbackHandler.removeMessages(msgEndSession);
        if (wakeUpMode) {
            callbackHandler.removeMessages(msgWakeupTimeout);
            callbackHandler.sendEmptyMessageDelayed(msgWakeupTimeout, timeoutMs);
        }
        muteAudio();
        callbackHandler.removeMessages(msgSpeechReady);
        callbackHandler.sendEmptyMessage(msgSpeechReady);
        callbackHandler.removeMessages(msgEndSession);
        callbackHandler.sendEmptyMessageDelayed(msgEndSession, timeoutMs + 3000);
    }

    /**
     * Ends the session: flags and timer cleared, audio restored, recognizer stopped and cancelled,
     * overlay hidden and "asr.exit" status sent. The recognizer is destroyed only when forced or
     * when PolicyChecker.shouldReleaseRecognizer holds.
     */
    private void stopRecognition(boolean forceDestroy) {
        MyLog.d("GAsrRecogService", "stop, needDestroy "  + forceDestroy);
        recognizing = false;
        listening = false;
        silenceTimer.cancel();
        unmuteAudio();
        try {
            if (speechRecognizer != null) {
                speechRecognizer.stopListening();
                speechRecognizer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A recognizer that throws while stopping is dropped, so the next start creates a new
            // one.
            speechRecognizer = null;
        }

        try {
            if (animationView != null) {
                animationView.showIdleState();
            }
            if (windowManager != null) {
                uiHandler.sendEmptyMessage(2);
                windowManager.removeView(floatView);
            }
        } catch (Exception e) {

        }

        // The exit status goes to both the monitor service and the input method, whichever mode
        // the session used.
        SpeechUtils.sendActionToMonitorService(this, "asr.Status", "asr.exit");
        SpeechUtils.sendInputMethodExtra(this, "asr.Status", "asr.exit");
        PolicyChecker policyChecker  = PolicyChecker.getInstance(this);
        if (forceDestroy || policyChecker.shouldReleaseRecognizer()) {
            if (speechRecognizer != null) {
                speechRecognizer.destroy();
                speechRecognizer = null;
            }
        }
    }

    /**
     * Stops audio capture but leaves the recognizer, timer, audio level and overlay untouched, so
     * the final result can still arrive through onResults.
     */
    private void stopListeningOnly() {
        recognizing = false;
        if (speechRecognizer != null) {
            speechRecognizer.stopListening();
        }
    }

    /**
     * Removes only the entries pushed under this class name, leaving other entries in the shared
     * queue.
     */
    private void clearOwnMessages() {
        String name = this.getClass().getName();
        MessageQueue messageQueue = MessageQueue.getInstance(serviceContext);
        messageQueue.removeByName(name);
    }

    /**
     * Cancels the silence timer, clears uiHandler so the re-add loops stop, removes both overlay
     * views and destroys the recognizer.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        MyLog.d("GAsrRecogService", "onDestroy");
        silenceTimer.cancel();
        uiHandler.removeCallbacksAndMessages(null);
        if (windowManager != null) {
            try {
                windowManager.removeView(floatView);
            } catch (Exception e) {}
            try {
                windowManager.removeView(backgroundView);
            } catch (Exception e) {}
        }
        if(speechRecognizer != null) {
            speechRecognizer.destroy();    
            speechRecognizer = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * One intent can carry several independent keys, handled in this order: "asr.action",
     * "msg.action", "asr.Result" and "asr.error".
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MyLog.d("GAsrRecogService", "onStartCommand===========");
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String action = bundle.getString("asr.action");
                if (!TextUtils.isEmpty(action)) {
                    MyLog.d("GAsrRecogService", "receive action msg:" + action);
                    if (action.equals("asr.start")
                        || action.equals("asr.input.start")) {
                        // The microphone recorder is stopped for every start action, including one
                        // ignored because a session is running.
                        micController.stopRecorder();
                        // Both modes are cleared only when a new session is started, not when the
                        // start is ignored because a session is already running.
                        if (recognizing) {
                            // do nothing
                        } else {
                            wakeUpMode = false;
                            voiceInputMode = false;
                            // Extras are read only for a new session; defaults are the default
                            // source, LanguageMap.unknownCode and no wake-up.
                            inputSource = bundle.getString("asr.voice.input.source", 
                                "asr.voice.input.default");
                            int asrLanguage = bundle.getInt("asr.lang", LanguageMap.unknownCode);
                            wakeUpMode = bundle.getInt("asr.wakeup", 0) > 0;
                            MyLog.d("GAsrRecogService", "Language:" + asrLanguage 
                                + ", input:" + inputSource + ",WakeUp:" + wakeUpMode);
                            if (action.equals("asr.input.start")) {
                                MyLog.d("GAsrRecogService", "voice input mode");
                                voiceInputMode = true;
                            }
                            // False makes showFloatView skip the overlay for this session.
                            showAnimation = bundle.getBoolean("asr.animation", true);
                            if (inputSource.equals("asr.voice.input.aimic.none")) {
                                startWithoutInput();
                            } else {
                                startRecognition(asrLanguage);
                            }
                        }
                    } else if (action.equals("asr.stop")) {
                        // The stop is delayed 100 ms and repeated stops collapse into one
                        // msgStopRequest.
                        callbackHandler.removeMessages(msgStopRequest);
                        callbackHandler.sendEmptyMessageDelayed(msgStopRequest, 100);
                    } else if (action.equals("asr.cancel")) {
                        // Cancel ends the session but keeps the recognizer unless policy releases
                        // it; the destroy action always destroys it.
                        stopRecognition(false);
                    } else if (action.equals("asr.action.service.destroy")) {
                        stopRecognition(true);
                    }
                }

                String msgActionValue = bundle.getString("msg.action");
                if (!TextUtils.isEmpty(msgActionValue)) {
                    // Clears all queued messages, not only the ones this service added.
                    if (msgActionValue.equals("msg.action.clear")) {
                        MessageQueue messageQueue = MessageQueue.getInstance(serviceContext);
                        messageQueue.clear();
                    } else {
                        // Entries added here are keyed by this class name but not marked
                        // forcePlay, unlike those from addMessageToQueue.
                        if (msgActionValue.equals("msg.action.add")) {
                            String value = bundle.getString("msg.action.value");
                            if (!TextUtils.isEmpty(value)) {
                                String name = this.getClass().getName();
                                Message2 entry = new Message2();
                                entry.name = name;
                                entry.value = value;
                                MessageQueue messageQueue = MessageQueue.getInstance(serviceContext);
                                messageQueue.push(entry);
                            }
                        }
                    }
                    // msgActionDelay is scheduled 500 ms after any "msg.action"; its handler case
                    // does nothing.
                    callbackHandler.removeMessages(msgActionDelay);
                    callbackHandler.sendEmptyMessageDelayed(msgActionDelay, 500);
                }

                String result = bundle.getString("asr.Result");
                if (!TextUtils.isEmpty(result)) {
                    // "asr.input.mode" true sends the text to the input method instead of as a
                    // command result.
                    boolean voiceMode = bundle.getBoolean("asr.input.mode", false);
                    handleRecognizedText(result, voiceMode);
                }

                String error = bundle.getString("asr.error");
                if (!TextUtils.isEmpty(error)) {
                    // Only "asr.error.no.voice" is handled: audio is restored so the random prompt
                    // plays at normal volume.
                    if (error.equals("asr.error.no.voice")) {
                        unmuteAudio();
                        playNoVoicePrompt();
                    }
                }
            }
        }

        // The default Service return value is used, so restart behaviour is the platform's
        // default.
        return super.onStartCommand(intent, flags, startId);
    } 
}
