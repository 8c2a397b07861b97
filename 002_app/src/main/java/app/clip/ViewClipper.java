/*
 * Holds the shape, bounds and clip path shared by the clippers and picks a clipper by platform
 * level: an outline from any path from API 33, a round rect outline from API 22, otherwise canvas
 * path clipping only. The setters rebuild the path and call invalidateClip, and drawClipped clips
 * the canvas to the path whenever the subclass reports that it needs a path clip.
 */
package app.clip;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;

import widget.ClipHost.ClipAction;

public abstract class ViewClipper {
    boolean clipEnabled = false;
    boolean pendingUpdate = false;
    RoundedRectShape shape;
    RectF bounds = new RectF();
    final Path clipPath = new Path();

    public static ViewClipper create(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new PathViewClipper(view);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return new RoundRectViewClipper(view);
        } else {
            return new DefaultViewClipper();
        }
    }

    private boolean hasValidBounds() {
        // Zero width or height counts as valid; only inverted rectangles are rejected.
        return bounds.left <= bounds.right && bounds.top <= bounds.bottom;
    }

    private void updateClipPath() {
        // When the bounds are inverted or no shape is set, the path keeps its previous contents.
        if (hasValidBounds() && shape != null) {
            OutlineBuilder.getInstance().computePath(shape, 1f, bounds, clipPath);
        }
    }

    abstract boolean needsPathClip();

    public boolean getClipEnabled() {
        return clipEnabled;
    }

    public void drawClipped(Canvas canvas, ClipAction action) {
        if (needsPathClip() && !clipPath.isEmpty()) {
            canvas.save();
            canvas.clipPath(clipPath);
            action.draw(canvas);
            canvas.restore();
        } else {
            action.draw(canvas);
        }
    }

    public void setBounds(View view, RectF bounds) {
        // The caller's RectF is kept, not copied, so later changes to it skip the path rebuild.
        this.bounds = bounds;
        updateClipPath();
        invalidateClip(view);
    }

    public void setShape(View view, RoundedRectShape shape) {
        this.shape = shape;
        updateClipPath();
        invalidateClip(view);
    }

    public void setClipEnabled(View view, boolean enabled) {
        if (enabled != clipEnabled) {
            clipEnabled = enabled;
            invalidateClip(view);
        }
    }

    public void setPendingUpdate(View view, boolean pending) {
        pendingUpdate = pending;
        invalidateClip(view);
    }

    abstract void invalidateClip(View view);
}
