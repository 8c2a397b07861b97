/*
 * Request whose onMessage replies with an InputStart message, adding the current text only if
 * input has started.
 */
package com.mibeto.whatsinput.beans;

import com.mibeto.whatsinput.AirInputMethod;

/**
 * Send the current input text back.
 * */
public class InputUpdate extends AbstractMsg {

    public static final String TYPE = "InputUpdate";

    public void onMessage(AirInputMethod IME) {
        InputStart msg = new InputStart();
        // When input has not started, the reply is still sent, but its text stays null.
        if (IME.isInputStarted()) {
            msg.text = IME.getInputText();
        }
        IME.sendMessageToService(msg.toJson());
    }
}
