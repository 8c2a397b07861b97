/*
 * Builds a MoranNavigationHandler for the given context and returns it as a NavigationEngine.
 */
package app.navigation;

import android.content.Context;

public class MoranNavigationFactory {
    public NavigationEngine createHandler(Context context) {
        return new MoranNavigationHandler(context);
    }
}
