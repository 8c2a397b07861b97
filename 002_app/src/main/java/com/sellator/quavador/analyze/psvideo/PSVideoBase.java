/*
 * Declares one abstract checkCategory test that a concrete subclass implements to accept or reject
 * a string.
 */
package com.sellator.quavador.analyze.psvideo;

public abstract class PSVideoBase {
    public abstract boolean checkCategory(String str);
}
