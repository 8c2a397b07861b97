/*
 * Keeps one process-wide binding to a remote manager service and reads the top activity through
 * it. getInstance creates the singleton. getTopActivity checks that the manager package is
 * installed and calls ensureConnected when the connected flag is clear. It then sleeps 500 ms and
 * queries the proxy only if the connection callback has set the flag by then. The connected flag,
 * the proxy and the connection object are shared state that disconnect and dropService clear, and
 * the registered callback hands the service the current customer id.
 */
package app.aidl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

import tvremote.CustomerCallback;
import tvremote.RemoteService;

public class AidlController{
    private boolean connected;
    private Context context;
    RemoteService service;
    private ServiceConnection connection;
    private static AidlController instance;

    private int managerVersion;
    private String customerId;

    /**
     * The service pulls customerId through this stub on each call, so a change made by
     * updateCustomerId is seen without registering again.
     */
    private CustomerCallback callback = new CustomerCallback.CustomerCallbackStub() {
        @Override
        public String getCallbackText() {
            MyLog.i("AidlController", "getCustomerId");
            return customerId;
        }
    };

    private AidlController(Context context){
        this.context = context;
        this.connected = false;
        customerId = BaseUtils.getChannelID(context);
        // Read once at construction, so a manager upgraded later is not checked again against the
        // 3100 threshold used for callback registration.
        managerVersion = BaseUtils.getPackageVersionCode(context,
                "com.sellator.TVManager");
        MyLog.d("AidlController", "manager version:" + managerVersion);
    }

    /**
     * A leftover proxy or pending binding with the flag cleared is dropped before binding again.
     */
    private void ensureConnected() {
        if (connected) {
            return;
        }
        if (service != null || connection != null) {
            MyLog.d("AidlController", "reconnect-----");
            disconnect();
        } else {
            MyLog.d("AidlController", "reinit-----");
        }
        bindService();
    }

    private void bindService() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(
                "com.sellator.TVManager",
                "com.sellator.TVManager.TVManagerService"));
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName,
                                           IBinder iBinder) {
                MyLog.i("AidlController", "onServiceConnected");
                service = RemoteService.RemoteServiceStub.asInterface(iBinder);
                if (service != null) {
                    try {
                        // A failed registration is only logged and connected is still set, so
                        // queries keep working without the callback.
                        if (managerVersion >= 3100) {
                            service.registerCallback(callback);
                        }
                    } catch (RemoteException e) {
                        MyLog.e("AidlController", "register callback error!");
                    }
                    // Set only when asInterface yields a proxy; getTopActivity reads this flag
                    // after its wait.
                    connected = true;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                MyLog.i("AidlController", "onServiceDisconnected");
                connected = false;
                // The flag is cleared first, so getTopActivity stops using the proxy before it is
                // dropped.
                dropService();
            }
        };
        try {
            context.bindService(intent,
                    connection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
            // If binding throws, connection stays assigned, so the next ensureConnected goes
            // through disconnect before binding again.
            service = null;
        }
    }

    public static AidlController getInstance(Context context) {
        synchronized (AidlController.class) {
            if (instance == null) {
                // The context from the first call is kept for the singleton's whole life, and
                // later contexts are ignored.
                instance = new AidlController(context);
            }
        }
        return instance;
    }

    public String getTopActivity() {
        if (BaseUtils.checkPackageInstalled(context,
                "com.sellator.TVManager")) {
            try {
                // The result is null when the manager is not installed, the binding is not done
                // within 500 ms, or the remote call fails.
                if (!connected) {
                    ensureConnected();
                    // give the service time to bind
                    Thread.sleep(500);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (connected) {
                    String ret = service.getTopActivity();
                    MyLog.i("AidlController", "get top activity:" + ret);
                    return ret;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Unregisters the callback, unbinds the service and clears the proxy and flag;
     * ensureConnected binds again on the next use.
     */
    public void disconnect() {
        dropService();
        if (connection != null) {
            try {
                context.unbindService(connection);
            } catch (Exception e) {
                e.printStackTrace();
            }
            connection = null;
        }
        // Cleared last, so ensureConnected later sees a clean state and takes the reinit path.
        connected = false;
    }

    /**
     * Unregisters the callback from a manager that supports it and clears the proxy.
     */
    private void dropService() {
        try {
            if (service != null) {
                if (managerVersion >= 3100) {
                    service.unregisterCallback(callback);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        service = null;
    }

    /**
     * A null or empty id is ignored and the previous value stays.
     */
    public void updateCustomerId(String customId) {
        if (!TextUtils.isEmpty(customId)) {
            MyLog.d("AidlController", "update customer:" + customId);
            customerId = customId;
        }
    }

}
