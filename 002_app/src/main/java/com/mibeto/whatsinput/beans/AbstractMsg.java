package com.mibeto.whatsinput.beans;

/**
 * All messages extend this class.
 * */
public class AbstractMsg extends Jsonable {
    public String type;

    /**
     * type stays empty until a subclass constructor assigns its own TYPE.
     */
    public AbstractMsg() {
        this.type = "";
    }
}
