/*
 * Creates a new DbMusicHandler, bound to the given context, on each call.
 */
package com.android.ktv;

import android.content.Context;

public class DbMusicHandlerFactory {

    public KtvController createController(Context context) {
        return new DbMusicHandler(context);
    }
}
