/*
 * Sends a JSON POST to a fixed remote-control endpoint and returns the response text. The
 * constructor gathers the identity headers once: a customer id that falls back to the channel id
 * when empty, the soft UUID and the device model. Each postRequest call then uses a new
 * HttpURLConnection.
 */
package remote;

import android.content.Context;
import android.text.TextUtils;

import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;

import org.json.JSONObject;

public class RemoteControlClient {
    private String uuid;
    private String customerId;
    private String deviceModel;
    private final String remoteControlUrl = "http://authorize.vendor.example" + "/" + "v1.0" + "/" + "authorize" + "/" + "remote_control";
    private Context context;

    public RemoteControlClient(Context context) {
        this.context = context;
        // The customer id is sent as the channelId header. The channel id substitutes when the
        // customer id is empty.
        customerId = CustomerController.getInstance(context).getCustomerId();
        if (TextUtils.isEmpty(customerId)) {
            customerId = BaseUtils.getChannelID(context);
        }
        uuid = querySoftUuid();
        deviceModel = BaseUtils.getDeviceModel();
    }

    private String querySoftUuid() {
        return CustomerController.getInstance(context).getSoftUUID();
    }

    /**
     * Serialises the map as a JSON body in UTF-8 and sends it with 15-second connect and read
     * timeouts. Response lines are joined without separators. Any exception is logged and returns
     * whatever text was read so far, which is usually "".
     */
    public String postRequest(HashMap hParamsMap) {
        String strRet = "";
        HttpURLConnection conn = null;
        try {
            java.net.URL url = new URL(remoteControlUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15 * 1000);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestMethod("POST");
            conn.addRequestProperty("uuid", uuid);
            conn.addRequestProperty("model", deviceModel);
            conn.addRequestProperty("channelId", customerId);

            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            JSONObject jsonObject = new JSONObject(hParamsMap);

            // The body has to be written before getInputStream, because reading the response ends
            // the request.
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.write(jsonObject.toString().getBytes("UTF-8"));
            dos.flush();
            dos.close();

            conn.connect();

            BufferedReader bf = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String tmpRet = null;
            while ((tmpRet = bf.readLine()) != null)
                strRet += tmpRet;
            bf.close();
            return strRet;
        } catch (SocketTimeoutException e) {
            MyLog.e("BleDevice", "SocketTimeoutException");
        } catch (UnknownHostException e) {
            MyLog.e("BleDevice", "UnknownHostException");
        } catch (Exception e) {
            MyLog.d("BleDevice", "query Exception");
            e.printStackTrace();
        }
        if (null != conn) conn.disconnect();
        return strRet;
    }
}
