/*
 * Runs a started-only service that receives speech recognition results and control messages
 * through intent extras, and forwards them to a SemanticAnalyzeMainTask controller. Each
 * recognition text starts a fresh worker thread that runs the controller. Prompt messages show a
 * floating overlay with a countdown button. The overlay state (mLayout, mWindowManager, countdown)
 * is shared by the show, remove, cancel and countdown paths, all of which run on the main looper
 * through the handler. onCreate must run first, since it builds the controller and the handler
 * that the other paths use.
 */
package com.sellator.quavador.analyze;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellator.quavador.R;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.ScreenUtils;

import app.semantic.SemanticAnalyzeMainTask;

public class SemanticAnalyzeService extends Service {
	/**
	 * Holds the worker started for the latest recognition text, so that a newer text can interrupt
	 * it before a replacement starts.
	 */
	private Thread analyzeThread = null;

	private Context appContext;
	private SemanticAnalyzeMainTask controller;
	LinearLayout mLayout;
	WindowManager mWindowManager;
	Handler handler;
	private String logTag = SemanticAnalyzeService.class.getSimpleName();


	/**
	 * Seconds left on the prompt button; showPromptOverlay resets it to 3 and countdownRunnable
	 * decrements it once per second.
	 */
	int countdown = 3;
	/**
	 * Ticks once per second. Starting from 3 it shows 2, 1, 0, then -1, at which point it stops
	 * rescheduling and removes the overlay, about four seconds after the prompt appeared.
	 */
	Runnable countdownRunnable = new Runnable() {
		@Override
		public void run() {
			countdown--;
			handler.postDelayed(countdownRunnable, 1000);
			if (mLayout != null) {
				Button focusButton = mLayout.findViewById(R.id.focusButton);
				focusButton.setText("继续执行 " + countdown + "s");
			}
			if (countdown < 0) {
				// This removes the post made just above, so the final tick does not keep running
				// after the overlay is gone.
				handler.removeCallbacks(countdownRunnable);
				removeOverlay();
			}
		}
	};

	/**
	 * Marks the controller as interrupted and closes any prompt, so a cancel works whether or not
	 * an overlay is showing.
	 */
	private void cancelRecognition() {
		try {
			if (null != controller) {
				controller.markInterrupted();
			}
			if (mLayout != null && mWindowManager != null) {
				mWindowManager.removeView(mLayout);
				mLayout = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The single shared teardown for the overlay; the null checks make repeated calls harmless.
	 */
	private synchronized void removeOverlay() {
		try {
			if (mLayout != null && mWindowManager != null) {
				mWindowManager.removeView(mLayout);
				mLayout = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showPromptOverlay(String appName) {
		WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams();
		mWindowManager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);

		ScreenUtils.setCustomDensity(this);

		DisplayMetrics metrics = new DisplayMetrics();
		mWindowManager.getDefaultDisplay().getMetrics(metrics);

		boolean allowOverlay = true;
		// Before API level M, no runtime overlay permission exists, so overlay drawing is assumed
		// to be allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			allowOverlay = Settings.canDrawOverlays(this);
		}

		int targetSDK = BaseUtils.getTargetSdkVersion(appContext);
		// The window type depends on the app's target SDK. Older targets use TYPE_PHONE, or
		// TYPE_TOAST without permission. Newer targets need TYPE_APPLICATION_OVERLAY and give up
		// entirely without permission.
		if (targetSDK < Build.VERSION_CODES.O) {
			if (allowOverlay) {
				mLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
			} else {
				mLayoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
			}
		} else {
			if (allowOverlay) {
				mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
			} else {
				MyLog.e(logTag, "overlay error!");
				return;
			}
		}
		mLayoutParams.format = PixelFormat.RGBA_8888;
		mLayoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		mLayoutParams.dimAmount = 0.5f;
		mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		mLayoutParams.gravity = Gravity.CENTER | Gravity.TOP;
		int w_panel = getResources().getDimensionPixelSize(R.dimen.w_panel);
		int y_offset = getResources().getDimensionPixelSize(R.dimen.y_offset);

		mLayoutParams.width = w_panel;
		mLayoutParams.height = y_offset;

		LayoutInflater inflater = LayoutInflater.from(this);
		// Any running countdown and any earlier prompt are cleared first, so only one overlay and
		// one timer exist at a time.
		handler.removeCallbacks(countdownRunnable);
		removeOverlay();
		mLayout = (LinearLayout) inflater.inflate(R.layout.prompt_overlay, null);
		mLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWindowManager.removeView(mLayout);
				mLayout = null;
			}
		});

		// If the chosen window type is rejected, the code retries once with TYPE_TOAST. If that
		// also fails, it returns before the countdown is posted, leaving mLayout null.
		try {
			mWindowManager.addView(mLayout, mLayoutParams);
		} catch (Exception e) {
			MyLog.e(logTag, "create type_system_alert error!!");
			mLayoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
			try {
				mWindowManager.addView(mLayout, mLayoutParams);
			} catch (Exception e2) {
				mLayout = null;
				return;
			}
		}

		TextView tvInfo = mLayout.findViewById(R.id.textView);
		Button focusButton = mLayout.findViewById(R.id.focusButton);
		mLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		String strInfo = "亲，即将打开\"" + appName + "\"，是否继续？";
		tvInfo.setText(strInfo);

		// The countdown is reset before the first tick is posted at the end of this method, so
		// every prompt starts at 3 seconds.
		countdown = 3;
		String focusBtnText = "继续执行 " + countdown + "s";
		focusButton.setText(focusBtnText);
		focusButton.setFocusable(true);
		focusButton.requestFocus();

		focusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirming clears the controller's interrupt flags. This is the counterpart of
				// markInterrupted in cancelRecognition; a countdown timeout only removes the
				// overlay.
				controller.clearInterruptFlags();
				mWindowManager.removeView(mLayout);
				mLayout = null;
			}
		});
		handler.postDelayed(countdownRunnable, 1000);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		MyLog.d(logTag, "oncreate");
		appContext = this;
		controller = new SemanticAnalyzeMainTask(this);

		mLayout = null;
		mWindowManager = null;
		// The handler is bound to the main looper, so countdown ticks and view updates run on the
		// UI thread.
		handler = new Handler(getMainLooper());
	}

	@Override
	public void onDestroy() {
		MyLog.d(logTag, "onDestroy===========");
		super.onDestroy();
		// removeView can throw if the view is already detached, so failures here are only printed.
		try {
			if (mLayout != null) {
				mWindowManager.removeView(mLayout);
				mLayout = null;
			}
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The three extras are checked independently and in order (result, prompt, action), so a
		// single intent may trigger more than one of them.
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String asrResult = bundle.getString("asr.Result");
				if (!TextUtils.isEmpty(asrResult)) {
					MyLog.d(logTag, "get asr text:" + asrResult);
					// The same controller instance is reused. It receives the new text before the
					// old thread is interrupted and a new thread is started on it.
					controller.setAsrText(asrResult);
					if (null != analyzeThread && analyzeThread.isAlive()) {
						analyzeThread.interrupt();
					}
					analyzeThread = new Thread(controller);
					analyzeThread.start();
				}
				String asrPrompt = bundle.getString("asr.prompt");
				if (!TextUtils.isEmpty(asrPrompt)) {
					MyLog.d(logTag, "show asr prompt:" + asrPrompt);
					// A prompt with the close value removes the overlay; any other prompt value is
					// shown as the app name in a new overlay.
					if ("asr.prompt.close".equals(asrPrompt)) {
						if (null != mLayout) {
							removeOverlay();
						}
					} else {
						showPromptOverlay(asrPrompt);
					}
				}
				String asrAction = bundle.getString("asr.action");
				if (!TextUtils.isEmpty(asrAction)) {
					MyLog.d(logTag, "receive action msg:" + asrAction);
					if (asrAction.equals("asr.cancel")) {
						cancelRecognition();
					} else if (asrAction.equals("asr.action.reload.jar.live")) {// 直播
						// Each reload action acts only when its path or package extra is present;
						// otherwise it is silently ignored.
						if (bundle.containsKey("from")) {
							String jarPath = bundle.getString("from");
							controller.onLiveAppChanged(jarPath);
						}
					} else if (asrAction.equals("asr.action.reload.jar.video")) {// 视频
						if (bundle.containsKey("from")) {
							String jarPath = bundle.getString("from");
							controller.onVideoAppChanged(jarPath);
						}
					} else if (asrAction.equals("asr.action.reload.jar.ktv")) {
						if (bundle.containsKey("from")) {
							String jarPath = bundle.getString("from");
							controller.onKaraokeChanged(jarPath);
						}
					} else if (asrAction.equals("asr.action.reload.jar.music")) {
						if (bundle.containsKey("from")) {
							String jarPath = bundle.getString("from");
							controller.onMusicAppChanged(jarPath);
						}
					} else if (asrAction.equals("asr.action.reload.package")) {
						if (bundle.containsKey("packageName")) {
							String packageName = bundle.getString("packageName");
							controller.onAppReloaded(packageName);
						}
					} else if (asrAction.equals("asr.action.reload.open.apps")) {
						controller.clearCommandCache();
					}
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
