/*
 * Drives a speech-recognition panel through idle, ready, listening, thinking and processing states
 * by switching child views on and off and posting repeating Runnables to the view's own message
 * queue. initViews must run before any state method, because it finds the child views, builds the
 * bubble drawable list and gets the prompt source that the Runnables read. Each state method first
 * cancels pending callbacks through stopAllAnimations, then sets a mode number, shows or hides the
 * title and icon, and starts the waveform or a posted Runnable. An optional second
 * AsrAnimationView, set as the background view, gets the same calls, so both panels stay in the
 * same state.
 */
package com.sellator.quavador.sylelin;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellator.quavador.R;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

import app.authorize.SignatureChecker;
import app.device.AppConfig;

import java.util.ArrayList;

import messages.Message2;
import messages.MessageQueue;

import prompt.manager.PromptManager;

public class AsrAnimationView extends LinearLayout {
    private String logTag = "AsrAnimationView";
    private Context context;
    private ImageView iconView;
    private TextView titleView;
    private TextView line1View;
    private TextView line2View;
    private TextView line3View;
    private LinearLayout tipLayout;
    private TextView tipText;
    private IPAnimationView animationView;
    /**
     * Shared counter advanced by the icon, pulse and timer runnables and set back to 0 by
     * resetRunnable.
     */
    private int frameIndex;
    private PromptManager tipProvider;
    /**
     * Filled by initViews with eight bubble drawables; textShowRunnable removes picks only from a
     * copy, so this list stays complete for the next run.
     */
    private ArrayList backgroundResIds;
    private String fromClassName = null;
    /**
     * Set by the state methods: 0 idle, 1 ready, 2 listening, 3 thinking, 4 processing; it stays
     * -1 until the first state call.
     */
    private int mode = -1;

    /**
     * Mirror view; each state method, initViews and stopAllAnimations pass their call on to it
     * when it is set.
     */
    private AsrAnimationView backGroundView = null;
    /**
     * When true, textShowRunnable waits 100 ms and shows all messages from getMessages instead of
     * three random picks.
     */
    private boolean backGroundViewMode = false;
    
    /**
     * All three lines are hidden first, so a list of only one or two messages leaves the unused
     * lines hidden. Any exception is printed and the view is still invalidated.
     */
    private Runnable textShowRunnable = new Runnable() {
        public void run() {
            try {
                ArrayList messages = null;
                if (backGroundViewMode) {
                    Thread.sleep(100);
                    messages = tipProvider.getMessages();
                }else {
                    messages = tipProvider.pickRandomMessages(3);
                }
                line1View.setVisibility(View.INVISIBLE);
                line2View.setVisibility(View.INVISIBLE);
                line3View.setVisibility(View.INVISIBLE);

                if (messages != null) {
                    // Each shown line takes a drawable and removes it from this copy, so no two
                    // lines share a bubble: the first picks from 8, the second from 7 and the
                    // third from 6.
                    ArrayList bgResIds = new ArrayList();
                    bgResIds.addAll(backgroundResIds);
                    int idx = 0;

                    if (messages.size() >=1) {
                        line1View.setVisibility(View.VISIBLE);
                        line1View.setText((CharSequence) messages.get(0));
                        idx = BaseUtils.getRamValue(bgResIds.size());
                        line1View.setBackgroundResource((int)bgResIds.get(idx));
                        bgResIds.remove(idx);
                    }
                    
                    if (messages.size() >= 2) {
                        Thread.sleep(5);
                        line2View.setVisibility(View.VISIBLE);
                        line2View.setText((CharSequence) messages.get(1));
                        idx = BaseUtils.getRamValue(bgResIds.size());
                        line2View.setBackgroundResource((int)bgResIds.get(idx));
                        bgResIds.remove(idx);
                    }
                  
                    if (messages.size() >= 3) {
                        Thread.sleep(5);
                        line3View.setVisibility(View.VISIBLE);
                        line3View.setText((CharSequence) messages.get(2));
                        idx = BaseUtils.getRamValue(bgResIds.size());
                        line3View.setBackgroundResource((int)bgResIds.get(idx));
                        bgResIds.remove(idx);
                    }   
                }

                // The queued tip appears only when the signature passes; on failure checkSignature
                // has already put its warning in the tip area, and skipping showAsrTip leaves that
                // warning visible.
                if (checkSignature()) {
                    showAsrTip();
                }
            }catch(Exception e) {
                e.printStackTrace();
            }

            
            invalidate();
        }
    };

    /**
     * frameIndex is increased before the modulo, so starting from 0 the icon shows listening_02,
     * then 03, then 01, one frame every 200 ms. Removing before posting keeps at most one pending
     * copy.
     */
    private Runnable iconFrameRunnable = new Runnable() {
        public void run() {
            frameIndex += 1;
            int imgIdx = frameIndex % 3;
            switch(imgIdx) {
                case 0:
                    iconView.setImageResource(R.drawable.listening_01);
                    break;

                case 1:
                    iconView.setImageResource(R.drawable.listening_02);
                    break;

                case 2:
                    iconView.setImageResource(R.drawable.listening_03);
                    break;
            }

            invalidate();
            removeCallbacks(iconFrameRunnable);
            postDelayed(iconFrameRunnable, 200);   
        }
    };

    /**
     * Puts the title back to the ready text, sets frameIndex to 0 and cancels every runnable,
     * itself included.
     */
    private Runnable resetRunnable = new Runnable() {
        public void run() {
            frameIndex = 0;
            if (titleView != null) {
                titleView.setText(R.string.bot_think_to_listen);
            }
            
            invalidate();
            removeCallbacks(stopRunnable);
            removeCallbacks(pulseRunnable);
            removeCallbacks(iconFrameRunnable);
            removeCallbacks(timerRunnable);
            removeCallbacks(resetRunnable);
        }
    };

    /**
     * Stops the waveform once and removes any other pending copy of itself.
     */
    private Runnable stopRunnable = new Runnable() {
        public void run() {
            animationView.stopAnimation();
            invalidate();
            removeCallbacks(stopRunnable);
        }
    };

    private Runnable pulseRunnable = new Runnable() {
        public void run() {
            frameIndex += 1;
            // a remainder of 2 is never 5, so the pulse always repeats after 200 ms
            if (frameIndex % 2 != 5) {
                invalidate();
                removeCallbacks(pulseRunnable);
                postDelayed(pulseRunnable, 200);
                return;
            }

            removeCallbacks(pulseRunnable);
            postDelayed(pulseRunnable, 2000);
        }
    };

    /**
     * Redraws every 200 ms while thinking; it keeps running until stopAllAnimations or
     * resetRunnable removes it.
     */
    private Runnable timerRunnable = new Runnable() {
        public void run() {
            frameIndex += 1;

            invalidate();
            removeCallbacks(timerRunnable);
            postDelayed(timerRunnable, 200);
        }
    };

    public AsrAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Cancels the four repeating runnables but not textShowRunnable or resetRunnable, then stops
     * the waveform and does the same for the background view.
     */
    private void stopAllAnimations() {
        removeCallbacks(stopRunnable);
        removeCallbacks(pulseRunnable);
        removeCallbacks(iconFrameRunnable);
        removeCallbacks(timerRunnable);
        if (animationView != null) {
            animationView.stopAnimation();
        }

        if (backGroundView != null) {
            backGroundView.stopAllAnimations();
        }
    }

    /**
     * Uses the AsrRecogService class name as the queue key when no source class is set, whether it
     * is null or empty. An empty result hides the tip layout; otherwise the layout is moved by
     * adjustTipLayout and shows the message value.
     */
    private void showAsrTip() {
        String cls = fromClassName;
        if (TextUtils.isEmpty(cls)) {
            cls = AsrRecogService.class.getName();
        }
        
        Message2 message = MessageQueue.getInstance(context).takeMessage(cls, 1);
        
        String tip = "";
        if (message != null) {
            if (!TextUtils.isEmpty(tip)) {
                tip = tip + "\n";
            }
            
            tip = tip + message.value;
            MyLog.d(logTag, "show message:" + message.name + ", " + message.value);
        }

        if (TextUtils.isEmpty(tip)) {
            tipLayout.setVisibility(View.GONE);
        }else {
            adjustTipLayout();
            tipLayout.setVisibility(View.VISIBLE);
            tipText.setText(tip);
            findViewById(R.id.asr_tip_layout).invalidate();
        }
    }

    /**
     * Returns true at once when the signature is valid; otherwise it shows the localized error in
     * the tip area and returns false.
     */
    private boolean checkSignature() {
        SignatureChecker checker = SignatureChecker.getInstance(context);
        if (checker.isSignatureValid()) {
            return true;
        }

        MyLog.d(logTag, "signature failed, show warning");
        String tip = context.getString(R.string.error_signature_failed);
        tipLayout.setVisibility(View.VISIBLE);
        tipText.setText(tip);

        return false;
    }

    /**
     * Always hides the call button. The bottom margin is replaced, and the tip layout raised above
     * its siblings, only when the current margin is larger than layout_margin_bottom.
     */
    private void adjustTipLayout() {
        findViewById(R.id.bt_call_num).setVisibility(View.INVISIBLE);
        MarginLayoutParams marginParams = (MarginLayoutParams)tipLayout.getLayoutParams();
        if (marginParams.bottomMargin > context.getResources().getDimensionPixelSize(R.dimen.layout_margin_bottom)) {
            marginParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.asr_tip_layout_margin_bottom);
            tipLayout.setLayoutParams(marginParams);
            tipLayout.bringToFront();
        }
    }

    /**
     * Hides the title and shows the icon, starts the waveform, then posts the icon frame loop so
     * its first frame change runs on a later pass of the message loop.
     */
    public void startListeningAnimation() {
        stopAllAnimations();
        mode = 2;
        titleView.setVisibility(View.INVISIBLE);
        iconView.setVisibility(View.VISIBLE);
        animationView.startSixFrames(0, 8, 2000);

        post(iconFrameRunnable);

        if (backGroundView != null) {
            backGroundView.startListeningAnimation();
        }
    }

    @Override
    protected void onDraw(Canvas canvas)  {
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Before initViews titleView is null, so the local views are left alone, but the result is
     * still passed to the background view.
     */
    public void setAsrResult(String result) {
        if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(result);
            iconView.setVisibility(View.INVISIBLE);
            invalidate();
        }

        if (backGroundView != null) {
            backGroundView.setAsrResult(result);
        }
    }

    /**
     * Set this before initViews so the background view gets its own views found through the
     * cascade.
     */
    public void setBackGroundView(AsrAnimationView view) {
        backGroundView = view;
    }

    public void setBackGroundViewMode(boolean mode) {
        backGroundViewMode = mode;
    }

    public void setFromClassName(String className) {
        fromClassName = className;
    }
    
    /**
     * Looks up every child by id, so it must be called after the layout has been inflated into
     * this view; state methods that use animationView, iconView or titleView without null checks
     * depend on it.
     */
    public void initViews(Context context) {
        this.context = context;
        animationView = (IPAnimationView)findViewById(R.id.siriWaveform);
        animationView.init(this.context);

        iconView = (ImageView)findViewById(R.id.iconView);
        titleView = (TextView)findViewById(R.id.text_title);

        line1View = (TextView)findViewById(R.id.text_content_line_1);
        line2View = (TextView)findViewById(R.id.text_content_line_2);
        line3View = (TextView)findViewById(R.id.text_content_line_3);

        tipLayout = (LinearLayout)findViewById(R.id.asr_tip_layout);
        tipText = (TextView)findViewById(R.id.tip_text);

        backgroundResIds = new ArrayList();
        backgroundResIds.add(R.drawable.bubble_yellow);
        backgroundResIds.add(R.drawable.bubble_pink);
        backgroundResIds.add(R.drawable.bubble_green_0);
        backgroundResIds.add(R.drawable.bubble_green_1);
        backgroundResIds.add(R.drawable.bubble_red);
        backgroundResIds.add(R.drawable.bubble_pale_yellow);
        backgroundResIds.add(R.drawable.bubble_blue);
        backgroundResIds.add(R.drawable.bubble_orange);

        tipProvider = PromptManager.getInstance(this.context);

        if (backGroundView != null) {
            backGroundView.initViews(context);
        }
    }

    /**
     * Only stops animations and records the mode; text and view visibility stay as they were.
     */
    public void showIdleState() {
        stopAllAnimations();
        mode = 0;

        if (backGroundView != null) {
            backGroundView.showIdleState();
        }
    }

    /**
     * With showTip set, the tip layout is moved and the call button hidden before the result text
     * is shown.
     */
    public void showResult(String result, boolean showTip) {
        if (showTip) {
            adjustTipLayout();
        }
        
        setAsrResult(result);
    }

    /**
     * AppConfig.hideCallButton decides whether adjustTipLayout hides the call button or the button
     * is shown. The bubble lines are filled later by the posted textShowRunnable.
     */
    public void showProcessingState() {
        stopAllAnimations();
        if (AppConfig.hideCallButton) {
            adjustTipLayout();    
        }else {
            findViewById(R.id.bt_call_num).setVisibility(View.VISIBLE);
        }
        
        mode = 4;
        titleView.setVisibility(View.VISIBLE);
        iconView.setVisibility(View.INVISIBLE);
        post(textShowRunnable);

        if (backGroundView != null) {
            backGroundView.showProcessingState();
        }
    }

    /**
     * setAsrResult shows the title with the ready text and hides the icon; the waveform starts
     * with the same arguments as in listening, but no icon frames are posted.
     */
    public void showReadyState() {
        stopAllAnimations();
        mode = 1;
        setAsrResult(context.getString(R.string.bot_think_to_listen));
        titleView.setVisibility(View.VISIBLE);
        iconView.setVisibility(View.INVISIBLE);
        animationView.startSixFrames(0, 8, 2000);
        
        if (backGroundView != null) {
            backGroundView.showReadyState();
        }
    }

    /**
     * The title shows the thinking text while timerRunnable ticks and the waveform runs its fast
     * animation.
     */
    public void showThinkingState() {
        stopAllAnimations();
        mode = 3;
        iconView.setVisibility(View.INVISIBLE);

        setAsrResult(context.getString(R.string.bot_thinking));

        post(timerRunnable);
        animationView.startFastAnimation();

        if (backGroundView != null) {
            backGroundView.showThinkingState();
        }
    }
}
