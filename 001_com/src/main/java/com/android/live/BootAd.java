package com.android.live;

import android.content.Context;

import com.wellemex.api.ADEventListener;
import com.wellemex.data.ADDataSerializable;
import com.wellemex.data.LSAP_TYPE_EM;

public class BootAd implements AdBase {
    private String tag = "BootADServerImpl";
    Context context;
    String mediaId = "";
    ADEventListener listener = null;
    private AdLoader cacheManager = null;
    private static ADDataSerializable adData;

    public BootAd(Context context) {
        this.context = context;
        adData = ADDataSerializable.read();
        if (adData == null) {
            adData = new ADDataSerializable();
        }
        cacheManager = new AdLoader(context, adData, true);
    }

    @Override
    public void notifyAd(String mediaId,int width) {
        if (cacheManager != null) {
            cacheManager.removeExpired(adData);
            ADDataSerializable.write(adData);//写入持久化
        }
        try {
            if (!mediaId.isEmpty()) {
                AdReportUtils.reportAd(LSAP_TYPE_EM.TYPE_BOOTAD, 0, mediaId, adData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void notifyAdWithListener(String mediaId,int width,ADEventListener listener) {
        this.mediaId = mediaId;
        this.listener = listener;
        String conditionParam = String.format("model=1&mediaId=%s&terminalType=1&appkey=%s&devId=%s&vtype=%s&%s",mediaId, LiveConfig2.getAppKey(), DeviceInfoUtil.getDeviceId(), width,DeviceInfoUtil.getWifiInfo());
        if (cacheManager != null) {
            cacheManager.removeExpired(adData);
            ADDataSerializable.write(adData);//写入持久化
            String screenSize = "boot.mp4";
            //开机广告
            cacheManager.requestAd(conditionParam, screenSize, listener, "JDP_VIDEOAD_HTTPPATH");
        }
    }


}
