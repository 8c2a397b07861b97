/*
 * Handles voice phrases for one fixed customer id, switching pages inside a single KTV package or
 * launching other apps. The opera and square dance phrases do not open a deep link; they check the
 * KTV package is installed, then send a JSON page-switch result through a service intent to
 * another package. That intent either launches the KTV app or delivers the result to it, depending
 * on whether the KTV package is already in front. Other phrases try fixed package lists in order.
 * getInstance caches one instance built with the first context.
 */
package app.voice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import app.aidl.AidlController;
import com.sellator.quavador.analyze.live.LiveDexController;
import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import org.json.JSONObject;

public class KtvSpeechController {
	private static KtvSpeechController instance;
	
	private String tag = "Xm3Controller";
	private Context context;
	/**
	 * Used for the install checks, the foreground comparison and the packageName extra of the
	 * service intent.
	 */
	private final String packageName = "com.cxys.imi.ktv";
	/**
	 * Static and set to true only in the constructor; it gates handleIfVerified.
	 */
	private static boolean verified = false;
	
	/**
	 * The context argument is used only on the first call.
	 */
	public static KtvSpeechController getInstance(Context context) {
		if (instance == null) {
			instance = new KtvSpeechController(context);
		}
		return instance;
	}
	
	private KtvSpeechController(Context context) {
		this.context = context;
		MyLog.d(tag, "init instance");
		
		String customerId = CustomerController.getInstance(this.context).getCustomerId();
		// isEmpty guards a null id; any other id leaves verified false, so every phrase is
		// rejected.
		if (!TextUtils.isEmpty(customerId) && customerId.equals("080267")) {
			verified = true;
		}
	}
	
	/**
	 * Returns true even when an exception is caught, so callers cannot tell a failed send from a
	 * successful one.
	 */
	private boolean sendPageSwitchResult(Context context,String code) {
		try {			
			
    		MyLog.d(tag, "page code:" + code);		
			// Called with either "30" or "21"; the converted value becomes the Result field next
			// to Type PAGE_SWITCHING.
			int index = BaseUtils.chineseToNumber(code);
			
			JSONObject obj = new JSONObject();
			obj.put("Type", "PAGE_SWITCHING");
			obj.put("Result", index);
			MyLog.d(tag, "voiceResult, " + obj.toString());
			
			boolean checkTop = false;
			// The AIDL lookup is tried first, then BaseUtils.getTopApp if it gives nothing.
			// checkTop ends up true when both give nothing or another package is in front, and
			// true tells sendVoiceIntent to launch the app rather than deliver to it.
			String topApp = AidlController.getInstance(this.context).getTopActivity();
			if (TextUtils.isEmpty(topApp)) {
				topApp = BaseUtils.getTopApp(this.context);
			}
			if (TextUtils.isEmpty(topApp) || !topApp.equals(packageName)) {
				checkTop = true;
			}
			sendVoiceIntent(context, obj.toString(), checkTop);
		} catch (Exception e) {
    		e.printStackTrace();
    	}
		return true;
	}
	
	/**
	 * Tries two launcher home activities by explicit component; start failures are swallowed and
	 * the toast appears only after both fail.
	 */
	private boolean openAppHome() {
		if (BaseUtils.checkPackageInstalled(context, "com.konka.applist")) {
			try {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(
						"com.konka.applist",
						"com.konka.applist.activitys.MainActivity")); 
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
				return true;
			} catch (Exception e) {}
		}
		
		if (BaseUtils.checkPackageInstalled(context, "com.vsoontech.mos.apps")) {
			try {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(
						"com.vsoontech.mos.apps",
						"com.vsoontech.mos.apps.business.home.MainActivity")); 
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
				return true;
			} catch (Exception e) {}
		}
		
		WordsUtils.toastShow(context, "设备未安装相关软件");
		return false;
	}
	
	private boolean openAppMarket() {
		if (BaseUtils.openAppPure(context, "com.konka.market.main", null)) {
			return true;
		}
		if (BaseUtils.openAppPure(context, "com.vsoontech.mos.market", null)) {
			return true;
		}
		WordsUtils.toastShow(context, "设备未安装相关软件");
		return false;
	}
	
	/**
	 * Reached from the opera phrases; sends page code "30" once the KTV package is confirmed
	 * installed.
	 */
	private boolean openKaraoke() {
		if (!BaseUtils.checkPackageInstalled(context, packageName)) {
			WordsUtils.toastShow(context, "设备未安装相关软件");
			return false;
		}
		return sendPageSwitchResult(context, "30");
	}
	
	/**
	 * Same as openKaraoke but with page code "21".
	 */
	private boolean openSquareDance() {
		if (!BaseUtils.checkPackageInstalled(context, packageName)) {
			WordsUtils.toastShow(context, "设备未安装相关软件");
			return false;
		}
		return sendPageSwitchResult(context, "21");
	}
	
	/**
	 * Two video packages in order; false with no toast if neither opens.
	 */
	private boolean openOnDemand() {
		if (BaseUtils.openAppPure(context, "com.ktcp.video", null)) {
			return true;
		} else if (BaseUtils.openAppPure(context, "com.ktcp.tvvideo", null)) {
			return true;
		}
		return false;
	}
	
    /**
     * Builds a service intent for a fixed package and action, carrying the KTV package name and
     * the JSON in a voiceResult extra.
     */
    private boolean sendVoiceIntent(Context context, String code,boolean launch) {
    	try {
    		Intent intent = new Intent();
    		intent.setPackage("com.sellator.TVManager");
    		intent.setAction("com.sellator.TVManager.IRemoteService");
    		intent.putExtra("packageName", packageName);
    		// Overwritten in both branches below: 0 when launching, 5 when delivering.
    		intent.putExtra("intentType", 5);
    		
    		Bundle b = new Bundle();
    		b.putString("voiceResult", code);
    		intent.putExtras(b);
    		
    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
    				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		// Launch the KTV app when it is not in front, otherwise deliver the result to it
    		if (launch) {
                intent.putExtra("className", "com.cxys.ktv.view.InitFirstActivity");
        		intent.putExtra("intentType", 0);
    		} else {
    			intent.putExtra("actionName", "com.hay.ktv.voice.result");
        		intent.putExtra("intentType", 5);
    		}
    		// Android O and later restrict starting services from the background, so
    		// startForegroundService is used there. Any exception is printed and gives false.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
            	context.startService(intent);
            }
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return false;
    }
	
	/**
	 * There are no movie or k歌 branches here, so those phrases return false. A null result throws
	 * on equals and ends as false too.
	 */
	public boolean handleVoiceCommand(String result) {
		MyLog.d(tag, "raw:" + result);
		try {
			if (result.equals("戏曲") || result.equals("打开戏曲")) {
				return openKaraoke();
			} else if (result.equals("点播") || result.equals("打开点播")) {
				return openOnDemand();
			} else if (result.equals("电视") || result.equals("打开电视")) {
				// Live TV and fitness are delegated and always reported as handled.
				LiveDexController.getInstance(context).openLive();
				return true;
			} else if (result.equals("健身") || result.equals("打开健身")) {
				FyxController.getInstance(context).handle("打开健身");
				return true;
			} else if (result.equals("跳舞") || result.equals("广场舞") || result.endsWith("打开广场舞") || result.endsWith("打开跳舞")) {
				return openSquareDance();
			} else if (result.endsWith("全部应用") || result.endsWith("我的应用")) {
				return openAppHome();
			} else if (result.equals("市场") || result.endsWith("应用市场") || result.endsWith("打开市场") || result.endsWith("打开商店") || result.endsWith("应用商店")) {
				return openAppMarket();
			}
		} catch (Exception e) {}
		return false;
	}
	
	public boolean handleIfVerified(String result) {
		if (!verified) {
			return false;
		}
		return handleVoiceCommand(result);
	}
}
