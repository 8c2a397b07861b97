/*
 * Holds two shared integer constants, MIN_AI_SDK and VERSION, for use elsewhere.
 */
package com.sellator.quavador;

public class LiveVersion {

    public static final int MIN_AI_SDK = 14000;
    public static final int VERSION = 112;
}
