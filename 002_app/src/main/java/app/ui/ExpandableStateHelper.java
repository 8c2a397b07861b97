/*
 * Holds an expanded flag and an expanded-component id for a view, and saves or restores them
 * through a Bundle under fixed keys. Restoring an expanded state calls p on the view's
 * CoordinatorLayout parent, if it has one.
 */
package app.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public final class ExpandableStateHelper {
    private final View view;
    private int expandedComponentId;
    private boolean expanded;

    public ExpandableStateHelper(Expandable view) {
        super();
        // The Expandable argument is cast to View, so it must also be a View or the constructor
        // throws ClassCastException.
        this.view = (View) view;
        this.expandedComponentId = 0;
    }

    private void notifyParentLayout() {
        ViewParent parentView = this.view.getParent();
        if (parentView instanceof CoordinatorLayout)
            ((CoordinatorLayout)parentView).p(this.view);
    }

    public int getExpandedComponentId() {
        return this.expandedComponentId;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public void restoreState(Bundle state) {
        // Missing keys restore as not expanded with id 0.
        this.expanded = state.getBoolean("expanded", false);
        this.expandedComponentId = state.getInt("expandedComponentIdHint", 0);
        if (this.expanded)
            this.notifyParentLayout();
    }

    public Bundle saveState() {
        Bundle state = new Bundle();
        state.putBoolean("expanded", this.expanded);
        state.putInt("expandedComponentIdHint", this.expandedComponentId);
        return state;
    }

    public void setExpandedComponentId(int expandedComponentId) {
        this.expandedComponentId = expandedComponentId;
    }
}
