/*
 * Supplies a ThunderKaraokeAgent built on the given context as the voice handler.
 */
package app.karaoke;

import android.content.Context;

public class ThunderAgentFactory {
    public VoiceAppHandler createAgent(Context context) {
        return new ThunderKaraokeAgent(context);
    }
}
