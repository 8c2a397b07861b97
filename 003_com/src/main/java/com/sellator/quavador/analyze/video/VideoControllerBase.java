/*
 * Maps video app package names to handler objects and routes commands (open, next, previous, actor
 * and title search) to one chosen handler. initTask posts initVideoFactory to the main looper,
 * which fills videoByPackage, appPackages and appNames together. currentVideo is the shared
 * selection: openVideo and searchByRawName set it, while nextVideo, preVideo, openByActorName and
 * hasVideoApp act on it and do nothing or return false while it is null. A handler is chosen from
 * an app name in the text or an explicit tag first, then from the saved default or the first
 * installed suggested app, then from the first installed entry in appPackages. registerNewApp and
 * unregisterApp change all three collections at runtime.
 */
package com.sellator.quavador.analyze.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.AppTypeInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.WordsUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps one QuavaDorVideo handler per package. The order of appPackages is the fallback priority,
 * because getInstalledPackage picks the first installed entry.
 */
public class VideoControllerBase {

	private static String TAG = VideoControllerBase.class.getSimpleName();

	public int getMinAISdk() {
		return 14021;
	}

	/**
	 * Created lazily by getInstance, which keeps the Context from the first call and ignores later
	 * ones.
	 */
	private static VideoControllerBase instance = null;

	private HashMap appNames;

	private ArrayList appPackages;

	private String customerID = null;
	private QuavaDorVideo currentVideo;
	private String packageName = null;
	/**
	 * Several keys can share one handler object: the three com.ktcp packages all map to the same
	 * instance.
	 */
	private HashMap videoByPackage;
	/**
	 * Its contents are replaced by updateSuggestedAppList and read by getDefaultPackage only when
	 * no saved default exists.
	 */
	private volatile ArrayList suggestedApps;
	private Context context;

	private VideoControllerBase(Context ctx) {
		context = ctx;
		currentVideo = null;
		suggestedApps = new ArrayList();
		videoByPackage = new HashMap();
		this.appPackages = new ArrayList();
		this.appNames = new HashMap();
	}

	private void initVideoFactory(Context ctx, String customerID) {
		MyLog.d(TAG, "initVideoFactory," + customerID);

		// The parameter shadows the field, so the channel-ID fallback is used only for this run
		// and the field stays unchanged.
		if (TextUtils.isEmpty(customerID)) {
			customerID = BaseUtils.getChannelID(context);
		}

		final String EG_PKG = "com.qiyivideo.sibichi";
		final String EMTY_PKG = "com.gitvvideo.weihaoapk";

		if (customerID.equals("080087")) {
			packageName = EG_PKG;
		} else if (customerID.equals("080088")) {
			packageName = EG_PKG;
		} else if (customerID.equals("080093")) {
			packageName = "com.gitvvideo.iqyzhineng";
		} else if (customerID.equals("080118")) {
			packageName = "com.gitvdemo.video";
		} else {
			packageName = EMTY_PKG;
		}
		// Whatever variant the customer ID picked, an uninstalled one is replaced by EMTY_PKG, and
		// this value stays in the packageName field for findVideo.
		if (!BaseUtils.checkPackageInstalled(context, packageName)) {
			packageName = EMTY_PKG;
		}

		// The package is set here because the factory has no way to know which variant was picked
		// above.
		QuavaDorVideo video = (new IqiyiVideoFactory()).createVideo(context);
		video.setPackageName(packageName);

		videoByPackage.put(packageName, video);
		this.appPackages.add(packageName);
		this.appNames.put(packageName, "银行奇异果");

		video = (new TencentVideoFactory()).createVideo(context);
		videoByPackage.put("com.ktcp.video", video);
		this.appPackages.add("com.ktcp.video");
		this.appNames.put("com.ktcp.video", "云视听极光");

		videoByPackage.put("com.ktcp.tvvideo", video);
		this.appPackages.add("com.ktcp.tvvideo");
		this.appNames.put("com.ktcp.tvvideo", "云视听极光TV");

		videoByPackage.put("com.ktcp.svideo", video);
		this.appPackages.add("com.ktcp.svideo");
		this.appNames.put("com.ktcp.svideo", "云视听极光极速版");
		
		video = (new LetvVideoFactory()).createVideo(context);
		videoByPackage.put("com.letv.leso", video);
		// add(0) shifts every earlier entry back one place, so for this customer ID this package
		// is tried before all the others.
		if (customerID.equals("080207")) {
			this.appPackages.add(0, "com.letv.leso");			
		} else {
			this.appPackages.add("com.letv.leso");			
		}
		this.appNames.put("com.letv.leso", "乐视频/万象搜索");

		video = (new CIBNVideoFactory()).createVideo(context);
		videoByPackage.put("com.cibn.tv", video);
		this.appPackages.add("com.cibn.tv");
		this.appNames.put("com.cibn.tv", "CIBN酷喵");
		
		video = (new XiaodianshiFactory()).createVideo(context);
		videoByPackage.put("com.xiaodianshi.tv.yst", video);
		this.appPackages.add("com.xiaodianshi.tv.yst");
		this.appNames.put("com.xiaodianshi.tv.yst", "云视听小电视");
		
		video = (new DangbeiVideoFactory()).createVideo(context);
		videoByPackage.put(video.getPackageName(), video);
		this.appNames.put(video.getPackageName(), "当贝视频");
		
		// For these three customer IDs the handler goes first even when it is not installed;
		// otherwise it goes first only if installed. Later add(0) calls can still push it down.
		if (customerID.equals("080100") || customerID.equals("080103") || customerID.equals("080120")) {
			this.appPackages.add(0, video.getPackageName());			
		} else {
			if (BaseUtils.checkPackageInstalled(context, video.getPackageName())) {
				this.appPackages.add(0, video.getPackageName());			
			} else {
				this.appPackages.add(video.getPackageName());				
			}
		}
		
		if (customerID.equals("080118")) {
			// remove(Object) drops the first match, so the first handler's package moves from near
			// the front to the very end and becomes the last fallback.
			this.appPackages.remove(packageName);
			this.appPackages.add(packageName);			
		}

        // Each of these gets its own handler, is appended at lowest priority and has an empty
        // display name, so getAppList lists it only when installed.
        addTVBoxVideo("com.ella.tvbox");
        addTVBoxVideo("com.senmang.CatBox");
        addTVBoxVideo("com.senmang.itvbox");
        addTVBoxVideo("com.mygithub0.tvbox0.osdX");
        addTVBoxVideo("com.keyunsoftware.cc");
        
        video = (new ChengchengVideoFactory()).createVideo(context);
		videoByPackage.put("com.chengchengtv.appsj", video);
		// Because each of the three add(0) calls runs after the previous one, this customer ends
		// with xingxingshipintv, gaoqingyingshitv, then chengchengtv at the head of the list.
		if (customerID.equals("080193")) {
			this.appPackages.add(0, "com.chengchengtv.appsj");			
		} else {
			this.appPackages.add("com.chengchengtv.appsj");			
		}
		this.appNames.put("com.chengchengtv.appsj", "");

		video = (new ChengchengVideoFactory()).createVideo(context);
        video.setPackageName("com.gaoqingyingshitv.appsj");
		videoByPackage.put("com.gaoqingyingshitv.appsj", video);
		if (customerID.equals("080193")) {
			this.appPackages.add(0, "com.gaoqingyingshitv.appsj");			
		} else {
			this.appPackages.add("com.gaoqingyingshitv.appsj");			
		}
		this.appNames.put("com.gaoqingyingshitv.appsj", "");

		video = (new ChengchengVideoFactory()).createVideo(context);
        video.setPackageName("com.xingxingshipintv.appsj");
		videoByPackage.put("com.xingxingshipintv.appsj", video);
		if (customerID.equals("080193")) {
			this.appPackages.add(0, "com.xingxingshipintv.appsj");			
		} else {
			this.appPackages.add("com.xingxingshipintv.appsj");			
		}
		this.appNames.put("com.xingxingshipintv.appsj", "");
	}
	/**
	 * Walks appPackages in priority order and returns the first entry that checkPackageInstalled
	 * accepts, or null when the list is empty or nothing is installed.
	 */
	private String getInstalledPackage() {
		String pkg = null;
		if (this.appPackages == null || this.appPackages.isEmpty()) {
			return null;
		}
		for (int i = 0; i < this.appPackages.size(); i++) {
			String pkgTmp = (String) this.appPackages.get(i);
			if (BaseUtils.checkPackageInstalled(this.context, pkgTmp)) {
				pkg = pkgTmp;
				break;
			}
		}
		MyLog.d(TAG, "got installed:" + pkg);
		return pkg;
	}

	public static VideoControllerBase getInstance(Context ctx) {
		if (instance == null) instance = new VideoControllerBase(ctx);
		return instance;
	}

	/**
	 * True only for an exact match with a registered package name; searchByRawName uses a false
	 * result to decide whether the app needs starting first.
	 */
	public boolean checkCategory(Context context, String category) {
		if (TextUtils.isEmpty(category)) {
			return false;
		}
		if (this.appPackages == null) {
			return false;
		}
		try {
			for (int i = 0; i < this.appPackages.size(); i++) {
				String pkg = (String) this.appPackages.get(i);
				if (!TextUtils.isEmpty(pkg) && pkg.equals(category)) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Keeps appPackages order and includes an entry if it is installed or has a non-empty display
	 * name. Entries from registerNewApp always have a name, because it falls back to the package
	 * name.
	 */
	public ArrayList<String> getAppList() {
		MyLog.d(TAG, "getAppList");
		ArrayList appList = new ArrayList();
		for (int i = 0; i < this.appPackages.size(); i++) {
			String pkg = (String) this.appPackages.get(i);
			if (BaseUtils.checkPackageInstalled(this.context, pkg) || !TextUtils.isEmpty((CharSequence) this.appNames.get(pkg))) {
				appList.add(pkg);
			}
		}
		return appList;
	}

	public HashMap<String, String> getAppListMap() {
		MyLog.d(TAG, "getAppListMap");
		// The live map is returned, so changes made by callers also change the names this
		// controller uses.
		return this.appNames;
	}

	/**
	 * Delegates to the current handler and returns false until openVideo or searchByRawName has
	 * chosen one.
	 */
	public boolean hasVideoApp(String category) {
		boolean found = false;
		if (this.currentVideo != null) {
			found = this.currentVideo.hasVideoApp();
		}
		return found;
	}

	public void initTask() {
		try {
			Handler handler = new Handler(Looper.getMainLooper());
			Runnable myRunnable = new Runnable() {
				public void run() {
					MyLog.d(TAG, "init task");
					initVideoFactory(context, customerID);
				}
			};
			// The init runs later on the main thread, so until it does appPackages is empty and
			// every lookup falls through to null.
			handler.post(myRunnable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void nextVideo() {
		if (this.currentVideo != null) {
			this.currentVideo.nextVideo();
		}
	}

	public boolean openByActorName(String actorName) {
		MyLog.d(TAG, "openByActorName:" + actorName);
		if (this.currentVideo != null) {
			return this.currentVideo.searchByActorName(actorName);
		}
		return false;
	}

	public void openVideo() {
		String pkg;
		// A handler is chosen only when none is selected, so an earlier choice sticks until
		// searchByRawName replaces it.
		if (this.currentVideo == null) {
			pkg = getDefaultPackage();
			if (TextUtils.isEmpty(pkg)) {
				pkg = getInstalledPackage();
			}
			if (!TextUtils.isEmpty(pkg)) {
				// A package without an entry in videoByPackage leaves currentVideo null, and
				// nothing is opened.
				this.currentVideo = (QuavaDorVideo) this.videoByPackage.get(pkg);
			}
		}
		if (this.currentVideo != null) {
			this.currentVideo.openVideo();
		}
	}

	public void preVideo() {
		if (this.currentVideo != null) {
			this.currentVideo.preVideo();
		}
	}

	/**
	 * Only installed packages are accepted. A package that is already listed returns true without
	 * changes, so its apiPackageName is not updated. New entries are appended and so have the
	 * lowest fallback priority.
	 */
	public boolean registerNewApp(String packageName, String apiPackageName) {
		MyLog.d(TAG, "register new app video:" + packageName);
		if (TextUtils.isEmpty(packageName)) {
			return false;
		}
		boolean installed = BaseUtils.checkPackageInstalled(this.context, packageName);
		if (!installed) {
			return false;
		}
		for (int i = 0; i < this.appPackages.size(); i++) {
			if (((String) this.appPackages.get(i)).equals(packageName)) {
				MyLog.d(TAG, "this package has been registered, " + packageName);
				return true;
			}
		}
		String appName = BaseUtils.getApplicationNameByPackageName(this.context, packageName);
		if (TextUtils.isEmpty(appName)) {
			appName = packageName;
		}
		QuavaDorVideo video = (new OpenVideoFactory()).createVideo(this.context);
		this.videoByPackage.put(packageName, video);
		this.appPackages.add(packageName);
		this.appNames.put(packageName, appName);
		video.setPackageName(packageName);
		video.setApiPackageName(apiPackageName);
		MyLog.d(TAG, "register new app, " + packageName + ", " + appName);
		return true;
	}

	public boolean searchByRawName(String user_tag, String rawName) {
		rawName = rawName.toLowerCase();
		MyLog.d(TAG, "searchByRawName:" + rawName);
		this.currentVideo = findVideo(user_tag, rawName);
		// No handler at all: the user hears a spoken notice, an install of a video app is started,
		// and true is returned as if the request was handled.
		if (this.currentVideo == null) {
			boolean ret = false;
			if (!TextUtils.isEmpty("http://update.example/apks/preinstall/default/video/update.xml")) {
				WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉，该设备未添加电影电视剧语音功能！");
				BaseUtils.startAppInstallServiceForce(context, "http://update.example/apks/preinstall/default/video/update.xml", "下载视频软件");
				ret = true;
			}

			return ret;
		}
		// The pre-run happens only when user_tag is not a registered package name, which includes
		// an empty tag.
		if (!checkCategory(this.context, user_tag)) {
			try {
				if (currentVideo.needPreRun()) {
					currentVideo.openVideo(false);
					if (TextUtils.isEmpty(user_tag)) {
						Thread.sleep(500L);
					} else {
						// The handler's delay has a floor of 1000 ms: 300 becomes 1000, while 2500
						// stays 2500. This sleep blocks the calling thread.
						long delay = this.currentVideo.getDelayTime();
						if (delay < 1000L) {
							delay = 1000L;
						}
						Thread.sleep(delay);
					}
				}
			} catch (Exception e) {
				// A failure or interruption while waiting is only printed, and the search below
				// still runs.
				e.printStackTrace();
			}
		}
		return this.currentVideo.searchByRawName(user_tag, rawName);
	}

	/**
	 * Has effect only if called before the runnable posted by initTask runs.
	 */
	public void setCustomerID(String customerID) {
		this.customerID = customerID;
	}

	/**
	 * Returns true even when the package was not registered. If currentVideo is this package's
	 * handler it stays selected, and packages sharing that handler keep their entries.
	 */
	public boolean unregisterApp(String packageName) {
		MyLog.d(TAG, "unregister app:" + packageName);
		if (TextUtils.isEmpty(packageName)) {
			return false;
		}
		try {
			appPackages.remove(packageName);
			appNames.remove(packageName);
			videoByPackage.remove(packageName);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}



	public void updateSuggestedAppList(ArrayList<String> appList) {
		try {
			// Cleared first, so a null appList throws after the clear and leaves the list empty.
			suggestedApps.clear();
			for (int i = 0; i < appList.size(); i++) {
				String pkg = (String) appList.get(i);
				suggestedApps.add(pkg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void addTVBoxVideo(String pkg) {
        QuavaDorVideo video = new TVBoxVideoFactory().createVideo(context);
        video.setPackageName(pkg);
        videoByPackage.put(pkg, video);
        appPackages.add(pkg);
        appNames.put(pkg, "");
	}

    /**
     * An app name spoken in rawName overrides user_tag: the first group maps to com.ktcp.video,
     * the second to the packageName chosen at init, and the third to com.cibn.tv.
     */
    private QuavaDorVideo findVideo(String user_tag, String rawName) {
		if (!TextUtils.isEmpty(rawName)) {
            if (rawName.contains("腾讯视频") || rawName.contains("云视听极光")) {
                user_tag = "com.ktcp.video";
            } else if (rawName.contains("爱奇艺") || rawName.contains("银河奇异果")) {
                user_tag = packageName;
            } else if (rawName.contains("优酷") || rawName.contains("cibn") || rawName.contains("CIBN") || rawName.contains("酷喵影视")) {
                user_tag = "com.cibn.tv";
            }
        }

		QuavaDorVideo speechVideo = null;
		try {
			if (!TextUtils.isEmpty(user_tag)) {
                speechVideo = (QuavaDorVideo) videoByPackage.get(user_tag);
			}
		} catch (Exception ignored) {		}
		if (speechVideo != null) {
			return speechVideo;
		}

		// An empty rawName ends the lookup here, so the default and installed-package fallbacks
		// apply only to non-empty text.
		if (TextUtils.isEmpty(rawName)) {
			return null;
		}
		String pkg = getDefaultPackage();
		if (TextUtils.isEmpty(pkg)) {
			pkg = getInstalledPackage();
		}
		try {
			if (!TextUtils.isEmpty(pkg)) {
				return (QuavaDorVideo) videoByPackage.get(pkg);
			}
		} catch (Exception ignored) {		}
		return null;
	}

	private String getDefaultPackage() {
		// The saved preference wins, and AppTypeInfo.DEFAULT_PACKAGE_VIDEO is used when none is
		// stored. The first installed suggested app is tried only when that result is empty.
		String pkg = new SharedPrefsCtl("com.sellator.quavador.setting").load(context, "defaultPackageVideo", AppTypeInfo.DEFAULT_PACKAGE_VIDEO);
		MyLog.d(TAG, "default:" + pkg);
		if (TextUtils.isEmpty(pkg) && this.suggestedApps != null)
			for (int i = 0; i < this.suggestedApps.size(); i++) {
				String str1 = (String) this.suggestedApps.get(i);
				if (BaseUtils.checkPackageInstalled(this.context, str1)) {
					pkg = str1;
					break;
				}
			}
		if (TextUtils.isEmpty(pkg)) {
			return null;
		}
		// A saved default that is no longer installed gives null without trying suggestions, so
		// callers fall back to getInstalledPackage.
		if (!BaseUtils.checkPackageInstalled(this.context, pkg)) {
			return null;
		}
		MyLog.d(TAG, "default:" + pkg);
		return pkg;
	}

	public int getVersion() {
		return 111;
	}
}
