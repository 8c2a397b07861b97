package com.android.video;

import android.content.Context;

public class IqiyiVideoFactory {
    public VideoController createHandler(Context context) {
        VideoController videoHandler = new IqiyiVideoHandler(context);

        return videoHandler;
    }
}
