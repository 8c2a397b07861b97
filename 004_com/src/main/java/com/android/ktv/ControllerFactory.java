/*
 * Supplies the KtvController implementation, always a voice controller bound to the given context.
 */
package com.android.ktv;

import android.content.Context;

public class ControllerFactory {

    public KtvController createController(Context context) {
        return new KtvVoiceController(context);
    }
}
