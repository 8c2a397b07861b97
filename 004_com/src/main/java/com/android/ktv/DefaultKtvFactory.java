/*
 * Supplies the default voice karaoke controller for a given context.
 */
package com.android.ktv;

import android.content.Context;

public class DefaultKtvFactory {
    public KtvController createController(Context context) {
        return new KaraokeVoiceController(context);
    }
}
