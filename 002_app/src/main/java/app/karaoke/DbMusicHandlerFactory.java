/*
 * Supplies a DbMusicHandler as the VoiceAppHandler, building a new one per call.
 */
package app.karaoke;

import android.content.Context;

public class DbMusicHandlerFactory {
    public VoiceAppHandler create(Context context) {
        return new DbMusicHandler(context);
    }
}
