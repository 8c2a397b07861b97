/*
 * Holds the page tied to tab 2: a set of HomeItemContainer items looked up once after inflation.
 * For each key, the handlers check which item has focus and decide whether to consume the key,
 * send focus back to tab 2, or scroll the left column to the top. The items fall into two groups
 * handled in opposite ways. The group with itemContainer2 returns to the tab on menu in any
 * orientation and swallows confirm only in portrait. The group with itemContainer24 swallows
 * confirm in any orientation and returns to the tab on menu only in portrait. orientation is read
 * from ConfigManager only when the folder is hidden, so until then the handlers behave as in
 * landscape.
 */
package com.sellator.quavador.launcher.folders;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;

import com.sellator.quavador.R;
import com.sellator.quavador.launcher.Launcher;
import com.sellator.quavador.launcher.folders.base.FolderBase;
import com.sellator.quavador.log.MyLog;

import config.ConfigManager;

public class AIDemoFolder extends FolderBase implements View.OnClickListener {
    /**
     * Tab index passed to focusTab. Tab 2's right-focus target is R.id.launchermap, which is
     * itemContainer2.
     */
    final int folderIndex = 2;
    /**
     * Every constructor starts this as landscape, and only hideFolder refreshes it, so it holds
     * the value read at the last hide.
     */
    int orientation;
    /**
     * The numbers in these field names do not follow layout order. onFinishInflate pairs each
     * field with its view id; for example, itemContainer2 is launchermap and itemContainer24 is
     * launcherbaike.
     */
    private HomeItemContainer itemContainer3;
    private HomeItemContainer itemContainer21;
    private HomeItemContainer itemContainer5;
    private HomeItemContainer itemContainer1;
    private HomeItemContainer itemContainer24;
    private HomeItemContainer itemContainer4;
    private HomeItemContainer itemContainer6;
    private HomeItemContainer itemContainer8;
    private HomeItemContainer itemContainer10;
    private HomeItemContainer itemContainer12;
    private HomeItemContainer itemContainer14;
    private HomeItemContainer itemContainer16;
    private HomeItemContainer itemContainer19;
    private HomeItemContainer itemContainer18;
    private HomeItemContainer itemContainer9;
    private HomeItemContainer itemContainer13;
    private HomeItemContainer itemContainer2;
    private HomeItemContainer itemContainer7;
    private HomeItemContainer itemContainer11;
    private HomeItemContainer itemContainer15;
    private HomeItemContainer itemContainer20;
    private HomeItemContainer itemContainer22;
    private HomeItemContainer itemContainer23;
    private HomeItemContainer itemContainer17;
    private Context context;
    private String logTag = "AIDemoFolder";
    public AIDemoFolder(Context context) {
        super(context);
        orientation = Configuration.ORIENTATION_LANDSCAPE;
        this.context = context;
    }

    public AIDemoFolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        orientation = Configuration.ORIENTATION_LANDSCAPE;
        this.context = context;
    }

    public AIDemoFolder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        orientation = Configuration.ORIENTATION_LANDSCAPE;
        this.context = context;
    }

    public static FolderBase createFolder(Launcher launcher, int type) {
        return (FolderBase) FolderBase.inflateFolderLayout(launcher, type);
    }

    private void initItems() {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Every id must resolve to a HomeItemContainer in this layout, because the key handlers
        // call isFocused on every field without a null check.
        itemContainer2 = (HomeItemContainer) findViewById(R.id.launchermap);
        itemContainer1 = (HomeItemContainer) findViewById(R.id.launcherclock);
        itemContainer3 = (HomeItemContainer) findViewById(R.id.launcherphone);

        itemContainer21 = (HomeItemContainer) findViewById(R.id.launcherPhoneComm);

        itemContainer4 = (HomeItemContainer) findViewById(R.id.launcheralarm);
        itemContainer5 = (HomeItemContainer) findViewById(R.id.launcherweather);
        itemContainer6 = (HomeItemContainer) findViewById(R.id.launchersmarthome);
        itemContainer7 = (HomeItemContainer) findViewById(R.id.launcherfund);
        itemContainer8 = (HomeItemContainer) findViewById(R.id.launcherzs);
        itemContainer9 = (HomeItemContainer) findViewById(R.id.launchernews);
        itemContainer10 = (HomeItemContainer) findViewById(R.id.launcheraircombine);
        itemContainer11 = (HomeItemContainer) findViewById(R.id.launchermovie);
        itemContainer12 = (HomeItemContainer) findViewById(R.id.launcherpigbang);
        itemContainer13 = (HomeItemContainer) findViewById(R.id.launchertrainorder);
        itemContainer14 = (HomeItemContainer) findViewById(R.id.launcherwords);
        itemContainer15 = (HomeItemContainer) findViewById(R.id.launcherresturant);
        itemContainer16 = (HomeItemContainer) findViewById(R.id.launcheroilinfo);
        itemContainer17 = (HomeItemContainer) findViewById(R.id.launchertouch);
        itemContainer18 = (HomeItemContainer) findViewById(R.id.launcherplane);
        itemContainer19 = (HomeItemContainer) findViewById(R.id.launchermp3search);
        itemContainer20 = (HomeItemContainer) findViewById(R.id.launchertalk);
        itemContainer22 = (HomeItemContainer) findViewById(R.id.launcherclc);
        itemContainer23 = (HomeItemContainer) findViewById(R.id.launchertts);
        itemContainer24 = (HomeItemContainer) findViewById(R.id.launcherbaike);

        initItems();

    }

    /**
     * Keeps the last focused view that carries a tag as contentView, which TabRadioLayout clears
     * when tab 2's focus changes. Losing focus leaves the value as it is.
     */
    @Override
    public synchronized void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus && v.getTag() != null) {
            this.contentView = v;
        }
    }

    /**
     * Swallows back, with no other action, when itemContainer24 has focus in any orientation or
     * itemContainer5 has focus in landscape. && binds tighter than ||, so the orientation test
     * applies only to itemContainer5.
     */
    @Override
    public boolean onKeyBack(KeyEvent e) {
        if ((orientation == Configuration.ORIENTATION_LANDSCAPE && itemContainer5.isFocused()) ||
                itemContainer24.isFocused()) {
            return true;
        }
        return false;
    }

    /**
     * Example: in portrait with itemContainer4 focused, the second test matches, so a down event
     * calls focusTab(2) and the up event is consumed too. In landscape the same key returns false
     * and is left to the caller. The first group returns to the tab in both orientations.
     */
    @Override
    public boolean onKeyMenu(KeyEvent e) {
        if (itemContainer2.isFocused() || itemContainer1.isFocused() || itemContainer3.isFocused()
                || itemContainer5.isFocused() || itemContainer7.isFocused() || itemContainer9.isFocused()
                || itemContainer11.isFocused() || itemContainer13.isFocused() || itemContainer15.isFocused()
                || itemContainer18.isFocused() || itemContainer20.isFocused() || itemContainer19.isFocused()
        ) {
            if (e.getAction() == KeyEvent.ACTION_DOWN) {
                Launcher launcher = Launcher.getInstance();
                launcher.keyHandler.contentLayout.tabRadioLayout.focusTab(folderIndex);
            }
            return true;
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT && (itemContainer21.isFocused()
                || itemContainer4.isFocused() || itemContainer6.isFocused() || itemContainer8.isFocused()
                || itemContainer10.isFocused() || itemContainer12.isFocused() || itemContainer14.isFocused()
                || itemContainer16.isFocused() || itemContainer17.isFocused() || itemContainer23.isFocused()
                || itemContainer22.isFocused() || itemContainer24.isFocused())
        ) {
            if (e.getAction() == KeyEvent.ACTION_DOWN) {
                Launcher launcher = Launcher.getInstance();
                launcher.keyHandler.contentLayout.tabRadioLayout.focusTab(folderIndex);
            }
            return true;
        }
        return false;
    }

    /**
     * Consumes confirm without any action here: always for the second group, and for the first
     * group only in portrait. In landscape, a focused first-group item returns false.
     */
    @Override
    public boolean onKeyConfirm(KeyEvent e) {
        if (itemContainer21.isFocused() || itemContainer4.isFocused() || itemContainer6.isFocused()
                || itemContainer8.isFocused() || itemContainer10.isFocused() || itemContainer12.isFocused()
                || itemContainer14.isFocused() || itemContainer16.isFocused() || itemContainer17.isFocused()
                || itemContainer23.isFocused() || itemContainer22.isFocused() || itemContainer24.isFocused()
        ) {
            return true;
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT && (itemContainer2.isFocused() || itemContainer1.isFocused()
                || itemContainer3.isFocused() || itemContainer5.isFocused() || itemContainer7.isFocused()
                || itemContainer9.isFocused() || itemContainer11.isFocused() || itemContainer13.isFocused()
                || itemContainer15.isFocused() || itemContainer18.isFocused() || itemContainer20.isFocused()
                || itemContainer19.isFocused())) {
            return true;
        }
        return false;
    }

    /**
     * When itemContainer2 has focus, or itemContainer23 has focus in landscape, this scrolls the
     * left scroll view back to the top and consumes the key. It does this on both down and up
     * events.
     */
    @Override
    public boolean onKeyNavigate(KeyEvent e) {
        if ((itemContainer23.isFocused() && orientation == Configuration.ORIENTATION_LANDSCAPE)
                || itemContainer2.isFocused()) {
            // The scroll view is looked up on every call, so its id must exist in this folder's
            // layout.
            ScrollView leftScrollView = (ScrollView) findViewById(R.id.home_aimain_folder_left_scrollview);
            leftScrollView.smoothScrollTo(0, 0);
            return true;
        }
        return false;
    }

    @Override
    public void showFolder() {
    }

    @Override
    public void hideFolder() {
        // This is the only place orientation is refreshed, so the value read here governs key
        // handling the next time the folder is used.
        orientation = ConfigManager.getInstance(context).getOrientation();
        MyLog.d(logTag, "got orientation," + orientation);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }
}
