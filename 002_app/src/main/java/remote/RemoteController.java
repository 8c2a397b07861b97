/*
 * Runs Bluetooth remote-control work on new background threads. checkBlePlugin normalises the
 * remote's manufacturer and model and, if the decoder plugin package is missing, asks for it to be
 * installed by voice. postBleDevice reports the device map through RemoteControlClient and sets
 * blePluginPending from the server's answer. Both methods return at once. Each thread prepares a
 * Looper before its work and loops after it.
 */
package remote;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;
import com.sellator.quavador.utils.WordsUtils;

import app.device.SystemHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteController {
    /**
     * Server result value that clears blePluginPending.
     */
    public static int expectedResultCode = 2;
    private static RemoteController instance;
    private Context context;
    private RemoteControlClient client;
    /**
     * Starts true. postBleDevice sets it false only when the reply has code 0 and result equal to
     * expectedResultCode.
     */
    private boolean blePluginPending;

    private RemoteController(Context context) {
        this.context = context;
        blePluginPending = true;
        client = new RemoteControlClient(context);
    }

    /**
     * Does nothing when the plugin is already installed. It speaks the prompt and starts the
     * install only when SystemHelper returns a non-empty URL for this manufacturer and model.
     */
    private void downloadBlePluginApp(String manufacturer, String deviceName) {
        MyLog.d("RemoteController", "downloadBlePluginApp.");
        if (!BaseUtils.checkPackageInstalled(context, "com.sellator.voiceble")) {
            String updateUrl = SystemHelper.getBleUpdateUrl(context, manufacturer, deviceName);
            if (!TextUtils.isEmpty(updateUrl)) {
                SpeechUtils.sendAudioTextToSynthesizerService(context, "系统发现新语音遥控器，该遥控器需要安装解码软件才能使用，请根据提示安装。");
                SpeechUtils.startAppInstallByUrl(context, updateUrl);
            }
        } else {
            MyLog.d("RemoteController", "ble plugin has been installed yet.");
        }
    }

    /**
     * The lock makes concurrent first calls share one instance. The first caller's Context is
     * kept.
     */
    public static RemoteController getInstance(Context context) {
        synchronized (RemoteController.class) {
            if (instance == null) {
                instance = new RemoteController(context);
            }
        }
        return instance;
    }

    public void checkBlePlugin(final HashMap map) {
        MyLog.d("RemoteController", "checkBlePlugInApp.");

        new Thread(new Runnable() {
            public void run() {
                // Gives this thread a message queue, so Android Handlers created during the work
                // have a Looper to bind to.
                Looper.prepare();
                try {
                    String manufacturerName = null;
                    String deviceName = null;

                    manufacturerName = (String) map.get("MANUFACTURER_NAME");
                    deviceName = (String) map.get("MODEL_NUMBER");
                    // Both MANUFACTURER_NAME and MODEL_NUMBER must be present. Each is lowercased
                    // and passed to deleteSpecialWord with a space, so the URL lookup gets
                    // normalised names.
                    if (!TextUtils.isEmpty(manufacturerName) && !TextUtils.isEmpty(deviceName)) {
                        manufacturerName = manufacturerName.toLowerCase();
                        deviceName = deviceName.toLowerCase();
                        manufacturerName = WordsUtils.deleteSpecialWord(manufacturerName, " ");
                        deviceName = WordsUtils.deleteSpecialWord(deviceName, " ");

                        downloadBlePluginApp(manufacturerName, deviceName);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                Looper.loop();
            }
        }).start();
    }

    public void postBleDevice(final HashMap map) {
        MyLog.d("RemoteController", "postBleDevice.");

        new Thread(new Runnable() {
            public void run() {
                Looper.prepare();

                try {
                    // An empty reply, which postRequest returns on failure, leaves
                    // blePluginPending unchanged.
                    String result = client.postRequest(map);
                    MyLog.d("RemoteController", "result:" + result);
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject objs = new JSONObject(result);
                        int code = objs.getInt("code");
                        // For example, {"code":0,"result":2} sets blePluginPending to false and
                        // {"code":0,"result":1} sets it to true. A reply without "result" or with
                        // a non-zero code changes nothing.
                        if (code == 0) {
                            try {
                                if (objs.has("result")) {
                                    int resValue = objs.getInt("result");
                                    blePluginPending = (resValue == expectedResultCode) ? false : true;
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }
                } catch (Exception e) {
                    MyLog.e("RemoteController", "postBleDevice error!");
                }

                Looper.loop();
            }
        }).start();
    }
}
