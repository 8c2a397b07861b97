package snacks;

import android.content.Context;

/**
 * Makes the handler of the Moran launcher's snacks page.
 */
public class CommandHandlerFactory {
    public CommandHandler createHandler(Context context) {
        return new LauncherCommandHandler(context);
    }
}
