package com.sellator.quavador.analyze.story;

/**
 * Implementations report whether the given package falls into their category.
 */
public abstract class AIStoryBase {
    public abstract boolean checkCategory(String str);
}
