package appstore;

import android.content.Context;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

/**
 * The Xiajie app store (com.xiajie.appstore): a spoken app request opens the store, where the user picks the app.
 */
public class XiajieController {
    private String tag = "XiajieController";
    private Context context;
    private static XiajieController instance;

    private XiajieController(Context context) {
        this.context = context;
    }

    public static XiajieController getInstance(Context context) {
        if (instance == null) {
            instance = new XiajieController(context);
        }
        return instance;
    }

    public boolean isAppStoreInstalled() {
        return BaseUtils.checkPackageInstalled(context, "com.xiajie.appstore");
    }

    public boolean searchApp(String text) {
        MyLog.d(tag, "search:" + text);
        return BaseUtils.openAppPure(context, "com.xiajie.appstore", null);
    }
}
