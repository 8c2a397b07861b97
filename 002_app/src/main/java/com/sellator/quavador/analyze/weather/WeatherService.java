/*
 * Answers a spoken weather query with speech and a floating card window. A start intent carries
 * the recognized text, which queryWeather stores in asrText before WeatherFetchTask asks
 * WeatherUtil for the result off the main thread. Back on the main thread the result is split into
 * an advice string and a day index, spoken through SpeechUtils, and shown either as one day's
 * details or as a four-day overview. The card goes away after a countdown tied to the advice
 * length, or on tap, back key or a cancel intent. When overlays are not permitted, two copies of
 * the card are re-added in turn by messageHandler until a dismiss message sets the static
 * cancelled flag.
 */
package com.sellator.quavador.analyze.weather;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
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
import com.sellator.quavador.utils.WordsUtils;
import com.sellator.quavador.utils.SpeechUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The weather service.
 *
 */
public class WeatherService extends Service {
  private static String TAG = "WeatherService";

  /**
   * Static, so it is shared by every instance. While true, the SHOW and SHOW_SECONDARY messages
   * neither re-add views nor re-post themselves; a dismiss message sets it and a completed show
   * method clears it at its end.
   */
  private static boolean cancelled;
  /**
   * Null until a show method first builds a card; removeMainView and the message handler skip
   * their work while it is null.
   */
  WindowManager windowManager = null;
  /**
   * The card now in the window; it is set to null after removal so later removal attempts become
   * no-ops.
   */
  LinearLayout mainView = null;

  /**
   * Used only when overlays are not permitted, as a second copy of the card re-added alternately
   * with mainView.
   */
  LinearLayout secondaryView = null;
  /**
   * Only set in the no-overlay branch of the show methods; the SHOW message re-adds mainView with
   * these.
   */
  WindowManager.LayoutParams mainLayoutParams = null;
  WindowManager.LayoutParams secondaryLayoutParams = null;

  WeatherUtil weatherUtil;
  private Context context;
  private String asrText;
  Handler handler;
  /**
   * Seconds left before the card removes itself; each show method resets it from the advice
   * length.
   */
  int countdown = 15;
  Runnable countdownRunnable = new Runnable() {
    @Override
    public void run() {
      countdown--;
      // The next tick is posted before the check, so once countdown drops below zero
      // removeCallbacks cancels that tick. Starting from 15, teardown runs on the 16th tick, about
      // 16 seconds after the card appears.
      handler.postDelayed(countdownRunnable, 1000);
      if (countdown < 0) {
        handler.removeCallbacks(countdownRunnable);
        removeMainView();
        stopSelf();
      }
    }
  };
  /**
   * Period in milliseconds between re-adds of each copy. The secondary copy starts half a period
   * early, so the two alternate: secondary at 1750, 5250 and 8750 ms, main at 3500 and 7000 ms.
   */
  private int displayDuration = 3500;

  /**
   * Exceptions are swallowed, so a view that is already gone is ignored. The dismiss message is
   * dispatched at once on the calling thread, so the secondary copy is removed before this returns.
   */
  private synchronized void removeMainView() {
    try {
      if (mainView != null
          && windowManager != null) {
        messageHandler.dispatchMessage(messageHandler.obtainMessage(MESSAGE_WINDOW_DISMISS));
        windowManager.removeView(mainView);
        mainView = null;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Async task
   */
  public class WeatherFetchTask extends AsyncTask {

    /**
     * Ignores its parameters and reads the asrText field, so it uses whatever value that field
     * holds when the background work runs.
     */
    protected String fetchWeather(String... params) {
      return weatherUtil.getWeatherInfoWithAsrText(asrText);
    }

    /**
     * Runs on the main thread through onPostExecute. An empty result speaks a failure message and
     * leaves any card on screen.
     */
    protected void handleResult(String result) {
      if (TextUtils.isEmpty(result)) {
        SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉,天气查询失败!");
      } else {
        String weatherStr = result;
        int dayIndex = -1;
        // The catch keeps whatever was parsed before it failed: plain text stays the advice with
        // dayIndex -1, which selects the four-day overview, and a JSON object with "weather" but
        // no "dayIndex" also ends up with -1.
        try {
          JSONObject resultJson = new JSONObject(result);
          weatherStr = resultJson.getString("weather");
          dayIndex = resultJson.getInt("dayIndex");
        } catch (JSONException e) {
        }
        // The advice is spoken first. removeMainView then clears any earlier card, its secondary
        // copy and pending show messages, so a new card replaces the old one rather than stacking
        // on it.
        speakWeatherAdvice(weatherStr);
        removeMainView();
        showWeather(weatherStr, dayIndex);
      }
    }

    protected void handleProgress(Integer... values) {

    }

    @Override
    protected Object doInBackground(Object[] params) {
      // execute is given an empty String array, which the raw varargs call passes through as the
      // params array itself, so this cast holds.
      return fetchWeather((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
      handleResult((String) result);
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
      handleProgress((Integer[]) values);
    }
  }

  /**
   * 消息处理
   */
  private static final int MESSAGE_WINDOW_DISMISS = 2;
  private static final int MESSAGE_WINDOW_SHOW = 1;
  private static final int MESSAGE_WINDOW_SHOW_SECONDARY = 3;
  /**
   * Built in a field initializer without a looper, so it binds to the looper of the thread that
   * creates the service, the main thread for services.
   */
  private final Handler messageHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);

      switch (msg.what) {
      case MESSAGE_WINDOW_SHOW:
        // Each SHOW removes mainView if it is still attached, adds it again and re-posts itself
        // every displayDuration. Failures are swallowed, but the re-post still happens while not
        // cancelled.
        if (!isCancelled()) {
          try {
            if (windowManager != null
                && mainView != null) {
              if (mainView.isAttachedToWindow()) {
                windowManager.removeView(mainView);
                windowManager.addView(mainView, mainLayoutParams);
              } else {
                windowManager.addView(mainView, mainLayoutParams);
              }
              mainView.bringToFront();
            }
          } catch (Exception ex) {
          }
          messageHandler.sendEmptyMessageDelayed(MESSAGE_WINDOW_SHOW, displayDuration);
        }
        break;

      case MESSAGE_WINDOW_DISMISS:
        // Both pending show messages are dropped before cancelled is set, so no queued re-add
        // survives a dismiss. Only the secondary copy is removed here; callers remove mainView
        // themselves.
        messageHandler.removeMessages(MESSAGE_WINDOW_SHOW);
        messageHandler.removeMessages(MESSAGE_WINDOW_SHOW_SECONDARY);
        cancelled = true;
        if (windowManager != null && secondaryView != null) {
          try {
            windowManager.removeView(secondaryView);
          } catch (Exception ex) {
          }
          secondaryView = null;
        }
        break;

      case MESSAGE_WINDOW_SHOW_SECONDARY:
        if (!isCancelled()) {
          try {
            if (windowManager != null
                && secondaryView != null) {
              if (secondaryView.isAttachedToWindow()) {
                windowManager.removeView(secondaryView);
                windowManager.addView(secondaryView, secondaryLayoutParams);
              } else {
                windowManager.addView(secondaryView, secondaryLayoutParams);
              }
              mainView.bringToFront();
            }
          } catch (Exception ex) {
          }
          messageHandler.sendEmptyMessageDelayed(MESSAGE_WINDOW_SHOW_SECONDARY, displayDuration);
        }
        break;

      }
    }
  };

  private static boolean isCancelled() {
    return cancelled;
  }

  /**
   * Empty advice shows nothing. A dayIndex of zero or more picks the single-day card for that list
   * index; a negative one picks the overview.
   */
  private void showWeather(String weatherStr, int dayIndex) {
    if (TextUtils.isEmpty(weatherStr)) {
      return;
    }
    if (dayIndex >= 0) {
      showWeatherForDay(dayIndex, weatherStr);
    } else {
      showWeatherOverview(weatherStr);
    }
  }

  private void showWeatherForDay(int dayIndex, String weatherStr) {
    ArrayList<WeatherInfo> weatherInfoList = weatherUtil.getWeatherInfoList();
    // Both card kinds demand at least four forecast entries, though the single-day card reads only
    // the one at dayIndex.
    if (weatherInfoList == null || weatherInfoList.size() < 4) {
      return;
    }

    final WindowManager.LayoutParams param = new WindowManager.LayoutParams();

    windowManager = (WindowManager) (getApplicationContext().getSystemService(WINDOW_SERVICE));
    ScreenUtils.setCustomDensity(this);

    // Get the Screen Density.
    DisplayMetrics metrics = new DisplayMetrics();
    windowManager.getDefaultDisplay().getMetrics(metrics);

    // Before API level 23 there is no runtime overlay check, so the flag stays true there.
    boolean bCanDrawOverlay = true;

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
      bCanDrawOverlay = (Settings.canDrawOverlays(this));
    }

    // Window type by target SDK and permission: below O, TYPE_PHONE with permission and TYPE_TOAST
    // without; at O or above, TYPE_APPLICATION_OVERLAY with permission, otherwise the method logs
    // and returns before inflating, leaving mainView and cancelled untouched.
    if (BaseUtils.getTargetSdkVersion(context) < Build.VERSION_CODES.O) {
      if (bCanDrawOverlay) {
        param.type = WindowManager.LayoutParams.TYPE_PHONE;
      } else {
        param.type = WindowManager.LayoutParams.TYPE_TOAST;
      }
    } else {
      if (bCanDrawOverlay) {
        param.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
      } else {
        MyLog.e(TAG, "overlay error!");
        return;
      }
    }

    param.format = PixelFormat.RGBA_8888;

    param.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    // Only a permitted overlay dims what lies behind it; both cases keep FLAG_NOT_TOUCH_MODAL so
    // touches outside the card reach the windows behind it.
    if (bCanDrawOverlay) {
      param.dimAmount = 0.5f;
      param.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
          | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
    } else {
      param.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
    }

    param.gravity = Gravity.CENTER;
    int dialogWidth =
        context.getResources().getDimensionPixelSize(2131102144);
    int dialogHeight =
        context.getResources().getDimensionPixelSize(2131101988);
    param.width = dialogWidth;
    param.height = dialogHeight;

    LayoutInflater Inflater = LayoutInflater.from(WeatherService.this);
    mainView = (LinearLayout) Inflater.inflate(2131427510, null);

    // Focusable so the card can receive the back key handled in the key listener below.
    mainView.setFocusable(true);

    mainView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        try {
          // A tap removes the card at once and queues the dismiss for the secondary copy, but does
          // not stop the service. The countdown keeps running and later stops it; by then mainView
          // is null, so its removeMainView does nothing.
          windowManager.removeView(mainView);
        } catch (Exception ex) {
        }
        messageHandler.sendEmptyMessage(MESSAGE_WINDOW_DISMISS);
        mainView = null;
        SpeechUtils.sendSynthesizerAudioAction(context, "asr.audio.cancel");
      }
    });

    mainView.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Both press and release of back are consumed by returning true, but only ACTION_DOWN
        // tears down, so one press acts once.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
          if (event.getAction() == KeyEvent.ACTION_DOWN) {
            removeMainView();
            SpeechUtils.sendSynthesizerAudioAction(context,
                "asr.audio.cancel.synthesizer");
            stopSelf();
          }
          return true;
        }
        return false;
      }
    });

    // If the chosen window type is refused, the view is retried as TYPE_TOAST, and removeView
    // clears any partial attach. If the second addView fails too, nothing is shown and this
    // method returns.
    try {
      windowManager.addView(mainView, param);
    } catch (Exception ex) {
      MyLog.e(TAG, "create type_system_alert error!!");
      param.type = WindowManager.LayoutParams.TYPE_TOAST;
      try {
        windowManager.removeView(mainView);
      } catch (Exception ignored) {
      }
      try {
        windowManager.addView(mainView, param);
      } catch (Exception e) {
        mainView = null;
        return;
      }
    }

    // dayIndex is used directly as the list index.
    WeatherInfo weatherInfo0 = weatherInfoList.get(dayIndex);
    TextView textView = mainView.findViewById(R.id.textview_city);
    textView.setText(weatherUtil.getCityName());
    textView = mainView.findViewById(R.id.textview_weather_description);
    textView.setText(weatherInfo0.description);
    textView = mainView.findViewById(R.id.textview_temp_range);
    // Low and high temperatures are joined with a slash, each first passed through
    // WordsUtils.deleteSpecialWord along with its label prefix.
    String tempRange = WordsUtils.deleteSpecialWord(weatherInfo0.tempL, "低温 ")
        + "/" + WordsUtils.deleteSpecialWord(weatherInfo0.tempH, "高温 ");
    textView.setText(tempRange);
    textView = mainView.findViewById(R.id.textview_temp_now);
    textView.setText(weatherUtil.getTempNow());

    ImageView imageView = mainView.findViewById(R.id.imageview_weather_icon);
    imageView.setImageResource(getWeatherIconResId(weatherInfo0.description));

    textView = mainView.findViewById(R.id.textview_weather_advice);
    // Four leading spaces indent the advice text.
    textView.setText("    " + weatherStr);

    textView = mainView.findViewById(R.id.textview_weather_day);
    // "明天" and "明日" are tested first, and "大后天" before "后天" because the latter is contained in it:
    // advice "大后天多云" gets the label "大后天", not "后天". With no match the label stays "今天".
    String dayStr = "今天";
    if (weatherStr.contains("明天") || weatherStr.contains("明日")) {
      dayStr = "明天";
    } else if (weatherStr.contains("大后天")) {
      dayStr = "大后天";
    } else if (weatherStr.contains("后天")) {
      dayStr = "后天";
    }
    textView.setText(dayStr);

    // auto disappear
    mainView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    // Integer division: 60 characters give 60 / 4 + 5 = 20 ticks, about 21 seconds on screen; 20
    // characters give 10, raised to the floor of 15.
    int length = weatherStr.length();
    countdown = length / 4 + 5;
    countdown = Math.max(countdown, 15);
    // Removing before posting keeps a single tick chain alive when a new card replaces an old one.
    handler.removeCallbacks(countdownRunnable);
    handler.postDelayed(countdownRunnable, 1000);

    // Reached only when the target SDK is below O, because at O or above a missing permission
    // returned early; the window type here is TYPE_TOAST.
    if (!bCanDrawOverlay) {
      // second copy of the view, shown in turn when overlays are not allowed
      mainLayoutParams = new WindowManager.LayoutParams();
      mainLayoutParams.copyFrom(param);
      // Inflated from the same layout and filled with the same data so either copy shows the same
      // card; unlike mainView, it gets no click or key listener.
      secondaryView = (LinearLayout) Inflater.inflate(2131427510, null);

      secondaryLayoutParams = new WindowManager.LayoutParams();
      secondaryLayoutParams.copyFrom(param);
      textView = secondaryView.findViewById(R.id.textview_city);
      textView.setText(weatherUtil.getCityName());
      textView = secondaryView.findViewById(R.id.textview_weather_description);
      textView.setText(weatherInfo0.description);
      textView = secondaryView.findViewById(R.id.textview_temp_range);
      tempRange = WordsUtils.deleteSpecialWord(weatherInfo0.tempL, "低温 ")
          + "/" + WordsUtils.deleteSpecialWord(weatherInfo0.tempH, "高温 ");
      textView.setText(tempRange);
      textView = secondaryView.findViewById(R.id.textview_temp_now);
      textView.setText(weatherUtil.getTempNow());

      imageView = secondaryView.findViewById(R.id.imageview_weather_icon);
      imageView.setImageResource(getWeatherIconResId(weatherInfo0.description));

      textView = secondaryView.findViewById(R.id.textview_weather_advice);
      textView.setText("    " + weatherStr);

      textView = secondaryView.findViewById(R.id.textview_weather_day);
      dayStr = "今天";
      if (weatherStr.contains("明天") || weatherStr.contains("明日")) {
        dayStr = "明天";
      } else if (weatherStr.contains("大后天")) {
        dayStr = "大后天";
      } else if (weatherStr.contains("后天")) {
        dayStr = "后天";
      }
      textView.setText(dayStr);

      // The first secondary add comes at half a period, the first main re-add at a full period;
      // each then repeats every displayDuration.
      messageHandler.sendEmptyMessageDelayed(MESSAGE_WINDOW_SHOW_SECONDARY, displayDuration / 2);
      messageHandler.sendEmptyMessageDelayed(MESSAGE_WINDOW_SHOW, displayDuration);
    }

    // Cleared last: the removeMainView call in handleResult set it to true when a card existed,
    // and while it is true the messages just queued would do nothing. Early returns above leave
    // the flag as it was.
    cancelled = false;
  }

  /**
   * Entry 0 gets the full block with city, current temperature and icon; entries 1 to 3 get a
   * description, a range and an icon each, and only entry 3 also gets its week label.
   */
  private void showWeatherOverview(String weatherStr) {
    ArrayList<WeatherInfo> weatherInfoList = weatherUtil.getWeatherInfoList();
    if (weatherInfoList == null || weatherInfoList.size() < 4) {
      return;
    }

    final WindowManager.LayoutParams param = new WindowManager.LayoutParams();

    windowManager = (WindowManager) (getApplicationContext().getSystemService(WINDOW_SERVICE));
    ScreenUtils.setCustomDensity(this);

    // Get the Screen Density.
    DisplayMetrics metrics = new DisplayMetrics();
    windowManager.getDefaultDisplay().getMetrics(metrics);

    boolean bCanDrawOverlay = true;

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
      bCanDrawOverlay = (Settings.canDrawOverlays(this));
    }

    if (BaseUtils.getTargetSdkVersion(context) < Build.VERSION_CODES.O) {
      if (bCanDrawOverlay) {
        param.type = WindowManager.LayoutParams.TYPE_PHONE;
      } else {
        param.type = WindowManager.LayoutParams.TYPE_TOAST;
      }
    } else {
      if (bCanDrawOverlay) {
        param.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
      } else {
        MyLog.e(TAG, "overlay error!");
        return;
      }
    }

    param.format = PixelFormat.RGBA_8888;

    param.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    if (bCanDrawOverlay) {
      param.dimAmount = 0.5f;
      param.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
          | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
    } else {
      param.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
    }

    param.gravity = Gravity.CENTER;
    int dialogWidth =
        context.getResources().getDimensionPixelSize(2131102144);
    int dialogHeight =
        context.getResources().getDimensionPixelSize(2131101988);
    param.width = dialogWidth;
    param.height = dialogHeight;

    LayoutInflater Inflater = LayoutInflater.from(WeatherService.this);
    mainView = (LinearLayout) Inflater.inflate(2131427511, null);

    mainView.setFocusable(true);

    mainView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Here the dismiss is queued before removal, unlike the single-day card; the order has no
        // effect because the message runs later on the same main thread.
        messageHandler.sendEmptyMessage(MESSAGE_WINDOW_DISMISS);

        try {
          windowManager.removeView(mainView);
        } catch (Exception ex) {
        }
        mainView = null;
        SpeechUtils.sendSynthesizerAudioAction(context, "asr.audio.cancel");
      }
    });

    mainView.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
          if (event.getAction() == KeyEvent.ACTION_DOWN) {
            removeMainView();
            SpeechUtils.sendSynthesizerAudioAction(context,
                "asr.audio.cancel.synthesizer");
            stopSelf();
          }
          return true;
        }
        return false;
      }
    });

    try {
      windowManager.addView(mainView, param);
    } catch (Exception ex) {
      MyLog.e(TAG, "create type_system_alert error!!");
      param.type = WindowManager.LayoutParams.TYPE_TOAST;
      try {
        windowManager.removeView(mainView);
      } catch (Exception ignored) {
      }
      try {
        windowManager.addView(mainView, param);
      } catch (Exception e) {
        mainView = null;
        return;
      }
    }

    // The overview always starts at list index 0; the advice string is used only for the countdown
    // length.
    WeatherInfo weatherInfo0 = weatherInfoList.get(0);
    TextView textView = mainView.findViewById(R.id.textview_city);
    textView.setText(weatherUtil.getCityName());
    textView = mainView.findViewById(R.id.textview_weather_description);
    textView.setText(weatherInfo0.description);
    textView = mainView.findViewById(R.id.textview_temp_range);
    String tempRange = WordsUtils.deleteSpecialWord(weatherInfo0.tempL, "低温 ")
        + "/" + WordsUtils.deleteSpecialWord(weatherInfo0.tempH, "高温 ");
    textView.setText(tempRange);
    textView = mainView.findViewById(R.id.textview_temp_now);
    textView.setText(weatherUtil.getTempNow());

    ImageView imageView = mainView.findViewById(R.id.imageview_weather_icon);
    imageView.setImageResource(getWeatherIconResId(weatherInfo0.description));

    WeatherInfo info = weatherInfoList.get(1);
    textView = mainView.findViewById(R.id.textview_next1_description);
    textView.setText(info.description);
    textView = mainView.findViewById(R.id.textview_next1_temp_range);
    tempRange = WordsUtils.deleteSpecialWord(info.tempL, "低温 ")
        + "/" + WordsUtils.deleteSpecialWord(info.tempH, "高温 ");
    textView.setText(tempRange);
    imageView = mainView.findViewById(R.id.imageview_next1_weather_icon);
    imageView.setImageResource(getWeatherIconResId(info.description));

    info = weatherInfoList.get(2);
    textView = mainView.findViewById(R.id.textview_next2_description);
    textView.setText(info.description);
    textView = mainView.findViewById(R.id.textview_next2_temp_range);
    tempRange = WordsUtils.deleteSpecialWord(info.tempL, "低温 ")
        + "/" + WordsUtils.deleteSpecialWord(info.tempH, "高温 ");
    textView.setText(tempRange);
    imageView = mainView.findViewById(R.id.imageview_next2_weather_icon);
    imageView.setImageResource(getWeatherIconResId(info.description));

    info = weatherInfoList.get(3);
    textView = mainView.findViewById(R.id.textview_next3_week);
    textView.setText(info.week);
    textView = mainView.findViewById(R.id.textview_next3_description);
    textView.setText(info.description);
    textView = mainView.findViewById(R.id.textview_next3_temp_range);
    tempRange = WordsUtils.deleteSpecialWord(info.tempL, "低温 ")
        + "/" + WordsUtils.deleteSpecialWord(info.tempH, "高温 ");
    textView.setText(tempRange);
    imageView = mainView.findViewById(R.id.imageview_next3_weather_icon);
    imageView.setImageResource(getWeatherIconResId(info.description));

    // auto disappear
    mainView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    // Same countdown rule as the single-day card: length / 4 + 5 ticks, at least 15.
    int length = weatherStr.length();
    countdown = length / 4 + 5;
    countdown = Math.max(countdown, 15);
    handler.removeCallbacks(countdownRunnable);
    handler.postDelayed(countdownRunnable, 1000);

    if (!bCanDrawOverlay) {
      // second copy of the view, shown in turn when overlays are not allowed
      mainLayoutParams = new WindowManager.LayoutParams();
      mainLayoutParams.copyFrom(param);
      secondaryView = (LinearLayout) Inflater.inflate(2131427511, null);

      secondaryLayoutParams = new WindowManager.LayoutParams();
      secondaryLayoutParams.copyFrom(param);
      // Re-read from index 0, the same entry that filled mainView above.
      weatherInfo0 = weatherInfoList.get(0);
      textView = secondaryView.findViewById(R.id.textview_city);
      textView.setText(weatherUtil.getCityName());
      textView = secondaryView.findViewById(R.id.textview_weather_description);
      textView.setText(weatherInfo0.description);
      textView = secondaryView.findViewById(R.id.textview_temp_range);
      tempRange = WordsUtils.deleteSpecialWord(weatherInfo0.tempL, "低温 ")
          + "/" + WordsUtils.deleteSpecialWord(weatherInfo0.tempH, "高温 ");
      textView.setText(tempRange);
      textView = secondaryView.findViewById(R.id.textview_temp_now);
      textView.setText(weatherUtil.getTempNow());
      imageView = secondaryView.findViewById(R.id.imageview_weather_icon);
      imageView.setImageResource(getWeatherIconResId(weatherInfo0.description));

      info = weatherInfoList.get(1);
      textView = secondaryView.findViewById(R.id.textview_next1_description);
      textView.setText(info.description);
      textView = secondaryView.findViewById(R.id.textview_next1_temp_range);
      tempRange = WordsUtils.deleteSpecialWord(info.tempL, "低温 ")
          + "/" + WordsUtils.deleteSpecialWord(info.tempH, "高温 ");
      textView.setText(tempRange);
      imageView = secondaryView.findViewById(R.id.imageview_next1_weather_icon);
      imageView.setImageResource(getWeatherIconResId(info.description));

      info = weatherInfoList.get(2);
      textView = secondaryView.findViewById(R.id.textview_next2_description);
      textView.setText(info.description);
      textView = secondaryView.findViewById(R.id.textview_next2_temp_range);
      tempRange = WordsUtils.deleteSpecialWord(info.tempL, "低温 ")
          + "/" + WordsUtils.deleteSpecialWord(info.tempH, "高温 ");
      textView.setText(tempRange);
      imageView = secondaryView.findViewById(R.id.imageview_next2_weather_icon);
      imageView.setImageResource(getWeatherIconResId(info.description));

      info = weatherInfoList.get(3);
      textView = secondaryView.findViewById(R.id.textview_next3_week);
      textView.setText(info.week);
      textView = secondaryView.findViewById(R.id.textview_next3_description);
      textView.setText(info.description);
      textView = secondaryView.findViewById(R.id.textview_next3_temp_range);
      tempRange = WordsUtils.deleteSpecialWord(info.tempL, "低温 ")
          + "/" + WordsUtils.deleteSpecialWord(info.tempH, "高温 ");
      textView.setText(tempRange);
      imageView = secondaryView.findViewById(R.id.imageview_next3_weather_icon);
      imageView.setImageResource(getWeatherIconResId(info.description));

      // Same alternating schedule as the single-day card: secondary first at half a period, main
      // at a full period.
      messageHandler.sendEmptyMessageDelayed(MESSAGE_WINDOW_SHOW_SECONDARY, displayDuration / 2);
      messageHandler.sendEmptyMessageDelayed(MESSAGE_WINDOW_SHOW, displayDuration);
    }

    cancelled = false;
  }

  // maps a weather description to its icon drawable
  private int getWeatherIconResId(String description) {
    // The first matching test wins, so combined tests and longer words come before the words they
    // contain: "特大暴雨" before "大暴雨" before "暴雨", "雷阵雨" before "阵雨", "强沙尘暴" before "沙尘暴". For
    // example "雷阵雨" misses the first three tests and stops at the fourth, never reaching "阵雨" or
    // plain "雨".
    if (description.contains("雪") && description.contains("雨")) {
      return 2131165600;
    }
    if (description.contains("多云")) {
      return 2131165589;
    }
    if (description.contains("冰雹")) {
      return 2131165599;
    }
    if (description.contains("雷阵雨")) {
      return 2131165598;
    }
    if (description.contains("阵雨")) {
      return 2131165597;
    }
    if (description.contains("晴") && description.contains("雨")) {
      return 2131165583;
    }
    if (description.contains("晴")) {
      return 2131165578;
    }
    if (description.contains("暴雪")) {
      return 2131165587;
    }
    if (description.contains("大雪")) {
      return 2131165586;
    }
    if (description.contains("中雪")) {
      return 2131165585;
    }
    if (description.contains("小雪")) {
      return 2131165584;
    }
    if (description.contains("冻雨") || description.contains("冰雨")) {
      return 2131165591;
    }

    if (description.contains("特大暴雨")) {
      return 2131165582;
    }
    if (description.contains("大暴雨")) {
      return 2131165581;
    }
    if (description.contains("暴雨")) {
      return 2131165580;
    }
    if (description.contains("大雨")) {
      return 2131165579;
    }
    if (description.contains("中雨")) {
      return 2131165602;
    }
    if (description.contains("雨")) {
      return 2131165601;
    }

    if (description.contains("阴")) {
      return 2131165593;
    }
    if (description.contains("霾")) {
      return 2131165588;
    }
    if (description.contains("浮尘")) {
      return 2131165594;
    }
    if (description.contains("雾")) {
      return 2131165590;
    }

    if (description.contains("强沙尘暴")) {
      return 2131165596;
    }
    if (description.contains("沙尘暴")) {
      return 2131165592;
    }

    if (description.contains("扬沙")) {
      return 2131165595;
    }


    // Fallback icon when no keyword matches.
    return 2131165577;
  }

  /**
   * The day word comes from the query, not from the advice; the initial value is overwritten in
   * every branch, and "今天" is used when no day is named.
   */
  private void speakWeatherAdvice(String advice) {
    if (TextUtils.isEmpty(advice)) {
      return;
    }
    String dayStr = "明天";
    if (asrText.contains("明天") || asrText.contains("明日")) {
      dayStr = "明天";
    } else if (asrText.contains("大后天")) {
      dayStr = "大后天";
    } else if (asrText.contains("后天")) {
      dayStr = "后天";
    } else {
      dayStr = "今天";
    }
    // Only queries mentioning rain, an umbrella or washing a car get a rewritten sentence, picked
    // by the first match in the advice: rain, then snow, then hail, haze, sand or dust, then sunny
    // or cloudy. For a query "明天要带伞吗" and advice containing "雨", the spoken sentence starts with
    // "明天" and gives the rain advice.
    if(!TextUtils.isEmpty(asrText)
        && (asrText.contains("雨") || asrText.contains("带伞") || asrText.contains("洗车"))){
      // 下雨相关
      if(advice.contains("雨")){
        advice = dayStr +"有雨，注意带伞，不适宜洗车。";
        SpeechUtils.sendAudioTextToSynthesizerService(context, advice);
        return;
      }else if(advice.contains("雪")){
        advice = dayStr +"有雪，注意保暖，不适宜洗车。";
        SpeechUtils.sendAudioTextToSynthesizerService(context, advice);
        return;
      }else if(advice.contains("冰雹") || advice.contains("霾")||advice.contains("沙")||advice.contains("尘")){
        advice = dayStr +"天气不太好，带伞没用，不适宜洗车，注意安全防护。";
        SpeechUtils.sendAudioTextToSynthesizerService(context, advice);
        return;
      }else if(advice.contains("晴")||advice.contains("多云")){
        advice = dayStr +"天气不错，不用带伞，也可以洗洗您的爱车。";
        SpeechUtils.sendAudioTextToSynthesizerService(context, advice);
        return;
      }
    }
    // Reached for other queries, or when the advice matches none of the keywords above; the advice
    // is spoken unchanged.
    SpeechUtils.sendAudioTextToSynthesizerService(context, advice);
  }

  /**
   * Returns false without starting anything for empty text; true only means a fetch was started,
   * and a failed fetch is reported by voice in handleResult.
   */
  public boolean queryWeather(String asrText) {
    MyLog.d(TAG, "raw text:" + asrText);
    if (TextUtils.isEmpty(asrText)) {
      return false;
    }
    this.asrText = asrText;

    // Each call starts a new task, and all of them read the single shared asrText field.
    new WeatherFetchTask().execute(new String[0]);

    return true;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Binding is not supported; the service is driven only by start intents.
    return null;
  }

  @Override
  public void onCreate() {
    MyLog.d(TAG, "onCreate");
    super.onCreate();
    // The service itself serves as the context for speech requests and resource lookups.
    context = this;
    weatherUtil = WeatherUtil.getInstance(this);
    mainView = null;
    windowManager = null;
    // Runs the countdown on the main looper, the same thread that adds and removes the views.
    handler = new Handler(getMainLooper());
  }

  @Override
  public void onDestroy() {
    MyLog.d(TAG, "onDestroy");
    super.onDestroy();
    try {
      if (mainView != null) {
        // The dismiss is queued rather than dispatched, so the secondary copy is removed only
        // after this method returns.
        messageHandler.sendEmptyMessage(MESSAGE_WINDOW_DISMISS);
        windowManager.removeView(mainView);
        mainView = null;
      }
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The query and the cancel extras are checked independently, so one intent can carry both; the
    // query is started first and the cancel then removes any card and stops the service.
    if (intent != null) {
      Bundle bundle = intent.getExtras();

      if (bundle != null) {
        String asrText = bundle.getString("asr.weather.query");
        if (!TextUtils.isEmpty(asrText)) {
          queryWeather(asrText);
        }

        String action = bundle.getString("asr.weather");
        if (!TextUtils.isEmpty(action)) {
          if (action.equals("asr.weather.cancel")) {
            removeMainView();
            stopSelf();
          }
        }
      }
    }
    // Returns the restart mode chosen by the base Service class.
    return super.onStartCommand(intent, flags, startId);
  }

}
