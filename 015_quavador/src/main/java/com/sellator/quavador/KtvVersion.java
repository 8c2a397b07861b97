/*
 * Holds constants that the karaoke controller's getVersion and getMinAISdk report.
 */
package com.sellator.quavador;

public class KtvVersion {
    public static final int VERSION = 142;

    public static final int MIN_AI_SDK = 14154;
}
