/*
 * Maps recognized voice phrases to app launches, but only for devices whose customer ID matches
 * one of two fixed values. handleIfEnabled checks the static enabled flag, which the constructor
 * sets once. It then passes the text to handleVoiceText, which picks one private opener by exact
 * or suffix match. Each opener tries its target packages in order. It starts an activity with
 * NEW_TASK and CLEAR_TOP flags or delegates to another controller. Most openers show a toast
 * saying the related software is not installed when no target is present.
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


public class AppLaunchController {
	private static AppLaunchController instance;
	/**
	 * Starts false and is only ever set to true, in the constructor, so the gate is decided on the
	 * first getInstance call.
	 */
	private static boolean enabled = false;
	private Context context;
	private String logTag = "Xm2Controller";

	private AppLaunchController(Context context) {
		this.context = context;
		MyLog.d(logTag, "init instance");

		// enable only for the matching customer ids
		String customer_id = CustomerController.getInstance(context)
				.getCustomerId();
		// A null or empty ID leaves the controller disabled; only these two exact IDs enable it.
		if (!TextUtils.isEmpty(customer_id)
				&& (customer_id.equals("080230")
				|| customer_id.equals("080221"))) {
			enabled = true;
		}
	}

	/**
	 * Lazy, unsynchronized singleton: later calls return the first instance and ignore their
	 * context argument.
	 */
	public static AppLaunchController getInstance(Context context) {
		if (instance == null)
			instance = new AppLaunchController(context);
		return instance;
	}

	/**
	 * Tries two list launchers by explicit component; if startActivity throws for the first, the
	 * exception is swallowed and the second package is tried instead of returning.
	 */
	private boolean openAppList() {
		if (BaseUtils.checkPackageInstalled(context, "com.konka.applist")) {
			try {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName("com.konka.applist",
						"com.konka.applist.activitys.MainActivity"));
				// NEW_TASK lets startActivity work when context is not an Activity, such as an
				// application or service context.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
				return true;
			} catch (Exception ex) {
			}
		}

		if (BaseUtils.checkPackageInstalled(context, "com.vsoontech.mos.apps")) {
			try {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName("com.vsoontech.mos.apps",
						"com.vsoontech.mos.apps.business.home.MainActivity"));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
				return true;
			} catch (Exception ex) {
			}
		}

		// Reached only when neither package is installed or both launches threw.
		WordsUtils.toastShow(context, "设备未安装相关软件");

		return false;
	}

	/**
	 * Fallback depends on openAppPure's boolean: the second package is tried only when the first
	 * call reports failure.
	 */
	private boolean openMarket() {
		// konka market
		if (BaseUtils.openAppPure(context, "com.konka.market.main", null)) {
			return true;
		}

		// vsoon market
		if (BaseUtils.openAppPure(context, "com.vsoontech.mos.market", null)) {
			return true;
		}

		WordsUtils.toastShow(context, "设备未安装相关软件");
		return false;
	}

	private boolean openOperaKaraoke() {
		String pkg = "cn.jmake.karaoke.box.ott";
		if (!BaseUtils.checkPackageInstalled(context, pkg)) {
			WordsUtils.toastShow(context, "设备未安装相关软件");
			return false;
		}

		try {
			// Opens a category page through a VIEW deep link whose data parameter is escaped JSON;
			// setPackage limits resolution to the one karaoke package checked above.
			Intent intent = new Intent(
					"android.intent.action.VIEW",
					Uri.parse("jmake://category.karaoke.jmake.cn?data={\\\"data\\\":{\\\"groupType\\\":\\\"singleGroup\\\",\\\"ns\\\":\\\"songAlbum\\\",\\\"id\\\":\\\"home\\\",\\\"title\\\":\\\"戏曲\\\",\\\"type\\\":\\\"a957ff6c-ae3f-4b74-a261-682d19f427aa\\\",\\\"pageCode\\\":\\\"0023\\\"},\\\"function\\\":\\\"openPage\\\",\\\"jump_route\\\":{\\\"ns\\\":\\\"songAlbum\\\",\\\"id\\\":\\\"home\\\",\\\"type\\\":\\\"a957ff6c-ae3f-4b74-a261-682d19f427aa\\\",\\\"pageCode\\\":\\\"0023\\\"},\\\"backJmakeHome\\\":\\\"true\\\",\\\"backJmakeNotice\\\":\\\"true\\\",\\\"version\\\":\\\"0\\\"}"));
			intent.setPackage(pkg);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
			return true;
		} catch (Exception ignored) {
		}

		// Reached only if building or starting the intent threw; unlike the not-installed case, no
		// toast is shown.
		return false;
	}

	private boolean openSquareDance() {
		String pkg = "cn.jmake.karaoke.box.ott";
		if (!BaseUtils.checkPackageInstalled(context, pkg)) {
			WordsUtils.toastShow(context, "设备未安装相关软件");
			return false;
		}

		try {
			Intent intent = new Intent(
					"android.intent.action.VIEW",
					Uri.parse("jmake://category.karaoke.jmake.cn?data={\\\"data\\\":{\\\"groupType\\\":\\\"singleGroup\\\",\\\"ns\\\":\\\"songAlbum\\\",\\\"id\\\":\\\"home\\\",\\\"title\\\":\\\"广场舞\\\",\\\"type\\\":\\\"a9b48575-628d-456d-9d87-28bcbf41fd2a\\\",\\\"pageCode\\\":\\\"0023\\\"},\\\"function\\\":\\\"openPage\\\",\\\"jump_route\\\":{\\\"ns\\\":\\\"songAlbum\\\",\\\"id\\\":\\\"home\\\",\\\"type\\\":\\\"a9b48575-628d-456d-9d87-28bcbf41fd2a\\\",\\\"pageCode\\\":\\\"0023\\\"},\\\"backJmakeHome\\\":\\\"true\\\",\\\"backJmakeNotice\\\":\\\"true\\\",\\\"version\\\":\\\"0\\\"}"));
			intent.setPackage(pkg);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
			return true;
		} catch (Exception ignored) {
		}

		return false;
	}

	/**
	 * Unlike the other openers, this one shows no toast when neither package opens.
	 */
	private boolean openVideoApp() {
		if (BaseUtils.openAppPure(context, "com.ktcp.video", null)) {
			return true;
		}

		if (BaseUtils.openAppPure(context, "com.ktcp.tvvideo", null)) {
			return true;
		}

		return false;
	}

	/**
	 * Gated entry point; calling handleVoiceText directly skips the customer check.
	 */
	public boolean handleIfEnabled(String asr_text) {
		if (!enabled) {
			return false;
		}

		return handleVoiceText(asr_text);
	}

	/**
	 * Branches are tested top to bottom and the first match wins. The first four compare the whole
	 * text, while later ones also accept a suffix, so 请打开广场舞 reaches openSquareDance through
	 * endsWith. A null text throws inside the try and yields false.
	 */
	public boolean handleVoiceText(String text) {
		MyLog.d(logTag, "raw:" + text);
		try {
			if (text.equals("戏曲") || text.equals("打开戏曲")) {
				return openOperaKaraoke();
			} else if (text.equals("点播") || text.equals("打开点播")) {
				return openVideoApp();
			} else if (text.equals("电视") || text.equals("打开电视")) {
				LiveDexController.getInstance(context).openLive();
				return true;
			} else if (text.equals("健身") || text.equals("打开健身")) {
				// Always reports success, because the result of handle is not checked.
				FyxController.getInstance(context).handle("打开健身");
				return true;
			} else if (text.equals("跳舞") || text.equals("广场舞")
					|| text.endsWith("打开广场舞") || text.endsWith("打开跳舞")) {
				return openSquareDance();
			} else if (text.endsWith("全部应用") || text.endsWith("我的应用")) {
				return openAppList();
			} else if (text.equals("市场") || text.endsWith("应用市场")
					|| text.endsWith("打开市场") || text.endsWith("打开商店")
					|| text.endsWith("应用商店")) {
				return openMarket();
			}
		} catch (Exception ignored) {
		}

		return false;
	}
}
