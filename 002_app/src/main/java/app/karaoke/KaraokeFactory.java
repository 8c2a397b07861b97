/*
 * Builds a new KaraokeController per call, typed as VoiceAppHandler.
 */
package app.karaoke;

import android.content.Context;

public class KaraokeFactory {
    public VoiceAppHandler createController(Context context) {
        return  new KaraokeController(context);
    }
}
