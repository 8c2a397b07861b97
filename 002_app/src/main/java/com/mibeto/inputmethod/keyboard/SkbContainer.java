package com.mibeto.inputmethod.keyboard;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibeto.inputmethod.pinyin.CandidatesContainer;
import com.mibeto.whatsinput.AirInputMethod;
import com.sylelin.inputmethod.R;

/**
 * The input view: the candidate bar and a tip line that shows the voice input's state. A sentence
 * recognised for voice input is committed to the editor.
 */
public class SkbContainer extends LinearLayout {
    private AirInputMethod service;
    private InputModeSwitcher inputModeSwitcher;
    private boolean focus = true;
    private boolean voiceInputHidden = false;

    public SkbContainer(Context context) {
        super(context);
    }

    public SkbContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setService(AirInputMethod service) {
        this.service = service;
    }

    public void setInputModeSwitcher(InputModeSwitcher inputModeSwitcher) {
        this.inputModeSwitcher = inputModeSwitcher;
    }

    public CandidatesContainer getCandidatesContainer() {
        return (CandidatesContainer) findViewById(R.id.candidates_container);
    }

    /** The row of the keyboard that has the focus; the candidate bar sits above row 0. */
    public int getSelectRow() {
        return 0;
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
        return false;
    }

    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    public void setFocus(boolean focus) {
        this.focus = focus;
    }

    public void setCandidatesActive(boolean active) {
        CandidatesContainer candidates = getCandidatesContainer();
        if (candidates != null) {
            candidates.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void onCandidatesCleared() {
        focus = true;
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
    }

    public void onKeyboardChange() {
        if (inputModeSwitcher != null) {
            inputModeSwitcher.switchMode();
        }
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
