package com.sellator.quavador.authorize;

/**
 * Tells whether a licensed feature bit is on.
 */
public abstract class AuthorizeControllerBase {
    public abstract boolean checkFeatures(long featureVal);
}
