package com.mibeto.inputmethod.pinyin;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibeto.whatsinput.AirInputMethod;

/**
 * The candidate bar: shows the session's candidates ten to a page, highlights the active one, and
 * moves between candidates and pages with the remote's keys.
 */
public class CandidatesContainer extends LinearLayout {
    private static final int PAGE_SIZE = 10;
    private AirInputMethod.ImeSession session;
    private int currentPage = 0;
    private int activeInPage = 0;
    private boolean focus = false;
    private boolean highlight = true;

    public CandidatesContainer(Context context) {
        super(context);
    }

    public CandidatesContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void updateCandidates(AirInputMethod.ImeSession session, boolean enableActiveHighlight) {
        this.session = session;
        this.highlight = enableActiveHighlight;
        currentPage = 0;
        activeInPage = 0;
        showPage();
    }

    private int pageStart(int page) {
        return ((Integer) session.pageStarts.elementAt(page)).intValue();
    }

    private int pageSize() {
        if (session == null || !session.ensurePageLoaded(currentPage)) {
            return 0;
        }
        return Math.min(PAGE_SIZE, session.candidates.size() - pageStart(currentPage));
    }

    private void showPage() {
        removeAllViews();
        int size = pageSize();
        if (size <= 0) {
            return;
        }
        int start = pageStart(currentPage);
        if (session.pageStarts.size() == currentPage + 1 && start + size < session.candidateCount) {
            session.pageStarts.add(start + size);
        }
        for (int i = 0; i < size; i++) {
            TextView item = new TextView(getContext());
            item.setText((i + 1) + "." + session.candidates.get(start + i));
            item.setPadding(12, 4, 12, 4);
            boolean active = highlight && i == activeInPage;
            item.setTextColor(active ? Color.YELLOW : Color.WHITE);
            addView(item);
        }
    }

    public int getActiveCandidatePos() {
        if (session == null || session.pageStarts.size() <= currentPage) {
            return activeInPage;
        }
        return pageStart(currentPage) + activeInPage;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public boolean getIsFocus() {
        return focus;
    }

    public void setFocus(boolean focus) {
        this.focus = focus;
    }

    public void setActiveHighlight(boolean highlight) {
        this.highlight = highlight;
        showPage();
    }

    public boolean pageForward(boolean animLeftRight, boolean enableActiveHighlight) {
        if (session == null || !session.hasPageAfter(currentPage) || !session.ensurePageLoaded(currentPage + 1)) {
            return false;
        }
        currentPage++;
        activeInPage = 0;
        highlight = enableActiveHighlight;
        showPage();
        return true;
    }

    public boolean pageBackward(boolean animLeftRight, boolean enableActiveHighlight) {
        if (currentPage == 0) {
            return false;
        }
        currentPage--;
        activeInPage = 0;
        highlight = enableActiveHighlight;
        showPage();
        return true;
    }

    public boolean moveFocusLeft() {
        if (activeInPage > 0) {
            activeInPage--;
            showPage();
            return true;
        }
        if (pageBackward(false, true)) {
            activeInPage = pageSize() - 1;
            showPage();
            return true;
        }
        return false;
    }

    public boolean moveFocusRight() {
        if (activeInPage < pageSize() - 1) {
            activeInPage++;
            showPage();
            return true;
        }
        return pageForward(false, true);
    }

    /**
     * Up from the keyboard's first row moves the focus onto the candidates, down gives it back;
     * left and right move between candidates while they have the focus.
     */
    public boolean handleKeyEvent(int keyCode, KeyEvent event, int selectRow) {
        if (session == null || session.candidates.isEmpty()) {
            return false;
        }
        if (!focus) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && selectRow == 0) {
                focus = true;
                return true;
            }
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                focus = false;
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                moveFocusLeft();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                moveFocusRight();
                return true;
            default:
                return false;
        }
    }
}
