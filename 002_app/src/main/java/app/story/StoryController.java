/*
 * Chooses a story handler per app package and passes voice story searches to it. The singleton
 * keeps three collections keyed by package name: handlers, the ordered packageNames list and
 * displayNames. They are filled only after construction, by a task posted to the creating thread's
 * Looper, so a search made before that task runs finds no handler. searchStory asks pickHandler
 * for a handler and, when none is found, speaks a message or starts an app install.
 */
package app.story;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.sellator.quavador.R;
import com.sellator.quavador.analyze.story.AIStoryBase;
import com.sellator.quavador.authorize.AuthorizeController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.AppTypeInfo;
import com.sellator.quavador.superuser.SettingInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.SpeechUtils;

import app.device.StateFlags;
import app.device.SystemHelper;
import app.listener.QqMusicStoryFactory;
import app.listener.VoiceHandlerFactory;
import app.story.providers.StoryLauncher;

import java.util.ArrayList;
import java.util.HashMap;

public class StoryController extends AIStoryBase {
    private static String TAG = "StoryController";
    private static StoryController instance;
    private Context context;
    private HashMap displayNames;
    private HashMap handlers;
    private ArrayList packageNames;
    /**
     * Comma-separated extra packages, registered only when StateFlags.enabled is set, and each
     * only if it is installed.
     */
    private String storyPackages = "com.ximalaya.ting.himalaya,com.xinyue.academy";
    private StoryHandler currentHandler = null;
    /**
     * While true, the saved default package is used without checking that it is installed.
     */
    public static boolean skipInstallCheck = true;

    /**
     * Reads the saved default from shared preferences, falling back to
     * AppTypeInfo.DEFAULT_PACKAGE_STORY; the result can name a package with no registered handler,
     * in which case the lookup in pickHandler yields null.
     */
    private String loadDefaultPackage() {
        String packageName = null;
        SharedPrefsCtl prefs = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName());
        String savedPackageName = prefs.load(this.context, "defaultPackageStory", AppTypeInfo.DEFAULT_PACKAGE_STORY);
        if (!TextUtils.isEmpty(savedPackageName)) {
            if (skipInstallCheck) {
                packageName = savedPackageName;
            } else {
                boolean installed = BaseUtils.checkPackageInstalled(this.context, savedPackageName);
                if (installed) {
                    packageName = savedPackageName;
                }
            }
        }
        return packageName;
    }

    /**
     * Picks the first installed package in registration order, so the built-ins, registered first,
     * win; null when the list is empty or nothing is installed.
     */
    private String findInstalledPackage() {
        String installedPackageName = null;
        if (this.packageNames != null && !this.packageNames.isEmpty()) {
            for (int i = 0; i < this.packageNames.size(); i++) {
                String packageName = (String) this.packageNames.get(i);
                boolean installed = BaseUtils.checkPackageInstalled(this.context, packageName);
                if (installed) {
                    installedPackageName = packageName;
                    break;
                }
            }
            MyLog.d(TAG, "got installed:" + installedPackageName);
            return installedPackageName;
        }
        return null;
    }

    public static StoryController getInstance(Context context) {
        if (instance == null) {
            instance = new StoryController(context);
        }
        return instance;
    }

    private StoryHandler pickHandler(String packageName, String rawName) {
        StoryHandler handler;
        String targetPackageName = packageName;
        // A recognised app name inside rawName replaces packageName with one of the two built-in
        // packages; any other name keeps packageName as given.
        if (!TextUtils.isEmpty(rawName)) {
            if (!rawName.contains("喜马拉雅") && !rawName.contains("小雅智能")) {
                if (rawName.contains("QQ音乐")) {
                    targetPackageName = "com.tencent.qqmusictv";
                }
            } else {
                targetPackageName = "com.fmxos.app.smarttv";
            }
        }
        try {
            if (!TextUtils.isEmpty(targetPackageName)) {
                handler = (StoryHandler) this.handlers.get(targetPackageName);
            } else {
                handler = null;
            }
        } catch (Exception e) {
            handler = null;
        }
        if (handler != null) {
            return handler;
        }
        // Without a raw name no fallback is tried, so a package with no handler gives null.
        if (TextUtils.isEmpty(rawName)) {
            return null;
        }
        // fall back to the default story app, then to the first installed one
        String fallbackPackageName = loadDefaultPackage();
        if (TextUtils.isEmpty(fallbackPackageName)) {
            fallbackPackageName = findInstalledPackage();
        }
        try {
            if (!TextUtils.isEmpty(fallbackPackageName)) {
                return (StoryHandler) this.handlers.get(fallbackPackageName);
            }
            return null;
        } catch (Exception e) {
            // handler is already null here, so an exception also yields null.
            return handler;
        }
    }

    private StoryController(Context context) {
        this.context = context;
        this.handlers = new HashMap();
        this.packageNames = new ArrayList();
        this.displayNames = new HashMap();
        // new Handler() binds to the calling thread's Looper; on a thread without one it throws,
        // the exception is caught and nothing is ever registered.
        scheduleRegistration();
    }

    /**
     * The two built-ins are registered whether or not their apps are installed, unlike packages
     * added through registerPackage.
     */
    private void registerBuiltins() {
        StoryHandler xiaoyaHandler = new StoryLauncher(this.context);
        this.handlers.put("com.fmxos.app.smarttv", xiaoyaHandler);
        this.packageNames.add("com.fmxos.app.smarttv");
        this.displayNames.put("com.fmxos.app.smarttv", this.context.getResources().getString(R.string.xiaoya_name));
        StoryHandler qqMusicHandler = new QqMusicStoryFactory().create(this.context);
        this.handlers.put("com.tencent.qqmusictv", qqMusicHandler);
        this.packageNames.add("com.tencent.qqmusictv");
        this.displayNames.put("com.tencent.qqmusictv", this.context.getResources().getString(R.string.qqmusic_name));
        if (StateFlags.enabled) {
            String[] packages = this.storyPackages.split(",");
            for (int i = 0; i < packages.length; i++) {
                registerPackage(packages[i]);
            }
        }
    }

    private void scheduleRegistration() {
        try {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    StoryController.this.registerBuiltins();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When only installed apps are to be shown, builds a new filtered list; otherwise returns the
     * internal list itself, so changes made by the caller alter the registry.
     */
    public ArrayList getRegisteredPackages() {
        if (SystemHelper.showInstalledAppOnly(this.context)) {
            ArrayList list = new ArrayList();
            for (int i = 0; i < this.packageNames.size(); i++) {
                String packageName = (String) this.packageNames.get(i);
                boolean installed = BaseUtils.checkPackageInstalled(this.context, packageName);
                if (installed) {
                    list.add(packageName);
                }
            }
            return list;
        }
        return this.packageNames;
    }

    /**
     * Returns the live map, not a copy, keyed by package name.
     */
    public HashMap getDisplayNames() {
        return this.displayNames;
    }

    @Override
    public boolean checkCategory(String category) {
        if (!TextUtils.isEmpty(category)) {
            if (this.packageNames != null) {
                try {
                    for (int i = 0; i < this.packageNames.size(); i++) {
                        String packageName = (String) this.packageNames.get(i);
                        if (!TextUtils.isEmpty(packageName) && packageName.equals(category)) {
                            return true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
            return false;
        }
        return false;
    }

    public boolean registerPackage(String packageName) {
        MyLog.d(TAG, "register new story:" + packageName);
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        boolean installed = BaseUtils.checkPackageInstalled(this.context, packageName);
        if (!installed) {
            return false;
        }
        // A package already in the list returns true without creating a second handler.
        int i = 0;
        while (true) {
            if (i >= this.packageNames.size()) {
                break;
            } else if (!((String) this.packageNames.get(i)).equals(packageName)) {
                i++;
            } else {
                MyLog.d(TAG, "this package has been registered, " + packageName);
                return true;
            }
        }
        String appName = BaseUtils.getApplicationNameByPackageName(this.context, packageName);
        if (TextUtils.isEmpty(appName)) {
            appName = packageName;
        }
        // Adds the package to all three collections so they stay in step, then binds the new
        // handler to that package.
        VoiceHandlerFactory handlerFactory = new VoiceHandlerFactory();
        StoryHandler handler = handlerFactory.createHandler(this.context);
        this.handlers.put(packageName, handler);
        this.packageNames.add(packageName);
        this.displayNames.put(packageName, appName);
        handler.bind(packageName);
        MyLog.d(TAG, "register new app, " + packageName + ", " + appName);
        return true;
    }

    public boolean searchStory(String packageName, String rawName) {
        MyLog.d(TAG, "searchByRawName:" + rawName);
        StoryHandler handler = pickHandler(packageName, rawName);
        // Overwritten on every search, including with null when nothing matched.
        this.currentHandler = handler;
        if (handler != null) {
            // Passes the caller's packageName on, even when pickHandler chose the handler by a
            // name keyword.
            return handler.search(packageName, rawName);
        }
        // With no handler: if checkFeatures reports the feature off, an apology is spoken;
        // otherwise an apology is spoken and an app install is started with a download keyword.
        // Both paths return true.
        boolean isOpened = AuthorizeController.getInstance(this.context).checkFeatures(33554432L);
        if (!isOpened) {
            SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,该设备未添加语音故事功能");
            return true;
        }
        String url = "http://ad.data.vendor.example/apks/preinstall/com.fmxos.app.smarttv/update.xml";
        if (!TextUtils.isEmpty(url)) {
            SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉，该设备未添加语音故事功能！");
            SpeechUtils.startAppInstallWithKeyword(this.context, url, "下载故事软件");
            return true;
        }
        return false;
    }
}
