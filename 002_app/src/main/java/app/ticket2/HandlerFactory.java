package app.ticket2;

import android.content.Context;

/**
 * Makes the handler of the Moran launcher's ticket and map pages.
 */
public class HandlerFactory {
    public VoiceHandler createHandler(Context context) {
        return new TicketHandler(context);
    }
}
