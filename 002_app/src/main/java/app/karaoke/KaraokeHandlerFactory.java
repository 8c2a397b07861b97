/*
 * Returns a new KaraokeTvHandler for the given Context, typed as the common VoiceAppHandler.
 */
package app.karaoke;

import android.content.Context;

public class KaraokeHandlerFactory {
    public VoiceAppHandler create(Context context) {
        return new KaraokeTvHandler(context);
    }
}
