/*
 * Singleton that routes story and music voice queries to per-package StoryHandler instances. The
 * constructor only posts registration to the creating thread's Handler, so handlersByPackage,
 * packageList and labelsByPackage stay empty until that message runs, and an earlier searchStory
 * call finds no handler. searchStory picks a handler from the semantic text, the requested
 * package, the saved default or the first installed registered package, then hands the text to it.
 * With no handler it answers by speech and may start an install. registerPackage adds installed
 * apps behind a GenericAppHandler and keeps the three collections in step.
 */
package app.story.providers;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.sellator.quavador.analyze.story.AIStoryBase;
import com.sellator.quavador.authorize.AuthorizeController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.AppTypeInfo;
import com.sellator.quavador.superuser.SettingInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.SpeechUtils;

import app.device.StateFlags;
import common.FileWriterUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class StoryController extends AIStoryBase {
    private static StoryController instance;
    private Context context;
    private HashMap<String, StoryHandler> handlersByPackage;
    /**
     * Registration order; findInstalledPackage returns the first installed entry, so earlier
     * registrations win. All three collections are keyed by the same package names.
     */
    private ArrayList<String> packageList;
    private HashMap<String, String> labelsByPackage;
    private StoryHandler currentHandler;
    private static String LOG_TAG = "StoryController";
    /**
     * Public static switch; while true, loadDefaultPackage returns the saved default without
     * checking that it is installed.
     */
    public static boolean ignoreInstallCheck = true;
    /**
     * Comma-separated list registered only when StateFlags.enabled, and each entry only if it is
     * installed.
     */
    private String defaultStoryPackages = "com.ximalaya.ting.himalaya,com.xinyue.academy";

    private StoryController(Context context) {
        this.context = context;
        this.handlersByPackage = new HashMap();
        this.packageList = new ArrayList();
        this.labelsByPackage = new HashMap();

        postRegistration();
    }

    /**
     * Reads the saved default story package, defaulting to AppTypeInfo.DEFAULT_PACKAGE_STORY.
     * Returns null for an empty value, or for an uninstalled package when the install check is on.
     */
    private String loadDefaultPackage() {
        String pkg = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName())
               .load(this.context, 
                   "defaultPackageStory", AppTypeInfo.DEFAULT_PACKAGE_STORY);
        if (TextUtils.isEmpty(pkg)) {
            return null;
        }
        if (ignoreInstallCheck) {
            return pkg;
        }
        if (BaseUtils.checkPackageInstalled(this.context, pkg)) {
            return pkg;
        }
        return null;
    }

    /**
     * Returns the first installed package in registration order, or null when the list is empty or
     * none is installed.
     */
    private String findInstalledPackage() {
        String pkg = null;
        if(this.packageList != null && !this.packageList.isEmpty()) {
            for(int i = 0; i < this.packageList.size(); ++i) {
                String name = this.packageList.get(i);
                if(BaseUtils.checkPackageInstalled(this.context, name)) {
                    pkg = name;
                    break;
                }
            }
            MyLog.d(LOG_TAG, "got installed:" + pkg);
        }
        return pkg;
    }

    /**
     * Keeps the context from the first call; the argument of later calls is not used.
     */
    public static StoryController getInstance(Context context) {
        if(instance == null) {
            instance = new StoryController(context);
        }
        return instance;
    }

    /**
     * Semantic keywords override the requested package: either of two story-platform names selects
     * the fmxos package, otherwise the music app's name selects the music package. For example, a
     * semantic naming the music app with a null packageName resolves to the music handler. Only
     * when nothing matches and the semantic is non-empty does it try the default, then the first
     * installed package; an empty semantic with no match returns null.
     */
    private StoryHandler resolveHandler(String packageName, String semantic) {
        String requested = packageName;
        if(!TextUtils.isEmpty(semantic)) {
            if((!semantic.contains("喜马拉雅")) && (!semantic.contains("小雅智能"))) {
                if(semantic.contains("QQ音乐")) {
                    requested = "com.tencent.qqmusictv";
                }
            } else {
                requested = "com.fmxos.app.smarttv";
            }
        }

        StoryHandler handler  = null;
        try {
            if(!TextUtils.isEmpty(requested)) {
                handler = this.handlersByPackage.get(requested);
            }
        } catch(Exception e) {
        }
        if(handler != null) {
            return handler;
        }

        if(TextUtils.isEmpty(semantic)) {
            return null;
        }

        String fallback = loadDefaultPackage();
        if(TextUtils.isEmpty(fallback)) {
            fallback = this.findInstalledPackage();
        }
        try {
            if(!TextUtils.isEmpty(fallback)) {
                handler = this.handlersByPackage.get(fallback);
            }
        } catch(Exception e) {
        }
        return handler;
    }

    /**
     * Registers the two built-in handlers with labels from string resources. When
     * StateFlags.enabled it then adds the extra packages through registerPackage, which skips
     * uninstalled ones.
     */
    private void registerBuiltinStories() {
        StoryHandler fmHandler = (new FmStoryHandler()).create(this.context);
        this.handlersByPackage.put("com.fmxos.app.smarttv", fmHandler);
        this.packageList.add("com.fmxos.app.smarttv");
        this.labelsByPackage.put("com.fmxos.app.smarttv",
            this.context.getResources().getString(2131755079));

        StoryHandler qqHandler = (new QqMusicHandler()).create(this.context);
        this.handlersByPackage.put("com.tencent.qqmusictv", qqHandler);
        this.packageList.add("com.tencent.qqmusictv");
        this.labelsByPackage.put("com.tencent.qqmusictv",
            this.context.getResources().getString(2131755070));
        if(StateFlags.enabled) {
            String[] pkgs = this.defaultStoryPackages.split(",");
            for(int i = 0; i < pkgs.length; ++i) {
                this.registerPackage(pkgs[i]);
            }
        }
    }

    /**
     * Static bridge the posted Runnable uses to run registration on the controller.
     */
    static void runRegistration(StoryController controller) {
        controller.registerBuiltinStories();
    }

    /**
     * new Handler() binds to the calling thread's Looper. On a thread without one it throws, the
     * exception is printed and nothing is ever registered.
     */
    private void postRegistration() {
        try {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    runRegistration(StoryController.this);
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns packageList itself unless only installed apps should be shown; in that case it
     * returns a new filtered list in registration order.
     */
    public ArrayList<String> getRegisteredPackages() {
        if(!FileWriterUtil.showInstalledAppOnly(this.context)) {
            return this.packageList;
        }

        ArrayList<String> out = new ArrayList();
        for(int i = 0; i < this.packageList.size(); ++i) {
            String name = this.packageList.get(i);
            if(BaseUtils.checkPackageInstalled(this.context, name)) {
                out.add(name);
            }
        }

        return out;
    }

    /**
     * Returns the map itself, keyed by package name.
     */
    public HashMap<String, String> getLabels() {
        return this.labelsByPackage;
    }

    /**
     * True only for a non-empty category equal to a registered package name; an exception during
     * the scan is printed and yields false.
     */
    @Override
    public boolean checkCategory(String category) {
        if(!TextUtils.isEmpty(category)) {
            if(this.packageList != null) {
                try {
                    for(int i = 0; i < this.packageList.size(); ++i) {
                        String pkg = this.packageList.get(i);
                        if(!TextUtils.isEmpty(pkg) && pkg.equals(category)) {
                            return true;
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Rejects empty or uninstalled names and returns true without changes for a duplicate. The
     * label is the application name, or the package name when that is empty. The package goes into
     * all three collections with a GenericAppHandler bound to it.
     */
    public boolean registerPackage(String packageName) {
        MyLog.d(LOG_TAG, "register new story:" + packageName);
        if(TextUtils.isEmpty(packageName)) {
            return false;
        }

        if(!BaseUtils.checkPackageInstalled(this.context, packageName)) {
            return false;
        }

        for(int i = 0; i < this.packageList.size(); ++i) {
            if(this.packageList.get(i).equals(packageName)) {
                MyLog.d(LOG_TAG,  "this package has been registered, " + packageName);
                return true;
            }
        }

        String label = BaseUtils.getApplicationNameByPackageName(this.context, packageName);
        if(TextUtils.isEmpty(label)) {
            label = packageName;
        }

        StoryHandler handler = (new GenericAppHandler()).create(this.context);
        this.handlersByPackage.put(packageName, handler);
        this.packageList.add(packageName);
        this.labelsByPackage.put(packageName, label);
        handler.setPackageName(packageName);
        MyLog.d(LOG_TAG, "register new app, " + packageName + ", " + label);
        return true;
    }

    /**
     * Stores the resolved handler in currentHandler and returns its answer. With no handler, a
     * device without feature 0x2000000 gets a spoken notice; otherwise a notice is spoken and an
     * install of the story app starts with a keyword. Both paths return true, so the caller treats
     * the query as handled.
     */
    public boolean searchStory(String packageName, String semantic) {
        MyLog.d(LOG_TAG, "searchByRawName:" + semantic);
        this.currentHandler = this.resolveHandler(packageName, semantic);
        if(this.currentHandler != null) {
            return this.currentHandler.processQuery(packageName, semantic);
        }

        if(!AuthorizeController.getInstance(this.context).checkFeatures(0x2000000L)) {
            SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,该设备未添加语音故事功能");
            return true;
        }

        String updateUrl = "http://ad.data.vendor.example/apks/preinstall/com.fmxos.app.smarttv/update.xml";
        if(!TextUtils.isEmpty(updateUrl)) {
            SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉，该设备未添加语音故事功能！");
            SpeechUtils.startAppInstallWithKeyword(this.context, updateUrl, "下载故事软件");
            return true;
        }
        return false;
    }
}
