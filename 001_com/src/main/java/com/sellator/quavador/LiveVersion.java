/*
 * Holds fixed version numbers that the live controller reports to callers.
 */
package com.sellator.quavador;

public class LiveVersion {
    public static final int VERSION  = 123;
    public static final int MIN_AI_SDK = 14000;
}
