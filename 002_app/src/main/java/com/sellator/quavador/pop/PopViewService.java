/*
 * Foreground service that, when started with the action asr.display.user.dot, adds a small square
 * overlay window at the top right for about six seconds, then removes it and stops itself. Every
 * start also re-arms a 15 s stop, so the service stops at the latest 15 s after its last start,
 * whatever the action. All timing runs through one Handler on the main looper, created in
 * onCreate. popView and windowManager hold the attached view so removePopView and onDestroy can
 * detach it. The window type is chosen from the app's target SDK and whether overlays are allowed.
 */
package com.sellator.quavador.pop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.app.NotificationCompat;

import com.sellator.quavador.R;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

public class PopViewService extends Service {
    private static String TAG = "PopViewService";
    /**
     * Overlay now attached to the window manager, or null when none is shown.
     */
    FrameLayout popView;
    WindowManager windowManager;
    /**
     * Stops the service 15 s after the latest onStartCommand, which cancels and re-posts it each
     * time.
     */
    private final Runnable stopServiceRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                MyLog.d(PopViewService.TAG, "stop service");
                PopViewService.this.stopSelf();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    };
    /**
     * Main-looper handler for both runnables, so view removal and stopSelf run on the UI thread.
     */
    Handler handler;
    private Context context;
    /**
     * Ticks left before the overlay is removed; showPopView resets it to 6.
     */
    int countdown = 6;
    /**
     * Re-posts itself before checking the count, so the loop ends only when the removeCallbacks
     * below drops the copy just posted; only then are the view detached and the service stopped.
     */
    Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            PopViewService popViewService = PopViewService.this;
            popViewService.countdown--;
            PopViewService.this.handler.postDelayed(PopViewService.this.countdownRunnable, 1000);
            if (PopViewService.this.countdown < 0) {
                PopViewService.this.handler.removeCallbacks(PopViewService.this.countdownRunnable);
                PopViewService.this.removePopView();
                PopViewService.this.stopSelf();
            }
        }
    };

    /**
     * Does nothing when no overlay is shown. The field is cleared only after removeView succeeds;
     * a failure is printed and popView stays set.
     */
    private synchronized void removePopView() {
        try {
            if (!(this.popView == null || this.windowManager == null)) {
                this.windowManager.removeView(this.popView);
                this.popView = null;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void showPopView() {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        this.windowManager = (WindowManager) getSystemService("window");
        // Below API 23, drawing overlays is taken as allowed.
        boolean canDrawOverlays = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.canDrawOverlays(this) : true;
        // Apps targeting below API 26 use TYPE_PHONE, or TYPE_TOAST without the permission. Apps
        // targeting API 26 or later need TYPE_APPLICATION_OVERLAY, so without the permission
        // nothing is shown and no countdown starts.
        if (BaseUtils.getTargetSdkVersion(this.context) < Build.VERSION_CODES.O) {
            if (canDrawOverlays) {
                layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            } else {
                layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
            }
        } else if (canDrawOverlays) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            MyLog.e(TAG, "overlay error!");
            return;
        }
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        layoutParams.dimAmount = 0.0f;
        // Touches outside the window pass to the windows behind it; width and height both come
        // from main_menu_width, giving a square.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        layoutParams.width = this.context.getResources().getDimensionPixelSize(R.dimen.main_menu_width);
        layoutParams.height = this.context.getResources().getDimensionPixelSize(R.dimen.main_menu_width);
        // Detaches an overlay left from an earlier start before the new one is added.
        removePopView();
        this.popView = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.activity_overlay, null);
        this.popView.setFocusable(true);
        // One retry with TYPE_TOAST. A second failure propagates to onStartCommand, which only logs
        // it.
        try {
            this.windowManager.addView(this.popView, layoutParams);
        } catch (Exception e) {
            MyLog.e(TAG, "create type_system_alert error!!");
            layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
            this.windowManager.addView(this.popView, layoutParams);
        }
        this.popView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Countdown is reset after posting. The first tick at 100 ms takes it from 6 to 5; the tick
        // that takes it to -1, 6 s later, removes the view and stops the service.
        this.handler.postDelayed(this.countdownRunnable, 100);
        this.countdown = 6;
    }

    /**
     * Posts the notification only on API 26 and later, on a high-importance channel with id 10;
     * API 34 and later also pass the short-service type. Failures are logged, not thrown.
     */
    private void startAsForeground() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "com.sellator.quavador";
                NotificationChannel notificationChannel = new NotificationChannel(channelId, "VOICE SERVICE", NotificationManager.IMPORTANCE_HIGH);
                ((NotificationManager) getSystemService("notification")).createNotificationChannel(notificationChannel);
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId).setOngoing(true).setSmallIcon(R.drawable.ic_notify).setPriority(NotificationCompat.PRIORITY_MIN).setCategory("service").build();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(10, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
                } else {
                    startForeground(10, notification);
                }
            }
        } catch (Exception e) {
            MyLog.e(TAG, e.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The handler is created here, and onStartCommand and both runnables use it.
     */
    @Override
    public void onCreate() {
        MyLog.d(TAG, "onCreate");
        super.onCreate();
        this.context = this;
        this.popView = null;
        this.windowManager = null;
        this.handler = new Handler(getMainLooper());
    }

    /**
     * Cancels the pending 15 s stop and detaches an overlay that is still attached; exceptions
     * from removeView are printed.
     */
    @Override
    public void onDestroy() {
        MyLog.d(TAG, "onDestroy");
        super.onDestroy();
        try {
            this.handler.removeCallbacks(this.stopServiceRunnable);
            if (this.popView != null) {
                this.windowManager.removeView(this.popView);
                this.popView = null;
            }
        } catch (IllegalArgumentException illegalArgumentException) {
            illegalArgumentException.printStackTrace();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Goes foreground first, then restarts the 15 s stop timer. Only the action
     * asr.display.user.dot shows the overlay. A null intent, missing extras, an empty action,
     * asr.display.device.info or any other value just returns the default result.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startAsForeground();
        this.handler.removeCallbacks(this.stopServiceRunnable);
        this.handler.postDelayed(this.stopServiceRunnable, 15000);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String action = extras.getString("asr.display.action");
                if (TextUtils.isEmpty(action)) {
                    return super.onStartCommand(intent, flags, startId);
                }
                if (action.equals("asr.display.device.info")) {
                    return super.onStartCommand(intent, flags, startId);
                }
                if (action.equals("asr.display.user.dot")) {
                    try {
                        showPopView();
                    } catch (Exception e) {
                        MyLog.e(TAG, "create pop view error.");
                    }
                    return super.onStartCommand(intent, flags, startId);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
