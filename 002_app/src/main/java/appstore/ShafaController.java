package appstore;

import android.content.Context;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

/**
 * The Shafa app store (com.shafa.market): a spoken app request opens the store, where the user picks the app.
 */
public class ShafaController {
    private String tag = "ShafaController";
    private Context context;
    private static ShafaController instance;

    private ShafaController(Context context) {
        this.context = context;
    }

    public static ShafaController getInstance(Context context) {
        if (instance == null) {
            instance = new ShafaController(context);
        }
        return instance;
    }

    public boolean isAppStoreInstalled() {
        return BaseUtils.checkPackageInstalled(context, "com.shafa.market");
    }

    public boolean searchApp(String text) {
        MyLog.d(tag, "search:" + text);
        return BaseUtils.openAppPure(context, "com.shafa.market", null);
    }
}
