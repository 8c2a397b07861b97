/*
 * Periodic reporter meant to be run repeatedly. Each run advances a step count by 5 and posts
 * device status through the shared DeviceStatusClient whenever enough steps have passed, with the
 * gap between posts growing up to AppConfig.MAX_ONLINE_TIME.
 */
package app.status;

import android.content.Context;

import app.device.AppConfig;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

public class DeviceStatusTask implements Runnable {

    /**
     * Static, so the overlap check in run covers every instance of this task.
     */
    private static boolean running;
    private Context context;
    private int counter, elapsed;
    private DeviceStatusClient client;

    public DeviceStatusTask(Context context) {
        this.context = context;
        this.counter = 0;
        this.elapsed = 0;
    }

    public synchronized void reportStatus() {
        client = DeviceStatusClient.getInstance(context);
        try {
            if (!BaseUtils.isScreenOn(context) || !BaseUtils.isNetworkAvailable(context)) {
                elapsed = AppConfig.MAX_ONLINE_TIME;
                return;
            }

            // Trace: counter 0 posts at once, leaving counter 5 and elapsed 5. The next run posts
            // (5>=5), leaving counter 10 and elapsed 5. The next run skips, and the one after
            // posts with 10. Screen off or no network sets elapsed to the maximum, so the first
            // run after both return posts immediately.
            if (elapsed >= counter) {
                elapsed = 0;
                if(client == null) client = DeviceStatusClient.getInstance(context);
                if (client != null) client.postDeviceStatus(counter);

                counter += 5;
                if (counter > AppConfig.MAX_ONLINE_TIME) {
                    counter = AppConfig.MAX_ONLINE_TIME;
                }
            }

            elapsed += 5;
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
        reportStatus();
        running = false;
    }
}
