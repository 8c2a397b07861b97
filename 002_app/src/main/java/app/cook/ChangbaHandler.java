package app.cook;

import android.content.Context;

/**
 * Makes the command task of the cookbook app (com.meishi_tv).
 */
public class ChangbaHandler {
    public CookCommandTask createTask(Context context) {
        return new MeishiCookTask(context);
    }
}
