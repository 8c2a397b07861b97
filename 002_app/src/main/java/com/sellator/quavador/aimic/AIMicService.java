/*
 * Relays microphone-key and wake-up commands, carried in the asr.aimic.action extra, either to
 * SpeechUtils or to a shared AiMicReceiver, from a sticky started service that tries to run in the
 * foreground. onCreate stores the service as the static appContext and posts the foreground
 * notification before any command arrives, so every onStartCommand branch can use appContext. The
 * local receiver sits in a static field and outlives this service object. A stop command does
 * nothing until a start command has fetched the receiver instance.
 */
package com.sellator.quavador.aimic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import app.device.AppConfig;
import quavador.mic.AiMicReceiver;

import com.sellator.quavador.CancelNotificationService;
import com.sellator.quavador.R;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;

public class AIMicService extends Service{

	/**
	 * Set in onCreate and read by onStartCommand and the pre-O notification path; null until the
	 * first onCreate runs.
	 */
	private static Context appContext;
	private String source = null;
	/**
	 * Static so the receiver fetched by startLocalMicServer survives service recreation; null
	 * until the first local start command.
	 */
	private static AiMicReceiver localMicServer = null;

	public AIMicService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this;
		startForegroundNotification();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * On O and later it creates the channel and promotes the service, adding the connected-device
	 * type from Q on. Before O it goes foreground only when BaseUtils reports a channel ID equal
	 * to AppConfig.codeA, using an empty Notification, and then starts CancelNotificationService.
	 * Exceptions are logged and swallowed, so the service keeps running even if promotion fails.
	 */
	private void startForegroundNotification() {
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){ 
					String CHANNEL_ID = "com.sellator.quavador";
					String CHANNEL_NAME = "VOICE SERVICE";  
					// Re-creating a channel with the same ID does not duplicate it, so repeated
					// onCreate calls reuse one channel.
					NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);   
					NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					manager.createNotificationChannel(notificationChannel); 
					Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID).
							setOngoing(true).setSmallIcon(R.drawable.ic_launcher_background).
							setPriority(NotificationCompat.PRIORITY_MIN).
							setCategory(Notification.CATEGORY_SERVICE).build();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						startForeground(10, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
					} else {
						startForeground(10, notification);
					}
			} else {
				String channelID = BaseUtils.getChannelID(appContext);
				if (AppConfig.codeA.equals(channelID)) {
					startForeground(10, new Notification());
					Intent service = new Intent(this, CancelNotificationService.class);
					startService(service);
				}
			}
		} catch (Exception e) {
			MyLog.e("AIMicService", e.getMessage());
		}
	}

	// ===start local mic server service
	private void startLocalMicServer() {
		// Lazily fetches the singleton; the second check skips start if getInstance returned null.
		if (localMicServer == null) {
			localMicServer = AiMicReceiver.getInstance();
		}
		if (localMicServer != null) {
			localMicServer.start();
		}
	}

	private void stopLocalMicServer() {
		MyLog.d("AIMicService", "stopLocalMicServer");
		if (localMicServer != null) {
			localMicServer.stop();
		}
	}
	// ===end local mic server service

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MyLog.d("AIMicService", "onStartCommand===========");
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				if (bundle.containsKey("from")) {
					source = bundle.getString("from");
					MyLog.d("AIMicService", "start from " + source);
				}
				// A missing or blank action leaves only the source update above, and the service
				// still returns START_STICKY.
				String action = bundle.getString("asr.aimic.action");
				if (!TextUtils.isEmpty(action)) {
					source = "aimic";
					// Keydown, keyup and both wake-up actions pass the whole bundle to
					// startAIMonitorService, while start, stop and the silent key actions forward
					// only the action string through sendActionToMonitorService.
					if (action.equals("asr.aimic.voice.keydown")) {
						// 打开了AI麦，启动语音监听服务
						SpeechUtils.startAIMonitorService(appContext, bundle);
					} else if (action.equals("asr.aimic.voice.keyup")) {
						// 关闭了AI麦
						SpeechUtils.startAIMonitorService(appContext, bundle);
					} else if (action.equals("asr.aimic.voice.start")) {
						// 转发语音开始命令
						SpeechUtils.sendActionToMonitorService(appContext, "asr.aimic.action", 
									"asr.aimic.voice.start");
					} else if (action.equals("asr.aimic.voice.stop")) {
						// 转发语音结束命令
						SpeechUtils.sendActionToMonitorService(appContext, "asr.aimic.action", 
									"asr.aimic.voice.stop");
					} else if (action.equals("asr.aimic.voice.keydown.silent")) {
						// 打开了AI麦，启动语音监听服务
						SpeechUtils.sendActionToMonitorService(appContext, "asr.aimic.action", 
									"asr.aimic.voice.keydown.silent");
					} else if (action.equals("asr.aimic.voice.keyup.silent")) {
						// 关闭了AI麦
						SpeechUtils.sendActionToMonitorService(appContext, "asr.aimic.action", 
								"asr.aimic.voice.keyup.silent");
					} else if(action.equals("asr.wakeup.voice.start")) {
						SpeechUtils.startAIMonitorService(appContext, bundle);
					} else if(action.equals("asr.wakeup.voice.stop")) {
						SpeechUtils.startAIMonitorService(appContext, bundle);
					} else if (action.equals("asr.aimic.local.start")) {
						// start local ai mic service
						MyLog.d("AIMicService", "start local ai mic service");
						startLocalMicServer();
					} else if (action.equals("asr.aimic.local.stop")) {
						MyLog.d("AIMicService", "stop local ai mic service");
						stopLocalMicServer();
					}
				}
			}
		}
		// START_STICKY lets the system recreate the service after it is killed; it then delivers a
		// null intent, and the checks above skip all work.
		return START_STICKY;
	}
}
