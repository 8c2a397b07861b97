/*
 * A RelativeLayout used as a focusable home item that, when it gains focus, moves itself above its
 * siblings, requests a fresh layout and redraw from the root, and plays a focus-in animation; on
 * losing focus it plays a focus-out animation. Each animation is loaded from a resource on first
 * use and cached, with the normalMain flag choosing which resource pair is used.
 */
package com.sellator.quavador.launcher.folders;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.sellator.quavador.R;

public class HomeItemContainer extends RelativeLayout {

    private Rect clipRect;
    private Rect drawingRect;
    private boolean enableBorder = false;
    private Animation focusInAnimation;
    private Animation focusOutAnimation;
    private String location;
    /**
     * Read only when an animation is first loaded, so changing it after the first focus change
     * leaves the cached animations unchanged.
     */
    private boolean normalMain = false;
    private int scale = 11;

    public HomeItemContainer(Context context) {
        super(context);
        init();
    }

    public HomeItemContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HomeItemContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Loads on the first call and then reuses the same Animation instance; fill-after keeps the
     * view in its end state instead of snapping back when the animation finishes.
     */
    private void playFocusOutAnimation() {
        if (focusOutAnimation == null) {
            if (normalMain) {
                focusOutAnimation = AnimationUtils.loadAnimation(getContext(),
                        R.anim.focus_out_1);
            } else {
                focusOutAnimation = AnimationUtils.loadAnimation(getContext(),
                        R.anim.focus_out_5);
            }
            focusOutAnimation.setFillAfter(true);
        }
        startAnimation(focusOutAnimation);
    }

    private void playFocusInAnimation() {
        if (focusInAnimation == null) {
            if (normalMain) {
                focusInAnimation = AnimationUtils.loadAnimation(getContext(),
                        R.anim.focus_in_1);
            } else {
                focusInAnimation = AnimationUtils.loadAnimation(getContext(),
                        R.anim.focus_in_5);
            }
            focusInAnimation.setFillAfter(true);
        }
        startAnimation(focusInAnimation);
    }

    protected void init() {
        // Needed so this ViewGroup's onDraw is called at all.
        setWillNotDraw(false);
        drawingRect = new Rect();
        clipRect = new Rect();
        // Lets the framework ask getChildDrawingOrder for the order in which children are drawn.
        setChildrenDrawingOrderEnabled(true);
    }

    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    public String getLocation() {
        return location;
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    protected void onDraw(Canvas canvas) {
        if (hasFocus()) {
            System.out.println("HomeItemContainer focus : true ");
            // Fills drawingRect with this view's visible bounds, offset by its scroll position, on
            // each draw while focused.
            super.getDrawingRect(drawingRect);
        }
        super.onDraw(canvas);
    }

    protected void onFocusChanged(boolean gainFocus, int direction,
                                  Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus) {
            // Moving the view to the end of its parent's child list draws it over its neighbours;
            // the root re-layout and invalidation make that new order show. The invalidated rect
            // has this view's size but sits at the root's origin, e.g. a 200x100 item marks
            // (0,0)-(200,100) of the root.
            bringToFront();
            getRootView().requestLayout();
            Rect localRect = new Rect(0, 0, getWidth(), getHeight());
            getRootView().invalidate(localRect);
            playFocusInAnimation();
        } else {
            playFocusOutAnimation();
        }
    }

    public void setEnableBorder(boolean enableBorder) {
        this.enableBorder = enableBorder;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Call before the first focus change for it to affect which animations are loaded.
     */
    public void setNormalMain(boolean value) {
        normalMain = value;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
