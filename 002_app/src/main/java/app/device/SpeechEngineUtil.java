/*
 * Reads the "speechEngine" preference, default 1, and turns a stored 0 into 1.
 */
package app.device;

import android.content.Context;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.superuser.SettingInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;

public abstract class SpeechEngineUtil {
    public static int getSpeechEngine(Context context) {
        // The channel ID returned here is discarded.
        BaseUtils.getChannelID(context);
        SharedPrefsCtl spCtlSpeechEngine = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName());
        int speechEngine = spCtlSpeechEngine.load(context, "speechEngine", 1);
        if(speechEngine == 0) {
            speechEngine = 1;
        }
        return speechEngine;
    }
}
