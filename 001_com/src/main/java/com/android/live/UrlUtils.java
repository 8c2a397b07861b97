/*
 * urlEncode returns whatever the shared XorCipher's decryptString gives for the input with UTF-8.
 */
package com.android.live;

public abstract class UrlUtils {
    public static final XorCipher encoder = new XorCipher();

    public static String urlEncode(String str) {
        return encoder.decryptString(str, "UTF-8");
    }
}
