/*
 * Builds the VoiceAppHandler backed by KaraokeVoiceSkill for a given Context.
 */
package app.karaoke;

import android.content.Context;

public class AltHandlerFactory {
    public VoiceAppHandler create(Context context) {
        return new KaraokeVoiceSkill(context);
    }
}
