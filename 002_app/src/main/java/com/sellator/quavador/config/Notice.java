package com.sellator.quavador.config;

/**
 * A notice for the user that comes with the vendor speech keys.
 */
public class Notice {
    public String msg;
}
