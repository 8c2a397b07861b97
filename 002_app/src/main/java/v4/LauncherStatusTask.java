package v4;

import android.app.ActivityManager;
import android.content.Context;
import android.text.format.Formatter;
import android.widget.TextView;

import com.sellator.quavador.R;
import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.launcher.Launcher;
import com.sellator.quavador.log.MyLog;

/**
 * Fills the device status lines of the launcher (version, channel, model, device and user id,
 * address, memory). Posted on every resume; a line whose view is missing is skipped.
 */
public class LauncherStatusTask implements Runnable {
    private final String TAG = "LauncherStatusTask";
    private Context context;
    private Launcher launcher;

    public LauncherStatusTask(Context context, Launcher launcher) {
        this.context = context;
        this.launcher = launcher;
    }

    @Override
    public void run() {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            setText(R.id.text_version, versionName);
        } catch (Exception e) {
            MyLog.e(TAG, "version: " + e);
        }
        setText(R.id.text_channel, BaseUtils.getChannelID(context));
        setText(R.id.text_model, BaseUtils.getDeviceModel());
        setText(R.id.text_deviceId, BaseUtils.getDeviceID(context));
        setText(R.id.text_userId, CustomerController.getInstance(context).getCustomerId());
        setText(R.id.text_ip, BaseUtils.getLocal_IPV4_Address());
        setText(R.id.text_mac, BaseUtils.getMac());
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        setText(R.id.text_ram, Formatter.formatFileSize(context, memoryInfo.totalMem));
    }

    private void setText(int id, String text) {
        try {
            TextView view = (TextView) launcher.findViewById(id);
            if (view != null) {
                view.setText(text);
            }
        } catch (Exception e) {
            MyLog.e(TAG, "status: " + e);
        }
    }
}
