/*
 * Defines 26 public string constants, lettered A to Z, each set once at class initialization from
 * the result of UrlUtils.urlEncode on a literal. Because they are static finals initialized by a
 * method call, they are computed when EncodedConstants is first loaded, not inlined at compile
 * time, and any exception from UrlUtils.urlEncode would surface as a class initialization error.
 */
package com.android.live;

/**
 * @ClassName EncodedConstants
 * @Description 加密常量定义
 */
public abstract class EncodedConstants {
    public static final String encodedTextA = UrlUtils.urlEncode("");
    public static final String encodedTextB = UrlUtils.urlEncode("");
    public static final String encodedTextC = UrlUtils.urlEncode("");
    public static final String encodedTextD = UrlUtils.urlEncode("");
    public static final String encodedTextE = UrlUtils.urlEncode("");
    public static final String encodedTextF = UrlUtils.urlEncode("");
    public static final String encodedTextG = UrlUtils.urlEncode("");
    public static final String encodedTextH = UrlUtils.urlEncode("");
    public static final String encodedTextI = UrlUtils.urlEncode("");
    public static final String encodedTextJ = UrlUtils.urlEncode("");
    public static final String encodedTextK = UrlUtils.urlEncode("");
    public static final String encodedTextL = UrlUtils.urlEncode("");
    public static final String encodedTextM = UrlUtils.urlEncode("");
    public static final String encodedTextN = UrlUtils.urlEncode("");
    public static final String encodedTextO = UrlUtils.urlEncode("");
    public static final String encodedTextP = UrlUtils.urlEncode("");
    public static final String encodedTextQ = UrlUtils.urlEncode("");
    public static final String encodedTextR = UrlUtils.urlEncode("");
    public static final String encodedTextS = UrlUtils.urlEncode("");
    public static final String encodedTextT = UrlUtils.urlEncode("");
    public static final String encodedTextU = UrlUtils.urlEncode("");
    public static final String encodedTextV = UrlUtils.urlEncode("");
    public static final String encodedTextW = UrlUtils.urlEncode("");
    public static final String encodedTextX = UrlUtils.urlEncode("");
    public static final String encodedTextY = UrlUtils.urlEncode("");
    public static final String encodedTextZ = UrlUtils.urlEncode("");
}
