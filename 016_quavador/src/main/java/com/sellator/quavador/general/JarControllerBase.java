/*
 * Singleton that reports the two version constants, stores a customer ID, logs task requests and
 * posts a log line to the main thread on init.
 */
package com.sellator.quavador.general;

import static com.sellator.quavador.JarVersion.MIN_AI_SDK;
import static com.sellator.quavador.JarVersion.VERSION;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sellator.quavador.log.MyLog;

public class JarControllerBase {
  private static String TAG = "JCtrlBase";
  private static JarControllerBase instance = null;

  private Context context;
  private String customerId = null;

  private JarControllerBase(Context context) {
    this.context = context;
  }

  /**
   * Creates the instance only on the first call, so the context passed then is kept and contexts
   * passed on later calls are ignored.
   */
  public static JarControllerBase getInstance(Context context) {
    if (null == instance) {
      instance = new JarControllerBase(context);
    }
    return instance;
  }

  public boolean doJarTask(String intentStr) {
    MyLog.d(TAG, "do j task: " + intentStr);
    // Only logs the request; the result is always true.
    return true;
  }

  /*
   * init jar module, jar can do something when initialized
   *
   */
  public void initTask() {
    try {
      // Posting to the main looper runs the log on the UI thread later, so initTask returns before
      // the message is logged.
      Handler handler = new Handler(Looper.getMainLooper());
      handler.post(new Runnable() {
        @Override
        public void run() {
          MyLog.d(TAG, "init task");
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void setCustomerID(String customerId) {
    this.customerId = customerId;
  }

  public int getMinAISdk() {
    return MIN_AI_SDK;
  }

  public int getVersion() {
    return VERSION;
  }
}
