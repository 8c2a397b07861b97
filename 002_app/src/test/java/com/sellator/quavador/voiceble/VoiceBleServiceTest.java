package com.sellator.quavador.voiceble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;

import example.vendor.authorize.RemoteControlServer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VoiceBleServiceTest {
    private RemoteControlServer server;

    @Before
    public void setUp() throws Exception {
        server = new RemoteControlServer();
        int port = server.start();
        // the authorisation server is reached through this machine's stand-in, as the HTTP proxy
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    private static BluetoothGattCharacteristic info(String uuid, String value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(value);
        return c;
    }

    private static BluetoothAdapter connectedAdapter() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // the adapter's connection state is a hidden call Robolectric does not shadow: the Bluetooth
        // system service behind it answers "connected"
        Class<?> bluetooth = Class.forName("android.bluetooth.IBluetooth");
        Field service = BluetoothAdapter.class.getDeclaredField("mService");
        service.setAccessible(true);
        service.set(adapter, Proxy.newProxyInstance(bluetooth.getClassLoader(), new Class<?>[] {bluetooth},
                (proxy, method, args) -> method.getName().equals("getAdapterConnectionState")
                        ? BluetoothAdapter.STATE_CONNECTED : null));
        return adapter;
    }

    private static String read(BluetoothGatt gatt) {
        byte[] value = shadowOf(gatt).getLatestReadBytes();
        return value == null ? null : new String(value);
    }

    @Test
    public void aConnectedRemotesDeviceInformationIsPostedToTheAuthorisationServer() throws Exception {
        BluetoothAdapter adapter = connectedAdapter();
        BluetoothDevice remote = adapter.getRemoteDevice("11:22:33:44:55:66");
        shadowOf(remote).setName("Voice RC");
        shadowOf(remote).setConnected(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(remote));
        BluetoothGattService deviceInfo = new BluetoothGattService(
                UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        deviceInfo.addCharacteristic(info("00002a24-0000-1000-8000-00805f9b34fb", "RC-100"));
        deviceInfo.addCharacteristic(info("00002a29-0000-1000-8000-00805f9b34fb", "Acme"));
        Robolectric.buildService(VoiceBleService.class, new Intent().putExtra("EXTRA_COMMAND", "reconnect"))
                .create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        BluetoothGatt gatt = shadowOf(remote).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(deviceInfo);
        shadowOf(remote).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // the service reads the characteristics one by one, about a second apart, on its own thread
        for (int i = 0; i < 100 && !"Acme".equals(read(gatt)); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        for (int i = 0; i < 100 && server.devices.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(1, server.devices.size());
        JSONObject posted = server.devices.get(0);
        assertEquals("RC-100", posted.getString("MODEL_NUMBER"));
        assertEquals("Acme", posted.getString("MANUFACTURER_NAME"));
        assertEquals("11:22:33:44:55:66", posted.getString("MAC"));
        assertEquals("Voice RC", posted.getString("NAME"));
    }

    @Test
    public void theRemoteNamedInTheStartIsConnectedRatherThanTheOneConnectedAlready() throws Exception {
        BluetoothAdapter adapter = connectedAdapter();
        BluetoothDevice connected = adapter.getRemoteDevice("11:22:33:44:55:66");
        shadowOf(connected).setConnected(true);
        BluetoothDevice requested = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(connected, requested)));
        Robolectric.buildService(VoiceBleService.class, new Intent().putExtra("EXTRA_COMMAND", "reconnect")
                .putExtra("EXTRA_MAC_ADDRESS", "AA:BB:CC:DD:EE:FF")).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(1, shadowOf(requested).getBluetoothGatts().size());
        assertEquals(0, shadowOf(connected).getBluetoothGatts().size());
    }
}
