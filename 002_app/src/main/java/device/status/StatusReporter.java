/*
 * Sends a SOAP device status message to a fixed web service through a lazily created singleton.
 * The singleton captures customer, device and MAC identifiers once in init. postDeviceStatus
 * normalizes the level it is given, stores it as the online time and calls buildRequest.
 * buildRequest nests a head, holding a transaction id and sync time, and a body holding
 * identifiers, network, version and storage fields. The call uses a 30-second timeout, and its
 * outcome is not returned.
 */
package device.status;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

import app.device.AppConfig;
import app.device.SystemHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class StatusReporter {
    private static StatusReporter instance = null;
    private String userId = "000001";
    private String deviceId;
    private String ethMac;
    private String wlanMac;
    private String onlineTime;
    private static String netIp = "";
    private static String extraInfo = "";
    private static String LOG_TAG = "PostStatusWebServiceClient";
    private final String SERVICE_URL = "http://adv.vendor.example/services/DetectDeviceStatusWebService";
    private final String NAMESPACE = "http://www.vendor.example/";
    private final String METHOD_NAME = "detectDeviceStatusRequest";
    private final int maxOnlineLevel = AppConfig.MAX_ONLINE_TIME;
    private Context context;

    private StatusReporter(Context context) {
        this.context = context;
        init();
    }

    private String getSoftUuid() {
        return CustomerController.getInstance(this.context).getSoftUUID();
    }

    /**
     * The first caller's context is kept for the instance's lifetime; later calls return the same
     * instance whatever context they pass.
     */
    public static StatusReporter getInstance(Context context) {
        if (instance == null) {
            instance = new StatusReporter(context);
        }
        return instance;
    }

    private String getSyncTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * Software UUID followed by a 14-digit local timestamp, so two calls within the same second
     * produce the same id.
     */
    private String getTransactionId() {
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        return getSoftUuid() + timestamp;
    }

    /**
     * userId falls back to the channel ID when the customer ID is empty. The wireless MAC is
     * upper-cased, while the wired one is kept as read.
     */
    private void init() {
        this.userId = CustomerController.getInstance(this.context).getCustomerId();
        if (TextUtils.isEmpty(this.userId)) {
            this.userId = BaseUtils.getChannelID(this.context);
        }
        this.onlineTime = "";
        this.deviceId = getSoftUuid();
        this.ethMac = SystemHelper.readEth0Mac();
        this.wlanMac = BaseUtils.getMac();
        if (!TextUtils.isEmpty(this.wlanMac)) {
            this.wlanMac = this.wlanMac.toUpperCase();
        }
        MyLog.d("QuavaDor", "got eth0: " + this.ethMac + "; wlan0: " + this.wlanMac);
    }

    public void postDeviceStatus(int actionId) {
        MyLog.d(LOG_TAG, "PostDeviceStatusMessage:" + actionId);
        // Levels up to 1 depend on the uptime, higher ones are capped
        if (actionId <= 1) {
            // Levels 0 and 1 become 1 within the first 180 seconds since boot and 2 after that.
            // For example, a first report at level 0 with 300 s uptime is sent as 2.
            actionId = SystemClock.uptimeMillis() / 1000 < 180 ? 1 : 2;
        } else if (actionId > AppConfig.MAX_ONLINE_TIME) {
            actionId = AppConfig.MAX_ONLINE_TIME;
        }
        this.onlineTime = String.valueOf(actionId);
        HttpTransportSE ht = new HttpTransportSE("http://adv.vendor.example/services/DetectDeviceStatusWebService", 30000);
        SoapObject soapObject = buildRequest();
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
        envelope.dotNet = true;
        envelope.bodyOut = soapObject;
        envelope.setOutputSoapObject(soapObject);
        try {
            ht.call(null, envelope);
        } catch (Exception e) {
        }
        try {
            SoapObject result = (SoapObject) envelope.bodyIn;
        } catch (Exception e2) {
        }
    }

    public SoapObject buildRequest() {
        SoapObject request = new SoapObject("http://www.vendor.example/", "detectDeviceStatusRequest");
        SoapObject head = new SoapObject("http://www.vendor.example/", "detectDeviceStatusRequest");
        head.addProperty("transactionId", getTransactionId());
        head.addProperty("synTime", getSyncTime());
        request.addProperty("head", head);
        String version = null;
        SoapObject body = new SoapObject("http://www.vendor.example/", "detectDeviceStatusRequest");
        body.addProperty("deviceId", this.deviceId);
        body.addProperty("userId", this.userId);
        // Joins both addresses as eth|wlan when both exist, uses whichever single one exists
        // otherwise, and is null when neither does.
        String macId = TextUtils.isEmpty(this.ethMac) ? null : this.ethMac;
        if (!TextUtils.isEmpty(this.wlanMac)) {
            if (TextUtils.isEmpty(macId)) {
                macId = this.wlanMac;
            } else {
                macId = macId + "|" + this.wlanMac;
            }
        }
        body.addProperty("macId", macId);
        // Empty fields get defaults: onlineTime 1, and netIp and info1 "Unknown". The info1
        // default is written back to the static field, but the netIp default is not.
        if (TextUtils.isEmpty(this.onlineTime)) {
            this.onlineTime = "1";
        }
        body.addProperty("onlineTime", this.onlineTime);
        if (TextUtils.isEmpty(netIp)) {
            body.addProperty("netIp", "Unknown");
        } else {
            body.addProperty("netIp", netIp);
        }
        if (TextUtils.isEmpty(extraInfo)) {
            extraInfo = "Unknown";
        }
        body.addProperty("info1", extraInfo);
        try {
            version = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Packs model, OS release, SDK level and app version as model[release]{sdk}<version>. The
        // version part shows null if the package lookup failed.
        body.addProperty("info2", BaseUtils.getDeviceModel() + "[" + BaseUtils.getOSVersionRelease() + "]{" + Build.VERSION.SDK_INT + "}<" + version + ">");
        body.addProperty("ram", SystemHelper.getTotalMemory());
        body.addProperty("disk", BaseUtils.getAvailableInternalMemorySize(this.context));
        request.addProperty("body", body);
        return request;
    }
}
