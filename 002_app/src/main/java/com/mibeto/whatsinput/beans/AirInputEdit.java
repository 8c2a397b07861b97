/*
 * Message whose onMessage commits its text through the input method with the flag true; its
 * constructor leaves type empty.
 */
package com.mibeto.whatsinput.beans;

import com.mibeto.whatsinput.AirInputMethod;

/**
 * Update editing text
 * */
public class AirInputEdit extends AbstractMsg {

    public static final String TYPE = "AirInputEdit";

    public String text;

    public AirInputEdit() {
        this.text = "";
    }

    public void onMessage(AirInputMethod IME) {
        IME.commitText(text, true);
    }
}
