/*
 * Creates a new karaoke command handler for the given context on each call.
 */
package app.karaoke;

import android.content.Context;

public class KaraokeFactory2
{
    public VoiceAppHandler createHandler(Context context)
    {
        return new KaraokeCommandHandler2(context);
    }
}
