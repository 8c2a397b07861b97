/*
 * Builds a KeymentvShoppingHandler bound to the given context.
 */
package app.shopping;

import android.content.Context;

public class KeymentvHandlerFactory {
    public ShoppingHandler create(Context context) {
        return new KeymentvShoppingHandler(context);
    }
}
