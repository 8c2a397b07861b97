/*
 * Supplies a KaraokeCommandHandler built on the given context as the voice handler.
 */
package app.karaoke;

import android.content.Context;

public class DefaultAgentFactory {
    public VoiceAppHandler createAgent(Context context) {
        return new KaraokeCommandHandler(context);
    }
}
