package com.android.live;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.wellemex.data.DeviceInfo;
import com.wellemex.data.ServerParamBean;
import com.wellemex.utils.gson.Gson;

import java.util.List;

public class ServerConfig {

    private static ServerConfig instance;
    private Context context = null;
    private static String userAgent = "";

    boolean loading = false;
    private static String TAG = "ratelcfg";

    //成功取得服务器参数
    boolean paramsLoaded = false;

    private ServerConfig() {
        this.context = LiveConfig2.getContext();
    }

    public static String getUserAgent(Context context) {
        if(userAgent.isEmpty()) {
            String oldUA = System.getProperty("http.agent");
            StringBuilder newUA = new StringBuilder();
            if(!oldUA.isEmpty()) {
                int length = oldUA.length();
                for(int i=0;i < length;i++) {
                    char c = oldUA.charAt(i);
                    //转义非可视字符
                    if (c > 0x1f && c < 0x7f) {
                        newUA.append(c);
                    } else {
                        newUA.append(String.format("\\u%04x", (int) c));
                    }
                }
            }
            userAgent = newUA.toString();
        }

        String ua = PrefsHelper.getString("LSADWEBUA","");
        return ua.isEmpty()?userAgent:ua;
    }

    public static ServerConfig getInstance() {
        if (instance == null) {
            instance = new ServerConfig();
        }
        return instance;
    }

    public String getIdcUrl() {
        return PrefsHelper.getString("IDC_URL", "http://idc.adserver.example/daq");
    }

    public String getResUrl() {
        return PrefsHelper.getString("RES_URL", "http://capi.adserver.example/res");
    }


    /**
     * 从服务器取参数
     */
    public void fetchServerParams() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(20000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


                DeviceInfo deviceInfo = DeviceInfoUtil.buildDeviceInfo(LiveConfig2.getContext());

                String deviceId = DeviceInfoUtil.getDeviceId();
                String appKey = LiveConfig2.getAppKey();
                String cityId = deviceInfo.getCity_id();
                String regionId = deviceInfo.getRegion_id();
                String countyId = deviceInfo.getCounty_id();
                String areaId = deviceInfo.getArea_id();
                String model = deviceInfo.getModel();
                String brand = deviceInfo.getBrand();
                String manufacturer = Build.MANUFACTURER;


                String resApi = "http://capi.adserver.example/res";

                String urlNew = resApi + "/getPram?version=V001&PramName=serverConfig&devId=" + deviceId + "&appkey=" + appKey + "&cityId=" + cityId + "&regionId=" + regionId + "&countyId=" + countyId + "&areaId=" + areaId + "&model=" + model + "&brand=" + brand + "&manufacturer=" + manufacturer;
                String urlOld = resApi + "/getPram?version=V001&PramName=serverConfig&devId=" + DeviceInfoUtil.getDeviceId() + "&appkey=" + LiveConfig2.getAppKey() + "&cityId=" + deviceInfo.getCity_id() + "&regionId=" + deviceInfo.getRegion_id() + "&countyId=" + deviceInfo.getCounty_id() + "&areaId=" + deviceInfo.getArea_id() + "&model=" + deviceInfo.getModel() + "&brand=" + deviceInfo.getBrand() + "&manufacturer=" + manufacturer;
                String url = urlNew;

                for (int i = 1; i < 5; i++) {

                    if (!paramsLoaded) {
                        try {
                            //使用固定的 user agent
                            DebugLog.debugLog(TAG, " get server param url:" + url);

                            HttpCallManager call = RequestManager.createBuilder().
                                    addParam("User-Agent",
                                            "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:54.0) Gecko/20100101 Firefox/54.0")
                                    .setUrl(url)
                                    .buildRequest();
                            call.startRequest(new BodyStringParser() {

                                @Override
                                public void parseResponse(Object result, int id) {
                                    handleResponse((String) result, id);
                                }


                                public void handleResponse(String str, int id) {

                                    DebugLog.debugLog(TAG, call.getRequest().getUrl() + " success ");

                                    if (!str.isEmpty()) {
                                        try {
                                            ServerParamBean serverParamBean = (new Gson()).fromJson(str, ServerParamBean.class);
                                            if (serverParamBean != null) {
                                                List<ServerParamBean.DatasBean> datas = serverParamBean.getDatas();
                                                if (datas != null && datas.size() > 0) {

                                                    for (int i = 0; i < datas.size(); i++) {
                                                        String pramKey = datas.get(i).getPramKey();

                                                        if ("IDC_URL".equals(pramKey)) {

                                                            String idcUrl = datas.get(i).getPramValue();

                                                            DebugLog.debugLog(TAG, "IDC_URL request url : " + idcUrl);

                                                            PrefsHelper.putString("IDC_URL", idcUrl);

                                                        } else if ("RES_URL".equals(pramKey)) {

                                                            String resUrl = datas.get(i).getPramValue();

                                                            DebugLog.debugLog(TAG, "RES_URL request url : " + resUrl);

                                                            PrefsHelper.putString("RES_URL", resUrl);

                                                        } else if ("TSBTAD_OPEN".equals(pramKey)) {
                                                            try {
                                                                String open = datas.get(i).getPramValue();

                                                                DebugLog.debugLog(TAG, "TSBTAD_OPEN open : " + open);

                                                                PrefsHelper.putBoolean("TSBTAD_OPEN", "false".equals(open) ? false : true);
                                                            } catch (Exception ex) {
                                                            }

                                                        } else {
                                                            try {
                                                                //保存服务器回传的其他参数
                                                                PrefsHelper.putString(pramKey, datas.get(i).getPramValue());
                                                            } catch (Exception ex) {
                                                            }
                                                        }
                                                    }

                                                }
                                                Log.d(TAG, "get param ok");
                                                paramsLoaded = true;
                                            } else {
                                                Log.d(TAG, "get param err");
                                            }
                                        } catch (Exception e) {
                                            Log.e(TAG, "get server param err");
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(com.wellemex.utils.okhttp3.e httpCall, Exception e, int id) {
                                    DebugLog.debugLog(TAG, call.getRequest().getUrl() + " error ");
                                }
                            });

                        } catch (Exception e) {

                        }

                        try {
                            Thread.sleep(i * 1 * 60 * 1000);

                            if (!paramsLoaded) {
                                url = url.equals(urlNew) ? urlOld : urlNew;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    } else {
                        break;
                    }
                }
            }
        }).

                start();
    }
}
