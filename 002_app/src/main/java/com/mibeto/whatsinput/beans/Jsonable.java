/*
 * Base class that turns the object, with its subclass fields, into JSON via the shared Jsoner.
 */
package com.mibeto.whatsinput.beans;

public class Jsonable {
    public Jsonable() {
    }

    public String toJson() {
        return Jsoner.getInstance().toJson(this);
    }
}
