/*
 * Returns a new ChangbaKtvController bound to the supplied context on each call.
 */
package com.android.ktv;

import android.content.Context;

public class ChangbaKtvControllerFactory  {

    public KtvController createController(Context context) {
        return new ChangbaKtvController(context);
    }
}
