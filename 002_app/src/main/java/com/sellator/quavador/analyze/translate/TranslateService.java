/*
 * Runs a floating translation window driven by speech-recognition text that arrives in start
 * intents. onStartCommand passes the text to handleRecognizedText, which opens the window, closes
 * it and stops the service, or starts a TranslateTask. That task's background lookup fills the
 * shared translation field, and its result is shown through createOverlay or refreshOverlay and
 * spoken by the synthesizer service. languageIndex, toggled by the menu key or the language icon,
 * picks Chinese (0) or English (1) for both the recognizer and the lookup. Without overlay
 * permission, the message handler keeps a second copy of the window up by re-adding both views on
 * a timer, and message 2 ends that loop.
 */
package com.sellator.quavador.analyze.translate;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellator.quavador.R;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.SettingInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.ScreenUtils;
import com.sellator.quavador.utils.SpeechUtils;

import app.language.LanguageMap;

import speech.SpeechEngineManager;
import translation.TranslationResult;
import translation.TranslationRepository;

public class TranslateService extends Service {
    private static String logTag = TranslateService.class.getSimpleName();
    /** 当前查询指令 */
    private String queryText;

    /**
     * Index of the active language: 0 sends asr.lang.zh with the China icon, 1 sends asr.lang.en;
     * every toggle wraps 1 back to 0.
     */
    private int languageIndex = 0;
    private Context context;
    WindowManager windowManager = null;
    LinearLayout overlayView = null;
    /**
     * Second inflated copy of the overlay, created only when overlays are not permitted; it has no
     * listeners and is filled only by refreshOverlay.
     */
    LinearLayout fallbackView = null;
    /**
     * Copies of the window parameters that the handler uses to re-add each view; both are set only
     * on the no-permission path.
     */
    WindowManager.LayoutParams overlayParams = null;
    WindowManager.LayoutParams fallbackParams = null;

    TranslationRepository translator;
    /**
     * Latest lookup result, written by TranslateTask on its background thread and cleared whenever
     * the language changes or the window is opened by voice; refreshOverlay fills the text panel
     * only while it is non-null.
     */
    TranslationResult translation;

    /**
     * Stays true on API levels below M, where Settings.canDrawOverlays is not queried;
     * createOverlay recomputes it on every call.
     */
    boolean canDrawOverlays = true;

    private TextView originalText;
    private TextView translatedText;
    private ImageView languageIcon;
    private Button cancelButton;
    private Button nextButton;
    private Button speakButton;

    /**
     * Bound to the main looper in onCreate; it is the only handler countdownTask posts to.
     */
    Handler mainHandler;

    /*
     * 为 true 时停止重复添加悬浮窗
     * */
    private static boolean suppressed = false;
    /**
     * Seconds left before countdownTask closes the window; only countdownTask changes it.
     */
    int countdown = 15;

    /**
     * Ticks once per second on mainHandler: each run decrements countdown and reposts itself, and
     * with countdown starting at 15 the sixteenth run brings it to -1, then closes the window and
     * stops the service.
     */
    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            countdown--;
            // The repost happens before the check, which is why the expired branch must remove the
            // callback again.
            mainHandler.postDelayed(this, 1000);

            if (countdown < 0) {
                mainHandler.removeCallbacks(countdownTask);
                closeOverlay();
                stopSelf();
            }
        }
    };
    private int displayDelay = 3500;

    /**
     * The no-arg constructor binds it to the looper of the thread constructing the service.
     * Message 1 keeps overlayView re-added and message 3 does the same for fallbackView, each
     * rescheduling itself every displayDelay ms while suppressed is false; message 2 ends both
     * loops.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (!suppressed) {
                        try {
                            if (windowManager != null && overlayView != null) {
                                // A view that is still attached is removed before being added
                                // again, because addView on an attached view throws.
                                if (overlayView.isAttachedToWindow()) {
                                    windowManager.removeView(overlayView);
                                    windowManager.addView(overlayView, overlayParams);
                                } else {
                                    windowManager.addView(overlayView, overlayParams);
                                }
                                overlayView.bringToFront();
                            }
                        } catch (Exception ignored) {
                        }

                        // Rescheduling sits inside the suppressed check, so once message 2 sets
                        // suppressed, a message that was already queued does nothing and the loop
                        // ends.
                        handler.sendEmptyMessageDelayed(1, displayDelay);
                    }
                    break;
                // Same period as message 1 but first sent at displayDelay / 2, so with 3500 ms the
                // two views are re-added alternately every 1750 ms.
                case 3:
                    if (!suppressed) {
                        try {
                            if (windowManager != null && fallbackView != null) {
                                if (fallbackView.isAttachedToWindow()) {
                                    windowManager.removeView(fallbackView);
                                    windowManager.addView(fallbackView, fallbackParams);
                                } else {
                                    windowManager.addView(fallbackView, fallbackParams);
                                }
                                overlayView.bringToFront();
                            }
                        } catch (Exception ignored) {
                        }

                        handler.sendEmptyMessageDelayed(3, displayDelay);
                    }
                    break;
                // Stops both loops: pending messages 1 and 3 are dropped, and suppressed blocks
                // any that still run. suppressed is static, so it stays set for later instances
                // until createOverlay clears it. Only fallbackView is removed here; callers remove
                // overlayView themselves.
                case 2:
                    handler.removeMessages(1);
                    handler.removeMessages(3);
                    suppressed = true;
                    if (windowManager != null && fallbackView != null) {
                        try {
                            windowManager.removeView(fallbackView);
                        } catch (Exception ignored) {
                        }
                        fallbackView = null;
                    }
                    break;
            }
        }
    };
    /**
     * Returns at once unless the speech engine is in translate mode, so of repeated calls from
     * keys, cancel intents and voice commands only the first acts. It restores the recognition
     * language saved under recLanguageId, or LanguageMap.unknownCode when none is saved, by
     * sending its key to the monitor service. It then leaves translate mode and tears down the
     * window.
     */
    private synchronized void closeOverlay() {
        if (!SpeechEngineManager.getInstance(context).isTranslateMode()) {
            return;
        }

        SharedPrefsCtl lSettings = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName());
        int nType = lSettings.load(context, "recLanguageId", LanguageMap.unknownCode);
        String lKey = LanguageMap.getInstance().getKeyByCode(nType);
        MyLog.d(logTag,"Launguage Type:" + lKey);
        SpeechUtils.sendActionToMonitorService(context, "asr.lang", lKey);
        try {
            SpeechEngineManager.getInstance(context).setTranslateMode(false);
            if (overlayView != null && windowManager != null) {
                // Message 2 is handled later on the handler's looper, so fallbackView is removed
                // after this method returns, while overlayView is removed right away.
                handler.sendEmptyMessage(2);
                windowManager.removeView(overlayView);
                overlayView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the window parameters, adds overlayView, wires its listeners and fills it through
     * refreshOverlay; each failure path returns early without a shown window, and callers then
     * find overlayView unset or null.
     */
    private void createOverlay() {
        WindowManager.LayoutParams lWindowParams = new WindowManager.LayoutParams();
        this.windowManager = (WindowManager) this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        ScreenUtils.setCustomDensity(this);
        canDrawOverlays = true;
        int targetSdkVersion = BaseUtils.getTargetSdkVersion(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canDrawOverlays = Settings.canDrawOverlays(this);
        }
        // The window type depends on the app's target SDK. Below O it is TYPE_PHONE with
        // permission or TYPE_TOAST without. From O on only TYPE_APPLICATION_OVERLAY is used, and a
        // missing permission ends the method, so the no-permission branches below are reached only
        // for targets below O.
        if (targetSdkVersion < Build.VERSION_CODES.O) {
            if (canDrawOverlays) {
                lWindowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            } else {
                lWindowParams.type = WindowManager.LayoutParams.TYPE_TOAST;
            }
        } else {
            if (canDrawOverlays) {
                lWindowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                MyLog.e(logTag, "overlay error!");
                return;
            }
        }
        lWindowParams.format = PixelFormat.RGBA_8888;
        lWindowParams.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // Dimming behind is requested only with permission; FLAG_NOT_TOUCH_MODAL in both cases
        // lets touches outside the window go to the windows behind it.
        if (canDrawOverlays) {
            lWindowParams.dimAmount = 0.5f;
            lWindowParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        } else {
            lWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }
        lWindowParams.gravity = Gravity.CENTER;  // 悬浮窗口的对齐方式
        int windowWidth = context.getResources().getDimensionPixelSize(R.dimen.translate_dialog_width);
        int windowHeight = context.getResources().getDimensionPixelSize(R.dimen.translate_dialog_hight);
        lWindowParams.width = windowWidth;
        lWindowParams.height = windowHeight;

        LayoutInflater inflater = LayoutInflater.from(this);

        overlayView = (LinearLayout) inflater.inflate(R.layout.layout_float_overlay, null);
        // Focusable so the window receives key events for the back, home, escape and menu handling
        // below.
        overlayView.setFocusable(true);
        overlayView.setFocusableInTouchMode(true);
        try {
            windowManager.addView(overlayView, lWindowParams);
        } catch (Exception e) {
            MyLog.e(logTag, "create type_system_alert error!!");
            // Second try as TYPE_TOAST. If this addView also fails, overlayView is cleared and
            // no window is shown.
            lWindowParams.type = WindowManager.LayoutParams.TYPE_TOAST;
            try {
                // The failed addView may or may not have attached the view, so it is removed first
                // with any error ignored.
                windowManager.removeView(overlayView);
            } catch (Exception ignored) {
            }
            try {
                windowManager.addView(overlayView, lWindowParams);
            } catch (Exception e2) {
                MyLog.e(logTag, "create type_toast error!!");
                overlayView = null;
                return;
            }
        }
        originalText = overlayView.findViewById(R.id.text_original);
        translatedText = overlayView.findViewById(R.id.text_translate);

        languageIcon = overlayView.findViewById(R.id.image_lauguage);
        cancelButton = overlayView.findViewById(R.id.btn_cancel);  // 取消按钮
        nextButton = overlayView.findViewById(R.id.btn_next);  // 继续按钮
        speakButton = overlayView.findViewById(R.id.btn_speak);

        languageIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (overlayView != null && windowManager != null) {
                    // Cycles languageIndex 0 → 1 → 0 and drops the old result, so the next lookup
                    // uses the new language; refreshOverlay then sends that language to the
                    // recognizer.
                    languageIndex++;
                    languageIndex = languageIndex > 1 ? 0 : languageIndex;
                    translation = null;
                    refreshOverlay();
                }
            }
        });

        // The speak button takes initial focus, so its key listener sees keys first.
        speakButton.requestFocus();

        speakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is spoken before the first successful lookup.
                if (translation != null) {
                    SpeechUtils.sendAudioTextToSynthesizerService(context,
                            translation.translated);
                }
            }
        });
        // On key release, back, home and escape close the window, cancel synthesizer playback and
        // stop the service, and menu is forwarded as a translate key event. Down events of these
        // keys are consumed by returning true; other keys return false so default handling
        // continues.
        speakButton.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                MyLog.d(logTag, "onKey," + keyCode + ", " + event.getAction());
                switch (keyCode) {
                    case KeyEvent.KEYCODE_HOME:
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_ESCAPE:
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            closeOverlay();
                            SpeechUtils.sendSynthesizerAudioAction(context,
                                    "asr.audio.cancel.synthesizer");

                            stopSelf();
                        }
                        break;
                    case KeyEvent.KEYCODE_MENU:
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            SpeechUtils.sendTranslateKeyEvent(context,
                                    KeyEvent.KEYCODE_MENU);
                        }
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });

        // Same key handling as the speak button, for events that reach the root view when it holds
        // focus itself.
        overlayView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                MyLog.d(logTag, "onKey," + keyCode + ", " + event.getAction());
                switch (keyCode) {
                    case KeyEvent.KEYCODE_HOME:
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_ESCAPE:
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            closeOverlay();
                            SpeechUtils.sendSynthesizerAudioAction(context,
                                    "asr.audio.cancel.synthesizer");

                            stopSelf();
                        }
                        break;
                    case KeyEvent.KEYCODE_MENU:
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            SpeechUtils.sendTranslateKeyEvent(context,
                                    KeyEvent.KEYCODE_MENU);
                        }
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });

        overlayView.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED)
                ,View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
        // Without permission (targets below O) the handler re-adds both views from copies of the
        // same parameters: message 3 first after displayDelay / 2 (1750 ms) and message 1 after
        // displayDelay (3500 ms).
        if (!canDrawOverlays) {
            overlayParams = new WindowManager.LayoutParams();
            overlayParams.copyFrom(lWindowParams);

            fallbackView = (LinearLayout) inflater.inflate(R.layout.layout_float_overlay, null);
            fallbackParams = new WindowManager.LayoutParams();
            fallbackParams.copyFrom(lWindowParams);

            handler.sendEmptyMessageDelayed(3, displayDelay / 2);
            handler.sendEmptyMessageDelayed(1, displayDelay);
        }
        // Clears a suppressed flag left by an earlier close so the loops just scheduled can run.
        suppressed = false;
        refreshOverlay();
    }

    /**
     * Re-enters translate mode and pushes the current translation and language into overlayView
     * and, without permission, into fallbackView; it does nothing while no window exists and
     * swallows any exception from the views.
     */
    private void refreshOverlay() {
        try {
            if (overlayView != null && windowManager != null) {
                // Setting translate mode here is what lets a later closeOverlay act, since
                // closeOverlay returns early otherwise.
                SpeechEngineManager.getInstance(context).setTranslateMode(true);
                // 当前翻译对象
                if (translation != null) {
                    overlayView.findViewById(R.id.translate_layout).setVisibility(View.VISIBLE);
                    originalText.setText(translation.original);
                    translatedText.setText(translation.translated);
                }
                // 语言
                switch (languageIndex) {
                    // Every refresh resends the language to the monitor service, even when it has
                    // not changed.
                    case 0:
                        SpeechUtils.sendActionToMonitorService(context,
                                "asr.lang", "asr.lang.zh");
                        languageIcon.setImageResource(R.mipmap.lauguage_china);
                        break;
                    case 1:
                        SpeechUtils.sendActionToMonitorService(context,
                                "asr.lang", "asr.lang.en");
                        languageIcon.setImageResource(R.mipmap.lauguage_en);
                        break;
                }

                // fallbackView has no view fields of its own, so each child is looked up by id on
                // every refresh, and focus goes to its speak button.
                if (!canDrawOverlays && fallbackView != null && windowManager != null) {
                    fallbackView.findViewById(R.id.btn_speak).requestFocus();

                    // 翻译控件
                    if (translation != null) {
                        fallbackView.findViewById(R.id.translate_layout).setVisibility(View.VISIBLE);
                        TextView translateOri = fallbackView.findViewById(R.id.text_original);
                        translateOri.setText(translation.original);

                        TextView translateText = fallbackView.findViewById(R.id.text_translate);
                        translateText.setText(translation.translated);
                    }
                    // 语言
                    switch (languageIndex) {
                        case 0:
                            ImageView languageImage = fallbackView.findViewById(R.id.image_lauguage);
                            languageImage.setImageResource(R.mipmap.lauguage_china);
                            break;
                        case 1:
                            languageImage = fallbackView.findViewById(R.id.image_lauguage);
                            languageImage.setImageResource(R.mipmap.lauguage_en);
                            break;
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析语音文本
     */
    public boolean handleRecognizedText(String text) {
        // Returns false only for null or empty text; all other input counts as handled, including
        // a lookup whose result arrives later.
        MyLog.d(logTag, "raw text:" + text);
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        queryText = text;

        // An open word (打开 or 启用) together with 翻译 or 口语对练 opens the window, a close word (退出 or
        // 关闭) with the same mode words closes it, and any other text goes to translation. The open
        // test runs first, so text holding both an open and a close word opens.
        if ((queryText.contains("打开")
                || queryText.contains("启用"))
                && (queryText.contains("翻译")
                || queryText.contains("口语对练"))) {
            translation = null;
            if (overlayView == null || windowManager == null) {
                createOverlay();
            } else {
                refreshOverlay();
            }
        } else if ((queryText.contains("退出")
                || queryText.contains("关闭"))
                && (queryText.contains("翻译")
                || queryText.contains("口语对练"))) {
            closeOverlay();
            stopSelf();
        } else {
            // The task reads queryText and languageIndex from the service when its background step
            // runs, so it translates the text stored above.
            new TranslateTask().execute();
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        MyLog.d(logTag, "onCreate");
        super.onCreate();
        this.context = this;
        translator = TranslationRepository.getInstance(this);

        // Views and window manager start null, so the first open command or result goes through
        // createOverlay.
        overlayView = null;
        windowManager = null;
        // mainHandler is bound explicitly to the main looper for countdownTask.
        mainHandler = new Handler(getMainLooper());
    }

    @Override
    public void onDestroy() {
        MyLog.d(logTag, "onDestroy");
        super.onDestroy();

        try {
            // Same teardown as closeOverlay, without the language restore or the translate-mode
            // check, so a destroyed service still removes its window and ends the re-add loops.
            if (overlayView != null) {
                handler.sendEmptyMessage(2);
                windowManager.removeView(overlayView);
                overlayView = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Query, cancel action and key code are read independently, so one intent can carry
            // several of them, and they are handled in this order.
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                /** 当前查询指令 */
                String query = bundle.getString("asr.translate.query");

                if (!TextUtils.isEmpty(query)) {
                    handleRecognizedText(query);
                }

                String action = bundle.getString("asr.translate");

                if (!TextUtils.isEmpty(action) && action.equals("asr.translate.cancel")) {
                    closeOverlay();
                    stopSelf();
                }

                // getInt returns 0 when the key is absent, which matches no case.
                int keyCode = bundle.getInt("asr.key.event");
                switch (keyCode) {
                    // Menu toggles the language the same way as tapping the language icon, but
                    // only while a window is shown.
                    case KeyEvent.KEYCODE_MENU:
                        if (overlayView != null && windowManager != null) {
                            languageIndex++;
                            languageIndex = languageIndex > 1 ? 0 : languageIndex;
                            translation = null;
                            refreshOverlay();
                        }
                        break;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs one lookup: translation is cleared on the main thread, filled by translator.translate
     * in the background, and the translated string is then shown and spoken on the main thread.
     * The params are ignored; queryText and languageIndex come from the service.
     */
    public class TranslateTask extends AsyncTask<String, Integer, String> {
        public TranslateTask() {
        }

        @Override
        protected void onPreExecute() {
            TranslateService.this.translation = null;
        }

        @Override
        protected String doInBackground(String... params) {
            translation = translator.translate(queryText, languageIndex);
            // A local copy is read so the null check and the returned value use the same object
            // even if the field is cleared meanwhile.
            TranslationResult current = translation;
            if (current != null) {
                return current.translated;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }

        protected void showResult(String result) {
            // A null or empty result, including a failed lookup, only speaks a fixed apology and
            // leaves the window as it is.
            if (TextUtils.isEmpty(result)) {
                SpeechUtils.sendAudioTextToSynthesizerService(context,
                        "抱歉,这个我还不会!");
            } else {
                // A result opens the window if none exists and otherwise updates it; either way
                // refreshOverlay shows the new translation before it is spoken.
                if (overlayView == null || windowManager == null) {
                    createOverlay();
                } else {
                    refreshOverlay();
                }
                SpeechUtils.sendAudioTextToSynthesizerService(context,
                        result);
            }
        }
    }
}
