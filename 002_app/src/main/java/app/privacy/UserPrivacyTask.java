package app.privacy;

import android.app.Activity;
import android.content.Context;

import com.sellator.quavador.log.MyLog;

import app.common.PermissionHelper;

/**
 * Runs until the privacy terms are agreed. The static flag is shared by all instances, so a run
 * that starts while another is marked running returns at once.
 */
public class UserPrivacyTask implements Runnable {
    private Context context;
    private Activity activity;

    private static boolean taskRunning = false;
    private static PrivacyDialog currentTask = null;

    public UserPrivacyTask(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    /**
     * Package-level static accessors let PrivacyDismissListener reach the activity, the dialog and
     * the flag.
     */
    static Activity getActivity(UserPrivacyTask userPrivacyTask) {
        return userPrivacyTask.activity;
    }

    static PrivacyDialog getCurrentTask() {
        return currentTask;
    }

    static void setTaskRunning(boolean taskRunning) {
        UserPrivacyTask.taskRunning = taskRunning;
    }

    @Override
    public void run() {

        if (PermissionHelper.isPrivacyAgreed(context)) {
            return;
        }

        if (taskRunning == true) {
            MyLog.d("UserPrivacyTask", "The last task is not finished yet. Just return.");
            return;
        }

        taskRunning = true;

        taskRunning = false;
    }
}
