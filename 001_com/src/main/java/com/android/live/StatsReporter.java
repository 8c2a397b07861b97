package com.android.live;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class StatsReporter {
    /**
     * Shorter overloads pass null for phone and then phonemac.
     */
    public static void report(Context context, String name, String data, String subcode) {
        report(context, name, data, subcode, null);
    }

    public static void report(Context context, String name, String data, String subcode, String phone) {
        report(context, name, data, subcode, phone, null);
    }

    /**
     * Queues one record through StatsManager instead of sending it, using the configured channel
     * code.
     */
    public static void report(Context context, String name, String data,
         String subcode, String phone, String phonemac) {

        StatsRecord sr = new StatsRecord();
        sr.name = name;
        sr.data = data;
        sr.subcode = subcode;
        sr.phone = phone;
        sr.phonemac = phonemac;
        sr.deviceId = DeviceUtils.getDeviceId(context);
        sr.channelCode = ConfigManager.getInstance().getChannelCode();
        // The version code is fixed at 31, whatever the installed build.
        sr.versionCode = 31;
        sr.sdkInt = Build.VERSION.SDK_INT;
        sr.model = Build.MODEL;
        sr.brand = Build.BRAND;
        sr.mac = NetworkUtils.getDeviceMac(context);
        sr.androidId = AppUtils.getAndroidId(context);
        // Milliseconds since the epoch, stored as a string.
        sr.timestamp = String.valueOf(System.currentTimeMillis());
        StatsManager.getInstance().enqueue(sr);
    }

    /**
     * Sends one record at once as a one-element list, using baseCode in place of the configured
     * channel code. Results are only logged.
     */
    public static void reportWithBase(Context context, String name, String data,
                                      String baseCode, String subcode, String phone, String phonemac) {
        StatsRecord sr = new StatsRecord();
        sr.name = name;
        sr.data = data;
        sr.subcode = subcode;
        sr.phone = phone;
        sr.phonemac = phonemac;
        sr.deviceId = DeviceUtils.getDeviceId(context);
        sr.channelCode = baseCode;
        sr.versionCode = 31;
        sr.sdkInt = Build.VERSION.SDK_INT;
        sr.model = Build.MODEL;
        sr.brand = Build.BRAND;
        sr.mac = NetworkUtils.getDeviceMac(context);
        sr.androidId = AppUtils.getAndroidId(context);
        sr.timestamp = String.valueOf(System.currentTimeMillis());

        List<StatsRecord> list = new ArrayList<>();
        list.add(sr);
        JsonSerializer jsonSerializer = new JsonSerializer();
        String data2 = jsonSerializer.toJsonString(list);
        if (!TextUtils.isEmpty(data2)) {
            HttpClient.postEncryptedAsync(EncodedConstants.encodedTextB, data2.getBytes(), new HttpClient.HttpCallback() {
                @Override
                public void onSuccess(String result) {
                    Log.i("statsdebug", "onComplete: " + result);
                }

                @Override
                public void onFailure(Throwable e) {
                    Log.i("statsdebug", "onFailure: " + Log.getStackTraceString(e));
                }
            });
        }
    }

    /**
     * Sends a batch. If serialising gives an empty string, nothing is sent.
     */
    public static void reportList(List<StatsRecord> list) {
        JsonSerializer jsonSerializer = new JsonSerializer();
        String data = jsonSerializer.toJsonString(list);
        if (!TextUtils.isEmpty(data)) {
            HttpClient.postEncryptedAsync(EncodedConstants.encodedTextB, data.getBytes(), new HttpClient.HttpCallback() {
                @Override
                public void onSuccess(String result) {
                    // Queued events are cleared only after a successful post; a failure leaves
                    // them in place.
                    StatsManager.getInstance().clearEvents();
                }

                @Override
                public void onFailure(Throwable e) {
                }
            });
        }
    }
}
