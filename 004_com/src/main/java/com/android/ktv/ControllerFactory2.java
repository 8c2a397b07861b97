/*
 * Creates a MiguKaraokeController bound to the given context, returned as a KtvController.
 */
package com.android.ktv;

import android.content.Context;

public class ControllerFactory2{
    public KtvController createController(Context context){
        return new MiguKaraokeController(context);
    }
}
