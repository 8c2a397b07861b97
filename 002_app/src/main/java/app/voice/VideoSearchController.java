/*
 * Routes a voice search to one of two registered handlers, keyed by package name, and remembers
 * the handler last chosen. Registration is posted to the main thread from the constructor, so
 * until it runs the handler map is empty and every search returns false. A search takes its
 * handler from the given package, from a package forced by certain keywords, or from the first
 * installed package in registration order, and then calls that handler's handle method.
 */
package app.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sellator.quavador.analyze.psvideo.PSVideoBase;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoSearchController extends PSVideoBase {
    private static String TAG = "PSVideoController";
    private Context context;
    /**
     * Maps package name to handler; filled only by registerHandlers.
     */
    private HashMap handlers;
    /**
     * Package names in registration order, which is the order findInstalledPackage tries them.
     */
    private ArrayList handlerPackages;
    private SearchHandler currentHandler;

    private static VideoSearchController instance;

    /**
     * Returns the first listed package that is installed, or null when the list is empty or none
     * of its packages is installed.
     */
    private String findInstalledPackage() {
        String packageName = null;
        if (handlerPackages != null && !handlerPackages.isEmpty()) {
            for (int i = 0; i < handlerPackages.size(); i++) {
                String packageNameTmp = (String) handlerPackages.get(i);
                if (BaseUtils.checkPackageInstalled(context, packageNameTmp)) {
                    packageName = packageNameTmp;
                    break;
                }

            }

            MyLog.d(TAG, "got installed:" + packageName);
            return packageName;
        }
        return packageName;
    }

    /**
     * Later calls ignore their context and return the first instance, which holds the first
     * context given.
     */
    public static VideoSearchController getInstance(Context context) {
        if (instance == null) {
            instance = new VideoSearchController(context);
        }
        return instance;
    }

    private SearchHandler findHandler(String packageName, String itemName) {
        // Text mentioning 学习源 or 老年大学 overrides the given package with the first registered one.
        if (!TextUtils.isEmpty(itemName) && (itemName.contains("学习源") || itemName.contains("老年大学"))) {
            packageName = "com.sellator.uvideo";
        }
        SearchHandler handler = null;
        try {
            if (!TextUtils.isEmpty(packageName)) {
                handler = (SearchHandler)handlers.get(packageName);
            }
        } catch (Exception ex) {
            handler  = null;
        }
        if(handler != null) {
            return handler;
        }

        // With no text and no handler found for the package, the search ends here with null.
        if (TextUtils.isEmpty(itemName)) {
            return null;
        }

        if (TextUtils.isEmpty(packageName)) {
            packageName = findInstalledPackage();
        }

        // A given package that is not registered misses again here and yields null.
        try {
            if (!TextUtils.isEmpty(packageName)) {
                handler = (SearchHandler)handlers.get(packageName);
            }
        } catch (Exception e) {
        }

        return handler;
    }

    private VideoSearchController(Context context) {
        this.context = context;
        handlers = new HashMap();
        handlerPackages = new ArrayList();
        scheduleRegistration();
    }

    private void scheduleRegistration() {
        try {
            // Registration is posted to the main Looper, so any calling thread works.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    runRegistration(VideoSearchController.this);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void runRegistration(VideoSearchController controller) {
        controller.registerHandlers();
    }
    private void registerHandlers() {
        VoiceServiceSearchHandlerFactory voiceServiceFactory = new VoiceServiceSearchHandlerFactory();
        SearchHandler handler = voiceServiceFactory.createHandler(context);
        handlers.put("com.sellator.uvideo", handler);
        handlerPackages.add("com.sellator.uvideo");

        TvAppSearchHandlerFactory tvAppFactory = new TvAppSearchHandlerFactory();
        handler = tvAppFactory.createHandler(context);
        handlers.put("com.rajarcen.tvapp", handler);
        handlerPackages.add("com.rajarcen.tvapp");
    }

    @Override
    public boolean checkCategory(String category) {
        if (!TextUtils.isEmpty(category) && handlerPackages != null) {
            try {
                for (int i = 0; i < handlerPackages.size(); i++) {
                    String packageName = (String) handlerPackages.get(i);
                    // Matches only when the category string equals a registered package name
                    // exactly.
                    if (!TextUtils.isEmpty(packageName) && packageName.equals(category)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    public boolean searchByRawName(String packageName, String text) {
        boolean res = false;
        MyLog.d(TAG, "searchByRawName:" + text);
        SearchHandler handler = findHandler(packageName, text);
        // Stored even when null, so a failed lookup clears the previous handler.
        currentHandler = handler;
        if (handler != null) {
            // The original package name is passed on, not the one findHandler may have
            // substituted.
            res = handler.handle(packageName, text);
        }

        return res;
    }
}
