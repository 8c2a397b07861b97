/*
 * Routes video-app requests to a controller loaded at run time from a jar in the app's files
 * directory, or to VideoController3 when that load fails. getInstance creates the singleton, whose
 * constructor posts loadJar to a Handler on the calling thread. reloadLibrary clears the loaded
 * objects and retries on a worker thread, and every failed load hands the customer ID to
 * VideoController3. Each public request method looks up its target by name on controllerClass
 * through reflection; any exception, including a null class before or after a failed load, sends
 * the call to the matching VideoController3 method instead.
 */
package app.video2;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import app.device.SystemHelper;
import app.voice.DangbeiController;

import com.sellator.quavador.analyze.video.AIVideoBase;
import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class VideoController2 extends AIVideoBase {
    /**
     * Created on the first getInstance call; later calls ignore their context and return the same
     * object.
     */
    private static VideoController2 instance = null;
    private Context appContext;

    private static String logTag = "VideoController";

    private boolean enabled = true;

    /**
     * Set to true only after initTask succeeds; volatile because loadJar may run on the reload
     * thread while other threads read it through isReady.
     */
    private volatile boolean loaded = false;

    public static VideoController2 getInstance(Context context) {
        if (instance == null) {
            instance = new VideoController2(context);
        }
        return instance;
    }

    private VideoController2(Context context) {
        appContext = context;
        scheduleLoad();
    }

    private void scheduleLoad() {
        try {
            // new Handler() binds to the calling thread's Looper, so the first getInstance must
            // run on a thread that has one; otherwise the catch logs the error and no load is
            // scheduled. The posted loadJar then runs on that same thread, including its waits.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (loadJar(null)) {
                        // nothing
                    } else {
                        // Loading failed, so VideoController3 takes the customer ID as its channel
                        // code and builds its app list, ready for every fallback below.
                        applyCustomerId();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyCustomerId() {
        String customerID = CustomerController.getInstance(appContext).getCustomerId();
        VideoController3.getInstance(appContext).setChannelCode(customerID);
        VideoController3.getInstance(appContext).initApps(appContext, customerID);
    }

    DexClassLoader loader = null;
    /**
     * These are cleared by reloadLibrary and set by loadJar on another thread; a null
     * controllerClass makes every request method fall back.
     */
    private volatile Class controllerClass = null;
    private volatile Object controller = null;

    private boolean loadJar(String jarPath) {
        if (!enabled) {
            return false;
        }
        try {
            // The jar and the dex output directory both live under files/video.
            String dexDir = appContext.getFilesDir().getAbsolutePath() + "/video";
            File dexFile = new File(dexDir);
            if (!dexFile.exists()) {
                dexFile.mkdirs();
            }

            // A non-empty path asks SystemHelper to sync the jar into that directory from the
            // given path, then waits one second. A null or empty path skips this and uses whatever
            // jar is already there.
            if (!TextUtils.isEmpty(jarPath)) {
                SystemHelper.syncFileIfChanged(appContext, "sharjeckvideo.jar", dexFile.getAbsolutePath() + File.separator,
                        jarPath);
                Thread.sleep(1000);
            }
            jarPath = dexFile.getAbsolutePath() + File.separator + "sharjeckvideo.jar";
            int count = 0;
            // Polls every 500 ms. The counter passes 40 on the 41st sleep, so a missing jar costs
            // about 20.5 seconds (41 × 500 ms) before false is returned.
            while (!BaseUtils.checkFileIsExist(jarPath)) {
                Thread.sleep(500);
                count++;
                if (count > 40) {
                    MyLog.e(logTag, "jar init error!");
                    return false;
                }
            }

            // From API 34, dynamic code loading rejects a writable file, so the jar must be made
            // read-only before the loader is built.
            if (Build.VERSION.SDK_INT >= 34) {
                BaseUtils.setFileReadOnly(jarPath); // READ-ONLY for Android U
            }

            // The second argument is the optimized-dex output directory; with the app's class
            // loader as parent, classes the jar shares with the app resolve to the app's copies.
            loader = new DexClassLoader(jarPath, dexFile.getAbsolutePath(), null,
                    appContext.getClassLoader());

            try {
                // Order matters: getInstance yields the object every later call runs on, version
                // and minimum SDK are only logged, the customer ID is set before initTask, and
                // loaded becomes true only after all of them succeed.
                controllerClass = loader.loadClass("com.sellator.quavador.analyze.video.VideoControllerBase");
                Method m = controllerClass.getMethod("getInstance", Context.class);
                controller = m.invoke(null, appContext);
                // get version from target method
                m = controllerClass.getMethod("getVersion");
                int version = (Integer) m.invoke(controller);
                MyLog.d(logTag, "model version:" + version);

                m = controllerClass.getMethod("getMinAISdk");
                int minSdk = (Integer) m.invoke(controller);
                MyLog.d(logTag, "model need min ai sdk:" + minSdk);

                m = controllerClass.getMethod("setCustomerID", String.class);
                String customerID = CustomerController.getInstance(appContext).getCustomerId();
                m.invoke(controller, customerID);

                m = controllerClass.getMethod("initTask");
                m.invoke(controller);
                loaded = true;
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (java.lang.Exception e) {
            e.printStackTrace();
        }
        // Any failure in building the loader or in the reflective calls ends here; clearing
        // controllerClass routes later requests to VideoController3.
        controllerClass = null;
        return false;
    }

    public boolean isReady() {
        MyLog.d(logTag, "jar ready, " + loaded);
        return loaded;
    }

    /**
     * getMethod on a null controllerClass throws, and so does a missing method or an error inside
     * the loaded code; each of these falls back to VideoController3.containsApp.
     */
    @Override
    public boolean checkCategory(Context context, String packageName) {
        try {
            Method m = controllerClass.getMethod("checkCategory", Context.class, String.class);
            return (Boolean) m.invoke(controller, context, packageName);
        } catch (Exception e) {
            return VideoController3.getInstance(appContext).containsApp(context,
                    packageName);
        }
    }

    /**
     * Follows the same pattern as checkCategory: the reflective call first, then VideoController3
     * on any exception.
     */
    public ArrayList getAppList() {
        try {
            Method m = controllerClass.getMethod("getAppList");
            return (ArrayList) m.invoke(controller);
        } catch (Exception e) {
            return VideoController3.getInstance(appContext).getAppList();
        }
    }

    public HashMap getAppListMap() {
        try {
            Method m = controllerClass.getMethod("getAppListMap");
            return (HashMap) m.invoke(controller);
        } catch (Exception e) {
            return VideoController3.getInstance(appContext).getAppListMap();
        }
    }

    public void openVideo() {
        MyLog.d(logTag, "openVideo");
        try {
            Method m = controllerClass.getMethod("openVideo");
            m.invoke(controller);
        } catch (Exception e) {
            // With no loaded controller, VideoController3 opens its default app.
            VideoController3.getInstance(appContext).openDefaultApp();
        }
    }

    public boolean registerNewApp(String app, String targetPackage) {
        try {
            Method m = controllerClass.getMethod("registerNewApp", String.class, String.class);
            return (Boolean) m.invoke(controller, app, targetPackage);
        } catch (Exception e) {
            return VideoController3.getInstance(appContext).registerNewApp(app, targetPackage);
        }
    }

    /**
     * data is not used; the jar is reloaded from the existing file with no sync, and true is
     * returned before the load finishes.
     */
    public boolean reload(String data) {
        reloadLibrary("");
        return true;
    }

    public void reloadLibrary(String localPath) {
        MyLog.d(logTag, "reloadLibrary!!");
        // Clearing these first makes requests arriving during the reload use VideoController3
        // instead of a half-replaced controller.
        loader = null;
        controllerClass = null;
        controller = null;
        try {
            // Created on the calling thread, so the failure callback runs there, while loadJar's
            // waits happen on the new thread.
            final Handler handler = new Handler();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (loadJar(localPath)) {
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                applyCustomerId();
                            }
                        });
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean searchByRawName(String name, String text) {
        // Only text is lower-cased; name is passed on as given, and the lower-cased text goes to
        // every handler below.
        String data = text.toLowerCase();
        MyLog.d(logTag, "searchByRawName:" + data);
        // The voice controller from app.voice gets the first chance when it is available; only if
        // it declines does the request go to the loaded controller or to VideoController3.
        if (DangbeiController.getInstance(appContext).isAvailable()) {
            if (DangbeiController.getInstance(appContext).handleVoiceCommand(data)) {
                return true;
            }
        }
        try {
            Method m = controllerClass.getMethod("searchByRawName", String.class, String.class);
            return (Boolean) m.invoke(controller, name, data);
        } catch (Exception e) {
            return VideoController3.getInstance(appContext).searchByRawName(name, data);
        }
    }

    public boolean unregisterApp(String app) {
        try {
            Method m = controllerClass.getMethod("unregisterApp", String.class);
            return (Boolean) m.invoke(controller, app);
        } catch (Exception e) {
            return VideoController3.getInstance(appContext).unregisterApp(app);
        }
    }

    /**
     * On fallback, the list becomes VideoController3's custom package list.
     */
    public void updateSuggestedAppList(ArrayList arrayList) {
        try {
            Method m = controllerClass.getMethod("updateSuggestedAppList", ArrayList.class);
            m.invoke(controller, arrayList);
        } catch (Exception e) {
            VideoController3.getInstance(appContext).setCustomPackages(arrayList);
        }
    }
}
