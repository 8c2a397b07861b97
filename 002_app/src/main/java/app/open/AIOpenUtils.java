/*
 * Keeps a private preferences map from package name to a numeric category and uses it to ask other
 * apps to register. saveAppCategory and unregisterApp write that map with synchronous commits, and
 * getAppsByCategory scans it. requestAppRegister reads the map and sends each matching installed
 * package a register-require broadcast carrying this app's package name and the category. Two
 * further helpers each send a single broadcast.
 */
package app.open;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class AIOpenUtils {
	private static String TAG = "AIOpenUtils";


	public static void unregisterApp(Context context, String packageName) {
		context.getSharedPreferences("com.sellator.quavador.open.applist", Context.MODE_PRIVATE).edit().remove(packageName).commit();
	}

	/**
	 * Returns a raw list of the keys whose stored value equals the category, in the unspecified
	 * order of getAll, or an empty list when nothing matches. Each stored value is cast to Long,
	 * the type saveAppCategory writes.
	 */
	public static List getAppsByCategory(Context context, long category) {
		SharedPreferences share = context.getSharedPreferences("com.sellator.quavador.open.applist", Context.MODE_PRIVATE);
		List apps = new ArrayList();
		Map<String, ?> all = share.getAll();
		Iterator iter = all.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String key = (String) entry.getKey();
			Long val = (Long) entry.getValue();
            if (val == category)
                apps.add(key);
		}
		return apps;
	}
	
	/**
	 * 主动请求注册能力
	 */
	public static void requestAppRegister(Context context, long category) {
		MyLog.d(TAG, "require open app register");

		// SDK版本低于Android O时 使用广播交互的注册方式
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			try {
				Intent intent = new Intent();
				intent.setAction("com.sellator.quavador.action.app.register.require");
				Bundle bundle = new Bundle();
				bundle.putString("package_name", context.getPackageName());
				bundle.putLong("category", category);
				intent.putExtras(bundle);
				// Lets the broadcast reach apps that are installed but not yet started or were
				// force-stopped.
				intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				context.sendBroadcast(intent);
			} catch (Exception ex) {
			}
		}

		try {
			List apps = getAppsByCategory(context, category);
			if (apps == null || apps.isEmpty()) {
				MyLog.d(TAG, "no app :" + category);
				return;
			}

			for (int i = 0; i < apps.size(); i++) {
				try {
					String packageName = (String) apps.get(i);
					// A saved package that is no longer installed is skipped. If one send fails,
					// it is logged and the loop goes on.
					if (BaseUtils.checkPackageInstalled(context, packageName)) {
						Intent intent = new Intent();
						intent.setPackage(packageName);
						intent.setAction("com.sellator.quavador.action.app.register.require");
						Bundle bundle = new Bundle();
						bundle.putString("package_name", context.getPackageName());
						bundle.putLong("category", category);
						intent.putExtras(bundle);
						intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
						context.sendBroadcast(intent);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void sendKantvRequest(Context context, String deviceId) {
		try {
			// Sends only for this exact id; a null or empty id sends nothing.
			if (!TextUtils.isEmpty(deviceId) && deviceId.equals("080193")) {
				Intent intent = new Intent();
				intent.setAction("com.ikantvdesk.appsj.action.request");
				Bundle bundle = new Bundle();
				bundle.putString("package_name", context.getPackageName());
				bundle.putBoolean("request", true);
				intent.putExtras(bundle);
				intent.setPackage("com.ikantvdesk.appsj");
				intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				context.sendBroadcast(intent);
			}
		} catch (Exception ex) {
			MyLog.e(TAG, "send kantv broadcast error");
		}
	}

	/**
	 * Replaces any earlier category for the package. commit writes before returning.
	 */
	public static void saveAppCategory(Context context, String packageName, long category) {
		SharedPreferences sp = context.getSharedPreferences("com.sellator.quavador.open.applist", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(packageName, category);
		editor.commit();
	}

	/**
	 * Returns false only when sending throws. True does not mean that any receiver got the
	 * message.
	 */
	public static boolean sendStatusBroadcast(Context context, String msg) {
		try {
			MyLog.d(TAG, "broadcast," + msg);

			Intent intent = new Intent();
			intent.setAction("com.sellator.quavador.action.status");
			intent.putExtra("msg", msg);
			context.sendBroadcast(intent);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
}
