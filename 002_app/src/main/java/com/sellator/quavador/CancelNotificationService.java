package com.sellator.quavador;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Before Android O a foreground service shows its notification. A service that went foreground
 * with id 10 starts this one, which takes the same id and drops it again, so the notification
 * goes away while the first service stays foreground.
 */
public class CancelNotificationService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(10, new Notification());
        stopForeground(true);
        stopSelf();
        return START_NOT_STICKY;
    }
}
