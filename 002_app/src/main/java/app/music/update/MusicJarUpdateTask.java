/*
 * Checks a remote XML descriptor for a newer music jar, downloads the jar into a temp folder and
 * checks its MD5. It then swaps the jar and the descriptor into the app's music folder and asks
 * SemanticAnalyzeService to reload them. run skips the call while an earlier one is still running,
 * then calls checkForUpdate, which works only once checkCounter reaches checkInterval and adds 5
 * on every call. getUpdateUrl's result is kept in updateUrl and read by isUpdateAvailable and
 * downloadAndVerify, and checkForUpdate later uses remoteJarName from downloadAndVerify to find
 * the downloaded jar.
 */
package app.music.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.analyze.SemanticAnalyzeService;
import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.download.Downloader;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.update.UpdateInfo;
import com.sellator.quavador.update.UpdateInfoProvider;
import com.sellator.quavador.utils.Md5Utils;

import app.device.AppConfig;

import java.io.File;
import java.io.FileInputStream;

public class MusicJarUpdateTask implements Runnable {

	private final static String TAG = "MusicJarUpdateTask";

	private String MUSIC_DIR;
	private String updateUrl;

	private final String jarFileName = "sharjeckmusic.jar";
	private final String updateXmlName = "music_jar_update.xml";
	private String remoteJarName;
	private String localXmlName;
	private Context context;

	private int checkCounter;
	private int checkInterval;

	private boolean enabled = true;

	public MusicJarUpdateTask(Context context) {
		this.context = context;
		// The counter starts equal to the interval, so the first call made with the screen on and
		// a network present checks at once.
		checkCounter = checkInterval = AppConfig.updateCheckInterval;
		// Every jar and descriptor path, including the temp folder, is built under this directory.
		MUSIC_DIR = context.getFilesDir().getAbsolutePath() + "/music"
				+ File.separator;
		remoteJarName = "";
		localXmlName = updateXmlName;
	}

	/**
	 * Static, so it is shared by every instance; it is set before checkForUpdate and cleared after
	 * it, and checkForUpdate catches its own exceptions.
	 */
	private static boolean running = false;

	@Override
	public void run() {
		if (running) {
			MyLog.d(TAG,
					"The last task is not finished yet. Just return.");
			return;
		}

		running = true;
		checkForUpdate();
		running = false;
	}

	/**
	 * Returns the size that Downloader reports before downloading, or 0 if anything throws;
	 * callers treat a value of 0 or less as failure.
	 */
	private int downloadFile(Context context, String url, String saveDir,
			int threadNum, boolean showNotify) {
		try {
			File fileSaveDir = new File(saveDir);
			Downloader downloader = new Downloader(context, url,
					fileSaveDir, threadNum, showNotify);
			int len = downloader.getFileSize();
			downloader.download(null);

			return len;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	private boolean isUpdateAvailable() {
		boolean updateAvailable = false;
		try {
			UpdateInfo updateInfo = UpdateInfoProvider
					.getUpdateInfo(updateUrl);
			if (updateInfo != null) {
				String newVersion = updateInfo.getVersion();
				String minAiVersion = updateInfo.getMinAiVersion();
				String curVersion = "";
				{
					// Dots are removed from the minimum version before parsing, e.g. "1.2.3"
					// becomes 123; a versionCode below it means no update, and if the package
					// lookup throws, this check is skipped.
					int minVersion = BaseUtils
							.parseString2Int(TextUtils.isEmpty(minAiVersion) ? minAiVersion
									: minAiVersion.replace(".", ""));

					try {
						PackageManager packageManager = context
								.getPackageManager();
						PackageInfo packageInfo = packageManager
								.getPackageInfo(context.getPackageName(), 0);
						int versionCode = packageInfo.versionCode;

						if (versionCode < minVersion) {
							return false;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// The current version comes from the descriptor saved in MUSIC_DIR; if it can't be
				// read, curVersion stays empty.
				updateInfo = UpdateInfoProvider
						.getUpdateInfoLocal(MUSIC_DIR + localXmlName);
				if (updateInfo != null) {
					curVersion = updateInfo.getVersion();
				}

				updateAvailable = isNewerVersion(newVersion, curVersion);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return updateAvailable;
	}

	/**
	 * 下载jar包，并校验md5
	 */
	private boolean downloadAndVerify() {
		try {
			remoteJarName = "";
			UpdateInfo updateInfo = UpdateInfoProvider
					.getUpdateInfo(updateUrl);
			if (updateInfo == null) {
				return false;
			}
			
			String newVersionUrl = updateInfo.getUrl();
			String md5 = updateInfo.getMd5();
			String tmpDir = MUSIC_DIR + "temp/";
			
			// The saved name is the text after the last '/', e.g. ".../jar/music_v2.jar" gives
			// "music_v2.jar"; checkForUpdate copies from this name later.
			remoteJarName = newVersionUrl.substring(newVersionUrl.lastIndexOf('/') + 1);
			int fileSize = downloadFile(context, newVersionUrl, tmpDir,
					1, true);
			if (fileSize <= 0) {
				return false;
			}

			// wait at most 10 min for music jar download finished
			for (int i = 0; i < 100; i++) {
				Thread.sleep(6 * 1000);

				String jarFilePath = tmpDir + remoteJarName;
				File file = new File(jarFilePath);
				if (!file.exists()) {
					continue;
				}
				FileInputStream fis = new FileInputStream(file);
				int availableLen = fis.available();
				fis.close();

				if (availableLen == fileSize) {
					break;
				}
			}

			boolean verifyResult = false;
			String jarFilePath = tmpDir + remoteJarName;
			String downloadMd5 = Md5Utils
					.getFileMD5(new File(jarFilePath)).toUpperCase();
			String requestMd5 = md5.toUpperCase();
			MyLog.d(TAG, "jar package md5:" + downloadMd5
					+ ", request md5:" + requestMd5);
			// Both strings are upper-cased, and the download passes when the expected string
			// contains the computed MD5.
			if (requestMd5.contains(downloadMd5)) {
				verifyResult = true;
			}

			if (verifyResult) {
				// download the jar update xml
				String url = updateUrl;
				String localXmlFile = tmpDir + localXmlName;
				// The old temp descriptor is removed before the descriptor at updateUrl is fetched
				// into tmpDir; the file is not polled, so a fixed 5 s wait follows.
				BaseUtils.deleteFile(localXmlFile);
				downloadFile(context, url, tmpDir, 1, true);
				Thread.sleep(5000);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 获取更新url
	 */
	private String getUpdateUrl() {
		// The channel from CustomerController falls back to the APK channel; a channel-specific
		// URL is kept only if it yields UpdateInfo, otherwise the default URL without a channel is
		// used.
		String customer = CustomerController.getInstance(
				context).getCustomerId();
		
		// 如果还是没有获取到渠道，则使用apk包的渠道
		if (TextUtils.isEmpty(customer)) {
			customer = BaseUtils.getChannelID(context);
		}
		
		String jarUpdateUrl = null;
		if (!TextUtils.isEmpty(customer)) {
			jarUpdateUrl = "http://ad.data.example/apks/quavador/jar/"+customer+"/"+updateXmlName;
			try {
				UpdateInfo updateInfo = UpdateInfoProvider
						.getUpdateInfo(jarUpdateUrl);
				if (updateInfo != null) {
					// ok, use it!
				} else {
					// else, use the default url
					MyLog.d("QuavaDor",
							"got jar update channel failed, use default url");
					jarUpdateUrl = null;
				}
			} catch (Exception e) {
				// use the default url
				jarUpdateUrl = null;
			}			
		}
		
		if (jarUpdateUrl == null) {
			jarUpdateUrl = "http://ad.data.example/apks/quavador/jar/"
					+ updateXmlName;
		}
		return jarUpdateUrl;
	}

	/**
	 * 是否是较新的版本
	 */
	private boolean isNewerVersion(String newVer, String curVer) {
		// Dots are removed and the versions are compared as longs, e.g. "1.10" gives 110 against
		// "1.9" giving 19, so it is newer.
		String newVerNum = TextUtils.isEmpty(newVer) ? newVer : newVer
				.replace(".", "");
		String curVerNum = TextUtils.isEmpty(curVer) ? curVer : curVer
				.replace(".", "");
		long newVal = BaseUtils.parseString2Long(newVerNum);
		long curVal = BaseUtils.parseString2Long(curVerNum);
		return newVal > curVal;
	}

	/**
	 * 启动服务
	 */
	private void startReloadService(Context context, String musicPkgDir) {
		Intent intent = new Intent(context, SemanticAnalyzeService.class);
		Bundle values = new Bundle();
		// These extras tell the service to reload the music jar from the directory passed as
		// "from".
		values.putString("asr.action",
				"asr.action.reload.jar.music");
		values.putString("from", musicPkgDir);
		intent.putExtras(values);
		context.startService(intent);
	}

	/**
	 * 检查软件更新
	 */
	public synchronized void checkForUpdate() {
		try {
			// 如果没有网络或者屏幕是黑的，暂时不更新
			if (!BaseUtils.isScreenOn(context) || !BaseUtils.isNetworkAvailable(context)) {
				checkCounter = AppConfig.updateCheckInterval;
				return;
			}

			// Since each call adds 5, a check with an interval of 60 happens on every 12th call.
			if (checkCounter >= checkInterval) {
				checkCounter = 0;

				updateUrl = getUpdateUrl();

				boolean updateAvaialbe = isUpdateAvailable();

				if (updateAvaialbe
						&& downloadAndVerify()) {
					// delete the old jar
					String oldJarFile = MUSIC_DIR + jarFileName;
					// The old files are deleted and the new ones copied in under the fixed names,
					// so the loaded jar keeps one path whatever the remote name was.
					BaseUtils.deleteFile(oldJarFile);
					String oldXmlFile = MUSIC_DIR + updateXmlName;
					BaseUtils.deleteFile(oldXmlFile);
					Thread.sleep(3000);

					// move new package to music folder and reload it
					String newJarPkgFile = MUSIC_DIR + "temp/"
							+ remoteJarName;
					String newLocalXmlFile = MUSIC_DIR + "temp/"
							+ localXmlName;

					// move new package to local package file and reload music jar
					BaseUtils.copyFile(newJarPkgFile, oldJarFile);
					BaseUtils.copyFile(newLocalXmlFile, oldXmlFile);

					// notify jar update service to reload the package
					Thread.sleep(1000);
					// The reload starts only after both the jar and the descriptor have been
					// copied.
					startReloadService(context, MUSIC_DIR);
				}
			}

			checkCounter += 5;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
