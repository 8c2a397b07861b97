/*
 * Supplies a KtvVoiceHandler3, built with the given context, whenever a KtvController is
 * requested.
 */
package com.android.ktv;

import android.content.Context;

public class KtvHandlerFactory {

    public KtvController createController(Context context) {
        return new KtvVoiceHandler3(context);
    }
}
