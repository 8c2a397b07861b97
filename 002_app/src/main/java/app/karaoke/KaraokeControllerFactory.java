/*
 * Supplies a KaraokeVoiceController as the VoiceAppHandler for the given Context.
 */
package app.karaoke;

import android.content.Context;

public class KaraokeControllerFactory {
    public VoiceAppHandler createHandler(Context context) {
        return new KaraokeVoiceController(context);
    }
}
