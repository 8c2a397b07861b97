/*
 * Maps an application package to a NavigationProvider and hands recognised speech to it. The
 * constructor only posts registerProviders to the current thread's Looper, so until that message
 * runs the maps are empty and every request takes the no-provider path. executeAsr resolves a
 * provider by direct package match, or else by the first installed package in registration order.
 * It stores that provider as currentProvider for later forwardAsrText calls and otherwise answers
 * with a spoken message or an update install.
 */
package navigation;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.sellator.quavador.authorize.AuthorizeController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;

import app.scene.TopActivityStack;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Navigation routing controller.
 * Dispatches navigation queries to the appropriate provider based on the target package.
 */
public class NavigationController {
    private static String TAG = "AINavigationController";
    private static NavigationController instance = null;
    private Context context;
    /**
     * Package name to provider; filled only by registerProviders.
     */
    private HashMap providersByPackage;
    /**
     * Provider packages in registration order, which findInstalledPackage uses as the fallback
     * priority.
     */
    private ArrayList supportedPackages;
    /**
     * Set by every executeAsr call, to null as well, and read by forwardAsrText.
     */
    private NavigationProvider currentProvider;
    /**
     * Map apps that isSupported accepts even though most have no provider entry.
     */
    private ArrayList mapPackages;

    /**
     * The first provider is always registered first, so it wins the installed-package fallback
     * whenever its app is present. The next two are added only if their apps are installed when
     * this runs. The last is always added.
     */
    private void registerProviders() {
        mapPackages.add("com.autonavi.amapauto");
        mapPackages.add("com.autonavi.minimap");
        mapPackages.add("com.baidu.BaiduMap");
        mapPackages.add("com.tencent.map");
        mapPackages.add("com.google.android.apps.maps");
        NavigationProvider provider = new AiMapProviderFactory().createProvider(this.context);
        this.providersByPackage.put("com.sellator.aimap", provider);
        this.supportedPackages.add("com.sellator.aimap");
        if (BaseUtils.checkPackageInstalled(this.context, "net.imoran.main.launcher")) {
            provider = new MoranProviderFactory().createProvider(this.context);
            this.providersByPackage.put("net.imoran.main.launcher", provider);
            this.supportedPackages.add("net.imoran.main.launcher");
        }
        if (BaseUtils.checkPackageInstalled(this.context, "com.zhilianmao.tvmall")) {
            provider = new TvMallProviderFactory().createProvider(this.context);
            this.providersByPackage.put("com.zhilianmao.tvmall", provider);
            this.supportedPackages.add("com.zhilianmao.tvmall");
        }

        provider = new AmapAutoProviderFactory().createProvider(this.context);
        this.providersByPackage.put("com.autonavi.amapauto", provider);
        this.supportedPackages.add("com.autonavi.amapauto");
    }

    /**
     * Example: packageName is a map package without a provider entry, so the direct lookup gives
     * null. findInstalledPackage then returns the first installed registered package, and that
     * package's provider is used. If no registered package is installed, the result stays null.
     */
    private NavigationProvider resolveProvider(String packageName, String asrText) {
        if (TextUtils.isEmpty(asrText)) {
            return null;
        }
        NavigationProvider provider;
        try {
            if (!TextUtils.isEmpty(packageName)) {
                provider = (NavigationProvider) this.providersByPackage.get(packageName);
            } else {
                provider = null;
            }
        } catch (Exception e) {
            provider = null;
        }

        if (provider != null) {
            return provider;
        }
        if (TextUtils.isEmpty(asrText)) {
            return null;
        }
        // Fall back to the first registered provider whose app is installed
        String installedPackage = this.findInstalledPackage();
        NavigationProvider fallback = null;
        try {
            fallback = !TextUtils.isEmpty(installedPackage)
                    ? (NavigationProvider) this.providersByPackage.get(installedPackage)
                    : provider;
        } catch (Exception e) {
        }
        return fallback;
    }

    /**
     * The posted Runnable runs after the constructor returns. On a thread without a Looper, new
     * Handler() throws; that exception is caught and the maps stay empty.
     */
    private void scheduleInit() {
        try {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    NavigationController.initDeferred(NavigationController.this);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private NavigationController(Context context) {
        this.context = context;
        this.providersByPackage = new HashMap();
        this.supportedPackages = new ArrayList();
        this.mapPackages = new ArrayList();
        this.scheduleInit();
    }

    /**
     * Returns the first supported package that BaseUtils reports as installed, or null when none
     * is or the list is empty.
     */
    private String findInstalledPackage() {
        String installed = null;
        if (this.supportedPackages != null && !this.supportedPackages.isEmpty()) {
            for (int i = 0; i < this.supportedPackages.size(); ++i) {
                String packageName = (String) this.supportedPackages.get(i);
                if (BaseUtils.checkPackageInstalled(this.context, packageName)) {
                    installed = packageName;
                    break;
                }
            }

            MyLog.d(TAG, "got installed:" + installed);
            return installed;
        }
        return installed;
    }

    /**
     * Only the context from the first call is kept for the instance's lifetime.
     */
    public static NavigationController getInstance(Context context) {
        if (instance == null) {
            instance = new NavigationController(context);
        }

        return instance;
    }

    public boolean executeAsr(String packageName, String asrText) {
        MyLog.d(TAG, "executeRawAsr:" + asrText);
        NavigationProvider provider = this.resolveProvider(packageName, asrText);
        this.currentProvider = provider;
        if (provider != null) {
            try {
                // For providers that ask, the app is opened first and this thread sleeps 1000 ms
                // before the text is handed over; MoranNavigationProvider returns false and skips
                // this.
                if (provider.shouldPauseRecorder()) {
                    this.currentProvider.openMoranApp();
                    Thread.sleep(1000L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return this.currentProvider.handleAsr(packageName, asrText);
        } else if (TextUtils.isEmpty(asrText)) {
            return false;
        } else if (!AuthorizeController.getInstance(this.context).checkFeatures(33554432L)) {
            SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,该设备未添加语音导航功能");
            return true;
        } else {
            String updateUrl = "http://ad.data.vendor.example/apks/preinstall/aimap/update.xml";
            if (!TextUtils.isEmpty(updateUrl)) {
                SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉，该设备未添加语音导航功能！");
                SpeechUtils.startAppInstallByUrl(this.context, updateUrl);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Does nothing when the last executeAsr found no provider; always returns true.
     */
    public boolean forwardAsrText(String text) {
        NavigationProvider provider = this.currentProvider;
        if (provider != null) {
            provider.onAsrText(text);
        }

        return true;
    }

    /**
     * Looks for exact matches in supportedPackages, then in mapPackages; an exception there is
     * logged and the check goes on. One further package counts only while the valid top activity
     * contains one of two listed class names.
     */
    public boolean isSupported(Context context, String packageName) {
        if (!TextUtils.isEmpty(packageName) && this.supportedPackages != null) {
            try {
                for (int i = 0; i < this.supportedPackages.size(); i++) {
                    String supported = (String) this.supportedPackages.get(i);
                    if (!TextUtils.isEmpty(supported) && supported.equals(packageName)) {
                        return true;
                    }
                }
                for (int i = 0; i < this.mapPackages.size(); i++) {
                    String mapPackage = (String) this.mapPackages.get(i);
                    if (!TextUtils.isEmpty(mapPackage) && mapPackage.equals(packageName)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (packageName.equals("com.shijiebox.tv")) {
                String topActivity = TopActivityStack.getInstance().getValidTop(context);
                if (!TextUtils.isEmpty(topActivity)
                        && (topActivity.contains("com.shijiebox.tv.ui.andr.installActive.GoodsListActivity")
                        || topActivity.contains("com.shijiebox.tv.ui.andr.widgets.CustomLoading"))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Static entry point called by the Runnable that scheduleInit posts.
     */
    static void initDeferred(NavigationController controller) {
        controller.registerProviders();
    }
}
