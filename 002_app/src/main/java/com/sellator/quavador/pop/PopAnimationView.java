/*
 * A LinearLayout that shows a cycling image animation, two hint lines and a result text, all
 * driven by Runnables posted to the view's own message queue. frameAnimationTask moves through
 * five images every 300 ms and reposts itself, while resetTask goes back to frame 0 and cancels
 * every pending animation, idle and reset post. idleFrameTask shows one still image, and
 * hintUpdateTask fills the hint lines from the prompt source. The tasks share frameIndex and the
 * child views.
 */
package com.sellator.quavador.pop;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import prompt.manager.PromptManager;

import java.util.ArrayList;

public class PopAnimationView extends LinearLayout {

    private String logTag = "PopAnimationView";
    private Context context;

    private ImageView animationImage;

    /**
     * Animation step counter: frameAnimationTask increments it and picks the image from frameIndex
     * % 5, so index 7 selects case 2; resetTask sets it back to 0.
     */
    private int frameIndex;

    private TextView resultText;
    private TextView firstHintText;
    private TextView secondHintText;

    private PromptManager hintProvider;//提示语来源
    private int savedState = -1;


    private Runnable redrawTask = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    private Runnable hintUpdateTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Both hint lines change only when at least two messages come back, so fewer
                // leaves the old texts in place. Any exception is printed and swallowed, and the
                // view is still invalidated.
                ArrayList<String> hints = hintProvider.pickRandomMessages(2); // 获取两条提示语
                if (hints != null && hints.size() >= 2) {
                    firstHintText.setText(hints.get(0));
                    secondHintText.setText(hints.get(1));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            invalidate();
        }
    };

    private Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            frameIndex = 0;
            if (resultText != null) {
                resultText.setText(2131689598);
            }
            animationImage.setImageResource(2131230808);
            invalidate();
            // Removing these pending posts ends the self-reposting 300 ms loop, leaving the view
            // on its still frame until frameAnimationTask is posted again.
            removeCallbacks(idleFrameTask);
            removeCallbacks(frameAnimationTask);
            removeCallbacks(resetTask);
        }
    };

    private Runnable idleFrameTask = new Runnable() {
        @Override
        public void run() {
            animationImage.setImageResource(2131230808);
            invalidate();
            removeCallbacks(idleFrameTask);
        }
    };

    private Runnable frameAnimationTask = new Runnable() {
        @Override
        public void run() {
            frameIndex++;
            switch (frameIndex % 5) {
                case 0:
                    animationImage.setImageResource(2131230806);
                    break;
                case 1:
                    animationImage.setImageResource(2131230807);
                    break;
                case 2:
                    animationImage.setImageResource(2131230808);
                    break;
                case 3:
                    animationImage.setImageResource(2131230809);
                    break;
                case 4:
                    animationImage.setImageResource(2131230810);
                    break;
            }
            invalidate();
            // Removing before reposting keeps at most one pending copy, so posting the task twice
            // does not double the frame rate.
            removeCallbacks(frameAnimationTask);
            postDelayed(frameAnimationTask, 300L);
        }
    };

    public PopAnimationView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        context = ctx;
    }


    public void setAsrResult(String txt) {
        if (resultText != null) {
            resultText.setText(txt);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
