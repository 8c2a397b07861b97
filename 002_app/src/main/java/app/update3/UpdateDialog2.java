package app.update3;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellator.quavador.R;
import com.sellator.quavador.appmanager.MyImageView;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.update.UpdateInfo;
import com.sellator.quavador.update.UpdateInfoProvider;
import com.sellator.quavador.utils.ScreenUtils;

import app.device.SystemHelper;

import java.io.File;

public class UpdateDialog2 {
    Handler tickHandler;
    private int secondsLeft = 20;
    Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            System.out.println("msg:" + msg);
            switch (msg.what) {
                case 1:
                    UpdateDialog2.this.showDialog();
                    break;
            }
        }

    };
    private UpdateInfo updateInfo;
    private String downloadUrl;
    private Context context;
    private boolean noCountdown;
    LinearLayout dialogView;
    LinearLayout backupView;
    public UpdateDialog2(Context context, boolean noCountdown) {
        dialogView = null;
        backupView = null;
        this.tickHandler = new Handler();
        titleView = null;
        backupTitleView = null;
        iconView = null;
        backupIconView = null;

        windowManager = null;
        dialogParams = null;
        backupParams = null;

        this.context = context;
        this.noCountdown = noCountdown;
        this.downloadUrl = "";
    }

    public void checkForUpdate() {
        checkForUpdateForced(false);
    }

    public void checkForUpdateForced(boolean forced) {
        System.out.println("checkDownload");
        System.out.println("check");
        new Thread() {
            public void run() {
                try {
                    if (!isNetworkConnected(UpdateDialog2.this.context)) {
                        UpdateDialog2.this.resultHandler.sendEmptyMessage(3);
                        return;
                    }
                    if (!TextUtils.isEmpty(UpdateDialog2.this.downloadUrl)) {
                        UpdateDialog2.this.resultHandler.sendEmptyMessage(1);
                        return;
                    }
                    String strUrl = SystemHelper.getUpdateUrl(UpdateDialog2.this.context);
                    UpdateDialog2.this.updateInfo = UpdateInfoProvider.getUpdateInfo(strUrl);
                    PackageInfo pkg = context.getPackageManager().getPackageInfo(UpdateDialog2.this.context.getPackageName(), 0);
                    int versionCode = pkg.versionCode;
                    if ((UpdateDialog2.this.updateInfo != null) &&
                            (forced || UpdateDialog2.isUpdateAvailable(UpdateDialog2.this.updateInfo.version, UpdateDialog2.this.updateInfo.targetVersion, versionCode, UpdateDialog2.this.noCountdown))) {
                        UpdateDialog2.this.resultHandler.sendEmptyMessage(1);
                        return;
                    }
                    UpdateDialog2.this.resultHandler.sendEmptyMessage(2);
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    UpdateDialog2.this.resultHandler.sendEmptyMessage(0);
                }
            }
        }.start();
    }

    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService("connectivity");
            if (connectivity != null) {
                NetworkInfo[] info = connectivity.getAllNetworkInfo();

                for (int i = 0; i < info.length; i++) {
                    if (info[i] != null) {
                        if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isUpdateAvailable(String remoteVersion, String targetVersion, int versionCode, boolean compareTarget) {
        System.out.println("remoteVersion:" + remoteVersion + ":" + targetVersion + " versionCode:" + versionCode);
        if (BaseUtils.parseString2Long(!TextUtils.isEmpty(remoteVersion) ? BaseUtils.getNumString(remoteVersion) : remoteVersion) > versionCode)
            return true;
        if (!compareTarget)
            return false;
        return BaseUtils.parseString2Long(!TextUtils.isEmpty(targetVersion) ? BaseUtils.getNumString(targetVersion) : targetVersion) > versionCode;
    }

    Runnable countdownTask = new Runnable() {
        public void run() {
            UpdateDialog2.this.tickHandler.postDelayed(UpdateDialog2.this.countdownTask, 1000L);
            if ((UpdateDialog2.this.dialogView != null) && (UpdateDialog2.this.windowManager != null) && (UpdateDialog2.this.titleView != null)) {
                String appTitle = BaseUtils.getAppName(UpdateDialog2.this.context) + UpdateDialog2.this.context.getString(R.string.dialog_t_update);
                String message = appTitle + "    " + UpdateDialog2.this.secondsLeft + UpdateDialog2.this.context.getString(R.string.dialog_s_countdown);
                UpdateDialog2.this.titleView.setText(message);
                if (UpdateDialog2.this.backupTitleView != null)
                    UpdateDialog2.this.backupTitleView.setText(message);
            }
            UpdateDialog2.this.secondsLeft -= 1;
            if (UpdateDialog2.this.secondsLeft < 0) {
                UpdateDialog2.this.tickHandler.removeCallbacks(UpdateDialog2.this.countdownTask);
                UpdateDialog2.this.countdownTask = null;
                UpdateDialog2.this.removeDialogView();
            }
        }
    };
    private int timeoutMs = 3500;


    private static boolean suppressed = false;

    TextView titleView, backupTitleView;
    MyImageView iconView, backupIconView;

    private void removeDialogView() {
        if ((this.dialogView != null) && (this.windowManager != null)) {
            try {
                this.windowManager.removeView(this.dialogView);
            } catch (Exception e) {
            }
            this.timeoutHandler.sendEmptyMessage(2);
            this.dialogView = null;
        }
    }

    private void startDownload() {
        if (TextUtils.isEmpty(this.downloadUrl)) {
            this.downloadUrl = this.updateInfo.getUrl();
        }
        String downloadDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Download" + File.separator;

        if (!BaseUtils.checkFolderExist(downloadDir, true)) {
            downloadDir = this.context.getCacheDir().toString() + File.separator;
        }

        String fileName = extractFileName(this.downloadUrl);
        UpdateDialog dialog = new UpdateDialog(this.context, downloadDir, fileName);
        new DownloadTask(dialog).execute(new String[]{this.downloadUrl, downloadDir, fileName});
    }
    // Periodically re-attaches the overlay views so they stay on top while shown.
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (!UpdateDialog2.suppressed) {
                        try {
                            if ((UpdateDialog2.this.windowManager != null) && (UpdateDialog2.this.dialogView != null)) {
                                if (UpdateDialog2.this.dialogView.isAttachedToWindow()) {
                                    UpdateDialog2.this.windowManager.removeView(UpdateDialog2.this.dialogView);
                                    UpdateDialog2.this.windowManager.addView(UpdateDialog2.this.dialogView, UpdateDialog2.this.dialogParams);
                                } else {
                                    UpdateDialog2.this.windowManager.addView(UpdateDialog2.this.dialogView, UpdateDialog2.this.dialogParams);
                                }
                                UpdateDialog2.this.dialogView.bringToFront();
                            }
                        } catch (Exception ex) {
                        }
                        UpdateDialog2.this.timeoutHandler.sendEmptyMessageDelayed(1, UpdateDialog2.this.timeoutMs);
                    }
                    break;
                case 2:
                    UpdateDialog2.this.timeoutHandler.removeMessages(1);
                    UpdateDialog2.this.timeoutHandler.removeMessages(3);
                    UpdateDialog2.suppressed = true;
                    if ((UpdateDialog2.this.windowManager == null) || (UpdateDialog2.this.backupView == null))
                        break;
                    try {
                        UpdateDialog2.this.windowManager.removeView(UpdateDialog2.this.backupView);
                    } catch (Exception localException1) {
                    }
                    UpdateDialog2.this.backupView = null;
                    return;
                case 3:
                    if (!UpdateDialog2.suppressed) {
                        try {
                            if ((UpdateDialog2.this.windowManager != null) && (UpdateDialog2.this.backupView != null)) {
                                if (UpdateDialog2.this.backupView.isAttachedToWindow()) {
                                    UpdateDialog2.this.windowManager.removeView(UpdateDialog2.this.backupView);
                                    UpdateDialog2.this.windowManager.addView(UpdateDialog2.this.backupView, UpdateDialog2.this.backupParams);
                                } else {
                                    UpdateDialog2.this.windowManager.addView(UpdateDialog2.this.backupView, UpdateDialog2.this.backupParams);
                                }
                                UpdateDialog2.this.dialogView.bringToFront();
                            }
                        } catch (Exception ex) {
                        }
                        UpdateDialog2.this.timeoutHandler.sendEmptyMessageDelayed(3, UpdateDialog2.this.timeoutMs);
                    }
                    break;
            }
        }
    };
    WindowManager windowManager;
    WindowManager.LayoutParams dialogParams, backupParams;

    private String extractFileName(String url) {
        String name = null;
        if ((url != null) && (url.length() > 0)) {
            String[] seg = url.split("/");
            name = seg[(seg.length - 1)];
        }
        return name;
    }

    private StringBuffer replaceToken(String msg, String token, String replace) {
        StringBuffer sb = new StringBuffer();
        if ((!TextUtils.isEmpty(token)) && (!TextUtils.isEmpty(replace)) && (!TextUtils.isEmpty(msg))) {
            String old = msg;
            int length = token.length();
            try {
                int pos = old.indexOf(token);
                while (pos >= 0) {
                    sb.append(old.substring(0, pos));
                    sb.append(replace);
                    pos += length;
                    if (pos >= old.length()) {
                        return sb;
                    }
                    old = old.substring(pos);
                    pos = old.indexOf(token);
                }
                sb.append(old);
            } catch (Exception e) {
                e.printStackTrace();
                return new StringBuffer(msg);
            }
        }
        return sb;
    }

    private void showDialog() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        this.windowManager = ((WindowManager) this.context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
        ScreenUtils.setCustomDensity(this.context);

        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.canDrawOverlays(this.context);
        }
        if (BaseUtils.getTargetSdkVersion(this.context) < Build.VERSION_CODES.O) {
            if (hasPermission)
                params.type = WindowManager.LayoutParams.TYPE_PHONE;
            else
                params.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else if (hasPermission)
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else {
            MyLog.e("update", "overlay error!");
            return;
        }

        params.format = PixelFormat.RGBA_8888;
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        if (hasPermission) {
            params.dimAmount = 0.5F;
            params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        } else {
            params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }
        params.gravity = Gravity.CENTER;
        int width = this.context.getResources().getDimensionPixelSize(R.dimen.overlay_alert_width);
        int height = this.context.getResources().getDimensionPixelSize(R.dimen.overlay_alert_height);

        params.width = width;
        params.height = height;

        LayoutInflater inflater = LayoutInflater.from(this.context);
        this.dialogView = ((LinearLayout) inflater.inflate(R.layout.dialog_update_overlay5, null));
        this.titleView = ((TextView) this.dialogView.findViewById(R.id.dialog_title));
        String title = BaseUtils.getAppName(this.context) + this.context.getString(R.string.dialog_t_update);
        this.titleView.setText(title);
        this.iconView = ((MyImageView) this.dialogView.findViewById(R.id.dialog_app_icon));
        StringBuffer message = new StringBuffer();
        String appVerName = this.updateInfo.getVersionName();
        if (TextUtils.isEmpty(appVerName)) {
            appVerName = this.updateInfo.getVersion();
        }
        if (!TextUtils.isEmpty(this.downloadUrl)) {
            message.append(this.context.getString(R.string.dialog_m_command_update));
        } else {
            StringBuffer desc = replaceToken(this.updateInfo.getDescription(), "\\n", "\n");
            message.append(this.context.getString(R.string.dialog_m_update) + appVerName + "\n");
            message.append(this.context.getString(R.string.dialog_m_update_update_now_or_not) + "\n");
            message.append(desc);
        }

        ((TextView) this.dialogView.findViewById(R.id.dialog_message)).setText(message);

        Button button = (Button) this.dialogView.findViewById(R.id.dialog_button);

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UpdateDialog2.this.startDownload();
                UpdateDialog2.this.removeDialogView();
            }
        });
        button.setText(this.context.getString(R.string.dialog_s_ok));
        button.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    UpdateDialog2.this.removeDialogView();
                    return true;
                }
                return false;
            }
        });
        try {
            this.windowManager.addView(this.dialogView, params);
        } catch (Exception ex) {
            MyLog.e("update", "create type_system_alert error!!");
            params.type = WindowManager.LayoutParams.TYPE_TOAST;
            try {
                this.windowManager.removeView(this.dialogView);
            } catch (Exception exx) {
            }
            try {
                this.windowManager.addView(this.dialogView, params);
            } catch (Exception exx) {
                MyLog.e("update", "create type_toast error!!");
                this.dialogView = null;
                return;
            }
        }
        button.requestFocus();
        this.iconView.setVisibility(View.VISIBLE);
        this.iconView.setImageResource(this.context.getApplicationInfo().icon);
        this.iconView.getRootView().invalidate();
        if (!this.noCountdown) {
            this.tickHandler.postDelayed(this.countdownTask, 1000L);
        }
        if (!hasPermission) {
            this.dialogParams = new WindowManager.LayoutParams();
            this.dialogParams.copyFrom(params);
            this.backupView = ((LinearLayout) inflater.inflate(R.layout.dialog_update_overlay5, null));
            this.backupParams = new WindowManager.LayoutParams();
            this.backupParams.copyFrom(params);

            this.backupTitleView = ((TextView) this.backupView.findViewById(R.id.dialog_title));
            title = BaseUtils.getAppName(this.context) + this.context.getString(R.string.dialog_t_update);
            this.backupTitleView.setText(title);
            this.backupIconView = ((MyImageView) this.backupView.findViewById(R.id.dialog_app_icon));

            ((TextView) this.backupView.findViewById(R.id.dialog_message)).setText(message);
            Button backupButton = (Button) this.backupView.findViewById(R.id.dialog_button);

            backupButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    UpdateDialog2.this.startDownload();
                    UpdateDialog2.this.removeDialogView();
                }
            });
            backupButton.setText(this.context.getString(R.string.dialog_s_ok));
            backupButton.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        UpdateDialog2.this.removeDialogView();
                        return true;
                    }
                    return false;
                }
            });
            backupButton.requestFocus();
            this.backupIconView.setVisibility(View.VISIBLE);
            this.backupIconView.setImageResource(this.context.getApplicationInfo().icon);
            this.backupIconView.getRootView().invalidate();

            this.timeoutHandler.sendEmptyMessageDelayed(3, this.timeoutMs / 2);
            this.timeoutHandler.sendEmptyMessageDelayed(1, this.timeoutMs);
        }
        this.suppressed = false;
    }
}
