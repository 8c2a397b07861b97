package com.android.live;

import android.content.Context;

public class AdFactory {
    public LiveSource create(Context context) {
        return new LiveProvider(context);
    }
}
