/*
 * Returns a new TvboxVideoHandler for the context on every call.
 */
package app.video2;

import android.content.Context;

public class VideoControllerFactory {
    public VideoController create(Context context) {
        return new TvboxVideoHandler(context);
    }
}
