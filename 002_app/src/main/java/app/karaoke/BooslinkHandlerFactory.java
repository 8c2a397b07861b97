package app.karaoke;

import android.content.Context;

public class BooslinkHandlerFactory {
    public VoiceAppHandler create(Context context) {
        return new BooslinkHandler(context);
    }
}
