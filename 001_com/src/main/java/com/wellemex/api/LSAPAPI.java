/*
 * Static front end that forwards app start-up, ad requests and ad event reports to the singleton
 * AdManager. The preset Init methods each fix one app key, with a matching boot media id for the
 * first four and an empty one for the rest, and all pass an empty patch media id and null device
 * info to the five-argument init. The init variants catch any exception from the manager and only
 * log it, so a failed start-up is silent to the caller, while the request and report methods do
 * not catch. Ad requests answer through the given ADEventListener, and the report methods take a
 * request id of the kind LSAPADData entries carry.
 */
package com.wellemex.api;

import android.content.Context;
import android.util.Log;

import com.android.live.AdManager;
import com.wellemex.data.LSAPDeviceInfo;
import com.wellemex.data.LSAP_TYPE_EM;

public class LSAPAPI {

    private static final String TAG = "LSAPAPI";


    /**
     * Preset start-up for one app key with its matching .btid boot media id; no patch media id and
     * no device info are passed.
     */
    public static void InitASCHLone(Context context){
        Log.d(TAG,"InitASCHLone");
        init( context, "com.tv.aschlone", "com.tv.aschlone.btid", "",null);
    }

    public static void InitZdm(Context context){
        Log.d(TAG,"InitZmd");
        init( context,"com.tv.dyzdm2", "com.tv.dyzdm2.btid","",null);
    }

    public static void InitZdm3(Context context){
        Log.d(TAG,"InitZmd3");
        init( context,"com.tv.dyzdm3", "com.tv.dyzdm3.btid","",null);
    }

    /**
     * From this preset on, the boot media id is empty too, so only the app key differs between
     * these presets.
     */
    public static void InitZdmd(Context context){
        Log.d(TAG,"InitZdmd");
        init( context,"com.tv.dyzdm4", "","",null);
    }

    public static void InitZdme(Context context){
        Log.d(TAG,"InitZdme");
        init( context,"com.tv.dyzdm5", "","",null);
    }

    public static void InitZdmf(Context context){
        Log.d(TAG,"InitZdmf");
        init( context,"com.tv.dyzdm6", "","",null);
    }

    public static void InitZdmg(Context context){
        Log.d(TAG,"InitZdmg");
        init( context,"com.tv.dyzdm7", "","",null);
    }

    /**
     *
     * @param context 上下文
     */
    public static void init(Context context,String appKey) {
        // Behaves like the five-argument form with empty media ids and null device info; any
        // exception is logged without its message and swallowed, so "init end" is logged either
        // way.
        try {
            Log.d(TAG,"init ctx:"+context+", appkey: "+appKey);
            AdManager.getInstance().initAdSdkAsync(context,  appKey, "","",null);
        }catch (Exception e){
            Log.d(TAG,"init error");
        }
        Log.d(TAG,"init end");
    }

    /**
     *
     * @param context 上下文
     */
    public static void init(Context context,String appKey,String bootmediaid,String patchmediaid,LSAPDeviceInfo deviceInfo) {
        try {
            Log.d(TAG,"init ctx:"+context+", appkey: "+appKey+", bootmediaid:"+ bootmediaid+", patchmediaid:"+ patchmediaid+", deviceInfo:"+deviceInfo);
            AdManager.getInstance().initAdSdkAsync(context,  appKey, bootmediaid,patchmediaid,deviceInfo);
        }catch (Exception e){
            Log.d(TAG,"init error");
        }
        Log.d(TAG,"init end");
    }

    /**
     * Calls initAdSdk rather than initAdSdkAsync; its arguments, logging and error handling
     * otherwise match the five-argument init.
     */
    public static void initservice(Context context, String appKey,String bootmediaid,String patchmediaid,LSAPDeviceInfo deviceInfo) {
        try {
            Log.d(TAG,"initservice ctx:"+context+", appkey: "+appKey+", bootmediaid:"+ bootmediaid+", patchmediaid:"+ patchmediaid+", deviceInfo:"+deviceInfo);
            AdManager.getInstance().initAdSdk(context, appKey,  bootmediaid,patchmediaid,deviceInfo);
        }catch (Exception e){
            Log.d(TAG,"initservice error");
        }
        Log.d(TAG,"initservice end");
    }


    /**
     * Unlike the init methods, this method and the request and report methods below let exceptions
     * from AdManager reach the caller.
     */
    public static void ReportInstallAppInfo() {
        Log.d(TAG,"ReportInstallAppInfo");
        AdManager.getInstance().reportInstallAppInfo();
    }

    /**
     * Uses requestBootAdUrl rather than requestBootAd, but logs the same text as requestBootAD, so
     * the two calls cannot be told apart in the log.
     */
    public static void requestBootADRetUrl(ADEventListener adEventListener) {
        Log.d(TAG,"requestBootAD adEventListener:"+adEventListener);
        AdManager.getInstance().requestBootAdUrl(adEventListener);
    }

    /**
     * Boot ad reports always send a time of 0; only patch ad reports carry a time chosen by the
     * caller.
     */
    public static void bootAdReport(String reqid) {
        Log.d(TAG,"bootAdReport");
        AdManager.getInstance().sendAdEvent(LSAP_TYPE_EM.TYPE_BOOTAD,reqid,0);
    }

    /**
     * The method name contains a non-ASCII character, so callers must spell it exactly as
     * declared.
     */
    public static void patchAΩReport(String reqid,int time) {
        Log.d(TAG,"patchAΩReport");
        AdManager.getInstance().sendAdEvent(LSAP_TYPE_EM.TYPE_PATCHAD,reqid,time);
    }

    public static void requestBootAD(ADEventListener adEventListener) {
        Log.d(TAG,"requestBootAD adEventListener:"+adEventListener);
        AdManager.getInstance().requestBootAd(adEventListener);
    }

    /**
     * time is forwarded unchanged to requestPatchAd, although the log line labels it "type".
     */
    public static void requestPatchAD(int time,ADEventListener adEventListener) {
        Log.d(TAG,"requestPatchAD type:"+time+", adEventListener:"+adEventListener);
        AdManager.getInstance().requestPatchAd(time,adEventListener);
    }
}
