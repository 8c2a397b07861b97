/*
 * Supplies a new KaraokeHandler bound to the given context on every call.
 */
package app.karaoke;

import android.content.Context;

public class KaraokeHandlerFactory2 {

    public VoiceAppHandler createHandler(Context context) {
        return new KaraokeHandler(context);
    }
}
