package com.sellator.quavador.daemon;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.sellator.quavador.AIMonitorService;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;

/**
 * Restarts the service named in "asr.action.service.restart" (SpeechUtils.restartDaemonService
 * names "AIMonitorService"): it is stopped and started again, then this service stops.
 */
public class DaemonService extends Service {
    private static final String TAG = "DaemonService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle bundle = intent == null ? null : intent.getExtras();
        String name = bundle == null ? null : bundle.getString("asr.action.service.restart");
        MyLog.d(TAG, "restart:" + name);
        if ("AIMonitorService".equals(name)) {
            stopService(new Intent(this, AIMonitorService.class));
            SpeechUtils.startMonitorFrom(this, "");
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
