/*
 * Full-screen home activity that builds a LauncherView from the registered folders, routes D-pad
 * keys to it and runs delayed jobs on one main-thread Handler. onCreate sets up the window and
 * animation view, reads the "from" and "msg" extras, and calls initialize(), which publishes the
 * static instance and binds folder data. It then picks a version label by channel ID and queues
 * the permission check (3 s) and authorization check (5 s). onResume re-queues the status task,
 * animation and update check. onPause cancels the animation and the update check. Missing
 * permissions go through a confirmation dialog, then requestPermissions, then
 * onRequestPermissionsResult, which shows either a settings notice or a rationale dialog that asks
 * again.
 */
package com.sellator.quavador.launcher;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sellator.quavador.R;
import com.sellator.quavador.authorize.AuthorizeController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.sylelin.IPAnimationView;
import com.sellator.quavador.utils.ScreenUtils;
import com.sellator.quavador.utils.SpeechUtils;

import app.device.AppConfig;

import app.aidl.GeneralManagerTask;

import launcherui.LauncherView;

import java.util.ArrayList;

import app.folder.FolderRegistry;
import com.sellator.quavador.launcher.folders.base.FolderBase;

import config.ConfigManager;

import v4.LauncherStatusTask;

public class Launcher extends Activity {
    private final String TAG = "Launcher";
    /**
     * Set by initialize() and returned by getInstance(). onCreate passes it to BaseUtils and
     * LauncherStatusTask after initialize() has set it.
     */
    private static Launcher instance = null;

    private Context context;
    private String source;
    private String message;
    public LauncherView keyHandler;
    /**
     * Static. onResume gives it focus only while it is still attached to a parent.
     */
    public static View focusView;
    /**
     * Passed with both permission requests. onRequestPermissionsResult does not check it.
     */
    public static int requestCode = 1288;
    public static int baseWidth = 1280;
    private Handler handler;
    private LauncherStatusTask statusTask;
    private IPAnimationView animationView;

    /**
     * Handed to animationView as its callback. Message 1088 triggers showAnimation(). Returning
     * false still lets the Handler's own handleMessage run.
     */
    private final Handler animationHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // start animation request from the animation view.
                case 1088:
                    showAnimation();
                    break;
            }

            return false;
        }
    });

    public static Launcher getInstance() {
        return instance;
    }

    /**
     * Posted 3 s after each onResume and cancelled in onPause. Exceptions are swallowed so a
     * failure cannot crash the main thread.
     */
    private Runnable animationTask = new Runnable() {
        @Override
        public void run() {
            try {
                playAnimation(200L);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Posted 5 s after each onResume and cancelled in onPause.
     */
    private Runnable appStartTask = new Runnable() {
        @Override
        public void run() {
            try {
                GeneralManagerTask.checkUpdate(context, true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Posted once, 5 s after onCreate. A failed authorization check is reported to the monitor
     * service as an action message.
     */
    private Runnable authorizeCheckTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (!AuthorizeController.getInstance(context).checkAuthorize()) {
                    SpeechUtils.sendActionToMonitorService(context, "msg.action", "msg.action.authorize.require");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    private Runnable permissionRequestTask = new Runnable() {
        @Override
        public void run() {
            try {
                requestRequiredPermissions();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Collects the listed permissions that are not granted and asks for them through one
     * confirmation dialog.
     */
    private void requestRequiredPermissions() {
        final String[] permissions = new String[]{
                Manifest.permission.ACCESS_NOTIFICATION_POLICY,
                Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CHANGE_WIFI_STATE
        };
        final ArrayList<String> uncheckedAll = new ArrayList<String>();

        try {
            for (int ix = 0; ix < permissions.length; ix++) {
                final String perm = permissions[ix];
                // On API 30 and above, storage access is checked through the all-files-access
                // state instead of a runtime grant. If that access is missing, the settings screen
                // opens and the return skips the remaining permissions and the dialog for this
                // call.
                if (perm.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (!Environment.isExternalStorageManager()) {
                        // for android 11+.
                        try {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            return;
                        } catch (Exception ex) {
                            MyLog.e(TAG, "request permission '" + perm + "' error!");
                        }
                    }
                } else if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                    uncheckedAll.add(perm);
                }
            }

            // Sized to the list, so toArray fills this array in place.
            final String[] uncheckedArray = new String[uncheckedAll.size()];
            if (!uncheckedAll.isEmpty()) {
                MyLog.d(TAG, "request: " + uncheckedAll.toString());
                // For example, two missing permissions A and B give "\nA\nB\n" followed by the
                // explanation text.
                String message = "\n";
                for (int ix = 0; ix < uncheckedAll.size(); ix++) {
                    message = message + uncheckedAll.get(ix) + "\n";
                }
                message += context.getString(R.string.td_authorize_request);
                AlertDialog dlg = new AlertDialog.Builder(this).setTitle(context.getString(R.string.title_authorize_check))
                        .setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The outcome arrives in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Launcher.this, uncheckedAll.toArray(uncheckedArray),
                                        Launcher.requestCode);
                            }
                        }).setNegativeButton(context.getString(R.string.str_ignore),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create();
                dlg.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Coming back from the all-files settings screen does nothing here. Storage is checked again
     * only when permissionRequestTask runs, and only onCreate posts it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MyLog.d(TAG, "onConfigurationChanged:" + newConfig);
        // Reloads configuration after a device configuration change, as onResume also does.
        ConfigManager.getInstance(context).update(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.d(TAG, "onCreate++");
        ScreenUtils.setCustomDensity(this);

        context = this;
        // set no title.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // set full screen.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The window feature and flags come before this call because Android rejects
        // requestWindowFeature once content has been set.
        setContentView(R.layout.activity_launcher);
        // This one Handler carries all the delayed tasks, so onPause and onResume can cancel and
        // re-post them.
        if (handler == null)
            handler = new Handler();

        // The view must exist before the callback is set, because its 1088 messages lead to
        // showAnimation() through animationHandler.
        animationView = (IPAnimationView) findViewById(R.id.flower_windows);
        animationView.init(context);
        animationView.setCallbackHandle(animationHandler);

        source = null;
        message = null;
        Bundle bundle = getIntent().getExtras();
        // Runs once. If there are no extras, the exception is caught and source and message stay
        // null.
        do {
            try {
                source = bundle.getString("from");
                MyLog.d(TAG, "from " + source);
                if (bundle.containsKey("msg"))
                    message = bundle.getString("msg");
            } catch (Exception ex) {
            }
        } while (false);

        // Must run before the channel lookup and LauncherStatusTask, which both read the static
        // instance that initialize() sets.
        initialize();
        onReady();
        if (keyHandler != null) {
            keyHandler.onResume();
        }
        // Each channel ID picks a version label string. IDs not listed here keep the layout's own
        // text.
        String channelId = BaseUtils.getChannelID(instance);
        if (AppConfig.codeW.equals(channelId) ||
                AppConfig.codeX.equals(channelId) ||
                AppConfig.channelKws.equals(channelId)) {
            TextView view = findViewById(R.id.version_info);
            view.setText(R.string.device_info);
        } else if (AppConfig.codeY.equals(channelId)) {
            TextView view = findViewById(R.id.version_info);
            view.setText(R.string.device_info_google);
        } else if (AppConfig.codeA.equals(channelId)) {
            TextView view = findViewById(R.id.version_info);
            view.setText(R.string.device_info_a960);
        }

        // Created here but first posted in onResume.
        statusTask = new LauncherStatusTask(this, instance);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runtime permission prompts exist only from API 23, so older versions skip this task.
            handler.postDelayed(permissionRequestTask, 3000);
        }
        handler.postDelayed(authorizeCheckTask, 5000);
        MyLog.d(TAG, "onCreate--");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyLog.d(TAG, "onDestroy");
        // Pauses the key handler and drops the reference before the activity goes away.
        if (keyHandler != null) {
            keyHandler.onPause();
            keyHandler = null;
        }

        try {
            ImageView logoView = (ImageView) findViewById(R.id.iv_logo);
            logoView.setImageResource(R.drawable.bg_logo1);
        } catch (Exception ex) {
            // nothing to do.
        }
        // releaseInstance() exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            releaseInstance();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and key 111 finish the activity, and Menu is consumed. Only these three keys then
        // reach keyHandler.onKeyDown, after the finish() call. Every other key goes to the default
        // handling only.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
            case KeyEvent.KEYCODE_MENU:
                break;
            case 111:
                finish();
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        if (keyHandler != null) {
            keyHandler.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;
        // These function keys are consumed on release. All others take the default path.
        switch (keyCode) {
            case KeyEvent.KEYCODE_F1:
            case KeyEvent.KEYCODE_F3:
            case KeyEvent.KEYCODE_F4:
            case KeyEvent.KEYCODE_F6:
            case KeyEvent.KEYCODE_F7:
            case KeyEvent.KEYCODE_F8:
            case KeyEvent.KEYCODE_F9:
            case KeyEvent.KEYCODE_F10:
                handled = true;
                break;
            default:
                handled = super.onKeyUp(keyCode, event);
                break;
        }
        return handled;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause calls resumeFolders() and onResume calls pauseFolders(). Keep this pairing if
        // either side changes.
        if (keyHandler != null) {
            keyHandler.resumeFolders();
        }

        try {
            // Cancels the animation and update check so they do not fire while paused. The status
            // task stays queued.
            stopAnimation();
            handler.removeCallbacks(animationTask);
            handler.removeCallbacks(appStartTask);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        try {
            ArrayList<String> listRationale = new ArrayList<String>();
            ArrayList<String> listDenial = new ArrayList<String>();
            // Each denied permission is sorted by whether a rationale may be shown. For example,
            // one denial with rationale false plus one with rationale true gives only the settings
            // dialog, because listDenial is checked first.
            for (int ix = 0; ix < permissions.length; ix++) {
                if (grantResults[ix] == PackageManager.PERMISSION_GRANTED) {
                    MyLog.i(TAG, "【" + permissions[ix] + "】权限授权成功");
                } else {
                    boolean nRet = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[ix]);
                    MyLog.i(TAG, "shouldShowRequestPermissionRationale nRet=" + nRet);
                    if (nRet) {
                        listRationale.add(permissions[ix]);
                    } else {
                        listDenial.add(permissions[ix]);
                    }
                }
            }
            if (listDenial.size() > 0) {
                showAuthorizeDialog();
            } else if (listRationale.size() > 0) {
                showPermissionRationale(listRationale);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Both buttons only dismiss. Nothing opens the system settings from here.
     */
    public void showAuthorizeDialog() {
        AlertDialog dlg = new AlertDialog.Builder(this).setTitle(context.getString(R.string.title_authorize_settings))
                .setMessage(context.getString(R.string.td_authorize_settings))
                .setPositiveButton(context.getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setNegativeButton(context.getString(R.string.str_ignore), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dlg.show();
    }

    /**
     * The OK button asks again for exactly these permissions, which leads back to
     * onRequestPermissionsResult.
     */
    public void showPermissionRationale(ArrayList<String> listRationale) {
        AlertDialog dlg = new AlertDialog.Builder(this).setTitle(context.getString(R.string.title_authorize_settings))
                .setMessage("【" + listRationale.toString() + "】" + context.getString(R.string.td_authorize_request))
                .setPositiveButton(context.getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String[] perm = listRationale.toArray(new String[0]);
                        ActivityCompat.requestPermissions(Launcher.this, perm, Launcher.requestCode);
                    }
                }).setNegativeButton(context.getString(R.string.str_ignore), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dlg.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyLog.d(TAG, "onResume.");

        // immersive sticky full screen, hide status and navigation bars.
        getWindow().getDecorView().setSystemUiVisibility(0x1406);

        // Configuration is reloaded on every resume.
        ConfigManager.getInstance(context).update(context);

        if (focusView != null && focusView.getParent() != null) {
            focusView.setFocusable(true);
            focusView.requestFocus();
        }

        try {
            if (keyHandler != null) {
                // pauseFolders() is queued twice over, so it runs only after onResume has returned
                // and the decor view's queue comes round.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        getWindow().getDecorView().post(new Runnable() {
                            @Override
                            public void run() {
                                keyHandler.pauseFolders();
                            }
                        });
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Each task is removed before it is posted, so repeated resumes leave one pending copy.
        // The delays are 2, 3 and 5 s.
        handler.removeCallbacks(statusTask);
        handler.postDelayed(statusTask, 2000);

        handler.removeCallbacks(animationTask);
        handler.postDelayed(animationTask, 3000);

        handler.removeCallbacks(appStartTask);
        handler.postDelayed(appStartTask, 5000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MyLog.d(TAG, "onStop");
    }

    /**
     * Empty hook that onCreate calls right after initialize().
     */
    public void onReady() {
    }

    /**
     * instance is assigned first because initKeyHandler() passes it to FolderRegistry.loadFolders.
     */
    public void initialize() {
        instance = this;
        keyHandler = new LauncherView(this);
        keyHandler.initViews();
        initKeyHandler();
    }

    /**
     * A nonzero first value picks the alternate animation, and zero picks the six-frame one. The
     * delay is (3 + the second value) × 1000 ms, so a second value of 2 gives 5000 ms.
     */
    private void showAnimation() {
        int type = BaseUtils.getRamValue(5);
        long delay = (3 + BaseUtils.getRamValue(5)) * 1000L;
        if (type != 0) {
            animationView.startAltAnimation(delay, 1, 0);
        } else {
            animationView.startSixFrames(delay, 1, 0);
        }
    }

    private void initKeyHandler() {
        // If loading fails, a toast is shown and the key handler gets no data.
        if (FolderRegistry.loadFolders(instance)) {
            // The pages are bound as their LauncherItems, in tab order.
            ArrayList items = new ArrayList();
            for (Object folder : FolderRegistry.folderList) {
                items.add(((FolderBase) folder).getInfo());
            }
            keyHandler.bindData(items);
        } else {
            Toast.makeText(this, "fail", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The six-frame animation, used by animationTask with a 200 ms delay.
     */
    private void playAnimation(long delay) {
        animationView.startSixFrames(delay, 1, 0);
    }

    /**
     * Left, right, up and down go to handleMenu, handleSearch, handleEnter and handleBack. Both
     * key-down and key-up events are passed, since the action is not checked. Returning true
     * consumes the event before onKeyDown or onKeyUp see it, and unhandled keys follow normal
     * dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (keyHandler != null && keyHandler.handleMenu(event)) {
                return true;
            }
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (keyHandler != null && keyHandler.handleSearch(event)) {
                return true;
            }
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
            if (keyHandler != null && keyHandler.handleEnter(event)) {
                return true;
            }
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (keyHandler != null && keyHandler.handleBack(event)) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Called from onPause. The null check covers the case where the view was never found.
     */
    public void stopAnimation() {
        if (null != animationView) {
            animationView.stopAnimation();
        }
    }
}
