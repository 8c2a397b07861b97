/*
 * Declares one abstract checkCategory test that a concrete subclass implements to accept or reject
 * a string.
 */
package com.sellator.quavador.analyze.shopping;

public abstract class AIShoppingBase {
    public abstract boolean checkCategory(String str);
}
