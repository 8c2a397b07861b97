/*
 * Plays short frame-by-frame image sequences on a child ImageView by posting Runnables to this
 * view's own message queue, with each Runnable swapping the image and then reposting itself. Each
 * start method stops any running sequence, resets the shared frame counter, stores the repeat
 * limit and the pause between cycles, and posts the chosen Runnable. Counted sequences wait
 * cycleDelay between cycles and, once the repeat limit is used up, send message 1088 to the
 * Handler given to setCallbackHandle. The fast sequence loops until stopped. The frame,
 * repeatCount and timing fields are shared by every sequence, so only one is meant to run at a
 * time.
 */
package com.sellator.quavador.sylelin;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sellator.quavador.R;

public class IPAnimationView extends LinearLayout {
    private Context context;
    private Handler callbackHandler = null;
    /**
     * Cycles finished in the current counted sequence. Only stopAnimation resets it, and every
     * start method calls stopAnimation, so each start counts from zero.
     */
    private int repeatCount;
    /**
     * Pause in milliseconds before the next counted cycle. The counted start methods never set it
     * below 3000.
     */
    private int cycleDelay;
    /**
     * Total number of cycles to play. A value of zero or less still plays exactly one cycle.
     */
    private int repeatLimit;
    /**
     * Step counter that is incremented before each image change. A sequence started at zero
     * therefore shows its case 1 image first.
     */
    private int frame;
    private String tag = "IPAnimationView";
    private int mode = -1;

    public IPAnimationView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    private ImageView imageView;

    private Runnable idleRunnable = new Runnable() {
        @Override
        public void run() {
            if (imageView != null) {
                imageView.setImageResource(2131165309);
                invalidate();
            }
            // The idle image is set once, and nothing reposts this Runnable.
            removeCallbacks(idleRunnable);
        }
    };

    // The last frame of each cycle either schedules the next repeat or reports completion (message 1088).
    private Runnable sixFrameRunnable = new Runnable() {
        @Override
        public void run() {
            frame++;
            // Frame starts at 0 and is incremented first, so the first cycle runs cases 1 to 5.
            // Every later cycle runs all six cases, for example frames 6 to 11 after the first
            // pause.
            switch (frame % 6) {
                case 0: {
                    imageView.setImageResource(2131165309);
                } break;
                case 1: {
                    imageView.setImageResource(2131165304);
                } break;
                case 2: {
                    imageView.setImageResource(2131165309);
                } break;
                case 3: {
                    imageView.setImageResource(2131165304);
                } break;
                case 4: {
                    imageView.setImageResource(2131165309);
                } break;
                case 5: {
                    removeCallbacks(sixFrameRunnable);
                    // With repeatLimit 3 the count goes 1, 2, 3, so two pauses are scheduled and
                    // the third cycle end sends the message. A limit of 0 or less sends it after
                    // the first cycle.
                    if (repeatLimit > 0 && ++repeatCount < repeatLimit) {
                        postDelayed(sixFrameRunnable, cycleDelay);
                    } else {
                        if (callbackHandler != null) {
                            callbackHandler.sendEmptyMessage(1088);
                        }
                    }
                    // Returning skips the 200 ms repost below, so the next cycle waits cycleDelay
                    // instead.
                    return;
                }
            }
            imageView.invalidate();
            // Removing before posting keeps at most one pending copy of this Runnable in the
            // queue.
            removeCallbacks(sixFrameRunnable);
            postDelayed(sixFrameRunnable, 200);
        }
    };

    private Runnable fastSixFrameRunnable = new Runnable() {
        @Override
        public void run() {
            frame++;
            // No case ends this sequence. It repeats every 150 ms until stopAnimation or another
            // start method removes it.
            switch (frame % 6) {
                case 0: {
                    imageView.setImageResource(2131165310);
                } break;
                case 1: {
                    imageView.setImageResource(2131165311);
                } break;
                case 2: {
                    imageView.setImageResource(2131165312);
                } break;
                case 3: {
                    imageView.setImageResource(2131165313);
                } break;
                case 4: {
                    imageView.setImageResource(2131165311);
                } break;
                case 5: {
                    imageView.setImageResource(2131165310);
                } break;
            }
            invalidate();
            removeCallbacks(fastSixFrameRunnable);
            postDelayed(fastSixFrameRunnable, 150);
        }
    };

    private Runnable eightFrameRunnable = new Runnable() {
        @Override
        public void run() {
            frame++;
            // Case 7 ends each cycle, so the first cycle shows cases 1 to 6 and later cycles show
            // 0 to 6. The repeat and completion logic matches the six-frame sequence.
            switch (frame % 8) {
                case 0: {
                    imageView.setImageResource(2131165309);
                } break;
                case 1: {
                    imageView.setImageResource(2131165307);
                } break;
                case 2: {
                    imageView.setImageResource(2131165308);
                } break;
                case 3: {
                    imageView.setImageResource(2131165307);
                } break;
                case 4: {
                    imageView.setImageResource(2131165308);
                } break;
                case 5: {
                    imageView.setImageResource(2131165307);
                } break;
                case 6: {
                    imageView.setImageResource(2131165309);
                } break;
                case 7: {
                    removeCallbacks(eightFrameRunnable);
                    if (repeatLimit > 0 && ++repeatCount < repeatLimit) {
                        postDelayed(eightFrameRunnable, cycleDelay);
                    } else {
                        if (callbackHandler != null) {
                            callbackHandler.sendEmptyMessage(1088);
                        }
                    }
                    return;
                }
            }
            imageView.invalidate();
            removeCallbacks(eightFrameRunnable);
            postDelayed(eightFrameRunnable, 200);
        }
    };

    private Runnable altFrameRunnable = new Runnable() {
        @Override
        public void run() {
            frame++;
            // Same eight-step timing and repeat handling as eightFrameRunnable, with a different
            // image set.
            switch (frame % 8) {
                case 0: {
                    imageView.setImageResource(2131165309);
                } break;
                case 1: {
                    imageView.setImageResource(2131165305);
                } break;
                case 2: {
                    imageView.setImageResource(2131165306);
                } break;
                case 3: {
                    imageView.setImageResource(2131165305);
                } break;
                case 4: {
                    imageView.setImageResource(2131165306);
                } break;
                case 5: {
                    imageView.setImageResource(2131165305);
                } break;
                case 6: {
                    imageView.setImageResource(2131165309);
                } break;
                case 7: {
                    removeCallbacks(altFrameRunnable);
                    if (repeatLimit > 0 && ++repeatCount < repeatLimit) {
                        postDelayed(altFrameRunnable, cycleDelay);
                    } else {
                        if (callbackHandler != null) {
                            callbackHandler.sendEmptyMessage(1088);
                        }
                    }
                    return;
                }
            }
            imageView.invalidate();
            removeCallbacks(altFrameRunnable);
            postDelayed(altFrameRunnable, 200);
        }
    };

    /**
     * Looks up the image view by id among this layout's children. Every frame Runnable except idle
     * dereferences imageView directly, so the lookup must find the view.
     */
    public void init(Context context) {
        this.context = context;
        imageView = (ImageView) findViewById(R.id.ip_char_animation_view);
    }

    public void startIdle() {
        stopAnimation();
        mode = 0;
        post(idleRunnable);
    }

    /**
     * delay is the wait before the first frame. An interval below 3000 is raised to 3000, so 1000
     * becomes 3000 while 5000 stays 5000.
     */
    public void startSixFrames(long delay, int repeat, int interval) {
        stopAnimation();
        mode = 1;
        frame = 0;
        repeatLimit = repeat;
        cycleDelay = Math.max(interval, 3000);
        postDelayed(sixFrameRunnable, delay);
    }

    public void startAltAnimation(long delay, int repeat, int interval) {
        stopAnimation();
        mode = 2;
        frame = 0;
        this.repeatLimit = repeat;
        cycleDelay = Math.max(interval, 3000);
        postDelayed(altFrameRunnable, delay);
    }

    public void startEightFrames(long delay, int repeat, int interval) {
        stopAnimation();
        mode = 3;
        frame = 0;
        repeatLimit = repeat;
        cycleDelay = Math.max(interval, 3000);
        postDelayed(eightFrameRunnable, delay);
    }

    /**
     * Posts the fast sequence immediately and applies no cycle count, so only stopAnimation or
     * another start ends it.
     */
    public void startFastAnimation() {
        stopAnimation();
        mode = 3;
        frame = 0;
        repeatLimit = 0;
        cycleDelay = 200;
        post(fastSixFrameRunnable);
    }

    /**
     * Removes every Runnable, whichever one is pending, so callers need not know which sequence is
     * running. Clearing repeatCount here gives the next counted start a fresh count.
     */
    public void stopAnimation() {
        repeatCount = 0;
        removeCallbacks(idleRunnable);
        removeCallbacks(sixFrameRunnable);
        removeCallbacks(altFrameRunnable);
        removeCallbacks(eightFrameRunnable);
        removeCallbacks(fastSixFrameRunnable);
    }

    /**
     * Until a non-null Handler is set, finished counted sequences end without sending any message.
     */
    public void setCallbackHandle(Handler handler) {
        this.callbackHandler = handler;
    }
}
