package com.sellator.quavador.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import app.device.SystemHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {
    private PermissionsActivity activity;

    /** A service asks for the microphone: the translucent permission screen opens and requests it. */
    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        SystemHelper.startTranslucentActivity(app, "com.sellator.quavador.sylelin.AsrRecogService", Manifest.permission.RECORD_AUDIO);
        Intent started = shadowOf(app).getNextStartedActivity();
        activity = Robolectric.buildActivity(PermissionsActivity.class, started).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void grantedPermissionEndsTheScreen() {
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedPermissionLeadsToTheOverlaySettings() {
        ShadowSettings.setCanDrawOverlays(false);
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", shadowOf(activity).getNextStartedActivity().getAction());
    }
}
