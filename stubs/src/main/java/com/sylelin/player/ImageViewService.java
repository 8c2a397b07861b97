// Stands for the image-view service of the maker's player library (com.sylelin.player ships only
// VideoPlayer and its resource tables). Only what SpeechUtils.sendPlayerAction sends: the
// "player.action" option is taken and logged.
package com.sylelin.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class ImageViewService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("ImageViewService", "player.action:" + (intent == null ? null : intent.getStringExtra("player.action")));
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
