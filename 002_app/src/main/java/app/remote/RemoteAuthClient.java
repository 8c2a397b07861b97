/*
 * Sends a JSON POST to a fixed remote-control authorization endpoint and returns the raw response
 * body as a string. The constructor gathers three identity values once: a customer or channel id,
 * a soft UUID and the device model. postRequest sends these as request headers along with a JSON
 * body built from the caller's map. Failures are logged and become an empty or partial result
 * rather than an exception.
 */
package app.remote;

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

public class RemoteAuthClient {
    private String model;
    private Context context;
    private String customerId;
    private String uuid;
    private final String url = "http://authorize.example/v1.0/authorize/remote_control";

    public RemoteAuthClient(Context context) {
        super();
        this.context = context;
        // The customer id falls back to the channel id when the controller returns null or empty;
        // either value is sent as the channelId header.
        this.customerId = CustomerController.getInstance(context).getCustomerId();
        if(TextUtils.isEmpty(this.customerId)){
            this.customerId = BaseUtils.getChannelID(this.context);
        }
        this.uuid = getSoftUuid();
        model = BaseUtils.getDeviceModel();
    }

    private String getSoftUuid() {
        String softUUID = CustomerController.getInstance(context).getSoftUUID();
        return softUUID;
    }

    public String postRequest(HashMap params) {
        HttpURLConnection httpurl = null;
        String result = "";

        try {
            //打开连接构造HttpURLConnection对象
            httpurl= (HttpURLConnection) new URL(url).openConnection();
            //设置连接超时时间
            httpurl.setConnectTimeout(15*1000);
            //设置读取超时时间
            httpurl.setReadTimeout(15*1000);

            // 设置通用的请求属性
            httpurl.setRequestProperty("Content-Type", "application/json;charset=UTF-8");//设置发送数据的格式
            httpurl.setRequestMethod("POST");// 设置请求方式
            httpurl.addRequestProperty("uuid",uuid);
            httpurl.addRequestProperty("model",model);
            httpurl.addRequestProperty("channelId", customerId);

            httpurl.setUseCaches(false);// 设置是否使用缓存
            httpurl.setDoOutput(true);// 设置是否输出参数
            httpurl.setDoInput(true);  // 设置是否读入参数

            //把map集合转换成json对象
            JSONObject json_param = new JSONObject(params);
            //把对象写入输出流中
            DataOutputStream dos=new DataOutputStream(httpurl.getOutputStream());
            // The body is the params map serialized as one UTF-8 JSON object.
            dos.write(json_param.toString().getBytes("UTF-8"));
            dos.flush();
            dos.close();  //关闭输出流
            httpurl.connect();

            BufferedReader in = new BufferedReader(new InputStreamReader(httpurl.getInputStream(), "UTF-8"));
            String line;
            // 读取服务器的返回结果
            while((line = in.readLine()) != null) {
                // Lines are joined with no separator, so a multi-line response loses its line
                // breaks before the caller parses it.
                result += line;
            }
            in.close();
            return result;
        } catch (SocketTimeoutException e) {
            // Timeouts and unresolved hosts are logged separately, and every exception ends at the
            // shared return below.
            MyLog.e("BleDevice", "SocketTimeoutException");
        } catch (UnknownHostException e) {
            MyLog.e("BleDevice", "UnknownHostException");
        } catch (Exception e) {
            MyLog.d("BleDevice", "query Exception");
            e.printStackTrace();
        }
        //释放资源
        if (httpurl != null) {
            httpurl.disconnect();
        }
        // Reached only after an exception. The value is empty, or holds the lines read before a
        // read failure.
        return result;
    }
}
