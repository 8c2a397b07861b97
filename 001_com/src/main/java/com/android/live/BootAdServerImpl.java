/*
 * Handles boot-ad events around one ad data record, read from storage or created empty when the
 * read returns null. Both entry points first prune expired entries through the AdLoader and write
 * the record back. notifyAd then reports a non-empty ad type. notifyAdWithListener instead builds
 * a query string from the media id, app key, device id, vtype and wifi info, and asks the loader
 * for a boot video.
 */
package com.android.live;

import android.content.Context;

import com.wellemex.api.ADEventListener;
import com.wellemex.data.ADDataSerializable;
import com.wellemex.data.LSAP_TYPE_EM;

public class BootAdServerImpl implements AdEventHandler {

    private String logTag = "BootADServerRetUrlImpl";
    /**
     * Static, so all instances share one record, and each constructor call replaces it with a
     * fresh read.
     */
    private static ADDataSerializable adData;
    Context context;
    String mediaId = "";
    ADEventListener mADEventListener = null;
    private AdLoader mAdLoader = null;

    public BootAdServerImpl(Context context) {
        this.context = context;
        adData = ADDataSerializable.read();
        if (adData == null) {
            adData = new ADDataSerializable();
        }
        mAdLoader = new AdLoader(context, adData, false, true);
    }

    @Override
    public void notifyAd(String adType, int vtype) {
        if (mAdLoader != null) {
            mAdLoader.removeExpired(adData);
            ADDataSerializable.write(adData);
        }
        try {
            // A null adType throws inside the try and is only printed.
            if (!adType.isEmpty()) {
                AdReportUtils.reportAd(LSAP_TYPE_EM.TYPE_BOOTAD, 0, adType, adData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void notifyAdWithListener(String mediaId, int vtype, ADEventListener listener) {
        this.mediaId = mediaId;
        mADEventListener = listener;

        // For mediaId "m1" and vtype 2 this gives "model=1&mediaId=m1&terminalType=1&appkey=" plus
        // the key, "&devId=" plus the id, "&vtype=2&", then the wifi info string.
        String str = String.format("model=1&mediaId=%s&terminalType=1&appkey=%s&devId=%s&vtype=%s&%s",
                mediaId,
                LiveConfig2.getAppKey(),
                DeviceInfoUtil.getDeviceId(),
                vtype,
                DeviceInfoUtil.getWifiInfo());
        if (mAdLoader != null) {
            mAdLoader.removeExpired(adData);
            ADDataSerializable.write(adData);
            mAdLoader.requestAd(str, "boot.mp4", listener, "JDP_VIDEOAD_HTTPPATH");
        }
    }
}
