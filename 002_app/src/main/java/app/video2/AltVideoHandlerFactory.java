/*
 * Returns a new video controller built around the given context on every createHandler call.
 */
package app.video2;

import android.content.Context;

public class AltVideoHandlerFactory {
    public VideoController createHandler(Context context) {
        return new TencentVideoController(context);
    }
}
