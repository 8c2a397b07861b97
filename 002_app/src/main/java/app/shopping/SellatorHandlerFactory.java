/*
 * Builds a SellatorShoppingHandler bound to the given context.
 */
package app.shopping;

import android.content.Context;

public class SellatorHandlerFactory {
    public ShoppingHandler create(Context context) {
        return new SellatorShoppingHandler(context);
    }
}
