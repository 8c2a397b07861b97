/*
 * Outgoing message typed "InputChange" that carries the editor's text, filled and sent by
 * InputKey.
 */
package com.mibeto.whatsinput.beans;

/**
 * The editor text has changed.
 * */
public class InputChange extends AbstractMsg {

    public static final String TYPE = "InputChange";

    public String text;

    public InputChange() {
        this.type = TYPE;
        this.text = "";
    }
}
