/*
 * Turns a recognized voice phrase into an app launch on a TV box, only when the customer id equals
 * one fixed value. handleIfEnabled checks the static flag set by the constructor and passes the
 * phrase to handleVoiceCommand, which picks one private open method. The karaoke-related methods
 * target one package and open pages inside it through a custom-scheme VIEW intent whose query
 * carries an escaped JSON object. Other methods try fixed package lists in order and stop at the
 * first that opens. getInstance caches one instance built with the first context passed in.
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

public class JmakeSpeechController {
	private static JmakeSpeechController instance;
	
	private String tag = "Xm4Controller";
	private Context context;
	/**
	 * Static, shared by all callers, and only ever changed to true in the constructor.
	 */
	private static boolean enabled = false;
	
	/**
	 * Only the first call's context is used; later calls return the cached instance unchanged.
	 */
	public static JmakeSpeechController getInstance(Context context) {
		if (instance == null) {
			instance = new JmakeSpeechController(context);
		}
		return instance;
	}
	
	private JmakeSpeechController(Context context) {
		this.context = context;
		MyLog.d(tag, "init instance");
		
		String customerId = CustomerController.getInstance(this.context).getCustomerId();
		// isEmpty guards a null id; a different id leaves enabled false, so every phrase is
		// rejected by handleIfEnabled.
		if (!TextUtils.isEmpty(customerId) && customerId.equals("080279")) {
			enabled = true;
		}
	}
	
	/**
	 * Tries two launcher home activities by explicit component; an exception from either start is
	 * swallowed and the next is tried, with a toast only after both fail.
	 */
	private boolean openAppHome() {
		if (BaseUtils.checkPackageInstalled(context, "com.konka.applist")) {
			try {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(
						"com.konka.applist",
						"com.konka.applist.activitys.MainActivity")); 
				// NEW_TASK is required when the context is not an Activity; CLEAR_TOP reuses an
				// existing instance of the target activity.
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
	 * Each openAppPure result decides whether the second package is tried; only total failure
	 * shows the toast.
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
	 * Opens the karaoke package directly, without a toast when it is missing.
	 */
	private boolean openKaraoke() {
		if (BaseUtils.openAppPure(context, "cn.jmake.karaoke.box.ott", null)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Reached from the opera phrases. The package is checked first so a missing app gets a toast
	 * instead of a failed VIEW intent.
	 */
	private boolean openKaraokeSong() {
		if (!BaseUtils.checkPackageInstalled(context, "cn.jmake.karaoke.box.ott")) {
			WordsUtils.toastShow(context, "设备未安装相关软件");
			return false;
		}
		
		try {
			// The data query value is a JSON object written with escaped quotes;
			// openSquareDanceSong builds the same structure and only the title and type values
			// differ.
			Intent intent = new Intent(
					"android.intent.action.VIEW",
					Uri.parse("jmake://category.karaoke.jmake.cn?data={\\\"data\\\":{\\\"groupType\\\":\\\"singleGroup\\\",\\\"ns\\\":\\\"songAlbum\\\",\\\"id\\\":\\\"home\\\",\\\"title\\\":\\\"戏曲\\\",\\\"type\\\":\\\"a957ff6c-ae3f-4b74-a261-682d19f427aa\\\",\\\"pageCode\\\":\\\"0023\\\"},\\\"function\\\":\\\"openPage\\\",\\\"jump_route\\\":{\\\"ns\\\":\\\"songAlbum\\\",\\\"id\\\":\\\"home\\\",\\\"type\\\":\\\"a957ff6c-ae3f-4b74-a261-682d19f427aa\\\",\\\"pageCode\\\":\\\"0023\\\"},\\\"backJmakeHome\\\":\\\"true\\\",\\\"backJmakeNotice\\\":\\\"true\\\",\\\"version\\\":\\\"0\\\"}"));
	        // setPackage keeps the deep link from resolving to any app other than the karaoke
	        // package.
	        intent.setPackage("cn.jmake.karaoke.box.ott");
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        context.startActivity(intent);
			return true;
		} catch (Exception e) {}
		
		return false;
	}
	
	/**
	 * Same flow as openKaraokeSong; only the title and type values inside the JSON differ.
	 */
	private boolean openSquareDanceSong() {
		if (!BaseUtils.checkPackageInstalled(context, "cn.jmake.karaoke.box.ott")) {
			WordsUtils.toastShow(context, "设备未安装相关软件");
			return false;
		}
		
		try {
			Intent intent = new Intent(
					"android.intent.action.VIEW",
					Uri.parse("jmake://category.karaoke.jmake.cn?data={\\\"data\\\":{\\\"groupType\\\":\\\"singleGroup\\\",\\\"ns\\\":\\\"songAlbum\\\",\\\"id\\\":\\\"home\\\",\\\"title\\\":\\\"广场舞\\\",\\\"type\\\":\\\"a9b48575-628d-456d-9d87-28bcbf41fd2a\\\",\\\"pageCode\\\":\\\"0023\\\"},\\\"function\\\":\\\"openPage\\\",\\\"jump_route\\\":{\\\"ns\\\":\\\"songAlbum\\\",\\\"id\\\":\\\"home\\\",\\\"type\\\":\\\"a9b48575-628d-456d-9d87-28bcbf41fd2a\\\",\\\"pageCode\\\":\\\"0023\\\"},\\\"backJmakeHome\\\":\\\"true\\\",\\\"backJmakeNotice\\\":\\\"true\\\",\\\"version\\\":\\\"0\\\"}"));
	        intent.setPackage("cn.jmake.karaoke.box.ott");
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        context.startActivity(intent);
			return true;
		} catch (Exception e) {}
		
		return false;
	}
	
	/**
	 * Four video packages tried in fixed order; returns false with no toast if none opens.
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
	 * Three packages, starting with the one openMovie also tries first; no toast on failure.
	 */
	private boolean openOnDemand() {
		if (BaseUtils.openAppPure(context, "com.sohuott.tv.lite", null)) {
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
	 * The first matching branch wins, top to bottom. Exact equals covers most phrases,
	 * equalsIgnoreCase lets the k歌 pair match an upper-case K, and endsWith lets longer phrases
	 * ending in a keyword match the later groups. A null result throws on equals, which the catch
	 * turns into false.
	 */
	public boolean handleVoiceCommand(String result) {
		MyLog.d(tag, "raw:" + result);
		try {
			if (result.equals("戏曲") || result.equals("打开戏曲")) {
				return openKaraokeSong();
			} else if (result.equals("点播") || result.equals("打开点播")) {
				return openOnDemand();
			} else if (result.equals("电影") || result.equals("打开电影")) {
				return openMovie();
			} else if (result.equalsIgnoreCase("k歌") || result.equalsIgnoreCase("打开k歌")) {
				return openKaraoke();
			} else if (result.equals("电视") || result.equals("打开电视")) {
				// Live TV and fitness go to other controllers and count as handled regardless of
				// their outcome.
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
	 * Returns false both when the customer check failed and when the phrase was not recognized.
	 */
	public boolean handleIfEnabled(String result) {
		if (!enabled) {
			return false;
		}
		return handleVoiceCommand(result);
	}
}
