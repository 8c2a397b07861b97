/*
 * Finds a bonded Bluetooth device that the system reports as connected, opens a GATT connection to
 * it, discovers its services and reads the standard Device Information characteristics into a map
 * that is handed to RemoteController. Control passes through one Handler: a scheduled reconnect
 * resets state and calls connectBleDevice, the GATT callback schedules service discovery after
 * connecting, and onServicesDiscovered starts a worker thread that reads each matching
 * characteristic. When the worker finishes it schedules a disconnect and then the authorize and
 * report steps. The static gatt handle and service list are shared between the handler, the GATT
 * callback thread and the worker threads. onStartCommand lets callers set a target MAC and send
 * reconnect, refresh, connect or disconnect commands, each mapped to a handler message.
 */
package com.sellator.quavador.voiceble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.text.TextUtils;

import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;

import remote.RemoteController;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VoiceBleService extends Service {
    private static final String TAG = "VoiceBleService";
    private Context context = null;
    /**
     * The single GATT handle. Null means no connection is open or pending; connectToBondedDevice
     * sets it, and closeGatt and resetAndScan clear it. The handler checks it to decide whether a
     * reconnect is needed.
     */
    private static BluetoothGatt gatt;
    /**
     * Service list captured in onServicesDiscovered and walked by the reader thread; its elements
     * are BluetoothGattService.
     */
    private static List gattServices;
    /**
     * Address supplied with the "connect" command. connectToBondedDevice tries it before any other
     * target and clears it once connectGatt returns a handle.
     */
    private String newBtAddress;
    private BluetoothAdapter bluetoothAdapter;
    
    private String remoteAddress;

    private boolean forceRead = false;
    //0000180a-0000-1000-8000-00805f9b34fb
    private final String deviceInfoServiceUuid      = "0000180a-0000-1000-8000-00805f9b34fb";
    private final String modelNumberUuid            = "00002a24-0000-1000-8000-00805f9b34fb";
    private final String firmwareRevisionUuid       = "00002a26-0000-1000-8000-00805f9b34fb";
    private final String hardwareRevisionUuid       = "00002a27-0000-1000-8000-00805f9b34fb";
    private final String softwareRevisionUuid       = "00002a28-0000-1000-8000-00805f9b34fb";
    private final String manufacturerNameUuid       = "00002a29-0000-1000-8000-00805f9b34fb";
    private final String pnpIdUuid                  = "00002a5a-0000-1000-8000-00805f9b34fb";
    /**
     * Whitelist used by isDeviceInfoUuid. An entry added here but not to infoUuidMap would have
     * its value stored under a null key, because lookupInfoName finds no name for it.
     */
    private final String [] deviceInfoUuids = new String[] {
            modelNumberUuid, firmwareRevisionUuid, hardwareRevisionUuid,
            softwareRevisionUuid, manufacturerNameUuid, pnpIdUuid
    };

    /**
     * infoUuidMap maps a readable key to a UUID and is searched by value. deviceInfo collects the
     * decoded values plus NAME and MAC, and is passed whole to RemoteController.
     */
    HashMap infoUuidMap = null;
    HashMap deviceInfo = null;

    /**
     * Address of the device to connect. It is set from EXTRA_MAC_ADDRESS, by isSystemConnected
     * when empty, and by connectToBondedDevice, and cleared by resetAndScan. closeGatt also uses
     * it to look up the device.
     */
    private String targetMac = null;

    /**
     * Counts service-discovery passes; disconnectGatt resets it, and so does a pass that finds
     * services already discovered.
     */
    private int retryCount = 0;
    private String deviceName = null;

    private List pendingReads = new ArrayList();
    /**
     * volatile because the GATT callback thread writes this flag while the main-thread handler
     * reads it.
     */
    private volatile boolean servicesReady = false; // 服务发现完毕标志
    private boolean discoverPending = false; // 服务发现执行标志
    private boolean discoverRunning = false; // 服务发现任务线程标志

    /**
     * Lowercases the input and then needs an exact match against one of the six constants; null or
     * empty input returns false.
     */
    private boolean isDeviceInfoUuid(String uuid) {
        if (TextUtils.isEmpty(uuid)) return false;
        int i = 0;
        uuid = uuid.toLowerCase();
        for (i = 0; i < deviceInfoUuids.length; i++){
            if (uuid.equals(deviceInfoUuids[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Runs on a new thread because each read is spaced out with sleeps. The discoverRunning guard
     * keeps a second discovery result from starting a parallel walk.
     */
    private void readDeviceInfoCharacteristics() {
        if (discoverRunning) {
            MyLog.d(TAG, "discover task already running, just return");
            return;
        }

        discoverRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int j = 0;
                int i = 0;
                List<BluetoothGattCharacteristic> characteristics = null;

                try {
                    BluetoothGattService gattService = null;
                    BluetoothGattCharacteristic gattCharacteristic = null;
                    String uuidString = null;

                    // Only the service whose UUID text equals deviceInfoServiceUuid is examined;
                    // characteristics of every other service are skipped.
                    for (i = 0; i < gattServices.size(); i++) { // 循环服务
                        gattService = (BluetoothGattService) gattServices.get(i);
                        if (gattService.getUuid().toString().equals(deviceInfoServiceUuid)) {
                            MyLog.d(TAG, "BluetoothGattService HID find");
                            characteristics = gattService.getCharacteristics();
                            for (j = 0; j < characteristics.size(); j++) { // 循环特征
                                gattCharacteristic = characteristics.get(j);
                                uuidString = gattCharacteristic.getUuid().toString();
                                // For each matching characteristic, the thread waits 50 ms,
                                // enables notification, waits one second, and then issues the
                                // read. This gives each request time to finish before the next
                                // one. Six characteristics take about 6 × 1.05 s ≈ 6.3 s.
                                if (forceRead || isDeviceInfoUuid(uuidString)) {
                                    MyLog.d(TAG, "BluetoothGattCharacteristic " + j + ": uuid:" + gattCharacteristic.getUuid());
                                    try {
                                        Thread.sleep(50);
                                        if (gatt != null) {
                                            gatt.setCharacteristicNotification(gattCharacteristic, true);
                                            Thread.sleep(1000);
                                            gatt.readCharacteristic(gattCharacteristic);
                                        } else {
                                            // If another thread has cleared gatt, this leaves the
                                            // characteristic loop; the outer service loop still
                                            // runs to its end.
                                            break;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }

                // Runs whether or not the walk succeeded: disconnect after 500 ms, then authorize
                // after 5 s. Read results that arrived by then are already in deviceInfo.
                handler.sendEmptyMessageDelayed(MSG_TYPE_DISCONNECT_GATT, 500);
                handler.sendEmptyMessageDelayed(MSG_TYPE_AUTHORIZE_DEVICE, 5000);

                // Cleared only after both messages are queued, so the next onServicesDiscovered
                // can start a new walk.
                discoverRunning = false;
            }
        }).start();
    }

    /**
     * The stack delivers these callbacks on a Binder thread, not the main thread. Work that must
     * be ordered with the other steps is posted to the handler.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            MyLog.e(TAG, "onDescriptorRead "+ descriptor.getUuid()+ "read value:" + descriptor.getValue().toString());
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            MyLog.e(TAG, "status:" + status + ",new state:" +  newState);

            // On any non-success status the connection is disconnected and the handle is
            // cleared through closeGatt.
            if (BluetoothGatt.GATT_SUCCESS == status) {
                // On a successful connect, any pending discovery message is removed first and a
                // new one is posted 600 ms later, so repeated connect events lead to a single
                // discovery pass.
                if (BluetoothGatt.STATE_CONNECTED == newState) {
                    if (null != VoiceBleService.gatt) {
                        handler.removeMessages(MSG_TYPE_DISCOVERY_SERVICES);
                        handler.sendEmptyMessageDelayed(MSG_TYPE_DISCOVERY_SERVICES, 600);
                    }
                } else if (BluetoothGatt.STATE_DISCONNECTED == newState) {
                    closeGatt();
                }
            } else {
                disconnectGatt();
                closeGatt();
                if (status == 22) {
                    disconnectGatt();
                    closeGatt();
                }
            }
        }



        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            MyLog.d("onMtuChanged", " onMtuChanged");
            if (BluetoothGatt.GATT_SUCCESS == status) {
                MyLog.d("BleService", "onMtuChanged success MTU = " + mtu);
            } else {
                MyLog.d("BleService", "onMtuChanged fail ");
            }

        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);

            MyLog.e(TAG, "status:" + status);
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            MyLog.e(TAG, "onPhy read");
            super.onPhyRead(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            MyLog.e(TAG, "on descriptor write");
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            MyLog.e(TAG, "characteristic " + characteristic.getUuid() + " write value,status code:" + status);
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            MyLog.e(TAG, "characteristic ," +  characteristic.getUuid());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            MyLog.i(TAG, "onCharacteristicRead " + characteristic.getUuid() + " read value:" + characteristic.getStringValue(0));
            String uuidString = characteristic.getUuid().toString();

            // The value is decoded as a string from offset 0 and stored under its readable name,
            // whatever the read status. A read for a UUID outside the whitelist is only logged.
            if (isDeviceInfoUuid(uuidString)) {
                String value = characteristic.getStringValue(0);
                deviceInfo.put(lookupInfoName(uuidString), value);
                MyLog.d(TAG, "device information: " + lookupInfoName(uuidString) + "," + value);
            }
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            MyLog.d(TAG, "onServicesDiscovered, status:" + status);
            // Set before the status is checked, so a failed discovery also ends the handler's
            // retry passes.
            servicesReady = true;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (VoiceBleService.gatt != null) {
                    // The service list is copied from the static handle rather than the callback
                    // argument. If closeGatt has already cleared the handle, nothing is read.
                    gattServices = VoiceBleService.gatt.getServices();
                    readDeviceInfoCharacteristics();
                }
            } else {
                MyLog.e("fail", "onServicesDiscovered: " + status);
            }
        }
    };

    /**
     * Reverse lookup by linear scan over infoUuidMap. For example,
     * "00002A24-0000-1000-8000-00805F9B34FB" is lowercased, matches modelNumberUuid and returns
     * "MODEL_NUMBER". Returns null when the input is null or nothing matches.
     */
    private String lookupInfoName(String uuid) {
        String infoName = null;
        if (uuid == null) return  infoName;

        uuid = uuid.toLowerCase();
        for (Map.Entry entry: ((Map<String, String>) infoUuidMap).entrySet()) {
            if (((String)(entry.getValue())).equals(uuid)) {
                infoName = (String)(entry.getKey());
                break;
            }
        }

        return  infoName;
    }

    /**
     * Clears the discovery flag, the handle reference and the target. connectBleDevice then adopts
     * whichever bonded device the system reports as connected, instead of the previous target.
     */
    private void resetAndScan() {
        servicesReady = false;
        gatt = null;
        targetMac = null;
        connectBleDevice();
    }

    /**
     * Called once from onCreate. deviceInfo is never recreated, so values from an earlier
     * connection stay until the same key is written again.
     */
    private void initDeviceInfoMaps() {
        infoUuidMap = new HashMap();
        infoUuidMap.put("MODEL_NUMBER", modelNumberUuid);
        infoUuidMap.put("FIRMWARE_REVISION", firmwareRevisionUuid);
        infoUuidMap.put("HARDWARE_REVISION", hardwareRevisionUuid);
        infoUuidMap.put("SOFTWARE_REVISION", softwareRevisionUuid);
        infoUuidMap.put("MANUFACTURER_NAME", manufacturerNameUuid);
        infoUuidMap.put("PNP_ID", pnpIdUuid);

        deviceInfo = new HashMap(); // init new value map
    }

    /**
     * Distinct what codes for the one handler below; each step of the connection sequence is one
     * of these messages.
     */
    private final int MSG_TYPE_RECONNECT_DEVICE = 0x65;
    private final int MSG_TYPE_CONNECT_DEVICE = 0x66;
    private final int MSG_TYPE_RECONFIRM_CHARACTERISIC = 0x67;
    private final int MSG_TYPE_DISCONNECT_GATT = 0x68;
    private final int MSG_TYPE_DISCOVERY_SERVICES = 0x69;
    private final int MSG_TYPE_SCHEDULE_RECONNECT = 0x6A;
    private final int MSG_TYPE_AUTHORIZE_DEVICE = 0x6C;
    private final int MSG_TYPE_REPORT_DEVICE = 0x6D;

    /**
     * Created while the service is constructed on the main thread, so the no-argument constructor
     * binds it to the main looper. Every step handled here therefore runs one at a time on that
     * thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_TYPE_RECONNECT_DEVICE:
                    resetAndScan();
                    break;
                // Duplicate authorize messages are dropped before the thread starts, and the
                // report follows 2 s later. Counting from the end of the reader thread, that is
                // authorize at 5 s and report at 7 s.
                case MSG_TYPE_AUTHORIZE_DEVICE:
                    handler.removeMessages(MSG_TYPE_AUTHORIZE_DEVICE);
                    startAuthorizeThread();
                    handler.sendEmptyMessageDelayed(MSG_TYPE_REPORT_DEVICE, 2000);
                    break;
                case MSG_TYPE_REPORT_DEVICE:
                    handler.removeMessages(MSG_TYPE_REPORT_DEVICE);
                    RemoteController.getInstance(context).checkBlePlugin(deviceInfo);
                    break;
                case MSG_TYPE_CONNECT_DEVICE:
                    connectBleDevice();
                    break;
                case MSG_TYPE_DISCOVERY_SERVICES:
                    try {
                        // Once discovery has delivered services, the pass only resets the retry
                        // count.
                        if (!servicesReady) {
                            if (!discoverPending) {
                                retryCount++;
                                // retryCount starts at 0 and is incremented first, so passes 1 to
                                // 3 go ahead and pass 4 stops. The count restarts at 0 after
                                // disconnectGatt.
                                if (retryCount > 3) {
                                    break;
                                }

                                boolean discoveryStarted = false;
                                try {
                                    // gatt may be null here; the resulting exception is treated
                                    // like a failed discovery, and the handle is torn down.
                                    discoveryStarted = VoiceBleService.gatt.discoverServices();
                                } catch (Exception e) {
                                    MyLog.d(TAG, "gatt unable to discoverServices, reestabish con");
                                    disconnectGatt();
                                    closeGatt();
                                    break;
                                }
                                MyLog.d(TAG, "Attempting to start service discovery:" + discoveryStarted);
                                // Re-posts itself after 3 s. Because discoverPending is now true,
                                // that later pass only checks servicesReady and does not call
                                // discoverServices again; onStartCommand or closeGatt clears the
                                // flag.
                                handler.sendEmptyMessageDelayed(MSG_TYPE_DISCOVERY_SERVICES, 3000);
                                discoverPending = true;
                            }
                        } else {
                            retryCount = 0;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // The "refresh" command only reconnects when there is no handle; with a live
                // handle it does nothing.
                case MSG_TYPE_RECONFIRM_CHARACTERISIC:
                    if (null == VoiceBleService.gatt) {
                        connectBleDevice();
                    }
                    break;
                case MSG_TYPE_DISCONNECT_GATT:
                    handler.removeMessages(MSG_TYPE_DISCONNECT_GATT);
                    // A disconnect also cancels any queued reconnect, so the device is not
                    // reopened right after this step.
                    handler.removeMessages(MSG_TYPE_RECONNECT_DEVICE);
                    disconnectGatt();
                    break;
                case MSG_TYPE_SCHEDULE_RECONNECT:
                    // Acts as a debounce: each request restarts the 15 s timer, so a burst of
                    // requests leads to one resetAndScan.
                    handler.removeMessages(MSG_TYPE_RECONNECT_DEVICE);
                    handler.sendEmptyMessageDelayed(MSG_TYPE_RECONNECT_DEVICE, 15000);
                    break;
                default:
                    break;
            }
        }
    };


    private void showToast(String value) {
        SpeechUtils.toastShow(context, value);
    }

    private boolean authorizing = false;
    /**
     * Guarded by authorizing so that overlapping authorize messages start only one worker thread.
     */
    private void startAuthorizeThread() {
        if (authorizing) {
            MyLog.d(TAG, "authorize task already running, just return");
            return;
        }

        authorizing = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Looper.prepare lets the toast in the failure path be shown from this worker
                // thread. authorizing is cleared before loop() because loop() blocks.
                Looper.prepare();

                try {
                    // NAME and MAC come from the most recent connection attempt; MAC is null if
                    // resetAndScan ran and no device was adopted.
                    deviceInfo.put("NAME", deviceName);
                    deviceInfo.put("MAC", targetMac);
                    MyLog.i(TAG, "got device:" + deviceInfo.toString());

                    RemoteController.getInstance(context).postBleDevice(deviceInfo);
                } catch (Exception e) {
                    MyLog.i(TAG, "ble device authorize failed!!!");
                    showToast("遥控器鉴权失败:");
                }

                authorizing = false;
                Looper.loop();
            }
        }).start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so no binder is offered.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MyLog.d(TAG, "onCreate: start");
        this.context = this;

        // The first connection happens 15 s after creation through SCHEDULE_RECONNECT. The maps
        // are created afterwards in the same call, before the main thread can handle that message.
        newBtAddress = null;
        gatt = null;

        targetMac = null;

        //start scan device
        handler.sendEmptyMessage(MSG_TYPE_SCHEDULE_RECONNECT);

        initDeviceInfoMaps();
    }

    @Override
    public void onDestroy() {
    }


    /**
     * Runs a chain of guards. Without BLE support, without an adapter, or with Bluetooth off, it
     * returns without rescheduling.
     */
    private void connectBleDevice() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            MyLog.d(TAG, "程序不支持该设备");
            return;
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.bluetoothAdapter = bluetoothAdapter;
        if (bluetoothAdapter == null) {
            MyLog.d(TAG, "设备无蓝牙");
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            MyLog.d(TAG, "bluetooth unavailable");
            return;
        }

        String customerId = CustomerController.getInstance(context).getCustomerId();
        // For this one customer id, the whole connection step is skipped.
        if (!TextUtils.isEmpty(customerId) && customerId.equals("080085")) {
            MyLog.d(TAG, "special customer, cancel service task");
            return;
        }

        // Nothing happens, and nothing is rescheduled, unless the adapter reports a connected
        // bonded device. isSystemConnected also sets targetMac when none is set, which is then
        // passed on here.
        if (isSystemConnected()) {
            connectToBondedDevice(targetMac);
            // If no GATT handle came back, classic device discovery is started and the
            // service-discovery flag is reset.
            if (gatt == null) { // no gatt connection established, start discovery
                MyLog.d(TAG, "bt init: start discovery");
                servicesReady = false; // 重新搜索服务
                bluetoothAdapter.startDiscovery();
            }
        }
    }

    /**
     * Makes two passes over the bonded devices. The first looks only for newBtAddress; on a match
     * that yields a handle, it clears newBtAddress and returns. Otherwise the second pass connects
     * to targetAddress, or, when that is empty, to the first bonded device in the set's iteration
     * order.
     */
    private void connectToBondedDevice(String targetAddress) {
        Set<BluetoothDevice> bondedDevices = this.bluetoothAdapter.getBondedDevices();

        // 增加对新配对设备的判断
        if(bondedDevices.size() > 0 && !TextUtils.isEmpty(newBtAddress)) {
            for (BluetoothDevice device : bondedDevices) {
                try {
                    if(newBtAddress.equals(device.getAddress())) {
                        setTargetMac(device.getAddress());
                        deviceName = device.getName();
                        // autoConnect is false, so this is a direct connection attempt; the result
                        // arrives later in gattCallback.onConnectionStateChange.
                        gatt = device.connectGatt(this, false, gattCallback);
                        MyLog.d(TAG, "checkAlreadyConnect: ExtraCommand_connect赋予mNewAddBtAddress地址有值：" + newBtAddress + "connectGatt(context,autoConnect,gattCallback)");
                        if (gatt != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                            }
                            newBtAddress = null;
                            return;
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if(bondedDevices.size() > 0) {
            for (BluetoothDevice device : bondedDevices) {
                try {
                    MyLog.e(TAG, "bt dev:" + device.getName());
                    if (!TextUtils.isEmpty(targetAddress)) {
                        if (!targetAddress.equals(device.getAddress())) {
                            continue;
                        }
                    }

                    MyLog.e(TAG, "find target devices");
                    ParcelUuid[] retUuid = device.getUuids();
                    if (retUuid != null) {
                        for (int i = 0; i < retUuid.length; i++) {
                            MyLog.e(TAG, "uuid [" + i + "]:" + retUuid[i].getUuid().toString());
                        }
                    }

                    MyLog.e(TAG, "connect to bt.");
                    MyLog.e(TAG, "bt device address:" + device.getAddress() + ",dc:" + device.describeContents() + ",bond state:" + device.getBondState());

                    setTargetMac(device.getAddress());
                    // Any previous handle is closed before the new connectGatt, so only one client
                    // handle is held at a time.
                    if (gatt != null) {
                        gatt.close();
                    }
                    deviceName = device.getName();
                    gatt = device.connectGatt(this, false, gattCallback);
                    MyLog.d(TAG, "checkAlreadyConnect: connectGatt(context,autoConnect,gattCallback)");
                    if (gatt != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                        }
                    }
                    // Stops after the first device it attempts, even if connectGatt returned null.
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * While the device is still connected, this only calls disconnectGatt and keeps the handle.
     * The full close happens when the disconnect callback reports STATE_DISCONNECTED and calls
     * closeGatt again. A null or invalid targetMac makes getRemoteDevice throw, and the empty
     * catch falls through to the full close.
     */
    public synchronized void closeGatt() {
        handler.removeMessages(MSG_TYPE_DISCOVERY_SERVICES);
        if (gatt != null) {
            try {
                BluetoothDevice dev = bluetoothAdapter.getRemoteDevice(targetMac);
                if (dev != null && gatt.getConnectionState(dev) == BluetoothGatt.STATE_CONNECTED) {
                    MyLog.i(TAG, "connectionState: STATE_CONNECTED, try disconnect");
                    disconnectGatt();
                    return;
                }
            } catch (Exception e) {
            }

            disconnectGatt();
            MyLog.i(TAG, "gatt close now");
            remoteAddress = null;
            gatt.close();
            servicesReady = false;
            gatt = null;
            // Clearing discoverPending lets the next connection run handler discovery passes
            // again.
            discoverPending = false;
            MyLog.d(TAG, "discovServ: " + !discoverPending + "可以去discoverServices");
        }
    }

    /**
     * Resets the retry count and cancels pending discovery before disconnecting. The refresh call
     * asks the stack to drop its cached service table, so the next discovery reads services from
     * the device again.
     */
    public synchronized void disconnectGatt() {
        retryCount = 0;
        handler.removeMessages(MSG_TYPE_DISCOVERY_SERVICES);
        if (gatt != null) {
            MyLog.w(TAG, "mBluetoothGatt disconnect");
            refreshGattCache();
            gatt.disconnect();
        }
    }

    /**
     * Calls the adapter's hidden getConnectionState through reflection. Only when it reports
     * connected does it return true, at the first bonded device whose hidden isConnected is true.
     * Before Lollipop every bonded device counts as connected, so the first one in the set wins.
     * Reflection failures return false.
     */
    public boolean isSystemConnected() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        try {
            Method method = BluetoothAdapter.class.getDeclaredMethod("getConnectionState",(Class[]) null);
            // Method does not throw an exception.  Now, it's safe to access it.
            method.setAccessible(true);
            int state = ((Integer)method.invoke(btAdapter, (Object[])null)).intValue();
            if (state == BluetoothAdapter.STATE_CONNECTED) {
                MyLog.d(TAG, "BluetoothAdapter.STATE_CONNECTED");
                Set devices = btAdapter.getBondedDevices();
                MyLog.d(TAG, "devices:" + devices.size());
                boolean isConnected = false;

                for(Iterator iter = devices.iterator(); iter.hasNext();) {
                    BluetoothDevice device = (BluetoothDevice)iter.next();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Method isConnectedMethod = BluetoothDevice.class.getDeclaredMethod("isConnected",(Class[]) null);
                        isConnectedMethod.setAccessible(true);
                        isConnected = ((Boolean)isConnectedMethod.invoke(device, (Object[])null)).booleanValue();
                    } else {
                        isConnected = true;
                    }

                    if (isConnected) {
                        MyLog.d(TAG, "connected:" + device.getName());

                        MyLog.d(TAG, "find target devices");
                        ParcelUuid[] retUuid = device.getUuids();
                        if (retUuid != null) {
                            for (int i = 0; i < retUuid.length; i++) {
                                MyLog.d(TAG, "uuid [" + i + "]:" + retUuid[i].getUuid().toString());
                            }
                        }

                        // A target already set (EXTRA_MAC_ADDRESS) is kept; resetAndScan clears it
                        // so that the connected device is picked here.
                        if (TextUtils.isEmpty(targetMac)) {
                            setTargetMac(device.getAddress());
                        }
                        return true;
                    }
                }
            }
        } catch (NoSuchMethodException e) {
            MyLog.e(TAG, "no method exception!");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Returns false when there is no handle or the reflective refresh call cannot be made;
     * otherwise it returns whatever refresh returned.
     */
    public boolean refreshGattCache() {
        BluetoothGatt localBluetoothGatt = gatt;
        boolean res = false;
        if (localBluetoothGatt != null) {
            try {
                Method refreshMethod = localBluetoothGatt.getClass().getMethod("refresh");
                if (refreshMethod != null) {
                    res = ((Boolean) refreshMethod.invoke(localBluetoothGatt));
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return res;
    }

    public void setTargetMac(String macAddress) {
        this.targetMac = macAddress;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    /**
     * A non-empty EXTRA_MAC_ADDRESS becomes the target. Any start with extras clears
     * discoverPending, which re-enables handler discovery passes. Unknown commands are ignored.
     * START_STICKY has the system restart the service with a null intent, which the null check
     * covers.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String macAddress = null;
        if (intent != null) {
          Bundle bundle = intent.getExtras();

          if (bundle != null) {
              macAddress = bundle.getString("EXTRA_MAC_ADDRESS");
              if (!TextUtils.isEmpty(macAddress)) {
                  setTargetMac(macAddress);
              }

              String command = bundle.getString("EXTRA_COMMAND");
              discoverPending = false;
              if (!TextUtils.isEmpty(command)) {
                  MyLog.d(TAG, "EXTRA_COMMAND," + command);
                  if (command.equals("reconnect")) { // reconnect
                      handler.sendEmptyMessageDelayed(MSG_TYPE_CONNECT_DEVICE, 5000);
                  } else if (command.equals("refresh")) { // refresh
                      handler.sendEmptyMessageDelayed(MSG_TYPE_RECONFIRM_CHARACTERISIC, 5000);
                  } else if(command.equals("connect")) { // connect
                      // The address is stored for connectToBondedDevice's first pass, and the
                      // connection itself follows the debounced 15 s reconnect.
                      newBtAddress = bundle.getString("EXTRA_ADDRESS");
                      MyLog.d(TAG, "onStartCommand: mNewAddBtAddress: " + newBtAddress);
                      handler.sendEmptyMessage(MSG_TYPE_SCHEDULE_RECONNECT);
                  } else if(command.equals("disconnect")) { // disconnect
                      handler.sendEmptyMessageDelayed(MSG_TYPE_DISCONNECT_GATT, 500);
                  }
              }
          }
        }

        return START_STICKY;
    }
}
