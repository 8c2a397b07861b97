/*
 * Decides, for each remote-control key, whether this panel of eight HomeItemContainer tiles claims
 * it, and then either moves focus to tab 2 or scrolls back to the top. The tiles are looked up
 * once in onFinishInflate. Every key handler reads their focus state, so those handlers rely on
 * inflation having finished. A shared orientation value, starting at 2 and reread from
 * ConfigManager on each hideFolder, changes which tiles claim each key. Focus changes record the
 * last tagged view in contentView.
 */
package com.sellator.quavador.launcher.folders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;

import com.sellator.quavador.R;
import com.sellator.quavador.launcher.Launcher;
import com.sellator.quavador.launcher.folders.base.FolderBase;
import com.sellator.quavador.log.MyLog;

import config.ConfigManager;

public class AIDemoFolderEn extends FolderBase implements View.OnClickListener {
    private HomeItemContainer itemOne;
    private HomeItemContainer itemTwo;
    private HomeItemContainer itemThree;
    private HomeItemContainer itemFour;
    private HomeItemContainer itemFive;

    private HomeItemContainer itemSix;

    private HomeItemContainer itemSeven;

    private HomeItemContainer itemEight;
    private String logTag = "AIDemoFolderEn";
    private Context context;
    final int folderId = 2;
    /**
     * Selects the tile set that claims keys below; it starts at 2 and is replaced by
     * ConfigManager's value in each hideFolder, so until the first hideFolder the handlers behave
     * as for 2.
     */
    int orientation = 2;

    public AIDemoFolderEn(Context context) {
        super(context);
        this.context = context;
    }

    public AIDemoFolderEn(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public AIDemoFolderEn(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }


    public static FolderBase obtainDemoFolder(Launcher launcher, int type) {
        return (FolderBase) FolderBase.inflateFolderLayout(launcher, type);
    }

    @Override
    public boolean onKeyBack(KeyEvent event) {
        // Claims Back when itemEight has focus in any orientation, or when itemSix has focus with
        // orientation 2; for example, itemSix focused with orientation 1 returns false.
        return (((orientation == 2) && itemSix.isFocused()) || itemEight.isFocused());
    }

    @Override
    public boolean onKeyMenu(KeyEvent event) {
        // Tiles one, three, five and six send focus to tab 2 in any orientation, while tiles two,
        // four, seven and eight do so only when orientation is 1.
        if (itemOne.isFocused() || itemThree.isFocused() || itemFive.isFocused()
                || itemSix.isFocused()) {
            // Focus moves only on key-down, yet true is returned for key-up as well, so the whole
            // press is consumed.
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                Launcher.getInstance().keyHandler.contentLayout.tabRadioLayout.focusTab(2);
            return true;
        } else if ((orientation == 1)
                && (itemTwo.isFocused() || itemFour.isFocused()
                || itemSeven.isFocused() || itemEight.isFocused())) {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                Launcher.getInstance().keyHandler.contentLayout.tabRadioLayout.focusTab(2);
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyConfirm(KeyEvent event) {
        // Inverse of onKeyMenu: tiles two, four, seven and eight claim Confirm in any orientation,
        // and tiles one, three, five and six claim it only at orientation 1.
        if (itemTwo.isFocused() || itemFour.isFocused()
                || itemSeven.isFocused() || itemEight.isFocused()) {
            return true;
        }
        return ((orientation == 1) && (itemOne.isFocused() || itemThree.isFocused() || itemFive.isFocused() || itemSix.isFocused()));
    }

    @Override
    public boolean onKeyNavigate(KeyEvent event) {
        // Scrolls the root ScrollView to the top when itemOne has focus, or itemTwo at orientation
        // 2; there is no action check, so both key-down and key-up scroll.
        if (((orientation == 2) && itemTwo.isFocused())
                || itemOne.isFocused()) {
            ((ScrollView) findViewById(R.id.rootview)).smoothScrollTo(0, 0);
            return true;
        }
        return false;
    }

    @Override
    public void showFolder() {
    }

    @Override
    public void hideFolder() {
        // The orientation read by every key handler is refreshed here, not in showFolder.
        orientation = ConfigManager.getInstance(context).getOrientation();
        MyLog.d(logTag, "got orientation," + orientation);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Every lookup must yield a view before any key arrives, because the handlers call
        // isFocused on these fields with no null check.
        itemOne = (HomeItemContainer) findViewById(R.id.panel_itemone);
        itemTwo = (HomeItemContainer) findViewById(R.id.panel_itemtwo);
        itemThree = (HomeItemContainer) findViewById(R.id.panel_itemthree);
        itemFour = (HomeItemContainer) findViewById(R.id.panel_itemfour);
        itemFive = (HomeItemContainer) findViewById(R.id.panel_itemfive);
        itemSix = (HomeItemContainer) findViewById(R.id.panel_itemsix);
        itemSeven = (HomeItemContainer) findViewById(R.id.panel_itemseven);
        itemEight = (HomeItemContainer) findViewById(R.id.panel_itemeight);
    }

    @Override
    public synchronized void onFocusChange(View v, boolean isFocused) {
        // Only tagged views become contentView, and losing focus never clears it, so it holds the
        // last tagged view that gained focus.
        if (isFocused && v.getTag() != null) {
            contentView = v;
        }
    }
}
