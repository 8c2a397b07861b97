/*
 * Supplies a KtvVoiceController as the VoiceAppHandler, building a new one per call.
 */
package app.karaoke;

import android.content.Context;

public class GenericAppHandlerFactory {
    public VoiceAppHandler create(Context context) {
        return new KtvVoiceController(context);
    }
}
