/*
 * Shows a floating progress window for a download and acts as the UpdateListener that DownloadTask
 * calls, then opens or installs the file once the download finishes. onStart creates the target
 * directory and adds the window. onProgress sets the bars directly and updates the text through a
 * handler message. The cancel button or back key removes the window and sets the flag that
 * onCancel returns to the task. Without overlay permission a second copy of the window is added,
 * and both are re-added on a timer until message 2 stops it.
 */
package app.update3;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.device.AppConfig;
import app.file.FileUtils2;

import com.sellator.quavador.R;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.ScreenUtils;
import com.sellator.quavador.utils.SpeechUtils;

import java.io.File;

public class UpdateDialog implements UpdateListener {
    private Context context;
    private String title = null;
    private TextView progressText = null;
    private TextView backupProgressText = null;
    private ProgressBar progressBar = null;
    private ProgressBar backupProgressBar = null;
    /**
     * Set only by the cancel button or back key on either window and never reset, so one dialog
     * instance serves one download.
     */
    private boolean cancelled = false;
    private String filePath;
    private String fileName;
    private int progress;
    /**
     * Runs on the looper of the thread that builds the dialog. Message 0 redraws the percent text
     * from the progress field, which onProgress sets before it posts.
     */
    private Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what == 0 && progressText != null){
                progressText.setText(context.getString(R.string.downloadapp_update_progress)+progress+"%");
                if(backupProgressText!=null) {
                    backupProgressText.setText(context.getString(R.string.downloadapp_update_progress)+progress+"%");
                }
            }
            return false;
        }
    });

    LinearLayout mainView = null;
    LinearLayout backupView = null;

    WindowManager windowManager = null;
    WindowManager.LayoutParams params = null;
    WindowManager.LayoutParams backupParams = null;

    /**
     * Time in milliseconds between re-adds of each window. The backup window starts half a period
     * earlier, so the two are refreshed 1750 ms apart.
     */
    private int redisplayDelay = 3500;
    /**
     * Static, so a dismissal by one instance also stops the refresh loops of any other instance
     * until showDialog clears it again.
     */
    private static boolean dismissed;
    private final Handler timerHandler = new Handler() {
        //thread timer to flush view
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Message 1 re-adds the main window, removing it first if it is still attached,
                // then schedules itself again. It stops only once dismissed is set.
                case 1:
                    if(dismissed) {
                        return;
                    }
                    try {
                        if (windowManager != null && mainView != null) {
                            if (mainView.isAttachedToWindow()) {
                                windowManager.removeView(mainView);
                                windowManager.addView(mainView, params);
                            } else {
                                windowManager.addView(mainView, params);
                            }
                            mainView.bringToFront();
                        }
                    } catch (Exception e) {
                    }
                    timerHandler.sendEmptyMessageDelayed(1, redisplayDelay);
                    break;
                // Message 2 drops pending refreshes and removes the backup window. It is sent only
                // from removeMainView.
                case 2:
                    timerHandler.removeMessages(1);
                    timerHandler.removeMessages(3);

                    dismissed = true;
                    if(windowManager!=null && backupView!=null){
                        try {
                            windowManager.removeView(backupView);
                        }catch (Exception e){}
                        backupView = null;
                    }
                    break;
                case 3:
                    if(dismissed){
                        return;
                    }
                    try {
                        if (windowManager != null && backupView != null) {
                            if (backupView.isAttachedToWindow()) {
                                windowManager.removeView(backupView);
                                windowManager.addView(backupView, backupParams);
                            } else {
                                windowManager.addView(backupView, backupParams);
                            }
                            mainView.bringToFront();
                        }
                    } catch (Exception e) {
                    }
                    timerHandler.sendEmptyMessageDelayed(3, redisplayDelay);
                    break;
                default:
                    break;
            }
        }
    };

    public UpdateDialog(Context context, String filePath, String fileName){
        this.context = context;
        this.filePath = filePath;
        this.fileName = fileName;
    }

    /**
     * Does nothing once mainView is null, so repeated cancel or finish calls send message 2 only
     * once.
     */
    private void removeMainView(){
        if(mainView != null && windowManager != null) {
            try {
                windowManager.removeView(mainView);
            }catch (Exception e){}
            timerHandler.sendEmptyMessage(2);
            mainView = null;
        }
    }

    private void installApk(){
        // Shell command handed to another package's service when this app cannot install packages
        // itself. The path is filePath and fileName joined with no separator added.
        String cmd = "pm install -r -i com.sellator.TVManager --user 0 " + filePath +fileName + " \n";
        // The install goes down an ordered chain: first hand the command to another package, then
        // use a dedicated installer service if its package exists, then fall back to the system
        // package viewer intent.
        if(AppConfig.checkInstallPermission && !BaseUtils.checkPackagePermission(context, Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
            MyLog.d("AISylelin", "no permission: install package");
            boolean tvmgrInstalled = BaseUtils.checkPackageInstalled(context, "com.sellator.TVManager");
            if(tvmgrInstalled) {
                BaseUtils.sendActionToTVManagerService(context, cmd);
                SpeechUtils.toastShow(context, context.getString(R.string.android_service_manager_no_install_package));
                return;
            }else{
                MyLog.e("AISylelin", "no install package permission!");
            }
        }
        File file = new File(filePath + fileName);
        if(!file.exists()){
            return;
        }

        // set file privilege to 0644
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Mode 644 lets other user ids read the file, which the installer paths below open from
        // outside this app.
        BaseUtils.chmod("644", file.toString());

        if(BaseUtils.checkPackageInstalled(context, "com.tcl.packageinstaller.service.renew")){
            try {
                // This service is given a plain file URI string rather than a content URI. If it
                // fails to start, control falls through to the intent path.
                String encodeFilePath = "file://" + file.getAbsolutePath();
                final Intent installIntent = new Intent("com.tcl.packageinstaller.service.renew.PackagePatchService");
                installIntent.setComponent(new ComponentName("com.tcl.packageinstaller.service.renew",
                        "com.tcl.packageinstaller.service.renew.PackageInstallerService"));
                installIntent.putExtra("uri", encodeFilePath.toString());
                context.startService(installIntent);
                return;
            }catch (Exception e){}
        }
        // From Android N a file URI cannot be passed to another app, so a FileProvider content URI
        // with a read grant is used. The authority must match a provider declared as the package
        // name plus ".fileprovider".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri contentUri = FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName() + ".fileprovider",file);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.getApplicationContext().startActivity(intent);
    }

    private void showDialog(){
        params = new WindowManager.LayoutParams();
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        ScreenUtils.setCustomDensity(context);

        final int systemVersion = Build.VERSION.SDK_INT;
        boolean displayOverlays = true;
        // canDrawOverlays exists from API 23, so below that level overlays are assumed to be
        // allowed.
        if(systemVersion >= 23) {
            displayOverlays = Settings.canDrawOverlays(context);
        }
        // Apps targeting O or later may use only TYPE_APPLICATION_OVERLAY for such windows.
        // Without overlay permission no window is shown, and the download goes on with no dialog.
        if (BaseUtils.getTargetSdkVersion(context) < Build.VERSION_CODES.O) {
            if (displayOverlays) {
                params.type = WindowManager.LayoutParams.TYPE_PHONE;
            } else {
                params.type = WindowManager.LayoutParams.TYPE_TOAST;
            }
        }else{
            if (displayOverlays) {
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                MyLog.e("Download", "overlay error!");
                return;
            }
        }
        params.format = PixelFormat.RGBA_8888;
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        // Only a real overlay window dims what lies behind it. The fallback keeps
        // FLAG_NOT_TOUCH_MODAL alone.
        if (displayOverlays) {
            params.dimAmount = 0.5f;
            params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        } else {
            params.flags =  WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }

        params.gravity = Gravity.CENTER;
        params.width = context.getResources().getDimensionPixelSize(R.dimen.download_dialog_width);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        LayoutInflater inflater = LayoutInflater.from(context);
        mainView = (LinearLayout) inflater.inflate(R.layout.layout_download_dialog, null);
        TextView titleText = (TextView) mainView.findViewById(R.id.download_title_text);
        // title takes effect only if setTitle was called before onStart; otherwise the default
        // string is used.
        String s = !TextUtils.isEmpty(title) ? title : context.getString(R.string.downloadapp_dialog_title);
        titleText.setText(s);
        progressText = (TextView) mainView.findViewById(R.id.download_progress_text);
        progressText.setText(context.getString(R.string.downloadapp_update_progress) + 0);
        progressBar = (ProgressBar) mainView.findViewById(R.id.download_progress_bar);
        Button btn = (Button) mainView.findViewById(R.id.download_btn_cancel);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeMainView();
                cancelled = true;
            }
        });
        btn.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if(i==KeyEvent.KEYCODE_BACK) {
                    removeMainView();
                    cancelled = true;
                    return true;
                }
                return false;
            }
        });

        // If adding fails, the type falls back to TYPE_TOAST and the add is tried once more. A
        // second failure is only logged, which leaves mainView set but not attached.
        try {
            windowManager.addView(mainView, params);
        }catch(Exception e){
            MyLog.e("update", "create type_system_alert error!!");
            params.type = WindowManager.LayoutParams.TYPE_TOAST;
            try {
                windowManager.removeView(mainView);
            }catch(Exception e3){}
            try {
                windowManager.addView(mainView, params);
            }catch(Exception e4){
                MyLog.e("update", "create type_toast error!!");
            }
        }
        btn.requestFocus();
        // Without overlay permission a second, identical window is built from copied layout
        // params. params is then replaced by another copy so the two windows never share one
        // params object.
        if(!displayOverlays) {
            backupParams = new WindowManager.LayoutParams();
            backupParams.copyFrom(params);
            backupView = (LinearLayout) inflater.inflate(R.layout.layout_download_dialog, null);
            params = new WindowManager.LayoutParams();
            params.copyFrom(backupParams);

            titleText = (TextView) backupView.findViewById(R.id.download_title_text);
            titleText.setText(s);
            backupProgressText = (TextView) backupView.findViewById(R.id.download_progress_text);
            backupProgressText.setText(context.getString(R.string.downloadapp_update_progress) + 0);
            backupProgressBar = (ProgressBar) backupView.findViewById(R.id.download_progress_bar);

            btn = (Button) backupView.findViewById(R.id.download_btn_cancel);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeMainView();
                    cancelled = true;
                }
            });
            btn.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int i, KeyEvent keyEvent) {
                    if (i == KeyEvent.KEYCODE_BACK) {
                        removeMainView();
                        cancelled = true;
                        return true;
                    }
                    return false;
                }
            });
            btn.requestFocus();

            // Starts the two refresh loops that message 2 later stops.
            timerHandler.sendEmptyMessageDelayed(3, redisplayDelay / 2);
            timerHandler.sendEmptyMessageDelayed(1, redisplayDelay);
        }
        // Cleared last so that an earlier dismissal does not end the loops just scheduled, since
        // handler messages run later on the looper.
        dismissed = false;
    }

    @Override
    public void onFinished(boolean completed, String message) {
        // The window is removed for every outcome before any install or file open begins.
        removeMainView();
        String tip = "";
        if("cancel".equals(message)){
            tip = context.getString(R.string.downloadapp_on_cancel);
        }else if("confail".equals(message)){
            tip = context.getString(R.string.downloadapp_on_connection_fail);
        }else if("updatefail".equals(message)){
            tip = context.getString(R.string.downloadapp_on_update_fail);
        }
        // The type is judged from the file name only, not from the downloaded content.
        if(completed) {
            String mimetype = FileUtils2.getMimeTypeFromName(fileName);
            if(!TextUtils.isEmpty(mimetype) && mimetype.contains("vnd.android.package-archive")){
                installApk();
            }else {
                // not an APK: open the downloaded file instead
                File file = new File(filePath + fileName);
                FileUtils2.openFile(context, file);
            }
        }else{
            // A failure with an unknown message code leaves tip empty, so no toast is shown.
            if(tip.length()>0) {
                SpeechUtils.toastShow(context, tip);
            }
        }
    }

    /**
     * Exists only to post message 0 to uiHandler from a new thread. The text update itself runs on
     * the handler's looper.
     */
    private class ProgressThread extends Thread{
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 0;
            uiHandler.sendMessage(msg);
        }
    }

    @Override
    public void onProgress(int status) {
        // The bars are set directly on the calling thread, which for DownloadTask is the UI thread
        // through onProgressUpdate.
        if(progressBar!=null) {
            progressBar.setProgress(status);
        }
        if(backupProgressBar!=null){
            backupProgressBar.setProgress(status);
        }
        // Must be stored before the message is posted, because the handler reads this field rather
        // than the message.
        progress = status;
        new ProgressThread().start();
    }

    @Override
    public void onStart() {
        // Creates the download directory before the window is shown. DownloadTask writes into it
        // only after onStart returns.
        File f=new File(filePath);
        if(!f.exists()){
            f.mkdir();
        }
        showDialog();
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean onCancel() {
        return cancelled;
    }

}
