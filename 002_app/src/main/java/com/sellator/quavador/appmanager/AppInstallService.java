package com.sellator.quavador.appmanager;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.sellator.quavador.log.MyLog;

import app.update.AppUpdateDialog;

/**
 * Offers to install the app whose update description is at "app.install.url.config" (sent by
 * SpeechUtils.startAppInstall*): AppUpdateDialog reads it and shows the download dialog. The
 * dialog's handlers need a looper, so each request runs on its own looper thread, as AsrCancelTask
 * runs it.
 */
public class AppInstallService extends Service {
    private static final String TAG = "AppInstall";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle bundle = intent == null ? null : intent.getExtras();
        final String url = bundle == null ? null : bundle.getString("app.install.url.config");
        MyLog.d(TAG, "install:" + url + ", keyword:" + (bundle == null ? null : bundle.getString("app.install.keyword")));
        if (!TextUtils.isEmpty(url)) {
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    new AppUpdateDialog(AppInstallService.this, true, url).checkForUpdate();
                    Looper.loop();
                }
            }.start();
        }
        return START_NOT_STICKY;
    }
}
