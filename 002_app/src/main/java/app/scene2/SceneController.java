/*
 * Keeps a registry of packages, each with a keyword handler from SceneHandlerFactory, and routes
 * recognized voice commands to the first handler that matches. An optional enable list, read from
 * openapplist.json in the cache directory, limits which packages may receive commands; an empty
 * list allows all of them. The single instance loads that list and notifies a scene service on the
 * creating thread's next message, and reloadOpenApps refreshes the list later. registerApp and
 * unregisterApp keep handlers, registeredPackages and appLabels in step, all keyed by package
 * name.
 */
package app.scene2;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SceneController {
    private Context context;
    private static SceneController instance;
    private static String LOG_TAG = "DeviceSceneCtl";

    private SceneController(Context context) {
        this.context = context;
        this.handlers = new HashMap();
        this.registeredPackages = new ArrayList();
        this.appLabels = new HashMap();
        this.enabledApps = new ArrayList();
        scheduleInitialLoad();
    }

    private String readFileText(String fileName) {
        String res = "";
        FileInputStream fin = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;
        try {
            fin = new FileInputStream(fileName);
            isr = new InputStreamReader(fin, StandardCharsets.UTF_8);
            reader = new BufferedReader(isr);
            String line;
            // Lines are concatenated without separators. A missing file gives an empty string,
            // which loadOpenAppList treats as no list.
            while ((line = reader.readLine()) != null) {
                res += line;
            }
            reader.close();
            fin.close();
            isr.close();
        } catch (IOException e) {
            // on a read failure, whatever was read so far is returned
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return res;
    }

    private final String openAppListFile = "openapplist.json";
    private ArrayList enabledApps;

    private boolean isEnabled(String packageName) {
        // A null or empty list enables every package. Otherwise only listed ids pass: with
        // ["a.b"], "a.b" passes and "c.d" does not.
        if (enabledApps == null || enabledApps.isEmpty())
            return true;

        if (enabledApps.contains(packageName))
            return true;
        else
            return false;
    }

    private ArrayList registeredPackages;
    private HashMap handlers;
    private HashMap appLabels;

    public static SceneController getInstance(Context context) {
        if (instance == null) {
            instance = new SceneController(context);
        }
        return instance;
    }

    private void refreshAndNotify() {
        loadOpenAppList();
        startSceneService(context);
    }

    private void scheduleInitialLoad() {
        try {
            // new Handler() uses the calling thread's Looper. On a thread without one it throws,
            // and the exception is only logged, so neither the initial load nor the service start
            // happens.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    refreshAndNotify();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private long parseHexLong(String str) {
        long x = 0;
        if (str == null)
            throw new NumberFormatException("null");
        str = str.toLowerCase();
        byte bytes[] = str.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            // Each character adds one 4-bit digit. '0'-'9' map to 0-9, and after the further
            // subtraction of 39, 'a'-'f' map to 10-15. For "1f", x becomes 1 and then 16+15=31.
            // Any other character falls outside 0-15 and throws, and an empty string yields 0.
            x = x << 4;
            byte ch = (byte) (bytes[i] - '0');
            if (ch > 9)
                ch = (byte) (ch - ('a' - '0' - 10));
            if (ch > 15 || ch < 0)
                throw new NumberFormatException("For input string '" + str);
            x = x + ch;
        }
        return x;
    }

    private long parseHexCategory(String str) {
        String newStr = null;
        if (str == null)
            throw new NumberFormatException("null");
        str = str.toLowerCase();
        // An optional 0x prefix is dropped, and at most 16 digits are allowed so the value fits in
        // 64 bits. Sixteen digits whose first digit is 8 or higher produce a negative long.
        if (str.startsWith("0x")) {
            newStr = str.substring(2);
        } else
            newStr = str;
        if (newStr.length() > 16)
            throw new NumberFormatException("For input string '" + newStr + "' is to long");
        return parseHexLong(newStr);
    }

    private void startSceneService(Context context) {
        // The scene service intent is sent only when its package is installed; otherwise the call
        // does nothing.
        if (BaseUtils.checkPackageInstalled(this.context, "com.sellator.serail")) {
            Intent intent = new Intent();
            intent.setPackage("com.sellator.serail");
            intent.setAction("com.sellator.quavador.action.device.scene");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }

    private boolean loadOpenAppList() {
        MyLog.d(LOG_TAG, "updateOpenApps");
        String cacheDir = this.context.getCacheDir().getAbsolutePath() + File.separator;
        String applistText = readFileText(cacheDir + openAppListFile);
        // A missing or empty file leaves enabledApps as it was.
        if (TextUtils.isEmpty(applistText)) {
            return false;
        }

        try {
            JSONObject jsonObject = new JSONObject(applistText);
            JSONArray objList = jsonObject.getJSONArray("applist");
            // The old list is cleared only after the applist array has parsed, so a malformed file
            // keeps the previous entries.
            enabledApps.clear();
            for (int i = 0; i < objList.length(); i++) {
                try {
                    JSONObject obj = objList.getJSONObject(i);
                    String cate = obj.getString("category");
                    long categoryValue = parseHexCategory(cate);
                    // Only entries whose category parses to exactly this value are considered. An
                    // entry with a bad category or a missing field is skipped by the inner catch.
                    if (categoryValue != 0x0800000000000000L)
                        continue;

                    String action = obj.getString("action");
                    if (action.equalsIgnoreCase("enable")) {
                        String appId = obj.getString("id");
                        enabledApps.add(appId);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The result is always false, whether or not any entries were loaded.
        return false;
    }


    public boolean hasCategories() {
        MyLog.d(LOG_TAG, "checkCategory");
        return ((this.registeredPackages != null) && this.registeredPackages.size() > 0);
    }

    public boolean hasCategory(String category) {
        MyLog.d(LOG_TAG, "checkCategory," + category);
        // Categories are package names: a category counts only if that package is registered.
        if ((this.registeredPackages != null) &&
                !TextUtils.isEmpty(category) &&
                this.registeredPackages.size() > 0 &&
                this.registeredPackages.contains(category))
            return true;
        else
            return false;
    }


    public boolean matchVoiceCommand(String category, String command) {
        MyLog.d(LOG_TAG, "parseAsr:" + command);
        if (TextUtils.isEmpty(command))
            return false;

        if (this.registeredPackages == null)
            return false;

        boolean flagCategoryMatched = false;
        // A registered category's handler is tried first. If that package is disabled or does not
        // match, the flag makes the loop below skip it rather than try it twice.
        if ((!TextUtils.isEmpty(category)) && (hasCategory(category))) {
            SceneHandler handler = (SceneHandler) handlers.get(category);
            if (isEnabled(category) && handler.matchAndSend(command)) {
                return true;
            } else {
                flagCategoryMatched = true;
            }
        }

        // The remaining packages are tried in registration order, skipping disabled or uninstalled
        // ones, a check the category path above does not make. The first handler that sends wins,
        // and an exception in one package just moves on to the next.
        for (int i = 0; i < registeredPackages.size(); i++) {
            try {
                String pkg = (String) registeredPackages.get(i);
                if (flagCategoryMatched && pkg.equals(category))
                    continue;

                if (!isEnabled(pkg))
                    continue;

                if (!BaseUtils.checkPackageInstalled(context, pkg))
                    continue;

                SceneHandler handler = (SceneHandler) this.handlers.get(pkg);
                if (handler.matchAndSend(command)) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    public boolean registerApp(String pkg, String label, String[] keywords) {
        MyLog.d(LOG_TAG, "register new app:" + pkg);
        if (TextUtils.isEmpty(pkg) || (keywords == null || keywords.length <= 0)) {
            return false;
        }

        if (!BaseUtils.checkPackageInstalled(context, pkg)) {
            return false;
        }

        MyLog.d(LOG_TAG, "register keywords," + keywords.length);
        // A package that is already registered only has its label and keywords replaced, and the
        // call returns true; its appLabels entry is kept.
        for (int i = 0; i < this.registeredPackages.size(); i++) {
            String packageName = (String) this.registeredPackages.get(i);
            if (packageName.equals(pkg)) {
                MyLog.d(LOG_TAG, "this package has been registered, update keywords, " + pkg);
                try {
                    SceneHandler handler = (SceneHandler) this.handlers.get(pkg);
                    handler.setLabel(label);
                    handler.setKeywords(keywords);
                } catch (Exception e) {
                }
                return true;
            }
        }

        // The display name comes from the package lookup and falls back to the package name when
        // empty.
        String appName = BaseUtils.getApplicationNameByPackageName(this.context, pkg);
        if (TextUtils.isEmpty(appName))
            appName = pkg;

        SceneHandlerFactory factory = new SceneHandlerFactory();
        SceneHandler handler = factory.create(this.context);
        this.handlers.put(pkg, handler);
        this.registeredPackages.add(pkg);
        this.appLabels.put(pkg, appName);
        // setPackageName runs before setLabel, so an empty label leaves the handler labelled with
        // the package name.
        handler.setPackageName(pkg);
        handler.setLabel(label);
        handler.setKeywords(keywords);
        MyLog.d(LOG_TAG, "register new app, " + pkg + ", " + appName);
        return true;
    }

    public boolean unregisterApp(String pkg) {
        MyLog.d(LOG_TAG, "unregister app:" + pkg);
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }

        try {
            // Removing an unknown package changes nothing and still returns true. ArrayList.remove
            // drops only the first occurrence.
            this.handlers.remove(pkg);
            this.registeredPackages.remove(pkg);
            this.appLabels.remove(pkg);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void reloadOpenApps() {
        MyLog.d(LOG_TAG, "reloadOpenApps!!");
        try {
            // Only the enable list is re-read; unlike the initial load, the scene service is not
            // started again.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    loadOpenAppList();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
