package com.sellator.quavador.launcher.folders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellator.quavador.R;
import com.sellator.quavador.launcher.Launcher;
import com.sellator.quavador.launcher.LauncherTest;

import dialog.QrCodeDialog;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AIPhoneCtrolFolderTest {

    @Test
    public void showsTheQrCodeAndThePairedPhonesAndUnbinds() throws Exception {
        Launcher launcher = LauncherTest.open();
        launcher.getSharedPreferences("com.sellator.sylelin.paired.list", Context.MODE_MULTI_PROCESS)
                .edit().putString("phone-1", "Mi 9").commit();
        // The QR code is built 100 ms after the folder is inflated, by an AsyncTask.
        for (int i = 0; i < 100 && ((ImageView) launcher.findViewById(R.id.download_code)).getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertNotNull(((ImageView) launcher.findViewById(R.id.download_code)).getDrawable());

        launcher.findViewById(R.id.qr_code_container).performClick();
        QrCodeDialog dialog = (QrCodeDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.phone_download_qrcode)).getDrawable()).getBitmap());
        dialog.dismiss();

        launcher.keyHandler.pauseFolders();
        TextView paired = (TextView) launcher.findViewById(R.id.pair_info_name);
        assertTrue(paired.getText().toString().contains("Mi 9"));

        launcher.findViewById(R.id.unbind_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(launcher.getString(R.string.aimusic_paired_list), paired.getText().toString());
        assertTrue(launcher.getSharedPreferences("com.sellator.sylelin.paired.list", Context.MODE_MULTI_PROCESS).getAll().isEmpty());
    }
}
