/*
 * Static helpers that send work to a voice service in this app's own package: key events, a start
 * command, or a named string extra. Each is a service intent with the same action, started as a
 * foreground service from Android O onward. sendStatusBroadcast instead sends a broadcast carrying
 * a message string, not limited to one package. showToast logs the text and passes it on through
 * sendExtra. Every method synchronizes on the class.
 */
package inputmethod;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.sellator.quavador.log.MyLog;

public abstract class VoiceBroadcaster {
    public static String inputMethodKey = "input_method";

    public static synchronized void sendKeyEvent(Context context, int keyCode, int keyAction) {
        Intent intent = new Intent();
         intent.setAction("com.samplevoice.voiceplus.start");
         // setPackage limits resolution to a service inside this app's package.
         intent.setPackage(context.getPackageName());

        Bundle bundle = new Bundle();
        bundle.putString("asr.input.action", "asr.input.keyevent");
        bundle.putInt("keyCode", keyCode);
        bundle.putInt("keyAction", keyAction);
        intent.putExtras(bundle);
        // From API 26, startForegroundService is used; the platform then requires the started
        // service to call startForeground soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static synchronized void sendStartCommand(Context context, String name) {
        Intent intent = new Intent();
         intent.setAction("com.samplevoice.voiceplus.start");
         intent.setPackage(context.getPackageName());

        intent.putExtra("from", name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static synchronized void sendExtra(Context context, String name, String value) {
         Intent intent = new Intent();
         intent.setAction("com.samplevoice.voiceplus.start");
         intent.setPackage(context.getPackageName());

        Bundle bundle = new Bundle();
        bundle.putString(name, value);
        intent.putExtras(bundle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Returns false only when sending throws. A true result does not mean any receiver got the
     * message.
     */
    public static synchronized boolean sendStatusBroadcast(Context context, String str) {
        try {
            MyLog.d("ims", "broadcast," + str);
            Intent intent = new Intent();
            intent.setAction("com.examplesoft.quavador.action.status");
            intent.putExtra("msg",str);
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static synchronized void showToast(Context context, String text) {
        MyLog.d("toast",text);
        sendExtra(context, "msg.action.toast.show",text);
    }

}
