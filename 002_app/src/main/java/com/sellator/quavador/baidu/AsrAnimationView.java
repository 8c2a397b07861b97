/*
 * Drives the speech-recognition dialog's mic, wave, status and tip views by posting Runnables on
 * the view's own message queue. setupViews must run first, because every task and show method
 * dereferences the views it looks up. Each show method cancels the three animation loops and then
 * posts one task, so at most one loop runs at a time; each loop re-posts itself until cancelled.
 * All loops share animationTick to pick the next frame. The tips path also shows a warning area
 * that holds either a signature warning or queued notice text.
 */
package com.sellator.quavador.baidu;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellator.quavador.R;
import com.sellator.quavador.config.AsrSwitch;
import com.sellator.quavador.config.Notice;
import app.authorize.SignatureChecker;
import app.device.AppConfig;
import com.sellator.quavador.base.BaseUtils;
import app.device.SystemHelper;

import java.util.ArrayList;

import messages.Message2;
import messages.MessageQueue;
import prompt.manager.PromptManager;

/**
 * The ImageViews and TextViews stay null until setupViews runs.
 */
public class AsrAnimationView extends LinearLayout {
	private String logTag = AsrAnimationView.class.getSimpleName();

	private ImageView micImage;
	private ImageView waveImage;
	private ImageView statusImage;
	private TextView resultText;
	private TextView tipText1;
	private TextView tipText2;
	private TextView subText;
	private LinearLayout warningLayout;
	private TextView warningText;
	private Context context;
	private PromptManager promptManager;
	/**
	 * Records the last mode chosen: -1 before start, 0 after start, 1 processing, 2 wave, 3 fast,
	 * 4 tips.
	 */
	private int state = -1;

	public AsrAnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * On a failed signature check, this shows the warning area with a fixed message and returns
	 * false, so the caller skips showMessage and that text is not overwritten.
	 */
	private boolean isSignatureValid() {
		if (SignatureChecker.getInstance(context).isSignatureValid())
			return true;
		Log.d(logTag, "signature failed, show warning");

		warningLayout.setVisibility(VISIBLE);
		warningText.setText("警告！该语音软件已被篡改，请使用正版软件！");
		return false;
	}

	private Runnable invalidateTask = new Runnable() {

		@Override
		public void run() {
			invalidate();
		}
	};
	/**
	 * Fills both tip lines only when at least two prompts come back, so a shorter list leaves the
	 * old tips in place. Exceptions are caught and printed, so a failure here never escapes the
	 * posted Runnable.
	 */
	private Runnable updateTipsTask = new Runnable() {

		@Override
		public void run() {
			try {
				ArrayList<String> result = promptManager.pickRandomMessages(2);
				if (result != null && result.size() >= 2) {
					tipText1.setText(result.get(0));
					tipText2.setText(result.get(1));
				}
				if (isSignatureValid()) {
					showMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			invalidate();
		}
	};

	/**
	 * Shared frame counter for all three loops. Each loop takes it modulo its own frame count, so
	 * switching loops continues from whatever value the last one left.
	 */
	private int animationTick;

	/**
	 * Cancels the slow and wave loops at once, but the fast loop is only cancelled when idleTask
	 * runs 250 ms (50 * 5) later.
	 */
	private void scheduleIdle() {
		removeCallbacks(slowAnimTask);
		removeCallbacks(waveAnimTask);
		postDelayed(idleTask, 50 * 5L);
	}

	/**
	 * Eight frames at 100 ms each, so one full wave cycle takes 800 ms. Removing the callback
	 * before re-posting keeps a single pending copy, even if the task was also posted from
	 * elsewhere.
	 */
	private Runnable waveAnimTask = new Runnable() {
		@Override
		public void run() {
			animationTick++;
			switch (animationTick % 8) {
			case 0:
				waveImage.setImageResource(R.drawable.cw_00);
				break;
			case 1:
				waveImage.setImageResource(R.drawable.cw_01);
				break;
			case 2:
				waveImage.setImageResource(R.drawable.cw_02);
				break;
			case 3:
				waveImage.setImageResource(R.drawable.cw_03);
				break;
			case 4:
				waveImage.setImageResource(R.drawable.cw_04);
				break;
			case 5:
				waveImage.setImageResource(R.drawable.cw_05);
				break;
			case 6:
				waveImage.setImageResource(R.drawable.cw_06);
				break;
			case 7:
				waveImage.setImageResource(R.drawable.cw_07);
				break;
			default:
				break;
			}
			invalidate();
			removeCallbacks(waveAnimTask);
			postDelayed(waveAnimTask, 100);
		}
	};

	/**
	 * Puts the view back to its listening state: tick 0, the listening text and the middle mic
	 * frame. It then removes every task, including itself.
	 */
	private Runnable resetTask = new Runnable() {

		@Override
		public void run() {
			animationTick = 0;
			if (resultText != null)
				resultText.setText(R.string.listening);
			micImage.setImageResource(R.drawable.vui_animation_listen_char_middle_level02);
			invalidate();
			removeCallbacks(idleTask);
			removeCallbacks(slowAnimTask);
			removeCallbacks(waveAnimTask);
			removeCallbacks(fastAnimTask);
			removeCallbacks(resetTask);
		}
	};

	/**
	 * Ends the fast loop and leaves the mic on the level02 frame, the same resting image resetTask
	 * uses.
	 */
	private Runnable idleTask = new Runnable() {

		@Override
		public void run() {
			removeCallbacks(fastAnimTask);
			micImage.setImageResource(R.drawable.vui_animation_listen_char_middle_level02);
			invalidate();
			removeCallbacks(idleTask);
		}
	};

	/**
	 * Five mic frames every 300 ms (60 * 5), so a full cycle takes 1.5 s.
	 */
	private Runnable slowAnimTask = new Runnable() {

		@Override
		public void run() {
			animationTick++;
			switch (animationTick % 5) {
			case 0:
				micImage.setImageResource(R.drawable.vui_animation_listen_char_middle_level00);
				break;
			case 1:
				micImage.setImageResource(R.drawable.vui_animation_listen_char_middle_level01);
				break;
			case 2:
				micImage.setImageResource(R.drawable.vui_animation_listen_char_middle_level02);
				break;
			case 3:
				micImage.setImageResource(R.drawable.vui_animation_listen_char_middle_level03);
				break;
			case 4:
				micImage.setImageResource(R.drawable.vui_animation_listen_char_middle_level04);
				break;
			default:
				break;
			}
			invalidate();
			removeCallbacks(slowAnimTask);
			postDelayed(slowAnimTask, 60 * 5);
		}
	};

	/**
	 * Five alternate mic frames every 50 ms, so a full cycle takes 250 ms.
	 */
	private Runnable fastAnimTask = new Runnable() {

		@Override
		public void run() {
			animationTick++;
			switch (animationTick % 5) {
			case 0:
				micImage.setImageResource(R.drawable.vui_animation_listen_char_middle_level10);
				break;
			case 1:
				micImage.setImageResource(R.drawable.vui_animation_listen_char_middle_level11);
				break;
			case 2:
				micImage.setImageResource(R.drawable.vui_animation_listen_char_middle_level12);
				break;
			case 3:
				micImage.setImageResource(R.drawable.vui_animation_listen_char_middle_level13);
				break;
			case 4:
				micImage.setImageResource(R.drawable.vui_animation_listen_char_middle_level14);
				break;
			default:
				break;
			}
			invalidate();
			removeCallbacks(fastAnimTask);
			postDelayed(fastAnimTask, 10 * 5);
		}
	};

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Must be called after the layout holding these ids is inflated and before any show method.
	 */
	public void setupViews(Context context) {
		this.context = context;
		micImage = (ImageView) findViewById(R.id.image_mic);
		waveImage = (ImageView) findViewById(R.id.image_wave);
		statusImage = (ImageView) findViewById(R.id.image_status);
		resultText = (TextView) findViewById(R.id.text_asr_result);
		tipText1 = (TextView) findViewById(R.id.text_asr_tip1);
		tipText2 = (TextView) findViewById(R.id.text_asr_tip2);
		subText = (TextView) findViewById(R.id.text_asr_sub);

		warningLayout = (LinearLayout) findViewById(R.id.layout_asr_warning);
		warningText = (TextView) findViewById(R.id.text_asr_warning);

		promptManager = PromptManager.getInstance(this.context);

		// The status icon depends on the device channel
		String mode = BaseUtils.getChannelID(context);
		if (!AppConfig.channelDefault.equals(mode) && !AppConfig.channelBasic.equals(mode)) {
			if (AppConfig.channelKs.equals(mode)) {
				statusImage.setImageResource(R.drawable.ks_qq_dialog_ico);
			} else if (SystemHelper.isCustomChannel(context)) {
				if (AppConfig.channelTq.equals(mode)) {
					statusImage.setImageResource(R.drawable.gs_tq_dialog_ico);
				} else {
					statusImage.setImageResource(R.drawable.gs_acc_dialog_ico);
				}
			} else if (AppConfig.channelDl.equals(mode)) {
				statusImage.setImageResource(R.drawable.dl_dialog_ico);
			}
		}
	}

	public void start() {
		scheduleIdle();
		state = 0;
	}

	/**
	 * Combines the notice text and at most one queued message with a newline. For example, notice
	 * "A" and message "B" give "A\nB". If neither has text, the warning area is hidden.
	 */
	private void showMessage() {
		Message2 message = MessageQueue.getInstance(context).takeMessage(
				BaiduAsrRecogService.class.getName(), 1);

		Notice asrMessage = AsrSwitch.getInstance(context).getNotice();
		String msg = "";
		if ((asrMessage != null) && !TextUtils.isEmpty(asrMessage.msg)) {
			msg = asrMessage.msg;
		}
		if (message != null) {
			if (!TextUtils.isEmpty(msg)) {
				msg += "\n";
			}
			msg += message.value;
			Log.d(logTag, "show message:" + message.name + ", " + message.value);
		}
		if (!TextUtils.isEmpty(msg)) {
			warningLayout.setVisibility(VISIBLE);
			warningText.setText(msg);
		} else {
			warningLayout.setVisibility(GONE);
		}
	}

	public void setAsrResult(String asrResult) {
		if (resultText != null) {
			resultText.setText(asrResult);

			invalidate();
		}
	}

	/**
	 * Starts no animation loop. It cancels the three loops and posts the tip update once.
	 */
	public void showTips() {
		state = 4;
		removeCallbacks(slowAnimTask);
		removeCallbacks(fastAnimTask);
		removeCallbacks(waveAnimTask);
		statusImage.setVisibility(VISIBLE);
		micImage.setVisibility(VISIBLE);
		waveImage.setVisibility(INVISIBLE);
		post(this.updateTipsTask);
	}

	public void showProcessing() {
		state = 1;
		removeCallbacks(slowAnimTask);
		removeCallbacks(fastAnimTask);
		removeCallbacks(waveAnimTask);
		statusImage.setVisibility(VISIBLE);
		micImage.setVisibility(VISIBLE);
		waveImage.setVisibility(INVISIBLE);
		post(this.slowAnimTask);
	}

	public void showFastAnim() {
		state = 3;
		removeCallbacks(slowAnimTask);
		removeCallbacks(fastAnimTask);
		removeCallbacks(waveAnimTask);
		statusImage.setVisibility(VISIBLE);
		micImage.setVisibility(VISIBLE);
		waveImage.setVisibility(INVISIBLE);
		post(this.fastAnimTask);
	}

	/**
	 * The only mode that hides the status and mic images and shows the wave image instead.
	 */
	public void showWave() {
		state = 2;
		removeCallbacks(slowAnimTask);
		removeCallbacks(fastAnimTask);
		removeCallbacks(waveAnimTask);
		statusImage.setVisibility(INVISIBLE);
		micImage.setVisibility(INVISIBLE);
		waveImage.setVisibility(VISIBLE);
		post(this.waveAnimTask);
	}
}
