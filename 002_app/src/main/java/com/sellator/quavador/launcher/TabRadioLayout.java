/*
 * Drives a column of eight tab buttons that both controls and follows a ViewPager, with tab n
 * paired with page n. Clicking a tab selects it, focuses it and switches the pager. Focusing a tab
 * switches the pager and marks that tab. A page change coming from the pager marks the matching
 * tab without moving focus. Selection is shown by the selected state plus a text color, and
 * clearSelection resets every child first so that only one tab stays marked. setViewPage and
 * setTabScrollView must be called before tabs are clicked or focused, because selection and
 * scrolling read those two fields.
 */
package com.sellator.quavador.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.viewpager.widget.ViewPager;

import com.sellator.quavador.R;
import com.sellator.quavador.launcher.folders.base.FolderBase;
import com.sellator.quavador.log.MyLog;

import app.device.AppConfig;

public class TabRadioLayout extends LinearLayout implements ViewPager.OnPageChangeListener, View.OnFocusChangeListener {
    private static String logTag = "TabLy";
    /**
     * This is the scroll container around the tab column. selectTab and onTabFocusChanged scroll
     * it whenever a pager with an adapter is attached, so it must be set through setTabScrollView
     * by then.
     */
    private ScrollView tabScrollView = null;
    /**
     * Page n of this pager matches tabButtonN. While it is null or has no adapter, selectTab and
     * highlightTab do nothing and focus changes leave the page alone.
     */
    private ViewPager viewPager;
    private Context context;

    /**
     * The tab buttons in page order, looked up in onFinishInflate. Index n in onPageSelected,
     * focusTab, selectTab and onFocusChange always means tabButtonN.
     */
    public Button tabButton0;
    public Button tabButton1;
    public Button tabButton2;
    public Button tabButton3;
    public Button tabButton4;
    public Button tabButton5;
    public Button tabButton6;
    public Button tabButton7;

    public TabRadioLayout(Context context) {
        super(context);
        this.context = context;
    }

    public TabRadioLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public TabRadioLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * The pager calls this after its current page changes, including changes made by
     * setCurrentItem in this class. It only marks the tab and does not take focus, so a swipe
     * leaves focus where it was. Positions outside 0 to 7 are ignored.
     */
    @Override
    public void onPageSelected(int position) {
        switch(position) {
            case 0:
                highlightTab(tabButton0);
                break;
            case 1:
                highlightTab(tabButton1);
                break;
            case 2:
                highlightTab(tabButton2);
                break;
            case 3:
                highlightTab(tabButton3);
                break;
            case 4:
                highlightTab(tabButton4);
                break;
            case 5:
                highlightTab(tabButton5);
                break;
            case 6:
                highlightTab(tabButton6);
                break;
            case 7:
                highlightTab(tabButton7);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * The folders call this to send focus back to their own tab. When focus actually moves,
     * onFocusChange then switches the pager to that page and marks the tab. Indices outside 0 to 7
     * do nothing.
     */
    public void focusTab(int tabIndex) {
        switch (tabIndex) {
            case 0:
                tabButton0.requestFocus();
                break;
            case 1:
                tabButton1.requestFocus();
                break;
            case 2:
                tabButton2.requestFocus();
                break;
            case 3:
                tabButton3.requestFocus();
                break;
            case 4:
                tabButton4.requestFocus();
                break;
            case 5:
                tabButton5.requestFocus();
                break;
            case 6:
                tabButton6.requestFocus();
                break;
            case 7:
                tabButton7.requestFocus();
                break;
        }
    }

    /**
     * Unmarks every direct child of this layout, including a tab hidden with GONE. Each child is
     * cast to Button, so the layout must hold only buttons.
     */
    public void clearSelection() {
        for(int i = 0; i<this.getChildCount();i++){
            View tabButton = this.getChildAt(i);
            tabButton.setSelected(false);
            ((Button)tabButton).setTextColor(TabRadioLayout.this.getResources().getColor(2131034985));
        }
    }

    /**
     * This is the click path: it marks tabButton as the only selected tab, focuses it and shows
     * page pos. requestFocus can also fire onFocusChange, and setCurrentItem fires onPageSelected
     * when the page changes. Both of those apply the same marking to the same tab, so the result
     * is the same whichever runs last.
     */
    public void selectTab(int pos, View tabButton) {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        clearSelection();
        tabButton.setSelected(true);
        tabButton.requestFocus();
        ((Button) tabButton).setTextColor(TabRadioLayout.this.getResources()
                .getColor(2131034984));

        viewPager.setCurrentItem(pos);

        // scroll the tab column so the selected tab stays in view
        int height = getHeight();
        // This assumes equal-height tabs filling this layout. With height 800 and 8 children, pos
        // 3 gives 3 * 800 / 8 = 300. Multiplying first means the integer result is truncated only
        // once. A tab hidden with GONE still counts in getChildCount.
        final int scrollPos = (pos * height) / getChildCount();
        MyLog.d(logTag, "scroll2 height:" + height + ", pos:" + scrollPos);
        // Posted so the scroll runs on a later turn of the message queue, after the current click
        // and focus handling has returned.
        tabScrollView.post(new Runnable() {
            @Override
            public void run() {
                tabScrollView.smoothScrollTo(0, scrollPos);
            }
        });
    }

    /**
     * This is the focus path. When a tab gains focus and a pager with an adapter is attached, it
     * shows page pos, scrolls the column the same way as selectTab and marks the tab. Losing focus
     * changes nothing, so the last focused tab stays marked after focus moves into the page.
     */
    public void onTabFocusChanged(int pos, Boolean hasFocus, View tabButton) {
        if (hasFocus && viewPager != null && viewPager.getAdapter() != null) {
            viewPager.setCurrentItem(pos);
            int height = getHeight();
            final int scrollPos = (pos * height) / getChildCount();
            MyLog.d(logTag, "scroll height:" + height + ", pos:" + scrollPos);

            tabScrollView.post(new Runnable() {
                @Override
                public void run() {
                    tabScrollView.smoothScrollTo(0, scrollPos);
                }
            });

            // The marking is posted to the pager's queue, so it runs after the current focus
            // dispatch has returned.
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    clearSelection();
                    tabButton.setFocusable(true);
                    tabButton.setSelected(true);
                    ((Button) tabButton).setTextColor(TabRadioLayout.this.getResources()
                            .getColor(2131034984));
                }
            });
        }
    }

    /**
     * Marks tabButton as the only selected tab without moving focus or changing the page. It does
     * nothing while no pager with an adapter is attached.
     */
    public void highlightTab(View tabButton) {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        clearSelection();
        tabButton.setFocusable(true);
        tabButton.setSelected(true);
        ((Button) tabButton).setTextColor(TabRadioLayout.this.getResources()
                .getColor(2131034984));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Every one of these ids must exist among this layout's descendants, because the calls
        // below dereference each button.
        tabButton0 = findViewById(R.id.button_racc);
        tabButton1 = findViewById(R.id.button_base);
        tabButton2 = findViewById(R.id.button_ambi);
        tabButton3 = findViewById(R.id.button_eq);
        tabButton4 = findViewById(R.id.button_balance);
        tabButton5 = findViewById(R.id.button_xline);
        tabButton6 = findViewById(R.id.button_sub);
        tabButton7 = findViewById(R.id.button_out);

        tabButton0.setFocusable(true);
        tabButton1.setFocusable(true);
        tabButton2.setFocusable(true);
        tabButton3.setFocusable(true);
        tabButton4.setFocusable(true);
        tabButton5.setFocusable(true);
        tabButton6.setFocusable(true);
        tabButton7.setFocusable(true);

        // All eight buttons share this layout's onFocusChange, which tells them apart by view id.
        tabButton0.setOnFocusChangeListener(this);
        tabButton1.setOnFocusChangeListener(this);
        tabButton2.setOnFocusChangeListener(this);
        tabButton3.setOnFocusChangeListener(this);
        tabButton4.setOnFocusChangeListener(this);
        tabButton5.setOnFocusChangeListener(this);
        tabButton6.setOnFocusChangeListener(this);
        tabButton7.setOnFocusChangeListener(this);

        // Pressing right from each tab jumps to the first item on the page with the same index.
        // For example, tab 7 targets the about page's status button and tab 2 targets the demo
        // page's map item.
        tabButton0.setNextFocusRightId(R.id.qr_code_container);
        tabButton1.setNextFocusRightId(R.id.button_ime_set);
        tabButton2.setNextFocusRightId(R.id.launchermap);
        tabButton3.setNextFocusRightId(R.id.input_method_settings_button);
        tabButton4.setNextFocusRightId(R.id.settings_spinner_live);
        tabButton5.setNextFocusRightId(R.id.standard_radio);
        tabButton6.setNextFocusRightId(R.id.mute_recording_checkbox);
        tabButton7.setNextFocusRightId(R.id.button2);

        // Tab 0 starts selected and focused. viewPager cannot have been set yet during inflation,
        // so any focus callback this triggers leaves the pager alone.
        tabButton0.setSelected(true);
        tabButton0.setTextColor(TabRadioLayout.this.getResources().getColor(2131034984));
        tabButton0.requestFocus();

        // Each click handler passes a fixed index. That index must stay in step with the same
        // button's case in onPageSelected, focusTab and onFocusChange.
        tabButton0.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(0, tabButton0);
            }
        });
        tabButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1, tabButton1);
            }
        });
        tabButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(2, tabButton2);
            }
        });
        tabButton3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(3, tabButton3);
            }
        });
        tabButton4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(4, tabButton4);
            }
        });
        tabButton5.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(5, tabButton5);
            }
        });
        tabButton6.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(6, tabButton6);
            }
        });
        tabButton7.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(7, tabButton7);
            }
        });

        // GONE removes the tab from the layout but keeps it as a child, so getChildCount and
        // clearSelection still include it.
        if (AppConfig.hideSecondTab) {
            tabButton1.setVisibility(GONE);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Maps the view id to its tab index and runs onTabFocusChanged on both gaining and losing
        // focus. If the pager has at least eight children, it then clears contentView on the pager
        // child at the same index, so that page forgets its last focused item. For example, focus
        // on button_eq clears child 3. Each of those children must be a FolderBase for the cast.
        switch (v.getId()) {
            case R.id.button_racc:
                onTabFocusChanged(0, hasFocus, v);
                if (viewPager != null && viewPager.getChildCount() >= 8) {
                    FolderBase carSettingFolder = (FolderBase)viewPager.getChildAt(0);
                    carSettingFolder.contentView = null;
                }
                break;
            case R.id.button_base:
                onTabFocusChanged(1, hasFocus, v);
                if (viewPager != null && viewPager.getChildCount() >= 8) {
                    FolderBase carSettingFolder = (FolderBase)viewPager.getChildAt(1);
                    carSettingFolder.contentView = null;
                }
                break;
            case R.id.button_ambi:
                onTabFocusChanged(2, hasFocus, v);
                if (viewPager != null && viewPager.getChildCount() >= 8) {
                    FolderBase carSettingFolder = (FolderBase)viewPager.getChildAt(2);
                    carSettingFolder.contentView = null;
                }
                break;
            case R.id.button_eq:
                onTabFocusChanged(3, hasFocus, v);
                if (viewPager != null && viewPager.getChildCount() >= 8) {
                    FolderBase carSettingFolder = (FolderBase)viewPager.getChildAt(3);
                    carSettingFolder.contentView = null;
                }
                break;
            case R.id.button_balance:
                onTabFocusChanged(4, hasFocus, v);
                if (viewPager != null && viewPager.getChildCount() >= 8) {
                    FolderBase carSettingFolder = (FolderBase)viewPager.getChildAt(4);
                    carSettingFolder.contentView = null;
                }
                break;
            case R.id.button_xline:
                onTabFocusChanged(5, hasFocus, v);
                if (viewPager != null && viewPager.getChildCount() >= 8) {
                    FolderBase carSettingFolder = (FolderBase)viewPager.getChildAt(5);
                    carSettingFolder.contentView = null;
                }
                break;
            case R.id.button_sub:
                onTabFocusChanged(6, hasFocus, v);
                if (viewPager != null && viewPager.getChildCount() >= 8) {
                    FolderBase carSettingFolder = (FolderBase)viewPager.getChildAt(6);
                    carSettingFolder.contentView = null;
                }
                break;
            case R.id.button_out:
                onTabFocusChanged(7, hasFocus, v);
                if (viewPager != null && viewPager.getChildCount() >= 8) {
                    FolderBase carSettingFolder = (FolderBase)viewPager.getChildAt(7);
                    carSettingFolder.contentView = null;
                }
                break;
        }
    }

    public void setTabScrollView(ScrollView tabScrollView) {
        this.tabScrollView = tabScrollView;
    }

    /**
     * Registers this layout as the pager's page-change listener so that swipes re-mark the tabs.
     * Passing null disables selection and focus-driven page switching here.
     */
    public void setViewPage(ViewPager viewPager) {
        this.viewPager = viewPager;
        if (viewPager != null) {
            this.viewPager.setOnPageChangeListener(this);
        }
    }

}
