/*
 * Supplies the karaoke voice handler, a KtvVoiceController2 bound to the given Context.
 */
package app.karaoke;

import android.content.Context;

public class HandlerFactory {
    public VoiceAppHandler create(Context context) {
        return new KtvVoiceController2(context);
    }
}
