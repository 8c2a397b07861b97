/*
 * One-bit category flags packed into a long, so several categories can be OR-ed into one mask and
 * tested with AND. Bits 0 through 31 each belong to exactly one category constant. Bits 59 to 61
 * mark scene scopes. SEMANTIC_NONE is the empty mask and SEMANTIC_MASK the full one.
 */
package com.sellator.quavador.analyze.general;

import java.io.Serializable;

public class SemanticCategory implements Serializable, Cloneable {

    /**
     * Zero has no bits set, so OR-ing it into a mask changes nothing.
     */
    public static final long SEMANTIC_NONE = 0;

    public static final long SEMANTIC_APP = 1 << 1;
    public static final long SEMANTIC_LIVE = 1 << 2;
    public static final long SEMANTIC_MUSIC = 1 << 5;
    public static final long SEMANTIC_VIDEO = 1 << 3;
    public static final long SEMANTIC_SETTING = 1 << 0;
    public static final long SEMANTIC_WEB = 1 << 4;

    public static final long SEMANTIC_KTV = 1 << 6;

    public static final long SEMANTIC_STOCK = 1 << 7;
    public static final long SEMANTIC_SHOPPING = 1 << 9;
    public static final long SEMANTIC_WEATHER = 1 << 8;

    public static final long SEMANTIC_SPORTS = 1 << 10;
    public static final long SEMANTIC_PRILEDOR = 1 << 12;
    public static final long SEMANTIC_ADVERTISE = 1 << 11;

    public static final long SEMANTIC_COOKBOOK = 1 << 13;

    public static final long SEMANTIC_CHAT = 1 << 15;

    public static final long SEMANTIC_TRANSLATE = 1 << 14;

    public static final long SEMANTIC_EDUCATION = 1 << 16;

    public static final long SEMANTIC_COMMUNICATION = 1 << 17;

    public static final long SEMANTIC_SNACKS = 1 << 18;

    /**
     * The long cast is needed because, as an int, 1 << 31 is negative and would widen to a long
     * with bits 31 through 63 all set.
     */
    public static final long SEMANTIC_GAME = (long) 1 << 31;
    public static final long SEMANTIC_TICKET = 1 << 19;
    public static final long SEMANTIC_NAVIGATION = 1 << 20;
    public static final long SEMANTIC_MEDICAL = 1 << 21;
    public static final long SEMANTIC_VIDEO_SELLATOR = 1 << 22;

    public static final long SEMANTIC_STORY = 1 << 23;
    public static final long SEMANTIC_CORPORATE = 1 << 24;

    public static final long SEMANTIC_APP_STORE = 1 << 25;
    public static final long SEMANTIC_LIVE_PLAYBACK = 1 << 26;

    public static final long SEMANTIC_NEWS = 1 << 27;

    public static final long SEMANTIC_UNIT = 1 << 28;

    public static final long SEMANTIC_IDIOM = 1 << 29;

    public static final long SEMANTIC_TRAINING = 1 << 30;


    /**
     * Int shifts use only the low five bits of the distance, so without the cast 1 << 61 would
     * equal 1 << 29 and collide with SEMANTIC_IDIOM.
     */
    public static final long SEMANTIC_ALL_SCENE = (long) 1 << 61;
    public static final long SEMANTIC_DEVICE_SCENE = (long) 1 << 59;
    public static final long SEMANTIC_TOP_SCENE = (long) 1 << 60;

    /**
     * In two's complement, -1 has all 64 bits set, so AND-ing with it keeps every category.
     */
    public static final long SEMANTIC_MASK = -1;
}
