package share;

import android.content.Context;

/**
 * Stand-in for the client of the com.mibeto.aidldemo share service, whose AIDL interface is not
 * in the repo. It keeps the context it is initialised with and handles no command, so the callers
 * go on to their own handlers.
 */
public class ShareCommandManager {
    private static ShareCommandManager instance;
    private final Context context;

    private ShareCommandManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized void init(Context context) {
        getInstance(context);
    }

    public static synchronized ShareCommandManager getInstance(Context context) {
        if (instance == null) {
            instance = new ShareCommandManager(context);
        }
        return instance;
    }

    public boolean handleCommand(String text) {
        return false;
    }
}
