/*
 * Keeps a process-wide registry of voice story handlers keyed by package, and routes voice queries
 * to one of them. getInstance creates the single controller, whose constructor posts
 * registerDefaults to a Handler, so the built-in handlers appear only after that message runs.
 * registeredPackages, storiesByPackage and appLabels are filled together by registerDefaults and
 * registerPackage. handleVoiceQuery calls selectStory, which tries an app named in the text or the
 * requested package, then the saved default or the first installed registered package. The chosen
 * listener's accept then handles the query.
 */
package app.listener;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.sellator.quavador.R;
import com.sellator.quavador.analyze.story.AIStoryBase;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.AppTypeInfo;
import com.sellator.quavador.superuser.SettingInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.SpeechUtils;

import common.DebugFlags;
import app.device.SystemHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 故事控制器，负责注册故事类应用并将语音命令分发给对应的处理器
 */
public class StoryController extends AIStoryBase {

    /**
     * While true, getDefaultPackage returns the saved package without checking that it is
     * installed.
     */
    public static boolean enabled = true;
    private static StoryController instance;

    private static String logTag = "StoryController";

    /**
     * Comma-separated packages that go through registerPackage only when DebugFlags.debug is set.
     */
    private String storyPackages = "com.ximalaya.ting.himalaya,com.xinyue.academy";

    /**
     * Last listener chosen by handleVoiceQuery; it is null when nothing matched.
     */
    private CallbackListener activeStory;
    private Context context;
    /**
     * Registration order decides which installed package findInstalledPackage picks. All three
     * collections share the same package keys.
     */
    private ArrayList registeredPackages;
    private HashMap storiesByPackage;
    private HashMap appLabels;

    private StoryController(Context context) {
        this.context = context;
        storiesByPackage = new HashMap();
        registeredPackages = new ArrayList();
        appLabels = new HashMap();
        // Posted rather than called directly, so lookups made before the message runs see empty
        // collections.
        scheduleRegistration();
    }

    static void registerDefaultsAsync(StoryController controller) {
        controller.registerDefaults();
    }

    private String getDefaultPackage() {
        SharedPrefsCtl prefs = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName());
        String defaultPackage = prefs.load(this.context, "defaultPackageStory", AppTypeInfo.DEFAULT_PACKAGE_STORY);
        // An empty saved value returns null, letting selectStory fall back to
        // findInstalledPackage.
        if (TextUtils.isEmpty(defaultPackage)) {
            return null;
        }
        if (enabled || BaseUtils.checkPackageInstalled(this.context, defaultPackage)) {
            return defaultPackage;
        }
        return null;
    }

    private String findInstalledPackage() {
        String installedPackage = null;
        if (registeredPackages != null && !this.registeredPackages.isEmpty()) {
            // Walks the packages in registration order and stops at the first installed one; with
            // none installed the result stays null.
            for (int index = 0; index < this.registeredPackages.size(); index++) {
                String pkg = (String) this.registeredPackages.get(index);
                boolean installed = BaseUtils.checkPackageInstalled(this.context, pkg);
                if (installed) {
                    installedPackage = pkg;
                    break;
                }
            }
            MyLog.d(logTag, "got installed:" + installedPackage);
        }

        return installedPackage;
    }

    public static StoryController getInstance(Context context) {
        // Only the Context passed on the first call is kept; later arguments are ignored.
        if (instance == null) {
            instance = new StoryController(context);
        }
        return instance;
    }

    private CallbackListener selectStory(String preferredPackage, String input) {
        CallbackListener listener = null;

        // An app name spoken in the query overrides the requested package.
        if (!TextUtils.isEmpty(input)) {
            if (input.contains("喜马拉雅") || input.contains("小雅智能")) {
                preferredPackage = "com.fmxos.app.smarttv";
            } else if (input.contains("QQ音乐")) {
                preferredPackage = "com.tencent.qqmusictv";
            }
        }


        if (!TextUtils.isEmpty(preferredPackage)) {
            try {
                listener = (CallbackListener) storiesByPackage.get(preferredPackage);
            } catch (Exception e) {
            }
        }

        // A listener found for the named or requested package wins. The fallback below runs only
        // for non-empty input.
        if (listener != null)
            return listener;

        // With input that names neither app and no handler for the package, the saved default is
        // used. If that is empty, the first installed registered package is tried.
        if (!TextUtils.isEmpty(input)) {
            String defaultPackage = getDefaultPackage();
            if (TextUtils.isEmpty(defaultPackage))
                defaultPackage = findInstalledPackage();
            if (!TextUtils.isEmpty(defaultPackage)) {
                try {
                    preferredPackage = defaultPackage;
                    listener = (CallbackListener) storiesByPackage.get(preferredPackage);
                } catch (Exception e) {
                }
            }
        }

        return listener;
    }

    private void registerDefaults() {
        CallbackListener story;

        // The two built-in handlers are registered without an install check, unlike the packages
        // added through registerPackage.
        story = new FmxosStory().create(context);
        this.storiesByPackage.put("com.fmxos.app.smarttv", story);
        this.registeredPackages.add("com.fmxos.app.smarttv");
        this.appLabels.put("com.fmxos.app.smarttv", this.context.getResources().getString(R.string.app_xiaoyazhineng));

        story = new QqMusicStoryFactory().create(this.context);
        this.storiesByPackage.put("com.tencent.qqmusictv", story);
        this.registeredPackages.add("com.tencent.qqmusictv");
        this.appLabels.put("com.tencent.qqmusictv", this.context.getResources().getString(R.string.app_qqmusic));


        // Debug runs also add the listed packages, and registerPackage skips each one that is not
        // installed.
        if (DebugFlags.debug) {
            String[] storiesArray = this.storyPackages.split(",");
            for (int i = 0; i < storiesArray.length; i++) {
                registerPackage(storiesArray[i]);
            }
        }
    }

    private void scheduleRegistration() {
        try {
            // new Handler() binds to the calling thread's Looper, so the first getInstance call
            // must run on a thread that has one. Otherwise the exception is caught and the
            // defaults are never registered.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    StoryController.registerDefaultsAsync(StoryController.this);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList getRegisteredPackages() {
        // In installed-only mode a filtered copy is returned; otherwise callers get the live
        // registration list.
        boolean isAudioSrcApp = SystemHelper.showInstalledAppOnly(this.context);
        if (!isAudioSrcApp)
            return registeredPackages;

        ArrayList list = new ArrayList();
        for (int i = 0; i < registeredPackages.size(); i++) {
            String pkg = (String) registeredPackages.get(i);

            boolean installed = BaseUtils.checkPackageInstalled(this.context, pkg);
            if (!installed)
                continue;
            list.add(pkg);
        }
        return list;
    }

    public HashMap getAppLabels() {
        return appLabels;
    }

    @Override
    public boolean checkCategory(String pkg) {
        // Exact, case-sensitive match against the registered packages. Empty input returns false.
        if (!TextUtils.isEmpty(pkg) && registeredPackages != null) {
            try {
                for (int i = 0; i < registeredPackages.size(); i++) {
                    String name = (String) registeredPackages.get(i);
                    if (!TextUtils.isEmpty(name) &&
                            name.equals(pkg)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean registerPackage(String packageName) {
        boolean result = true;

        MyLog.d(logTag, "register new story:" + packageName);
        // Returns false for an empty name or an uninstalled package. It returns true for a package
        // already registered, which is left unchanged.
        if (TextUtils.isEmpty(packageName)) {
            result = false;
        } else {
            boolean installed = BaseUtils.checkPackageInstalled(this.context, packageName);
            if (installed) {
                String label = "";
                boolean packageExistInList = false;
                for (int i = 0; i < this.registeredPackages.size(); i++) {
                    if (((String) this.registeredPackages.get(i)).equals(packageName)) {
                        packageExistInList = true;
                        MyLog.d(logTag, "this package has been registered, " + packageName);
                        break;
                    }
                }

                if (!packageExistInList) {
                    label = BaseUtils.getApplicationNameByPackageName(this.context, packageName);
                    // Falls back to the package name when no application label is found.
                    if (TextUtils.isEmpty(label))
                        label = packageName;
                    CallbackListener story = new VoiceHandlerFactory().createHandler(this.context);
                    this.storiesByPackage.put(packageName, story);
                    this.registeredPackages.add(packageName);
                    this.appLabels.put(packageName, label);
                    // The new handler receives its package name only after all three collections
                    // hold it.
                    story.onMessage(packageName);
                    MyLog.d(logTag, "register new app, " + packageName + ", " + label);
                }
            } else {
                result = false;
            }
        }

        return result;
    }

    public boolean handleVoiceQuery(String packageName, String query) {
        MyLog.d(logTag, "searchByRawName:" + query);
        // activeStory is replaced on every query, including by null.
        this.activeStory = selectStory(packageName, query);
        if (this.activeStory != null) {
            return this.activeStory.accept(packageName, query);
        }
        // With no handler found the user hears a spoken apology, and the query reports false.
        SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,该设备未添加语音故事功能");
        return false;
    }
}
