/*
 * Shows spoken-query answers in floating overlay cards and reads them aloud in segments while the
 * spoken part is highlighted in yellow. onStartCommand takes the request and startQuery runs it in
 * QueryTask; each answer chunk reaches handler as HANDLER_MSG_UPDATE_RESULT and is added to
 * fullText by appendAnswerText. The first piece of speech goes out through beginTts. After that,
 * prepareNextTts fetches each next segment over HTTP into a MemoryFile, and sendNextTts plays it
 * when the "text.audio.complete" intent arrives. ttsOffset, nextOffset, ttsLimit and the highlight
 * fields tie these steps together, and all of them run on the main looper. When drawing over other
 * apps is not allowed, two copies of the card are re-added to the window in turn.
 */
package com.sellator.quavador.analyze.interact;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.MemoryFile;
import android.os.Message;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.chat.ChatController;

import com.sellator.quavador.R;
import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.sylelin.IPAnimationView;
import com.sellator.quavador.sylelin.SpeechSynthesizerService;
import com.sellator.quavador.utils.Md5Utils;
import com.sellator.quavador.utils.ScreenUtils;
import com.sellator.quavador.utils.SpeechUtils;

import app.file.MemoryFileCache;

import app.chat.history.InteractChatClient;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import speech.HttpUtils;
import speech.ResponseReadException;

/**
 * 交互结果显示与分段TTS播放服务
 */
public class InteractService extends Service {
    private static String TAG = "InteractService";
    private Context context;
    /**
     * Created in onCreate on the main looper. It carries every query, TTS and stop message, so any
     * code that posts to it must run after onCreate.
     */
    Handler handler;

    /**
     * Animation views of the two card copies. Both are null until a display card is shown, and
     * detailAnimView stays null when overlay permission is granted.
     */
    private IPAnimationView mainAnimView;
    private IPAnimationView detailAnimView;

    InteractChatClient queryClient;

    /**
     * Once HANDLER_MSG_UNSUPPORT sets this, every TTS step returns early, the highlight is dropped
     * and the full text is shown. Only the first chunk of a new answer clears it again, in
     * appendAnswerText.
     */
    private boolean ttsUnsupported = false;

    public InteractService() {
    }


    // 在线语音
    private void beginTts() {
        // Sends the opening segment of fullText to the synthesizer service. This only happens
        // while ttsOffset is still 0; any later segment belongs to prepareNextTts. Example:
        // fullText " Hi there. More..." with a period at index 9 and no newline gives i=9. The
        // increment then makes segmentEnd 10, so the first ten characters, period included, are
        // spoken and highlighted.
        MyLog.d(TAG, "beginTtsTask");
        if (ttsUnsupported) {
            MyLog.e(TAG, "tts not support!");
            return;
        }
        // While the answer is still empty there is nothing to speak, and a retry is scheduled only
        // through the failure branch below.
        if (ttsStopped || TextUtils.isEmpty(fullText)) {
            return;
        }
        if (ttsOffset > 0) {
            return;
        }
        // Looks for a sentence end in the first 64 characters. If there is none, the window grows
        // by 64 characters at a time, up to 384, but only while the text is long enough to fill
        // the next step.
        int length = Math.min(fullText.length() - ttsOffset, SEGMENT_SIZE);
        String subString = fullText.substring(0, ttsOffset + length);
        int i = findSentenceEnd(subString);
        int count = 0;
        while (i < 0 && count <= 4 && fullText.length() >= (count + 1) * SEGMENT_SIZE) {
            length = Math.min(fullText.length(), (count + 2) * SEGMENT_SIZE);
            subString = fullText.substring(0, length);
            i = findSentenceEnd(subString);
            count++;
        }

        // A paragraph or line break past index 5 wins over a punctuation mark, so that a segment
        // ends at a line break whenever one falls in the window.
        int next = subString.lastIndexOf("\n\n");
        if (next > ttsOffset + 5) {
            i = next;
        } else {
            next = subString.lastIndexOf("\n");
            if (next > ttsOffset + 5) {
                i = next;
            }
        }

        int segmentEnd = i;
        // Once the query has finished (ttsLimit > 0) and the window covers the whole answer, the
        // segment runs to the end of the text.
        if (ttsLimit > 0 && length > 0) {
            if (length >= ttsLimit) {
                segmentEnd = ttsLimit;
            }
        }
        // A short finished answer with no usable break is still spoken in full, instead of being
        // dropped as a segment of length -1 or 1.
        if (segmentEnd <= 1 && ttsLimit > 0) {
            segmentEnd = ttsLimit;
        }
        // Moves the end past the break character so that the punctuation is part of the spoken
        // text, but never to the very last index.
        if (segmentEnd + 1 < fullText.length()) {
            segmentEnd++;
        }
        // Segments of two characters or fewer are skipped. The leading space that appendAnswerText
        // puts at the start counts as one of them.
        if (segmentEnd > 2) {
            highlightLength = segmentEnd;
            segmentLength = highlightLength;
            String queryText = fullText.substring(0, segmentEnd);
            SpeechUtils.sendAudioTextToSynthesizerService(context, queryText);
            highlightStart = 0;
            ttsOffset = segmentEnd;
            retryCount = 0;
        }
        // When a segment went out, highlighting starts at 0 and the next segment is prepared 500
        // ms later.
        if (ttsOffset > 0) {
            // 消息发送完成
            retryCount = 0;
            // 开始高亮
            updateHighlight();
            // 开始预加载下一段语音
            handler.sendEmptyMessageDelayed(InteractService.HANDLER_MSG_PREPARE_NEXT, 500);
        } else {
            // While text is still streaming with no break yet, this is tried again every 500 ms.
            // It gives up after eight failures in a row, counting the first call.
            retryCount++;
            if (retryCount < 8) {
                handler.sendEmptyMessageDelayed(InteractService.HANDLER_MSG_BEGIN_TTS, 500);
            }
        }
    }

    /**
     * Forced removal: the card goes away even in chat mode, chat mode is turned off, and the
     * service stops itself 100 ms later.
     */
    private void dismissViewsNow() {
        dismissViews(true);
    }

    /**
     * The flag is passed on as chatMode. False keeps the card while ChatController reports chat
     * mode; true removes it anyway.
     */
    private void dismissViews(boolean chatMode) {
        removeViews(chatMode, false);
    }

    /**
     * Removes the windows without touching chat mode and without scheduling stopSelf. It is used
     * to replace a card while the service keeps running.
     */
    private void hideViewsSilently() {
        removeViews(false, true);
    }

    /**
     * Not silent and not forced while chat mode is on: only the countdown is stopped and the card
     * stays. Otherwise chat mode is turned off and HANDLER_MSG_STOP_LISTEN ends the service after
     * 100 ms, unless a new card is shown first and cancels that message.
     */
    private synchronized void removeViews(boolean chatMode, boolean silent) {
        // 如果是聊天模式
        if (!silent) {
            try {
                if (!chatMode && ChatController.getInstance(context).isChatMode()) {
                    MyLog.d(TAG, "chat mode, hold chat view!");
                    handler.removeCallbacks(countdownTask);
                    return;
                }
                ChatController.getInstance(context).setChatMode(false);
                handler.sendEmptyMessageDelayed(HANDLER_MSG_STOP_LISTEN, 100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // The main window is removed here. The detail copy is removed through uiHandler, which
            // also stops the alternating re-adds.
            if (mainView != null && windowManager != null) {
                try {
                    windowManager.removeView(mainView);
                } catch (Exception e) {
                }
                uiHandler.sendEmptyMessage(UI_HANDLER_MSG_REMOVE_DETAIL);
                mainView = null;
            }
            if (mainAnimView != null) {
                mainAnimView.stopAnimation();
            }
            if (detailAnimView != null) {
                detailAnimView.stopAnimation();
            }
            // Stops the auto-dismiss timer so that it cannot call dismissViews again after the
            // windows are gone.
            handler.removeCallbacks(countdownTask);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Message codes for handler. It drives the query results, the three TTS steps, stopping the
     * service and the animation callback.
     */
    private static final int HANDLER_MSG_UPDATE_RESULT = 100;
    private static final int HANDLER_MSG_STOP_LISTEN = 200;
    private static final int HANDLER_MSG_TTS_AUDIO = 300;
    private static final int HANDLER_MSG_BEGIN_TTS = 301;
    private static final int HANDLER_MSG_PREPARE_NEXT = 302;
    private static final int HANDLER_MSG_UNSUPPORT = 303;
    private static final int HANDLER_MSG_ANIM = 1088;

    /**
     * Message codes for uiHandler. It re-adds the two card copies in turn, removes the detail copy
     * and keeps the two scroll positions in step.
     */
    private static final int UI_HANDLER_MSG_SHOW_MAIN = 1;
    private static final int UI_HANDLER_MSG_REMOVE_DETAIL = 2;
    private static final int UI_HANDLER_MSG_SHOW_DETAIL = 3;
    private static final int UI_HANDLER_MSG_SCROLL_MAIN = 4;
    private static final int UI_HANDLER_MSG_SCROLL_DETAIL = 5;

    WindowManager windowManager = null;
    /**
     * mainView is the card the user works with. detailView is a second copy, built only when
     * overlay permission is missing, and it stays null otherwise.
     */
    LinearLayout mainView = null;
    LinearLayout detailView = null;

    WindowManager.LayoutParams mainParams = null;
    WindowManager.LayoutParams detailParams = null;
    QueryTask queryTask = null;
    /**
     * The last query text. It is read by QueryTask and used as the card title when an answer
     * starts.
     */
    private String queryText;
    /**
     * False until the first chunk of an answer arrives. QueryTask clears it so that its first
     * chunk resets all TTS state.
     */
    private boolean displaying = false;


    /**
     * Sent as request headers in requestSpeech and also part of its signed string.
     */
    private String softUuid;
    private String customerId;
    /**
     * The answer built up so far. It starts with one space when a new answer begins, and all TTS
     * offsets and the highlight index into it.
     */
    private String fullText = "";
    /**
     * Number of chunks added to the current answer. onPostExecute treats more than two as a real
     * streamed result.
     */
    private int updateCount = 0;
    /**
     * 0 while the answer is still streaming. onPostExecute sets it to the final length, so that
     * segmenting can run to the end and sendNextTts can tell when everything has been spoken.
     */
    private int ttsLimit = 0;
    private boolean greetingShown = false;

    // 合成语音偏移量
    private int ttsOffset = 0;
    /**
     * Size in characters of the search window for a segment break, and the step by which that
     * window grows.
     */
    private final int SEGMENT_SIZE = 64;


    private int highlightStart = 0;
    /**
     * End of the segment most recently sent for download, and 0 after sendNextTts has used it.
     */
    private int nextOffset = 0;

    /**
     * Counts retries of beginTts and prepareNextTts. It is set back to 0 whenever a segment is
     * chosen.
     */
    private int retryCount = 0;
    /**
     * Download failures in a row: ten are retried, and the eleventh marks TTS as unsupported.
     */
    private int errorCount = 0;
    /**
     * Times sendNextTts found no downloaded audio. The twelfth miss marks TTS as unsupported.
     */
    private int sendRetryCount = 0;
    /**
     * Cache name of the downloaded next segment. The download thread sets it and playPendingAudio
     * uses it up.
     */
    private String pendingAudioName = null;
    /**
     * Length of the prepared segment. sendNextTts copies it into highlightLength when that segment
     * starts to play.
     */
    private int segmentLength = 0;
    private int highlightLength = 0;
    private boolean ttsStopped = false;

    // 倒计时
    int countdown = 6;
    /**
     * Runs once a second and reposts itself before the check. When the count drops below zero it
     * stops the query and closes the card without forcing, so a card in chat mode stays. Example:
     * a 40-character display card starts at 40/4+5 = 15 and closes on the sixteenth tick. Pressing
     * D-pad up or down cancels it, so the card then stays until it is closed by hand.
     */
    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            countdown--;
            handler.postDelayed(countdownTask, 1000);
            if (countdown < 0) {
                uiHandler.sendEmptyMessage(UI_HANDLER_MSG_REMOVE_DETAIL);
                handler.removeCallbacks(countdownTask);
                forceStopTask();
                dismissViews(false);
            }
        }
    };

    /**
     * Period in ms of the alternating re-adds. Detail first shows at 1750 ms and main at 3500 ms,
     * then each repeats every 3500 ms, so the two copies take the top spot in turn.
     */
    private int detailDelay = 3500;
    /**
     * Built with the no-argument constructor, so it uses the looper of the thread that creates the
     * service, which is the main thread.
     */
    private final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UI_HANDLER_MSG_SHOW_MAIN: {
                    // Stops a re-add that was already queued when the cards were removed.
                    if (dismissRequested) {
                        break;
                    }
                    try {
                        if (windowManager != null && mainView != null) {
                            // A view that is already attached cannot be added again, so it is
                            // removed first. The re-add puts it on top of the other copy.
                            if (mainView.isAttachedToWindow()) {
                                windowManager.removeView(mainView);
                                windowManager.addView(mainView, mainParams);
                            } else {
                                windowManager.addView(mainView, mainParams);
                            }
                            mainView.bringToFront();
                        }
                    } catch (Exception e) {
                    }
                    // Reposts itself, which keeps the alternation going until REMOVE_DETAIL
                    // removes the message.
                    uiHandler.sendEmptyMessageDelayed(UI_HANDLER_MSG_SHOW_MAIN, detailDelay);
                    break;
                }
                // Removes only the detail copy. It also blocks further re-adds of both copies
                // until the next card clears dismissRequested.
                case UI_HANDLER_MSG_REMOVE_DETAIL:
                    uiHandler.removeMessages(UI_HANDLER_MSG_SHOW_MAIN);
                    uiHandler.removeMessages(UI_HANDLER_MSG_SHOW_DETAIL);
                    dismissRequested = true;
                    if (windowManager != null && detailView != null) {
                        try {
                            windowManager.removeView(detailView);
                        } catch (Exception e) {
                        }
                        detailView = null;
                    }
                    break;
                case UI_HANDLER_MSG_SHOW_DETAIL: {
                    if (dismissRequested) {
                        break;
                    }
                    try {
                        if (windowManager != null && detailView != null) {
                            if (detailView.isAttachedToWindow()) {
                                windowManager.removeView(detailView);
                                windowManager.addView(detailView, detailParams);
                            } else {
                                windowManager.addView(detailView, detailParams);
                            }
                            mainView.bringToFront();
                        }
                    } catch (Exception e) {
                    }
                    uiHandler.sendEmptyMessageDelayed(UI_HANDLER_MSG_SHOW_DETAIL, detailDelay);
                    break;
                }
                // Copies the detail copy's scroll position onto the main copy after the user
                // scrolled the detail one, so both show the same lines.
                case UI_HANDLER_MSG_SCROLL_MAIN: {
                    if (detailView != null) {
                        ScrollView remoteScrollView = detailView.findViewById(R.id.scroll_wrap);
                        int scrollY = remoteScrollView.getScrollY();
                        ScrollView scrollWrap = mainView.findViewById(R.id.scroll_wrap);
                        scrollWrap.setScrollY(scrollY);
                        scrollWrap.invalidate();
                    }
                    break;
                }
                // The opposite direction: copies the main copy's scroll position onto the detail
                // copy. It does nothing when there is no detail copy.
                case UI_HANDLER_MSG_SCROLL_DETAIL: {
                    if (detailView != null) {
                        ScrollView remoteScrollView = mainView.findViewById(R.id.scroll_wrap);
                        int scrollY = remoteScrollView.getScrollY();
                        ScrollView scrollWrap = detailView.findViewById(R.id.scroll_wrap);
                        scrollWrap.setScrollY(scrollY);
                        scrollWrap.invalidate();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Static, so it is shared by every instance. REMOVE_DETAIL sets it, and it is cleared at the
     * end of each show method.
     */
    private static boolean dismissRequested;

    /**
     * Builds the centered answer card with a title, starting from plain text. Nothing is shown if
     * the title or the text is empty. The " " that appendAnswerText passes counts as non-empty. If
     * the overlay cannot be added, even as a toast, mainView ends up null and every later view
     * update skips it.
     */
    private void showDisplayCard(String query, String result) {
        if (TextUtils.isEmpty(result)) {
            return;
        }
        if (TextUtils.isEmpty(query)) {
            return;
        }
        // Cancels a stop or detail removal that is still queued, so that closing the old card
        // cannot end the service or block the new card's alternation.
        handler.removeMessages(InteractService.HANDLER_MSG_STOP_LISTEN);
        uiHandler.removeMessages(UI_HANDLER_MSG_REMOVE_DETAIL);
        int maxHeight;
        int maxWidth;
        boolean support = false;
        WindowManager.LayoutParams tmpParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        ScreenUtils.setCustomDensity(this);
        DisplayMetrics outMetrics = new DisplayMetrics();
        WindowManager wm = windowManager;
        Display display = wm.getDefaultDisplay();
        display.getMetrics(outMetrics);
        // canDrawOverlays exists from API 23 on. Before that the overlay permission is granted at
        // install time, so it is taken as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            support = Settings.canDrawOverlays(this);
        } else {
            support = true;
        }

        // Apps that target API 26 or later must use TYPE_APPLICATION_OVERLAY, and without
        // permission they cannot show the card at all. Older targets fall back to a toast window.
        if (BaseUtils.getTargetSdkVersion(context) < Build.VERSION_CODES.O) {
            if (support) {
                tmpParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            } else {
                tmpParams.type = WindowManager.LayoutParams.TYPE_TOAST;
            }
        } else {
            if (!support) {
                MyLog.e(TAG, "overlay error!");
                return;
            }
            tmpParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        tmpParams.format = PixelFormat.RGBA_8888;
        tmpParams.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        // The screen behind is dimmed only with permission. The toast window gets just the
        // non-modal flag.
        if (support) {
            tmpParams.dimAmount = 0.5f;
            tmpParams.flags =
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        } else {
            tmpParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }

        // 容器布局样式
        tmpParams.gravity = Gravity.CENTER;
        maxWidth = context.getResources().getDimensionPixelSize(R.dimen.view_dialog_max_width);
        maxHeight = context.getResources().getDimensionPixelSize(R.dimen.view_dialog_max_height);
        tmpParams.width = maxWidth;
        tmpParams.height = maxHeight;

        // 生成view
        LayoutInflater inflater = LayoutInflater.from(this);
        mainView = (LinearLayout) inflater.inflate(R.layout.layout_interact_display, null);
        mainView.setFocusable(true);
        // A tap or a Back press stops the query, removes the cards even in chat mode and tells the
        // synthesizer to stop what it is saying.
        mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forceStopTask();
                dismissViewsNow();
                SpeechUtils.sendSynthesizerAudioAction(context, "asr.audio.cancel.synthesizer");
            }
        });
        mainView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                MyLog.d(TAG, "onKey:" + event.getKeyCode());
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // 取消后续分片TTS
                        forceStopTask();
                        dismissViewsNow();
                        SpeechUtils.sendSynthesizerAudioAction(context, "asr.audio.cancel.synthesizer");
                    }
                    return true;
                }
                return false;
            }
        });

        // If adding the window fails, it is tried once more as TYPE_TOAST. If that also fails,
        // mainView is cleared and the rest of the setup is skipped.
        try {
            windowManager.addView(mainView, tmpParams);
        } catch (Exception e) {
            MyLog.e(TAG, "create type_system_alert error!!");
            tmpParams.type = WindowManager.LayoutParams.TYPE_TOAST;
            try {
                windowManager.removeView(mainView);
            } catch (Exception err) {
            }
            try {
                windowManager.addView(mainView, tmpParams);
            } catch (Exception err) {
                mainView = null;
                return;
            }
        }
        TextView titleView = mainView.findViewById(R.id.interact_wheather_title);
        titleView.setText(query);

        TextView textView = mainView.findViewById(R.id.interact_txt);
        textView.setText(" " + result);
        textView.setFocusable(true);
        textView.requestFocus();
        // Scrolling by D-pad stops the auto-dismiss and copies the new scroll position to the
        // detail copy 200 ms later, once the scroll has been applied.
        textView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    handler.removeCallbacks(countdownTask);
                    uiHandler.sendEmptyMessageDelayed(UI_HANDLER_MSG_SCROLL_DETAIL, 200);
                }
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        forceStopTask();
                        dismissViewsNow();
                        SpeechUtils.sendSynthesizerAudioAction(context, "asr.audio.cancel.synthesizer");
                    }
                    return true;
                }
                return false;
            }
        });

        if (ChatController.getInstance(context).isChatMode()) {
            mainView.findViewById(R.id.face_view).setVisibility(View.VISIBLE);
        } else {
            mainView.findViewById(R.id.face_view).setVisibility(View.INVISIBLE);
        }

        int specWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int specHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mainView.measure(specWidth, specHeight);

        // Cards in chat mode never close on their own. Otherwise the time is length/4+5 seconds
        // with a floor of 6. Example: 10 characters gives 2+5 = 7, and 3 characters gives 5,
        // raised to 6.
        if (!ChatController.getInstance(context).isChatMode()) {
            countdown = result.length() / 4 + 5;
            if (countdown <= 6) {
                countdown = 6;
            }
            handler.postDelayed(countdownTask, 1000);
        }

        mainAnimView = mainView.findViewById(R.id.anim_view);
        mainAnimView.init(this);
        mainAnimView.bringToFront();
        // Gives the animation view the service handler for its callbacks. handler answers
        // HANDLER_MSG_ANIM by starting the timed animation.
        mainAnimView.setCallbackHandle(handler);

        // Without overlay permission the card is a toast window, so a second copy is set up with
        // the same layout params and the two are re-added in turn.
        if (!support) {
            mainParams = new WindowManager.LayoutParams();
            mainParams.copyFrom(tmpParams);

            detailView = (LinearLayout) inflater.inflate(R.layout.layout_interact_display, null);

            detailParams = new WindowManager.LayoutParams();
            detailParams.copyFrom(tmpParams);
            TextView titleView2 = detailView.findViewById(R.id.interact_wheather_title);
            titleView2.setText(query);
            TextView textView2 = detailView.findViewById(R.id.interact_txt);
            textView2.setText(" " + result);
            textView2.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    MyLog.d(TAG, "detailB onKey:" + event.getKeyCode());
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        handler.removeCallbacks(countdownTask);
                        uiHandler.sendEmptyMessageDelayed(UI_HANDLER_MSG_SCROLL_MAIN, 200);
                    }
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            forceStopTask();
                            dismissViewsNow();
                            SpeechUtils.sendSynthesizerAudioAction(context, "asr.audio.cancel.synthesizer");
                        }
                        return true;
                    }
                    return false;
                }
            });

            if (ChatController.getInstance(context).isChatMode()) {
                detailView.findViewById(R.id.face_view).setVisibility(View.VISIBLE);
            } else {
                detailView.findViewById(R.id.face_view).setVisibility(View.INVISIBLE);
            }
            uiHandler.sendEmptyMessageDelayed(UI_HANDLER_MSG_SHOW_DETAIL, detailDelay / 2);
            uiHandler.sendEmptyMessageDelayed(UI_HANDLER_MSG_SHOW_MAIN, detailDelay);

            detailAnimView = detailView.findViewById(R.id.anim_view);
            detailAnimView.init(this);
            detailAnimView.bringToFront();
        }
        // Comes last, so that the re-adds queued above are not cancelled by the guard in
        // uiHandler.
        dismissRequested = false;

    }

    /**
     * Builds the message strip: anchored to the top, no title, no animation view. Unlike the
     * display card, its countdown runs in chat mode too. Example: a 60-character message gets
     * 60/6+5 = 15 seconds, and anything under 6 seconds is raised to 6.
     */
    private void showMessageCard(String result) {
        if (TextUtils.isEmpty(result)) {
            return;
        }
        handler.removeMessages(InteractService.HANDLER_MSG_STOP_LISTEN);
        uiHandler.removeMessages(UI_HANDLER_MSG_REMOVE_DETAIL);

        int maxHeight;
        int maxWidth;
        boolean support = false;
        WindowManager.LayoutParams tmpParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        ScreenUtils.setCustomDensity(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            support = Settings.canDrawOverlays(this);
        } else {
            support = true;
        }

        if (BaseUtils.getTargetSdkVersion(context) < Build.VERSION_CODES.O) {
            if (support) {
                tmpParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            } else {
                tmpParams.type = WindowManager.LayoutParams.TYPE_TOAST;
            }
        } else {
            if (!support) {
                MyLog.e(TAG, "overlay error!");
                return;
            }
            tmpParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        tmpParams.format = PixelFormat.RGBA_8888;
        tmpParams.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        if (support) {
            tmpParams.dimAmount = 0.5f;
            tmpParams.flags =
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        } else {
            tmpParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }

        // 容器布局样式
        tmpParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        maxWidth = context.getResources().getDimensionPixelSize(R.dimen.view_max_width);
        maxHeight = context.getResources().getDimensionPixelSize(R.dimen.view_max_height);
        tmpParams.width = maxWidth;
        tmpParams.height = maxHeight;
        tmpParams.y = context.getResources().getDimensionPixelSize(R.dimen.view_pos_ypos);

        // 生成view
        LayoutInflater inflater = LayoutInflater.from(this);
        mainView = (LinearLayout) inflater.inflate(R.layout.layout_interact_msg, null);
        // The strip itself takes neither focus nor clicks. Keys go to the text view, which asks
        // for focus below.
        mainView.setFocusable(false);
        mainView.setClickable(false);
        mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forceStopTask();
                dismissViewsNow();
                SpeechUtils.sendSynthesizerAudioAction(context, "asr.audio.cancel.synthesizer");
            }
        });
        mainView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        forceStopTask();
                        dismissViewsNow();
                        SpeechUtils.sendSynthesizerAudioAction(context, "asr.audio.cancel.synthesizer");
                    }
                    return true;
                }
                return false;
            }
        });

        try {
            windowManager.addView(mainView, tmpParams);
        } catch (Exception e) {
            MyLog.e(TAG, "create type_system_alert error!!");
            tmpParams.type = WindowManager.LayoutParams.TYPE_TOAST;
            try {
                windowManager.removeView(mainView);
            } catch (Exception err) {
            }
            try {
                windowManager.addView(mainView, tmpParams);
            } catch (Exception err) {
                mainView = null;
                return;
            }
        }

        TextView textView = mainView.findViewById(R.id.interact_txt);
        textView.setText(" " + result);
        textView.setFocusable(true);
        textView.requestFocus();
        textView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    handler.removeCallbacks(countdownTask);
                    uiHandler.sendEmptyMessageDelayed(UI_HANDLER_MSG_SCROLL_DETAIL, 200);
                }
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        forceStopTask();
                        dismissViewsNow();
                        SpeechUtils.sendSynthesizerAudioAction(context, "asr.audio.cancel.synthesizer");
                    }
                    return true;
                }
                return false;
            }
        });

        int specWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int specHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mainView.measure(specWidth, specHeight);
        countdown = result.length() / 6 + 5;
        if (countdown <= 6) {
            countdown = 6;
        }
        handler.postDelayed(countdownTask, 1000);

        if (!support) {
            mainParams = new WindowManager.LayoutParams();
            mainParams.copyFrom(tmpParams);

            detailView = (LinearLayout) inflater.inflate(R.layout.layout_interact_msg, null);

            detailParams = new WindowManager.LayoutParams();
            detailParams.copyFrom(tmpParams);
            TextView textView2 = detailView.findViewById(R.id.interact_txt);
            textView2.setText(" " + result);
            textView2.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    MyLog.d(TAG, "detailB onKey:" + event.getKeyCode());
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        handler.removeCallbacks(countdownTask);
                        uiHandler.sendEmptyMessageDelayed(UI_HANDLER_MSG_SCROLL_MAIN, 200);
                    }
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            forceStopTask();
                            dismissViewsNow();
                            SpeechUtils.sendSynthesizerAudioAction(context, "asr.audio.cancel.synthesizer");
                        }
                        return true;
                    }
                    return false;
                }
            });

            uiHandler.sendEmptyMessageDelayed(UI_HANDLER_MSG_SHOW_DETAIL, detailDelay / 2);
            uiHandler.sendEmptyMessageDelayed(UI_HANDLER_MSG_SHOW_MAIN, detailDelay);
        }
        dismissRequested = false;
    }

    /**
     * Ends the current answer: the chat client is reset, QueryTask is cancelled with interrupt,
     * and queued result chunks, playback triggers and unsupported notices are dropped.
     */
    private void forceStopTask() {
        MyLog.d(TAG, "forceStopInteractTask");
        try {
            if (queryClient != null) {
                queryClient.reset();
            }
        } catch (Exception e) {
        }

        try {
            // A task that has been cancelled does not deliver onPostExecute, so ttsLimit stays 0
            // for an answer cut off this way.
            if (queryTask != null && !queryTask.isCancelled()) {
                queryTask.cancel(true);
                queryTask = null;
            }
            handler.removeMessages(InteractService.HANDLER_MSG_UPDATE_RESULT);
            handler.removeMessages(InteractService.HANDLER_MSG_TTS_AUDIO);
            handler.removeMessages(InteractService.HANDLER_MSG_UNSUPPORT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 查询在线服务
    public class QueryTask extends AsyncTask<String, Integer, String> {
        /**
         * QueryTask runs the chat request off the main thread. onPreExecute drops result chunks
         * still queued from an earlier query, so they are not mixed into the new answer.
         */
        @Override
        protected void onPreExecute() {
            handler.removeMessages(HANDLER_MSG_UPDATE_RESULT);
        }

        @Override
        protected String doInBackground(String... arg0) {
            try {
                Thread.sleep(100);
            } catch (Exception ex) {
            }
            // Cleared on the worker thread so that the first chunk of this query starts a new
            // answer in appendAnswerText.
            displaying = false;
            // Blocks until the answer is complete. The handler is passed in, and answer text
            // reaches appendAnswerText only through HANDLER_MSG_UPDATE_RESULT.
            String result = queryClient.chat(queryText, handler);
            return result;
        }

        // 进度更新
        protected void onProgressUpdate(Integer... values) {
        }

        // UI线程
        @Override
        protected void onPostExecute(String result) {
            // Fixes the spoken range at the final answer length. It is set before the note below
            // is added, so the note is shown but never spoken.
            if (!TextUtils.isEmpty(fullText)) {
                ttsLimit = fullText.length();
            }
            // With more than two chunks the answer is taken as delivered, and only a note is
            // added. Otherwise an empty result makes the synthesizer play a failure message.
            if (displaying && updateCount > 2) {
                // 已经有结果
                greetingShown = true;
                appendAnswerText("\n\n*" + context.getString(R.string.disable_offline_warning));
                if (ttsUnsupported) {
                    scheduleAnimationHide();
                }
            } else {
                if (TextUtils.isEmpty(result)) {
                    // 查询出错或无结果
                    String tip = context.getString(R.string.request_fail_insufficient_storage);
                    SpeechUtils.sendAudioFileToSynthesizerService(context, tip);
                }
            }
        }
    }

    /**
     * Returns the largest index among the last matches of each Chinese or ASCII sentence mark or
     * newline, or -1 if none is found. Matches at index 0 are ignored. Example: "Hi. Ok!" gives 2
     * for '.' and 6 for '!', so the result is 6. Some '.' matches are skipped when
     * BaseUtils.checkNumString accepts the one-character substring at that index.
     */
    private int findSentenceEnd(String inputString) {
        ArrayList<String> ends = new ArrayList<String>();
        ends.add("。");
        ends.add("！");
        ends.add("？");
        ends.add("：");
        ends.add(".");
        ends.add("!");
        ends.add("?");
        ends.add(":");
        ends.add("\n");
        int count = ends.size();
        int end = -1;
        for (int i = 0; i < count; i++) {
            String item = ends.get(i);
            int index = inputString.lastIndexOf(item);
            if (index >= 1) {
                if (index + 1 < inputString.length() && ends.get(i).equals(".")) {
                    String next = inputString.substring(index, index + 1);
                    if (BaseUtils.checkNumString(next)) {
                        continue;
                    }
                }
                end = Math.max(index, end);
            }
        }
        return end;
    }

    /**
     * Picks the segment after ttsOffset and downloads its audio on a new thread, so that it is
     * ready when the current clip ends. It does nothing before beginTts has run, or once ttsOffset
     * has reached ttsLimit.
     */
    private void prepareNextTts() {
        MyLog.d(TAG, "prepareNextTtsAudio");
        if (ttsUnsupported) {
            MyLog.e(TAG, "tts not support!");
            return;
        }
        if (ttsStopped || TextUtils.isEmpty(fullText)) {
            return;
        }
        if (ttsOffset == 0) {
            return;
        }
        if (nextOffset == ttsOffset) {
            return;
        }
        if (ttsLimit > 0 && ttsOffset >= ttsLimit) {
            return;
        }
        // 已经预加载，等待播放，获取下一段播放语音
        int length = Math.min(fullText.length() - ttsOffset, SEGMENT_SIZE);
        String subString = fullText.substring(0, ttsOffset + length);
        int i = findSentenceEnd(subString);
        int count = 0;
        // Runs at most five more times. It stops early when the text left after ttsOffset is too
        // short to fill the next step.
        while (i < 0 || i <= ttsOffset) {
            if (count > 4 || (fullText.length() - ttsOffset < (count + 1) * SEGMENT_SIZE)) {
                break;
            }
            length = Math.min(fullText.length() - ttsOffset, (count + 2) * SEGMENT_SIZE);
            subString = fullText.substring(0, ttsOffset + length);
            i = findSentenceEnd(subString);
            count++;
        }

        // 优先在合成一段落结束
        int next = subString.lastIndexOf("\n\n");
        if (next > ttsOffset + 5) {
            i = next;
        } else {
            next = subString.lastIndexOf("\n");
            if (next > ttsOffset + 5) {
                i = next;
            }
        }

        int segmentEnd = i;
        // Once the answer is final and the window reaches its end, the segment runs to ttsLimit,
        // so the tail is spoken even without a closing mark.
        if (ttsLimit > 0 && length > 0) {
            if ((ttsOffset + length) >= ttsLimit) {
                segmentEnd = ttsLimit;
            }
        }
        // No new break yet, as when text is still streaming: this is tried again every 500 ms.
        // retryCount < 6 allows five retries after the first miss.
        if (ttsOffset >= segmentEnd) {
            retryCount++;
            handler.removeMessages(HANDLER_MSG_PREPARE_NEXT);
            if (retryCount < 6) {
                handler.sendEmptyMessageDelayed(HANDLER_MSG_PREPARE_NEXT, 500);
            }
            return;
        }
        retryCount = 0;
        // The increment is bounded by the window, not by fullText, so it can never go past the
        // text that was searched.
        if (segmentEnd + 1 < subString.length()) {
            segmentEnd++;
        }
        String queryText = subString.substring(ttsOffset, segmentEnd);
        segmentLength = segmentEnd - ttsOffset;
        // 后台请求下一段TTS音频
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    requestSpeech(BASE_URL, queryText, "zh_CN");
                    errorCount = 0;
                } catch (Exception e) {
                    MyLog.e(TAG, "query tts error");
                    handler.removeMessages(HANDLER_MSG_PREPARE_NEXT);
                    errorCount++;
                    if (errorCount <= 10) {
                        handler.sendEmptyMessageDelayed(HANDLER_MSG_PREPARE_NEXT, 500);
                    } else {
                        handler.sendEmptyMessage(HANDLER_MSG_UNSUPPORT);
                    }
                }
            }
        }).start();
        // Set as soon as the download starts. sendNextTts checks pendingAudioName, not this field,
        // to know the audio has arrived.
        nextOffset = segmentEnd;
    }

    /**
     * Runs when the current clip has finished. It plays the downloaded next segment and moves the
     * highlight onto it. Example: [0,13) has been spoken, and [13,40) has been prepared with
     * nextOffset 40 and segmentLength 27. The highlight then becomes 27 characters from 13, and
     * ttsOffset becomes 40.
     */
    private void sendNextTts() {
        MyLog.d(TAG, "sendNextTtsAudioTask");
        if (ttsUnsupported) {
            MyLog.e(TAG, "tts not support!");
            return;
        }
        if (ttsStopped || TextUtils.isEmpty(fullText)) {
            return;
        }
        // Everything up to the final length has been spoken, so the highlight is removed and the
        // view moves to the end, where any note added after ttsLimit is shown.
        if (ttsLimit > 0 && ttsOffset >= ttsLimit) {
            // ttsOffset为预加载音频的起始高亮位置，>= limit表示全部播放完成
            playAnimation(500);
            refreshText();
            scrollToEnd();
            return;
        }

        // 发送下一个TTS
        if (!playPendingAudio()) {
            sendRetryCount++;
            if (sendRetryCount > 11) {
                handler.removeMessages(HANDLER_MSG_UNSUPPORT);
                handler.sendEmptyMessageDelayed(HANDLER_MSG_UNSUPPORT, 1500);
            } else {
                handler.removeMessages(HANDLER_MSG_TTS_AUDIO);
                handler.sendEmptyMessageDelayed(HANDLER_MSG_TTS_AUDIO, 500);
            }
            return;
        }
        sendRetryCount = 0;
        // 播放当前段语音字符分片
        highlightStart = ttsOffset;
        ttsOffset = nextOffset;
        nextOffset = 0;
        highlightLength = segmentLength;
        try {
            updateHighlight();
            scrollToHighlight();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 继续预加载下一TTS
        handler.removeMessages(HANDLER_MSG_PREPARE_NEXT);
        handler.sendEmptyMessageDelayed(HANDLER_MSG_PREPARE_NEXT, 500);
    }

    /**
     * Gives the cached clip name to SpeechSynthesizerService in the "asr.audio.play.parcel" extra.
     * The name is cleared before the service is started, so one download is played at most once.
     * Returns false when there is nothing to play or the start fails.
     */
    private boolean playPendingAudio() {
        if (TextUtils.isEmpty(pendingAudioName)) {
            return false;
        }
        try {
            Intent subIntent = new Intent(context, SpeechSynthesizerService.class);
            Bundle subBundle = new Bundle();
            subBundle.putString("asr.audio.play.parcel", pendingAudioName);
            pendingAudioName = null;
            subIntent.putExtras(subBundle);
            context.startService(subIntent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Animation time is (BaseUtils.getRamValue(5) + 3) seconds. For example, a return value of 2
     * gives 5000 ms.
     */
    private void scheduleAnimationHide() {
        playAnimation((BaseUtils.getRamValue(5) + 3) * 1000L);
    }

    /**
     * Whether getRamValue(5) is nonzero decides which animation both card copies run for the given
     * time.
     */
    private void playAnimation(long time) {
        IPAnimationView animView;
        if (BaseUtils.getRamValue(5) != 0) {
            animView = mainAnimView;
            if (animView != null) {
                animView.startAltAnimation(time, 1, 0);
            }
            animView = detailAnimView;
            if (animView != null) {
                animView.startAltAnimation(time, 1, 0);
            }
        } else {
            animView = mainAnimView;
            if (animView != null) {
                animView.startSixFrames(time, 1, 0);
            }
            animView = detailAnimView;
            if (animView != null) {
                animView.startSixFrames(time, 1, 0);
            }
        }
    }

    /**
     * Shows the text with no highlight span. It is used when playback has ended or TTS is
     * unsupported.
     */
    private void refreshText() {
        if (mainView != null) {
            TextView textView = mainView.findViewById(R.id.interact_txt);
            textView.setText(fullText);
            mainView.invalidate();
        }
        if (detailView != null) {
            TextView textView = detailView.findViewById(R.id.interact_txt);
            textView.setText(fullText);
            detailView.invalidate();
        }
    }

    /**
     * Rebuilds the span over the whole text for each update. setSpan throws if
     * highlightStart+highlightLength is past fullText's length, and every caller catches that,
     * either itself or through the handler.
     */
    private void updateHighlight() {
        SpannableString spannableTextColor = new SpannableString(fullText);
        if (!ttsUnsupported) {
            spannableTextColor.setSpan(
                    new ForegroundColorSpan(Color.YELLOW),
                    highlightStart,
                    highlightStart + highlightLength,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (mainView != null) {
            TextView textView = mainView.findViewById(R.id.interact_txt);
            textView.setText(spannableTextColor);
            mainView.invalidate();
        }
        if (detailView != null) {
            TextView textView = detailView.findViewById(R.id.interact_txt);
            textView.setText(spannableTextColor);
            detailView.invalidate();
        }
    }

    /**
     * The first chunk of each answer resets every TTS counter and offset, puts a fresh card in
     * place of any shown card (with one space as text), starts the fast animation and schedules
     * beginTts in 500 ms. Each chunk then adds to fullText, redraws the highlight and restarts the
     * countdown at length/4+5. Example: 41 characters gives 15 seconds.
     */
    private void appendAnswerText(String result) {
        if (TextUtils.isEmpty(result)) {
            return;
        }
        if (!displaying) {
            ttsUnsupported = false;
            greetingShown = false;
            displaying = true;
            // The leading space keeps the text non-empty for showDisplayCard, and it matches the
            // space the show methods put in front of the text.
            fullText = " ";
            updateCount = 0;
            ttsOffset = 0;
            nextOffset = 0;
            ttsLimit = 0;
            segmentLength = 0;
            highlightLength = 0;
            retryCount = 0;
            errorCount = 0;
            sendRetryCount = 0;
            highlightStart = 0;
            ttsStopped = false;
            hideViewsSilently();
            showDisplayCard(queryText, fullText);
            if (mainAnimView != null) {
                mainAnimView.startFastAnimation();
            }
            if (detailAnimView != null) {
                detailAnimView.startFastAnimation();
            }
            handler.sendEmptyMessageDelayed(HANDLER_MSG_BEGIN_TTS, 500);
        }
        try {
            updateCount++;
            fullText += result;
            updateHighlight();
            // Without TTS there is no highlight to follow, so the view stays at the newest text.
            if (ttsUnsupported) {
                scrollToHighlight();
            }
            countdown = fullText.length() / 4 + 5;
        } catch (Exception e) {
            MyLog.e(TAG, "update continue result error!");
        }
    }

    /**
     * Posted to the scroll views so that it runs after the new text has been laid out.
     */
    private void scrollToEnd() {
        if (mainView != null) {
            final ScrollView scrollView = mainView.findViewById(R.id.scroll_wrap);
            if (scrollView != null) {
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                            scrollView.invalidate();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
        if (detailView != null) {
            final ScrollView scrollView = detailView.findViewById(R.id.scroll_wrap);
            if (scrollView != null) {
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                            scrollView.invalidate();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    private void scrollToHighlight() {
        if (mainView != null) {
            final ScrollView scrollView = mainView.findViewById(R.id.scroll_wrap);
            if (scrollView != null) {
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ttsUnsupported) {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                            scrollView.invalidate();
                            return;
                        }
                        try {
                            TextView textView = mainView.findViewById(R.id.interact_txt);
                            int top = textView.getLayout().getLineForOffset(highlightStart + highlightLength / 3) - 3;
                            top = Math.max(0, top);
                            scrollView.smoothScrollTo(0, textView.getLineHeight() * top);
                            scrollView.invalidate();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
        if (detailView != null) {
            final ScrollView scrollView = detailView.findViewById(R.id.scroll_wrap);
            if (scrollView != null) {
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ttsUnsupported) {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                            scrollView.invalidate();
                            return;
                        }
                        try {
                            TextView textView = detailView.findViewById(R.id.interact_txt);
                            int top = textView.getLayout().getLineForOffset(highlightStart + highlightLength / 3) - 3;
                            top = Math.max(0, top);
                            scrollView.smoothScrollTo(0, textView.getLineHeight() * top);
                            scrollView.invalidate();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns false and does nothing for empty text. Otherwise the earlier answer is stopped
     * before a new QueryTask starts, so two tasks never feed fullText at the same time.
     */
    public boolean startQuery(String queryText) {
        MyLog.d(TAG, "raw text:" + queryText);
        if (TextUtils.isEmpty(queryText)) {
            return false;
        }
        this.queryText = queryText;
        // 取消之前的应答内容
        forceStopTask();
        // 重新查询新内容
        queryTask = new QueryTask();
        queryTask.execute();
        return true;
    }

    /**
     * Endpoint that receives each segment's text in requestSpeech.
     */
    private final static String BASE_URL = "http://tts.example/tts/tv/1.0/short/";

    /**
     * Posts one segment's text and stores the returned audio in MemoryFileCache under
     * pendingAudioName. Requests are signed by joining each header name and value in insertion
     * order, adding a fixed string constant, and taking the upper-case MD5 as the authorization
     * header. Any header added here must also go into headerMap in the same order, or the
     * signature will not match what is sent.
     */
    private void requestSpeech(String urlPath, String text, String language) throws IOException, JSONException, ResponseReadException {
        MyLog.d(TAG, "speakTextOnline, " + text.length());
        URL url = new URL(urlPath);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.addRequestProperty("tag", "single");
        connection.setRequestProperty("User-Agent", context.getPackageName());
        connection.setRequestProperty("Content-Type", "application/txt");
        connection.setRequestProperty("language", language);
        connection.setRequestProperty("role", "Female");
        connection.addRequestProperty("channel_id", customerId);
        connection.setRequestProperty("uuid", softUuid);
        String timeStamp = BaseUtils.getTimeStamp();
        connection.setRequestProperty("timestamp", timeStamp);

        Map<String, String> headerMap = new LinkedHashMap<>();
        // Below API 23 PCM audio is requested, and that header must also be part of the signed
        // string.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            connection.setRequestProperty("audio_format", "pcm_16k_16bit");
            headerMap.put("audio_format", "pcm_16k_16bit");
        }
        headerMap.put("channel_id", customerId);
        headerMap.put("language", language);
        headerMap.put("role", "Female");
        headerMap.put("tag", "single");
        headerMap.put("timestamp", timeStamp);
        headerMap.put("uuid", softUuid);
        StringBuilder kb = new StringBuilder();
        for (Map.Entry resultmap : headerMap.entrySet()) {
            String keystring = String.valueOf(resultmap.getKey());
            String valstring = String.valueOf(resultmap.getValue());
            kb.append(keystring);
            kb.append(valstring);
        }
        kb.append("YOUR_TTS_SIGN_SECRET");
        String codestring = kb.toString();
        String authorization = Md5Utils.getMD5(codestring).toUpperCase();
        connection.setRequestProperty("authorization", authorization);

        connection.setDoInput(true);
        // Turning on output makes HttpURLConnection send a POST with the text as its body.
        connection.setDoOutput(true);

        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);

        PrintWriter out = new PrintWriter(
                connection.getOutputStream());
        out.write(text);
        out.close();
        String contentType = connection.getContentType();
        MyLog.d(TAG, "contentType:" + contentType);

        // The file extension comes from the media subtype. For example, "audio/mpeg" gives a name
        // of timestamp + ".mpeg".
        if (contentType.contains("audio/")) {
            byte[] audio = HttpUtils.readBytes(connection);
            String format = "";
            try {
                format = contentType.substring(contentType.lastIndexOf("/") + 1);
            } catch (Exception e) {
            }
            pendingAudioName = BaseUtils.getTimeStamp() + "." + format;
            // The memory file is 32000 bytes larger than the audio. Purging is turned off, so the
            // system cannot discard it before it is played.
            int length = audio.length + 32000;
            MemoryFile file = MemoryFileCache.getInstance()
                    .createFile(pendingAudioName, length);
            file.allowPurging(false);
            OutputStream os = file.getOutputStream();
            os.write(audio);
            os.flush();
            os.close();
        } else {
            System.err.println("ERROR: content-type= " + contentType);

            String errStr = HttpUtils.readString(connection);
            // A JSON error with code "1" switches to showing the full text. Other replies are only
            // logged, and the caller then counts the request as a success.
            if (!TextUtils.isEmpty(contentType) && contentType.contains("json")) {
                if (!TextUtils.isEmpty(errStr)) {
                    JSONObject op = new JSONObject(errStr);
                    String msgCode = op.getString("code");
                    if (!TextUtils.isEmpty(msgCode) && msgCode.equals("1")) {
                        handler.sendEmptyMessage(InteractService.HANDLER_MSG_UNSUPPORT);
                    }
                }
            }
            System.err.println(errStr);
        }
        connection.disconnect();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients only start this service with intents; it cannot be bound.
        return null;
    }

    @Override
    public void onCreate() {
        MyLog.d(TAG, "onCreate");
        super.onCreate();
        this.context = this;
        softUuid = CustomerController.getInstance(context).getSoftUUID();
        customerId = CustomerController.getInstance(InteractService.this).getCustomerId();
        // The IDs and the client are read once here, so they must be set before the service is
        // created.
        queryClient = InteractChatClient.getInstance(this);

        mainView = null;
        windowManager = null;
        handler = new Handler(this.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Chunks with code 0 add their "say" text, or their "result" text if there is
                    // no "say". Any other code, or JSON that cannot be parsed, is logged or
                    // ignored.
                    case HANDLER_MSG_UPDATE_RESULT:
                        try {
                            Bundle bd = msg.getData();
                            String result = bd.getString("result");
                            if (!TextUtils.isEmpty(result)) {
                                JSONObject op = new JSONObject(result);
                                if (op.getInt("code") == 0) {
                                    String answer;
                                    if (op.has("say")) {
                                        answer = op.getString("say");
                                    } else {
                                        answer = op.getString("result");
                                    }
                                    appendAnswerText(answer);
                                }
                                try {
                                    if (op.has("result")) {
                                        op = op.getJSONObject("result");
                                        if (!TextUtils.isEmpty(op.getString("audio_url"))) {
                                        }
                                    }
                                } catch (JSONException e) {
                                }
                            }
                        } catch (Exception e) {
                            MyLog.e(TAG, "interact update error");
                        }
                        break;
                    case HANDLER_MSG_STOP_LISTEN:
                        // Reaches onDestroy, which removes the remaining cards and messages.
                        InteractService.this.stopSelf();
                        break;
                    case InteractService.HANDLER_MSG_TTS_AUDIO:
                        try {
                            sendNextTts();
                        } catch (Exception e) {
                            MyLog.d(TAG, "sendNextTtsAudioTask error");
                        }
                        break;
                    case InteractService.HANDLER_MSG_BEGIN_TTS:
                        try {
                            beginTts();
                        } catch (Exception e) {
                            MyLog.d(TAG, "beginTtsTask error");
                        }
                        break;
                    case InteractService.HANDLER_MSG_PREPARE_NEXT:
                        try {
                            prepareNextTts();
                        } catch (Exception e) {
                            MyLog.d(TAG, "prepareNextTtsAudio error");
                        }
                        break;
                    case InteractService.HANDLER_MSG_UNSUPPORT:
                        // 服务异常，直接显示全文
                        removeMessages(InteractService.HANDLER_MSG_UNSUPPORT);
                        ttsUnsupported = true;
                        if (greetingShown) {
                            playAnimation(500);
                        }
                        refreshText();
                        break;
                    case InteractService.HANDLER_MSG_ANIM:
                        scheduleAnimationHide();
                    default:
                        break;
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        MyLog.d(TAG, "onDestroy");
        super.onDestroy();

        // Clears every TTS message so that nothing touches views after the service has gone, then
        // removes the main card and the detail copy.
        try {
            handler.removeMessages(InteractService.HANDLER_MSG_UNSUPPORT);
            handler.removeMessages(InteractService.HANDLER_MSG_BEGIN_TTS);
            handler.removeMessages(InteractService.HANDLER_MSG_TTS_AUDIO);
            handler.removeMessages(InteractService.HANDLER_MSG_PREPARE_NEXT);
            handler.removeMessages(InteractService.HANDLER_MSG_UPDATE_RESULT);
            handler.removeMessages(HANDLER_MSG_ANIM);

            if (mainView != null) {
                try {
                    windowManager.removeView(mainView);
                } catch (Exception e) {
                }
                uiHandler.sendEmptyMessage(UI_HANDLER_MSG_REMOVE_DETAIL);
                mainView = null;
            }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * One intent can carry several requests, handled in order: a new query, then an action
     * (cancel, prepare next audio or audio complete), then a display card, then a message strip.
     * The method returns the default result of Service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle param = intent.getExtras();
            if (param != null) {
                String text = param.getString("asr.interact.query");
                if (!TextUtils.isEmpty(text)) {
                    startQuery(text);
                }
                String action = param.getString("asr.interact");
                if (!TextUtils.isEmpty(action)) {
                    // "asr.interact.force.close" decides whether a card in chat mode is closed
                    // too.
                    if (action.equals("asr.interact.cancel")) {
                        boolean force = false;
                        if (param.containsKey("asr.interact.force.close")) {
                            force = param.getBoolean("asr.interact.force.close");
                        }
                        forceStopTask();
                        dismissViews(force);
                    } else if (action.equals("asr.interact.text.audio.query")) {
                        long time = param.getLong("delay", 0);
                        handler.sendEmptyMessageDelayed(HANDLER_MSG_PREPARE_NEXT, time);
                        MyLog.d(TAG, "query text audio, delay " + time);
                    } else if (action.equals("asr.interact.text.audio.complete")) {
                        long time = param.getLong("delay", 0);
                        handler.sendEmptyMessageDelayed(HANDLER_MSG_TTS_AUDIO, time);
                    }
                }
                // The title can be missing, and showDisplayCard then shows nothing. The silent
                // hide leaves chat mode on and the service running.
                String dialog = param.getString("asr.interact.display.text");
                if (!TextUtils.isEmpty(dialog)) {
                    String title = param.getString("asr.interact.display.title");
                    // A card of its own, not a streamed answer: the last answer's text must not
                    // come back when this card's speech completes.
                    fullText = "";
                    hideViewsSilently();
                    showDisplayCard(title, dialog);
                }
                dialog = param.getString("asr.interact.display.msg");
                if (!TextUtils.isEmpty(dialog)) {
                    // The forced dismissal queues a stop in 100 ms, and showMessageCard then
                    // removes that queued stop, so the service stays alive for the new message.
                    dismissViewsNow();
                    showMessageCard(dialog);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
