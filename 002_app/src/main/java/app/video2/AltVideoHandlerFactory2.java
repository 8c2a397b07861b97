/*
 * Factory whose createHandler returns a new XiaodianshiVideoController built from the given
 * Context.
 */
package app.video2;

import android.content.Context;

public class AltVideoHandlerFactory2 {
    public AltVideoHandlerFactory2() {
    }

    public VideoController createHandler(Context context) {
        return new XiaodianshiVideoController(context);
    }
}
