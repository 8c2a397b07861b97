/*
 * Builds a ShijieboxNavigationHandler for the given context and returns it as a NavigationEngine.
 */
package app.navigation;

import android.content.Context;

public class ShijieboxNavigationFactory {
    public NavigationEngine createHandler(Context context) {
        return new ShijieboxNavigationHandler(context);
    }
}
