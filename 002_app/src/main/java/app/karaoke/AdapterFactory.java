/*
 * Supplies the voice handler that serves karaoke requests to the rest of the app.
 */
package app.karaoke;

import android.content.Context;

public class AdapterFactory {
    public VoiceAppHandler createAdapter(Context context) {
        return new KaraokeAppAdapter(context);
    }
}
