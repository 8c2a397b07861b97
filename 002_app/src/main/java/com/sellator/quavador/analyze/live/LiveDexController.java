/*
 * Fronts the live-TV feature with a controller loaded at runtime from sharjecklive.jar in the
 * app's files/live directory and called through reflection. Whenever the jar is not loaded or a
 * reflective call throws, it falls back to the LiveController singleton. Construction posts
 * loadJar to a Handler and then binds the customer id to LiveController. If the jar fails, local
 * general-live data is initialised and registered with LiveController. Every delegating method
 * looks its target up by name on controllerClass; when that field is null, getMethod throws
 * NullPointerException and the catch routes the call to LiveController. reloadLibrary clears the
 * loaded state and repeats the same sequence.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.sellator.quavador.analyze.live.utils.LiveConfigureController;
import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

import app.device.SystemHelper;
import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class LiveDexController extends AILiveBase {
    private Context context;
    /**
     * Created lazily by getInstance; the Context passed on the first call is kept for the life of
     * the instance.
     */
    private static LiveDexController instance;
    private static String TAG = "LiveController";
    private boolean jarEnabled = true;
    /**
     * Set only after every reflective setup step succeeds, and nothing in this class sets it back
     * to false, including reloadLibrary.
     */
    private boolean jarReady = false;
    DexClassLoader classLoader = null;
    private Class controllerClass = null;
    private Object controllerInstance = null;

    private LiveDexController(Context ctx) {
        context = ctx;
        initJarAsync();
    }

    public static LiveDexController getInstance(Context ctx) {
        if (instance == null) {
            instance = new LiveDexController(ctx);
        }
        return instance;
    }

    private void bindCustomer() {
        String customerId = CustomerController.getInstance(context).getCustomerId();
        LiveController.getInstance(context).setChannelId(customerId);
        LiveController.getInstance(context).init(context, customerId);
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so construction must happen on
     * a thread that has one; otherwise the constructor throws and the catch below logs it. The
     * posted work, including up to about 20 seconds of polling in loadJar, runs on that same
     * thread.
     */
    private void initJarAsync() {
        try {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // the built-in controller answers whenever a call into the jar fails
                    boolean loaded = loadJar(null);
                    // Runs whether or not the jar loaded, so LiveController always receives the
                    // customer id.
                    bindCustomer();
                    if (loaded) {
                        return;
                    }

                    //init general lives
                    LiveConfigureController.getInstance(context).init();
                    registerGeneralLiveApps();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean checkCategory(String category) {
        boolean supported = false;
        try {
            // The result must unbox from a boolean; a missing method, a null controllerClass or a
            // different return type all send the answer to LiveController.isRegistered.
            Method checkCategory = controllerClass.getMethod("checkCategory", String.class);
            supported = (boolean)checkCategory.invoke(controllerInstance, category);
        } catch (Exception e) {
            supported = LiveController.getInstance(context).isRegistered(category);
        }

        return supported;
    }

    /**
     * With a non-empty jarPath, it first syncs the jar from that path into files/live through
     * SystemHelper.syncFileIfChanged and waits a second. It then polls for the jar every 500 ms.
     * After the 41st sleep the counter exceeds 40, so about 20.5 seconds pass before it gives up
     * and returns false.
     */
    private boolean loadJar(String jarPath) {

        if (!jarEnabled) return false;

        boolean result = true;
        try {
            String dexPath = context.getFilesDir().getAbsolutePath() + "/live";
            File liveDir = new File(dexPath);
            if (!liveDir.exists()) {
                liveDir.mkdirs();
            }
            if (!TextUtils.isEmpty(jarPath)) {
                SystemHelper.syncFileIfChanged(context, "sharjecklive.jar", liveDir.getAbsolutePath() + File.separator, jarPath);
                Thread.sleep(1000);
            }
            String jarFile = liveDir.getAbsolutePath() + File.separator + "sharjecklive.jar";
            int retryTimes = 0;
            while(!BaseUtils.checkFileIsExist(jarFile)) {
                Thread.sleep(500);
                retryTimes++;
                if (retryTimes > 40) {
                    result = false;
                    MyLog.e(TAG, "jar init error!");
                    break;
                }
            }
            if (result) {
                // From Android 14 on, the platform refuses to load dex code from a writable file,
                // so the jar is made read-only first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    BaseUtils.setFileReadOnly(jarFile);
                }
                // The optimized-directory argument is ignored on newer Android releases. Using the
                // app's class loader as parent lets the jar's classes resolve app types such as
                // Context.
                classLoader = new DexClassLoader(jarFile, liveDir.getAbsolutePath(), null, context.getClassLoader());
                try {
                    // The jar must provide LiveControllerBase with a static getInstance(Context),
                    // int getVersion and getMinAISdk, setCustomerID(String) and initTask(). Any
                    // failure nulls controllerClass, which makes every later call fall back, even
                    // though controllerInstance may remain set.
                    controllerClass = classLoader.loadClass("com.sellator.quavador.analyze.live.LiveControllerBase");
                    Method getInstance = controllerClass.getMethod("getInstance", Context.class);
                    controllerInstance = getInstance.invoke(null, context);
                    Method getVersion = controllerClass.getMethod("getVersion");
                    int ver = (int)getVersion.invoke(controllerInstance);
                    MyLog.d(TAG, "model version:" + ver);

                    // Neither version number gates loading; both are only logged.
                    Method getMinAISdk = controllerClass.getMethod("getMinAISdk");
                    ver = (int)getMinAISdk.invoke(controllerInstance);
                    MyLog.d(TAG, "model need min ai sdk:" + ver);

                    Method setCustomerId = controllerClass.getMethod("setCustomerID", String.class);
                    setCustomerId.invoke(controllerInstance, CustomerController.getInstance(context).getCustomerId());

                    Method initTask = controllerClass.getMethod("initTask");
                    initTask.invoke(controllerInstance);

                    jarReady = true;
                } catch (Exception e) {
                    controllerClass = null;
                    result = false;
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            controllerClass = null;
            result = false;
        }

        return result;
    }

    public boolean isJarReady() {
        MyLog.d(TAG, "jar ready, " + jarReady);
        return jarReady;
    }

    public ArrayList getAppList() {
        ArrayList appList;
        try {
            Method getAppList = controllerClass.getMethod("getAppList");
            appList = (ArrayList) getAppList.invoke(controllerInstance);
        } catch (Exception e) {
            appList = LiveController.getInstance(context).getAppList();
        }

        return appList;
    }

    public HashMap getAppListMap() {
        HashMap appListMap;
        try {
            Method getAppListMap = controllerClass.getMethod("getAppListMap");
            appListMap = (HashMap) getAppListMap.invoke(controllerInstance);
        } catch (Exception e) {
            appListMap = LiveController.getInstance(context).getAppListMap();
        }

        return appListMap;
    }

    public boolean openByChannelName(String packageName, HashMap keywordFlags, String channelName) {
        boolean r = false;
        try {
            Method openByChannelName = controllerClass.getMethod("openByChannelName", String.class, HashMap.class, String.class);
            r = (boolean)openByChannelName.invoke(controllerInstance, packageName, keywordFlags, channelName);
        } catch (Exception e) {
            r = LiveController.getInstance(context).openByChannelMap(packageName, keywordFlags, channelName);
        }

        return r;
    }

    public void openLive() {
        MyLog.d(TAG, "openLive");
        try {
            Method openLive = controllerClass.getMethod("openLive");
            openLive.invoke(controllerInstance);
        } catch (Exception e) {
            LiveController.getInstance(context).stopLive();
        }
    }

    /**
     * Returns early when there is no local general-live data. When called from the load runnable
     * the jar has failed, so controllerClass is null and the list goes to
     * LiveController.registerGeneralLives.
     */
    public void registerGeneralLiveApps() {
        ArrayList apps = LiveConfigureController.getInstance(context).getLocalLiveDataInfos();
        if (apps == null || apps.size() == 0) {
            MyLog.d(TAG, "no general live");
            return;
        }
        try {
            Method registerGeneralLives = controllerClass.getMethod("registerGeneralLiveApps", ArrayList.class);
            registerGeneralLives.invoke(controllerInstance, apps);
        } catch (Exception e) {
            LiveController.getInstance(context).registerGeneralLives(apps);
        }
    }

    public boolean registerNewApp(String packageName, String name) {
        boolean res = false;
        try {
            Method registerNewApp = controllerClass.getMethod("registerNewApp", String.class, String.class);
            res = (boolean)registerNewApp.invoke(controllerInstance, packageName, name);
        } catch (Exception e) {
            res = LiveController.getInstance(context).addNewApp(packageName, name);
        }

        return res;
    }

    /**
     * Ignores jarPath and passes an empty path, so loadJar skips the sync and reuses the jar
     * already in files/live. It returns true before loading has even started.
     */
    public boolean reload(String jarPath) {
        reloadLibrary("");
        return true;
    }

    public void reloadLibrary(String path) {
        MyLog.d(TAG, "reloadLibrary!!");
        // The references are cleared before posting, so calls made before the runnable runs go to
        // LiveController. The old class loader is simply dropped.
        classLoader = null;
        controllerClass = null;
        controllerInstance = null;
        try {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    boolean loaded = loadJar(path);
                    bindCustomer();
                    if (loaded) {
                        return;
                    }

                    LiveConfigureController.getInstance(context).init();
                    registerGeneralLiveApps();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean unregisterApp(String packageName) {
        boolean r;
        try {
            Method unregisterApp = controllerClass.getMethod("unregisterApp", String.class);
            r = (boolean)unregisterApp.invoke(controllerInstance, packageName);
        } catch (Exception e) {
            r = LiveController.getInstance(context).unregisterApp(packageName);
        }

        return r;
    }

    public void updateAllLiveData() {
        try {
            Method updateAllLiveData = controllerClass.getMethod("updateAllLiveData");
            updateAllLiveData.invoke(controllerInstance);
        } catch (Exception e) {
            // The fallback refreshes all data through LiveController.updateAll.
            LiveController.getInstance(context).updateAll();
        }
    }

    public void updateSuggestedAppList(ArrayList packageApps) {
        try {
            Method updateSuggestedAppList = controllerClass.getMethod("updateSuggestedAppList", ArrayList.class);
            updateSuggestedAppList.invoke(controllerInstance, packageApps);
        } catch (Exception e) {
            // The fallback stores the list as LiveController's default packages.
            LiveController.getInstance(context).setDefaultPackages(packageApps);
        }
    }
}
