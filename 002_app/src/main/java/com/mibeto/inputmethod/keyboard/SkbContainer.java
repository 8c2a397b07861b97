package com.mibeto.inputmethod.keyboard;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibeto.inputmethod.pinyin.CandidatesContainer;
import com.mibeto.whatsinput.AirInputMethod;
import com.sylelin.inputmethod.R;

import inputmethod.KeyboardFactory;
import inputmethod.KeyboardListener;
import inputmethod.ToggleSoftKey;

import java.util.HashSet;
import java.util.List;

/**
 * The input view: the candidate bar, the soft keyboard and a tip line that shows the voice input's
 * state. The remote's arrows move over the keys and OK presses one; a sentence recognised for voice
 * input is committed to the editor.
 */
public class SkbContainer extends LinearLayout implements KeyboardListener {
    private static final int MODE_CHINESE = 1;
    private static final int MODE_ENGLISH = 2;
    private AirInputMethod service;
    private InputModeSwitcher inputModeSwitcher;
    private boolean focus = true;
    private boolean voiceInputHidden = false;
    private SoftKeyboard keyboard;
    private int row = 0;
    private int column = 0;
    private final HashSet<Integer> consumedKeys = new HashSet<>();

    public SkbContainer(Context context) {
        super(context);
    }

    public SkbContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setService(AirInputMethod service) {
        this.service = service;
        keyboard = KeyboardFactory.getInstance().createKeyboard(getContext(), R.xml.skb_qwerty);
        showKeyboard();
    }

    public void setInputModeSwitcher(InputModeSwitcher inputModeSwitcher) {
        this.inputModeSwitcher = inputModeSwitcher;
        showKeyboard();
    }

    private ToggleSoftKey modeKey() {
        for (int r = 0; keyboard != null && r < keyboard.getRowCount(); r++) {
            for (SoftKey key : keyboard.getRow(r)) {
                if (key instanceof ToggleSoftKey) {
                    return (ToggleSoftKey) key;
                }
            }
        }
        return null;
    }

    /** Draws the keys; the focused one stands out while the keyboard has the focus. */
    private void showKeyboard() {
        LinearLayout rows = (LinearLayout) findViewById(R.id.keyboard_rows);
        if (rows == null || keyboard == null) {
            return;
        }
        ToggleSoftKey mode = modeKey();
        if (mode != null && inputModeSwitcher != null) {
            mode.trySetTarget(inputModeSwitcher.isChineseMode() ? MODE_CHINESE : MODE_ENGLISH);
        }
        rows.removeAllViews();
        for (int r = 0; r < keyboard.getRowCount(); r++) {
            LinearLayout line = new LinearLayout(getContext());
            for (int c = 0; c < keyboard.getRow(r).size(); c++) {
                SoftKey key = keyboard.getRow(r).get(c);
                TextView view = new TextView(getContext());
                view.setText(key.getKeyLabel());
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, key.getTextSize());
                boolean focused = focus && r == row && c == column;
                view.setTextColor(focused ? Color.BLACK : key.getTextColor());
                view.setBackgroundColor(focused ? Color.YELLOW : Color.DKGRAY);
                view.setPadding(16, 8, 16, 8);
                line.addView(view);
            }
            rows.addView(line);
        }
    }

    private void moveTo(int newRow, int newColumn) {
        row = newRow;
        column = Math.max(0, Math.min(newColumn, keyboard.getRow(row).size() - 1));
        showKeyboard();
    }

    /**
     * A letter, digit, space, delete or enter key goes through the input method's own key handling
     * (pinyin composing); in letter mode, what that leaves is typed into the editor as it stands.
     */
    private void pressKey(SoftKey key) {
        if (key instanceof ToggleSoftKey) {
            onKeyboardChanged(key);
            return;
        }
        int code = key.getKeyCode();
        if (service.processKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code), true)) {
            return;
        }
        if (code == KeyEvent.KEYCODE_DEL || code == KeyEvent.KEYCODE_ENTER) {
            service.sendDownUpKeyEvents(code);
        } else {
            service.commitResultText(code == KeyEvent.KEYCODE_SPACE ? " " : key.getKeyLabel());
        }
    }

    @Override
    public void onKeyboardChanged(SoftKey key) {
        if (inputModeSwitcher != null) {
            inputModeSwitcher.switchMode();
            if (service != null) {
                service.resetState(false);
            }
        }
        showKeyboard();
    }

    public CandidatesContainer getCandidatesContainer() {
        return (CandidatesContainer) findViewById(R.id.candidates_container);
    }

    /** The row of the keyboard that has the focus; the candidate bar sits above row 0. */
    public int getSelectRow() {
        return row;
    }

    public boolean handleBackKey(boolean isDown) {
        CandidatesContainer candidates = getCandidatesContainer();
        if (candidates != null && candidates.getIsFocus()) {
            if (!isDown) {
                candidates.setFocus(false);
                focus = true;
            }
            return true;
        }
        return false;
    }

    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        if (!focus || keyboard == null || keyboard.getRowCount() == 0 || service == null) {
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (row == 0) {
                    return false;
                }
                moveTo(row - 1, column);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (row == keyboard.getRowCount() - 1) {
                    return false;
                }
                moveTo(row + 1, column);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                moveTo(row, column == 0 ? keyboard.getRow(row).size() - 1 : column - 1);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                moveTo(row, column == keyboard.getRow(row).size() - 1 ? 0 : column + 1);
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                pressKey(keyboard.getRow(row).get(column));
                break;
            default:
                return false;
        }
        consumedKeys.add(keyCode);
        return true;
    }

    /** The up of a key whose down the keyboard took is the keyboard's too. */
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        return consumedKeys.remove(keyCode);
    }

    public void setFocus(boolean focus) {
        if (this.focus != focus) {
            this.focus = focus;
            showKeyboard();
        }
    }

    public void setCandidatesActive(boolean active) {
        CandidatesContainer candidates = getCandidatesContainer();
        if (candidates != null) {
            candidates.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void onCandidatesCleared() {
        setFocus(true);
    }

    public void onInputViewStarted() {
        focus = true;
        setTip(null);
    }

    public void onInputViewFinished() {
        setCandidatesActive(false);
    }

    public void resetKeyboard() {
        focus = true;
        if (inputModeSwitcher != null) {
            inputModeSwitcher.reloadConfig();
        }
        showKeyboard();
    }

    public void onKeyboardChange() {
        if (inputModeSwitcher != null) {
            inputModeSwitcher.switchMode();
        }
        showKeyboard();
    }

    public void hideVoiceInput() {
        voiceInputHidden = true;
        setTip(null);
    }

    public void onAsrReady() {
        setTip(getContext().getString(R.string.ime_voice_ready));
    }

    public void onAsrBegin() {
        setTip(getContext().getString(R.string.ime_voice_listening));
    }

    public void onAsrExit() {
        setTip(null);
    }

    public void setAsrResult(String text) {
        if (service != null && !TextUtils.isEmpty(text)) {
            service.commitText(text, false);
        }
        setTip(null);
    }

    public void setTip(String tip) {
        TextView view = (TextView) findViewById(R.id.skb_tip);
        if (view == null) {
            return;
        }
        boolean show = !TextUtils.isEmpty(tip) && !voiceInputHidden;
        view.setText(show ? tip : "");
        view.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
