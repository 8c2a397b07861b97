/*
 * Message with no payload; its type is preset to "InputFinish".
 */
package com.mibeto.whatsinput.beans;

/**
 * Text input finished.
 * */
public class InputFinish extends AbstractMsg {

    public static final String TYPE = "InputFinish";

    public InputFinish() {
        this.type = TYPE;
    }
}
