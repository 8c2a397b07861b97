/*
 * Broadcast receiver that, on boot completion or a test action, reads system properties and logs
 * whether a boot video file exists. It continues only when the manufacturer id property equals
 * 9966 and a boot animation path property is set, and otherwise returns without logging a result.
 * Nothing is sent or changed; the outcome is only written to the log.
 */
package com.wellemex.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.live.PropertyUtils;

import java.io.File;

public class LSAPRecviverImpl extends BroadcastReceiver {
    /**
     * Log lines appear under JDPRecviverImpl, not under the class name.
     */
    private final String tag = "JDPRecviverImpl";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(tag, "onReceive intent：" + intent.getAction());
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)
                || intent.getAction().equals("action.JDP_TEST_COMPLETED")) {
            try {
                String jdpid = PropertyUtils.get("persist.sys.manufacturer.id","");
                Log.d(tag,"persist.sys.manufacturer.id: "+ jdpid+", jdpid:9966");

                // An unset property comes back as the empty default, so an empty id and any id
                // other than 9966 both stop here.
                if(jdpid.isEmpty()||!jdpid.equals("9966")){
                    return;
                }
                String bootanimaPath = PropertyUtils.get("persist.sys.bootanima.path.9966","");
                Log.d(tag,"bootanimaPath: "+ bootanimaPath);

                if(bootanimaPath.isEmpty())
                    return;

                // The file name is appended without a separator, so the property must end with a
                // slash: "/data/anim/" gives "/data/anim/bootvideo.mp4".
                String path = bootanimaPath+"bootvideo.mp4";
                File file = new File(path);
                String msg = "";
               if(file.exists()&&file.isFile()){
                   msg = "report end";
               }else{
                   msg = "file "+path+" not exist";
               }

                Log.d(tag, msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
