/*
 * Supplies the handler for voice text; each call builds a new VoiceMusicCommands.
 */
package app.karaoke2;

import android.content.Context;

public class CommandHandlerFactory {
    public CommandHandler createHandler(Context context) {
        return new VoiceMusicCommands(context);
    }
}
