package share;

import android.content.Context;

/**
 * Stand-in for the client of the screen-share demo app (com.mibeto.aidldemo), another app whose
 * interface can't be had here: it takes no command, so the chat path goes on to the local commands.
 */
public class ShareCommandManager {
    private static ShareCommandManager instance;

    public static void init(Context context) {
        getInstance(context);
    }

    public static synchronized ShareCommandManager getInstance(Context context) {
        if (instance == null) {
            instance = new ShareCommandManager();
        }
        return instance;
    }

    public boolean handleCommand(String text) {
        return false;
    }
}
