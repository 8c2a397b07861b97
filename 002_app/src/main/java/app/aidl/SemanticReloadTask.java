/*
 * Reloads the semantic package on whichever thread runs this task. A static flag shared by all
 * instances makes a run return immediately while an earlier run has not yet finished.
 */
package app.aidl;

import android.content.Context;

import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;

public class SemanticReloadTask implements Runnable {
    private static boolean running = false;
    private Context context = null;
    public SemanticReloadTask(Context context) {
        this.context = context;
    }
    @Override
    public void run() {
        if (running) {
            MyLog.d("SemanticReloadTask", "The last task is not finished yet. Just return.");
            return;
        }
        running = true;
        SpeechUtils.initSemanticPackage(context, false);
        running = false;
    }
}
