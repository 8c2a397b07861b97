/*
 * Message typed "InputStart" whose text stays null unless a sender fills it, as InputUpdate does.
 */
package com.mibeto.whatsinput.beans;

/**
 * Start input
 * */
public class InputStart extends AbstractMsg {

    public static final String TYPE = "InputStart";

    public String text;

    public InputStart() {
        this.type = TYPE;
    }

}
