/*
 * Factory whose createController builds a new KtvVoiceCommand for the given context.
 */
package com.android.ktv;

import android.content.Context;

public class KtvHandlerFactory2 {
    public KtvController createController(Context context) {
        return new KtvVoiceCommand(context);
    }

}
