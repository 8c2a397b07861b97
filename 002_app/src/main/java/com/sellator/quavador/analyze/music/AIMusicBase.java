/*
 * Declares one abstract checkCategory test that a concrete subclass implements to accept or reject
 * a string.
 */
package com.sellator.quavador.analyze.music;

public abstract class AIMusicBase {
    public abstract boolean checkCategory(String str);
}
