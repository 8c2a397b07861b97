/*
 * Routes voice phrases to app launches, but only when a specific launcher package is installed.
 * handle uses that check as a gate, then sends all-apps phrases to launchAllApps, which asks a
 * manager service to open the launcher's all-apps screen, and screen-casting phrases to a direct
 * app open.
 */
package app.voice;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;

public class AllAppsController {
    private String tag = "JuyuanController";
    private static AllAppsController instance;
    private Context context;
    /**
     * Builds the single instance on the first call; later calls ignore their context argument.
     */
    public static AllAppsController getInstance(Context context) {
        if (instance == null) {
            instance = new AllAppsController(context);
        }
        return instance;
    }
    private AllAppsController(Context context)  {
        this.context = context;
    }
    private String getLauncherPackage() {
        if(BaseUtils.checkPackageInstalled(context, "com.qlauncher"))
            return "com.qlauncher";
        return null;
    }
    /**
     * Returns false if the manager service package is absent; otherwise it names the target
     * activity in packageName and className extras with intentType 0, and returns true whenever
     * the start call does not throw.
     */
    private boolean launchAllApps(Context context) {
        if(!BaseUtils.checkPackageInstalled(context, "com.sellator.TVManager")) {
            return false;
        }
        try {
            Intent intent = new Intent();
            intent.setPackage("com.sellator.TVManager");
            intent.setAction("com.sellator.TVManager.IRemoteService");
            Bundle bundle = new Bundle();
            intent.putExtra("packageName", "com.qlauncher");
            intent.putExtra("className", "com.qlauncher.AllAppsActivity");
            intent.putExtra("intentType", 0);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // API 26
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
    public boolean handle(String text) {
        String appPkg = getLauncherPackage();
        if(TextUtils.isEmpty(appPkg))
            return false;

        // A null text throws inside contains and is caught, returning false; text matching neither
        // group also returns false.
        try {
            if(text.contains("更多应用") || text.contains("本地应用") || text.contains("全部应用")|| text.contains("local application")) {
                return launchAllApps(context);
            } else if(text.contains("投屏") || text.contains("同屏")) {
                return BaseUtils.openAppPure(context, "com.hpplay.happyplay.aw", null);
            }
        } catch (NullPointerException e) {
            return false;
        }  catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
