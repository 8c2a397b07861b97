/*
 * Wraps a few device-control helpers for an app that works through the accessibility framework and
 * a separate TV-manager service. They can press Back through a running AccessibilityService and
 * ask that service to set an input method from this package as the default. They can also check
 * whether accessibility is on with this package among the enabled services, and open the system
 * accessibility settings. Starting a service or activity is done inside try blocks, so such
 * failures come back as false rather than as exceptions.
 */
package app.device;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

public abstract class AccessibilityUtil {

    public static void performBack(AccessibilityService accessibilityService) {
        MyLog.d("AccessibilityUtil", "doBack");
        // The boolean from performGlobalAction is dropped, so callers cannot tell whether Back was
        // actually performed.
        accessibilityService.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
    }

    public static boolean forceDefaultInputMethod(Context context) {
        try {
            MyLog.d("AccessibilityUtil", "force default input method");
            Intent intent = new Intent();
            // The intent names only a package and an action, with no component, so the service is
            // resolved inside that package by its action.
            intent.setPackage("com.sellator.TVManager");
            intent.setAction("com.sellator.TVManager.IRemoteService");
            Bundle bundle = new Bundle();
            // The component string is "<this package>/com.mibeto.whatsinput.AirInputMethod", so
            // the IME class must be present in this app.
            String ime = context.getPackageName() + "/com.mibeto.whatsinput.AirInputMethod";
            bundle.putString("default.input.method", ime);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // From O onward startForegroundService is used, and the started service must then call
            // startForeground within the platform's time limit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    public static boolean sendTvManagerAction(Context context) {
        try {
            // The helper's boolean passes straight through, and an exception becomes false.
            return BaseUtils.sendActionToTVManagerService(context, "action.quavador.service");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isAccessibilityServiceEnabled(Context context) {
        try {
            // The master switch must be exactly 1, and a missing setting counts as disabled.
            if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED) != 1) {
                return false;
            }
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }

        String settingValue = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // A case-insensitive substring test on the colon-separated list of enabled components, so
        // "com.x/com.x.Svc" matches package "com.x".
        return settingValue != null && settingValue.toLowerCase().contains(context.getPackageName().toLowerCase());
    }

    public static boolean openAccessibilitySettings(Context context) {
        try {
            // This first attempt has no flags, which is enough when the context is an activity.
            Intent intent = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
            context.startActivity(intent);
            return true;
        } catch (Throwable ignored) {
        }

        // Retry as a new task, e.g. when started from a non-activity context
        try {
            Intent intent = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Throwable e) {
            MyLog.e("AccessibilityUtil", "jumpToSetting: " + e.getMessage());
        }
        return false;
    }
}
