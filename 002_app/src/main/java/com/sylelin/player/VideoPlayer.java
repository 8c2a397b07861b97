/*
 * Plays one video in an activity, using either a JSON "adv" extra or the intent's data URI. In the
 * JSON mode it reads a display time, a minimum display time, an optional action and confirm and
 * cancel key lists. Once the player is prepared, a countdown posts a tick each second to
 * messageHandler, which updates the on-screen timer and closes the view when time runs out. Most
 * exits go through handler messages that finish the activity, often after a 100 ms delay. Pausing
 * or stopping the activity stops playback and ends it, and allowPlayback gates whether a prepared
 * player actually starts.
 */
package com.sylelin.player;

import util.KeyCodes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.TextView;

import com.sellator.quavador.R;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayer extends Activity {

	private String logTag = "vplayer";
	private Context appContext;
	private MyVideoView videoView;
	private MediaController mediaController;
	private CountDownTimer countdownTimer = null;

	private boolean advMode = false;
	/**
	 * Despite its name, this holds the seconds left from the latest countdown tick, so
	 * displaySeconds - elapsedSeconds gives the seconds already played.
	 */
	private int elapsedSeconds = 0;
	private int displaySeconds = 0;
	/**
	 * The cancel keys are ignored until at least this many seconds have played.
	 */
	private int minimumDisplaySeconds = 0;
	private String interactAction = "";
	private TextView timerText;
	int[] confirmKeys = null;
	int[] cancelKeys = null;

	private int msgStartCountdown = 2001;
	private int msgFinish = 2002;
	private int msgAbort = 2003;
	private int msgClose = 2005;


	/**
	 * Runs on the main thread, so timer callbacks reach the views through it; msgFinish, msgAbort
	 * and msgClose all just finish the activity.
	 */
	Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {

			if(msg.what == msgFinish) {
				VideoPlayer.this.finish();
			}else if(msg.what == msgAbort) {
				VideoPlayer.this.finish();
			}else if (msg.what == msgClose) {
				VideoPlayer.this.finish();
			}else if (msg.what == msgStartCountdown) {
				// displaySeconds is above zero only after playFromJson, so the countdown never
				// runs in plain URI mode.
				startCountdown(displaySeconds);
			}else if (msg.what == 1000) { // update timer
				Bundle bundle = msg.getData();
				int sec = bundle.getInt("sec");
				timerText.setText("\u5e7f\u544a" + getString(R.string.reget_validation_second, sec));
				// Saved so onKeyDown can work out how long the video has already played.
				elapsedSeconds = sec;
				timerText.setVisibility(View.VISIBLE);
				timerText.bringToFront();
			}else if (msg.what == 1001) { //close
				// This is sent when the countdown finishes, so no seconds remain and all of
				// displaySeconds have played.
				elapsedSeconds = 0;
				// With elapsedSeconds reset to 0, this compares the full displaySeconds with the
				// minimum; for example, display 15 and minimum 10 gives 15 < 10, which is false,
				// so the view closes.
				if (displaySeconds != 0 && displaySeconds - elapsedSeconds < minimumDisplaySeconds) {
					Log.d(logTag, "waiting, request play minimum " + minimumDisplaySeconds + "s, now " + (displaySeconds - elapsedSeconds) + "s");
				} else {
					Log.d(logTag, "closeView---------, count :" + elapsedSeconds);
					closeView();
				}
			}
		}
	};

	/**
	 * Cancels the timer first so that no tick or close message arrives after the fields are
	 * cleared.
	 */
	private void resetState() {
		cancelCountdown();
		//reset all params
		advMode = false;
		elapsedSeconds = 0;
		displaySeconds = 0;
		minimumDisplaySeconds = 0;
		interactAction = "";
		confirmKeys = null;
		cancelKeys = null;
	}

	/**
	 * For example, sec = 15 gives a 15000 ms timer ticking every 1000 ms; a value of zero or less
	 * starts nothing.
	 */
	private void startCountdown(int sec){
		if(sec <= 0) return;
		
		try{
			// Only one timer may run at a time, so any earlier timer is cancelled before it is
			// replaced.
			if(countdownTimer != null) countdownTimer.cancel();			
		}catch(Exception ex){
		}
		countdownTimer = new AutoCloseTimer( sec * 1000L, 1000L);
		countdownTimer.start();
	}

	private class AutoCloseTimer extends CountDownTimer {

		public AutoCloseTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {	       	
			messageHandler.sendEmptyMessage(1001);

		}

		@Override
		public void onTick(long msc) {
			// Integer division rounds down, so 14999 ms left shows as 14.
			sendCountdownTick((int) (msc / 1000));
		}
	}

	@SuppressWarnings({ "unused", "deprecation" })
	private void playFromJson(String json) throws JSONException {
		Log.d(logTag, "play video");
		JSONObject obj = new JSONObject(json);
		String videoUrl = obj.getString("url");
		int offset_x = obj.getInt("offset_x");
		int offset_y = obj.getInt("offset_y");
		int height = obj.getInt("height");
		int width = obj.getInt("width");

		displaySeconds = obj.getInt("display_time");
		minimumDisplaySeconds = obj.getInt("minimum_display_time");
		boolean auto_close = obj.getBoolean("automatic_close");

		// A missing media_type is accepted; only a value that is present and other than "video"
		// aborts.
		if(obj.has("media_type")){
			String mediaType = obj.getString("media_type");
			if(TextUtils.isEmpty(mediaType) || !mediaType.equals("video")){
				Log.d(logTag, "media type error," + mediaType);
				messageHandler.sendEmptyMessage(msgAbort);
				return;
			}
		}

		if(obj.has("action")) interactAction = obj.getString("action");
		// Falls back to the default key if confirm_key is absent or fails to parse.
		try{
			String keys = obj.getString("confirm_key");
			confirmKeys = KeyCodes.parse(keys);
			Log.d(logTag, "confirm keys:" + keys);
		}catch(Exception ex){
			Log.e(logTag, "no valid confirm key, use default");
			confirmKeys = new int[1];
			confirmKeys[0] = KeyEvent.KEYCODE_DPAD_CENTER;
		}
		try{
			String keys = obj.getString("cancel_key");
			cancelKeys = KeyCodes.parse(keys);
			Log.d(logTag, "cancel keys:" + keys);
		}catch(Exception ex){
			Log.e(logTag, "no valid cancel key, use default");
			cancelKeys = new int[1];
			cancelKeys[0] = KeyEvent.KEYCODE_BACK;
		}

		if(!playVideo(Uri.parse(videoUrl))){
			messageHandler.sendEmptyMessage(msgClose);
			return;
		}
		// timerText is assigned only here, which is safe because tick messages only arrive after a
		// JSON-driven countdown has started.
		timerText = (TextView) findViewById(R.id.timer_text);
		timerText.setShadowLayer(5f, 3f, 3f, Color.BLACK);
	}

	/**
	 * Returns false without touching the view when either the view or the URI is null.
	 */
	private boolean prepareVideo(Uri uri) {
		if(videoView == null || uri == null) return false;
		videoView.setVideoURI(uri);
		videoView.seekTo(0);
		return true;
	}
	
	private void cancelCountdown(){
		try{
			messageHandler.removeMessages(1000);
			if(countdownTimer != null) countdownTimer.cancel();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	private void sendCountdownTick(int sec){
		Message msg = new Message();
		msg.what = 1000;
		Bundle data = new Bundle();
		data.putInt("sec", sec);
		msg.setData(data);
		messageHandler.sendMessage(msg);
	}
	
	/**
	 * Cancels the countdown before closing so that no tick reaches a finishing activity.
	 */
	private void closeView(){
		try{
			cancelCountdown();
			messageHandler.sendEmptyMessage(msgClose);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	private void attachPlayerListeners()
	{

		// After stopPlayback or pausePlayback a late prepare does not start the player; the 100 ms
		// delay queues the countdown start behind the start call.
		videoView.setOnPreparedListener( new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer player) {
				if (allowPlayback) {
					player.start();
					player.setLooping(false);
					messageHandler.sendEmptyMessageDelayed(msgStartCountdown, 100);
				}
			}
		});

		videoView.setOnErrorListener( new MediaPlayer.OnErrorListener(){
			@Override
			public boolean onError(MediaPlayer player, int what, int extra) {
				Log.d(logTag, "VideoView onError: " + what);
				// For these four error codes it stops playback, aborts the activity and marks the
				// error as handled; other codes return false and are left to the default handling.
				if (what == -1004 || what == -1007 ||what == -1010 || what == 1) {
					if(videoView.isPlaying()){
						videoView.stopVideo();
					}
					messageHandler.sendEmptyMessageDelayed(msgAbort, 100);
					return true;
				}

				return false;
			}
		});

		// The activity finishes when the video ends, even if the countdown is still running.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer player) {
				videoView.stopVideo();
				messageHandler.sendEmptyMessageDelayed(msgFinish, 100);
			}
		});

	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player_video_layout);
		appContext = this;
		Uri playUri = null;

		Log.d(logTag, "onCreate");

		videoView = (MyVideoView) findViewById(R.id.videoview);
		mediaController = new MediaController(this);		
		videoView.setMediaController(mediaController);

		attachPlayerListeners();

		advMode = false;

		try {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null && bundle.containsKey("adv")) {
				String json = bundle.getString("adv");
				if (!TextUtils.isEmpty(json)) {
					advMode = true;
					videoView.setAdvMode(advMode);
					playFromJson(json);
					return;
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		try {
			// Clears any advMode or timings that a failed playFromJson call may have set.
			resetState();
			playUri  = getIntent().getData();	
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}

		videoView.setAdvMode(advMode);
		// Only plain URI playback is sized to the default display with wrap-content layout params.
		if(!advMode)
		{
			int height = getWindowManager().getDefaultDisplay().getHeight();
			int width = getWindowManager().getDefaultDisplay().getWidth();
			videoView.setDisplaySize(width, height);
			
			ViewGroup.LayoutParams params = videoView.getLayoutParams();			
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			params.width =	ViewGroup.LayoutParams.WRAP_CONTENT;			
			videoView.setLayoutParams(params);
		}

		// With no URI, or if playback fails to start, the activity closes.
		if (playUri == null || !playVideo(playUri)) {
			messageHandler.sendEmptyMessage(msgClose);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onDestroy() {
		stopPlayback();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(advMode){
			if(KeyCodes.contains(cancelKeys, keyCode)){ // cancel
				Log.d(logTag, "got cancel key," + keyCode);
				
				// This uses the remaining seconds from ticks; for example, display 15, 10 left and
				// minimum 10 gives 5 < 10, so the key is ignored, while 4 left gives 11 and the
				// view closes.
				if(this.displaySeconds != 0 && this.displaySeconds - elapsedSeconds < minimumDisplaySeconds) {
					Log.d(logTag, "waiting, request play minimum " + minimumDisplaySeconds + "s, now " + (this.displaySeconds - elapsedSeconds) + "s");
				}else{
					Log.d(logTag, "closeView---------, count :" + elapsedSeconds);
					messageHandler.sendEmptyMessageDelayed(msgClose, 100);
				}				
				return true;
			}else if(KeyCodes.contains(confirmKeys, keyCode)){ // confirm
				Log.d(logTag, "got confirm key," + keyCode);
				// A confirm key with no action is still consumed but does nothing.
				if(!TextUtils.isEmpty(interactAction)){
					Bundle bd = new Bundle();
					bd.putString("interact.action", "interact.action.query");
					bd.putString("actionMsg", interactAction);
					Intent intent = new Intent();
					intent.setAction("com.sylelin.voiceplus.start");
					intent.setPackage(appContext.getPackageName());
					intent.putExtras(bd);
					appContext.startService(intent);
					//start interactive
					Log.d(logTag, "closeView---------, count :" + elapsedSeconds);
					messageHandler.sendEmptyMessageDelayed(msgClose, 100);
				}				
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:				
			return true;
		case KeyEvent.KEYCODE_BACK:
			messageHandler.sendEmptyMessageDelayed(msgClose, 100);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		pausePlayback();
		messageHandler.sendEmptyMessageDelayed(msgClose, 100);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getWindow().getDecorView().setSystemUiVisibility(5126); //全屏
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopPlayback();
		finish();
	}

	
	public void stopPlayback() 
	{
		if (videoView!=null) {
			videoView.stopVideo();
		}
		allowPlayback = false;		
	}
	public void pausePlayback() 
	{ 
		allowPlayback = false;
		if (videoView!= null && videoView.isPlaying()) {
			videoView.stopVideo();
		}
	}            
	/**
	 * Checked by the prepared listener; playVideo sets it to true, and pausePlayback and
	 * stopPlayback clear it.
	 */
	boolean allowPlayback = true;
	/**
	 * Returns true only when the view was not already playing and prepareVideo succeeded; if the
	 * view is playing, pausePlayback clears allowPlayback and the call returns false.
	 */
	synchronized public boolean playVideo(Uri uri)
	{
		allowPlayback =true;

		if(uri == null) return false;
		if(videoView.isPlaying()){
			pausePlayback();
		}
		if(!allowPlayback) return false;

		if(!videoView.isPlaying()){
			if (!prepareVideo(uri)){
				return false;
			}
			videoView.start();
			return true;
		}
		return false;
	}

}
