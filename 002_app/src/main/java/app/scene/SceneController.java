/*
 * Tracks which app is in the foreground and for how long, keeping the result in one shared
 * SceneInfo and periodically sending a scene-status action to a monitor service. updateScene asks
 * AidlController for the top activity and falls back to BaseUtils. It then either extends the
 * current scene's counters or starts a new scene. refresh runs it with no elapsed time and then
 * reads the screen state, while updateTopApp fills the same fields from a JSON description.
 */
package app.scene;

import android.content.Context;
import android.os.PowerManager;
import android.text.TextUtils;

import app.aidl.AidlController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;

import org.json.JSONObject;

public class SceneController {
    private Context context;
    private SceneInfo sceneInfo;

    private static String tag = "SceneCtrl";
    private static SceneController instance = null;

    /**
     * Lazily creates the single instance with double-checked locking; only the Context passed on
     * the very first call is kept, and later arguments are ignored.
     */
    public static SceneController getInstance(Context context) {
        if (instance == null) {
            synchronized (SceneController.class) {
                if (instance == null) {
                    instance = new SceneController(context);
                }
            }
        }
        return instance;
    }

    private SceneController(Context context) {
        this.context = context;
        initSceneInfo();
    }

    private void initSceneInfo() {
        sceneInfo = new SceneInfo();
    }

    /**
     * Copies PowerManager's screen-on flag into sceneInfo; any failure is swallowed, leaving the
     * previous value in place.
     */
    private void updateScreenState() {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            sceneInfo.isScreenOn = pm.isScreenOn();
        } catch (Exception e) {}
    }

    /**
     * Returns the live shared object rather than a copy, so callers see later updates and can
     * alter it.
     */
    public SceneInfo getSceneInfo() {
        return sceneInfo;
    }

    /**
     * Expects JSON with string keys pkgName and className. Malformed text or a missing key throws
     * before anything is changed, so sceneInfo stays untouched. The same package as before adds
     * one to sceneDuration, while a new package resets the info and starts its duration at 1. An
     * empty package name changes nothing, not even topActivity.
     */
    public void updateTopApp(String topApp) {
        try {
            JSONObject topAppJson = new JSONObject(topApp);
            String pkgName = topAppJson.getString("pkgName");
            String className = topAppJson.getString("className");

            if (!TextUtils.isEmpty(pkgName)) {
                if (!TextUtils.isEmpty(sceneInfo.topPackage)
                        && pkgName.equals(sceneInfo.topPackage)) {
                    sceneInfo.sceneDuration += 1L;
                } else {
                    sceneInfo.reset();
                    sceneInfo.topPackage = pkgName;
                    sceneInfo.sceneDuration = 1L;
                }

                sceneInfo.topActivity = className;
            }
        } catch (Exception e) {}
    }

    /**
     * Re-reads the scene without adding elapsed time: a delta of 0 neither grows the counters nor
     * can trigger a report, since reporting needs delta > 0.
     */
    public void refresh() {
        updateScene(0);
        updateScreenState();
    }

    /**
     * Synchronized so two callers cannot interleave their changes to sceneInfo inside this method.
     * While the same app stays on top, delta is added to both the scene duration and the report
     * counter.
     */
    public synchronized void updateScene(long delta) {
        try {
            String topApp = AidlController.getInstance(context).getTopActivity();
            // The AIDL source is tried first; BaseUtils supplies the top app only when that
            // returns nothing.
            if (TextUtils.isEmpty(topApp)) {
                topApp = BaseUtils.getTopApp(context);
            }

            // With no foreground app known, the scene is reset and nothing is reported.
            if (TextUtils.isEmpty(topApp)) {
                sceneInfo.reset();
                return;
            }

            // The whole returned string is compared with and stored as topPackage, so any change
            // starts a fresh scene with isHome recomputed and the counters left as reset sets
            // them.
            if (!TextUtils.isEmpty(sceneInfo.topPackage)
                    && topApp.equals(sceneInfo.topPackage)) {
                sceneInfo.sceneDuration += delta;
                sceneInfo.updateCounter += delta;
            } else {
                sceneInfo.reset();
                boolean isHome = BaseUtils.isHome(context, topApp);
                sceneInfo.topPackage = topApp;
                sceneInfo.isHome = isHome;
            }

            MyLog.i(tag, "scene " + topApp);
            // Report the scene, doubling the interval each time within 60..900
            if (delta > 0 && sceneInfo.updateCounter >= sceneInfo.updateDuration) {
                // Clearing the counter makes the next report wait for a full new interval of
                // accumulated delta.
                sceneInfo.updateCounter = 0;
                SpeechUtils.sendActionToMonitorService(context,
                    "msg.action",
                    "msg.action.scene.status.send");
                // For example, an interval of 45 doubles to 90 and stays there. 500 doubles to
                // 1000 and is capped at 900, and 20 doubles to 40 and is raised to 60.
                sceneInfo.updateDuration *= 2;
                sceneInfo.updateDuration = Math.max(sceneInfo.updateDuration, 60);
                sceneInfo.updateDuration = Math.min(sceneInfo.updateDuration, 900);
            }
        } catch (Exception e) {}
    }
}
