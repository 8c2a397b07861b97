/*
 * Returns true only for an exact, case-sensitive match with one of the listed model strings.
 */
package app.device;

import android.text.TextUtils;

public abstract class DeviceModelUtil {
    public static boolean isSpecialModel(String model) {
        // Null or empty returns false before the switch, because switching on a null String throws
        // NullPointerException.
        if (TextUtils.isEmpty(model)) {
            return false;
        }

        switch (model) {
            case "MJX-T1":
            case "A9":
            case "P8":
            case "M01":
            case "P8H":
            case "P9":
            case "P9A":
            case "P9H":
            case "P9X":
            case "P10H":
            case "P11H":
            case "P12A":
            case "P12H":
            case "P13H":
            case "M2":
                return true;
            default:
                return false;
        }
    }
}
