package app.karaoke2;

import android.content.Context;

/**
 * Simple factory for creating the karaoke handler.
 */
public class HandlerFactory {

    /**
     * Each call returns a new handler bound to the given context.
     */
    public CommandHandler createHandler(Context context) {
        return new KaraokeVoiceHandler(context);
    }

}
