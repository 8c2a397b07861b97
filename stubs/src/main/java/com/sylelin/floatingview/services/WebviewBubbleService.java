// Stands for the web-view bubble service of the maker's "floatingview" library, of which only the
// resource tables ship. Only what SpeechUtils.sendWebviewBubbleAction sends: the "webview.bublle"
// option is taken and logged.
package com.sylelin.floatingview.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class WebviewBubbleService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("WebviewBubbleService", "webview.bublle:" + (intent == null ? null : intent.getStringExtra("webview.bublle")));
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
