package com.sellator.quavador.launcher.folders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sellator.quavador.R;
import com.sellator.quavador.launcher.Launcher;
import com.sellator.quavador.launcher.LauncherTest;
import com.sellator.quavador.superuser.SettingInfo;

import dialogs.ScanCodeDialog;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AITestingFolderTest {
    private Launcher launcher;

    @Before
    public void setUp() {
        launcher = LauncherTest.open();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) launcher.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheStatesOfTheVoiceTools() {
        AITestingFolder folder = (AITestingFolder) launcher.keyHandler.contentLayout.viewPager.getChildAt(1);
        folder.refreshStatus();
        assertEquals(launcher.getString(R.string.string_not_installed), text(R.id.text_usbvoice_installed));
        assertEquals(launcher.getString(R.string.string_disabled), text(R.id.text_ime_status));

        PackageInfo usb = new PackageInfo();
        usb.packageName = "com.sellator.voiceusb";
        shadowOf(launcher.getPackageManager()).installPackage(usb);
        folder.refreshStatus();
        assertEquals(launcher.getString(R.string.string_installed), text(R.id.text_usbvoice_installed));
        assertEquals(launcher.getString(R.string.string_not_installed), text(R.id.text_bleketv_installed));
    }

    @Test
    public void learnsTheScanCodeOfTheVoiceKey() {
        assertEquals(launcher.getString(R.string.text_not_set), text(R.id.voice_key_scan_code));
        launcher.findViewById(R.id.button_voice_key_scan).performClick();
        ScanCodeDialog dialog = (ScanCodeDialog) ShadowDialog.getLatestDialog();
        long now = SystemClock.uptimeMillis();
        dialog.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH, 0, 0, 0, 217));
        dialog.findViewById(R.id.voiceKeySetting_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("217", text(R.id.voice_key_scan_code));
        assertEquals(217, launcher.getSharedPreferences(SettingInfo.getSharedPrefsFileName(), 0).getInt("voiceKeyScanCode", 0));
    }

    @Test
    public void volumeTriggerButtonAlsoRefreshesTheAdvancedSwitch() {
        launcher.findViewById(R.id.auto_scan_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(launcher.getString(R.string.string_enable), text(R.id.auto_scan_dialog));
        assertTrue(((CheckBox) launcher.findViewById(R.id.enable_volume_trigger_checkbox)).isChecked());
    }

    @Test
    public void fetchesTheBleVoiceToolDescriptionOverHttps() throws Exception {
        List<URI> asked = new CopyOnWriteArrayList<>();
        ProxySelector old = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                asked.add(uri);
                return List.of(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        try {
            launcher.findViewById(R.id.button_check_bleketv).performClick();
            for (int i = 0; i < 100 && asked.isEmpty(); i++) {
                Thread.sleep(50);
            }
            assertEquals(URI.create("https://downloads.example/apks/preinstall/default/voiceble/update.xml"), asked.get(0));
        } finally {
            ProxySelector.setDefault(old);
        }
    }
}
