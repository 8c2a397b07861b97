/*
 * A launcher folder view whose key-down handler makes the launcher's folder pager select folder 3
 * and consumes the event, while key-up, long-press and multiple-key events are left unconsumed.
 * Focus changes feed the inherited focusedView field, and instances can be obtained through
 * FolderBase.create.
 */
package com.sellator.quavador.launcher.folders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import com.sellator.quavador.launcher.Launcher;
import com.sellator.quavador.launcher.folders.base.FolderBase;

public class AIMicGeniusFolder extends FolderBase {
    final int columns = 3;
    Context context;

    public AIMicGeniusFolder(Context context) {
        super(context);
        this.context = context;
    }

    public AIMicGeniusFolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public AIMicGeniusFolder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Delegates to FolderBase.create with the given launcher and index, so the result is only
     * guaranteed to be a FolderBase.
     */
    public static FolderBase obtainFolder(Launcher launcher, int i) {
        return (FolderBase) FolderBase.create(launcher, i);
    }

    @Override
    public boolean onKeyUp(KeyEvent keyEvent) {
        // Returning false leaves the event for other handlers.
        return false;
    }

    @Override
    public boolean onKeyDown(KeyEvent keyEvent) {
        // on key press, switch the launcher to folder 3
        if (keyEvent.getAction() == 0) {
            // Action 0 is KeyEvent.ACTION_DOWN; Launcher.getInstance() must already be non-null
            // here.
            Launcher.getInstance().homeView.folderPanel.folderPager.selectFolder(3);
        }
        // Returns true even when the action is not a press, so every key-down is consumed.
        return true;
    }

    @Override
    public boolean onKeyLongPress(KeyEvent keyEvent) {
        return false;
    }

    @Override
    public boolean onKeyMultiple(KeyEvent keyEvent) {
        return false;
    }

    @Override
    public void onOpen() {

    }

    @Override
    public void onClose() {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public synchronized void onFocusChange(View view, boolean z) {
        // remember the last focused view that carries a tag
        if(z && view.getTag() != null){
            // Losing focus never clears this, so the field keeps the last tagged view.
            this.focusedView = view;
        }
    }
}
