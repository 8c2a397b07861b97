package app.voice;

import android.content.Context;

/**
 * The commands GeneralController.executeTopTask tries before every other handler. Nothing in this
 * build names such a command, so every text goes on to the customer controllers and the analysis.
 */
public class TopTaskController {
    private static TopTaskController instance;

    private TopTaskController(Context context) {
    }

    public static synchronized TopTaskController getInstance(Context context) {
        if (instance == null) {
            instance = new TopTaskController(context);
        }
        return instance;
    }

    public boolean handleCommand(String text) {
        return false;
    }
}
