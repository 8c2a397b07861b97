/*
 * Lazily created singleton that opens one fixed package through BaseUtils.openAppPure and reports
 * whether it is installed; openApp only logs its cmd argument.
 */
package app.voice;

import android.content.Context;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

public class PdlController {
    private String tag = "PdlController";
    private Context context;
    private static PdlController instance;

    private PdlController(Context context) {
        this.context = context;
    }

    /**
     * Later calls ignore their context and return the first instance.
     */
    public static PdlController getInstance(Context context) {
        if (instance == null) {
            instance = new PdlController(context);
        }

        return instance;
    }

    public boolean openApp(String cmd) {
        MyLog.d(tag, "execute:" + cmd);
        return BaseUtils.openAppPure(context, "com.jishishichang.cc", null);
    }

    public boolean isAppInstalled() {
        return BaseUtils.checkPackageInstalled(context, "com.jishishichang.cc");
    }
}
