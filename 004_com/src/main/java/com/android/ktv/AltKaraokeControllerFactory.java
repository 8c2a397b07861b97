/*
 * Creates the alternative KtvController, a KaraokeProvider bound to the given Context.
 */
package com.android.ktv;

import android.content.Context;

public class AltKaraokeControllerFactory {
    public KtvController createAltController(Context context) {
        return new KaraokeProvider(context);
    }
}
