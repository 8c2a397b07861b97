/*
 * Runs karaoke app control through a class loaded at run time from a jar in the app's files
 * directory, and falls back to KtvControllerBase whenever that class is not available. The
 * singleton's constructor schedules loadLibrary. On success, loadLibrary stores the loaded class
 * and its instance, which every public method then invokes by name. reloadLibrary clears those
 * fields and loads again on a new thread. When a load fails, the customer id goes to
 * KtvControllerBase instead, so the fallback serves that customer.
 */
package app.ktv;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import app.device.SystemHelper;
import app.karaoke.KtvControllerBase;

import com.sellator.quavador.analyze.karaoke.AIKaraokeBase;
import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class KtvController extends AIKaraokeBase {

    /**
     * Created lazily in getInstance and kept for the life of the process. Later calls get this
     * instance whatever Context they pass.
     */
    private static KtvController instance = null;

    private Context context = null;
    private static String TAG = "KtvController";

    private boolean enabled = true;
    private boolean loaded = false;
    private KtvController(Context context) {
        super();
        this.context = context;
        loadLibraryAsync();
    }

    private boolean loadLibrary(String localPath) {
        if (!enabled) {
            return false;
        }
        try {
            // The jar and the optimized output both live in a ktv folder under the app's private
            // files directory, created on first use.
            String ktvDir = context.getFilesDir().getAbsolutePath() + "/" + "ktv";
            File file_dir = new File(ktvDir);
            if (!file_dir.exists()) {
                file_dir.mkdirs();
            }

            // A non-empty path passes the jar name, the folder and that path to
            // SystemHelper.syncFileIfChanged, then pauses one second. A null or empty path skips
            // this step, as on the first load and on reload.
            if (!TextUtils.isEmpty(localPath)) {
                String ktvLibName = "sharjeckktv.jar";
                SystemHelper.syncFileIfChanged(context, ktvLibName, file_dir.getAbsolutePath() + File.separator, localPath);
                Thread.sleep(1000);
            }

            String ktvLibPath = file_dir.getAbsolutePath() + File.separator + "sharjeckktv.jar";
            // wait about 20 seconds at most for the jar to appear
            int j = 0;
            // Trace: each pass sleeps 500 ms and increments j before testing it, so the check
            // fails on the 41st pass, after about 20.5 seconds without the file.
            while (!BaseUtils.checkFileIsExist(ktvLibPath)) {
                Thread.sleep(500);
                if (++j > 40) {
                    MyLog.e(TAG, "jar init error!");
                    return false;
                }
            }
            // Android 14 and later refuse to load dex code from a writable file, so the jar is
            // made read-only first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                BaseUtils.setFileReadOnly(ktvLibPath);
            }
            // The parent is the app's class loader, so classes in the jar can resolve types the
            // app already has.
            this.dexLoader = new DexClassLoader(ktvLibPath, file_dir.getAbsolutePath(), null, context.getClassLoader());
            try {

                this.modelClass = this.dexLoader.loadClass("com.sellator.quavador.analyze.karaok.KaraokControllerBase");
                Method newModelMethod = this.modelClass.getMethod("getInstance", new Class[]{Context.class});
                this.modelInstance = newModelMethod.invoke(null, new Object[]{context});

                // The Object result is cast to int through Integer. Any other return type throws
                // ClassCastException, and the load then counts as failed.
                int version = (int)this.modelClass.getMethod("getVersion", new Class[0]).invoke(this.modelInstance, new Object[0]);
                MyLog.d(TAG, "model version:" + version);

                int min_ai_sdk = (int)this.modelClass.getMethod("getMinAISdk", new Class[0]).invoke(this.modelInstance, new Object[0]);
                MyLog.d(TAG, "model need min ai sdk:" + min_ai_sdk);

                this.modelClass.getMethod("setCustomerID", new Class[]{String.class}).invoke(this.modelInstance, new Object[]{CustomerController.getInstance(context).getCustomerId()});
                // The customer id is set before initTask. loaded becomes true only after all of
                // these calls succeed.
                this.modelClass.getMethod("initTask", new Class[0]).invoke(this.modelInstance, new Object[0]);
                loaded = true;
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure, inner or outer, ends here. With modelClass null, every delegating method
        // fails on its first step and takes the fallback.
        this.modelClass = null;
        return false;
    }

    DexClassLoader dexLoader = null;
    private Class modelClass = null;
    private Object modelInstance = null;

    /**
     * Every delegating method follows this pattern: look up the method on modelClass by name and
     * invoke it on modelInstance. Any exception leads to the same call on KtvControllerBase. That
     * includes a NullPointerException while nothing is loaded, a NoSuchMethodException, or an
     * exception thrown inside the jar's method.
     */
    public ArrayList getAppList() {
        try {
            return (ArrayList)this.modelClass.getMethod("getAppList", new Class[0]).invoke(this.modelInstance, new Object[0]);
        } catch (Exception e) {
        }
        return KtvControllerBase.getInstance(context).getAppList();
    }

    @Override
    public boolean checkCategory(String category) {
        try {
            return (boolean)this.modelClass.getMethod("checkCategory", new Class[]{String.class}).invoke(this.modelInstance, new Object[]{category});
        } catch (Exception e) {
        }
        return KtvControllerBase.getInstance(context).containsApp(category);
    }

    public HashMap getAppListMap() {
        try {
            return (HashMap)this.modelClass.getMethod("getAppListMap", new Class[0]).invoke(this.modelInstance, new Object[0]);
        } catch (Exception e) {
        }
        return KtvControllerBase.getInstance(context).getAppListMap();
    }

    public boolean getPriority() {
        try {
            return (boolean)this.modelClass.getMethod("getPriority", new Class[0]).invoke(this.modelInstance, new Object[0]);
        } catch (Exception e) {
        }
        return KtvControllerBase.getInstance(context).isKtvFirst();
    }



    public boolean openByRawName(String category, String keyword) {
        try {
            return (boolean)this.modelClass.getMethod("openByRawName", new Class[]{String.class, String.class}).invoke(this.modelInstance, new Object[]{category, keyword});
        } catch (Exception e) {
        }
        return KtvControllerBase.getInstance(context).openByRawName(category, keyword);
    }

    public boolean openHomePage(String category) {
        try {
            return (boolean)this.modelClass.getMethod("openHomePage", new Class[]{String.class}).invoke(this.modelInstance, new Object[]{category});
        } catch (Exception e) {
        }
        return KtvControllerBase.getInstance(context).openHomePage(category);
    }

    public boolean registerNewApp(String category, String apiPackageName) {
        try {
            return (boolean)this.modelClass.getMethod("registerNewApp", new Class[]{String.class, String.class}).invoke(this.modelInstance, new Object[]{category, apiPackageName});
        } catch (Exception e) {
        }
        return KtvControllerBase.getInstance(context).registerNewApp(category, apiPackageName);
    }

    /**
     * Returns true at once, before the background load finishes, so the result does not show
     * whether the jar loaded. The empty path skips the sync step.
     */
    public boolean reload(String data) {
        reloadLibrary("");
        return true;
    }

    public void reloadLibrary(String localPath) {
        MyLog.d(TAG, "reloadLibrary!!");
        // Cleared before the new thread starts, so calls made during the reload take the fallback
        // rather than the old instance.
        this.dexLoader = null;
        this.modelClass = null;
        this.modelInstance = null;

        try {
            // Runs on its own thread, so the sleeps in loadLibrary do not block the caller.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!loadLibrary(localPath)) {
                        syncCustomerId();
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setPriority(boolean ktvFirst) {
        try {
            this.modelClass.getMethod("setPriority", new Class[]{boolean.class}).invoke(this.modelInstance, new Object[]{Boolean.valueOf(ktvFirst)});
            // Returning here skips the fallback, which runs only if the reflective call threw.
            return;
        } catch (Exception e) {
        }
        KtvControllerBase.getInstance(context).setPriority(ktvFirst);
    }

    public boolean unregisterApp(String category) {
        try {
            return (boolean)this.modelClass.getMethod("unregisterApp", new Class[]{String.class}).invoke(this.modelInstance, new Object[]{category});
        } catch (Exception e) {
        }
        return KtvControllerBase.getInstance(context).unregisterApp(category);
    }

    public void updateSuggestedAppList(ArrayList arrayList) {
        try {
            this.modelClass.getMethod("updateSuggestedAppList", new Class[]{ArrayList.class}).invoke(this.modelInstance, new Object[]{arrayList});
            return;
        } catch (Exception e) {
        }
        KtvControllerBase.getInstance(context).updateSuggestedAppList(arrayList);
    }

    public static KtvController getInstance(Context context) {
        if (instance == null) {
            instance = new KtvController(context);
        }
        return instance;
    }

    /**
     * Gives KtvControllerBase the same customer id the jar would have received through
     * setCustomerID, so fallback calls act for that customer.
     */
    private void syncCustomerId() {
        Context context = this.context;
        String customerId = CustomerController.getInstance(context).getCustomerId();
        KtvControllerBase.getInstance(this.context).setCustomerId(customerId);
        KtvControllerBase.getInstance(this.context).initCustomer(context, customerId);
    }

    private void loadLibraryAsync() {
        try {
            // new Handler() binds to the calling thread's Looper, so loadLibrary and its sleeps
            // run later on that thread. On a thread with no Looper the constructor throws, and the
            // catch leaves the controller on the fallback with no load attempted.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (!loadLibrary(null)) {
                        syncCustomerId();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
