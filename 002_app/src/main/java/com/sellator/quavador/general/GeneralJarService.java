package com.sellator.quavador.general;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

import dalvik.system.DexClassLoader;

import java.io.File;

import org.json.JSONObject;

/**
 * Runs the general plug-in: loads JarControllerBase from aigeneral.jar (files/general/), reloads
 * it on "asr.action.reload.jar.general", and hands every other start command to doJarTask.
 */
public class GeneralJarService extends Service {
    private static String TAG = "GeneralJarService";

    private Context context;
    private DexClassLoader loader;
    private Class libraryClass;
    private Object libraryInstance;

    private boolean loadLibrary(String from) {
        try {
            String optimizedDirectory = context.getFilesDir().getAbsolutePath() + "/general";
            if (TextUtils.isEmpty(from)) {
                from = optimizedDirectory;
            }
            String jarFile = new File(from).getAbsolutePath() + File.separator + "aigeneral.jar";
            if (!BaseUtils.checkFileIsExist(jarFile)) {
                MyLog.e(TAG, "jar not found: " + jarFile);
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                BaseUtils.setFileReadOnly(jarFile);
            }
            loader = new DexClassLoader(jarFile, optimizedDirectory, null, context.getClassLoader());
            libraryClass = loader.loadClass("com.sellator.quavador.general.JarControllerBase");
            libraryInstance = libraryClass.getMethod("getInstance", Context.class).invoke(null, context);
            int version = (int) libraryClass.getMethod("getVersion").invoke(libraryInstance);
            MyLog.d(TAG, "model version:" + version);
            int aiSdkVersion = (int) libraryClass.getMethod("getMinAISdk").invoke(libraryInstance);
            MyLog.d(TAG, "model need min ai sdk:" + aiSdkVersion);
            libraryClass.getMethod("setCustomerID", String.class).invoke(libraryInstance,
                    CustomerController.getInstance(context).getCustomerId());
            libraryClass.getMethod("initTask").invoke(libraryInstance);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            libraryClass = null;
            libraryInstance = null;
            return false;
        }
    }

    private boolean doJarTask(Bundle bundle) {
        if (libraryInstance == null && !loadLibrary(null)) {
            return false;
        }
        try {
            JSONObject task = new JSONObject();
            for (String key : bundle.keySet()) {
                task.put(key, bundle.getString(key));
            }
            return (boolean) libraryClass.getMethod("doJarTask", String.class)
                    .invoke(libraryInstance, task.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        MyLog.d(TAG, "onCreate");
        super.onCreate();
        context = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if ("asr.action.reload.jar.general".equals(bundle.getString("asr.action"))) {
                    loadLibrary(bundle.getString("from"));
                } else {
                    doJarTask(bundle);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
