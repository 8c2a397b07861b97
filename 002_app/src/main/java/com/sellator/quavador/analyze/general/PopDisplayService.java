/*
 * Shows a centered overlay window listing device details (identifiers, OS and model, memory, MAC
 * and IPv4 address, a stored channel value) when the service is started with a matching intent
 * extra, and closes it after a countdown. onStartCommand hands off to showDeviceInfoPopup. That
 * method picks a window type from overlay permission and target SDK, inflates and adds the view,
 * fills its text fields and starts a one-second countdown on mainHandler. When overlay permission
 * is missing, it builds a second copy of the view, and messageHandler re-adds both views in turn
 * so they stay on top. Timeout, back key and onDestroy remove popupView and send message 2, which
 * cancels the re-add loop and removes the copy; a click does the same without stopping the
 * service.
 */
package com.sellator.quavador.analyze.general;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellator.quavador.R;
import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.ScreenUtils;

import app.authorize.AuthorizeInfo;

import app.device.AppConfig;
import app.device.SystemHelper;

public class PopDisplayService extends Service {
    private static String logTag = PopDisplayService.class.getSimpleName();
    private Context context;

    WindowManager windowManager = null;
    Handler mainHandler;

    LinearLayout popupView = null;
    LinearLayout fallbackView = null;
    WindowManager.LayoutParams popupParams = null;
    WindowManager.LayoutParams fallbackParams = null;

    /**
     * showDeviceInfoPopup sets this to 15 before posting countdownTask, so on that path the popup
     * closes about 15 seconds after it appears.
     */
    int remainingSeconds = 6; // 需要显示的秒数
    /**
     * Ticks once per second on mainHandler. Each tick decrements, reposts itself, and at zero
     * removes the popup and stops the service; starting from 15, the fifteenth tick brings the
     * count to 0.
     */
    Runnable countdownTask= new Runnable() {
        @Override
        public void run() {
            remainingSeconds--;
            mainHandler.postDelayed(countdownTask, 1000);
            if(remainingSeconds <= 0) {
                // The repost above happens before the zero check, so this removal is what cancels
                // the already queued next tick.
                mainHandler.removeCallbacks(countdownTask);
                dismissPopup();
                stopSelf();
            }
        }
    };

    /**
     * Static, so one flag is shared by every instance of this class in the process; message 2 sets
     * it and the end of showDeviceInfoPopup clears it, and messages 1 and 3 do nothing while it is
     * true.
     */
    private static boolean dismissed = false;
    /**
     * Period in milliseconds of the re-add loops. The fallback loop starts at half of it, so with
     * 3500 the copy is re-added at 1750, 5250 and 8750 ms and the main view at 3500 and 7000 ms,
     * alternating.
     */
    private int displayDuration = 3500;
    /**
     * Created with the no-argument constructor, so it uses the looper of the thread that
     * constructs the service. Message 1 re-adds popupView, 3 re-adds fallbackView, and 2 stops
     * both loops and removes the copy.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (!dismissed) {
                        try {
                            if (windowManager != null && popupView != null) {
                                // Removing and adding again puts the view back at the top of the
                                // window stack, above overlays added since; exceptions are
                                // swallowed so a failed add does not end the loop.
                                if (popupView.isAttachedToWindow()) {
                                    windowManager.removeView(popupView);
                                    windowManager.addView(popupView, popupParams);
                                } else {
                                    windowManager.addView(popupView, popupParams);
                                }
                                popupView.bringToFront();
                            }
                        } catch (Exception e) {
                        }
                        // Reschedules itself whether or not the add succeeded; only removal of
                        // message 1 or dismissed being true ends the loop.
                        messageHandler.sendEmptyMessageDelayed(1, displayDuration);
                    }
                    break;
                case 2:
                    // Both pending loops are cancelled and dismissed is set, so neither a queued
                    // nor a future re-add message can put a view back.
                    messageHandler.removeMessages(1);
                    messageHandler.removeMessages(3);
                    dismissed = true;
                    if (windowManager != null && fallbackView != null) {
                        try {
                            windowManager.removeView(fallbackView);
                        } catch (Exception e) {
                        }
                        // popupView is not touched here; each sender of message 2 clears its own
                        // reference to it.
                        fallbackView = null;
                    }
                    break;
                case 3:
                    if (!dismissed) {
                        try {
                            if (windowManager != null && fallbackView != null) {
                                if (fallbackView.isAttachedToWindow()) {
                                    windowManager.removeView(fallbackView);
                                    windowManager.addView(fallbackView, fallbackParams);
                                } else {
                                    windowManager.addView(fallbackView, fallbackParams);
                                }
                                popupView.bringToFront();
                            }
                        } catch (Exception e) {
                        }
                        messageHandler.sendEmptyMessageDelayed(3, displayDuration);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Removes popupView and sends message 2 so the fallback copy and both re-add loops go too. It
     * does nothing when popupView is already null, as after a click.
     */
    private synchronized void dismissPopup() {
        try {
            if (popupView != null && windowManager != null) {
                try {
                    windowManager.removeView(popupView);
                } catch (Exception e) {
                }
                messageHandler.sendEmptyMessage(2);
                popupView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on each matching start command. With target SDK below O the type is TYPE_PHONE when
     * overlays are allowed, else TYPE_TOAST; from O on, overlays must be allowed or the method
     * logs and returns before any view or countdown exists.
     */
    private void showDeviceInfoPopup() {
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        ScreenUtils.setCustomDensity(this);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // Stays true below API M, where there is no runtime overlay check.
        boolean canDrawOverlays = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canDrawOverlays = Settings.canDrawOverlays(this);
        }
        int apiLevel = BaseUtils.getTargetSdkVersion( context);
        if(apiLevel < android.os.Build.VERSION_CODES.O) {
            if (canDrawOverlays ) {
                params.type = WindowManager.LayoutParams.TYPE_PHONE;
            } else {
                params.type = WindowManager.LayoutParams.TYPE_TOAST;
            }
        } else {
            if(!canDrawOverlays) {
                MyLog.e(logTag, "overlay error!");
                return;
            }
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        params.format = PixelFormat.RGBA_8888;
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        // Dimming behind is only requested when overlays are allowed; FLAG_NOT_TOUCH_MODAL lets
        // touches outside the view reach the windows beneath.
        if(canDrawOverlays)   {
            params.dimAmount = 0.5f;
            params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        } else {
            params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }
        params.gravity = Gravity.CENTER;
        params.width = context.getResources().getDimensionPixelSize(R.dimen.px904dp) ;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        LayoutInflater inflater = LayoutInflater.from(this);
        // A repeated start replaces the previous view instead of stacking a second one.
        if (popupView != null) {
            try {
                windowManager.removeView(popupView);
            } catch (Exception e) {
            }
        }
        popupView = (LinearLayout) inflater.inflate(
                R.layout.device_information_dialog_layout,null);
        // Focus is what lets the key listener below receive the back key.
        popupView.setFocusable(true);
        popupView.requestFocus();
        // A click removes the view and ends the loops but does not stop the service; countdownTask
        // still runs to zero and then calls stopSelf, where dismissPopup finds popupView null and
        // does nothing.
        popupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    windowManager.removeView(popupView);
                } catch (Exception e) {
                }
                messageHandler.sendEmptyMessage( 2);
                popupView = null;
            }
        });
        popupView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // The back key is consumed for both down and up, but only ACTION_DOWN closes, so
                // one press closes once.
                if (i == KeyEvent.KEYCODE_BACK){
                    if(keyEvent.getAction() == KeyEvent.ACTION_DOWN){
                        dismissPopup();
                        stopSelf();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        // If the chosen window type is refused, the add is retried once as TYPE_TOAST. If that
        // second add fails too, nothing is shown.
        try {
            windowManager.addView(popupView, params);
        } catch (Exception e) {
            MyLog.e(logTag, "create type_system_alert error!!");
            params.type = WindowManager.LayoutParams.TYPE_TOAST;
            try {
                windowManager.removeView(popupView);
            } catch (Exception e2) {

            }
            try {
                windowManager.addView(popupView, params);
            } catch (Exception e2) {
                popupView = null;
                return;
            }
        }
        // 显示硬件版本，软件版本，soft_uuid, 唯一id,总空间，可用内存，ip地址，频道id

        TextView tvHardVersion = popupView.findViewById(R.id.tv_hard_version);
        TextView tvSoftUUID = popupView.findViewById(R.id.tv_soft_uuid);
        TextView tvTotalStorageSpace = popupView.findViewById(R.id.tv_total_storage_space);
        TextView tvOSVersion = popupView.findViewById(R.id.tv_os_version);
        TextView tvAvailableStorageSpace = popupView.findViewById(R.id.tv_available_storage_space);
        TextView tvAvailableInternalStorageSpace = popupView.findViewById(R.id.tv_available_internal_storage_space);
        TextView tvTvMac = popupView.findViewById(R.id.tv_mac);
        TextView tvAddress = popupView.findViewById(R.id.tv_address);
        TextView tvChannelId = popupView.findViewById(R.id.tv_channel_id);
        tvHardVersion.setText(context.getString(R.string.pscm_id) + ReadPSCMID());
        tvSoftUUID.setText(context.getString(R.string.soft_uuid) + CustomerController.getInstance(context).getSoftUUID());
        tvTotalStorageSpace.setText(context.getString(R.string.tv_hardware_version) + BaseUtils.getDeviceModel());
        tvOSVersion.setText(context.getString(R.string.os_version) + BaseUtils.getOSVersionDisplayID());
        tvAvailableStorageSpace.setText(context.getString(R.string.total_memory_size) + SystemHelper.getTotalMemory());
        tvAvailableInternalStorageSpace.setText(context.getString(R.string.available_memory_size) + BaseUtils.getAvailableInternalMemorySize(context));
        String macAddress = BaseUtils.getMac();
        // The eth0 address replaces the BaseUtils one when the config flag is set or the first
        // lookup returned empty.
        if( AppConfig.useFallbackMac || TextUtils.isEmpty(macAddress)) {
            macAddress = SystemHelper.readEth0Mac();
        }
        tvTvMac.setText(context.getString(R.string.mac) + macAddress);
        tvAddress.setText(context.getString(R.string.local_ipv4_address) + BaseUtils.getLocal_IPV4_Address());
        SharedPrefsCtl sp = new SharedPrefsCtl(AuthorizeInfo.getSharedPrefsFileName());
        // With no stored value the default null is concatenated, so the field reads "Channel
        // ID:null".
        String channelId = sp.load(context,"userId",null);
        tvChannelId.setText("Channel ID:" + channelId);

        popupView.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        remainingSeconds = 15;
        remainingSeconds = 15;
        // Removing before posting means a repeated start restarts the 15-second countdown rather
        // than running two in parallel.
        mainHandler.removeCallbacks(countdownTask);
        mainHandler.postDelayed(countdownTask, 1000);
        // Here the window was added as TYPE_TOAST, so a second identical view is built and both
        // are re-added in turn by messages 3 and 1.
        if (!canDrawOverlays) {
            // add fallback;
            this.popupParams = new WindowManager.LayoutParams();
            // popupParams is only set here, and message 1, which reads it, is only scheduled here.
            this.popupParams.copyFrom(params);

            this.fallbackView = (LinearLayout) inflater.inflate(
                    R.layout.device_information_dialog_layout,null);
            this.fallbackParams = new WindowManager.LayoutParams();
            this.fallbackParams.copyFrom(params);

            TextView tvHardVersion2 = fallbackView.findViewById(R.id.tv_hard_version);
            TextView tvSoftUUID2 = fallbackView.findViewById(R.id.tv_soft_uuid);
            TextView tvTotalStorageSpace2 = fallbackView.findViewById(R.id.tv_total_storage_space);
            TextView tvOSVersion2 = fallbackView.findViewById(R.id.tv_os_version);
            TextView tvAvailableStorageSpace2 = fallbackView.findViewById(R.id.tv_available_storage_space);
            TextView tvAvailableInternalStorageSpace2 = fallbackView.findViewById(R.id.tv_available_internal_storage_space);
            TextView tvTvMac2 = fallbackView.findViewById(R.id.tv_mac);
            TextView tvAddress2 = fallbackView.findViewById(R.id.tv_address);
            TextView tvChannelId2 = fallbackView.findViewById(R.id.tv_channel_id);
            tvHardVersion2.setText(context.getString(R.string.pscm_id) + ReadPSCMID());
            tvSoftUUID2.setText(context.getString(R.string.soft_uuid) + CustomerController.getInstance(context).getSoftUUID());
            tvTotalStorageSpace2.setText(context.getString(R.string.tv_hardware_version) + BaseUtils.getDeviceModel());
            tvOSVersion2.setText(context.getString(R.string.os_version) + BaseUtils.getOSVersionDisplayID());
            tvAvailableStorageSpace2.setText(context.getString(R.string.total_memory_size) + SystemHelper.getTotalMemory());
            tvAvailableInternalStorageSpace2.setText(context.getString(R.string.available_memory_size) + BaseUtils.getAvailableInternalMemorySize(context));
            tvTvMac2.setText(context.getString(R.string.mac) + macAddress);
            tvAddress2.setText(context.getString(R.string.local_ipv4_address) + BaseUtils.getLocal_IPV4_Address());
            tvChannelId2.setText("Channel ID:" + channelId);
            // Message 3 first fires after half the period, so the two re-adds alternate rather
            // than coincide.
            messageHandler.sendEmptyMessageDelayed(3, displayDuration / 2);
            messageHandler.sendEmptyMessageDelayed(1, displayDuration);
        }
        // Cleared last; the queued messages 1 and 3 run on the looper only after this method
        // returns, so they see false and proceed.
        dismissed = false;
    }
    /**
     * Reads text from AppConfig.pscmDir, then AppConfig.pscmDownloadDir, then /system/etc/pscmid,
     * stopping at the first non-empty result, and keeps only its ASCII digits. For example "ID:
     * 12-34\n" gives "1234"; empty content from all three gives "000001", while content with no
     * digits gives an empty string.
     */
    public String ReadPSCMID(){
        String id="";
        String content = "";
        try{
            content = BaseUtils.convertCodeAndGetText(AppConfig.pscmDir);
            if(TextUtils.isEmpty(content)) {
                content = BaseUtils.convertCodeAndGetText(AppConfig.pscmDownloadDir);
            }
            if(TextUtils.isEmpty(content)) {
                content = BaseUtils.convertCodeAndGetText("/system/etc/pscmid");
            }
        }
        catch(Exception e){
            // An exception skips the remaining sources and leaves content at its last value, so an
            // empty result falls to the default below.
            e.printStackTrace();
        }
        if(TextUtils.isEmpty(content)) {
            id = "000001";
        } else {
            for (int i = 0; i < content.length(); i++) {
                char character = content.charAt(i);
                if (character >= '0' && character <= '9') {
                    id += character;
                }
            }
        }
        MyLog.d("mark","当前客户ID："+id);
        return id;
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        MyLog.d(logTag, "onCreate");
        super.onCreate();
        this.context = this;
        this.popupView = null;
        this.windowManager = null;
        mainHandler = new Handler(context.getMainLooper());
    }

    @Override
    public void onDestroy() {
        // Message 2 is sent below but handled on the looper after onDestroy returns, where it
        // cancels queued re-adds and removes the fallback copy.
        MyLog.d(logTag, "onDestroy");
        super.onDestroy();
        try {
            if (popupView != null) {
                try {
                    windowManager.removeView(popupView);
                } catch (Exception e) {

                }
                messageHandler.sendEmptyMessage(2);
                popupView = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the extra "asr.display.action" equal to "asr.display.device.info" shows the popup;
        // any other start, including a null intent, just returns the value from Service.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String action = bundle.getString("asr.display.action");
                if (!TextUtils.isEmpty(action)) {
                    if (action.equals("asr.display.device.info")) {
                        showDeviceInfoPopup();
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
