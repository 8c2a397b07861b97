/*
 * Builds and sends a SOAP 1.1 activation request to a fixed web service, describing this device by
 * a software UUID, a user or channel id, its model, two MAC addresses, hardware identifiers and
 * the app version. The constructor gathers the values that stay fixed for the object's life.
 * buildRequest re-reads the user id and adds a fresh transaction id, a timestamp and new hardware
 * reads on every call. sendAuthorizeRequest posts the request and maps the reply to one of the
 * RESULT_ constants; AuthorizeUpdateTask creates one instance per attempt and treats SUCCESS and
 * ALREADY_ACTIVATED alike.
 */
package app.authorize;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

import app.device.AppException;
import app.device.SystemHelper;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class AuthorizeRequest {
    /**
     * These are the return values of sendAuthorizeRequest, and AuthorizeUpdateTask compares
     * against them.
     */
    public static int RESULT_SUCCESS = 0;
    public static int RESULT_ALREADY_ACTIVATED = 1;
    public static int RESULT_FAILED = 2;
    private Context context = null;
    private String userId = "";
    private String deviceId = "";
    private String deviceModel = "";
    private String ethMac = "";
    private String wlanMac = "";
    /**
     * publicIp and address are static and nothing here sets them from a device reading, so once
     * buildRequest replaces an empty value with "Unknown" that value holds for every later
     * instance.
     */
    private static String publicIp = "";
    private static String address = "";
    private String authType = "";

    private final String url = "http://adv.vendor.example//services/DetectDeviceStatusWebService";
    private final String namespace = "http://www.vendor.example/";
    private final String requestElement = "softAuthRequest";

    public AuthorizeRequest(Context context) {
        this.context = context;
        // The user id falls back in steps: the customer id first; if that is empty, an empty
        // string when getAuthorizeToolRequest is true, otherwise the channel id. buildRequest
        // repeats this, so a customer id that appears later is picked up.
        userId = CustomerController.getInstance(context).getCustomerId();
        if(TextUtils.isEmpty(userId)) {
            if (BaseUtils.getAuthorizeToolRequest(context)) {
                userId = "";
            } else {
                userId = BaseUtils.getChannelID(context);
            }
        }
        deviceId = getSoftUuid();
        deviceModel = BaseUtils.getDeviceModel();
        // AuthorizeUpdateTask.saveAuthorizeInfo stores the same type string.
        authType = "PS0008";
        loadMacAddresses();
    }

    private String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private String getSoftUuid() {
        return CustomerController.getInstance(context).getSoftUUID();
    }

    /**
     * Tries the eMMC CID sysfs paths in order and returns the first non-empty content. It returns
     * "" when no path exists or every read fails. Per-path exceptions are swallowed, so one
     * unreadable path does not stop the search.
     */
    private String readFlashCid() {
        List<String> cidList = new ArrayList<>();
        cidList.add("/sys/bus/mmc/devices/mmc0:0001/cid");
        cidList.add("/sys/bus/mmc/devices/mmc1:0001/cid");
        cidList.add("/sys/bus/mmc/devices/mmc2:0001/cid");
        cidList.add("/sys/block/mmcblk0/device/cid");
        cidList.add("/sys/block/mmcblk1/device/cid");
        cidList.add("/sys/block/mmcblk2/device/cid");
        cidList.add("/sys/block/mmcblk3/device/cid");
        cidList.add("/sys/block/mmcblk4/device/cid");

        for(int i = 0; i < cidList.size(); i++) {
            try {
                if(BaseUtils.checkFileIsExist(cidList.get(i))) {
                    String flashCid = BaseUtils.ReadFile(cidList.get(i));
                    if(!TextUtils.isEmpty(flashCid)) {
                        MyLog.d("Acme", "flash cid:" + flashCid);
                        return flashCid;
                    }
                }
            } catch (Exception e) {
            }
        }
        return "";
    }

    private String readSerialNo() {
        try {
            // android.os.SystemProperties is not public API, so ro.serialno is read through
            // reflection. get is static, so the receiver passed to invoke is ignored. Any failure
            // yields "".
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            String serialno = (String)get.invoke(c, "ro.serialno");
            MyLog.d("Acme", "serialno:" + serialno);
            return serialno;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Second-precision local time, sent as synTime in the request head.
     */
    private String getSyncTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        return formatter.format(curDate);
    }

    /**
     * The transaction id is the software UUID followed by yyyyMMddHHmmss; for example, UUID "u1"
     * gives "u1" plus 14 digits, 16 characters in all. Two requests in the same second therefore
     * share an id.
     */
    private String createTransactionId() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String str = formatter.format(curDate);
        return getSoftUuid() + str;
    }

    /**
     * Only the wlan MAC is upper-cased; the eth0 value is used exactly as SystemHelper returns it,
     * and an empty wlan value is left as is.
     */
    private void loadMacAddresses() {
        ethMac = SystemHelper.readEth0Mac();
        wlanMac = BaseUtils.getMac();
        if(!TextUtils.isEmpty(wlanMac)) {
            wlanMac = wlanMac.toUpperCase();
        }
        MyLog.d("QuavaDor", "got eth0: " + ethMac + "; wlan0: " + wlanMac);
    }

    /**
     * Builds the request, posts it with a 30-second timeout and reads result.code from the reply.
     * "01" gives SUCCESS, "02" is settled by the msg text, and any other code gives FAILED. Only a
     * timeout or an unknown host raises AppException, which the caller records as a network error;
     * every other failure ends as RESULT_FAILED.
     */
    public int sendAuthorizeRequest() throws AppException {
        SoapSerializationEnvelope envelope000 = null;
        HttpTransportSE httpTransport = new HttpTransportSE(url, 30 * 1000);
        SoapObject request = buildRequest();
        envelope000 = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // dotNet = true switches ksoap2 to .NET-style serialisation of the request properties.
        envelope000.dotNet = true;

        envelope000.bodyOut = request;
        envelope000.setOutputSoapObject(request);
        try {
            // No SOAP action is passed. Other exceptions are swallowed here, leaving bodyIn unset
            // or holding a fault; the cast below then throws and the method returns RESULT_FAILED.
            httpTransport.call(null, envelope000);
        } catch (java.net.SocketTimeoutException e) {
            throw new AppException("SocketTimeoutException");
        } catch (java.net.UnknownHostException e) {
            throw new AppException("UnknownHostException");
        } catch (Exception e) {
        }

        try {
            SoapObject result = (SoapObject) ((SoapObject) envelope000.bodyIn).getProperty("result");
            if (request != null) {
                String code = result.getProperty("code").toString();
                if (code.equals("01")) {//激活成功
                    return RESULT_SUCCESS;
                }
                if (!code.equals("02")) {
                    if (code.equals("03")) {//激活失败

                    }
                    return RESULT_FAILED;
                }

                // code 02: decide by the message text
                try {
                    String msg = result.getProperty("msg").toString();
                    if (TextUtils.isEmpty(msg)) {
                        return RESULT_FAILED;
                    }
                    // A 02 reply whose msg contains this text counts as ALREADY_ACTIVATED, so the
                    // caller still stores the device as authorized. Any other 02 message, or an
                    // empty msg, ends as RESULT_FAILED.
                    if (msg.contains("该设备已经激活")) {
                        return RESULT_ALREADY_ACTIVATED;
                    }

                    if (msg.contains("该用户无软件授权信息")) {
                        return RESULT_FAILED;
                    }
                } catch (Exception e) {

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return RESULT_FAILED;
        }
        return RESULT_FAILED;
    }

    /**
     * Returns the trimmed text after the colon on the first line starting with "Serial"; for
     * example, "Serial\t: 00000000abcd1234" gives "00000000abcd1234". A "Serial" line without
     * exactly one colon is skipped. A missing file or a read error yields "".
     */
    String readCpuSerial() {
        try {
            if(!new File("/proc/cpuinfo").exists()) {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        try {
            List<String> ll = FileUtils.readLines(new File("/proc/cpuinfo"), "UTF-8");
            for (int i = 0; i < ll.size(); i++) {
                String line1 = ll.get(i);
                if (!TextUtils.isEmpty(line1)) {
                    if (line1.startsWith("Serial")) {
                        String[] ls = line1.split(":");
                        if (ls != null && ls.length == 2) {
                            String cpuSerial = ls[1].trim();
                            MyLog.d("Acme", "cpu serial:" + cpuSerial);
                            return cpuSerial;
                        }
                    }
                }
            }
        } catch (Exception ex) {

        }
        return "";
    }

    /**
     * Nests a head (transactionId, synTime) and a body (identity, network and hardware fields)
     * inside the request, all three sharing one namespace and element name. The flash, CPU and
     * serial identifiers are read fresh on each call.
     */
    public SoapObject buildRequest() {
        userId = CustomerController.getInstance(context).getCustomerId();
        if(TextUtils.isEmpty(userId)) {
            if (BaseUtils.getAuthorizeToolRequest(context)) {
                userId = "";
            } else {
                userId = BaseUtils.getChannelID(context);
            }
        }
        SoapObject request = new SoapObject(namespace, requestElement);
        SoapObject head = new SoapObject(namespace, requestElement);
        head.addProperty("transactionId", createTransactionId());
        head.addProperty("synTime", getSyncTime());
        request.addProperty("head", head);

        SoapObject body = new SoapObject(namespace, requestElement);
        body.addProperty("deviceId", deviceId);
        body.addProperty("userId", userId);
        body.addProperty("channelTag", SystemHelper.getChannelName(context));
        body.addProperty("deviceModel", deviceModel);
        body.addProperty("authType", authType);
        body.addProperty("mac1", ethMac);
        body.addProperty("mac2", wlanMac);
        // publicIp is forced to "Unknown" when empty, so the check below always passes and netIp
        // is always sent.
        if(TextUtils.isEmpty(publicIp)) {
            publicIp = "Unknown";
        }
        if(!TextUtils.isEmpty(publicIp)) {
            body.addProperty("netIp", publicIp);
        }
        if(TextUtils.isEmpty(address)) {
            address = "Unknown";
        }
        body.addProperty("address", address);
        String versionName = null;

        try {
            PackageInfo pm = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pm.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // info packs the OS release, SDK level and app version as "[release]{sdk}<version>", for
        // example "[9]{28}<1.2.0>". A failed package lookup leaves versionName null, giving
        // "<null>".
        body.addProperty("info", "[" + BaseUtils.getOSVersionRelease() + "]{" + Build.VERSION.SDK_INT
                + "}<" + versionName + ">");
        body.addProperty("flashId", readFlashCid());
        body.addProperty("cpuId", readCpuSerial());
        body.addProperty("serialNo", readSerialNo());
        body.addProperty("androidId", getAndroidId());
        request.addProperty("body", body);

        return request;
    }
}
