package com.mibeto.inputmethod.keyboard;

import android.content.Context;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import com.mibeto.whatsinput.AirInputMethod;

/**
 * Chooses the input mode for an editor: pinyin (Chinese) for plain text fields, letters for the
 * fields that take numbers, phone numbers, passwords, mail or web addresses. In those fields the
 * Enter key commits what was typed as it stands.
 */
public class InputModeSwitcher {
    private final Context context;
    private AirInputMethod.ImeSession session;
    private boolean chineseMode = true;

    public InputModeSwitcher(Context context) {
        this.context = context;
    }

    public void setSession(AirInputMethod.ImeSession session) {
        this.session = session;
    }

    public void prepareForEditor(EditorInfo editorInfo) {
        chineseMode = true;
        if (editorInfo == null) {
            return;
        }
        int cls = editorInfo.inputType & InputType.TYPE_MASK_CLASS;
        int variation = editorInfo.inputType & InputType.TYPE_MASK_VARIATION;
        if (cls == InputType.TYPE_CLASS_NUMBER || cls == InputType.TYPE_CLASS_PHONE
                || cls == InputType.TYPE_CLASS_DATETIME) {
            chineseMode = false;
        } else if (cls == InputType.TYPE_CLASS_TEXT && (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                || variation == InputType.TYPE_TEXT_VARIATION_URI)) {
            chineseMode = false;
        }
    }

    public void reloadConfig() {
        chineseMode = true;
    }

    public boolean isChineseMode() {
        return chineseMode;
    }

    public boolean isEnterCommitMode() {
        return !chineseMode;
    }

    public void switchMode() {
        chineseMode = !chineseMode;
    }
}
