package com.android.live;

import android.content.Context;
import android.util.Log;

import com.wellemex.api.ADEventListener;
import com.wellemex.data.ADDataSerializable;
import com.wellemex.data.DeviceInfo;
import com.wellemex.data.LSAPADData;
import com.wellemex.data.LSAPADDataBean;
import com.wellemex.data.RMACInfo;
import com.wellemex.utils.gson.Gson;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 加载内容和解析
 */
public class AdLoader {
    private String tag = "ADLoadAndParse";

    String extra = "";
    private LSAPADDataBean adDataBean;
    private static ADDataSerializable adData;
    private FileCache cache;
    private String responseJson = "";
    private boolean saveToDisk;
    Context context;

    //不下载，直接以远程地址回调
    private boolean cacheOnly = false;

    public AdLoader(Context context, ADDataSerializable adData, boolean saveToDisk) {
        this.context = context;
        this.saveToDisk = saveToDisk;
        initAdData(adData);
    }

    public AdLoader(Context context, ADDataSerializable adData, boolean saveToDisk, boolean cacheOnly) {
        this.context = context;
        this.saveToDisk = saveToDisk;
        this.cacheOnly = cacheOnly;
        initAdData(adData);
    }

    private void initAdData(ADDataSerializable adData) {

        this.adData = adData;
        removeExpired(adData);
        List<ADDataSerializable.ListDTO> listMC = this.adData.getList();
        if (listMC == null) {
            Log.d(tag, "adDataSerializable init");
            this.adData.setList(new ArrayList<>());
            listMC = this.adData.getList();
        }
        for (int i = 0; i < listMC.size(); i++) {
            Log.d(tag, "reqid" + i + ": " + listMC.get(i).getreqid());
            Log.d(tag, "endtime" + i + ": " + listMC.get(i).getEndTime());
        }

        //缓存路径
        cache = new FileCache(new File(context.getCacheDir().getAbsolutePath(),
                "adcache/"), 1024 * 1024 * 50L, 10, 60 * 60 * 24 * 10L);
    }

    /**
     * 将real mac地址转换为device id
     */
    private String resolveMacAddress(String mac) {

        String data = "appkey=" + LiveConfig2.getAppKey() + "&mac=" + mac;

        //是否已经获取过 device id
        String deviceId = DeviceInfoUtil.getRpDeviceId();
        if (!deviceId.isEmpty()) {
            return deviceId;
        }

        String bgWebServer = ServerConfig.getInstance().getResUrl();
        String url = String.format("%s/getMacRelatReplace", bgWebServer);

        String response = HttpUtils.getRequest(url, data);
        if (null == response) {
            Log.e(tag, "http get request for bgweb fail.");
        } else {

            try {
                RMACInfo macInfo;
                Gson serializer = new Gson();
                DebugLog.debugLog(tag, response);
                macInfo = serializer.fromJson(response, RMACInfo.class);
                if (null == macInfo) {
                    Log.e(tag, "http request fail. or read request timeout");
                } else {
                    List<String> result = macInfo.getResult();
                    if (null != result && !result.isEmpty() && result.size() > 0) {
                        deviceId = result.get(0);

                        DeviceInfoUtil.setRpDeviceId(deviceId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return deviceId.isEmpty() ? mac : deviceId;
    }

    /**
     * 移除过期的缓存数据
     */
    public void removeExpired(ADDataSerializable adDataSerializable) {
        if (adDataSerializable == null) {
            return;
        }
        try {
            List<ADDataSerializable.ListDTO> list = adDataSerializable.getList();

            if (list != null) {
                long currentTimeMillis = System.currentTimeMillis();
                Log.d(tag, "currentTimeMillis ：" + currentTimeMillis);
                for (int i = list.size() - 1; i >= 0; i--) {
                    ADDataSerializable.ListDTO listDTO = list.get(i);
                    if (currentTimeMillis - listDTO.getRequestTime() >= 172800000) {//两天过期
                        list.remove(i);
                        Log.d(tag, "remove i ：" + i);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void saveAdRecord(LSAPADDataBean.ResultBean resultBean, String reqID) {
        if (adData == null) {
            DebugLog.debugLog(tag, "saveADData mADDataSerializable ==null");
            return;
        }

        List<ADDataSerializable.ListDTO> listMC = adData.getList();

        if (listMC == null) {
            Log.d("Factory", "adDataSerializable init");
            adData.setList(new ArrayList<>());
            listMC = adData.getList();
        }

        ADDataSerializable.ListDTO listDTO = new ADDataSerializable.ListDTO();
        listDTO.setReqidid(reqID);
        listDTO.setEvtid(resultBean.getEventID());
        listDTO.setEndTime(resultBean.getEndTime());
        listDTO.setRequestTime(System.currentTimeMillis());
        listDTO.setMonitorUrl(resultBean.getContent().getMonitor_url());
        listDTO.setMonitor_middle_url(resultBean.getContent().getMonitor_middle_url());
        listDTO.setMonitor_over_url(resultBean.getContent().getMonitor_over_url());

        listMC.add(listDTO);
        adData.setList(listMC);

        if (this.saveToDisk) {
            ADDataSerializable.write(adData);
        }
    }


    /**
     * 请求广告
     */
    public boolean requestAd(String macAddress, String packageName, ADEventListener adListener,
                             String reqID) {

        //处理地址和相关参数，
        String adServer = "";

        try {

            adServer = ServerConfig.getInstance().getResUrl();


            if (adServer.isEmpty()) {
                Log.e(tag, "not yet config ad server.");
                if (adListener != null) {
                    adListener.onAdFailed();
                }
                return false;
            } else if (adServer.startsWith("http://")) {
                adServer = adServer.substring(7);
            }

            DeviceInfo deviceInfo = DeviceInfoUtil.buildDeviceInfo(LiveConfig2.getContext());

            macAddress += "&cResolution=" + deviceInfo.getResulotion() + "&cModel=" + URLEncoder.encode(deviceInfo.getModel()) + "&cChip=" + deviceInfo.getDeviceChip()
                    + "&cBrand=" + deviceInfo.getBrand() + "&cSize=" + deviceInfo.getDeviceSize();
            //将mac地址替换为device id
            String device = resolveMacAddress(deviceInfo.getDeviceID());

            //从磁盘获取ip和过期时间
            String ipe = PrefsHelper.getString(device, "");
            String ip = "";
            if (!ipe.isEmpty()) {
                String[] s = ipe.split(",");
                if (s != null && s.length > 1 && System.currentTimeMillis() < Long.valueOf(s[1]) * 1000) {
                    ip = s[0];
                }
            }

            //请求广告
            String url = "http://" + adServer + "/adEventList?" + (ip.isEmpty() ? macAddress : (macAddress + "&ipdx=" + ip));

            String ua = ServerConfig.getUserAgent(LiveConfig2.getContext());

            DebugLog.debugLog(tag, "request url:" + url + ", ua:" + ua);

            HttpCallManager httpCall = RequestManager.createBuilder().
                    addParam("User-Agent", ua)
                    .setUrl(url)
                    .buildRequest();
            httpCall.startRequest(new BodyStringParser() {

                @Override
                public void parseResponse(Object result , int id) {
                    handleResponse((String) result , id);
                }
                public void handleResponse(String result, int requestId) {
                    if (result == null) {
                        Log.e(tag, "http get request for boot animation fail.");
                        if (adListener != null) {
                            adListener.onAdFailed();
                        }
                        return;
                    }

                    try {
                        String reqid = String.valueOf(System.currentTimeMillis());
                        Gson serializer = new Gson();
                        DebugLog.debugLog(tag, result);
                        adDataBean = serializer.fromJson(result, LSAPADDataBean.class);
                        if (null == adDataBean) {
                            Log.e(tag, "http parse json fail, or request timeout");
                            if (adListener != null) {
                                adListener.onAdFailed();
                            }
                        } else {
                            List<LSAPADDataBean.ResultBean> resultBeanList = adDataBean.getResult();
                            responseJson = result;
                            if (resultBeanList != null && !resultBeanList.isEmpty()) {

                                List<LSAPADData> listData = new ArrayList<>();

                                if (resultBeanList.size() > 0) {

                                    LSAPADDataBean.ResultBean resultBean = resultBeanList.get(0);

                                    //video img
                                    if (resultBean.getType().equals("video") || resultBean.getType().equals("pic")) {


                                        LSAPADData lsapadData = new LSAPADData();
                                        lsapadData.setType(resultBean.getType());
                                        lsapadData.setQeqid(reqid);

                                        String[] split = resultBean.getParamsInfo().split("&");
                                        String videoUrl = "";
                                        String imgUrl = "";
                                        for (int i = 0, length = split.length; i < length; i++) {
                                            String info = split[i];
                                            if (info.startsWith("video=", 0)) {
                                                videoUrl = info.substring(6);
                                                DebugLog.debugLog(tag, "the  videoPath URL: " + videoUrl);
                                            } else if (info.startsWith("duration=", 0)) {
                                                String videoDuration = info.substring(9);
                                                lsapadData.setTime(videoDuration);
                                                DebugLog.debugLog(tag, "the  video duration: " + videoDuration);
                                            } else if (info.startsWith("img=", 0)) {
                                                imgUrl = info.substring(4);
                                                DebugLog.debugLog(tag, "the  pic path: " + imgUrl);
                                            }
                                        }

                                        if (!videoUrl.isEmpty() || !imgUrl.isEmpty()) {

                                            String url = videoUrl.isEmpty() ? imgUrl : videoUrl;
                                            File cacheDir = cache.getCacheDir();

                                            File cacheFile = cache.fileFor(url);

                                            if (!cacheDir.exists()) {
                                                if (!cacheDir.mkdirs()) {
                                                    DebugLog.debugLog(tag, "mkdir failure");
                                                    return;
                                                } else {
                                                    DebugLog.debugLog(tag, "mkdir");
                                                }
                                            }

                                            DebugLog.debugLog(tag,"load url:" + url);

                                            DebugLog.debugLog(tag,"save file path:" + cacheDir.getAbsolutePath() + ",name:"
                                                    + cacheFile.getName());

                                            lsapadData.setLocalFile(cacheFile.getPath());


                                            listData.add(lsapadData);

                                            if(cacheOnly)   {

                                                if (adListener != null && listData.size() > 0) {
                                                    try {
                                                        //使用远程地址
                                                        lsapadData.setLocalFile(url);
                                                        saveAdRecord(adDataBean.getResult().get(0), reqid);
                                                        adListener.onAdLoaded(listData);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                            }else {

                                                //缓存文件存在
                                                if (cacheFile.exists() && cacheFile.isFile()) {
                                                    DebugLog.debugLog(tag, "saveVideoPath == videoPath, need not download");

                                                    if (adListener != null && listData.size() > 0) {
                                                        try {
                                                            saveAdRecord(adDataBean.getResult().get(0), reqid);
                                                            adListener.onAdLoaded(listData);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                } else {

                                                    //需要写入磁盘的文件
                                                    HttpCallManager httpCall = RequestManager.createBuilder().
                                                            addParam("User-Agent", ServerConfig.getUserAgent(LiveConfig2.getContext()))
                                                            .setUrl(url)
                                                            .buildRequest();

                                                    //清理缓存
                                                    if(cache != null) {
                                                        cache.trimCache(true);
                                                    }

                                                    httpCall.startRequest(new FileDownloadCallback(cacheDir.getAbsolutePath(), cacheFile.getName()) {

                                                        @Override
                                                        public void parseResponse(Object result , int id){
                                                            onFileReady((File) result , id);
                                                        }
                                                        public void onFileReady(File file , int id) {
                                                            if (adListener != null && listData != null && listData.size() > 0) {
                                                                try {
                                                                    saveAdRecord(adDataBean.getResult().get(0), reqid);
                                                                    adListener.onAdLoaded(listData);
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            } else {
                                                                if (adListener != null) {
                                                                    adListener.onAdFailed();
                                                                }
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(com.wellemex.utils.okhttp3.e call, Exception e, int id)  {
                                                            DebugLog.debugLog(tag, e.getMessage());
                                                            if (adListener != null) {
                                                                adListener.onAdFailed();
                                                            }
                                                        }

                                                    });
                                                }
                                            }
                                        } else {
                                            if (adListener != null) {
                                                adListener.onAdFailed();
                                            }
                                        }
                                    } else {
                                        if (adListener != null) {
                                            adListener.onAdFailed();
                                        }
                                    }
                                }

                                if (resultBeanList == null || resultBeanList.size() == 0) {
                                    if (adListener != null) {
                                        adListener.onAdFailed();
                                    }
                                }
                            } else {
                                if (adListener != null) {
                                    adListener.onAdFailed();
                                }
                            }
                        }
                    } catch (Exception e) {
                        if (adListener != null) {
                            adListener.onAdFailed();
                        }
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(com.wellemex.utils.okhttp3.e call, Exception e, int id)  {
                    Log.e(tag, "http get request onError" + e.getMessage());
                    if (adListener != null) {
                        adListener.onAdFailed();
                    }
                }
            });

        } catch (Exception e) {
            if (adListener != null) {
                adListener.onAdFailed();
            }
            e.printStackTrace();
        }

        return false;
    }
}
