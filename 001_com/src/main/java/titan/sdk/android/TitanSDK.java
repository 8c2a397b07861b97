/*
 * Loads a native library and connects it to Android connectivity changes. Call
 * loadNativeLibraryFromDir or loadNativeLibrary before start, because start and the receiver call
 * native methods. start passes the data and app id to native code, pushes the current network
 * value, then registers a connectivity receiver. stop unregisters that receiver before stopping
 * native code. The static networkReceiver field keeps at most one receiver registered and lets
 * stop find it.
 */
package titan.sdk.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.util.Log;

import com.android.live.NetworkUtils;

import java.io.File;

public abstract class TitanSDK {
	public static native int setNetwork(int network);
	public static native int nativeStart(String global_data, String appid);
	public static native void nativeStop();

	/**
	 * Null when no receiver is registered, so repeated register or unregister calls do nothing.
	 */
	private static NetworkChangeReceiver networkReceiver;

	public static void start(Context context, String global_data, String appid) {
		nativeStart(global_data, appid);
		// The network value is pushed once here; later changes arrive through the registered
		// receiver.
		setNetwork(NetworkUtils.isWifiNetwork(context));
        registerNetworkReceiver(context);
	}

	public static void stop(Context context) {
		unregisterNetworkReceiver(context);
		nativeStop();
	}

	public static void registerNetworkReceiver(Context context) {
		if (networkReceiver != null) return;

		networkReceiver = new NetworkChangeReceiver();
		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(networkReceiver, intentFilter);
	}

	public static void unregisterNetworkReceiver(Context context) {
		if (networkReceiver == null) return;
		try {
			// Android throws if this context never registered the receiver; the error is logged
			// rather than raised.
			context.unregisterReceiver(networkReceiver);
		} catch (Throwable e) {
			Log.e("TitanSDK", "unregisterNetworkStatusListener: failed", e);
		} finally {
			// Cleared even on failure so a later register call creates a fresh receiver.
			networkReceiver = null;
		}
	}

	static class NetworkChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Runs on each connectivity broadcast; exceptions from reading the network or the
				// native calls are caught and logged below.
				final int network = NetworkUtils.isWifiNetwork(context);

				// reset the native network state before applying the new one
				setNetwork(0);
				setNetwork(network);

				Log.d("TitanSDK", String.format("[BroadcastReceiver] intent=%s", intent == null ? "(null)" : intent.getAction()));

			} catch (Throwable e) {
				Log.e("TitanSDK", String.format("[BroadcastReceiver] intent=%s", intent == null ? "(null)" : intent.getAction()), e);
			}
		}
	}

	public static boolean loadNativeLibrary(String path) {
		try {
			// System.load needs an absolute path; link errors are caught as Throwable and reported
			// as false.
			System.load(path);
			Log.d("TitanSDK", "loadNativeLibrary: load success at " + path);
			return true;
		} catch (Throwable e) {
			Log.e("TitanSDK", "loadNativeLibrary: load failed at " + path, e);
			return false;
		}
	}

	public static void loadNativeLibraryFromDir(Context context, String url) throws PackageManager.NameNotFoundException {
		boolean loaded = false;

		// check so file in the given directory
		if (url != null && !"".equals(url)) {
			// Example: url "/data/x" gives "/data/x/libtitan.so"; a null or empty url goes
			// straight to the fallback.
			final String soFilePath = url + "/libtitan.so";
			final File soFile = new File(soFilePath);
			if (soFile.exists() && soFile.isFile() && soFile.canRead()) {
				Log.d("TitanSDK", "load so: try native so at " + url);
				loaded = loadNativeLibrary(soFilePath);
			}

			Log.d("TitanSDK", String.format("loadlibrary: tryed native so at %s -> %b", url, loaded));
		}

		if (!loaded) { // fall back to the app's native library folder
			PackageManager pm = context.getPackageManager();
			// A failed package lookup throws NameNotFoundException out of this method.
			ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
			final String soFilePath = applicationInfo.nativeLibraryDir + "/libtitan.so";
			// Only existence is checked here; if nothing loads, the method returns normally and
			// the result is only logged.
			if (new File(soFilePath).exists()) {
				Log.d("TitanSDK", "loadlibrary: try native so at " + applicationInfo.nativeLibraryDir);
				loaded = loadNativeLibrary(soFilePath);
			}
			Log.d("TitanSDK", String.format("loadlibrary: tryed native so at %s -> %b", applicationInfo.nativeLibraryDir, loaded));
		}
	}
}
