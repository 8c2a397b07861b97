/*
 * Reports this device's status to a SOAP web service. A single shared instance reads the customer
 * or channel id, software UUID, eth0 MAC and upper-cased wlan MAC once, when it is constructed.
 * Each postDeviceStatus call then normalizes an online level and builds a request from those
 * values. The request has a head (transaction id, sync time) and a body (ids, MACs, level, network
 * info, model/OS/SDK/app version, memory, free disk), and the call sends it synchronously.
 */
package app.status;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import app.device.AppConfig;
import app.device.SystemHelper;
import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class DeviceStatusClient{
    private static String TAG = "PostStatusWebServiceClient";
    private static DeviceStatusClient instance;
    private Context context;
    private String deviceId;
    /**
     * This default is replaced in initStatusFields, which the constructor runs, by the customer id
     * or, when that is empty, the channel id.
     */
    private String userId = "000001"; // 默认ID
    private String ethMac;
    private String wlanMac;

    private final String namespace = "http://www.vendor.example/";
    private final String requestMethod = "detectDeviceStatusRequest";
    private final String endpointUrl = "http://adv.vendor.example/services/DetectDeviceStatusWebService";

    private final int maxOnlineLevel = AppConfig.MAX_ONLINE_TIME;
    /**
     * Online level as text, set by each postDeviceStatus call just before the request is built
     * from it.
     */
    private String onlineTime;
    /**
     * Static and shared by all requests; when empty, buildStatusRequest sends "Unknown" in their
     * place.
     */
    private static String netIp = "", info1 = "";

    private DeviceStatusClient(Context context) {
        this.context = context;
        initStatusFields();
    }

    private String getSoftUuid() {
        return CustomerController.getInstance(this.context).getSoftUUID();
    }

    /**
     * Lazily creates the one shared instance; the Context from the first call is kept and later
     * arguments are ignored.
     */
    public static DeviceStatusClient getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceStatusClient(context);
        }

        return instance;
    }

    private String currentTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(new Date());
    }

    /**
     * Software UUID followed by a 14-digit local timestamp, so two requests made in the same
     * second get the same id.
     */
    private String buildTransactionId() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String timestamp = dateFormat.format(new Date());
        return getSoftUuid() + timestamp;
    }

    /**
     * Runs once, from the constructor, so every value read here stays fixed for the life of the
     * instance and later MAC or customer changes are not picked up.
     */
    private void initStatusFields() {
        this.userId = CustomerController.getInstance(this.context).getCustomerId();
        if (TextUtils.isEmpty(this.userId)) {
            this.userId = BaseUtils.getChannelID(this.context);
        }

        this.onlineTime = "";
        this.deviceId = getSoftUuid();
        this.ethMac = SystemHelper.readEth0Mac();
        this.wlanMac = BaseUtils.getMac();
        // Upper-cased only when present, since toUpperCase on a null value would throw.
        if (!TextUtils.isEmpty(this.wlanMac)) {
            this.wlanMac = this.wlanMac.toUpperCase();
        }

        MyLog.d("QuavaDor", "got eth0: " + this.ethMac + "; wlan0: " + this.wlanMac);
    }

    public void postDeviceStatus(int onlineLevel) {
        MyLog.d(TAG, "PostDeviceStatusMessage:" + onlineLevel);
        // Levels of 1 or less become an uptime-based value: at 100 s uptime, 100 < 180 gives 1; at
        // 300 s it gives 2. uptimeMillis does not count deep sleep. Levels above
        // AppConfig.MAX_ONLINE_TIME are clamped to it, and anything in between is sent unchanged.
        if (onlineLevel <= 1) {
            // within the first three minutes after boot report 1, otherwise 2
            long uptime = SystemClock.uptimeMillis();
            onlineLevel = uptime / 1000L < 180L ? 1 : 2;
        } else if (onlineLevel > AppConfig.MAX_ONLINE_TIME) {
            onlineLevel = AppConfig.MAX_ONLINE_TIME;
        }

        this.onlineTime = String.valueOf(onlineLevel);
        // 30000 ms timeout for the HTTP transport.
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);
        SoapObject request = this.buildStatusRequest();
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
        // dotNet mode makes ksoap2 namespace-qualify the body elements, the form .NET SOAP
        // services read.
        envelope.dotNet = true;
        envelope.bodyOut = request;
        envelope.setOutputSoapObject(request);

        try {
            // Null SOAP action. Any exception from the call, such as network failure, timeout or
            // SOAP fault, is caught and dropped, so the caller cannot tell whether the server
            // received the status.
            transport.call((String)null, envelope);
        } catch (Exception e) {
        }

        try {
            SoapObject response = (SoapObject)envelope.bodyIn;
        } catch (Exception e) {
        }

    }

    /**
     * Head and body are separate SoapObjects, nested under the "head" and "body" properties of the
     * outer request, all with the same namespace and method name.
     */
    public org.ksoap2.serialization.SoapObject buildStatusRequest() {
        SoapObject request = new SoapObject(this.namespace, this.requestMethod);
        SoapObject head = new SoapObject(this.namespace, this.requestMethod);
        String transactionId = this.buildTransactionId();
        head.addProperty("transactionId", transactionId);
        String synTime = this.currentTime();
        head.addProperty("synTime", synTime);
        request.addProperty("head", head);
        SoapObject body = new SoapObject(this.namespace, this.requestMethod);
        body.addProperty("deviceId", this.deviceId);
        body.addProperty("userId", this.userId);
        String macId = null;
        // eth0 "AA" and wlan "BB" give "AA|BB"; only one present gives just that one; neither
        // leaves macId null, and null is what gets added.
        if (!TextUtils.isEmpty(this.ethMac)) {
            macId = this.ethMac;
        }

        if (!TextUtils.isEmpty(this.wlanMac)) {
            if (!TextUtils.isEmpty(macId)) {
                macId = macId + "|" + this.wlanMac;
            } else {
                macId = this.wlanMac;
            }
        }

        body.addProperty("macId", macId);
        // Empty only when this public method is called before any post; "1" is then sent and also
        // stored in the field.
        if (TextUtils.isEmpty(this.onlineTime)) {
            this.onlineTime = "1";
        }

        body.addProperty("onlineTime", this.onlineTime);
        if (TextUtils.isEmpty(netIp)) body.addProperty("netIp", "Unknown");
        else body.addProperty("netIp", netIp);

        // Overwrites the static field, so every later request keeps sending "Unknown" too.
        if (TextUtils.isEmpty(info1)) info1 = "Unknown";
        body.addProperty("info1", info1);

        // Stays null if the package lookup fails, and string concatenation then puts "<null>" into
        // info2.
        String versionName = null;
        try {
            PackageInfo pkg = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            versionName = pkg.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        String osPart = "[" + BaseUtils.getOSVersionRelease() + "]";
        String sdkPart = "{" + Build.VERSION.SDK_INT + "}";
        String versionPart = "<" + versionName + ">";
        // With model M, OS release 9, SDK 28 and version 1.0, info2 is "M[9]{28}<1.0>".
        body.addProperty("info2", BaseUtils.getDeviceModel() + osPart + sdkPart + versionPart);
        body.addProperty("ram", SystemHelper.getTotalMemory());
        body.addProperty("disk", BaseUtils.getAvailableInternalMemorySize(this.context));
        request.addProperty("body", body);
        return request;
    }
}
