/*
 * Holds the live module's version number and minimum AI SDK constant.
 */
package com.sellator.quavador;

public class LiveVersion {
    public static final int VERSION = 133;
    public static final int MIN_AI_SDK = 14000;
}
