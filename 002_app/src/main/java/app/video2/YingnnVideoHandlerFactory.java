/*
 * Creates a YingnnVideoHandler bound to the given context.
 */
package app.video2;

import android.content.Context;

public class YingnnVideoHandlerFactory {
    public VideoController createHandler(Context context) {
        return new YingnnVideoHandler(context);
    }
}
