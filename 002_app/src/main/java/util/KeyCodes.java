package util;

import android.view.KeyEvent;

/**
 * Key lists written in an ad's JSON (confirm_key, cancel_key): codes or KEYCODE_ names, separated by
 * commas.
 */
public class KeyCodes {

    /** Throws IllegalArgumentException for an empty list or a name that is no key. */
    public static int[] parse(String keys) {
        String[] parts = keys.split(",");
        int[] codes = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            codes[i] = KeyEvent.keyCodeFromString(parts[i].trim());
            if (codes[i] == KeyEvent.KEYCODE_UNKNOWN) {
                throw new IllegalArgumentException("no key: " + parts[i]);
            }
        }
        return codes;
    }

    public static boolean contains(int[] codes, int keyCode) {
        if (codes == null) {
            return false;
        }
        for (int code : codes) {
            if (code == keyCode) {
                return true;
            }
        }
        return false;
    }
}
