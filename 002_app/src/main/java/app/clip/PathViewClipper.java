/*
 * Clips a view by turning the shared clip path into the view's outline. While path clipping is
 * off, outline clipping is switched on and only the outline is refreshed; turning path clipping on
 * switches outline clipping off and redraws the view, so drawClipped clips the canvas instead.
 */
package app.clip;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

class PathViewClipper extends ViewClipper {
    PathViewClipper(View view) {
        installOutlineProvider(view);
    }

    private void installOutlineProvider(View view) {
        view.setOutlineProvider(
                new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        // An empty path leaves the outline untouched.
                        if (!clipPath.isEmpty()) {
                            outline.setPath(clipPath);
                        }
                    }
                });
    }

    @Override
    boolean needsPathClip() {
        return clipEnabled;
    }

    @Override
    void invalidateClip(View view) {
        view.setClipToOutline(!needsPathClip());
        if (needsPathClip()) {
            view.invalidate();
        } else {
            view.invalidateOutline();
        }
    }
}
