package voice;

import android.content.Context;

/**
 * The chat path's first local step, before the key commands. Nothing in the program says which
 * sentences it takes, so it takes none and the key commands come next.
 */
public class AsrCommandController {
    private static AsrCommandController instance;

    public static synchronized AsrCommandController getInstance(Context context) {
        if (instance == null) {
            instance = new AsrCommandController();
        }
        return instance;
    }

    public boolean handleAsr(String text) {
        return false;
    }
}
