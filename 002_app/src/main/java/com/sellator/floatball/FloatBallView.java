/*
 * Floating ball view that sits in its own window: a small ball that swaps to a big one while
 * pressed, fades after idle time, and reacts to touches on a separate touch area. A press held for
 * 300 ms vibrates and enters drag mode, in which moves reposition the whole window. A quick
 * release sends a voice key-down action to the monitor service, and any other release runs
 * performAction. The touch listener, the delayed long-press runnable, the fade handler and
 * performAction share the pressed, dragging and state fields and the stored window params.
 */
package com.sellator.floatball;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sellator.quavador.R;
import com.sellator.quavador.launcher.Launcher;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.ScreenUtils;
import com.sellator.quavador.utils.SpeechUtils;

import app.device.SystemHelper;

import java.lang.reflect.Field;

public class FloatBallView extends LinearLayout {
	private Context context;
	private Vibrator vibrator;
	private WindowManager windowManager;
	private WindowManager.LayoutParams windowParams;
	private ImageView smallBall;
	private ImageView bigBall;
	private ImageView touchArea;
	private String logTag = "FloatBall";

	// zoom percent in height and width
	private float scale = 1.0f;
	private float downX;
	private float downY;
	// 按下时间
	private long lastDownTime;
	private float bigBallX;
	private float bigBallY;
	private float touchSlop;

	// 拖动状态
	private boolean dragging;
	// 按下状态
	private boolean pressed;
	/**
	 * 0 when idle, set to 5 once a drag has moved the window, and reset to 0 on release; the
	 * long-press check requires 0 and performAction switches on it.
	 */
	private int state;
	private long[] vibratePattern = { 0, 100 };
	/**
	 * Static, so each new instance overwrites it with the float_ball_size dimension in its
	 * constructor.
	 */
	private static int ballSize = 30;
	private int statusBarHeight;
	/**
	 * Message code for the fade-out; the first fade is scheduled 12000 ms (twice hideDelay) after
	 * construction, later ones 6000 ms after each release.
	 */
	private int hideWhat = 200;
	private long hideDelay = 6000;
	private int ballHalfSize;
	/**
	 * Status bar height plus half the ball, subtracted from the raw screen Y while dragging.
	 */
	private int offsetY;

	public FloatBallView(Context context) {
		super(context);
		this.context = context;
		this.vibrator = (Vibrator) getContext().getSystemService(
				Context.VIBRATOR_SERVICE);
		this.windowManager = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		ScreenUtils.setCustomDensity(context);
		scale = ScreenUtils.getScaledDensity(context);
		ballSize = context.getResources().getDimensionPixelSize(
				R.dimen.float_ball_size);
		initViews();
		handler.sendEmptyMessageDelayed(hideWhat, hideDelay * 2);
	}

	/**
	 * Returning false leaves the message unconsumed; its only effect is dimming the small ball to
	 * 0.2 alpha.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == hideWhat) {
				smallBall.setAlpha(0.2f);
			}
			return false;
		}
	});

	private boolean isClickGesture(MotionEvent event) {
		// 计算移动距离
		float deltaX = Math.abs(event.getX() - downX);
		float deltaY = Math.abs(event.getY() - downY);

		// 判断是否是点击手势
		return (deltaX < touchSlop * 2 && deltaY < touchSlop * 2 && (System
				.currentTimeMillis() - lastDownTime) < 200);
	}

	private boolean isLongPress() {
		long currentTime = System.currentTimeMillis();
		// True only if the finger is still down and the window has not yet been dragged; checked
		// by the runnable posted 300 ms after each press.
		return pressed && state == 0 && currentTime - lastDownTime >= 300;
	}

	private int getStatusBarHeight() {
		try {
			// Reads the platform's internal status bar dimension by reflection; any failure is
			// printed and the height falls back to 0, making offsetY just half the ball.
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = (Integer) field.get(obj);
			return getResources().getDimensionPixelSize(x);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	private void initViews() {
		inflate(getContext(), R.layout.float_ball_layout, this);
		ScreenUtils.setCustomDensity(context);
		smallBall = (ImageView) findViewById(R.id.ball_small);
		bigBall = (ImageView) findViewById(R.id.ball_big);
		touchArea = (ImageView) findViewById(R.id.ball_touch);
		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		touchSlop = configuration.getScaledTouchSlop();
		state = 0;
		statusBarHeight = getStatusBarHeight();
		ballHalfSize = context.getResources().getDimensionPixelSize(R.dimen.float_ball_half);
		offsetY = statusBarHeight + ballHalfSize;
		// Read after layout so the position is real; performAction restores the big ball to these
		// coordinates.
		bigBall.post(new Runnable() {
			@Override
			public void run() {
				bigBallX = bigBall.getX();
				bigBallY = bigBall.getY();
				MyLog.d(logTag, "BigBall XY:" + bigBallX + "," + bigBallY);
			}
		});

		touchArea.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
						smallBall.setAlpha(0.5f);
						handler.removeMessages(hideWhat);
						pressed = true;
	                    smallBall.setVisibility(View.INVISIBLE);
	                    bigBall.setVisibility(View.VISIBLE);
					lastDownTime = System.currentTimeMillis();
					downX = event.getX();
					downY = event.getY();
					MyLog.d(logTag, "lastDown:" + downX + "," + downY);
					// If the finger was lifted before 300 ms, pressed is false and nothing
					// happens; otherwise dragging starts and the device vibrates once for 100 ms.
					postDelayed(new Runnable() {
						@Override
						public void run() {
							if (isLongPress()) {
								dragging = true;
								vibrator.vibrate(vibratePattern, -1);
							}
						}
					}, 300);

					break;
				case MotionEvent.ACTION_MOVE:
					// Moves only reposition the window after the long-press runnable has set
					// dragging; movement alone never starts a drag.
					if (dragging || !isWithinTouchSlop(event)) {
						if (dragging
		                        && (state == 0 || state == 5)) {
							// 拖动具体表现
							windowParams.x = (int) (event.getRawX() - ballHalfSize - downX / scale);
							windowParams.y = (int) (event.getRawY() - offsetY - downY / scale);
							windowManager.updateViewLayout(FloatBallView.this, windowParams);
							state = 5;
						}
					}
		            break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					handler.sendEmptyMessageDelayed(hideWhat, hideDelay);
					pressed = false;
					if (dragging) {
						dragging = false;
					} else if (isClickGesture(event)) {
						SpeechUtils.sendActionToMonitorService(context, "asr.touch.action", "asr.touch.voice.keydown");
					} else {
						// Reached for releases that were neither a drag nor a quick click.
						performAction();
					}
	                smallBall.setVisibility(View.VISIBLE);
	                bigBall.setVisibility(View.INVISIBLE);
					state = 0;
					break;
				}
				return true;
			}
		});
	}

	private boolean isWithinTouchSlop(MotionEvent event) {
		float deltaX = event.getX();
		float deltaY = event.getY();
		return Math.abs(deltaX - downX) < touchSlop
				&& Math.abs(deltaY - downY) < touchSlop;
	}

	/**
	 * 处理具体点击事件
	 */
	private void performAction() {
		switch (state) {
		case 1:
			SpeechUtils.requireKeyAction(context, KeyEvent.KEYCODE_MENU, -1, 1, 0);
			break;
		case 2:
			SystemHelper.goHome(context);
			break;
		case 3:
			SpeechUtils.requireKeyAction(context, KeyEvent.KEYCODE_BACK, -1, 1, 0);
			break;
		case 4:
			Intent mainIntent = new Intent();
			mainIntent.setClass(context, Launcher.class);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(mainIntent);
			break;
		default:
			break;
		}
		
		bigBall.setX(bigBallX);
		bigBall.setY(bigBallY);
	}

	/**
	 * Takes WindowManager.LayoutParams, so it overloads rather than overrides
	 * View.setLayoutParams; it only stores the params that drag updates pass to updateViewLayout.
	 */
	public void setLayoutParams(WindowManager.LayoutParams params) {
		this.windowParams = params;
	}
}
