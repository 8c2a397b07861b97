package app.clip;

import android.view.View;

/**
 * Used below API 22, where there is no outline, so every visible change needs a redraw through the
 * path clip.
 */
class DefaultViewClipper extends ViewClipper {
    @Override
    boolean needsPathClip() {
        return true; // No outline provider, so we rely entirely on path clip
    }

    @Override
    void invalidateClip(View view) {
        // There is nothing to clip until a shape and non-empty bounds both exist.
        if (shape == null || bounds.isEmpty()) {
            return;
        }
        if (needsPathClip()) {
            view.invalidate();
        }
    }
}
