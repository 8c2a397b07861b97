/*
 * A popup that ignores touches, and draws either a centred icon or one line of bold text placed
 * relative to an anchor view. Show, update and dismiss actions go through a Handler that can delay
 * each one. Show and update add the anchor's window y to the requested y and pass x unchanged. The
 * content view sizes itself from the icon or text plus the margins, capped to the screen width
 * from ConfigManager. It shortens text with dots when the text does not fit. dismissWithDelay
 * settles a pending delayed action before it dismisses.
 */
package inputmethod;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.sellator.quavador.utils.ScreenUtils;

import config.ConfigManager;

/**
 * Provides a popup menu that can be added to an existing view to provide
 * additional information.
 */
public class InputPopup extends PopupWindow {
    private Context context;
    private View anchorView;
    /**
     * Filled from the background drawable's padding in setBackground, and reset to zero when the
     * background is cleared.
     */
    private Rect padding = new Rect();
    /**
     * Scratch buffer that getLocationInWindow refills before each show or update, so the anchor's
     * current position is used.
     */
    private int[] anchorLocation = new int[2];
    private int mode;
    private ShowHandler handler;
    /**
     * The four margins are read by onMeasure and onDraw; the constructor sets all of them to zero.
     */
    private int marginLeft;
    private int marginTop;
    private int marginRight;
    private int marginBottom;

    PopupContentView contentView;

    public InputPopup(Context context, View anchorView, int mode) {
        super(context);

        this.context = context;
        this.anchorView = anchorView;
        this.mode = mode;

        this.marginLeft = 0;
        this.marginRight = 0;
        this.marginTop = 0;
        this.marginBottom = 0;

        ScreenUtils.setCustomDensity(context);

        // The popup does not ask for the input method and takes no touch events. The transparent
        // background leaves everything outside the content view's own drawing undrawn.
        setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        setTouchable(false);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        contentView = new PopupContentView(context);
        contentView.setClickable(false);
        setContentView(contentView);

        this.handler = new ShowHandler();
    }

    /**
     * Draws the popup content. An icon takes priority over text when both are set, and nothing is
     * drawn when neither is set.
     */
    private class PopupContentView extends View {
        private String text;
        private int textColor = Color.BLACK;
        private Paint paint = new Paint();
        private Drawable icon;
        private float textOffset;
        Paint.FontMetricsInt fontMetrics;

        public PopupContentView(Context context) {
            super(context);

            paint.setColor(this.textColor);
            paint.setAntiAlias(true);
            paint.setFakeBoldText(true);
            // Font metrics are read once here. They stay correct only while the paint's text size
            // is not changed afterwards.
            fontMetrics = paint.getFontMetricsInt();
        }

        /**
         * Drops one trailing character at a time until the prefix plus textOffset fits maxWidth,
         * then appends "...". At least one character is always removed and at least one is kept.
         * The dots are not counted in the width. Example: for "Hello" where only "Hel" fits, the
         * result is "Hel...". Text of length 0 or 1 is returned unchanged.
         */
        private String ellipsize(String text, float maxWidth) {
            int i = text.length();
            if (i > 1) {
                do {
                    i--;
                    if (this.paint.measureText(text, 0, i) + this.textOffset <= maxWidth) {
                        break;
                    }
                } while (1 < i);

                return text.substring(0, i) + "...";
            }

            return text;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            if (this.icon != null) {
                // The icon keeps its intrinsic size and is centred. width2 and height2 absorb the
                // odd pixel, so the right edge is x plus the icon width. Example: width 101 and
                // icon width 20 give x 40, width2 41 and a right edge of 60.
                int x = (width - this.icon.getIntrinsicWidth()) / 2;
                int width2 = (width - this.icon.getIntrinsicWidth()) - x;
                int y = (height - this.icon.getIntrinsicHeight()) / 2;
                int height2 = (height - this.icon.getIntrinsicHeight()) - y;
                this.icon.setBounds(x, y, width - width2, height - height2);
                this.icon.draw(canvas);
            } else if (this.text != null) {
                float textWidth = this.paint.measureText(this.text);
                // Centres the text between the margins. Example: width 200, text 100 and margins
                // 10/10 give (200-100-20)/2+10 = 50. A text wider than the space between the
                // margins yields an offset below marginLeft. Example: width 100 and text 120 give
                // -10, so the text is pinned to the left margin and shortened.
                float offset = (width - textWidth - marginLeft - marginRight) / 2 + marginLeft;
                
                String label = this.text;
                if (offset < marginLeft) {
                    offset = marginLeft;
                    label = ellipsize(label, width - marginLeft - marginRight);
                }

                // The baseline is placed so the line box from top to bottom is centred vertically;
                // top is negative. Example: height 40, top -20 and bottom 5 give (40-25)/2+20 =
                // 27.5.
                canvas.drawText(label,
                        offset,
                        (height - (this.fontMetrics.bottom - this.fontMetrics.top))/2.0f - this.fontMetrics.top,
                        this.paint);
            }
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int widthMode = MeasureSpec.getMode(widthSpec);
            int heightMode = MeasureSpec.getMode(heightSpec);
            int width = MeasureSpec.getSize(widthSpec);
            int height = MeasureSpec.getSize(heightSpec);
            // With an exact width, both spec sizes are used as given, even when the height mode is
            // not exact.
            if (widthMode == MeasureSpec.EXACTLY) {
                setMeasuredDimension(width, height);
            } else {
                int w = marginLeft + marginRight;
                int h = marginTop + marginBottom;
                if (this.icon != null) {
                    w += this.icon.getIntrinsicWidth();
                    h += this.icon.getIntrinsicHeight();
                } else if (this.text != null) {
                    w += (int)this.paint.measureText(this.text);
                    h += this.fontMetrics.bottom - this.fontMetrics.top;
                }

                // A spec size smaller than the content is raised to the content size unless the
                // mode is AT_MOST. A spec size larger than the content is kept, even under
                // AT_MOST, so the view can be wider than its content. Example: UNSPECIFIED with
                // size 0 and content 80 gives 80.
                if (width <= w && widthMode != MeasureSpec.AT_MOST) {
                    width = w;
                }
                if (height <= h && heightMode != MeasureSpec.AT_MOST) {
                    height = h;
                }

                // The final width never exceeds the screen width less both margins, whatever the
                // spec asked for.
                int maxWidth = ConfigManager.getInstance(context).getScreenWidth() - marginLeft - marginRight;
                if (width > maxWidth) {
                    width = maxWidth;
                }

                setMeasuredDimension(width, height);
            }
        }

    }

    /**
     * Allows the display of the popup to be delayed.
     * States: 1 shows, 2 dismisses, 3 updates the popup.
     */
    private class ShowHandler extends Handler implements Runnable {
        /**
         * True from schedule until run finishes or cancel is called.
         */
        private boolean pending = false;
        private int state;
        /**
         * The caller's coordinates are copied, so later changes to the caller's array do not move
         * the popup.
         */
        private int[] location = new int[2];
        private int width;
        private int height;

        public int getState() {
            return state;
        }

        /**
         * For state 2, loc is not read, so it may be null. For state 3, width and height are
         * passed to update, where -1 keeps the current size.
         */
        public void schedule(long delayMillis, int state, int[] loc, int width, int height) {
            // Only one set of parameters is held. A second call before the run replaces what every
            // post of this runnable will execute.
            this.state = state;
            if (2 != state) {
                this.location[0] = loc[0];
                this.location[1] = loc[1];
            }

            this.width = width;
            this.height = height;
            postDelayed(this, delayMillis);
            this.pending = true;
        }

        public boolean isPending() {
            return this.pending;
        }

        /**
         * Returns false and removes nothing when no action is pending. removeCallbacks drops every
         * queued post of this runnable.
         */
        public boolean cancel() {
            if (!this.pending) {
                return false;
            }

            this.pending = false;
            removeCallbacks(this);
            return true;
        }

        @Override
        public void run() {
            switch (this.state) {
            case 1:
                // Only the anchor's window y is added, and the stored x is passed as it is.
                // Example: location (30, -50) with the anchor at window y 400 shows the popup at
                // (30, 350).
                anchorView.getLocationInWindow(anchorLocation);
                showAtLocation(anchorView,
                        Gravity.LEFT | Gravity.TOP,
                        this.location[0],
                        this.location[1] + anchorLocation[1]);
                break;
            case 2:
                dismiss();
                break;
            case 3:
                anchorView.getLocationInWindow(anchorLocation);
                update(this.location[0],
                        this.location[1] + anchorLocation[1],
                        this.width,
                        this.height);
                break;
            }
            
            // Cleared after every state, including unknown ones, so isPending is false once the
            // action has run, even when dismissWithDelay calls run directly.
            this.pending = false;
        }
    }

    public void setBackground(Drawable background) {
        // Setting the same drawable again is a no-op, so the padding is not re-read.
        if (contentView.getBackground() == background) {
            return;
        }

        contentView.setBackgroundDrawable(background);
        if (background != null) {
            background.getPadding(padding);
        } else {
            padding.set(0, 0, 0, 0);
        }
    }

    /**
     * Dismisses the popup: immediately when delay <= 0, otherwise
     * after delay. A pending show or update is run at once first, unless the new delay is 0 or the
     * pending action was itself a dismiss.
     */
    public void dismissWithDelay(long delay) {
        if (handler.isPending()) {
            handler.cancel();
            int state = handler.getState();
            // Example: with a show pending and delay 200, the popup is shown now and a dismiss is
            // scheduled 200 ms later. With delay 0, the pending show is dropped and the popup is
            // dismissed at once. A negative delay still runs the pending show before the immediate
            // dismiss.
            if (0 != delay && 2 != state) {
                handler.run();
            }
        }

        if (delay <= 0) {
            dismiss();
        } else {
            // A dismiss reads no location, so null is accepted, and the -1 sizes are never used.
            this.handler.schedule(delay, 2, null, -1, -1);
        }
    }
}
