package app.karaoke2;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.sellator.quavador.analyze.music.AIMusicBase;
import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

import dalvik.system.DexClassLoader;

import app.device.SystemHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MusicController extends AIMusicBase {
    private static String TAG = "MusicController";

    private static MusicController instance;
    private Context context;
    DexClassLoader loader;
    private Class libraryClass;
    private Object libraryInstance;
    private boolean enabled = true;
    private boolean loaded = false;

    private MusicController(Context context) {
        this.loader = null;
        this.libraryClass = null;
        this.libraryInstance = null;
        this.context = context;

        scheduleLoad();
    }

    public static MusicController getInstance(Context context) {
        if (instance == null) {
            instance = new MusicController(context);
        }
        return instance;
    }

    private void bindCustomer() {
        String customerId = CustomerController.getInstance(context).getCustomerId();
        FallbackMusicController.getInstance(context).setCustomerId(customerId);
        FallbackMusicController.getInstance(context).init(context, customerId);
    }

    private void scheduleLoad() {
        try {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    boolean ret = loadLibrary(null);
                    if (ret) {
                        return;
                    }
                    bindCustomer();
                }
            });
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    private boolean loadLibrary(String localPath) {
        if (!this.enabled) {
            return false;
        }
        try {
            String optimizedDirectory = this.context.getFilesDir().getAbsolutePath() + "/music";
            File musicDir = new File(optimizedDirectory);
            if (!musicDir.exists()) {
                musicDir.mkdirs();
            }
            if (!TextUtils.isEmpty(localPath)) {
                SystemHelper.syncFileIfChanged(this.context, "sharjeckmusic.jar", (new File(optimizedDirectory)).getAbsolutePath() + File.separator, localPath);
                Thread.sleep(1000);
            }
            String jarFile = (new File(optimizedDirectory)).getAbsolutePath() + File.separator + "sharjeckmusic.jar";
            int waitCnt = 0;
            while (true) {
                if (BaseUtils.checkFileIsExist(jarFile)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        BaseUtils.setFileReadOnly(jarFile);
                    }
                    this.loader = new DexClassLoader(jarFile, (new File(optimizedDirectory)).getAbsolutePath(), null, this.context.getClassLoader());
                    try {
                        this.libraryClass = this.loader.loadClass("com.sellator.quavador.analyze.music.MusicControllerBase");
                        this.libraryInstance = this.libraryClass.getMethod("getInstance", Context.class).invoke((Object) null, this.context);
                        int version = (int) this.libraryClass.getMethod("getVersion", (Class<?>[]) null).invoke(this.libraryInstance, (Object[]) null);
                        MyLog.d(TAG, "model version:" + version);
                        int aiSdkVersion = (int) this.libraryClass.getMethod("getMinAISdk", (Class<?>[]) null).invoke(this.libraryInstance, (Object[]) null);
                        MyLog.d(TAG, "model need min ai sdk:" + aiSdkVersion);
                        this.libraryClass.getMethod("setCustomerID", String.class).invoke(this.libraryInstance, CustomerController.getInstance(this.context).getCustomerId());
                        this.libraryClass.getMethod("initTask", (Class<?>[]) null).invoke(this.libraryInstance, (Object[]) null);
                        this.loaded = true;
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        this.libraryClass = null;
                        return false;
                    }
                } else {
                    Thread.sleep(500);
                    waitCnt++;
                    if (waitCnt > 40) {
                        MyLog.e(TAG, "jar init error!");
                        return false;
                    }
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            this.libraryClass = null;
            return false;
        }
    }

    @Override
    public boolean checkCategory(String category) {
        boolean result = false;
        try {
            result = (boolean) this.libraryClass.getMethod("checkCategory", String.class).invoke(this.libraryInstance, category);
        } catch (Exception e) {
            result = FallbackMusicController.getInstance(context).isRegistered(category);
        }
        return result;
    }

    public ArrayList getAppList() {
        ArrayList result = null;
        try {
            result = (ArrayList) this.libraryClass.getMethod("getAppList", (Class<?>[]) null).invoke(this.libraryInstance, (Object[]) null);
        } catch (Exception e) {
            result = FallbackMusicController.getInstance(context).getAppList();
        }
        return result;
    }

    public HashMap getAppListMap() {
        HashMap result = null;
        try {
            result = (HashMap) this.libraryClass.getMethod("getAppListMap", (Class<?>[]) null).invoke(this.libraryInstance, (Object[]) null);
        } catch (Exception e) {
            result = FallbackMusicController.getInstance(context).getAppListMap();
        }
        return result;
    }

    public boolean openByRawName(String category, String rawText) {
        boolean result = false;
        try {
            result = (boolean) this.libraryClass.getMethod("openByRawName", String.class, String.class).invoke(this.libraryInstance, category, rawText);
        } catch (Exception e) {
            result = FallbackMusicController.getInstance(context).openByRawName(category, rawText);
        }
        return result;
    }

    public boolean registerNewApp(String pkgName, String appName) {
        boolean result = false;
        try {
            result = (boolean) this.libraryClass.getMethod("registerNewApp", String.class, String.class).invoke(this.libraryInstance, pkgName, appName);
        } catch (Exception e) {
            result = FallbackMusicController.getInstance(context).registerNewApp(pkgName, appName);
        }
        return result;
    }

    public boolean reloadLibraryDefault(String packageName) {
        reloadLibrary("");
        return true;
    }

    public void reloadLibrary(String localPath) {
        MyLog.d(TAG, "reloadLibrary!!");
        this.loader = null;
        this.libraryClass = null;
        this.libraryInstance = null;
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String optimizedDirectory = context.getFilesDir().getAbsolutePath() + "/music/";
                        BaseUtils.deleteFile(optimizedDirectory + "sharjeckmusic.dex");
                    } catch (Exception e2) {
                        MyLog.d(TAG, "del old dex failed");
                    }
                    boolean ret = loadLibrary(localPath);
                    if (ret) {
                        return;
                    }
                    bindCustomer();
                }
            }).start();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public boolean unregisterApp(String category) {
        boolean result = false;
        try {
            result = (boolean) this.libraryClass.getMethod("unregisterApp", String.class).invoke(this.libraryInstance, category);
        } catch (Exception e) {
            result = FallbackMusicController.getInstance(context).unregisterApp(category);
        }
        return result;
    }

    public void updateSuggestedAppList(ArrayList appList) {
        try {
            this.libraryClass.getMethod("updateSuggestedAppList", ArrayList.class).invoke(this.libraryInstance, appList);
        } catch (Exception e) {
            FallbackMusicController.getInstance(context).updateSuggestedAppList(appList);
        }
    }
}
