/*
 * Returns a new ShineKtvCommandHandler for the given Context, typed as the common VoiceAppHandler.
 */
package app.karaoke;

import android.content.Context;

public class OtherHandlerFactory {
    public VoiceAppHandler create(Context context) {
        return new ShineKtvCommandHandler(context);
    }
}
