/*
 * Returns a new KtvVoiceHandler2 bound to the supplied context on each call.
 */
package com.android.ktv;

import android.content.Context;

public class KtvVoiceHandler2Factory  {

    public KtvController createController(Context context) {
        return new KtvVoiceHandler2(context);
    }
}
