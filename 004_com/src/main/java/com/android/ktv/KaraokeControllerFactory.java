/*
 * Supplies the default KtvController, a KaraokeAppController bound to the given Context.
 */
package com.android.ktv;

import android.content.Context;

public class KaraokeControllerFactory {
    public KtvController createController(Context context) {
        return new KaraokeAppController(context);
    }
}
