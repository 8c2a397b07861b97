/*
 * Runs a started Service that feeds scene tracking from two sources. The first is a timer: 5 s
 * after onCreate, and then every intervalMillis, tickHandler starts a fresh worker thread that
 * calls SceneController.updateScene with the interval in seconds. The second is intent extras: an
 * activity name is pushed onto TopActivityStack and passed to the controller. A recognised text
 * with its category is stored as JSON in SceneInfoStore. The three collaborators are held in
 * static fields, so they are shared by every instance of the service.
 */
package com.sellator.quavador.analyze.behavior;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import app.scene.SceneController;
import app.scene.SceneInfoStore;
import app.scene.TopActivityStack;

import com.sellator.quavador.log.MyLog;

import org.json.JSONException;
import org.json.JSONObject;

public class BehaviorService extends Service {

  private static String LOG_TAG = "BehaviorService";
  private static TopActivityStack activityDetector;
  private static SceneInfoStore behaviorLogger;
  private static SceneController tracker;
  private Thread worker;
  private Context appContext;

  /**
   * This is the only message the tick handler acts on; other message codes are ignored.
   */
  private final int MSG_TICK = 100;
  private long intervalMillis = 10000;
  /**
   * It is created during construction with no explicit looper, so it uses the looper of the
   * constructing thread.
   */
  private final Handler tickHandler = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      if (msg.what == MSG_TICK) {
        // Clearing pending ticks before rescheduling keeps exactly one tick queued, even if a tick
        // was also posted elsewhere.
        tickHandler.removeMessages(MSG_TICK);
        startWorker();
        tickHandler.sendEmptyMessageDelayed(MSG_TICK, intervalMillis);
      }
      return false;
    }
  });

  public BehaviorService() {
    worker = null;
  }

  // restarts the background tick, interrupting a still running one
  private void startWorker() {
    // The old worker is only interrupted, not joined, so two updateScene calls can briefly
    // overlap.
    if (worker != null && worker.isAlive()) {
      worker.interrupt();
    }
    worker = new Thread(tickTask);
    worker.start();
  }

  private Runnable tickTask = new Runnable() {
    @Override
    public void run() {
      // With the default 10000 ms interval this passes 10.
      tracker.updateScene(intervalMillis / 1000);
    }
  };

  @Override
  public IBinder onBind(final Intent workingIntent) {
    return null;
  }

  @Override
  public void onCreate() {
    MyLog.d(LOG_TAG, "onCreate");
    super.onCreate();
    appContext = this;
    // Reset on each create and looked up lazily on the first activity extra.
    activityDetector = null;
    tracker = SceneController.getInstance(this);
    tickHandler.sendEmptyMessageDelayed(MSG_TICK, 5000);
  }

  @Override
  public void onDestroy() {
    MyLog.d(LOG_TAG, "onDestroy");
    // Removing the queued tick ends the cycle. A worker thread that is already running is left to
    // finish.
    tickHandler.removeMessages(MSG_TICK);
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent workingIntent, int flags, int startId) {
    if (workingIntent != null) {
      Bundle selectedExtras = workingIntent.getExtras();
      if (selectedExtras != null) {

        String text = selectedExtras.getString("asr.behavior.activity");
        if (!TextUtils.isEmpty(text)) {
          if (activityDetector == null) activityDetector = TopActivityStack.getInstance();
          if (activityDetector != null) activityDetector.push(text);
          tracker.updateTopApp(text);
        }

        text = selectedExtras.getString("asr.behavior.ai.result");
        if (!TextUtils.isEmpty(text)) {
          // Bundle.getLong returns 0 when the category extra is absent.
          long category = selectedExtras.getLong("asr.behavior.ai.category");
          if (behaviorLogger == null) behaviorLogger = SceneInfoStore.getInstance(getApplicationContext());
          if (behaviorLogger != null) {
            // Each entry records the text, the category and the current wall-clock milliseconds,
            // e.g. {"asrText":"...","category":3,"time":...}.
            JSONObject entry = new JSONObject();
            try {
              entry.put("asrText", text);
              entry.put("category", category);
              entry.put("time", System.currentTimeMillis());
              behaviorLogger.push(entry.toString());
              MyLog.i(LOG_TAG, "got:" + entry.toString());
            } catch (JSONException ex) {
              ex.printStackTrace();
            }
          }
        }
      }
    }
    return super.onStartCommand(workingIntent, flags, startId);
  }
}
