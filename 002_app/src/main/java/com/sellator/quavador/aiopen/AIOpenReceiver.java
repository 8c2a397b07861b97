/*
 * Receives broadcasts from other apps that toggle third-party voice authorization, register or
 * unregister an app with a per-category controller, ask for device information or request speech
 * playback. onReceive drops intents with no action or no extras, then switches on the action
 * string. Registration picks one controller by exact match on the category extra, and only when a
 * controller matched does it record the category through AIOpenUtils. Device queries are answered
 * by a separate broadcast aimed at the requesting package.
 */
package com.sellator.quavador.aiopen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.JsonObject;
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

public class AIOpenReceiver extends BroadcastReceiver{
	
	private String logTag = "AIOpenReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null ) {
			return;
		}
		String action = intent.getAction();
		Bundle bundle = intent.getExtras();
		// Every case reads extras, so an intent missing either the action or the bundle is ignored
		// entirely.
		if (TextUtils.isEmpty(action) || bundle == null) {
			return;
		}
		switch (action) {
		case "com.ikantvdesk.appsj.action.register":
			String packageName_1 = intent.getExtras().getString("package_name");
			int voiceSwitch = intent.getExtras().getInt("voice_switch");
			String register = "package_name=" + packageName_1 + ",voice_switch=" + voiceSwitch;
			MyLog.d(logTag, "receive:" + register);
			// Any voice_switch other than 1, including the default 0 when the extra is absent,
			// clears authorization. The controller flag is set first, and the persisted
			// thirdAuthorize preference is written only when it differs from the stored value.
			if (voiceSwitch == 1) {
				AuthorizeController.getInstance(context).setThirdAuthorize(true);
				SharedPrefsCtl ctl = new SharedPrefsCtl(AuthorizeInfo.getSharedPrefsFileName());
				boolean b = ctl.load(context, "thirdAuthorize", false);
				if (!b) 
					ctl.save(context, "thirdAuthorize", true);
			} else {
				AuthorizeController.getInstance(context).setThirdAuthorize(false);
				SharedPrefsCtl ctl = new SharedPrefsCtl(AuthorizeInfo.getSharedPrefsFileName());
				boolean b = ctl.load(context, "thirdAuthorize", false);
				if (b) 
					ctl.save(context, "thirdAuthorize", false);
			}
			break;
		case "com.sellator.quavador.action.app.register":
			String packageName = bundle.getString("package_name");
			// A missing category reads as -1, which fails the category >= 0 check below, so
			// nothing is registered.
			long category = bundle.getLong("category", -1);
			String apiPackageName = null;
			if (bundle.containsKey("api_package")) {
				apiPackageName = bundle.getString("api_package");
			}
			// The device serial is only logged, taken from deviceId in preference to device_sn; it
			// does not affect registration.
			if (bundle.containsKey("deviceId")) {
				String devicesn = bundle.getString("deviceId");
				MyLog.e(logTag, "got devices sn:" + devicesn);
			} else if (bundle.containsKey("device_sn")) {
				String devicesn = bundle.getString("device_sn");
				MyLog.e(logTag, "got devices sn:" + devicesn);
			}
			if (!TextUtils.isEmpty(packageName) && category >= 0) {
				// Categories match exactly, so an unlisted value such as 4 + 8 = 12 takes the
				// final else and breaks out before the category is saved.
				if (category == 4L) {
					LiveDexController.getInstance(context).registerNewApp(packageName, apiPackageName);
				} else if (category == 8L) {
					VideoController2.getInstance(context).registerNewApp(packageName, apiPackageName);
				} else if (category == 65536L) {
					EducationController.getInstance(context).registerNewApp(packageName, apiPackageName);
				} else if (category == 64L) {
					KtvController.getInstance(context).registerNewApp(packageName, apiPackageName);
				} else if (category == 32L) {
					MusicController.getInstance(context).registerNewApp(packageName, apiPackageName);
				} else if (category == 1073741824L) {
					TrainingController.getInstance(context).registerApp(packageName);
				} else if (category == 1152921504606846976L) {
					TopSceneController.getInstance(context).registerApp(packageName, apiPackageName);
				} else if (category == 576460752303423488L) {
					// For this category a controller is called only when a keywords extra is
					// present; without it no controller runs, yet the category is still saved
					// below.
					if (bundle.containsKey("keywords")) {
						String[] keywords = null;
						try {
							keywords = bundle.getStringArray("keywords");
							SceneController.getInstance(context).registerApp(packageName, apiPackageName, keywords);
						} catch (Exception e) {
							MyLog.e(logTag, "register error!");
							return;
						}
					}
				} else {
					break;
				}
				// The category is keyed by the API package when one was given, otherwise by the
				// app's own package, so unregister must send the same api_package to remove the
				// same entry.
				if (!TextUtils.isEmpty(apiPackageName)) {
					AIOpenUtils.saveAppCategory(context, apiPackageName, category);
				} else {
					AIOpenUtils.saveAppCategory(context, packageName, category);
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
			// Mirrors registration: the same category values select the controller, and an unknown
			// category leaves AIOpenUtils untouched.
			if (!TextUtils.isEmpty(packageName2) && category2 >= 0) {
				if (category2 == 4L) {
					LiveDexController.getInstance(context).unregisterApp(packageName2);
				} else if (category2 == 8L) {
					VideoController2.getInstance(context).unregisterApp(packageName2);
				} else if (category2 == 65536L) {
					EducationController.getInstance(context).unregisterApp(packageName2);
				} else if (category2 == 64L) {
					KtvController.getInstance(context).unregisterApp(packageName2);
				} else if (category2 == 32L) {
					MusicController.getInstance(context).unregisterApp(packageName2);
				} else if (category2 == 1073741824L) {
					TrainingController.getInstance(context).unregisterApp(packageName2);
				} else if (category2 == 1152921504606846976L) {
					TopSceneController.getInstance(context).unregisterApp(packageName2);
				} else if (category2 == 576460752303423488L) {
					SceneController.getInstance(context).unregisterApp(packageName2);
				} else {
					break;
				}
				if (!TextUtils.isEmpty(apiPackageName2)) {
					AIOpenUtils.unregisterApp(context, apiPackageName2);
				} else {
					AIOpenUtils.unregisterApp(context, packageName2);
				}
			}
			break;
		case "com.sellator.quavador.action.query":
			String from = bundle.getString("package_name");
			String qtype = bundle.getString("query_type");
			// Both the requester and a query type are required; only the device type gets a reply,
			// and other types are dropped without one.
			if (TextUtils.isEmpty(qtype) || TextUtils.isEmpty(from)) {
				MyLog.d(logTag, "query invalid parameter!");
				break;
			}
			if(qtype.equals("device")) {
				// 设备信息
				sendDeviceInfo(context, from);
			}
			break;
		case "com.sellator.quavador.action.play_speech":
			String text = bundle.getString("speech_text");
			// Blank or missing text is not forwarded to the synthesizer.
			if (!TextUtils.isEmpty(text)) {
				SpeechUtils.sendAudioTextToSynthesizerService(context.getApplicationContext(), text);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Builds a JSON reply holding this app's package, version name and code, the device model,
	 * fixed tv and android types, the SDK level, and the UUID and customer ID from
	 * CustomerController. It then broadcasts the reply as the result extra to packageName only.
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
		// If the package lookup throws, app keeps only the fields added before the exception, and
		// the reply is still sent.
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
		// FLAG_INCLUDE_STOPPED_PACKAGES lets the reply reach the requester even while it is in the
		// stopped state.
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		context.sendBroadcast(intent);
	}
}
