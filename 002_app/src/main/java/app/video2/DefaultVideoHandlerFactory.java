/*
 * Creates an IqiyiVideoController bound to the given context.
 */
package app.video2;

import android.content.Context;

public class DefaultVideoHandlerFactory {
    public VideoController createHandler(Context context) {
        return new IqiyiVideoController(context);
    }
}
