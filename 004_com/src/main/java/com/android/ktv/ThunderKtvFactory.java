/*
 * Creates a ThunderKaraokeController bound to the supplied Android context.
 */
package com.android.ktv;

import android.content.Context;

public class ThunderKtvFactory {
    public KtvController createController(Context context) {
        return new ThunderKaraokeController(context);
    }
}
