/*
 * Message that replays one key code on the current editor as a down event, then an up event, and
 * then reports the editor's text back as an InputChange in JSON.
 */
package com.mibeto.whatsinput.beans;

import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

import com.mibeto.whatsinput.AirInputMethod;

/**
 * Key press sent to the current editor
 * */
public class InputKey extends AbstractMsg {

    public static final String TYPE = "InputKey";

    public int code;

    public InputKey() {
        this.type = TYPE;
        // A code of -1 makes onMessage return at once, so a key is sent only when the code is set
        // to zero or more.
        this.code = -1;
    }

    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt is swallowed and the pause is cut short, so onMessage carries on.
            e.printStackTrace();
        }
    }

    public void onMessage(AirInputMethod IME) {
        if (this.code < 0) {
            return;
        }
        InputConnection inputCon = IME.getCurrentInputConnection();
        if (inputCon == null) {
            return;
        }
        inputCon.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, this.code));
        // Blocks the calling thread for 100 ms between down and up, and for 500 ms more before the
        // text is read back.
        sleep(100);
        inputCon.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, this.code));
        sleep(500);

        InputChange msg = new InputChange();
        msg.text = IME.getInputText();
        IME.sendMessageToService(msg.toJson());
    }
}
