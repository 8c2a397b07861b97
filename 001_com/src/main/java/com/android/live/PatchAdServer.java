/*
 * Serves patch (in-video) ads from an in-memory cache that all instances share. The constructor
 * makes sure the cache and its list exist and wraps them in an AdLoader that does not save to
 * disk. notifyAdWithListener asks the loader for a patch video ad. notifyAd reports playback
 * stages through AdReportUtils. Both prune expired entries first.
 */
package com.android.live;

import android.content.Context;
import android.util.Log;

import com.wellemex.api.ADEventListener;
import com.wellemex.data.ADDataSerializable;
import com.wellemex.data.LSAP_TYPE_EM;

import java.util.ArrayList;

public class PatchAdServer implements AdBase {
    private String logTag = "PatchADServerImpl";

    /**
     * Static, so every instance and its AdLoader read and prune the same cache.
     */
    private static ADDataSerializable cacheAdData = null;

    private String lastRequest = "";
    private String lastResponse = "";
    private AdLoader adServer = null;
    ADEventListener listener = null;
    String mediaId = "";

    Context context = null;

    public PatchAdServer(Context context) {
        this.context = context;

        if (cacheAdData == null) {
            cacheAdData = new ADDataSerializable();
        }

        // reportAd and AdLoader iterate the list, so it is set to an empty list before first use.
        if (cacheAdData.getList() == null) {
            Log.d("Factory", "adDataSerializable init");
            cacheAdData.setList(new ArrayList<ADDataSerializable.ListDTO>());
            cacheAdData.getList();
        }

        boolean saveCache = false;
        // The false flag is passed to AdLoader; AdReportUtils also never writes this cache, since
        // it saves only for TYPE_BOOTAD.
        adServer = new AdLoader(context, cacheAdData, saveCache);
        adServer.removeExpired(cacheAdData);
    }

    @Override
    public void notifyAd(String reqId, int state) {
        try {
            // 清理过期广告
            if (adServer != null) {
                // Expired entries are pruned first, so reporting never finds a stale reqId.
                adServer.removeExpired(cacheAdData);
            }

            // 上报
            if (!reqId.isEmpty()) {
                AdReportUtils.reportAd(LSAP_TYPE_EM.TYPE_PATCHAD, state, reqId, cacheAdData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void notifyAdWithListener(String videoId, int state, ADEventListener l) {
        mediaId = videoId;
        listener = l;

        // The state value is sent as the vtype parameter, and the Wi-Fi string is appended as
        // extra query text.
        String reqParams = String.format("model=1&mediaId=%s&terminalType=1&appkey=%s&devId=%s&vtype=%s&%s", mediaId, LiveConfig2.getAppKey(), DeviceInfoUtil.getDeviceId(), state, DeviceInfoUtil.getWifiInfo());
        String adFileName = "patchad.mp4";
        if (adServer != null) {
            adServer.removeExpired(cacheAdData);
            adServer.requestAd(reqParams, adFileName, l, "PATCH_VIDEOAD_HTTPPATH");
        }
    }
}
