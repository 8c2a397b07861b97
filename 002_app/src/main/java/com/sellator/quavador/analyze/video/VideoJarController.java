/*
 * Routes video-app commands to a controller loaded at runtime from a jar in the app's files
 * directory, and falls back to LocalVideoController whenever that controller is unavailable. The
 * single shared instance posts the load to a Handler when it is created. On success, the loaded
 * class and instance are kept, and every public method calls the matching method on them by
 * reflection. If loading fails, controllerClass stays null, registerCustomer sets up
 * LocalVideoController instead, and each reflective call then throws so that its catch block uses
 * the local equivalent. reloadLibrary clears the loaded state and repeats the same
 * load-or-fallback sequence.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

import dalvik.system.DexClassLoader;

import app.device.SystemHelper;

import app.voice.DangbeiController;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class VideoJarController extends AIVideoBase {
    private static String TAG = "VideoController";
    private static VideoJarController instance;
    private Context context;
    private boolean loadEnabled = true;
    private boolean jarReady = false;

    DexClassLoader dexLoader = null;
    private Class controllerClass = null;
    private Object controllerInstance = null;

    public static VideoJarController getInstance(Context c) {
        // Creates the instance on the first call only; later calls return it regardless of the
        // Context passed.
        if (instance == null) {
            instance = new VideoJarController(c);
        }
        return instance;
    }

    private VideoJarController(Context c) {
        context = c;
        initAsync();
    }

    private void initAsync() {
        try {
            // The load is posted rather than run inline, so it starts after the constructor
            // returns, on the Looper of the creating thread. new Handler() needs that thread to
            // have a Looper, and the catch below covers only the posting step.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // A null customer skips the file sync, so this waits only for a jar that is
                    // already present or placed there by other code.
                    boolean isJarLoaded = loadJarLibrary(null);
                    if (isJarLoaded) {
                        return;
                    }
                    registerCustomer();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fallback setup, run only when the jar did not load: passes the customer id to
     * LocalVideoController as its channel code and builds its video factory.
     */
    private void registerCustomer() {
        String sub_cid = CustomerController.getInstance(context).getCustomerId();
        LocalVideoController.getInstance(context).setChannelCode(sub_cid);
        LocalVideoController.getInstance(context).initVideoFactory(context, sub_cid);

    }


    /**
     * Returns true only when the jar was found, loaded and its controller fully initialized; every
     * failure path clears controllerClass and returns false.
     */
    private boolean loadJarLibrary(String customer) {
        if (!loadEnabled) {
            return false;
        }
        try {
            String customerDirStr = context.getFilesDir().getAbsolutePath() + "/video";
            File customerDir = new File(customerDirStr);
            if (!customerDir.exists()) {
                customerDir.mkdirs();
            }

            if (!TextUtils.isEmpty(customer)) {
                // With a customer id, the jar is first synced into the directory, followed by a
                // 1000 ms pause before the existence check.
                SystemHelper.syncFileIfChanged(context, "sharjeckvideo.jar",
                        customerDir.getAbsolutePath()+File.separator, customer);
                Thread.sleep(1000);
            }

            String originPathDex = customerDir.getAbsolutePath() +
                    File.separator + "sharjeckvideo.jar";
            // Polls every 500 ms for the jar. countSleep is incremented after each sleep, and
            // loading gives up once it exceeds 40, which is after 41 waits or about 20.5 seconds.
            // A jar that is already present skips the wait.
            int countSleep = 0;
            while (!BaseUtils.checkFileIsExist(originPathDex)) {
                Thread.sleep(500);
                if (++countSleep > 40) {
                    MyLog.e(TAG, "jar init error!");
                    return false;
                }
            }

            // From API level 34 the platform refuses to load dynamically loaded code from a
            // writable file, so the jar is made read-only first.
            if (Build.VERSION.SDK_INT >= 34) {
                BaseUtils.setFileReadOnly(originPathDex);
            }

            // Optimized output goes into the same directory, and the app's class loader is the
            // parent, so classes present in both resolve to the app's copies.
            dexLoader = new DexClassLoader(originPathDex,
                            customerDir.getAbsolutePath(),
                            null,
                            context.getClassLoader());
            try {
                // The loaded class must provide a static getInstance(Context), then getVersion and
                // getMinAISdk (only logged), setCustomerID and initTask, called in this order. A
                // missing method, a wrong return type, or a throw from any of them aborts the
                // load.
                controllerClass = dexLoader.loadClass("com.sellator.quavador.analyze.video.VideoControllerBase");
                Method getInstanceFun = controllerClass.getMethod("getInstance", Context.class);
                controllerInstance = getInstanceFun.invoke(null, context);

                Method getVersionFun = controllerClass.getMethod("getVersion");
                int version = (int) getVersionFun.invoke(controllerInstance);
                MyLog.d(TAG, "model version:" + version);

                Method getMinAISdkFun = controllerClass.getMethod("getMinAISdk");
                int minAISdk = (int) getMinAISdkFun.invoke(controllerInstance);
                MyLog.d(TAG, "model need min ai sdk:" + minAISdk);

                Method setCustomerIDFun = controllerClass.getMethod("setCustomerID", String.class);
                setCustomerIDFun.invoke(controllerInstance, CustomerController.getInstance(context).getCustomerId());

                Method initTaskFun = controllerClass.getMethod("initTask");
                initTaskFun.invoke(controllerInstance);

                // Set only after initTask returns, so isJarReady reports true only for a fully
                // initialized controller.
                jarReady = true;
                return true;

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        controllerClass = null;
        return false;
    }



    @Override
    public boolean checkCategory(Context context, String packageName) {
        try {
            // While controllerClass is null, getMethod throws and the request goes to
            // LocalVideoController. An exception thrown inside the jar's method also lands in the
            // catch, so it falls back the same way.
            Method fun = controllerClass.getMethod("checkCategory", Context.class, String.class);
            return (boolean) fun.invoke(controllerInstance, context, packageName);
        }
        catch (Exception e) {
            // The local check receives the caller's context, while the local controller itself is
            // obtained with this instance's stored context.
            return LocalVideoController.getInstance(this.context).isRegistered(context, packageName);
        }
    }

    public boolean isJarReady() {
        MyLog.d(TAG, "jar ready, " + jarReady);
        return jarReady;
    }

    public ArrayList getAppList() {
        try {
            // The raw collection is returned as-is from whichever side answers; if the jar returns
            // another type, the cast fails and the local list is used.
            Method fun = controllerClass.getMethod("getAppList");
            return (ArrayList) fun.invoke(controllerInstance);
        } catch (Exception e) {
            return LocalVideoController.getInstance(context).getAppList();
        }
    }

    public HashMap getAppListMap() {
        try {
            Method fun = controllerClass.getMethod("getAppListMap");
            return (HashMap) fun.invoke(controllerInstance);
        }catch (Exception e) {
            return LocalVideoController.getInstance(context).getAppListMap();
        }
    }

    public void openVideo() {
            MyLog.d(TAG, "openVideo");
        try {
            // Without the jar, the fallback starts LocalVideoController's current handler.
            Method fun = controllerClass.getMethod("openVideo");
            fun.invoke(controllerInstance);
        } catch (Exception e) {
            LocalVideoController.getInstance(context).startCurrentHandler();
        }
    }

    public boolean registerApp(String packageName, String targetPackage) {
        try {
            Method fun = controllerClass.getMethod("registerNewApp", String.class, String.class);
            return (boolean) fun.invoke(controllerInstance, packageName, targetPackage);
        } catch (Exception e) {
            return LocalVideoController.getInstance(context).registerApp(packageName, targetPackage);
        }
    }


    public boolean reload(String customer) {
        // Reloads with no customer, so loadJarLibrary skips the sync. The result is always true
        // because loading happens later on the posted runnable.
        reloadLibrary("");
        return true;
    }

    public void reloadLibrary(final String customer) {
            MyLog.d(TAG, "reloadLibrary!!");
        // Clearing these first means any call made before the posted reload finishes falls back to
        // LocalVideoController.
        dexLoader = null;
        controllerClass = null;
        controllerInstance = null;
        try {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String customerDirStr = context.getFilesDir().getAbsolutePath() + "/video/";
                        // Removes a leftover sharjeckvideo.dex before loading; a failed delete is
                        // only logged and does not stop the reload.
                        String oldPathDex = customerDirStr + "sharjeckvideo.dex";
                        BaseUtils.deleteFile(oldPathDex);
                    } catch (Exception e) {
                        MyLog.d(TAG, "del old dex failed");
                    }
                    boolean isJarLoaded = loadJarLibrary(customer);
                    if (isJarLoaded) {
                        return;
                    }
                    registerCustomer();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean searchByName(String extra, String text) {
        String lowerStr = text.toLowerCase();
            MyLog.d(TAG, "searchByRawName:" + lowerStr);
        // DangbeiController gets the lowercased text first when it is available. Only if it
        // declines does the jar or local search run, and both receive the same lowercased text.
        if(DangbeiController.getInstance(context).isAvailable()){
            if(DangbeiController.getInstance(context).handleVoiceCommand(lowerStr)) {
                return true;
            }
        }
        try {
            Method fun = controllerClass.getMethod("searchByRawName", String.class, String.class);
            return (boolean) fun.invoke(controllerInstance, extra, lowerStr);
        } catch (Exception e) {
            return LocalVideoController.getInstance(context).searchByRawName(extra, lowerStr);
        }
    }

    public boolean removeApp(String packageToRemove) {
        try {
            Method fun = controllerClass.getMethod("unregisterApp", String.class);
            return (boolean) fun.invoke(controllerInstance, packageToRemove);
        } catch (Exception e) {
            return LocalVideoController.getInstance(context).unregisterApp(packageToRemove);
        }
    }

    public void updateSuggestedApps(ArrayList list) {
        try {
            Method fun = controllerClass.getMethod("updateSuggestedAppList", ArrayList.class);
            fun.invoke(controllerInstance, list);
        } catch (Exception e) {
            // Without the jar, the list is handed to LocalVideoController through setRawNames.
            LocalVideoController.getInstance(context).setRawNames(list);
        }
    }
}
