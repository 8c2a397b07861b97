/*
 * Handles the same requests as the broadcast receiver in this package, but they arrive as service
 * start intents: voice authorization toggles, per-category app registration and removal,
 * device-info queries and speech playback. Every onStartCommand first tries to put the service in
 * the foreground and re-arms a 15-second stop timer on a main-thread handler. The service
 * therefore lives only while commands keep arriving. The handler is created in onCreate, which the
 * system runs before any onStartCommand.
 */
package com.sellator.quavador.aiopen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.gson.JsonObject;
import com.sellator.quavador.R;
import com.sellator.quavador.analyze.live.LiveDexController;
import com.sellator.quavador.authorize.AuthorizeController;
import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.SpeechUtils;

import app.authorize.AuthorizeInfo;
import app.scene2.SceneController;
import quavador.topscene.TopSceneController;
import app.karaoke2.MusicController;
import app.ktv.KtvController;
import app.open.AIOpenUtils;
import app.video2.VideoController2;
import app.training.TrainingController;
import education.EducationController;

public class AIOpenService extends Service {
	
	private String logTag = "AIOpenService";
	/**
	 * Bound to the main looper in onCreate; it posts stopRunnable so that stopSelf runs on the
	 * main thread.
	 */
	private Handler handler;
	private Context appContext;

	public AIOpenService() {}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this;
		handler = new Handler(this.getMainLooper());
	}
	
	/**
	 * Called on every start command. On O and later it re-creates the channel and calls
	 * startForeground, declaring the short-service type from UPSIDE_DOWN_CAKE on. Below O the
	 * service is never promoted. Exceptions are logged and swallowed, so command handling
	 * continues.
	 */
	private void startForegroundNotification() {
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){ 
			        String CHANNEL_ID = "com.sellator.quavador";
			        String CHANNEL_NAME = "VOICE SERVICE";  
			        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);   
			        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			        manager.createNotificationChannel(notificationChannel); 
					Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID).
							setOngoing(true).setSmallIcon(R.drawable.ic_launcher_background).
							setPriority(NotificationCompat.PRIORITY_MIN).
							setCategory(Notification.CATEGORY_SERVICE).build();
					// The short-service type is meant for brief work, which fits the 15-second
					// self-stop scheduled in onStartCommand.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
						startForeground(10, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
					} else {
						startForeground(10, notification);
					}
			}
		} catch (Exception e) {
			MyLog.e(logTag,e.getMessage());
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForegroundNotification();
		// Removing before posting keeps exactly one pending stop, so each command pushes the stop
		// back: commands at 0 s and 10 s stop the service at 25 s, not 15 s.
		handler.removeCallbacks(stopRunnable);
		handler.postDelayed(stopRunnable, 15 * 1000);
		if (intent != null) {
			String action = intent.getAction();
			Bundle bundle = intent.getExtras();
			MyLog.d(logTag, "action," + action);
			// A command without an action or extras still gets the foreground call and a fresh
			// stop timer; it just does no work.
			if (TextUtils.isEmpty(action) || bundle == null) {
				return super.onStartCommand(intent, flags, startId);
			}
			switch (action) {
			case "com.ikantvdesk.appsj.action.register":
				String packageName_1 = intent.getExtras().getString("package_name");
				int voiceSwitch = intent.getExtras().getInt("voice_switch");
				String register = "package_name=" + packageName_1 + ",voice_switch=" + voiceSwitch;
				MyLog.d(logTag, "receive:" + register);
				// Any value but 1, including the default 0, clears authorization; the stored
				// thirdAuthorize preference is rewritten only when it differs.
				if (voiceSwitch == 1) {
					AuthorizeController.getInstance(this).setThirdAuthorize(true);
					SharedPrefsCtl ctl = new SharedPrefsCtl(AuthorizeInfo.getSharedPrefsFileName());
					boolean b = ctl.load(this, "thirdAuthorize", false);
					if (!b) 
						ctl.save(this, "thirdAuthorize", true);
				} else {
					AuthorizeController.getInstance(this).setThirdAuthorize(false);
					SharedPrefsCtl ctl = new SharedPrefsCtl(AuthorizeInfo.getSharedPrefsFileName());
					boolean b = ctl.load(this, "thirdAuthorize", false);
					if (b) 
						ctl.save(this, "thirdAuthorize", false);
				}
				break;
			case "com.sellator.quavador.action.app.register":
				String packageName = bundle.getString("package_name");
				// A missing category reads as -1 and is rejected by the category >= 0 check.
				long category = bundle.getLong("category", -1);
				String apiPackageName = null;
				if (bundle.containsKey("api_package")) {
					apiPackageName = bundle.getString("api_package");
				}
				// Serial extras are only logged; deviceId takes precedence over device_sn.
				if (bundle.containsKey("deviceId")) {
					String devicesn = bundle.getString("deviceId");
					MyLog.e(logTag, "got devices sn:" + devicesn);
				} else if (bundle.containsKey("device_sn")) {
					String devicesn = bundle.getString("device_sn");
					MyLog.e(logTag, "got devices sn:" + devicesn);
				}
				if (!TextUtils.isEmpty(packageName) && category >= 0) {
					// Each controller is chosen by exact value; category 12, for example, matches
					// none, hits the else and breaks before anything is saved.
					if (category == 4L) {
						LiveDexController.getInstance(this).registerNewApp(packageName, apiPackageName);
					} else if (category == 8L) {
						VideoController2.getInstance(this).registerNewApp(packageName, apiPackageName);
					} else if (category == 65536L) {
						EducationController.getInstance(this).registerNewApp(packageName, apiPackageName);
					} else if (category == 64L) {
						KtvController.getInstance(this).registerNewApp(packageName, apiPackageName);
					} else if (category == 32L) {
						MusicController.getInstance(this).registerNewApp(packageName, apiPackageName);
					} else if (category == 1073741824L) {
						TrainingController.getInstance(this).registerApp(packageName);
					} else if (category == 1152921504606846976L) {
						TopSceneController.getInstance(this).registerApp(packageName, apiPackageName);
					} else if (category == 576460752303423488L) {
						// Scene registration needs a keywords extra; if it is absent no controller
						// is called, but the category is still stored.
						if (bundle.containsKey("keywords")) {
							String[] keywords = null;
							try {
								keywords = bundle.getStringArray("keywords");
								SceneController.getInstance(this).registerApp(packageName, apiPackageName, keywords);
							} catch (Exception e) {
								MyLog.e(logTag, "register error!");
								// On error this returns early without saving the category; the
								// stop timer posted at the top still ends the service.
								return super.onStartCommand(intent, flags, startId);
							}
						}
					} else {
						break;
					}
					// Stores the category under api_package when given, otherwise under
					// package_name; unregister picks its key the same way.
					if (!TextUtils.isEmpty(apiPackageName)) {
						AIOpenUtils.saveAppCategory(this, apiPackageName, category);
					} else {
						AIOpenUtils.saveAppCategory(this, packageName, category);
					}
				}
				break;
			case "com.sellator.quavador.action.app.unregister":
				String packageName2 = bundle.getString("package_name");
				long category2 = bundle.getLong("category", -1);
				String apiPackageName2 = null;
				if (bundle.containsKey("api_package")) {
					apiPackageName2 = bundle.getString("api_package");
				}
				// Same category dispatch as registration; an unknown category breaks out without
				// touching AIOpenUtils.
				if (!TextUtils.isEmpty(packageName2) && category2 >= 0) {
					if (category2 == 4L) {
						LiveDexController.getInstance(this).unregisterApp(packageName2);
					} else if (category2 == 8L) {
						VideoController2.getInstance(this).unregisterApp(packageName2);
					} else if (category2 == 65536L) {
						EducationController.getInstance(this).unregisterApp(packageName2);
					} else if (category2 == 64L) {
						KtvController.getInstance(this).unregisterApp(packageName2);
					} else if (category2 == 32L) {
						MusicController.getInstance(this).unregisterApp(packageName2);
					} else if (category2 == 1073741824L) {
						TrainingController.getInstance(this).unregisterApp(packageName2);
					} else if (category2 == 1152921504606846976L) {
						TopSceneController.getInstance(this).unregisterApp(packageName2);
					} else if (category2 == 576460752303423488L) {
						SceneController.getInstance(this).unregisterApp(packageName2);
					} else {
						break;
					}
					if (!TextUtils.isEmpty(apiPackageName2)) {
						AIOpenUtils.unregisterApp(this, apiPackageName2);
					} else {
						AIOpenUtils.unregisterApp(this, packageName2);
					}
				}
				break;
			case "com.sellator.quavador.action.query":
				String from = bundle.getString("package_name");
				String qtype = bundle.getString("query_type");
				// Requester and query type are both required; only the device type is answered.
				if (TextUtils.isEmpty(qtype) || TextUtils.isEmpty(from)) {
					MyLog.d(logTag, "query invalid parameter!");
					break;
				}
				if(qtype.equals("device")) {
					// 设备信息
					sendDeviceInfo(this, from);
				}
				break;
			case "com.sellator.quavador.action.play_speech":
				String text = bundle.getString("speech_text");
				// Blank text is ignored; the synthesizer call receives the application context
				// rather than the service.
				if (!TextUtils.isEmpty(text)) {
					SpeechUtils.sendAudioTextToSynthesizerService(this.getApplicationContext(), text);
				}
				break;
			default:
				break;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * 停止服务线程
	 */
	private Runnable stopRunnable = new Runnable() {
		// Runs on the main thread once no command has arrived for 15 seconds; stopSelf ends the
		// service, and any exception is only printed.
		public void run() {
			try {
				MyLog.d(logTag, "stop service");
				AIOpenService.this.stopSelf();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Builds the same device_info JSON as the receiver, covering app package, version name and
	 * code, device model, fixed tv and android types, SDK level, UUID and customer ID. It
	 * broadcasts the JSON to packageName only, as the result extra of the query.recieve action.
	 */
	private void sendDeviceInfo(Context context, String packageName) {
		JsonObject result = new JsonObject();
		result.addProperty("type", "device_info");
		result.addProperty("from", context.getPackageName());
		JsonObject app = new JsonObject();
		try {
			app.addProperty("package_name", context.getPackageName());
			String localVersionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
			app.addProperty("version_name", localVersionName);
			int localVersionCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
			app.addProperty("version_code", localVersionCode);
		} catch (Exception e) {
		}
		// A failed package lookup leaves app partly filled, but the reply still goes out.
		result.add("app", app);
		JsonObject device = new JsonObject();
		device.addProperty("device_model", BaseUtils.getDeviceModel());
		device.addProperty("device_type", "tv");
		device.addProperty("os_type", "android");
		device.addProperty("os_version", Build.VERSION.SDK_INT);
		device.addProperty("uuid", CustomerController.getInstance(context).getSoftUUID());
		device.addProperty("sl", CustomerController.getInstance(context).getCustomerId());
		result.add("device", device);
		MyLog.d(logTag, "query ack: " + result.toString());
		Intent intent = new Intent();
		intent.setPackage(packageName);
		intent.setAction("com.sellator.quavador.action.query.recieve");
		Bundle bundle = new Bundle();
		bundle.putString("result", result.toString());
		intent.putExtras(bundle);
		// Lets the reply reach the requesting package even while it is in the stopped state.
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		context.sendBroadcast(intent);
	}

}
