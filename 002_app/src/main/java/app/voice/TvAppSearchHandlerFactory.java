/*
 * Builds a TvAppSearchHandler bound to the given context.
 */
package app.voice;

import android.content.Context;

public class TvAppSearchHandlerFactory {
    public SearchHandler createHandler(Context context) {
        return new TvAppSearchHandler(context);
    }
}
