/*
 * Base for live handlers that accept or reject a category string.
 */
package com.sellator.quavador.analyze.live;

public abstract class AILiveBase {

    public abstract boolean checkCategory(String category);
}
