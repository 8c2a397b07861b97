/*
 * Posts device status on a growing interval. Each run adds 5 to a tick counter, and when the
 * counter reaches the current level the task posts that level, resets the counter and raises the
 * level by 5, up to AppConfig.MAX_ONLINE_TIME. A static flag makes run return early while an
 * earlier run is still active.
 */
package device.status;

import android.content.Context;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

import app.device.AppConfig;

public class StatusPostTask implements Runnable {
    private static boolean running = false;
    private Context context;
    private StatusReporter reporter;
    private int reportLevel;
    private int tickCounter;

    public StatusPostTask(Context context) {
        this.context = context;
        this.reportLevel = 0;
        this.tickCounter = 0;
    }

    public synchronized void postStatus() {
        this.reporter = StatusReporter.getInstance(this.context);
        try {
            if (!BaseUtils.isScreenOn(this.context) || !BaseUtils.isNetworkAvailable(this.context)) {
                // The level never exceeds this maximum, so the first tick after the screen and
                // network return reports at once.
                this.tickCounter = AppConfig.MAX_ONLINE_TIME;
            } else if (this.tickCounter >= this.reportLevel) {
                // Trace from level 0: report 0, counter 5, level 5; report 5, counter 5, level 10;
                // counter 10; report 10.
                this.tickCounter = 0;
                if (this.reporter == null) {
                    this.reporter = StatusReporter.getInstance(this.context);
                }
                if (this.reporter != null) {
                    this.reporter.postDeviceStatus(this.reportLevel);
                }
                // Each report raises the level by 5, up to the maximum
                this.reportLevel = 5 + this.reportLevel;
                if (this.reportLevel > AppConfig.MAX_ONLINE_TIME) {
                    this.reportLevel = AppConfig.MAX_ONLINE_TIME;
                }
                this.tickCounter += 5;
            } else {
                this.tickCounter += 5;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        if (running) {
            MyLog.d("ServicePostTask", "The last task is not finished yet. Just return.");
            return;
        }
        running = true;
        postStatus();
        running = false;
    }
}
