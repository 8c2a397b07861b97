/*
 * Returns a new SohuVideoHandler for the given context as the VideoController.
 */
package app.video2;

import android.content.Context;

public class VideoHandlerFactory2 {
    public VideoController createHandler(Context context) {
        VideoController handler = null;

        handler = new SohuVideoHandler(context);

        return handler;
    }
}
