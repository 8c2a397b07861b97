package briroria;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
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

public class BriroRiaUpdateTask implements Runnable {

	private static final String TAG = "BriroRiaUpdateTask";
	private static boolean running = false;
	
	private Context context;
	private String updateInfoUrl;
	private boolean enabled = true;
	
	private int checkInterval;
	private int checkCounter;
	
	private String jarDir;
	private final String jarFileName = "sharjecklive.jar";
	private final String updateXmlName = "live_jar_update.xml";
	
	private String downloadedJarName;
	private String localXmlName;
	
	public BriroRiaUpdateTask(Context context){
		this.context = context;
		this.checkInterval = AppConfig.updateCheckInterval;
		this.checkCounter = this.checkInterval;
		
		this.jarDir = context.getFilesDir().getAbsolutePath() + "/live" + File.separator;
		this.downloadedJarName = "";
		this.localXmlName = updateXmlName;
	}
	
	private int downloadFile(Context ctx, String url, String fileSavePath, int thdCount, boolean deleteOld) {
		try {
			File fileSaveDir = new File(fileSavePath);
			Downloader downloader = new Downloader(ctx, url, fileSaveDir, thdCount, deleteOld);
			int fileSize = downloader.getFileSize();
			downloader.download(null);
			return fileSize;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	private boolean isUpdateAvailable(){
		try{
			UpdateInfo updateInfo = UpdateInfoProvider.getUpdateInfo(updateInfoUrl);
			if(updateInfo != null){
				String latestVersion = updateInfo.getVersion();
				// check min ai version
				String minAiVersion = updateInfo.getMinAiVersion();
				if(!TextUtils.isEmpty(minAiVersion)) minAiVersion = minAiVersion.replace(".", "");
				int miniAiVerCode = BaseUtils.parseString2Int(minAiVersion);
				try {
					PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					if(pkgInfo.versionCode < miniAiVerCode) return false;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// compare with the local version
				String localVersion = "";
				UpdateInfo localUpdateInfo = UpdateInfoProvider.getUpdateInfoLocal(jarDir + localXmlName);
				if(localUpdateInfo != null) {
					localVersion = localUpdateInfo.getVersion();
				}

				return isNewerVersion(latestVersion, localVersion);
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return false;
	}
	
	private boolean downloadJar(){
		try{
			downloadedJarName = "";
			UpdateInfo latestUpdateInfo = UpdateInfoProvider.getUpdateInfo(updateInfoUrl);
			
			if(latestUpdateInfo == null) return false;
			
			String downloadUrl = latestUpdateInfo.getUrl();
			String md5 = latestUpdateInfo.getMd5();
			String downloadDir = jarDir + "temp/";
			downloadedJarName = downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1);
			int fileSize = this.downloadFile(context, downloadUrl, downloadDir, 1, true);
			if(fileSize <= 0) return false;
			
			boolean checkFileSizeDone = false;
			int retryCount = 0;
			// wait until the downloaded file reaches the expected size
	    	do {
				Thread.sleep(1000 * 6);
				retryCount++;

				String savePath = downloadDir + downloadedJarName;
				File saveFile = new File(savePath);
				if (saveFile.exists()) {
					FileInputStream fis = new FileInputStream(saveFile);
					if(fis.available() == fileSize) {
						checkFileSizeDone = true;
					}
					fis.close();
				}
    		} while (retryCount < 100 && !checkFileSizeDone);
			
			String savePath = downloadDir + downloadedJarName;
			File savedFile = new File(savePath);
			
			String actualMd5 = com.sellator.quavador.utils.Md5Utils.getFileMD5(savedFile).toUpperCase();
			String requestMd5 = md5.toUpperCase();
			MyLog.d(TAG, "jar package md5:" + actualMd5 + ", request md5:" + requestMd5);
			
			if(requestMd5.contains(actualMd5)) {
				//download the xml
				String xmlUrl = updateInfoUrl;
				com.sellator.quavador.base.BaseUtils.deleteFile(downloadDir + localXmlName);

				this.downloadFile(context, xmlUrl, downloadDir, 1, true);
				
				Thread.sleep(1000 * 5);
				return true;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return false;
	}
	
	private String getUpdateUrl() {
		String channelID = CustomerController.getInstance(context).getCustomerId();
		if(TextUtils.isEmpty(channelID)) channelID = com.sellator.quavador.base.BaseUtils.getChannelID(context);
		
		if(!TextUtils.isEmpty(channelID)){
			String urlString = "http://ad.data.vendor.example/apks/quavador/jar/"+channelID+'/'+ updateXmlName;
			try{
				UpdateInfo updateInfo = UpdateInfoProvider.getUpdateInfo(urlString);
				if(updateInfo != null) return urlString;
				MyLog.d("QuavaDor", "got jar update channel failed, use default url");
			}catch(Exception exp){}
		}
		
		return "http://ad.data.vendor.example/apks/quavador/jar/"+ updateXmlName;
	}

	private boolean isNewerVersion(String latestVersion, String localVersion) {
		if (!TextUtils.isEmpty(latestVersion)) {
			latestVersion = latestVersion.replace(".", "");
		}
		if (!TextUtils.isEmpty(localVersion)) {
			localVersion = localVersion.replace(".", "");
		}
		return com.sellator.quavador.base.BaseUtils.parseString2Long(latestVersion) > com.sellator.quavador.base.BaseUtils.parseString2Long(localVersion);
	}

	private void sendReloadIntent(Context context, String jarDir) {
		Intent intent = new Intent(context, SemanticAnalyzeService.class);
		Bundle b = new Bundle();
		b.putString("asr.action", "asr.action.reload.jar.live");
		b.putString("from", jarDir);
		intent.putExtras(b);
		context.startService(intent);
	}

	public synchronized void checkAndUpdate() {
		try {
			if(!com.sellator.quavador.base.BaseUtils.isScreenOn(context) || !com.sellator.quavador.base.BaseUtils.isNetworkAvailable(context)){
				checkCounter = AppConfig.updateCheckInterval;
				return;
			}

			if(checkCounter >= checkInterval) {
				checkCounter = 0;
				
				updateInfoUrl = getUpdateUrl();

				if (isUpdateAvailable()) {
					if(this.downloadJar()) {
						//remove files
						com.sellator.quavador.base.BaseUtils.deleteFile(jarDir + jarFileName);
						com.sellator.quavador.base.BaseUtils.deleteFile(jarDir + updateXmlName);
						Thread.sleep(3000);
						//copy files
						com.sellator.quavador.base.BaseUtils.copyFile(jarDir + "temp/" + downloadedJarName, jarDir + jarFileName);
						com.sellator.quavador.base.BaseUtils.copyFile(jarDir + "temp/" + localXmlName, jarDir + updateXmlName);
						Thread.sleep(1000);
						sendReloadIntent(context, jarDir);
						
					}
				}
			}
			checkCounter += 5;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void run() {
		if(running) {
			com.sellator.quavador.log.MyLog.d(TAG, "The last task is not finished yet. Just return.");
			return;
		}
		
		running = true;
		checkAndUpdate();
		running = false;
	}
}
