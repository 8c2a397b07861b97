/*
 * Fullscreen helper activity that obtains runtime permissions for a caller. launchForPermissions
 * starts it for a result with the permission list in an extra, and onResume checks that list with
 * PermissionChecker, then either finishes at once or asks the system. A denial, or a result with
 * another request code, brings up a non-cancelable dialog that either finishes with result code 1
 * or sends the user to overlay or app details settings. The needsPermissionCheck flag is shared by
 * onRequestPermissionsResult and onResume, so the check runs on the first resume and after
 * returning from settings, but not on the resume right after a denied prompt.
 */
package com.sellator.quavador.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.sellator.quavador.R;

import permission.PermissionChecker;

public class PermissionsActivity extends AppCompatActivity {
    private static final int REQUEST_PERMISSION = 100;
    private PermissionChecker permissionChecker;
    /**
     * True when the next onResume should re-check permissions; cleared only after a denial or an
     * unexpected request code.
     */
    private boolean needsPermissionCheck;

    /**
     * Static entry used by the dialog's Settings button to open the app details screen.
     */
    static void goToAppSettings(PermissionsActivity permissionsActivity) {
        permissionsActivity.openAppDetailsSettings();
    }

    /**
     * Sets RESULT_CANCELED (0), which the caller can tell apart from the refusal code 1 set by the
     * dialog's cancel button.
     */
    private void finishGranted() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Reads the array that launchForPermissions stores under this key; onCreate has already
     * checked that the key is present.
     */
    private String[] getRequestedPermissions() {
        return getIntent().getStringArrayExtra("com.sellator.quavador.permission.extra_permission");
    }

    /**
     * An empty results array counts as all granted.
     */
    private boolean allGranted(int[] grantResults) {
        for (int i : grantResults) {
            if (i == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses REQUEST_PERMISSION, the only code onRequestPermissionsResult accepts.
     */
    private void requestPermissions(String... permissions) {
        ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION);
    }

    /**
     * Cancel ends with result code 1. Settings opens the overlay permission screen and falls back
     * to the app details screen if overlays are already allowed or that launch throws.
     */
    private void showOverlayPermissionDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(getString(R.string.guide_runtime_permission) + "\n\n" + "android.permission.SYSTEM_ALERT_WINDOW" + "\n");
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // result code 1 reports that the permissions were refused
                PermissionsActivity.this.setResult(1);
                PermissionsActivity.this.finish();
            }
        });
        builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Falls back to the app details screen when overlays are already allowed or the overlay screen fails to start.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(PermissionsActivity.this)
                        || !PermissionsActivity.this.requestOverlayPermission(PermissionsActivity.this, PermissionsActivity.REQUEST_PERMISSION)) {
                    PermissionsActivity.goToAppSettings(PermissionsActivity.this);
                }
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Puts the permissions under the extra key that onCreate requires, and the caller's
     * requestCode comes back in its onActivityResult. A launch failure is only printed, so the
     * caller then gets no result.
     */
    public static void launchForPermissions(Activity activity, int requestCode, String... permissions) {
        try {
            Intent intent = new Intent(activity, PermissionsActivity.class);
            intent.putExtra("com.sellator.quavador.permission.extra_permission", permissions);
            // FLAG_ACTIVITY_CLEAR_TOP
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Opens this package's details page; a launch failure is printed and ignored.
     */
    private void openAppDetailsSettings() {
        try {
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Returns true below API 23, when overlays are already allowed, or once the overlay settings
     * screen has been started under requestCode; returns false only when that start throws. The
     * toast is shown before the launch attempt, so it appears even when the launch fails.
     */
    public boolean requestOverlayPermission(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context applicationContext = activity.getApplicationContext();
            if (!Settings.canDrawOverlays(applicationContext)) {
                try {
                    Toast.makeText(applicationContext, "can not DrawOverlays", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Refuses to run without the permission extra, so this activity must be started through
     * launchForPermissions. Setting the flag makes the first onResume perform the check.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getIntent() == null || !getIntent().hasExtra("com.sellator.quavador.permission.extra_permission")) {
            throw new RuntimeException("PermissionsActivity startActivityForResult!");
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_overlay);
        this.permissionChecker = new PermissionChecker(this);
        this.needsPermissionCheck = true;
    }

    /**
     * A full grant under REQUEST_PERMISSION finishes at once. Any denied entry or other request
     * code clears the flag, so the onResume that follows the prompt does not request again, and
     * then shows the overlay dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION && allGranted(grantResults)) {
            this.needsPermissionCheck = true;
            finishGranted();
            return;
        }
        this.needsPermissionCheck = false;
        showOverlayPermissionDialog();
    }

    /**
     * With the flag set, this requests whatever PermissionChecker reports missing, or finishes
     * when nothing is. With it cleared, this resume is skipped and the flag is set again, so
     * returning from settings re-checks. For example: deny, tap Settings, grant there and come
     * back, and this method finishes the activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (this.needsPermissionCheck) {
            String[] requestedPermissions = getRequestedPermissions();
            if (this.permissionChecker.hasMissingPermission(requestedPermissions)) {
                requestPermissions(requestedPermissions);
                return;
            } else {
                finishGranted();
                return;
            }
        }
        this.needsPermissionCheck = true;
    }
}
