/*
 * A periodic job that keeps the device's activation current. On each run with a network up, it
 * counts ticks. When the count reaches the current interval, it contacts the activation service
 * unless the preferences file already records success, then asks AuthorizeController to refresh
 * its status. The interval grows by 5 after every check, up to AppConfig.AUTHORIZE_MAX_INTERVAL,
 * and resetInterval makes the next networked run check at once.
 */
package app.authorize;

import android.content.Context;
import android.text.TextUtils;

import com.sellator.quavador.authorize.AuthorizeController;
import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.SharedPrefsCtl;

import app.device.AppConfig;
import app.device.AppException;

public class AuthorizeUpdateTask implements Runnable {
    private static final String TAG = "AuthorizeUpdateTask";
    private Context context = null;
    private String customerId = "";
    private AuthorizeRequest checker = null;
    private static boolean running = false;
    private int interval=0;
    private int elapsed=0;

    public AuthorizeUpdateTask(Context ctx) {
        context = ctx;
        // Both start at zero, so the first run with a network available checks immediately.
        interval = elapsed = 0;
    }

    private synchronized void checkAuthorize() {
        try {
            if(!BaseUtils.isNetworkAvailable(context)) {
                return;
            }

            // elapsed counts networked runs since the last check. For example, after a check that
            // raises interval to 5, elapsed is 1, and the fifth following networked run (elapsed
            // 5) checks again. Offline runs return before elapsed++, so they are not counted.
            if(elapsed >= interval) {
                elapsed = 0;
                if(!isAuthorized()) {
                    authorizeOnline();
                }
                // Blocks the calling thread for 5 seconds before refreshing the status, whether or
                // not an online attempt was made.
                Thread.sleep(5000);
                AuthorizeController.getInstance(context).updateAuthorizeStatus();

                // adjust interval
                interval += 5;
                if(interval > AppConfig.AUTHORIZE_MAX_INTERVAL) {
                    interval = AppConfig.AUTHORIZE_MAX_INTERVAL;
                }
            }
            elapsed++;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the flag that saveAuthorizeInfo writes through AuthorizeInfo, using the same file and
     * key. It is false when nothing has been saved.
     */
    private boolean isAuthorized() {
        boolean result = false;
        SharedPrefsCtl sp = new SharedPrefsCtl(AuthorizeInfo.getSharedPrefsFileName());
        result = sp.load(context, "authorizeResult", false);
        if(result) {
            MyLog.d(TAG, "authorize success");
        }
        return result;
    }

    /**
     * Records a successful activation with the customer id (or the channel id if that is empty),
     * the device identity and the current time. netIp, restrict and prompt keep AuthorizeInfo's
     * defaults of "", false and false.
     */
    private void saveAuthorizeInfo() {
        AuthorizeInfo info = new AuthorizeInfo();
        customerId = CustomerController.getInstance(context).getCustomerId();
        if(TextUtils.isEmpty(customerId)) {
            customerId = BaseUtils.getChannelID(context);
        }

        info.setAuthorizeResult(true);
        info.setAuthorizeType("PS0008");
        info.setDeviceID(CustomerController.getInstance(context).getSoftUUID());
        info.setDeviceModel(BaseUtils.getDeviceModel());
        info.setUserID(customerId);
        info.setActivateDate(BaseUtils.getSystemTime());
        info.setMac(BaseUtils.getMac());
        try {
            info.saveAuthorizeInfo(context);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * A SUCCESS or ALREADY_ACTIVATED reply stores the record and marks AuthorizeController
     * authorized. Any reply clears the network-error flag. An AppException (timeout or unknown
     * host) sets that flag and leaves the authorize result untouched.
     */
    private void authorizeOnline() {
        checker = new AuthorizeRequest(context);
        try {
            int res = checker.sendAuthorizeRequest();
            if(res == AuthorizeRequest.RESULT_SUCCESS
                    || res == AuthorizeRequest.RESULT_ALREADY_ACTIVATED) {
                saveAuthorizeInfo();
                AuthorizeController.getInstance(context).setAuthorizeResult(true);
                MyLog.d(TAG, "authorize success, " + res);
            } else {
                AuthorizeController.getInstance(context).setAuthorizeResult(false);
                MyLog.d(TAG, "authorize failed");
            }
            AuthorizeController.getInstance(context).setNetError(false);
        } catch(final AppException e) {
            e.printStackTrace();
            AuthorizeController.getInstance(context).setNetError(true);
        }
    }

    public void resetInterval() {
        interval = 0;
        // With interval at 0 and elapsed at the maximum, the next networked run checks immediately
        // and the back-off starts again from 5.
        elapsed = AppConfig.AUTHORIZE_MAX_INTERVAL;
    }

    @Override
    public void run() {
        // running is static, so while any instance is checking, a run of another instance also
        // returns here.
        if(running) {
            MyLog.d(TAG, "The last task is not finished yet. Just return.");
            return;
        }
        running = true;
        checkAuthorize();
        running = false;
    }
}
