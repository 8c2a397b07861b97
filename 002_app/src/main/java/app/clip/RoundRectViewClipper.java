/*
 * Clips a view through a rounded rectangle outline when the shape can be expressed as one, and
 * otherwise through canvas path clipping. Each invalidateClip call recomputes the radius and
 * outline rectangle from the shared shape and bounds, decides whether an outline can stand in for
 * the shape, then switches the view between outline clipping and a redraw. The outline provider
 * installed by the constructor reads that radius and rectangle, so they are set before
 * invalidateOutline runs.
 */
package app.clip;

import android.graphics.Outline;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewOutlineProvider;

class RoundRectViewClipper extends ViewClipper {
    /**
     * True when the last invalidateClip found an outline equivalent to the shape; false makes
     * needsPathClip ask for path clipping.
     */
    private boolean outlineSet = false;
    private float cornerRadius = 0;
    private final RectF outlineBounds = new RectF();

    RoundRectViewClipper(View view) {
        installOutlineProvider(view);
    }

    private float computeRadius() {
        RoundedRectShape currentShape = shape;
        if (currentShape != null) {
            RectF currentBounds = bounds;
            if (currentBounds != null) {
                return currentShape.cornerSize.compute(currentBounds);
            }
        }
        return 0f;
    }

    private void installOutlineProvider(View view) {
        ViewOutlineProvider provider =
                new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        // The outline is built from outlineBounds, not bounds, and the int casts
                        // drop fractions, so a right edge of 99.7 becomes 99.
                        if (shape == null || bounds.isEmpty()) return;
                        outline.setRoundRect(
                                (int) outlineBounds.left,
                                (int) outlineBounds.top,
                                (int) outlineBounds.right,
                                (int) outlineBounds.bottom,
                                cornerRadius);
                    }
                };
        view.setOutlineProvider(provider);
    }

    private boolean isUniformRoundRect() {
        if (bounds.isEmpty() || shape == null) return false;
        return shape.isRoundRect(bounds);
    }

    // Grows the bounds past one side so that a shape rounded on only two corners fits a round rect outline.
    private boolean tryApplyPartialRoundRect() {
        if (bounds.isEmpty() || shape == null) return false;
        // Runs only while an update is pending, and only for shapes that are not already a uniform
        // round rect and whose four corner treatments are all round.
        if (!pendingUpdate || shape.isRoundRect(bounds) || !allCornersRound(shape)) return false;

        float topLf = shape.getTopLeftCorner().compute(bounds);
        float topRt = shape.getTopRightCorner().compute(bounds);
        float botRt = shape.getBottomRightCorner().compute(bounds);
        float botLf = shape.getBottomLeftCorner().compute(bounds);

        // Example: bounds (0,0,100,50) with top-left and bottom-left at 0 and the other two
        // corners at 12 become (-12,0,100,50) with radius 12.
        if (topLf == 0f && botLf == 0f && topRt == botRt) {
            outlineBounds.set(bounds.left - topRt, bounds.top, bounds.right, bounds.bottom);
            cornerRadius = topRt;
        } else if (topLf == 0f && topRt == 0f && botRt == botLf) {
            outlineBounds.set(bounds.left, bounds.top - botRt, bounds.right, bounds.bottom);
            cornerRadius = botRt;
        } else if (topRt == 0f && botRt == 0f && topLf == botLf) {
            outlineBounds.set(bounds.left, bounds.top, bounds.right + topLf, bounds.bottom);
            cornerRadius = topLf;
        } else if (botRt == 0f && botLf == 0f && topLf == topRt) {
            outlineBounds.set(bounds.left, bounds.top, bounds.right, bounds.bottom + topLf);
            cornerRadius = topLf;
        } else {
            return false;
        }
        return true;
    }

    private static boolean allCornersRound(RoundedRectShape s) {
        return s.getTopLeftEdge() instanceof RoundCornerTreatment
                && s.getTopRightEdge() instanceof RoundCornerTreatment
                && s.getBottomRightEdge() instanceof RoundCornerTreatment
                && s.getBottomLeftEdge() instanceof RoundCornerTreatment;
    }

    @Override
    boolean needsPathClip() {
        // Need path clip if the shape can't be drawn as a round rect outline or if path clipping
        // is enabled
        return !outlineSet || clipEnabled;
    }

    @Override
    void invalidateClip(View view) {
        // Resetting the radius and outline rectangle first keeps an earlier partial expansion from
        // lingering when the shape no longer needs one.
        cornerRadius = computeRadius();
        if (bounds != null) outlineBounds.set(bounds);
        outlineSet = isUniformRoundRect() || tryApplyPartialRoundRect();
        view.setClipToOutline(!needsPathClip());
        if (needsPathClip()) {
            view.invalidate();
        } else {
            view.invalidateOutline();
        }
    }
}
