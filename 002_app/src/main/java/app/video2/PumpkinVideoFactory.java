/*
 * Builds a PumpkinVideoHandler bound to the given Context and returns it as a VideoController.
 */
package app.video2;

import android.content.Context;

public class PumpkinVideoFactory {
    public VideoController createHandler(Context context) {
        return new PumpkinVideoHandler(context );
    }
}
