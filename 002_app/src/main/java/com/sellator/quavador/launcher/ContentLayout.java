package com.sellator.quavador.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sellator.quavador.R;
import com.sellator.quavador.launcher.folders.base.FolderBase;

import java.util.ArrayList;
import java.util.List;

import launcherui.LauncherItem;

/**
 * The launcher's body: the column of tabs (TabRadioLayout in page_tabs_scroll) and the pager of
 * folder pages (mViewpage). Page i belongs to tab i. The D-pad keys the Launcher hands over go to
 * the folder that holds the focus: left = menu, right = confirm, up = navigate, down = back.
 */
public class ContentLayout extends LinearLayout {
    public TabRadioLayout tabRadioLayout;
    public ViewPager viewPager;
    private List<LauncherItem> items = new ArrayList<LauncherItem>();

    public ContentLayout(Context context) {
        super(context);
    }

    public ContentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tabRadioLayout = (TabRadioLayout) findViewById(R.id.tab_radio_layout);
        viewPager = (ViewPager) findViewById(R.id.mViewpage);
        tabRadioLayout.setTabScrollView((ScrollView) findViewById(R.id.page_tabs_scroll));
    }

    public void setBindData(List<LauncherItem> launcherItems) {
        items = launcherItems;
        // Every page stays attached, so page i is also the pager's child i.
        viewPager.setOffscreenPageLimit(Math.max(1, items.size()));
        viewPager.setAdapter(new FolderAdapter());
        tabRadioLayout.setViewPage(viewPager);
        for (int i = 0; i < tabRadioLayout.getChildCount(); i++) {
            if (i < items.size()) {
                ((android.widget.Button) tabRadioLayout.getChildAt(i)).setText(items.get(i).title);
            }
        }
    }

    /**
     * The folder whose page holds the focused view, or null while the focus is on the tabs.
     */
    private FolderBase getFocusedFolder() {
        for (LauncherItem item : items) {
            if (item.folder != null && item.folder.hasFocus()) {
                return item.folder;
            }
        }
        return null;
    }

    public boolean handleMenu(KeyEvent event) {
        FolderBase folder = getFocusedFolder();
        return folder != null && folder.onKeyMenu(event);
    }

    public boolean handleSearch(KeyEvent event) {
        FolderBase folder = getFocusedFolder();
        return folder != null && folder.onKeyConfirm(event);
    }

    public boolean handleEnter(KeyEvent event) {
        FolderBase folder = getFocusedFolder();
        return folder != null && folder.onKeyNavigate(event);
    }

    public boolean handleBack(KeyEvent event) {
        FolderBase folder = getFocusedFolder();
        return folder != null && folder.onKeyBack(event);
    }

    private class FolderAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = items.get(position).folder;
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return items.get(position).title;
        }
    }
}
