/*
 * Supplies the default voice app handler, building a fresh instance from the given context on
 * every call.
 */
package app.karaoke;

import android.content.Context;

public class DefaultMusicHandlerFactory {

    public VoiceAppHandler createHandler(Context context) {
        return new ChangbaVoiceSkill(context);
    }
}
