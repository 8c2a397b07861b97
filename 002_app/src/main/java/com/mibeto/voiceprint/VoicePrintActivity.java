/*
 * Sends a Wi-Fi SSID and password as sound. A button starts a worker thread that frames the
 * credentials into short checksummed chunks, has the native encoder turn each chunk into PCM and
 * plays it through an AudioTrack. The shared ready flag links the parts: the button clears it to
 * start and sets it to stop, onStop sets it, and the worker polls it before each chunk and quits
 * once it is true. The worker posts messages to the UI Handler, which disables or enables the
 * button and restores its label when the run ends.
 */
package com.mibeto.voiceprint;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.aw.SoundAuthentication;

import com.sellator.quavador.R;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.ScreenUtils;

import java.io.UnsupportedEncodingException;

public class VoicePrintActivity extends Activity{

	public static VoicePrintActivity instance;
	private final String tag = "VPActivity";
	
	
	private Button startButton;
	private EditText ssidInput;
	private EditText passwordInput;
	private EditText logView;


	/**
	 * Message codes for the handler. RUNNING disables the button and reschedules itself, IDLE
	 * re-enables it, and FINISHED resets state after the worker ends. PAYLOAD_READY is posted once
	 * the payload string exists but triggers nothing.
	 */
	private final int MSG_IDLE             = 0;
	private final int MSG_RUNNING          = 1;
	private final int MSG_PAYLOAD_READY    = 2;
	private final int MSG_FINISHED         = 3;

	private final int chunkDivisor = 2;

	private int headerType = 128;

	private AudioTrack audioTrack;
	private SoundAuthentication auth;

	/**
	 * Passed both to the native encoder and to the AudioTrack, so the generated PCM and the
	 * playback agree on 16 kHz.
	 */
	private final int sampleRate     = 16000;
	private final int channelMode    = 0;
	private int threshold      = 0;
	private int rate           = 0;
	/**
	 * Total length of each transmitted chunk string: index digit, data and two checksum digits.
	 * chunkSize is derived from it.
	 */
	private int bitWidth       = 13;
	private int chunkSize      = 12;
	/**
	 * True while idle. The worker thread reads it between chunks, so setting it stops transmission
	 * at the next check.
	 */
	private boolean ready          = true;
	private int mode = 1;
	private String payload;
	private boolean encoding = false;

	/**
	 * Flushes and releases the track and nulls it, so playPcm builds a fresh one for the next
	 * chunk.
	 */
	private void stopAudio(){            
        // Stop audio
        if (audioTrack != null) {
            audioTrack.flush();
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }

	/**
	 * Adds the first size bytes with byte overflow, so the result is the sum modulo 256. For
	 * example, bytes 0x30, 0x61 and 0x62 give 0xF3.
	 */
	private byte sumBytes(byte[] buffer, int size) {
		byte sum = 0;
		for (int i=0; i<size; ++i) {
			sum += buffer[i];
		}
		return sum;
	}

	/**
	 * Returns the connected network's SSID, or null when it is empty or the platform's unknown
	 * placeholder.
	 */
	private String readWifiSsid() {
		String ssid = null;

        WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Drops the first and last characters, the quotes around the name; this also turns the
        // placeholder into the bare text compared below.
        ssid = wifiInfo.getSSID().substring(1, wifiInfo.getSSID().length() - 1);
        if (TextUtils.isEmpty(ssid) || ssid.equals("unknown ssid"))
        	return null;
        try {
			// Re-decodes the default-charset bytes as UTF-8. If UTF-8 were unsupported, the method
			// returns null.
			ssid = new String(ssid.getBytes(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			ssid = null;
			e.printStackTrace();
		}

		return ssid;
	}

    /**
     * Plays pcmBuffer to the end on the calling thread, creating the track first if none exists.
     */
    private void playPcm(short[] pcmBuffer){
    	int minBufSizeInByte = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT);
    	MyLog.d(tag, "minBufSizeInByte = " + minBufSizeInByte);
    	if (audioTrack == null){
    		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, 
    				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 
    				minBufSizeInByte, AudioTrack.MODE_STREAM);
    	}

    	// write in chunks of half the minimum buffer size (in shorts)
    	int nFrameSize = minBufSizeInByte/2;
    	audioTrack.play();
    	// Writes successive slices of nFrameSize samples, the last one shorter. For example, 2500
    	// samples with nFrameSize 1000 go out as 1000, 1000 and 500. A failed write ends playback
    	// early.
    	for (int i = 0; (i * nFrameSize) < pcmBuffer.length ; ++i){
    		try{
    			if((pcmBuffer.length - i*nFrameSize) >= nFrameSize){
    				audioTrack.write(pcmBuffer, i * nFrameSize, nFrameSize);
    			}else{
    				audioTrack.write(pcmBuffer, i * nFrameSize, pcmBuffer.length - i * nFrameSize);
    			}
    		}catch(Exception e){
    			e.printStackTrace();
    			break;
    		}
    	}
	}
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtils.setCustomDensity(this);
        instance = this;
        this.setContentView(R.layout.activity_voice_print);
        this.getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        MyLog.d(tag, "onCreate");
        
        auth = new SoundAuthentication();
        
        ssidInput = (EditText) findViewById(R.id.editText1);
		passwordInput = (EditText) findViewById(R.id.editText2);
		
		
	    // Prefills the SSID from the current connection and moves focus to the password.
	    String ssid = readWifiSsid();
	    if (!TextUtils.isEmpty(ssid)){
	    	ssidInput.setText(ssid);
	    	passwordInput.requestFocus();//获取文本框焦点
	    }
	    
	    startButton = (Button) findViewById(R.id.button1);
	    logView = (EditText) findViewById(R.id.editText3);

	    ready = true;
	    startButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 MyLog.d(tag, "mStartBt is clicked");
	                startButton.setTextColor(getResources().getColor(R.color.white));
	                // ready being true means idle, so this click starts a run; otherwise the else
	                // branch requests a stop.
	                if (ready == true) {
	                    if (ssidInput.getText().toString().length() == 0 ) {
	                        logView.append("操作失败，SSID不能为空!\n");
	                        // Posting RUNNING while ready is true and encoding is false disables
	                        // the button and schedules IDLE three seconds later.
	                        handler.sendEmptyMessage(MSG_RUNNING);
	                        return;
	                    }
	                    if (passwordInput.getText().toString().length() < 8 || passwordInput.getText().toString().length() == 0 ) {
	                        logView.append("操作失败，密码不能为空，且长度不能少于8位!\n");
	                        handler.sendEmptyMessage(MSG_RUNNING);
	                        return;
	                    }
	                    // Cleared before the thread starts so that the thread's first check does
	                    // not abort the run.
	                    ready = false;
	                    startButton.setText("停止配网");
	                    handler.sendEmptyMessage(MSG_RUNNING);
	                    logView.append("开始声波配网，请确认听到声波声音！\n");
	                    encoding = true;
	                    new Thread() {
							@Override
							public void run() {
								String ssidText = ssidInput.getText().toString();//ssid
								String password = passwordInput.getText().toString();
								byte[] ssidBytes = null;
								byte[] passwordBytes = null;
								try {
									ssidBytes = ssidText.getBytes();
									passwordBytes = password.getBytes();
									ssidText = new String(ssidBytes, "utf-8");
									password = new String(passwordBytes, "utf-8");
									
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								if (ssidText.equals("")) {
									MyLog.d(tag, "no input ssid");
									
									ssidText = readWifiSsid();
									if (TextUtils.isEmpty(ssidText)){
										logView.append("SSID不能为空!\n");
										handler.sendEmptyMessage(MSG_FINISHED);
										return;
									}									
								}
								
								int j = 0; 

								// Each chunk sent is chunkSize data characters plus one index
								// digit and two checksum digits, 13 in total.
								bitWidth = 13;
								chunkSize = bitWidth - 3;
								
								auth.setDebugFlag(true);
								auth.setEnDecoderParameters(headerType, sampleRate, channelMode, threshold, rate, bitWidth);

								// The payload is the SSID length as two hex digits, then the SSID,
								// then the password. For example, home and 12345678 give
								// 04home12345678.
								String message = String.format("%02x%s%s", ssidText.length(), ssidText, password);
								payload = message;
								handler.sendEmptyMessage(MSG_PAYLOAD_READY);

								// Two header characters are added: the mode, then the index of the
								// last chunk. For 14 payload characters, len is 16, num is 1 and
								// tail is 6, so the header is 11 and two chunks go out, with
								// indexes 0 and 1. When len divides evenly, the last full chunk
								// has index num-1.
								int len = message.length() + 2;
								int num = len / chunkSize;
								int tail = len % chunkSize;
								message = tail == 0 ? String.format("%01x%01x%s", mode, num-1, message) : String.format("%01x%01x%s", mode, num, message);

								// Repeats the whole message five times.
								for (j = 0; j < 5; j++) {
									String remaining = message;
									int i;

									for (i = 0; i < num; i++) {
										// A stop was requested by the button or by onStop.
										if (ready == true) {
											handler.sendEmptyMessage(MSG_FINISHED);
											return;
										}
										String substr = remaining.substring(0, chunkSize);
										remaining = remaining.substring(chunkSize);

										substr = String.format("%01x%s", i, substr);
										// Appends the checksum, 0xFF minus the byte sum, as two
										// hex digits. For 0ab the sum 0xF3 gives 0c.
										substr = String.format("%s%02x", substr, (byte)(0xFF - sumBytes(substr.getBytes(), substr.getBytes().length)));

										//2.调用java端  native 方法 (会根绝header 、string，返回一个 直接 可以播放的 pcm 数据)
										short [] pcmData = auth.nativeEncodeStrToPcm(substr);
										// When the encoder returns null the chunk is not played,
										// but the pause still follows.
										if(pcmData == null){
											MyLog.e(tag, "encode error");
										}else{
											MyLog.d(tag, "pcm_data len = " + pcmData.length);

											//3.调用java端 播放pcm  
											playPcm(pcmData);

											//4.停止音
											stopAudio();
										}

										try {
											// Gap between consecutive chunks.
											Thread.sleep(200);
										} catch (Exception e) {

										}
									}
									// Sends the leftover tail characters, indexed with i, which
									// now equals num.
									if (tail != 0) {
										remaining = String.format("%01x%s", i, remaining);
										remaining = String.format("%s%02x", remaining, (byte)(0xFF - sumBytes(remaining.getBytes(), remaining.getBytes().length)));

										//2.调用java端  native 方法 (会根绝header 、string，返回一个 直接 可以播放的 pcm 数据)
										short [] pcmData = auth.nativeEncodeStrToPcm(remaining);
										if(pcmData == null){
											MyLog.e(tag, "encode error");
										}else{
											MyLog.d(tag, "pcm_data len = " + pcmData.length);

											//3.调用java端 播放pcm  
											playPcm(pcmData);

											//4.停止音
											stopAudio();
										}

										try {
											Thread.sleep(200);
										} catch (Exception e) {

										}
									}
								}
								// Reached after all five passes; resets the UI.
								handler.sendEmptyMessage(MSG_FINISHED);
	                        }
	                        }.start();
	                } else {
	                    // Stop request: the worker sees ready and posts FINISHED at its next chunk
	                    // check.
	                    ready = true;
	                    startButton.setText("开始配网");
	                    handler.sendEmptyMessage(MSG_RUNNING);
	                    return;
	                }
			}
		});
    }
    
    /**
     * Runs on the UI thread. The worker and the click listener change the button's enabled state
     * and colour through these messages.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_FINISHED:
				ready = true;
				encoding = false;
				startButton.setText("开始配网");
				// Cancels the pending RUNNING loop before re-enabling the button.
				handler.removeMessages(MSG_RUNNING);
				handler.sendEmptyMessage(MSG_IDLE);
            	break;
            case MSG_PAYLOAD_READY:
            	break;
            case MSG_RUNNING:
                startButton.setEnabled(false);
                startButton.setTextColor(getResources().getColor(R.color.white));
                handler.removeMessages(MSG_IDLE);
                // While ready and encoding are both true, RUNNING repeats every second; otherwise
                // the button is re-enabled after three seconds.
                if(ready == true && encoding == true)
                {
                    Message next = handler.obtainMessage(MSG_RUNNING);
                    handler.sendMessageDelayed(next, 1000);
                }
                else
                {
                    Message next = handler.obtainMessage(MSG_IDLE);
                    handler.sendMessageDelayed(next, 3000);
                }
                break;
            case MSG_IDLE:
                startButton.setEnabled(true);
                startButton.setTextColor(getResources().getColor(R.color.black));
                break;
            }
        }
        
    };
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.voice_print, menu);
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Makes a running worker stop at its next chunk check; the activity then finishes.
        ready = true;
        stopAudio();
        finish();
    }
}
