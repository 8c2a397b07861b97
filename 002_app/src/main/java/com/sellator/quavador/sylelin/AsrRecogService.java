package com.sellator.quavador.sylelin;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.core.app.NotificationCompat;

import com.sellator.quavador.R;
import com.sellator.quavador.aimic.AIMicInputStream;
import com.sellator.quavador.aimic.localhost.AIMicInputStreamLH;
import com.sellator.quavador.authorize.AuthorizeController;
import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.inputstream.DefaultMicInputStream;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.SettingInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.ScreenUtils;
import com.sellator.quavador.utils.SpeechUtils;
import com.sellator.quavador.utils.WordsUtils;
import com.sylelin.vad.Vad;
import com.sylelin.vad.VadCallback;
import com.sylelin.vad.VadConfig;

import app.device.AppConfig;
import app.device.SemanticWordMap;
import app.device.SystemHelper;
import app.language.LanguageMap;
import app.mic.MicController;
import app.scene.SceneController;
import speech.HttpUtils;
import app.speech.SpeechServiceLauncher;

import audio.PcmRecorder;

import messages.Message2;
import messages.MessageQueue;

import config.ConfigManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import org.json.JSONObject;

public class AsrRecogService extends Service {
	/**
	 * True from beginRecognize until the record loop ends or a stop arrives; onStartCommand
	 * ignores start actions while it is set.
	 */
	private boolean recognizing = false;
	private Context context = null;
	private String uuid;
	private String versionName;
	/**
	 * The overlay views, their params and the window manager are static, so createFloatView can
	 * re-add the cached view instead of inflating a new one.
	 */
	private static LinearLayout floatLayout;
	private static WindowManager.LayoutParams floatLayoutParams;
	private static LinearLayout backgroundLayout;
	private static WindowManager.LayoutParams backgroundLayoutParams;
	private static WindowManager windowManager;
	private boolean portrait = false;
	private boolean rtlLayout = false;
	private AsrAnimationView animationView = null;
	private AsrAnimationView backgroundAnimationView = null;
	/**
	 * Maps a stream type to 1 when the stream was already silent before muting and to 0 when this
	 * service silenced it; restoreVolume only acts on 0 entries, and the map is cleared after
	 * every restore.
	 */
	private static HashMap muteStates;
	/**
	 * Volume of each stream before it was lowered to 1; a stored 0 means nothing is waiting to be
	 * restored.
	 */
	private static HashMap savedStreamVolumes;
	/**
	 * Set by the first non-empty result of a session so a later empty result does not play a
	 * no-voice prompt; cleared in beginRecognize.
	 */
	private boolean hasFinalResult = false;

	/**
	 * Sized in onCreate to 512000 bytes, which at 16 kHz 16-bit mono (32000 bytes per second)
	 * holds 16 seconds, matching the 16000 ms record timeout.
	 */
	private byte[] audioBuffer;
	/**
	 * Bytes captured in the current session; written by the record loop and read by finishIfValid
	 * and recognizeOnline as the upload length.
	 */
	private int audioLength;

	private AudioManager audioManager;
	private InputStream micStream;

	/**
	 * True for the "asr.input.start" action; results then go to the monitor service and input
	 * method instead of being sent as an ASR result.
	 */
	private boolean voiceInputMode;

	private boolean vadEnabled = false;
	private String customerId = null;
	private Vad vad = null;
	/**
	 * 160 samples at 16 kHz is a 10 ms frame, which is why the record loop feeds the VAD 320-byte
	 * chunks.
	 */
	private final VadConfig.SampleRate vadSampleRate = VadConfig.SampleRate.SAMPLE_RATE_16K;
	private final VadConfig.FrameSize vadFrameSize = VadConfig.FrameSize.FRAME_SIZE_160;
	private final VadConfig.Mode vadMode = VadConfig.Mode.VERY_AGGRESSIVE;
	private final int vadMinSpeechMs = 500;
	private final int vadMinSilenceMs = 500;

	private boolean animationEnabled = true;
	private boolean defaultMicUsed = false;
	private boolean overlayPermitted;
	private int screenOrientation;

	/**
	 * Message codes for mainHandler's callback; each value must stay distinct because handlers
	 * remove pending messages by code before re-sending.
	 */
	private final int msgStartRecognize = 100;
	private final int msgStartListening = 1001;
	private final int msgRecognizeTimeout = 101;
	private final int msgShowResult = 102;
	private final int msgStopRecording = 103;
	private final int msgRecordTimeout = 203;
	private final int msgStartRecordingDelayed = 104;
	private final int msgResumeRecognition = 105;
	private final int msgRestartService = 106;
	private final int msgRestoreVolumes = 107;
	private final int msgCancelRecord = 108;
	private final int msgShowThinking = 109;
	private final int msgShowNetworkError = 110;
	private final int msgShowMicError = 112;
	private final int msgReopenWakeup = 113;
	private final int msgMuteStreams = 114;
	private final int msgRequestOverlayPermission = 115;

	/**
	 * Created in the constructor with the no-argument Handler, so it binds to the looper of the
	 * thread constructing the service; it handles codes 1 (keep float layer on top), 2 (pause both
	 * loops) and 3 (keep background layer attached).
	 */
	private final Handler uiHandler;
	private static Handler mainHandler;
	private String deviceModel;
	private String osVersion;

	private boolean recording;
	/**
	 * Runs recordTask and saveRecordTask one at a time on the HandlerThread, so a blocking capture
	 * delays any save queued behind it.
	 */
	private Handler workHandler;
	private HandlerThread handlerThread;
	private MicController micController;

	private int languageCode;
	/**
	 * In wakeup mode beginRecognize schedules msgStopRecording this many milliseconds ahead,
	 * ending capture after 6 s.
	 */
	private final long wakeupTimeoutMs = 6000L;
	private final long retryIntervalMs = 1000L;

	/**
	 * Taken from the "asr.wakeup" extra; above 0 it enables the smart-mic preference, the 6 s stop
	 * timer and reopening the wakeup engine after capture.
	 */
	private int wakeupMode = 0;
	private long delayRecordMs = 0L;
	private String voiceInputSource = "asr.voice.input.default";
	private String serverUrl = "http://asr.speech.example";

	/**
	 * playNoVoicePrompt picks one of these by the index that BaseUtils.getRamValue returns for the
	 * array length.
	 */
	private final String[] zhPromptFiles = new String[] {
			"vf_no_voice_detected_cn.mp3",
			"vf_speak_again_cn.mp3",
			"vf_speak_lower_cn.mp3"
	};
	private final String[] enPromptFiles = new String[] {
			"vf_no_voice_detected_en.mp3",
			"vf_speak_again_en.mp3",
			"vf_pls_speak_loudly_en.mp3"
	};

	/**
	 * A Runnable that carries a language so one instance can be reposted to mainHandler for each
	 * start.
	 */
	private interface LanguageTask extends Runnable {
		void setLanguage(int languageCode);
	};

	/**
	 * Shared instance: the language used is whatever setLanguage stored last before run executes.
	 */
	private LanguageTask languageTask = new LanguageTask() {
		int language;
		@Override
		public void setLanguage(int languageCode) {
			language = languageCode;
		}

		@Override
		public void run() {
			try {
				beginRecognize(language);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Written by the VAD callbacks during feedVad and reset at the start of each recording.
	 */
	long speechStartTime = 0L;
	boolean speechStarted = false;
	boolean voiceDetected = false;
	/**
	 * Prevents a second recordTask from entering startRecording while one is still looping.
	 */
	private boolean recordingRunning = false;
	/**
	 * Set by stopRecognize so requestTask skips the upload of a cancelled session; cleared in
	 * beginRecognize.
	 */
	private boolean stopped = false;

	/**
	 * Runs on the worker thread; startRecording blocks until capture ends, so the record timeout
	 * is removed only after the loop returns.
	 */
	private Runnable recordTask = new Runnable() {
		@Override
		public void run() {
			if(recordingRunning){
				MyLog.d("AsrRecogService", "recording has been running, return");
				return;
			}
			recordingRunning = true;
			mainHandler.removeMessages(msgStartRecognize);
			mainHandler.sendEmptyMessage(msgStartRecognize);
			mainHandler.removeMessages(msgRecordTimeout);
			// Ends capture via stopCapture after 16 s, the same span audioBuffer can hold.
			mainHandler.sendEmptyMessageDelayed(msgRecordTimeout, 16000);
			startRecording();
			mainHandler.removeMessages(msgRecordTimeout);
			recordingRunning = false;
		}
	};

	/**
	 * Runs on a new thread started at the end of startRecording, so the blocking HTTP upload stays
	 * off both the main and worker threads.
	 */
	private Runnable requestTask = new Runnable() {
		@Override
		public void run() {
			try {
				if (!stopped) {
					finishIfValid();
				}
			} catch (SocketTimeoutException e) {
				MyLog.e("AsrRecogService", "SocketTimeoutException");
				mainHandler.sendEmptyMessageDelayed(msgShowNetworkError, 2000);
			} catch (UnknownHostException e) {
				MyLog.e("AsrRecogService", "UnknownHostException");
				mainHandler.sendEmptyMessageDelayed(msgShowNetworkError, 2000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// After each attempt the overlay is torn down by msgRecognizeTimeout 2 s later, or 4 s
			// when AppConfig.longResultDelay is set, leaving time to show the result.
			mainHandler.removeMessages(msgRecognizeTimeout);
			long time = 2000L;
			if (AppConfig.longResultDelay) {
				time = 4000L;
			}
			mainHandler.sendEmptyMessageDelayed(msgRecognizeTimeout, time);
		}
	};

	private boolean saveRecordRunning = false;
	private int recordLength;

	/**
	 * Posted by stopRecognize one second after a stop when AppConfig.saveRecordData is on, and
	 * writes the first recordLength bytes of audioBuffer through PcmRecorder.
	 */
	private Runnable saveRecordTask = new Runnable() {
		@Override
		public void run() {
			if (saveRecordRunning) {
				MyLog.d("AsrRecogService", "save record task has been running, return");
				return;
			}
			saveRecordRunning = true;
			if (AppConfig.saveRecordData) {
				// 16000 bytes is 0.5 s of 16 kHz 16-bit mono audio; shorter recordings are not
				// saved.
				if (recordLength < 16000) {
					saveRecordRunning = false;
					return;
				}
				PcmRecorder mRecorder = new PcmRecorder();
				mRecorder.startRecording("ai_record_", "_ns");
				mRecorder.writeData(audioBuffer, 0, recordLength);
				mRecorder.closeStream();

				// Sleeps on the worker thread between closing and finishing, so a recordTask
				// posted meanwhile waits at least this second.
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}

				mRecorder.finishRecording();
			}
			// Reset in every path that reaches here, so a later stop snapshots a fresh length.
			recordLength = 0;
			saveRecordRunning = false;
		}
	};

	/**
	 * Period of the keep-on-top loops; the background layer starts at half of it (1750 ms) and the
	 * float layer at the full 3500 ms so the float layer is re-added last.
	 */
	private int retryDelayMs = 3500;

	public AsrRecogService() {
		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// Removing and re-adding the float layer moves it above windows added since; the
				// message re-posts itself every retryDelayMs until code 2 removes it.
				case 1:
					// keep the float view attached and on top
					try {
						if (windowManager != null && floatLayout != null) {
							if (floatLayout.isAttachedToWindow()) {
								windowManager.removeView(floatLayout);
								windowManager.addView(floatLayout,
										floatLayoutParams);
							} else {
								windowManager.addView(floatLayout,
										floatLayoutParams);
							}
							floatLayout.bringToFront();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					uiHandler.sendEmptyMessageDelayed(msg.what, retryDelayMs);
					break;
				// Stops both loops and detaches only the background layer; callers remove
				// floatLayout themselves.
				case 2:
					uiHandler.removeMessages(1);
					uiHandler.removeMessages(3);
					floatViewPaused = true;
					if (windowManager != null && backgroundLayout != null) {
						try {
							windowManager.removeView(backgroundLayout);
						} catch (Exception e) {
						}
					}
					break;
				// A pending code 3 that fires after a pause does nothing and does not re-post,
				// ending that loop.
				case 3:
					if (floatViewPaused) {
						break;
					}
					try {
						if (windowManager != null && backgroundLayout != null) {
							if (backgroundLayout.isAttachedToWindow()) {
								windowManager.removeView(backgroundLayout);
								windowManager.addView(backgroundLayout,
										backgroundLayoutParams);
							} else {
								windowManager.addView(backgroundLayout,
										backgroundLayoutParams);
							}
							backgroundLayout.invalidate();
							floatLayout.bringToFront();
						}
					} catch (Exception e) {
					}
					uiHandler.sendEmptyMessageDelayed(msg.what, retryDelayMs);
					break;
				}
			}
		};
	}

	/**
	 * Drops every MessageQueue entry pushed under this class name by addMessageToQueue or the
	 * "msg.action.add" extra.
	 */
	private void clearOwnMessages() {
		final String name = getClass().getName();
		MessageQueue.getInstance(context).removeByName(name);
	}

	private static boolean floatViewPaused = false;

	/**
	 * Called on the main thread for msgStartRecognize: it detaches any current overlay, drops the
	 * cached view when orientation, portrait mode or RTL changed, re-adds the cached view when
	 * possible, and otherwise builds new layout params and views.
	 */
	private void createFloatView() {
		MyLog.d("AsrRecogService", "createAsrRecogFloatView####");
		try {
			if (animationView != null) {
				animationView.showIdleState();
			}
			if (windowManager != null) {
				// dispatchMessage runs case 2 synchronously, so the keep-on-top loops are stopped
				// before floatLayout is removed.
				uiHandler.dispatchMessage(uiHandler.obtainMessage(2));
				windowManager.removeView(floatLayout);
			}
		} catch (Exception e) {
		}

		// With animation disabled the null view makes every later animation call a no-op.
		if (!animationEnabled) {
			animationView = null;
			return;
		}

		int orientation = ConfigManager.getInstance(context).getScreenOrientation();
		if (orientation != screenOrientation) {
			screenOrientation = orientation;
			animationView = null;
		}

		// XOR is true only when the cached portrait flag differs from AppConfig.portraitMode,
		// forcing a fresh inflate with the other layout.
		if (portrait ^ AppConfig.portraitMode) {
			portrait = AppConfig.portraitMode;
			animationView = null;
		}

		if (rtlLayout ^ ScreenUtils.isRTL) {
			rtlLayout = ScreenUtils.isRTL;
			animationView = null;
		}

		// reuse the existing view when nothing relevant changed
		try {
			// Reuse path: the saved floatLayoutParams keep the window type and gravity chosen when
			// the view was first built.
			if (animationView != null && windowManager != null && floatLayout != null) {
				windowManager.addView(floatLayout, floatLayoutParams);
				floatLayout.bringToFront();
				String text = context.getString(R.string.wakeup_waiting);
				animationView.setAsrResult(text);
				animationView.showProcessingState();
				floatViewPaused = false;
				MyLog.d("AsrRecogService", "acttach view to windows==========");
				// Without overlay permission the view may sit under other windows, so both
				// keep-on-top loops restart.
				if (!overlayPermitted) {
					uiHandler.sendEmptyMessageDelayed(3, retryDelayMs/2);
					uiHandler.sendEmptyMessageDelayed(1, retryDelayMs);
				}
				return;
			}
		} catch (Exception e) {
		}

		final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		windowManager = (WindowManager)getApplicationContext().getSystemService("window");
		ScreenUtils.setCustomDensity(this);
		// Below target SDK O the window is TYPE_PHONE with permission or TYPE_TOAST without it;
		// from O on only TYPE_APPLICATION_OVERLAY is used, so without permission no overlay is
		// shown.
		if (BaseUtils.getTargetSdkVersion(this.context) < Build.VERSION_CODES.O) {
			if (overlayPermitted) {
				layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
			} else {
				layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
			}
		} else {
			if (!overlayPermitted) {
				MyLog.e("AsrRecogService", "overlay error!");
				return;
			}
			layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;				
		}

		layoutParams.format = PixelFormat.RGBA_8888;
		layoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		// Dimming the content behind is applied only when the overlay permission was granted.
		if (overlayPermitted) {
			layoutParams.dimAmount = .5f;
			layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		} else {
			layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		}
		// Portrait layouts sit at the top of the screen and landscape layouts at the bottom, both
		// full width.
		if (portrait) {
			layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		} else {
			layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		}
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		MyLog.d("AsrRecogService", "got screen orientation:" + screenOrientation);
		if (portrait) {
			animationView = (AsrAnimationView) LayoutInflater.from(this).inflate(R.layout.layout_float_subview_preferences_p, null);
		} else {
			animationView = (AsrAnimationView) LayoutInflater.from(this).inflate(R.layout.layout_float_subview_preferences, null);
		}
		animationView.setFromClassName(getClass().getName());

		// The inflated AsrAnimationView is itself the window content, so floatLayout and
		// animationView refer to the same view.
		floatLayout = animationView;
		floatLayout.setFocusable(true);
		// Tapping the overlay detaches it, pauses the loops, broadcasts "asr.cancel" and stops
		// with the audio discarded.
		floatLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {  
				try {
					windowManager.removeView(floatLayout);
				} catch (Exception e) {
				}
				uiHandler.sendEmptyMessage(2);
				SpeechUtils.sendSemanticAction(context, "asr.cancel");
				stopRecognize(false);
			}
		});
		// Consumes both down and up events of BACK so they do not reach other handlers, but stops
		// only once on the down event.
		floatLayout.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						stopRecognize(false);
					}
					return true;
				}
				return false;
			}
		});

		// If adding with the chosen type throws, retries once as TYPE_TOAST; a second failure
		// propagates to the caller's catch.
		try {
			windowManager.addView(floatLayout, layoutParams);
		} catch (Exception e) {
			MyLog.e("AsrRecogService", "create type_system_alert error!!");
			layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
			try {
				windowManager.removeView(floatLayout);						
			} catch (Exception e1) {
			}
			windowManager.addView(floatLayout, layoutParams);
		}
		// Saved copy used by the reuse path and by uiHandler code 1 when re-adding the view.
		floatLayoutParams = new WindowManager.LayoutParams();
		floatLayoutParams.copyFrom(layoutParams);

		// Without overlay permission a second view of the same layout is built as a background
		// layer linked to the main view, and the keep-on-top loops start.
		if (!overlayPermitted) {
			MyLog.d("AsrRecogService", "overlay permission false.");
			if (portrait) {
				backgroundAnimationView = (AsrAnimationView) LayoutInflater.from(this).inflate(R.layout.layout_float_subview_preferences_p, null);
			} else {
				backgroundAnimationView = (AsrAnimationView) LayoutInflater.from(this).inflate(R.layout.layout_float_subview_preferences, null);
			}
			backgroundLayout = backgroundAnimationView;
			backgroundLayoutParams = new WindowManager.LayoutParams();
			backgroundLayoutParams.copyFrom(layoutParams);
			backgroundAnimationView.setBackGroundViewMode(true);
			animationView.setBackGroundView(backgroundAnimationView);
			uiHandler.sendEmptyMessageDelayed(3, retryDelayMs/2);
			uiHandler.sendEmptyMessageDelayed(1, retryDelayMs);
		}
		animationView.initViews(context);

		String text = context.getString(R.string.wakeup_waiting);
		animationView.setAsrResult(text);
		animationView.showProcessingState();
		// Measuring with UNSPECIFIED specs lets the view compute its natural size right after its
		// contents are set.
		floatLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		floatViewPaused = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Order matters: context must be set before CustomerController and initVad read it, and
	 * mainHandler is created last, so nothing here may post to it earlier.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		context = this;
		micStream = null;
		recording = false;
		// Assumed granted until beginRecognize or startWithoutInput query Settings.canDrawOverlays
		// on Android M and above.
		overlayPermitted = true;
		uuid = CustomerController.getInstance(this).getSoftUUID();
		customerId = CustomerController.getInstance(context).getCustomerId();

		startForegroundNotify();
		try {
			versionName =  context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		deviceModel = BaseUtils.getDeviceModel();
		osVersion = BaseUtils.getOSVersionRelease();
		savedStreamVolumes = new HashMap();
		muteStates = new HashMap();

		audioBuffer = new byte[512000];
		initVad();

		// Worker thread for recordTask and saveRecordTask; workHandler is bound to its looper.
		handlerThread = new HandlerThread("batch_test_thread");
		handlerThread.start();
		workHandler = new Handler(handlerThread.getLooper());

		micController = MicController.getInstance(this);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The callback returns false, so each message also passes to the Handler's default
		// handleMessage.
		mainHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// Shows the overlay in ready state, or in voice input mode tells the input method
				// to prompt; without VAD the listening animation starts after 500 ms, with VAD it
				// waits for onSpeechStart.
				if (msg.what == msgStartRecognize) {
					if (!voiceInputMode) {
						try {
							createFloatView();
							if (animationView != null) {
								animationView.showReadyState();
							}
						} catch (Exception e) {
							e.printStackTrace();
							animationView = null;
						}
					} else {
						animationView = null;
						SpeechUtils.sendInputMethodExtra(context, "asr.input.text", getString(R.string.speak_now));
						SpeechUtils.sendInputMethodExtra(context, "asr.Status", "asr.ready");
					}
					if (!vadEnabled) {
						mainHandler.removeMessages(msgStartListening);
						mainHandler.sendEmptyMessageDelayed(msgStartListening, 500);
					}
				} else if (msg.what == msgStartListening) {
					mainHandler.removeMessages(msgStartListening);					
					if (animationView != null) {
						animationView.startListeningAnimation();
					}
				} else if (msg.what == msgShowThinking) {
					SpeechUtils.sendActionToMonitorService(context, "asr.Status", "asr.begin");
					if (animationView != null) {
						animationView.showThinkingState();
					}
				} else if (msg.what == msgShowResult) {
					if (animationView != null) {
						animationView.showReadyState();
						
						// msg.obj already went through replaceKeywords in handleFinalResult and is
						// mapped again here before display.
						String text = msg.obj.toString();
						text = SemanticWordMap.getInstance(context).replaceKeywords(text);
						animationView.showResult(text, true);
					}
				} else if (msg.what == msgRecognizeTimeout) {
					stopRecognize(false);
					audioLength = 0;
					clearOwnMessages();
					if (!overlayPermitted) {
						if (BaseUtils.getTargetSdkVersion(context) >= Build.VERSION_CODES.O) {
							mainHandler.removeMessages(msgRequestOverlayPermission);
							mainHandler.sendEmptyMessageDelayed(msgRequestOverlayPermission, 1000);
						}
					}
				} else if (msg.what == msgCancelRecord) {
					stopCapture();
				} else if (msg.what == msgStopRecording) {
					stopCapture();
				} else if (msg.what == msgRecordTimeout) {
					stopCapture();
				} else if (msg.what == msgStartRecordingDelayed) {
					// show res string
					String description = context.getString(R.string.tts_not_authorized);
					String authorizeFailText = context.getString(R.string.tts_speech_unauthorized);

					restoreAllVolumes();
					int authStatus = AuthorizeController.getInstance(context).getAuthorizeStatus();
					// Status 3 keeps the first pair of strings; any other status switches to the
					// second pair.
					if (authStatus != 3) {
						description = context.getString(R.string.tts_no_authorize);
						authorizeFailText = context.getString(R.string.speech_unauthorized);
					}
					// play res voice
					SpeechUtils.sendAudioFileToSynthesizerService(context, description);
					// queue voice
					addMessageToQueue(authorizeFailText);
				} else if (msg.what == msgShowNetworkError) {
					// Drops a pending authorization prompt so only the network error is played.
					mainHandler.removeMessages(msgStartRecordingDelayed);
					mainHandler.removeMessages(msgShowNetworkError);
					// show res string
					String description = context.getString(R.string.tts_unknown_host);

					// These two customer IDs get a fixed prompt file name instead of the string
					// resource.
					String customerId = CustomerController.getInstance(context).getCustomerId();
					if (!TextUtils.isEmpty(customerId)) {
						if (customerId.equals("080073") || customerId.equals("080131")) {
							// these customers use a dedicated car prompt
							description =  "vf_network_error_car_cn.mp3";
						}
					}

					restoreAllVolumes();
					// play res voice
					SpeechUtils.sendAudioFileToSynthesizerService(context, description);

					String authorizeFailText = context.getString(R.string.speech_net_error);
					// queue voice
					addMessageToQueue(authorizeFailText);
				} else if (msg.what == msgShowMicError) {
					// Stops the session, plays and queues the mic error, and on M and above opens
					// a translucent activity for the RECORD_AUDIO permission.
					mainHandler.removeMessages(msgShowMicError);
					stopRecognize(false);
					// show res string
					String description = context.getString(R.string.tts_speech_mic_error);;
					restoreAllVolumes();
					// play res voice
					SpeechUtils.sendAudioFileToSynthesizerService(context, description);
					// queue voice
					String voiceDescription = context.getString(R.string.speech_mic_error);;
					addMessageToQueue(voiceDescription);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						SystemHelper.startTranslucentActivity(context, context.getClass().getName(), Manifest.permission.RECORD_AUDIO);
					}
				} else if (msg.what == msgResumeRecognition) {
					resumeRecognition();
				} else if (msg.what == msgRestartService) {
					stopRecognize(true);
					SpeechUtils.sendActionToMonitorService(context, "asr.action", "asr.action.service.restart");
				} else if (msg.what == msgRestoreVolumes) {
					mainHandler.removeMessages(msgRestoreVolumes);
					restoreAllVolumes();
				} else if (msg.what == msgReopenWakeup) {
					SpeechUtils.sendSynthesizerCommand(context, "asr.wakeup.open");
				} else if (msg.what == msgMuteStreams) {
					muteAllStreams();
				} else if (msg.what == msgRequestOverlayPermission) {
					requestOverlayPermission();
				}
				return false;
			}
		});
	}

	/**
	 * Restoring first clears muteStates and puts back any lowered volume, so muteStream records
	 * the real current state instead of the already-lowered one.
	 */
	private void muteAllStreams() {
		restoreAllVolumes();

		muteStream(AudioManager.STREAM_MUSIC);
		if (AppConfig.muteSystemStream) {
			muteStream(AudioManager.STREAM_SYSTEM);
		}
	}

	/**
	 * Records whether the stream was already silent (volume 0, or muted on M and above) and
	 * silences it only if not, either with setStreamMute or, with AppConfig.lowerVolume, by
	 * dropping it to volume 1. Example: music at 9 is saved as 9 and set to 1; restoreVolume later
	 * sets 9 back.
	 */
	private void muteStream(int stream) {
		try {
			boolean enableMute = audioManager.getStreamVolume(stream) == 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				enableMute = audioManager.isStreamMute(stream) || enableMute;
			}

			muteStates.put(stream, enableMute ? 1 : 0);
			if (!enableMute) {
				if (AppConfig.useStreamMute) {
					if (!enableMute) {
						audioManager.setStreamMute(stream, true);
					}
					MyLog.d("AsrRecogService", "is mute mode: " + (enableMute ? 1 : 0));
				} else {
					if (AppConfig.lowerVolume) {
						int volume = 0;
						// An earlier saved volume that was not restored is kept, so muting twice
						// does not overwrite the original level with 1.
						if (savedStreamVolumes != null && savedStreamVolumes.containsKey(stream)) {
							Integer vol = (Integer)savedStreamVolumes.get(stream);
							if (vol != null) {
								volume = vol.intValue();
							}
						}

						if (volume == 0) {
							volume = audioManager.getStreamVolume(stream);
							savedStreamVolumes.put(stream, Integer.valueOf(volume));
						}
						audioManager.setStreamVolume(stream, 1, 0);
					}
				}
			}
		} catch (Exception e) {
			MyLog.e("AsrRecogService", "volume control error!");
		}
	}

	/**
	 * Reads the "disableVad" preference; otherwise builds the VAD and enables it only if isReady
	 * reports true, and any Throwable, including a missing native library, leaves VAD off.
	 */
	private void initVad() {
		MyLog.d("AsrRecogService", "init vad");
		SharedPrefsCtl sharedPrefsCtl = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName());
		boolean vadDisabled = sharedPrefsCtl.load(this.context, "disableVad", false);

		if (vadDisabled) {
			vad = null;
			vadEnabled = false;
			return;
		}

		try {
			vad = new Vad(
					VadConfig.builder()
							.setSampleRate(vadSampleRate)
							.setFrameSize(vadFrameSize)
							.setMode(vadMode)
							.setMinSpeechMs(vadMinSpeechMs)
							.setMinSilenceMs(vadMinSilenceMs)
							.build()
			);
			if (vad.isReady()) {
				vadEnabled = true;
				return;
			}
		} catch (UnsatisfiedLinkError | Exception e) {
			vad = null;
			vadEnabled = false;
		} catch (Throwable e) {
			vad = null;
			vadEnabled = false;
		}
	}

	private static final int MIN_BATCH_PCM_BYTES = 19200;   // 600ms @ 16kHz 16-bit mono

	/**
	 * Runs on the worker thread and blocks until recording turns false, the buffer fills, the mic
	 * stays silent too long or a read throws. The local AI-mic source overrides the smart mic, and
	 * the default mic is the fallback.
	 */
	private void startRecording() {
		micStream = null;
		boolean smartMic = false;
		if (wakeupMode > 0) {
			smartMic = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName()).load(this.context, "enableSmartMic", false);
		}
		if (smartMic) {
			micStream = AIMicInputStream.getInstance();
		}

		defaultMicUsed = false;
		if (voiceInputSource.equals("asr.voice.input.aimic.local")) {
			micStream = AIMicInputStreamLH.getInstance();
		}

		// With no stream available the mic error prompt fires after 100 ms and no upload is
		// started.
		if (micStream == null) {
			defaultMicUsed = true;
			micStream = DefaultMicInputStream.getInstance();
			if (micStream == null) {
				MyLog.e("AsrRecogService", "init audio recorder error!");
				mainHandler.removeMessages(msgShowMicError);
				mainHandler.sendEmptyMessageDelayed(msgShowMicError, 100);
				return;
			}
		}

		// Filled once per service lifetime and sent as the channelId header; the channel ID is the
		// fallback when no customer ID exists.
		if (TextUtils.isEmpty(customerId)) {
			customerId = CustomerController.getInstance(this.context).getCustomerId();
			if (TextUtils.isEmpty(customerId)) {
				customerId = BaseUtils.getChannelID(this.context);
			}
		}

		try {
			micStream.reset();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Other threads end the loop by setting this to false through stopCapture or
		// stopRecognize.
		recording = true;

		audioLength = 0;
		// One VAD frame is 160 shorts, 320 bytes or 10 ms; each mic read takes up to 3200 bytes,
		// 100 ms.
		final short[] vadBuffer = new short[160];
		final byte[] vadByteChunk = new byte[320];
		byte[] readBuffer = new byte[3200];

		if (vadEnabled && vad != null && vad.isReady()) {
			vad.start();
		}
		speechStarted = false;
		voiceDetected = false;
		speechStartTime = 0;

		int sleepCount = 0;
		// Each empty read sleeps 50 ms, so 12 empty reads allow about 600 ms and 60 about 3 s
		// without data before giving up.
		int maxSleep = defaultMicUsed && AppConfig.shortMicTimeout ? 12 : 60;
		int writePos = 0;
		int vadReadPos = 0;
		while (recording) {
			try {
				int len = micStream.read(readBuffer, 0, readBuffer.length);

				if (len > 0) {
					// Stops when the next chunk would pass 512000 bytes, about 16 s of audio; the
					// partial chunk is dropped.
					if (writePos + len > audioBuffer.length) break;
					System.arraycopy(readBuffer, 0, audioBuffer, writePos, len);
					writePos += len;
					audioLength += len;
					sleepCount = 0;

					// Without VAD the loop just paces reads and relies on timeouts and stop
					// messages to end.
					if (!vadEnabled) {
						Thread.sleep(50);
						continue;
					}

					// vadReadPos trails audioLength and only whole 320-byte frames are consumed,
					// so a partial frame waits for the next read.
					while (recording && vadReadPos + 320 <= audioLength) {
						try {
							System.arraycopy(audioBuffer, vadReadPos, vadByteChunk, 0, 320);
							// The PCM is little-endian 16-bit, converted here into the short frame
							// the VAD expects.
							ByteBuffer.wrap(vadByteChunk).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(vadBuffer);
						} catch (Exception e) {
							break;
						}
						// the first frames are not fed to the VAD
						if (vadReadPos + 320 < 160 * 70) {
							vadReadPos += 320;
							continue;
						}
						try {
							feedVad(vadBuffer);
							vadReadPos += 320;
						} catch (Exception e) {
							// A failing frame is still skipped, and the inner loop resumes after
							// the next mic read.
							vadReadPos += 320;
							break;
						}
					}
				} else {
					sleepCount++;
					if (sleepCount > maxSleep) {
						MyLog.e("AsrRecogService", "recording error, timeout");
						break;
					}
					Thread.sleep(50);
				}
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}

		if (vadEnabled && vad != null && vad.isReady()) {
			vad.stop();
		}

		// The request thread starts before the mic is closed; it reads audioBuffer and
		// audioLength, which the finished loop no longer writes.
		mainHandler.removeMessages(msgShowThinking);
		mainHandler.sendEmptyMessage(msgShowThinking);
		new Thread(requestTask).start();

		try {
			micStream.close();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			// IllegalStateException on close is treated as a mic fault and shows the mic error 200
			// ms later.
			mainHandler.sendEmptyMessageDelayed(msgShowMicError, 200);
			micStream = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Cleared here so the next start action is accepted once capture ends, even while the
		// upload is still running.
		recognizing = false;
		// Volumes come back 100 ms after capture, and in wakeup mode the wakeup engine is reopened
		// after 200 ms.
		mainHandler.removeMessages(msgRestoreVolumes);
		mainHandler.sendEmptyMessageDelayed(msgRestoreVolumes, 100);
		if (wakeupMode > 0) {
			mainHandler.removeMessages(msgReopenWakeup);
			mainHandler.sendEmptyMessageDelayed(msgReopenWakeup, 200);
		}
	}

	/**
	 * onSpeechStart acts once per recording and starts the listening animation; onSpeechEnd stops
	 * capture only when at least 80 * 15 = 1200 ms have passed since speech began. Example: an end
	 * 900 ms after start is ignored, a later one at 1300 ms stops capture.
	 */
	private void feedVad(final short[] buffer) {
		if (!vadEnabled || vad == null || !vad.isReady()) return;
		vad.feed(buffer, new VadCallback() {
			@Override
			public void onSpeechStart() {
				if (!speechStarted) {
					speechStarted = true;
					voiceDetected = true;
					speechStartTime = System.currentTimeMillis();
					System.out.print("AI, bos: " + System.currentTimeMillis() + "\n");
					mainHandler.sendEmptyMessage(msgStartListening);
				}
			}
			@Override
			public void onSpeechEnd() {
				if (speechStarted) {
					long t = System.currentTimeMillis();
					if (t >= speechStartTime + 80 * 15 && speechStartTime != 0) {
						System.out.print("AI, eos: " + System.currentTimeMillis() + "\n");
						stopCapture();
						speechStarted = false;
						speechStartTime = 0;
					}
				}
			}
		});
	}

	/**
	 * Handles text delivered by the "asr.Result" extra: strips ASCII and full-width commas and
	 * periods, maps keywords, then shows and sends it, or passes it to the monitor service and
	 * input method in voice input mode; the overlay closes 2 s later.
	 */
	private void handleInputText(String text, boolean voiceInput) {
		restoreAllVolumes();
		if (!TextUtils.isEmpty(text)) {
			if (text.contains(",")) {
				text = WordsUtils.deleteSpecialWord(text, ",");
			}

			if (text.contains("，")) {
				text = WordsUtils.deleteSpecialWord(text, "，");
			}

			if (text.contains("。")) {
				text = WordsUtils.deleteSpecialWord(text, "。");
			}

			if (text.contains(".")) {
				text = WordsUtils.deleteSpecialWord(text, ".");
			}
		}

		String text2 = SemanticWordMap.getInstance(context).replaceKeywords(text);
		if (!voiceInput) {
			if (animationView != null) {
				animationView.showResult(text2, true);
			}
			if (SpeechUtils.isEnabled(this.context)) {
				// When authorization fails the text is not sent and the authorization prompt plays
				// after 300 ms.
				if (!AuthorizeController.getInstance(this.context).checkAuthorize()) {
					mainHandler.sendEmptyMessageDelayed(msgStartRecordingDelayed, 300);
				} else {
					text = text2;
					SpeechUtils.sendAsrResult(this.context, text);
				}
			} else {
				text = text2;
				SpeechUtils.sendAsrResult(this.context, text);
			}
		} else {
			text = text2;
			SpeechUtils.sendActionToMonitorService(this, "asr.input.text", text);
			SpeechUtils.sendInputMethodExtra(this, "asr.input.text", text);
		}

		mainHandler.removeMessages(msgRecognizeTimeout);
		mainHandler.sendEmptyMessageDelayed(msgRecognizeTimeout, 2000);
	}

	/**
	 * Chooses the Chinese or English prompt set by BaseUtils.isZh and resets the scene info after
	 * playing.
	 */
	private void playNoVoicePrompt() {
		String filename;
		if (BaseUtils.isZh(this.context)) {
			int index = BaseUtils.getRamValue(zhPromptFiles.length);
			filename = zhPromptFiles[index];
		} else {
			int index = BaseUtils.getRamValue(enPromptFiles.length);
			filename = enPromptFiles[index];
		}
		SpeechUtils.sendAudioFileToSynthesizerService(context, filename);
		SceneController.getInstance(context).getSceneInfo().reset();
	}

	private void finishRecognition(String result) {
		handleFinalResult(result, null);
	}

	/**
	 * Runs on the request thread. A non-empty result is cleaned, mapped, shown, delivered and
	 * followed by processor.mp3; an empty one plays errorHint (the server's audio_url) or a
	 * no-voice prompt, but only if this session has no result yet.
	 */
	private void handleFinalResult(String result, String errorHint) {
		restoreAllVolumes();
		if (!TextUtils.isEmpty(result)) {
			hasFinalResult = true;
			MyLog.i("AsrRecogService", "Final Recognize Result:" + result);
			if (!TextUtils.isEmpty(result)) {
				if (result.contains(",")) {
					result = WordsUtils.deleteSpecialWord(result, ",");
				}

				if (result.contains("，")) {
					result = WordsUtils.deleteSpecialWord(result, "，");
				}

				if (result.contains("。")) {
					result = WordsUtils.deleteSpecialWord(result, "。");
				}

				if (result.contains(".")) {
					result = WordsUtils.deleteSpecialWord(result, ".");
				}
			}
			String wordMap = SemanticWordMap.getInstance(context).replaceKeywords(result);
			if (animationView != null) {
				// Posted to mainHandler because views must be touched on the main thread.
				Message msg = mainHandler.obtainMessage(msgShowResult, wordMap);
				mainHandler.sendMessage(msg);
			}

			if (!voiceInputMode) {
				if (SpeechUtils.isEnabled(context)) {
					if (!AuthorizeController.getInstance(this.context).checkAuthorize()) {
						mainHandler.sendEmptyMessageDelayed(msgStartRecordingDelayed, 300);
					} else {
						SpeechUtils.sendAsrResult(context, wordMap);
					}
				} else {
					SpeechUtils.sendAsrResult(context, wordMap);
				}
			} else {
				SpeechUtils.sendActionToMonitorService(context, "asr.input.text", wordMap);
				SpeechUtils.sendInputMethodExtra(context, "asr.input.text", wordMap);
			}

			SpeechUtils.sendAudioFileToSynthesizerService(context, "processor.mp3");
		} else if (!hasFinalResult) {
			if (!TextUtils.isEmpty(errorHint)) {
				SpeechUtils.playSynthesizerPrompt(context, errorHint);
			} else {
				playNoVoicePrompt();
			}
		}
	}

	private void requestOverlayPermission() {
		final String permission = "android.permission.SYSTEM_ALERT_WINDOW";
		SystemHelper.startTranslucentActivity(this, context.getClass().getName(), permission);
	}

	/**
	 * Clears muteStates afterwards, so a second call does nothing until muteStream runs again.
	 */
	private void restoreAllVolumes() {
		if (AppConfig.muteSystemStream) {
			restoreVolume(AudioManager.STREAM_SYSTEM);
		}
		restoreVolume(AudioManager.STREAM_MUSIC);

		muteStates.clear();
	}

	/**
	 * Skips streams recorded as already silent; others are unmuted, or with lowerVolume set back
	 * to the saved level, after which the saved value is reset to 0.
	 */
	private void restoreVolume(int streamType) {
		if (muteStates.containsKey(streamType)) {
			Integer num = (Integer) muteStates.get(streamType);
			int enableMute = num;
			MyLog.d("AsrRecogService", "restore volume, mute state:" + streamType + ", " + enableMute);
			if (enableMute == -1) {
				boolean muted = audioManager.getStreamVolume(streamType) == 0;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					muted = audioManager.isStreamMute(streamType) || muted;
				}
				enableMute = muted ? 1 : 0;
			}

			if (enableMute == 1) {
				return;
			}

			try {
				if (AppConfig.useStreamMute) {
					audioManager.setStreamMute(streamType, false);
				} else if (AppConfig.lowerVolume) {
					int volume = 0;
					if (savedStreamVolumes != null && savedStreamVolumes.containsKey(streamType)) {
						Integer vol = (Integer)savedStreamVolumes.get(streamType);
						if (vol != null) {
							volume = vol.intValue();
						}
					}

					// A saved 0 means no lowered volume is pending, so nothing is written.
					if (volume != 0) {
						audioManager.setStreamVolume(streamType, volume, 0);
						if (savedStreamVolumes != null) {
							savedStreamVolumes.put(streamType, 0);
						}
					}
				}
			} catch (Exception e) {
				MyLog.e("AsrRecogService", "volume control error!");
			}
		}
	}


	/**
	 * Example: 0.5 s of audio is 16000 bytes, below 19200, so no upload happens and the no-voice
	 * prompt plays; with VAD active, a recording in which onSpeechStart never fired is rejected
	 * the same way.
	 */
	private void finishIfValid() throws SocketTimeoutException, UnknownHostException {
		// Minimum audio length: 600ms at 16kHz 16-bit mono = 19,200 bytes
		if (audioLength < MIN_BATCH_PCM_BYTES) {
			MyLog.d("AsrRecogService", "voice less than 600ms, ignore!");
			finishRecognition(null);
			return;
		}

		if (vadEnabled && vad != null && vad.isReady() && !voiceDetected) {
			MyLog.d("AsrRecogService", "no voice detect!!");
			finishRecognition(null);
			return;
		}

		startRecognition();
	}

	private void startRecognition() {
		// Map the language code to the language name expected by the server
		if (languageCode == 0x600 || languageCode == 0x601 || languageCode == 80001) {
			languageCode = 80001;
		}
		int code = languageCode;

		String lang;
		if (code == 1737) {
			// english
			lang = "english";
		} else if (code == 1637) {
			// cantonese
			lang = "yueyu";
		} else if (code == 1837) {
			// sichuan
			lang = "sichuan";
		} else if (code == 30004) {
			// guizhou
			lang = "guizhou";
		} else if (code == 30003) {
			// minnan
			lang = "minnan";
		} else if (code == 30005) {
			// henan
			lang = "henan";
		} else if (code == 30006) {
			// hunan
			lang = "hunan";
		} else if (code == 30007) {
			// shanxi
			lang = "shanxi";
		} else if (code == 30008) {
			// shanghai
			lang = "shanghai";
		} else {
			// chinese (default)
			lang = "chinese";
		}

		sendRecognizeRequest(lang);
	}

	/**
	 * Runs on the main thread via languageTask. Network and authorization checks return before any
	 * state changes, so a failed start leaves recognizing false.
	 */
	private void beginRecognize(int languageCode) {
		recording = false;
		hasFinalResult = false;
		if (!BaseUtils.isNetworkAvailable(this.context)) {
			mainHandler.sendEmptyMessageDelayed(msgShowNetworkError, 300);
			return;
		}

		if (SpeechUtils.isEnabled(this.context)) {
			if (!AuthorizeController.getInstance(this.context).checkAuthorize()) {
				mainHandler.sendEmptyMessageDelayed(msgStartRecordingDelayed, 300);
				return;
			}
		}
		long delay;
		this.languageCode = languageCode;
		// Refreshes the overlay permission for this session; createFloatView uses it to pick the
		// window type.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				overlayPermitted = Settings.canDrawOverlays(this);
			} catch (Exception e) {
			}
		}
		recognizing = true;
		mainHandler.removeMessages(msgRecognizeTimeout);
		if (wakeupMode > 0) {
			mainHandler.removeMessages(msgStopRecording);
			mainHandler.sendEmptyMessageDelayed(msgStopRecording, wakeupTimeoutMs);
		}
		// Tears down any previous overlay; msgStartRecognize from recordTask builds it again.
		try {
			if (animationView != null) {
				animationView.showIdleState();
			}
			if (windowManager != null) {
				uiHandler.sendEmptyMessage(2);
				windowManager.removeView(floatLayout);
			}
		} catch (Exception e) {
		}

		// Cleared so requestTask uploads this session's audio unless a later stopRecognize sets it
		// again.
		stopped = false;

		// Muting and capture start after delayRecordMs, never sooner than 500 ms; for example 0
		// becomes 500 and 800 stays 800. Other modes start both at once.
		if (wakeupMode == SpeechServiceLauncher.defaultFlag) {
			delay = delayRecordMs;
			if (delay <= 500) {
				delay = 500;
			}
			mainHandler.sendEmptyMessageDelayed(msgMuteStreams, delay);
			workHandler.postDelayed(recordTask, delay);
		} else {
			mainHandler.sendEmptyMessage(msgMuteStreams);
			workHandler.post(recordTask);
		}
	}

	/**
	 * Only on Android O and above; from Q on the foreground service also declares the microphone
	 * and connected-device types, both under notification id 10.
	 */
	private void startForegroundNotify() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				String channel_id = "com.sellator.quavador";
				String channel_name = "VOICE SERVICE";
				NotificationChannel notificationChannel = new NotificationChannel(channel_id, channel_name,
						NotificationManager.IMPORTANCE_HIGH);
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.createNotificationChannel(notificationChannel);
				Notification notification = new NotificationCompat.Builder(getApplicationContext(), channel_id).setOngoing(true)
						.setSmallIcon(R.drawable.icon_for_float_view).setPriority(Notification.PRIORITY_MIN).setCategory(Notification.CATEGORY_SERVICE)
						.build();

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					startForeground(10, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
				} else {
					startForeground(10, notification);
				}
			}
		} catch (Exception e) {
			MyLog.e("AsrRecogService", e.getMessage());
		}
	}

	/**
	 * Shows the overlay and listening animation without opening any mic and closes after 12 s,
	 * waiting for text from an "asr.Result" extra; recognizing is not set on this path.
	 */
	private void startWithoutInput() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				overlayPermitted = Settings.canDrawOverlays(this);
			} catch (Exception e) {
			}
		}
		mainHandler.removeMessages(msgRecognizeTimeout);
		if (wakeupMode > 0) {
			mainHandler.removeMessages(msgStopRecording);
			mainHandler.sendEmptyMessageDelayed(msgStopRecording, wakeupTimeoutMs);
		}

		mainHandler.sendEmptyMessage(msgMuteStreams);
		mainHandler.removeMessages(msgStartRecognize);
		mainHandler.sendEmptyMessage(msgStartRecognize);
		mainHandler.removeMessages(msgStartListening);
		mainHandler.sendEmptyMessageDelayed(msgStartListening, 500);
		mainHandler.removeMessages(msgRecognizeTimeout);
		mainHandler.sendEmptyMessageDelayed(msgRecognizeTimeout, 12000);
	}

	/**
	 * Setting stopped and removing a pending recordTask keeps cancelled audio from being uploaded;
	 * with saveRecordData, audioLength is snapshotted and saved from the worker thread a second
	 * later.
	 */
	private void stopRecognize(boolean destroy) {
		MyLog.d("AsrRecogService", "stop, needDestroy " + destroy);
		stopped = true;
		workHandler.removeCallbacks(recordTask);
		recording = false;
		recognizing = false;
		recordingRunning = false;
		if (AppConfig.saveRecordData) {
			recordLength = audioLength;
			workHandler.postDelayed(saveRecordTask, 1000);
		}
		restoreAllVolumes();
		try {
			if (animationView != null) {
				animationView.showIdleState();
			}
			if (windowManager != null) {
				uiHandler.sendEmptyMessage(2);
				windowManager.removeView(floatLayout);
			}
		} catch (Exception e) {
		}
		SpeechUtils.sendActionToMonitorService(this, "asr.Status", "asr.exit");
		if (voiceInputMode) {
			SpeechUtils.sendInputMethodExtra(this, "asr.Status", "asr.exit");
		}
	}

	/**
	 * Ends only the capture loop; stopped stays false, so the recorded audio is still uploaded and
	 * handled.
	 */
	private void stopCapture() {
		recording = false;
		recognizing = false;
	}

	/**
	 * Proceeds only when MessageQueue.findMessage returns an entry for this class name and 1; then
	 * shows the overlay and closes it after 4 s.
	 */
	private void resumeRecognition() {
		if (MessageQueue.getInstance(this.context).
				findMessage(getClass().getName(), 1) == null) {
			return;
		}

		mainHandler.removeMessages(msgStartRecognize);
		mainHandler.sendEmptyMessage(msgStartRecognize);
		mainHandler.removeMessages(msgRecognizeTimeout);
		mainHandler.sendEmptyMessageDelayed(msgRecognizeTimeout, 4000);
	}

	/**
	 * Pushed with forcePlay set; the overlay is shown and closed after 4 s.
	 */
	private void addMessageToQueue(String text) {
		String name = getClass().getName();
		Message2 msg = new Message2();
		msg.name = name;
		msg.value = text;
		msg.forcePlay = true;
		MessageQueue.getInstance(context).push(msg);
		mainHandler.removeMessages(msgStartRecognize);
		mainHandler.sendEmptyMessage(msgStartRecognize);
		mainHandler.removeMessages(msgRecognizeTimeout);
		mainHandler.sendEmptyMessageDelayed(msgRecognizeTimeout, 4000);
	}

	/**
	 * POSTs the raw PCM bytes up to audioLength with device headers and 10 s timeouts. A "success"
	 * result yields "msg" as text and an optional "audio_url" becomes the hint; any failure leaves
	 * result null, so handleFinalResult takes the no-voice or hint path, and network errors also
	 * show the network prompt after 500 ms.
	 */
	public void recognizeOnline(String serverUrl, String lang) {
		final String endpoint =   serverUrl + "/voice/1.0/service/asr";
		HttpURLConnection conn = null;
		String audioUrl = null;
		String result = null;

	    try {
	        URL url = new URL(endpoint);
	        conn = (HttpURLConnection) url.openConnection();
	        conn.setConnectTimeout(10000);
	        conn.setReadTimeout(10000);
	        conn.setRequestProperty("Content-Type", "application/octet-stream");
	        conn.setRequestMethod("POST");

	        conn.addRequestProperty("device_type", "tv");
	        conn.addRequestProperty("language", lang);
	        conn.addRequestProperty("uuid", uuid);
	        conn.addRequestProperty("model", deviceModel);
	        conn.addRequestProperty("channelId", customerId);
	        conn.addRequestProperty("os", osVersion);
	        conn.addRequestProperty("versionName", versionName);
	        conn.addRequestProperty("tag", "single");

	        conn.setDoOutput(true);

	        conn.getOutputStream().write(audioBuffer, 0, audioLength);
	        conn.getOutputStream().close();

	        MyLog.d("AsrRecogService", "url:" + serverUrl.substring(0, 12) + "**,language:" + lang);

	        String responseStr = HttpUtils.readResponse(conn);
	        if (responseStr != null) {
				MyLog.d("retStr: ", responseStr);
	            JSONObject json = new JSONObject(responseStr);
	            if (json.getString("result").equals("success")) {
					result = json.getString("msg");
	            } else {
					result = null;
	            }

				if (json.has("audio_url")) {
					audioUrl = json.getString("audio_url");
				}
			}
	    } catch (SocketTimeoutException e) {
	        MyLog.e("AsrRecogService", "SocketTimeoutException");
	        mainHandler.sendEmptyMessageDelayed(msgShowNetworkError, 500);
	    } catch (UnknownHostException e) {
	        MyLog.e("AsrRecogService", "UnknownHostException");
	        mainHandler.sendEmptyMessageDelayed(msgShowNetworkError, 500);
	    } catch (Exception e) {
			MyLog.d("AsrRecogService", "voiceToTextBase Exception");
	        e.printStackTrace();
	    } finally {
	        if (conn != null) {
	            conn.disconnect();
	        }
	    }

		handleFinalResult(result, audioUrl);
	}

	/**
	 * Swallows anything recognizeOnline throws, so requestTask always reaches its timeout
	 * scheduling.
	 */
	public void sendRecognizeRequest(String lang) {
		try {
			recognizeOnline(serverUrl, lang);
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MyLog.d("AsrRecogService", "onDestroy");
		recording = false;
		uiHandler.removeCallbacksAndMessages(null);
		if (windowManager != null) {
			try {
				windowManager.removeView(floatLayout);
			} catch (Exception e) {}
			try {
				windowManager.removeView(backgroundLayout);
			} catch (Exception e) {}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MyLog.d("AsrRecogService", "onStartCommand===========");
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String action = bundle.getString("asr.action");
				if (!TextUtils.isEmpty(action)) {
					MyLog.d("AsrRecogService", "receive action msg:" + action);
					if (action.equals("asr.start") || action.equals("asr.input.start")) {
						micController.stopRecorder();
						if (!recognizing) {
							delayRecordMs = 0;
							voiceInputMode = false;
							voiceInputSource = bundle.getString("asr.voice.input.source", "asr.voice.input.default");
							int lang = bundle.getInt("asr.lang", LanguageMap.unknownCode);
							wakeupMode = bundle.getInt("asr.wakeup", 0);

							MyLog.d("AsrRecogService", "Language:" + lang + ", input:" + voiceInputSource + ",WakeUp:" + wakeupMode);
							if (wakeupMode > 0) {
								if (bundle.containsKey("asr.deylay.recording")) {
									delayRecordMs = bundle.getLong("asr.deylay.recording");
									MyLog.d("AsrRecogService", "delay recording," + delayRecordMs);
								}
							}

							if (action.equals("asr.input.start")) {
								MyLog.d("AsrRecogService", "voice input mode");
								voiceInputMode = true;
							}
							animationEnabled = bundle.getBoolean("asr.animation", true);

							if (voiceInputSource.equals("asr.voice.input.aimic.none")) {
								startWithoutInput();
							} else {
								languageTask.setLanguage(lang);
								mainHandler.post(languageTask);
							}
						}
					} else if (action.equals("asr.stop")) {
						// "asr.stop" keeps the captured audio for upload after 100 ms, while
						// "asr.cancel" discards it at once.
						mainHandler.removeMessages(msgCancelRecord);
						mainHandler.sendEmptyMessageDelayed(msgCancelRecord, 100);
					} else if (action.equals("asr.cancel")) {
						stopRecognize(false);
					} else if (action.equals("asr.action.service.destroy")) {
						stopRecognize(true);
					}
				}
				String msgAction = bundle.getString("msg.action");
				if (!TextUtils.isEmpty(msgAction)) {
					if (msgAction.equals("msg.action.clear")) {
						MessageQueue.getInstance(this.context).clear();
					} else if (msgAction.equals("msg.action.add")) {
						String action_text = bundle.getString("msg.action.value");
						if (!TextUtils.isEmpty(action_text)) {
							String name = getClass().getName();
							Message2 msg = new Message2();
							msg.name = name;
							msg.value = action_text;
							// Recognition resumes 500 ms later only if the queue accepted the
							// message.
							if (MessageQueue.getInstance(this.context).push(msg)) {
								mainHandler.removeMessages(msgResumeRecognition);
								mainHandler.sendEmptyMessageDelayed(msgResumeRecognition, 500);
							}
						}
					}
				}

				String result = bundle.getString("asr.Result");
				if (!TextUtils.isEmpty(result)) {
					boolean inputMode = bundle.getBoolean("asr.input.mode", false);
					handleInputText(result, inputMode);
				}

				String error = bundle.getString("asr.error");
				if (!TextUtils.isEmpty(error)) {
					if (error.equals("asr.error.no.voice")) {
						restoreAllVolumes();
						playNoVoicePrompt();
					}
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
