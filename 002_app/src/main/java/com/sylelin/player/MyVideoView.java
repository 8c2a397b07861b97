package com.sylelin.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The player's video view. An ad fills the view it is laid out in; a plain video is measured to
 * the display size it is given.
 */
public class MyVideoView extends VideoView {
    private boolean advMode = false;
    private int displayWidth = 0;
    private int displayHeight = 0;

    public MyVideoView(Context context) {
        super(context);
    }

    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdvMode(boolean advMode) {
        this.advMode = advMode;
    }

    public void setDisplaySize(int width, int height) {
        displayWidth = width;
        displayHeight = height;
        requestLayout();
    }

    public void stopVideo() {
        stopPlayback();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!advMode && displayWidth > 0 && displayHeight > 0) {
            setMeasuredDimension(displayWidth, displayHeight);
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
