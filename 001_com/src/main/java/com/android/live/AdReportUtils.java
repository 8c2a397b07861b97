/*
 * Sends an ad's tracking URLs and prunes the ad cache once every stage has been reported. reportAd
 * looks up the cached entry whose reqid matches the given id. It then sends one of three URL
 * lists: start, middle or end, chosen by status. Each sent list is set to null on the entry, and
 * the entry is removed when all three are null. sendMonitorUrls spreads the HTTP requests over
 * time through Handler delays, so the sends finish after reportAd returns.
 */
package com.android.live;

import android.os.Handler;
import android.util.Log;

import com.wellemex.data.ADDataSerializable;
import com.wellemex.data.LSAP_TYPE_EM;

import java.util.ArrayList;
import java.util.List;

public abstract class AdReportUtils {

    /**
     * 统计广告
     *
     * @param type      广告类型
     * @param status    0上报监测地址，1上报中间监测地址，2上报结束监测地址
     * @param reqId     广告标识
     * @param cacheData 广告队列
     */
    public static void reportAd(LSAP_TYPE_EM type, int status, String reqId, ADDataSerializable cacheData) {
        try {
            // reportIndex stays -1 unless a match is found, and both -1 checks return early, so a
            // null or empty cache or an unknown reqId sends nothing.
            int reportIndex = -1;
            List<String> showAdUrl = new ArrayList<>();
            List<String> showAdUrl_middle = new ArrayList<>();
            List<String> showAdUrl_over = new ArrayList<>();
            ADDataSerializable.ListDTO adAttach = null;
            if (cacheData != null && !cacheData.getList().isEmpty()) {
                for (int i = 0; i < cacheData.getList().size(); i++) {
                    // adAttach keeps the last entry examined; because of the break it ends up as
                    // the matched entry, which the later setters change in place.
                    adAttach = (ADDataSerializable.ListDTO) cacheData.getList().get(i);
                    if (reqId.equals(adAttach.getreqid())) {
                        showAdUrl = adAttach.getMonitorUrl();
                        showAdUrl_middle = adAttach.getMonitor_middle_url();
                        showAdUrl_over = adAttach.getMonitor_over_url();
                        reportIndex = i;
                        DebugLog.debugLog("SSPReport", "report get index:" + i + "," + showAdUrl);
                        break;
                    }
                }
                if (reportIndex == -1) {
                    DebugLog.debugLog("SSPReport", "find0 reqid:" + reqId + ",fail");
                    return;
                }
            }
            if (reportIndex == -1) {
                DebugLog.debugLog("SSPReport", "find1 reqid:" + reqId + ",fail");
                return;
            }
            DebugLog.debugLog("SSPReport", "report index:" + reportIndex);

            // 统计显示
            if (status == 0) {
                if (null != showAdUrl && !showAdUrl.isEmpty() && showAdUrl.size() > 0) {
                    sendMonitorUrls(showAdUrl);
                    if (reportIndex < cacheData.getList().size()) {
                        // Nulling the list records that this stage has been reported, so a repeat
                        // call with the same status finds null and sends nothing again.
                        adAttach.setMonitorUrl(null);
                    }
                }
            }

            if (status == 1) {
                if (null != showAdUrl_middle && !showAdUrl_middle.isEmpty() && showAdUrl_middle.size() > 0) {
                    sendMonitorUrls(showAdUrl_middle);
                    if (reportIndex < cacheData.getList().size()) {
                        adAttach.setMonitor_middle_url(null);
                    }
                }
            }

            if (status == 2) {
                if (null != showAdUrl_over && !showAdUrl_over.isEmpty() && showAdUrl_over.size() > 0) {
                    sendMonitorUrls(showAdUrl_over);
                    if (reportIndex < cacheData.getList().size()) {
                        adAttach.setMonitor_over_url(null);
                    }
                }
            }

            // 统计后清除数据
            if (reportIndex < cacheData.getList().size() && null != adAttach
                    && (adAttach.getMonitorUrl() == null) && (adAttach.getMonitor_middle_url() == null) && (adAttach.getMonitor_over_url() == null)) {
                // An entry is removed only when all three lists are null, for example after calls
                // with status 0, 1 and 2 have each sent their list.
                cacheData.getList().remove(reportIndex);
                Log.d("SSPReport", "report remove index = " + reportIndex);
                if (LSAP_TYPE_EM.TYPE_BOOTAD == type) {
                    // Only the boot-ad cache is written back; for other types the removal lives in
                    // memory only.
                    ADDataSerializable.write(cacheData);
                }
            }
        } catch (Exception e) {
            // Any failure, including a null reqId, is printed and swallowed, so callers never see
            // an exception.
            e.printStackTrace();
        }
    }

    /**
     * 发送监测地址
     *
     * @param monitorUrls
     */
    private static void sendMonitorUrls(final List<String> monitorUrls) {
        // Each URL is delayed by 1500 * index ms, so three URLs go out at 0, 1500 and 3000 ms.
        int index = 0;
        for (final String url : monitorUrls) {
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one, and the runnables later run on that thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The user agent is read when each delayed send runs, not when reportAd is
                        // called.
                        String ua = ServerConfig.getUserAgent(LiveConfig2.getContext());
                        DebugLog.debugLog("SSPReport", "report ad url:" + url + ", ua:" + ua);
                        ParamUrlRequest request = (ParamUrlRequest) ((ParamUrlRequest) RequestManager.createBuilder() //
                                .addParam("User-Agent", ua)) //
                                .setUrl(url);
                        // The request is queued asynchronously; its result is only logged and a
                        // failed URL is not retried.
                        request.buildRequest().enqueue(new BodyStringParser() {
                            @Override
                            public void onFailure(com.wellemex.utils.okhttp3.e call, Exception e, int id) {
                                DebugLog.debugLog("SSPReport", "report ad show fail:" + e.getMessage());
                            }

                            @Override
                            public void onSuccess(String response, int id) {
                                DebugLog.debugLog("SSPReport", "report ad show sucess");
                            }
                        });
                    } catch (Exception e) {
                        DebugLog.debugLog("SSPReport", e.getMessage());
                    }
                }
            }, 1500 * index);
            index++;
        }
    }
}
