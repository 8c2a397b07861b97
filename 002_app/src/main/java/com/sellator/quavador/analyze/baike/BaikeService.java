/*
 * Runs a started Service that answers spoken stock queries. onStartCommand reads the
 * "asr.stock.query" extra and passes it to queryStock. queryStock rejects text without a stock
 * keyword, maps index names to a fixed query, stores it in the query field and starts a
 * StockQueryTask. That task reads the field on a background thread through StockInfoFetcher. An
 * empty result speaks an apology; a non-empty one removes the overlay and calls onQueryDone. The
 * "asr.stock" extra set to "asr.stock.cancel" removes the overlay through the same synchronized
 * removeOverlay that the countdown uses.
 */
package com.sellator.quavador.analyze.baike;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.LinearLayout;

import stock.StockInfoFetcher;

import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;

public class BaikeService extends Service {
  WindowManager windowManager;
  int countdown = 15;
  LinearLayout overlayView;
  StockInfoFetcher fetcher;
  Handler handler;
  /**
   * Each run queues the next tick 1000 ms ahead, then decrements. Starting from 15, the 16th run
   * takes countdown to -1. Because the repeat was already queued, removeCallbacks must come after
   * it to cancel that last queued repeat.
   */
  Runnable countdownRunnable = new Runnable() {
    public void run() {
      handler.postDelayed(countdownRunnable, 1000);
      if (--countdown < 0) {
        handler.removeCallbacks(countdownRunnable);
        removeOverlay();
      }
    }
  };
  private static String LOG_TAG = "BaikeService";
  private Context appContext;
  private String query;

  public class StockQueryTask extends AsyncTask<String, Integer, String> {
    protected void onPreExecute() {
    }

    protected String doInBackground(String... voids) {
      // The varargs are ignored; the query comes from the field set by queryStock before
      // execute().
      return fetcher.readContent(readQuery(BaikeService.this));
    }

    protected void onProgressUpdate(Integer... integers) {
    }

    protected void onPostExecute(String s) {
      // A null or empty result counts as a failed lookup.
      if (TextUtils.isEmpty(s)) {
        SpeechUtils.sendAudioTextToSynthesizerService(readContext(BaikeService.this), "抱歉,股票信息查询失败!");
      } else {
        closeOverlayFor(BaikeService.this);
        notifyQueryDone(BaikeService.this);
      }
    }
  }

  /**
   * These static helpers let the inner task reach the outer instance's private state and methods.
   */
  static Context readContext(BaikeService svc) {
    return svc.appContext;
  }

  static String readQuery(BaikeService svc) {
    return svc.query;
  }

  static void closeOverlayFor(BaikeService svc) {
    svc.removeOverlay();
  }

  static void notifyQueryDone(BaikeService svc) {
    svc.onQueryDone();
  }

  private void onQueryDone() {

  }

  /**
   * It is synchronized so the countdown and onStartCommand cannot remove the same view twice.
   * Nulling overlayView afterwards makes later calls no-ops.
   */
  private synchronized void removeOverlay() {
    try {
      if (overlayView != null) {
        if(windowManager == null) {
          return;
        }
        windowManager.removeView(overlayView);
        overlayView = null;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public BaikeService() {
  }

  /**
   * Returns false for empty or non-stock text. True only means a task was started, not that the
   * lookup succeeded.
   */
  public boolean queryStock(String rawStr) {
    MyLog.d(LOG_TAG, "raw text:" + rawStr);

    if (TextUtils.isEmpty(rawStr))
      return false;

    // For example, "上证指数多少" passes this filter, while "今天天气" returns false.
    if (!(rawStr.contains("股票") || rawStr.contains("股价") || rawStr.contains("上证指数") || rawStr.contains("深证成指") || rawStr.contains("创业板指数")))
      return false;

    // map spoken index names to the canonical query, otherwise query the raw text
    if ((rawStr.contains("深证") || rawStr.contains("深圳")) && (rawStr.contains("指数") || rawStr.contains("成指"))) {
      query = "深证成指";
    } else if (rawStr.contains("股票指数") || rawStr.contains("上证指数")) {
      query = "上证指数";
    } else {
      query = rawStr;
    }
    StockQueryTask queryTask = new StockQueryTask();
    queryTask.execute();
    return true;
  }

  @Override
  public IBinder onBind(final Intent workingIntent) {
    return null;
  }

  @Override
  public void onCreate() {
    MyLog.d(LOG_TAG, "onCreate");
    super.onCreate();
    appContext = this;
    // queryStock needs this fetcher, and onCreate runs before any onStartCommand.
    fetcher = StockInfoFetcher.getInstance(this);
    overlayView = null;
    windowManager = null;
    // The Handler is bound to the main looper, so the countdown runnable runs on the UI thread.
    handler = new Handler(getMainLooper());
  }

  @Override
  public void onDestroy() {
    MyLog.d(LOG_TAG, "onDestroy");
    super.onDestroy();
    try {
      if (overlayView != null) {
        windowManager.removeView(overlayView);
        overlayView = null;
      }
    } catch (IllegalArgumentException ex) {
      ex.printStackTrace();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @Override
  public int onStartCommand(Intent workingIntent, int flags, int startId) {
    if (workingIntent != null) {
      Bundle selectedExtras = workingIntent.getExtras();
      if (selectedExtras != null) {

        // Both extras can arrive in one intent; in that case the query starts first and the cancel
        // check follows.
        String path = selectedExtras.getString("asr.stock.query");
        if (!TextUtils.isEmpty(path)) {
          queryStock(path);
        }

        path = selectedExtras.getString("asr.stock");
        if (!TextUtils.isEmpty(path) && path.equals("asr.stock.cancel")) {
          removeOverlay();
        }
      }
    }
    return super.onStartCommand(workingIntent, flags, startId);
  }
}
