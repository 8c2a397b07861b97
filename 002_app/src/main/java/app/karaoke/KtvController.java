/*
 * Routes karaoke voice requests to a controller class loaded at runtime from a jar in the app's
 * private "ktv" folder. Whenever that path is unavailable or throws, the local KtvControllerBase
 * singleton answers instead. Construction starts a background load; if it fails, configureCustomer
 * is posted back to the creating thread so the fallback gets the customer ID and its app table.
 * Every public method reflectively invokes the same-named method on remoteObject. Any exception,
 * including the NullPointerException while remoteClass is still null, drops into a catch that asks
 * KtvControllerBase. reloadLibrary clears the remote references and repeats the load, optionally
 * writing new jar content first.
 */
package app.karaoke;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.sellator.quavador.analyze.karaoke.AIKaraokeBase;
import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

import dalvik.system.DexClassLoader;

import util.FileWriterUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class KtvController extends AIKaraokeBase {
  private static String TAG= KtvController.class.getSimpleName();
  /**
   * When false, loadLibrary returns false at once, so every call takes the KtvControllerBase
   * fallback.
   */
  private boolean enabled= true;

  /**
   * Lazily created process-wide instance; the Context of the first caller is kept for its whole
   * lifetime.
   */
  private static KtvController instance= null;
  private boolean ready= false;

  private Context context= null;

  /**
   * Loader, class and singleton object from the runtime jar; while remoteClass is null every
   * public method takes its fallback branch.
   */
  DexClassLoader loader= null;
  private Class remoteClass = null;
  private Object remoteObject = null;

  private KtvController(Context context) {
    this.context= context;
    scheduleLoad();
  }

  /**
   * Not synchronized; the first call constructs the controller and starts the background load, and
   * later calls return the same object whatever Context they pass.
   */
  public static KtvController getInstance(Context context) {
    if (instance == null) {
      instance= new KtvController(context);
    }

    return instance;
  }

  /**
   * Sets up the local fallback. setCustomerId must run before initCustomer because initApps
   * reorders the app list from that stored field, not from its argument.
   */
  private void configureCustomer() {
    String customerID= CustomerController.getInstance(context)
        .getCustomerId();
    KtvControllerBase.getInstance(context)
    .setCustomerId(customerID);
    KtvControllerBase.getInstance(context)
    .initCustomer(context, customerID);
  }

  private void scheduleLoad() {
    try {
      // A Handler created this way binds to the calling thread's Looper, so configureCustomer
      // later runs on that thread rather than on the worker.
      final Handler handler= new Handler();
      // Loading can sleep for about 20 seconds while waiting for the jar, so it runs off the
      // calling thread.
      new Thread(
          new Runnable() {
            @Override
            public void run() {
              // 如能加载则退出
              if (loadLibrary(null))
                return;

              handler.post(new Runnable() {
                @Override
                public void run() {
                  configureCustomer();
                }
              });
            }
          }).start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns true only after the jar's controller is obtained and configured; non-empty data is jar
   * content written to the file before loading. Any failure is logged, remoteClass is nulled and
   * false is returned so callers fall back.
   */
  private boolean loadLibrary(String data) {
    if (!enabled) {
      return false;
    }

    try {
      File file= new File(context.getFilesDir()
          .getAbsolutePath() + "/ktv");
      if (!file.exists()) {
        file.mkdirs();
      }

      // Null or empty data skips the write and loads whatever jar is already in the folder.
      if (!TextUtils.isEmpty(data)) {
        FileWriterUtil.writeFile(context, "sharjeckktv.jar",
            file.getAbsolutePath() + File.separator,
            data);

        // Pause after writing before the file is checked for and opened.
        Thread.sleep(1000);
      }

      String oldJar= file.getAbsolutePath() + File.separator + "sharjeckktv.jar";
      int tryCount= 0;
      // 等待jar文件出现，最多约20秒
      while (!BaseUtils.checkFileIsExist(oldJar)) {
        Thread.sleep(500);
        tryCount++;
        // tryCount is checked after each 500 ms sleep and the loop gives up once it exceeds 40,
        // i.e. after 41 sleeps, roughly 20.5 seconds.
        if (tryCount > 40) {
          MyLog.e(TAG, "jar init error!");
          return false;
        }
      }
      // From API 34 Android refuses to load writable dex files through a class loader, so the jar
      // is made read-only first.
      if (Build.VERSION.SDK_INT >= 34)
        BaseUtils.setFileReadOnly(oldJar);
      // The jar's folder doubles as the optimized-output directory, and the app class loader is
      // the parent so loaded code resolves the app's shared classes.
      loader= new DexClassLoader(oldJar,
          file.getAbsolutePath(), null,
          context.getClassLoader());
      try {
        remoteClass = loader.loadClass(
            "com.sellator.quavador.analyze.karaok.KaraokControllerBase");
        // getInstance is static, hence the null receiver; the returned object is the target of all
        // later reflective calls.
        remoteObject = remoteClass.getMethod("getInstance",
            new Class[]{Context.class}).invoke(null, context);

        // Version and minimum SDK values are only logged here; nothing compares them.
        Method getVersion= remoteClass.getMethod("getVersion");
        int ver= (Integer) getVersion.invoke(remoteObject);
        MyLog.d(TAG, "model version:" + ver);

        Method getMinAISdk= remoteClass.getMethod("getMinAISdk");
        int minver= (Integer) getMinAISdk.invoke(remoteObject);
        MyLog.d(TAG, "model need min ai sdk:" + minver);

        // The loaded controller gets the customer ID before initTask, matching what
        // configureCustomer does for the fallback.
        String customerID= CustomerController.getInstance(context)
            .getCustomerId();

        // configure it
        remoteClass.getMethod("setCustomerID", new Class[]{String.class})
            .invoke(remoteObject, customerID);
        remoteClass.getMethod("initTask")
            .invoke(remoteObject);

        // ready is set only on this successful path.
        ready= true;
        return true;
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    remoteClass= null;
    return false;
  }

  /**
   * Fallback answers whether the category string equals one of the registered package names.
   */
  @Override
  public boolean checkCategory(String category) {
    try {
      return (Boolean) remoteClass.getMethod("checkCategory",
          new Class[]{String.class})
          .invoke(remoteObject, category);
    } catch (Exception e) {
      return KtvControllerBase.getInstance(context)
          .containsApp(category);
    }
  }

  /**
   * Fallback lists installed packages first, then uninstalled ones that have a non-empty label.
   */
  public ArrayList getAppList() {
    try {
      return (ArrayList) remoteClass.getMethod("getAppList")
          .invoke(remoteObject);
    } catch (Exception e) {
      return KtvControllerBase.getInstance(context)
          .getAppList();
    }
  }

  public HashMap getAppListMap() {
    try {
      return (HashMap) remoteClass.getMethod("getAppListMap")
          .invoke(remoteObject);
    } catch (Exception e) {
      return KtvControllerBase.getInstance(context)
          .getAppListMap();
    }
  }

  /**
   * Fallback returns the ktvFirst flag, true when karaoke apps take precedence.
   */
  public boolean getPriority() {
    try {
      return (Boolean) remoteClass.getMethod("getPriority")
          .invoke(remoteObject);
    } catch (Exception e) {
      return KtvControllerBase.getInstance(context)
          .isKtvFirst();
    }
  }

  /**
   * intent is a package-name hint and data the spoken text; the fallback picks a handler and may
   * launch the app or start an install.
   */
  public boolean openByRawName(String intent, String data) {
    try {
      return (Boolean) remoteClass.getMethod("openByRawName",
          new Class[]{String.class, String.class})
          .invoke(remoteObject, intent, data);
    } catch (Exception e) {
      return KtvControllerBase.getInstance(context)
          .openByRawName(intent, data);
    }
  }

  /**
   * The fallback only works after openByRawName has chosen a current app; otherwise it returns
   * false.
   */
  public boolean openHomePage(String packageName) {
    try {
      return (Boolean) remoteClass.getMethod("openHomePage",
          new Class[]{String.class})
          .invoke(remoteObject, packageName);
    } catch (Exception e) {
      return KtvControllerBase.getInstance(context)
          .openHomePage(packageName);
    }
  }

  public boolean registerNewApp(String packageName, String name) {
    try {
      return (Boolean) remoteClass.getMethod("registerNewApp",
          new Class[]{String.class, String.class})
          .invoke(remoteObject, packageName, name);
    } catch (Exception e) {
      return KtvControllerBase.getInstance(context)
          .registerNewApp(packageName, name);
    }
  }

  /**
   * Always returns true; the empty string means no jar is written and the existing one is reloaded
   * asynchronously.
   */
  public boolean resetLibrary(String category) {
    reloadLibrary("");
    return true;
  }

  /**
   * References are cleared first so calls made during the reload go to KtvControllerBase; if
   * loading fails, configureCustomer rebuilds the fallback on the calling thread.
   */
  public void reloadLibrary(String data) {
    MyLog.d(TAG, "reloadLibrary!!");

    loader= null;
    remoteClass = null;
    remoteObject = null;

    try {
      final Handler handler= new Handler();
      new Thread(
          new Runnable() {
            @Override
            public void run() {
              try {
                String folder= context.getFilesDir()
                    .getAbsolutePath() + "/ktv/";
                // Removes a stale file in the ktv folder before the jar is loaded again; a failed
                // delete is only logged.
                BaseUtils.deleteFile(folder + "sharjeckktv.dex");
              } catch (Exception e) {
                MyLog.d(TAG, "del old dex failed");
              }

              // 如能加载则退出
              if (loadLibrary(data))
                return;

              handler.post(new Runnable() {
                @Override
                public void run() {
                  configureCustomer();
                }
              });
            }
          }).start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The lookup uses Boolean.class, so the loaded method must declare the boxed type; invoke boxes
   * the primitive argument.
   */
  public void setPriority(boolean enabled) {
    try {
      remoteClass.getMethod("setPriority",
          new Class[]{Boolean.class})
          .invoke(remoteObject, enabled);
    } catch (Exception e) {
      KtvControllerBase.getInstance(context)
          .setPriority(enabled);
    }
  }

  public boolean unregisterApp(String packageName) {
    try {
      return (Boolean) remoteClass.getMethod("unregisterApp",
          new Class[]{String.class})
          .invoke(remoteObject, packageName);
    } catch (Exception e) {
      return KtvControllerBase.getInstance(context)
          .unregisterApp(packageName);
    }
  }

  /**
   * The fallback replaces the suggested-app list used when no default package is stored.
   */
  public void updateSuggestedAppList(ArrayList apps) {
    try {
      remoteClass.getMethod("updateSuggestedAppList",
          new Class[]{ArrayList.class})
          .invoke(remoteObject, apps);
    } catch (Exception e) {
      KtvControllerBase.getInstance(context)
          .updateSuggestedAppList(apps);
    }
  }
}
