/*
 * Builds a new GaodeAutoMapNavigation for each call, bound to the given context.
 */
package app.navigation;

import android.content.Context;

public class GaodeAutoMapNavigationFactory {
    public NavigationEngine createEngine(Context context) {
        return new GaodeAutoMapNavigation(context);
    }
}
