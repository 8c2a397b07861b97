/*
 * Turns start intents whose "asr.karaoke" extra is "asr.karaoke.open" or "asr.karaoke.close" into
 * open and close messages for one handler. An open starts karaoke recording, or forwards the
 * action to the monitor service when the package is missing. A close cancels pending opens, stops
 * recording and forwards the close action. Pending opens are also removed when the service is
 * destroyed.
 */
package com.sellator.quavador.analyze.general;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;

import karaoke.KaraokeController;

public class GeneralService extends Service {
    private static String TAG = "GeneralService";

    private Context context;

    /**
     * Message codes for the handler, plus the delay in ms between repeated open checks.
     */
    private int openMessage = 401;
    private long checkIntervalMs = 3000;
    private int closeMessage = 402;

    /**
     * Bound to the looper of the thread that constructs the service.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // While "com.sellator.smartcontrol" is installed, open is repeated every 3 s until a
            // close removes it. Otherwise the open action is sent once.
            if (message.what == openMessage) {
                if (BaseUtils.checkPackageInstalled(context, "com.sellator.smartcontrol")) {
                    KaraokeController.getInstance(context).startRecord();
                    handler.sendEmptyMessageDelayed(openMessage, checkIntervalMs);
                } else {
                    SpeechUtils.sendActionToMonitorService(context, "asr.karaoke", "asr.karaoke.open");
                }
            } else if (message.what == closeMessage) {
                handler.removeMessages(openMessage);
                KaraokeController.getInstance(context).stopRecord();
                SpeechUtils.sendActionToMonitorService(context, "asr.karaoke", "asr.karaoke.close");
            }
            return false;
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        MyLog.d(TAG, "onCreate");
        super.onCreate();
        // The handler reads this field, and onStartCommand only runs after onCreate, so it is set
        // before any message arrives.
        this.context = this;
    }

    @Override
    public void onDestroy() {
        MyLog.d(TAG, "onDestroy");
        handler.removeMessages(openMessage);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String karaoke = bundle.getString("asr.karaoke");
                if (!TextUtils.isEmpty(karaoke)) {
                    if (karaoke.equals("asr.karaoke.open")) {
                        // Removing first keeps repeated open intents from starting parallel repeat
                        // chains.
                        handler.removeMessages(openMessage);
                        handler.sendEmptyMessage(openMessage);
                    } else if (karaoke.equals("asr.karaoke.close")) {
                        handler.removeMessages(closeMessage);
                        // Closes are delayed 100 ms, and a close arriving within that window
                        // replaces the pending one, so bursts of close intents act once.
                        handler.sendEmptyMessageDelayed(closeMessage, 100);
                    }
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
