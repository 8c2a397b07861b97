/*
 * Abstract RelativeLayout base for launcher folder views. Subclasses supply showing, hiding and
 * the confirm, back, menu and navigation key handlers, while the base holds the bound LauncherItem
 * and registers itself as that item's listener. The static inflateFolderLayout turns a folder type
 * code into a layout, so a caller can inflate the view for a type and then bind its item with
 * setFolderInfo.
 */
package com.sellator.quavador.launcher.folders.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.sellator.quavador.R;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.launcher.Launcher;

import launcherui.LauncherItem;

public abstract class FolderBase extends RelativeLayout implements LauncherItem.Listener, View.OnClickListener, View.OnFocusChangeListener {
    /**
     * Nothing in this class sets or reads this view; subclasses or callers assign it.
     */
    public View contentView;
    /**
     * Set by setFolderInfo and returned by getInfo; null until the first bind.
     */
    protected LauncherItem folderInfo;

    public abstract void hideFolder();

    public abstract boolean onKeyConfirm(KeyEvent keyEvent);

    public abstract boolean onKeyBack(KeyEvent keyEvent);
    public abstract boolean onKeyMenu(KeyEvent keyEvent);
    public abstract boolean onKeyNavigate(KeyEvent keyEvent);

    public abstract void showFolder();

    public FolderBase(Context context) {
        super(context);
    }

    public FolderBase(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public FolderBase(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    public LauncherItem getInfo() {
        return this.folderInfo;
    }

    /**
     * Maps type codes 6 to 13 to one layout each, and only code 6 has two variants: for example,
     * type 6 with BaseUtils.isZh true gives online_folder_zh, otherwise online_folder_en. Any
     * other code returns null, so callers must check the result. Views are inflated with no
     * parent, so no parent layout params are applied until the caller adds them.
     */
    public static View inflateFolderLayout(Launcher launcher, int type) {
        boolean isZh = BaseUtils.isZh(launcher);
        switch (type) {
            case 6:
                if (isZh) {
                    return LayoutInflater.from(launcher).inflate(R.layout.online_folder_zh, null);
                }
                return LayoutInflater.from(launcher).inflate(R.layout.online_folder_en, null);
            case 7:
                return LayoutInflater.from(launcher).inflate(R.layout.setting_folder, null);
            case 8:
                return LayoutInflater.from(launcher).inflate(R.layout.custom_folder, null);
            case 9:
                return LayoutInflater.from(launcher).inflate(R.layout.system_folder, null);
            case 10:
                return LayoutInflater.from(launcher).inflate(R.layout.media_folder, null);
            case 11:
                return LayoutInflater.from(launcher).inflate(R.layout.car_folder, null);
            case 12:
                return LayoutInflater.from(launcher).inflate(R.layout.screen_folder, null);
            case 13:
                return LayoutInflater.from(launcher).inflate(R.layout.multi_screen_folder, null);
            default:
                return null;
        }
    }

    /**
     * Registers this view as the item's listener before storing it; a null item throws at
     * setListener and leaves the old item in place.
     */
    public void setFolderInfo(LauncherItem folderInfo) {
        folderInfo.setListener(this);
        this.folderInfo = folderInfo;
    }

    /**
     * Empty default, so clicks do nothing unless a subclass overrides this.
     */
    @Override
    public void onClick(View view) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
