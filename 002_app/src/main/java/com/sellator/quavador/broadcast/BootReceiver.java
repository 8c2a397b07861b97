/*
 * Handles system and app broadcasts by starting, notifying or reloading the monitor service
 * through SpeechUtils. Boot, locked boot, the app's own destroy action and a change to this app's
 * own package restart monitoring. Bluetooth turning on, locale or configuration changes and the
 * install of one specific package each send a "msg.action" value to the monitor service. A USB
 * device being attached or detached force-closes the shared microphone stream. Any other package
 * change either starts the monitor service if it is stopped, or reloads that package's semantic
 * data.
 */
package com.sellator.quavador.broadcast;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.sellator.quavador.AIMonitorService;
import com.sellator.quavador.analyze.SemanticAnalyzeService;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.inputstream.DefaultMicInputStream;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;
import com.mibeto.whatsinput.AirInputMethod;

import device.DeviceInfo;

public class BootReceiver extends BroadcastReceiver {

    final String logTag = "Receiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            MyLog.d(logTag, "got action:" + action);
            SpeechUtils.startMonitorFrom(context, "");
        } else if (action.equals(Intent.ACTION_LOCKED_BOOT_COMPLETED)) {
            MyLog.d(logTag, "got action:" + action);
            SpeechUtils.startMonitorFrom(context, "");
        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            MyLog.d(logTag, "got network changed action");
            SpeechUtils.notifyNetworkChanged(context);
        } else if (action.equals("android.intent.action.INPUT_METHOD_CHANGED")) {
            MyLog.d(logTag, "got input method changed action");
            String defaultIms = BaseUtils.getDefaultInputMethodPkgName(context);
            // AirInputMethod is stopped only when a default input method is set and it belongs to
            // another package, that is, when the user has switched away from this app's keyboard.
            if (!TextUtils.isEmpty(defaultIms)
                    && !defaultIms.equals(context.getPackageName())) {
                if (BaseUtils.isServiceRunning(context, AirInputMethod.class)) {
                    MyLog.d(logTag, "ims running, stop");
                    context.stopService(new Intent(context, AirInputMethod.class));
                }
            }
        } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // If the extra is missing, 0 is used, which matches no case and falls through to
            // default.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    MyLog.d(logTag, "bluetooth off");
                    break;

                case BluetoothAdapter.STATE_TURNING_OFF:
                    MyLog.d(logTag, "bluetooth turning off");
                    break;

                case BluetoothAdapter.STATE_ON:
                    MyLog.d(logTag, "bluetooth on");
                    // Only the fully-on state is passed to the service; the other three states are
                    // just logged.
                    SpeechUtils.sendActionToMonitorService(
                            context, "msg.action", "msg.action.bluetooth.change");
                    break;

                case BluetoothAdapter.STATE_TURNING_ON:
                    MyLog.d(logTag, "bluetooth turning on");
                    break;

                default:
                    break;
            }
        } else if (action.equals("com.sellator.quavador.destroy")) {
            // When the app's own destroy broadcast arrives, monitoring is started again.
            MyLog.d(logTag, "got destroy action, restart service");
            SpeechUtils.startMonitorFrom(context, "");
        } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            MyLog.d(logTag, "BT_ACL_CONNECTED");
        } else if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            || action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
            try {
                // Any exception from closing the stream is swallowed so that a USB change cannot
                // crash the receiver.
                DefaultMicInputStream.getInstance().forceClose();
            } catch (Exception e) {
            }
        } else if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
            MyLog.e(logTag, "Language change");
            SpeechUtils.sendActionToMonitorService(context, "msg.action", "msg.action.locale.change");
        } else if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
            MyLog.e(logTag, "configuration change");
            // Configuration changes send the same locale message as a locale change, so the
            // service handles both in one path.
            SpeechUtils.sendActionToMonitorService(context, "msg.action", "msg.action.locale.change");
        } else if (action.equals(Intent.ACTION_PACKAGE_ADDED)
            || action.equals(Intent.ACTION_PACKAGE_REMOVED)
            || action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
            // A package broadcast carries a "package:" URI, so its scheme-specific part is the
            // bare package name.
            String package_name = intent.getData().getSchemeSpecificPart();
            MyLog.d(logTag, "app," + package_name + ", " + intent.getAction());
            if (!TextUtils.isEmpty(package_name)) {
                if (package_name.equals(context.getPackageName())) {
                    SpeechUtils.startMonitorFrom(context, "");
                    // The extra DeviceInfo setup runs only on KitKat (API 19); on other versions
                    // only the monitor restart happens.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                        DeviceInfo.init(context, null, null);
                    }
                } else if (package_name.equals("com.mibeto.customer")
                        && action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                    MyLog.d(logTag, "update authorize");
                    SpeechUtils.sendActionToMonitorService(context, "msg.action", "msg.action.authorize.require");
                } else {
                    // If the monitor service is stopped, starting it comes first, and no semantic
                    // reload happens for this broadcast.
                    if (!BaseUtils.isServiceRunning(context, AIMonitorService.class)) {
                        SpeechUtils.startMonitorFrom(context, "");
                        MyLog.d(logTag, "start AIMonitorService");
                    } else {
                        // ignore for 30 seconds after boot
                        if (!BaseUtils.isServiceRunning(context, SemanticAnalyzeService.class)
                            && SystemClock.uptimeMillis() < 30 * 1000) {
                            MyLog.d(logTag, "bootup ignore");
                        } else {
                            SpeechUtils.reloadSemanticPackage(context, package_name);
                        }
                    }
                }
            }
        }
    }
}
