/*
 * Returns a new video handler built around the given context on every createHandler call.
 */
package app.video2;

import android.content.Context;

public class CibnVideoHandlerFactory {
    public VideoController createHandler(Context context) {
        return new CibnVideoHandler(context);
    }
}
