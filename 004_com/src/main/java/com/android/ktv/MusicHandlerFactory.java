/*
 * Returns a new HayKtvVoiceController for the given context on each call.
 */
package com.android.ktv;

import android.content.Context;

public class MusicHandlerFactory {
    public KtvController createController(Context context) {
        return new HayKtvVoiceController(context);
    }
}
