/*
 * Forwards recognized voice text to a control service in a fixed package over the
 * IControlInterface binder. connectService binds by action and package. onServiceConnected stores
 * the proxy in service and registers a callback that only logs, and onServiceDisconnected
 * unregisters and clears it. handleAsr sends text with sendCommand only while the static enabled
 * flag is set and the package is installed. A return value of 1 counts as handled. service is
 * written by the binding callbacks and read by handleAsr.
 */
package app.voice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import app.voice.ipc.IDataCallback;
import app.voice.ipc.IControlInterface;

public class RajarcenController {
    private String tag = "RajarcenController";
    private IControlInterface service;
    private Context context;
    private boolean busy;
    private Handler handler;
    /**
     * Static, so the constructor and setEnabled change it for every instance. It starts false, so
     * handleAsr returns false until setEnabled(true) is called.
     */
    private static boolean enabled;

    private IDataCallback callback = new IDataCallback.Stub() {

        @Override
        public void onDataReceived(String name, int value) {
            MyLog.d(tag, "got: type " + value + ", " + name);
        }
    };

    /**
     * Removes its own pending posts, then returns at once while busy or unbound. Otherwise it sets
     * busy and clears it again before finishing.
     */
    private Runnable suggestionUpdater = new Runnable() {

        public void run() {
            MyLog.d(tag, "update suggested application.");
            handler.removeCallbacks(suggestionUpdater);
            boolean isBusy = busy;
            try {
                if (isBusy || service == null) {
                    return;
                }

                busy = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            busy = false;
        }
    };

    private static RajarcenController instance;

    private RajarcenController(Context context) {
        this.context = context;
        this.service = null;
        this.busy = false;
        this.enabled = false;
        // Main-looper handler, used by suggestionUpdater to drop its pending posts.
        handler = new Handler(this.context.getMainLooper());
        connectService();
    }

    public static RajarcenController getInstance(Context context) {
        if (instance == null) {
            instance = new RajarcenController(context);
        }

        return instance;
    }

    public boolean handleAsr(String text) {
        if (!enabled) {
            return false;
        }

        if (!isRajarcenInstalled("com.rajarcen.tvapp")) {
            return false;
        }

        MyLog.d(tag, "raw asr:" + text);
        try {
            // bindService is asynchronous, so a connect here cannot fill service before the check
            // below. That request returns false, and later ones may succeed once
            // onServiceConnected runs.
            if (service == null) {
                connectService();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            if (service == null) {
                MyLog.d(tag, "初始化失败");
                return false;
            }

            int ret = service.sendCommand(text);
            MyLog.d(tag, "execute asr: " + text +", ret " + ret);
            // Only a result of 1 means handled; any other value or a thrown exception gives false.
            if (ret == 1) {
                return true;
            }
        } catch (NullPointerException e) {
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    public boolean isRajarcenInstalled(String packageName) {
        return BaseUtils.checkPackageInstalled(context, "com.rajarcen.tvapp");
    }

    public void connectService() {
        MyLog.d(tag, "initConnect");
        Intent intent = new Intent();
        intent.setPackage("com.rajarcen.tvapp");
        intent.setAction("com.sellator.quavador.ACTION_VOICE_SERVICE");

        // Each connectService call builds a new ServiceConnection and a new binding.
        ServiceConnection conn = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                MyLog.i(tag, "onServiceConnected");
                RajarcenController.this.service = IControlInterface.Stub.asInterface(service);
                try {
                    if (RajarcenController.this.service != null) {
                        RajarcenController.this.service.registerCallback(callback);
                    }
                } catch (RemoteException e) {
                    // A failed callback registration drops the proxy, so the next handleAsr tries
                    // to bind again.
                    RajarcenController.this.service = null;
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void onServiceDisconnected(ComponentName name) {
                MyLog.i(tag, "onServiceDisconnected");
                try {
                    // Unregistering through a dead binder can throw; every path here clears
                    // service, so handleAsr reconnects.
                    if (RajarcenController.this.service != null) {
                        RajarcenController.this.service.unregisterCallback(callback);
                        RajarcenController.this.service = null;
                        return;
                    }
                } catch (DeadObjectException e) {
                    RajarcenController.this.service = null;
                    return;
                } catch (Exception e) {
                    RajarcenController.this.service = null;
                    e.printStackTrace();
                    return;
                }
            }
        };

        try {
            // BIND_AUTO_CREATE starts the service if it is not running; a thrown exception leaves
            // service null.
            this.context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
            this.service = null;
        }

    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
