/*
 * Base for karaoke handlers that accept or reject a category string.
 */
package com.sellator.quavador.analyze.karaoke;

public abstract class AIKaraokeBase {

    public abstract boolean checkCategory(String category);
}
