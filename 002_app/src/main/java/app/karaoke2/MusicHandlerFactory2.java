/*
 * Supplies the command handler that forwards recognized voice text to the music app.
 */
package app.karaoke2;

import android.content.Context;

public class MusicHandlerFactory2 {
    public CommandHandler createHandler(Context context) {
        return new QqMusicHandler(context);
    }
}
