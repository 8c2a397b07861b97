/*
 * Returns a new KaraokeVoiceHandler for the given Context, typed as the common VoiceAppHandler.
 */
package app.karaoke;

import android.content.Context;

public class AppHandlerFactory {

    public VoiceAppHandler create(Context context) {
        return new KaraokeVoiceHandler(context);
    }
}
