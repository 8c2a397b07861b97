/*
 * Shows a floating stock-quote card over other apps, driven by start intents from a speech
 * component. onStartCommand passes query text to queryStock, which maps it to a stock or index
 * name and starts StockQueryTask. That task fetches the quote and chart image off the main thread,
 * then on the main thread stores them in stockInfo and chartBitmap and calls showStockPopup, which
 * adds the window and speaks a summary. A 15-step countdown on mainHandler dismisses the card and
 * stops the service; messageHandler re-adds the windows in a fallback mode and tears them down on
 * message 2.
 */
package com.sellator.quavador.analyze.stock;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellator.quavador.R;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.ScreenUtils;
import com.sellator.quavador.utils.SpeechUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import stock.StockInfo;
import stock.StockUtil;

public class StockService extends Service {

  /**
   * Static, so it is shared by every instance; message 2 sets it to true, which stops the
   * repeating messages 1 and 3, and showStockPopup sets it back to false.
   */
  private static boolean dismissed = false;
  private static String TAG = StockService.class.getSimpleName();

  WindowManager windowManager = null;
  LinearLayout popupView = null;
  LinearLayout compactView = null;
  /**
   * Both parameter sets, like compactView, are only filled when showStockPopup runs without
   * overlay permission (the compact mode); otherwise they keep their previous values or stay null.
   */
  WindowManager.LayoutParams popupParams = null;
  WindowManager.LayoutParams compactParams = null;
  private String stockName;
  private boolean isIndex;
  StockUtil stockApi;
  StockInfo stockInfo;
  private Bitmap chartBitmap;
  private Context context;
  /**
   * Seconds left before automatic dismissal; reset to 15 by showStockPopup.
   */
  int countdown = 15;
  Handler mainHandler;
  /**
   * Runs once per second on the main looper: it re-posts itself first, then on the tick where
   * countdown drops below zero it cancels itself, removes the popup and stops the service.
   * Starting at 15, the ticks at 1..15 s bring it to 0, and the tick at 16 s reaches -1 and
   * dismisses.
   */
  Runnable countdownTask =
          new Runnable() {
            @Override
            public void run() {
              countdown--;
              mainHandler.postDelayed(countdownTask, 1000);
              if (countdown < 0) {
                messageHandler.sendEmptyMessage(2);
                mainHandler.removeCallbacks(countdownTask);
                removeOverlay();
                stopSelf();
              }
            }
          };
  /**
   * Interval in milliseconds between compact-mode re-adds; message 3 first fires at half of it
   * (1750 ms), message 1 at the full 3500 ms.
   */
  private int displayDuration = 3500;

  private static boolean isDismissed() {
    return dismissed;
  }

  private static void setDismissed(boolean dismissed) {
    StockService.dismissed = dismissed;
  }

  /**
   * dispatchMessage runs message 2 synchronously on the calling thread, so pending re-adds and the
   * compact view are cleared before the main popup is removed. It is safe to call when nothing is
   * shown, because of the null checks.
   */
  private synchronized void removeOverlay() {
    try {
      if ((popupView != null) && (windowManager != null)) {
        messageHandler.dispatchMessage(messageHandler.obtainMessage(2));
        windowManager.removeView(popupView);
        popupView = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Does nothing when no quote is stored, so it must run after StockQueryTask has set stockInfo.
   */
  private void showStockPopup() {
    if (stockInfo == null) {
      return;
    }

    final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    windowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
    ScreenUtils.setCustomDensity(StockService.this);
    DisplayMetrics dm = new DisplayMetrics();
    windowManager.getDefaultDisplay().getMetrics(dm);
    // Below Android M, overlay permission is assumed granted.
    boolean canShowOverlay = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canShowOverlay = Settings.canDrawOverlays(this);
    }
    // Apps targeting below O fall back to a toast window without permission. Apps targeting O or
    // later need TYPE_APPLICATION_OVERLAY and give up without permission, so on that path
    // canShowOverlay is always true from here on.
    if (BaseUtils.getTargetSdkVersion(context) < Build.VERSION_CODES.O) {
      if (canShowOverlay) {
        params.type = WindowManager.LayoutParams.TYPE_PHONE;
      } else {
        params.type = WindowManager.LayoutParams.TYPE_TOAST;
      }
    } else {
      if (!canShowOverlay) {
        MyLog.e(TAG, "overlay error!");
        return;
      } else {
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
      }
    }

    params.format = PixelFormat.RGBA_8888;
    params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    // The screen behind is dimmed only when the overlay permission exists.
    if (canShowOverlay) {
      params.dimAmount = 0.5f;
      params.flags =
              WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                      | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    } else {
      params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
    }
    params.gravity = Gravity.CENTER;
    int width = context.getResources().getDimensionPixelSize(R.dimen.stock_popup_width);
    int height = context.getResources().getDimensionPixelSize(R.dimen.stock_popup_height);
    params.width = width;
    params.height = height;
    LayoutInflater inflater = LayoutInflater.from(this);
    popupView = (LinearLayout) inflater.inflate(R.layout.item_stock_chart, null);
    popupView.setFocusable(true);
    // Tapping the card removes it, clears the compact mode via message 2 and sends a speech cancel
    // action; unlike the back key, this leaves the service running and the countdown pending.
    popupView.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                try {
                  windowManager.removeView(popupView);
                } catch (Exception e) {
                }
                messageHandler.sendEmptyMessage(2);
                popupView = null;
                SpeechUtils.sendSynthesizerAudioAction(context, "asr.audio.cancel");
              }
            });
    // Both ACTION_DOWN and ACTION_UP of the back key are consumed by returning true; only the down
    // event dismisses and stops the service.
    popupView.setOnKeyListener(
            new View.OnKeyListener() {
              @Override
              public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (i == KeyEvent.KEYCODE_BACK) {
                  if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    removeOverlay();
                    SpeechUtils.sendSynthesizerAudioAction(context, "asr.audio.cancel.synthesizer");
                    stopSelf();
                  }
                  return true;
                }
                return false;
              }
            });
    // If adding the window fails, it retries once as a toast window. If that also fails, popupView
    // is nulled and the method returns before the countdown is started and before dismissed is
    // reset.
    try {
      windowManager.addView(popupView, params);
    } catch (Exception ex) {
      MyLog.e(TAG, "create type_system_alert error!!");
      params.type = WindowManager.LayoutParams.TYPE_TOAST;
      try {
        windowManager.removeView(popupView);
      } catch (Exception e) {
      }
      try {
        windowManager.addView(popupView, params);
      } catch (Exception e) {
        popupView = null;
        return;
      }
    }

    // The status label is picked by a substring test on tradeSeconds: any value containing "00"
    // counts as trading, anything else as closed.
    String status;
    if (stockInfo.tradeSeconds.contains("00")) {
      status = "交易中";
    } else {
      status = "已收盘";
    }
    ((TextView) popupView.findViewById(R.id.item_stock_name))
            .setText(stockInfo.stockName + "(" + stockInfo.stockCode + ")");
    ((TextView) popupView.findViewById(R.id.item_stock_date_status))
            .setText(stockInfo.tradeDate + "   " + stockInfo.tradeTime + "   " + status);
    if (chartBitmap != null) {
      ((ImageView) popupView.findViewById(R.id.item_stock_chart)).setImageBitmap(chartBitmap);
    }
    ((TextView) popupView.findViewById(R.id.item_stock_price)).setText(stockInfo.currentPrice);
    ((TextView) popupView.findViewById(R.id.item_stock_change_max)).setText(stockInfo.openPrice);
    ((TextView) popupView.findViewById(R.id.item_stock_reference)).setText(stockInfo.prevClose);
    ((TextView) popupView.findViewById(R.id.item_stock_price_Max)).setText(stockInfo.highPrice);
    ((TextView) popupView.findViewById(R.id.item_stock_price_Min)).setText(stockInfo.lowPrice);
    // Change is current price minus previous close, shown with two decimals. Example: 10.50 and
    // 10.20 give "0.30", which becomes "+0.30"; a zero change also gets the plus sign.
    NumberFormat df = new DecimalFormat("#0.00");
    float price = BaseUtils.parseString2Float(stockInfo.currentPrice);
    float reference = BaseUtils.parseString2Float(stockInfo.prevClose);
    String changeB = df.format(price - reference);
    if ((price - reference) >= 0) {
      changeB = "+" + changeB;
    }
    ((TextView) popupView.findViewById(R.id.item_stock_change_b)).setText(changeB);
    // A fall below the previous close is shown in green; a rise or no change is shown in red.
    if (reference > price) {
      ((TextView) popupView.findViewById(R.id.item_stock_price)).setTextColor(Color.GREEN);
      ((TextView) popupView.findViewById(R.id.item_stock_change_b)).setTextColor(Color.GREEN);
    } else {
      ((TextView) popupView.findViewById(R.id.item_stock_price)).setTextColor(Color.RED);
      ((TextView) popupView.findViewById(R.id.item_stock_change_b)).setTextColor(Color.RED);
    }
    // The volume is divided by 100 to give lots (手), switching to units of ten thousand at 10000.
    // Example: 1234500 becomes 12345, which is shown as "1.23万手"; 500000 becomes "5000手".
    long count = BaseUtils.parseString2Long(stockInfo.volume);
    count = count / 100;
    String tradeCount;
    if (count >= 10000) {
      tradeCount = df.format((float) count / 10000) + "万手";
    } else {
      tradeCount = String.valueOf(count) + "手";
    }
    ((TextView) popupView.findViewById(R.id.item_stock_trade_count)).setText(tradeCount);
    // The turnover is scaled to 亿元 at 100000000 and above, or to 万元 at 10000 and above. Example:
    // 250000000 gives "2.50亿元", 56000 gives "5.60万元", and smaller amounts print the raw float,
    // e.g. "850.0元".
    float amount = BaseUtils.parseString2Float(stockInfo.turnover);
    String tradeAmount;
    if (amount >= 100000000) {
      tradeAmount = df.format(amount / 100000000) + "亿元";
    } else if (amount >= 10000) {
      tradeAmount = df.format(amount / 10000) + "万元";
    } else {
      tradeAmount = String.valueOf(amount) + "元";
    }
    ((TextView) popupView.findViewById(R.id.item_stock_trade_amount)).setText(tradeAmount);
    int w =
            View.MeasureSpec.makeMeasureSpec(
                    View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    int h =
            View.MeasureSpec.makeMeasureSpec(
                    View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    popupView.measure(w, h);

    // Restarts the countdown from 15 and drops any pending tick, so a new query during display
    // grants a fresh timeout instead of running two timers.
    countdown = 15;
    mainHandler.removeCallbacks(countdownTask);
    mainHandler.postDelayed(countdownTask, 1000);

    // compact mode
    if (!canShowOverlay) {
      // In compact mode, both windows get copies of the same toast-type parameters. compactView is
      // filled with the same data but not added here; message 3 adds it later.
      popupParams = new WindowManager.LayoutParams();
      popupParams.copyFrom(params);
      compactView = (LinearLayout) inflater.inflate(R.layout.item_stock_chart, null);
      compactParams = new WindowManager.LayoutParams();
      compactParams.copyFrom(params);
      ((TextView) compactView.findViewById(R.id.item_stock_name))
              .setText(stockInfo.stockName + "(" + stockInfo.stockCode + ")");
      ((TextView) compactView.findViewById(R.id.item_stock_date_status))
              .setText(stockInfo.tradeDate + "   " + stockInfo.tradeTime + "   " + status);
      if (chartBitmap != null) {
        ((ImageView) compactView.findViewById(R.id.item_stock_chart)).setImageBitmap(chartBitmap);
      }
      ((TextView) compactView.findViewById(R.id.item_stock_price)).setText(stockInfo.currentPrice);
      ((TextView) compactView.findViewById(R.id.item_stock_change_max)).setText(stockInfo.openPrice);
      ((TextView) compactView.findViewById(R.id.item_stock_reference)).setText(stockInfo.prevClose);
      ((TextView) compactView.findViewById(R.id.item_stock_price_Max)).setText(stockInfo.highPrice);
      ((TextView) compactView.findViewById(R.id.item_stock_price_Min)).setText(stockInfo.lowPrice);
      ((TextView) compactView.findViewById(R.id.item_stock_change_b)).setText(changeB);
      if (reference > price) {
        ((TextView) compactView.findViewById(R.id.item_stock_price)).setTextColor(Color.GREEN);
        ((TextView) compactView.findViewById(R.id.item_stock_change_b)).setTextColor(Color.GREEN);
      } else {
        ((TextView) compactView.findViewById(R.id.item_stock_price)).setTextColor(Color.RED);
        ((TextView) compactView.findViewById(R.id.item_stock_change_b)).setTextColor(Color.RED);
      }
      ((TextView) compactView.findViewById(R.id.item_stock_trade_count)).setText(tradeCount);
      ((TextView) compactView.findViewById(R.id.item_stock_trade_amount)).setText(tradeAmount);
      // Message 3 (compact view) and message 1 (main popup) then repeat every displayDuration,
      // re-adding their windows until message 2 sets dismissed.
      messageHandler.sendEmptyMessageDelayed(3, displayDuration / 2);
      messageHandler.sendEmptyMessageDelayed(1, displayDuration);
    }
    // Clearing the shared flag lets the delayed messages 1 and 3 act; it must come after they are
    // queued and before they fire.
    dismissed = false;
  }

  /**
   * Runs on the AsyncTask background thread and blocks for up to 6 s to connect and 6 s per read.
   * It returns null on any exception or if the stream cannot be decoded, and callers treat null as
   * "no chart".
   */
  private Bitmap downloadBitmap(String httpUrl) {
    Bitmap bitmap = null;
    try {
      URL url = new URL(httpUrl);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout(6000);
      conn.setReadTimeout(6000);
      conn.setDoInput(true);
      conn.setUseCaches(false);
      conn.connect();
      InputStream is = conn.getInputStream();
      bitmap = BitmapFactory.decodeStream(is);
      is.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return bitmap;
  }

  /**
   * Returns false without querying unless the text contains one of the stock or index keywords.
   * Otherwise it sets stockName and isIndex before starting the task, which reads both.
   */
  public boolean queryStock(String name) {
    MyLog.d(TAG, "raw text:" + name);
    if (TextUtils.isEmpty(name)) {
      return false;
    }
    if (!(name.contains("股票") || name.contains("股价") || name.contains("上证指数")
            || name.contains("深证成指") || name.contains("创业板指数"))) {
      return false;
    }
    // Example: "深圳成指" contains 深圳 and 成指, so it maps to 深证成指; "股票指数" with no Shenzhen word maps to
    // 上证指数. Any other accepted text, such as "茅台股票", is passed through unchanged as the whole raw
    // string.
    if ((name.contains("深证") || name.contains("深圳")) && (name.contains("指数") || name.contains("成指"))) {
      stockName = "深证成指";
    } else if (name.contains("股票指数") || name.contains("上证指数")) {
      stockName = "上证指数";
    } else {
      stockName = name;
    }

    // isIndex only selects the wording of the spoken summary ("指数" versus "价格").
    if ((name.contains("指数") || name.contains("成指"))) {
      isIndex = true;
    } else {
      isIndex = false;
    }
    // A new task is started on each accepted query; each one clears and then overwrites the shared
    // stockInfo and chartBitmap.
    new StockQueryTask().execute();
    return true;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    MyLog.d(TAG, "onCreate");
    super.onCreate();
    context = this;
    isIndex = false;
    stockApi = StockUtil.getInstance(this);
    popupView = null;
    windowManager = null;
    mainHandler = new Handler(getMainLooper());
  }

  @Override
  public void onDestroy() {
    MyLog.d(TAG, "onDestroy");
    super.onDestroy();
    try {
      if (popupView != null) {
        messageHandler.sendEmptyMessage(2);
        windowManager.removeView(popupView);
        popupView = null;
      }
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The query extra and the cancel extra are checked independently, so one intent can do both; a
   * query is only started when its text is non-empty.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      Bundle radio = intent.getExtras();
      if (radio != null) {
        String name = radio.getString("asr.stock.query");
        if (!TextUtils.isEmpty(name)) {
          queryStock(name);
        }
        name = radio.getString("asr.stock");
        if (!TextUtils.isEmpty(name)) {
          if (name.equals("asr.stock.cancel")) {
            removeOverlay();
            stopSelf();
          }
        }
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * The work splits across threads: doInBackground fetches into the task's own fields, and the
   * outer fields are only written on the main thread, in onPreExecute and onPostExecute.
   */
  public class StockQueryTask extends AsyncTask<String, Integer, String> {
    private StockInfo info;
    private Bitmap chart;

    /**
     * The chart URL is built from the quote's market prefix and code. A null quote returns null,
     * which showResult reports as a failure, while a missing chart still counts as success.
     */
    @Override
    protected String doInBackground(String... result) {
      info = stockApi.fetchQuoteByName(stockName);
      if (info != null) {
        String dayStockUrl =
                "https://image.sinajs.cn/newchart/min/n/"
                        + info.marketPrefix
                        + info.stockCode
                        + ".gif";
        chart = downloadBitmap(dayStockUrl);
        return "success";
      } else {
        return null;
      }
    }

    /**
     * Publishes the results to the service before showing them, because showStockPopup reads
     * stockInfo and chartBitmap.
     */
    @Override
    protected void onPostExecute(String result) {
      stockInfo = info;
      chartBitmap = chart;
      showResult(result);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {}

    /**
     * Clearing the stored quote here makes showStockPopup a no-op until this run completes.
     */
    @Override
    protected void onPreExecute() {
      stockInfo = null;
      chartBitmap = null;
    }

    /**
     * On success, any existing popup is removed before the new one is built, so only one card is
     * shown. The summary is spoken even if showStockPopup returned early without adding a window.
     */
    private void showResult(String result) {
      if (TextUtils.isEmpty(result)) {
        SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉,股票信息查询失败!");
      } else {
        removeOverlay();
        showStockPopup();
        String name;
        if (isIndex) {
          name =
                  (stockInfo.stockName
                          + ",当前指数"
                          + stockInfo.currentPrice
                          + ",今日最高"
                          + stockInfo.highPrice
                          + ",今日最低"
                          + stockInfo.lowPrice);
        } else {
          name =
                  (stockInfo.stockName
                          + ",当前价格"
                          + stockInfo.currentPrice
                          + ",今日最高价"
                          + stockInfo.highPrice
                          + ",今日最低价"
                          + stockInfo.lowPrice);
        }
        SpeechUtils.sendAudioTextToSynthesizerService(context, name);
      }
    }
  }

  /**
   * It is bound to the looper of the thread that creates the service, and it serves the three
   * messages used by the compact mode.
   */
  private final Handler messageHandler =
          new Handler() {
            @Override
            public void handleMessage(Message msg) {
              super.handleMessage(msg);
              switch (msg.what) {
                // Re-adds the main popup with popupParams and reschedules itself while not
                // dismissed. Exceptions are ignored so the repeat continues, and a null popupView
                // skips the re-add but still reschedules.
                case 1:
                  if (!isDismissed()) {
                    try {
                      if ((windowManager != null) && (popupView != null)) {
                        boolean isAttached = popupView.isAttachedToWindow();
                        if (isAttached) {
                          windowManager.removeView(popupView);
                          windowManager.addView(popupView, popupParams);
                        } else {
                          windowManager.addView(popupView, popupParams);
                        }
                        popupView.bringToFront();
                      }
                    } catch (Exception ex) {
                    }
                    messageHandler.sendEmptyMessageDelayed(1, displayDuration);
                  }
                  break;
                // Cancels the pending re-adds and marks the popup as dismissed. Only the compact
                // view is removed here; callers remove popupView themselves.
                case 2:
                  messageHandler.removeMessages(1);
                  messageHandler.removeMessages(3);
                  setDismissed(true);
                  if (windowManager != null) {
                    if (compactView != null) {
                      try {
                        windowManager.removeView(compactView);
                      } catch (Exception ex) {
                      }
                      compactView = null;
                    }
                  }
                  break;
                // Same cycle as message 1 but for compactView with compactParams, first fired at
                // half of displayDuration so the two windows alternate.
                case 3:
                  if (!isDismissed()) {
                    try {
                      if ((windowManager != null) && (compactView != null)) {
                        boolean isAttached = compactView.isAttachedToWindow();
                        if (isAttached) {
                          windowManager.removeView(compactView);
                          windowManager.addView(compactView, compactParams);
                        } else {
                          windowManager.addView(compactView, compactParams);
                        }
                        popupView.bringToFront();
                      }
                    } catch (Exception ex) {
                    }
                    messageHandler.sendEmptyMessageDelayed(3, displayDuration);
                  }
                  break;
              }
            }
          };
}
