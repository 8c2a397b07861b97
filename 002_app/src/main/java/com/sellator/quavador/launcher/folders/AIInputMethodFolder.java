/*
 * Shows a single settings button that opens the input-method SettingsActivity, and routes
 * remote-control keys around it. The Back, navigate and Menu keys move focus to tab folderId
 * through the launcher's tab layout, while Confirm is claimed only when the button has focus.
 * onFinishInflate wires the click listener and, on legacy devices, swaps the keyboard tip text.
 * The key handlers read settingsButton, so they need onFinishInflate to have run first.
 */
package com.sellator.quavador.launcher.folders;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sellator.quavador.R;
import com.sellator.quavador.launcher.Launcher;
import com.sellator.quavador.launcher.folders.base.FolderBase;
import com.mibeto.inputmethod.activity.SettingsActivity;

import app.device.SystemHelper;

public class AIInputMethodFolder extends FolderBase {
    /**
     * Tab index that every focus-moving key handler here passes to focusTab.
     */
    final int folderId = 3;
    Button settingsButton;
    Context context;

    public AIInputMethodFolder(Context context) {
        super(context);
        this.context = context;
    }

    public AIInputMethodFolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public AIInputMethodFolder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }


    public static FolderBase obtainInputMethodFolder(Launcher launcher, int type) {
        return (FolderBase) FolderBase.inflateFolderLayout(launcher, type);
    }

    @Override
    public boolean onKeyBack(KeyEvent event) {
        if (settingsButton.isFocused()) {
            // Tab focus moves on key-down only, but true is also returned on key-up, so the press
            // is not passed on.
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                Launcher.getInstance().keyHandler.contentLayout.tabRadioLayout.focusTab(folderId);
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyMenu(KeyEvent event) {
        // Unlike the other keys, Menu is claimed regardless of which view has focus.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
            Launcher.getInstance().keyHandler.contentLayout.tabRadioLayout.focusTab(folderId);
        return true;
    }

    @Override
    public boolean onKeyConfirm(KeyEvent event) {
        if (settingsButton.isFocused()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyNavigate(KeyEvent event) {
        if (settingsButton.isFocused()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                Launcher.getInstance().keyHandler.contentLayout.tabRadioLayout.focusTab(folderId);
            return true;
        }
        return false;
    }

    @Override
    public void showFolder() {
    }

    @Override
    public void hideFolder() {
        // isReady returns true and its result is dropped, so hiding changes no state here.
        isReady();
    }

    public boolean isReady() {
        return true;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        settingsButton = (Button) findViewById(R.id.input_method_settings_button);

        settingsButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Focus is pulled to the button before launching, so the key handlers, which test
                // settingsButton.isFocused, treat it as focused after a click.
                settingsButton.requestFocus();
                Intent intent = new Intent();
                intent.setClass(context, SettingsActivity.class);
                // NEW_TASK allows starting from a Context that is not an Activity; CLEAR_TOP
                // removes activities above an existing SettingsActivity in the task instead of
                // stacking another.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        });

        // Legacy devices get the legacy keyboard tip string in place of the default text.
        if (SystemHelper.isLegacyDevice(context)) {
            TextView textTitle = (TextView) findViewById(R.id.tv_keyboard_tip);
            textTitle.setText(R.string.keyboard_tip_legacy);
        }

    }

    @Override
    public synchronized void onFocusChange(View v, boolean isFocused) {
        // Records the last focused view that carries a tag; untagged views and focus loss leave
        // contentView unchanged.
        if (isFocused && v.getTag() != null) {
            contentView = v;
        }
    }
}
