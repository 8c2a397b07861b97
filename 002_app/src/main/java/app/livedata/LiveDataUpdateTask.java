package app.livedata;

import android.content.Context;

import com.sellator.quavador.analyze.live.LiveDexController;
import com.sellator.quavador.analyze.live.utils.LiveConfigureController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

import app.device.AppConfig;

public class LiveDataUpdateTask implements Runnable {
    private Context context;

    private int counter;
    private int threshold;

    private static boolean taskRunning = false;

    public LiveDataUpdateTask(Context context) {
        this.context = context;
        // Starting the counter at the threshold means the first call with the screen on and the
        // network up checks for an update immediately.
        this.threshold = this.counter = AppConfig.updateCheckInterval;

    }

    public synchronized void updateLiveData() {
        try {
            if (!BaseUtils.isScreenOn(this.context) || !BaseUtils.isNetworkAvailable(this.context)) {
                // Resetting to the full interval means the first call after the screen or network
                // comes back checks immediately.
                this.counter = AppConfig.updateCheckInterval;
                return;
            }
            if (this.counter >= this.threshold) {
                this.counter = 0;
                if (LiveConfigureController.getInstance(this.context).updateConfigure()) {

                    // Pauses one second between download and load while still holding this
                    // instance's lock.
                    Thread.sleep(1000);
                    LiveConfigureController.getInstance(this.context).loadLocalLiveDataInfos();
                    LiveDexController.getInstance(this.context).registerGeneralLiveApps();
                    LiveDexController.getInstance(this.context).updateAllLiveData();
                }
            }
            // Each call advances the counter by 5 until the threshold is reached
            this.counter += 5;
        } catch (Exception e) {e.printStackTrace();}
    }

    @Override
    public void run() {
        if (taskRunning == true) {
            MyLog.d("LiveDataUpdateTask", "The last task is not finished yet. Just return.");
            return;
        }

        taskRunning = true;

        this.updateLiveData();

        taskRunning = false;
    }
}
