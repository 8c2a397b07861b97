/*
 * Holds one lazily created controller that keeps a context and a customer id. Its task methods
 * only log, either right away or via the main thread, and its getters return fixed numbers.
 */
package com.sellator.quavador.general;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sellator.quavador.log.MyLog;

public class JarControllerBase {
    private static String logTag = "JCtrlBase";

    private static JarControllerBase instance;

    private Context context;

    /**
     * Stays null until setCustomerID is called.
     */
    private String customerId = null;


    private JarControllerBase(Context context) {
        this.context = context;

    }

    public static JarControllerBase getInstance(Context context) {
        // The context is captured only on the first call, and later calls return the same instance
        // whatever context they pass.
        if (instance == null) {
            instance = new JarControllerBase(context);
        }

        return instance;
    }


    /**
     * Logs the given task.
     * @param jtask the task to run
     * @return always true
     */
    public boolean doJarTask(String jtask) {
        MyLog.d(logTag,"do j task: "+ jtask);
        return true;
    }

    /**
     * Posts a log message to the main thread.
     */
    public void initTask() {
        try {
            // Posting to the main looper runs the log on the main thread, so it happens after
            // initTask returns rather than inside it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    MyLog.d(logTag,"init task");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public int getMinAISdk() {
        return 14110;
    }

    public int getVersion() {
        return 101;
    }

    public void setCustomerID(String cid){
        this.customerId = cid; 
    }

}
