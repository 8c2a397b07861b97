package device;

import android.content.Context;

import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

/**
 * The device's channel and customer ids, initialised again by BootReceiver when this package is
 * replaced (on KitKat only). A null id is read from the device: the channel from the manifest,
 * the customer from CustomerController.
 */
public class DeviceInfo {
    private static String channelId;
    private static String customerId;

    public static synchronized void init(Context context, String channel, String customer) {
        channelId = channel != null ? channel : BaseUtils.getChannelID(context);
        customerId = customer != null ? customer : CustomerController.getInstance(context).getCustomerId();
        MyLog.d("DeviceInfo", "channel:" + channelId + ", customer:" + customerId);
    }
}
