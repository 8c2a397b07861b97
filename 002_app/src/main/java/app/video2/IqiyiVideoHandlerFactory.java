/*
 * Creates an IqiyiVideoHandler bound to the given context.
 */
package app.video2;

import android.content.Context;

public class IqiyiVideoHandlerFactory {
    public VideoController createHandler(Context context) {
        return new IqiyiVideoHandler(context);
    }
}
