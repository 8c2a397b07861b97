/*
 * Message whose onMessage commits its text with the flag false, the only difference from
 * AirInputEdit.
 */
package com.mibeto.whatsinput.beans;

import com.mibeto.whatsinput.AirInputMethod;

/**
 * Write text from edittext
 * */
public class InputEdit extends AbstractMsg {

    public static final String TYPE = "InputEdit";

    public String text;

    public InputEdit() {
        this.text = "";
    }

    public void onMessage(AirInputMethod IME) {
        IME.commitText(text, false);
    }
}
