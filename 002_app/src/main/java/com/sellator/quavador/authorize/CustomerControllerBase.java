/*
 * Requires each concrete subclass to report its customer ID as a string.
 */
package com.sellator.quavador.authorize;

public abstract class CustomerControllerBase {
    public abstract String getCustomerId();
}
