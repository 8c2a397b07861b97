/*
 * Runs the remote-control plugin flow on background threads. A process-wide instance owns a
 * RemoteAuthClient. postBleDevice sends device details through that client and records from the
 * reply whether a plugin is needed. checkBlePlugInApp normalizes the reported manufacturer and
 * model; when the plugin package is absent and its download URL is reachable, it announces this by
 * speech and starts the install.
 */
package app.remote;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;
import com.sellator.quavador.utils.WordsUtils;

import app.device.SystemHelper;
import app.karaoke2.MusicUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteController {
    private static RemoteController instance;
    private Context context;
    private RemoteAuthClient client;
    private boolean pluginRequired;

    private RemoteController(Context context){
       this.context = context;
       this.pluginRequired = true;
       client = new RemoteAuthClient(context);
    }

    public static RemoteController getInstance(Context context) {
        // Creation is guarded by the class lock, so only the first caller's context is kept;
        // contexts passed later are ignored.
        synchronized (RemoteController.class) {
            if (instance == null) {
                instance = new RemoteController(context);
            }
        }
        return instance;
    }

    public void checkBlePlugInApp(HashMap param){
        MyLog.d("RemoteController", "checkBlePlugInApp.");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each worker thread prepares its own Looper so the code it calls can use one.
                // Looper.loop() at the end then blocks the thread on that queue.
                Looper.prepare();
                try {
                    String maker = (String) param.get("MANUFACTURER_NAME");
                    String model = (String ) param.get("MODEL_NUMBER");
                    // Both values must be non-empty. They are lowercased and passed through
                    // WordsUtils.deleteSpecialWord with a space before the URL lookup.
                    if(!TextUtils.isEmpty(maker) && !TextUtils.isEmpty(model)) {
                        maker = maker.toLowerCase();
                        model = model.toLowerCase();
                        maker = WordsUtils.deleteSpecialWord(maker, " ");
                        model = WordsUtils.deleteSpecialWord(model, " ");
                        downloadBlePluginApp(maker, model);
                    }
                } catch (Exception e) {
                   e.printStackTrace();
                }

                Looper.loop();
            }
        }).start();
    }

    /**
     * Reply value that means no plugin is required. It is public and mutable, so other code can
     * change what postBleDevice compares against.
     */
    public static int expectedResult = 2;
    public void postBleDevice(HashMap param) {
        MyLog.d("RemoteController", "postBleDevice.");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                String result = "";
                try {
                    result = client.postRequest(param);
                    MyLog.d("RemoteController", "result:" + result);
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject json = new JSONObject(result);
                        int code = json.getInt("code");
                        // A reply of {"code":0,"result":2} sets pluginRequired to false, and
                        // result 1 sets it to true. A nonzero code, a missing result or an empty
                        // reply leaves it unchanged.
                        if (code == 0) {
                            try {
                                if (json.has("result")) {
                                    int result_code = json.getInt("result");
                                    if (result_code == expectedResult)
                                        pluginRequired = false;
                                    else
                                        pluginRequired = true;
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

    private void downloadBlePluginApp(String maker, String model) {
        MyLog.d("RemoteController", "downloadBlePluginApp.");
        // An already installed plugin package ends the flow before any URL lookup.
        if(BaseUtils.checkPackageInstalled(context, "com.sellator.voiceble")) {
            MyLog.d("RemoteController", "ble plugin has been installed yet.");
            return;
        }
        String url = SystemHelper.getBleUpdateUrl(context, model, maker);
        if (!TextUtils.isEmpty(url)) {
            // 尝试下载插件应用
            boolean successFlag = MusicUtils.isUrlReachable(url, 1000);
            if (successFlag) {
                String msg = "系统发现新语音遥控器，该遥控器需要安装解码软件才能使用，请根据提示安装。";
                SpeechUtils.sendAudioTextToSynthesizerService(context, msg);
                SpeechUtils.startAppInstallByUrl(context, url);
            }
        }
    }
}
