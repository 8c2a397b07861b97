/*
 * Turns a recognized voice phrase into an app launch on a TV box, but only for one fixed customer
 * id. handleIfEnabled checks the static enabled flag set by the constructor, then
 * handleVoiceCommand matches the phrase and calls one private open method. Each open method tries
 * fixed packages in order and returns true at the first that starts; some show a toast and return
 * false when none is installed. getInstance creates the single instance lazily and it keeps the
 * context from that first call.
 */
package app.voice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sellator.quavador.analyze.live.LiveDexController;
import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

public class ChangbaSpeechController {
	private static ChangbaSpeechController instance;
	
	private String tag = "Xm5Controller";
	private Context context;
	/**
	 * Static and only ever set from false to true, in the constructor; nothing resets it.
	 */
	private static boolean enabled = false;
	
	/**
	 * The context argument matters only on the first call; later calls return the cached instance
	 * and ignore it.
	 */
	public static ChangbaSpeechController getInstance(Context context) {
		if (instance == null) {
			instance = new ChangbaSpeechController(context);
		}
		return instance;
	}
	
	private ChangbaSpeechController(Context context) {
		this.context = context;
		MyLog.d(tag, "init instance");
		
		String customerId = CustomerController.getInstance(this.context).getCustomerId();
		// isEmpty guards a null id before equals; any other id leaves enabled false, so
		// handleIfEnabled returns false for every phrase.
		if (!TextUtils.isEmpty(customerId) && customerId.equals("080281")) {
			enabled = true;
		}
	}
	
	/**
	 * Tries two launcher home activities by explicit component, one package then the other; an
	 * exception from startActivity is swallowed and the next candidate is tried.
	 */
	private boolean openAppHome() {
		if (BaseUtils.checkPackageInstalled(context, "com.konka.applist")) {
			try {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(
						"com.konka.applist",
						"com.konka.applist.activitys.MainActivity")); 
				// NEW_TASK is required when starting an activity from a non-Activity context;
				// CLEAR_TOP brings an existing instance of that activity forward.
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
	
	/**
	 * Each openAppPure result decides whether the next package is tried; the toast appears only
	 * after both fail.
	 */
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
	 * Unlike the other open methods, a missing app gives no toast here, just false.
	 */
	private boolean openKaraoke() {
		if (BaseUtils.openAppPure(context, "com.changba.sd", null)) {
			return true;
		}
		return false;
	}
	
	/**
	 * The install check comes first so a missing app gets a toast rather than a failed VIEW
	 * intent; setPackage keeps the deep link from resolving to any other handler.
	 */
	private boolean openOperaSong() {
		if (!BaseUtils.checkPackageInstalled(context, "com.changba.sd")) {
			WordsUtils.toastShow(context, "设备未安装相关软件");
			return false;
		}
		
		try {
			Intent intent = new Intent(
					"android.intent.action.VIEW",
					Uri.parse("cbtv://changba/jump?page=songsheet_page&id=935"));
	        intent.setPackage("com.changba.sd");
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        context.startActivity(intent);
			return true;
		} catch (Exception e) {}
		
		return false;
	}
	
	/**
	 * Same flow as openOperaSong; only the id query value of the deep link differs.
	 */
	private boolean openSquareDanceSong() {
		if (!BaseUtils.checkPackageInstalled(context, "com.changba.sd")) {
			WordsUtils.toastShow(context, "设备未安装相关软件");
			return false;
		}
		
		try {
			Intent intent = new Intent(
					"android.intent.action.VIEW",
					Uri.parse("cbtv://changba/jump?page=songsheet_page&id=937"));
	        intent.setPackage("com.changba.sd");
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        context.startActivity(intent);
			return true;
		} catch (Exception e) {}
		
		return false;
	}
	
	/**
	 * Four video packages in fixed order; returns false with no toast when none opens.
	 */
	private boolean openMovie() {
		if (BaseUtils.openAppPure(context, "com.sohuott.tv.lite", null)) {
			return true;
		}
		if (BaseUtils.openAppPure(context, "com.vcinema.client.tv", null)) {
			return true;
		}
		if (BaseUtils.openAppPure(context, "com.ktcp.video", null)) {
			return true;
		}
		if (BaseUtils.openAppPure(context, "com.ktcp.tvvideo", null)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Same fallback as openMovie but over three packages in a different order.
	 */
	private boolean openOnDemand() {
		if (BaseUtils.openAppPure(context, "com.ktcp.video", null)) {
			return true;
		}
		if (BaseUtils.openAppPure(context, "com.ktcp.tvvideo", null)) {
			return true;
		}
		if (BaseUtils.openAppPure(context, "com.sohuott.tv.lite", null)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Branches are tested top to bottom and the first match wins. Most use exact equals, the k歌
	 * pair uses equalsIgnoreCase so an upper-case K also matches, and the later groups use
	 * endsWith so a longer phrase ending in the keyword still matches. A null result throws on
	 * equals, is caught, and yields false like an unmatched phrase.
	 */
	public boolean handleVoiceCommand(String result) {
		MyLog.d(tag, "raw:" + result);
		try {
			if (result.equals("戏曲") || result.equals("打开戏曲")) {
				return openOperaSong();
			} else if (result.equals("点播") || result.equals("打开点播")) {
				return openOnDemand();
			} else if (result.equals("电影") || result.equals("打开电影")) {
				return openMovie();
			} else if (result.equalsIgnoreCase("k歌") || result.equalsIgnoreCase("打开k歌")) {
				return openKaraoke();
			} else if (result.equals("电视") || result.equals("打开电视")) {
				// Live TV and fitness are delegated to other controllers and reported as handled
				// whatever those do.
				LiveDexController.getInstance(context).openLive();
				return true;
			} else if (result.equals("健身") || result.equals("打开健身")) {
				FyxController.getInstance(context).handle("打开健身");
				return true;
			} else if (result.equals("跳舞") || result.equals("广场舞") || result.endsWith("打开广场舞") || result.endsWith("打开跳舞")) {
				return openSquareDanceSong();
			} else if (result.endsWith("全部应用") || result.endsWith("我的应用")) {
				return openAppHome();
			} else if (result.equals("市场") || result.endsWith("应用市场") || result.endsWith("打开市场") || result.endsWith("打开商店") || result.endsWith("应用商店")) {
				return openAppMarket();
			}
		} catch (Exception e) {}
		return false;
	}
	
	/**
	 * Callers get false both when the customer check failed and when the phrase was not handled.
	 */
	public boolean handleIfEnabled(String result) {
		if (!enabled) {
			return false;
		}
		return handleVoiceCommand(result);
	}
}
