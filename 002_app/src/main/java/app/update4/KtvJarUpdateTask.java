/*
 * Periodically checks a remote XML descriptor for a newer version of a jar kept under the app's
 * files directory. When one exists, it downloads the jar, checks its MD5, swaps it in and asks
 * SemanticAnalyzeService to reload it. run guards against overlap with a static flag and calls
 * checkUpdate. checkUpdate skips while the screen is off or the network is down, and counts up
 * until a check is due. A due check resolves the descriptor URL, compares versions in needsUpdate,
 * fetches into a temp directory in downloadAndVerify, then copies both files over the live ones.
 */
package app.update4;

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

public class KtvJarUpdateTask implements Runnable {
    /**
     * Static, so the flag is shared by every instance; a run started while another is in progress
     * returns at once.
     */
    private static boolean running = false;

    private Context context;
    private int threshold;
    /**
     * counter starts equal to threshold, so the first call made with screen and network available
     * runs a check immediately.
     */
    private int counter;

    private final String jarFileName = "sharjeckktv.jar";
    private final String updateXmlName = "ktv_jar_update.xml";
    
    private boolean enabled = true;
    
    private String dataDir;
    /**
     * jarUpdateUrl is set by checkUpdate before needsUpdate and downloadAndVerify read it;
     * downloadedFileName is set in downloadAndVerify and read by checkUpdate for the copy.
     */
    private String jarUpdateUrl, downloadedFileName, localUpdateFileName;
    
    public KtvJarUpdateTask(Context ctx) {
        this.context = ctx;
        threshold = AppConfig.updateCheckInterval;
        counter = AppConfig.updateCheckInterval;
        // Live files sit directly under files/ktv/, and downloads go to its temp/ subdirectory.
        dataDir = context.getFilesDir().getAbsolutePath() + "/ktv" + File.separator;
        this.downloadedFileName = "";
        this.localUpdateFileName = updateXmlName;
    }
    
    /**
     * Returns the size Downloader reports before downloading, or 0 on any exception; callers treat
     * a result of 0 or less as failure.
     */
    private int downloadFile(Context ctx, String url, String saveDir, int threads, boolean deleteOld) {
        try {
            File saveFileDir = new File(saveDir);
            Downloader downloader = new Downloader(ctx, url, saveFileDir, threads, deleteOld);
            int fileSize = downloader.getFileSize();
            downloader.download(null);
            return fileSize;
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }               
    }
    
    private boolean needsUpdate() {
        try {
            boolean ret = false;
            UpdateInfo updateInfo = UpdateInfoProvider.getUpdateInfo(jarUpdateUrl);
            if(null != updateInfo) {
                String serverVersion = updateInfo.getVersion();
                String minVersion = updateInfo.getMinAiVersion();
                // Dots are removed before parsing, so "1.2.3" becomes 123 and is compared with the
                // installed versionCode; an installed version below it blocks the update.
                int minVersionCode = BaseUtils.parseString2Int(TextUtils.isEmpty(minVersion) ? minVersion : minVersion.replace(".", ""));
                PackageInfo myAppInfo = null;
                String myVersion = "";
                try {
                    myAppInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    if(myAppInfo.versionCode < minVersionCode) {
                        return false;
                    }
                } catch (Exception e) {
                    // If the package lookup throws, the minimum-version check is skipped and the
                    // version comparison still runs.
                    e.printStackTrace();
                }                
                // The local descriptor is the copy installed with the current jar; if it is
                // absent, myVersion stays empty.
                UpdateInfo localUpdateInfo = UpdateInfoProvider.getUpdateInfoLocal(dataDir + localUpdateFileName);
                if(null != localUpdateInfo) {
                    myVersion = localUpdateInfo.getVersion();
                }
                ret = isNewerVersion(serverVersion, myVersion);
            }
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    private boolean downloadAndVerify() {
        try {
            this.downloadedFileName = "";
            UpdateInfo updateInfo = UpdateInfoProvider.getUpdateInfo(jarUpdateUrl);
            if(null != updateInfo) {
                String updateUrl = updateInfo.getUrl();
                String md5 = updateInfo.getMd5();
                String tempDataDir = dataDir + "temp/";
                // The saved file name is the URL's last path segment; for example, ".../x/new.jar"
                // gives "new.jar".
                downloadedFileName = updateUrl.substring(updateUrl.lastIndexOf('/')+1);
                int totalFileSize = downloadFile(context, updateUrl, tempDataDir, 1, true);
                if(totalFileSize<=0) {
                    return false;
                }
                // Polls every 6 s, up to 100 times (about ten minutes), until the temp file's size
                // equals the reported size; after the last poll it goes on to the MD5 check either
                // way.
                for(int i=0; i<100; i++) {
                    Thread.sleep(6000);
                    File file = new File(tempDataDir + downloadedFileName);
                    if(file.exists()) {
                        FileInputStream fis = null;
                        fis = new FileInputStream(file);
                        int size = fis.available();
                        fis.close();
                        if(size == totalFileSize)
                            break;
                    }
                }
                String downloadedFile = tempDataDir + downloadedFileName;
                String downloadedMd5 = Md5Utils.getFileMD5(new File(downloadedFile)).toUpperCase();
                String requestMd5 = md5.toUpperCase();
                MyLog.d("KtvJarUpdateTask", "jar package md5:" + downloadedMd5 + ", request md5:" + requestMd5);
                // Both digests are uppercased, and the check is whether the requested string
                // contains the computed one.
                if(requestMd5.contains(downloadedMd5)) {
                    // Once the jar passes, the descriptor is fetched into temp, after its old copy
                    // is deleted, so it can later replace the live descriptor and record the
                    // installed version.
                    String updateXmlFile = jarUpdateUrl;
                    BaseUtils.deleteFile(tempDataDir + localUpdateFileName);
                    downloadFile(context, updateXmlFile, tempDataDir, 1, true);
                    Thread.sleep(5000);
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    private String getUpdateUrl() {
        // Prefers the customer ID, then the default channel ID, as a path segment; the per-channel
        // URL is kept only if a descriptor can be read from it, otherwise the default URL is used.
        String ret = "http://ad.data.vendor.example/apks/quavador/jar/ktv_jar_update.xml";
        String channelId = CustomerController.getInstance(context).getCustomerId();
        if(TextUtils.isEmpty(channelId)) {
            //default channel
            channelId = BaseUtils.getChannelID(context);
        }
        if(!TextUtils.isEmpty(channelId)) {
            ret = "http://ad.data.vendor.example/apks/quavador/jar/" + channelId + "/ktv_jar_update.xml";
            try {
                if(null == UpdateInfoProvider.getUpdateInfo(ret)) {
                    MyLog.d("QuavaDor", "got jar update channel failed, use default url");
                    ret = "http://ad.data.vendor.example/apks/quavador/jar/ktv_jar_update.xml";
                }
            } catch (Exception e) {
                ret = "http://ad.data.vendor.example/apks/quavador/jar/ktv_jar_update.xml";
            }
        }
        return ret;
    }
    
    /**
     * Dots are dropped and the numbers compared; for example, server "1.10" against local "1.9"
     * gives 110 > 19, so the server version counts as newer.
     */
    private boolean isNewerVersion(String serverVersion, String myVersion) {
        String s1 = serverVersion;
        if(!TextUtils.isEmpty(s1)) {
            s1 = s1.replace(".", "");
        }
        String s2 = myVersion;
        if(!TextUtils.isEmpty(s2)) {
            s2 = s2.replace(".", "");
        }
        long l1 = BaseUtils.parseString2Long(s1);
        long l2 = BaseUtils.parseString2Long(s2);
        return (l1 > l2);
    }
    
    /**
     * The service receives an action naming the jar reload and the directory that holds the new
     * files.
     */
    private void sendReloadIntent(Context ctx, String dataDir) {
        Intent intent = new Intent(ctx, SemanticAnalyzeService.class);
        Bundle data = new Bundle();
        data.putString("asr.action", "asr.action.reload.jar.ktv");
        data.putString("from", dataDir);
        intent.putExtras(data);
        ctx.startService(intent);
    }
    /**
     * synchronized keeps two checks on the same instance from running at once.
     */
    public synchronized void checkUpdate() {
        try {
            if(!BaseUtils.isScreenOn(context)) {
                // Screen off or no network resets counter to the interval, so the next call with
                // both available checks at once.
                counter = AppConfig.updateCheckInterval;
                return;
            }
            if(!BaseUtils.isNetworkAvailable(context)) {
                counter = AppConfig.updateCheckInterval;
                return;
            }
            if(counter >= threshold) {
                counter = 0;
                jarUpdateUrl = getUpdateUrl();
                if(needsUpdate()) {
                    if(downloadAndVerify()) {
                        // The live jar and descriptor are deleted before the temp copies are
                        // copied over them, with pauses between the steps.
                        BaseUtils.deleteFile(dataDir + jarFileName);
                        BaseUtils.deleteFile(dataDir + updateXmlName);
                        Thread.sleep(3000);
                        BaseUtils.copyFile(dataDir + "temp/" + downloadedFileName, dataDir + jarFileName);
                        BaseUtils.copyFile(dataDir + "temp/" + localUpdateFileName, dataDir + updateXmlName);
                        Thread.sleep(1000);
                        sendReloadIntent(context, dataDir);
                    }
                }
            }        
            // Every call that gets this far adds 5, including one that just ran a check and reset
            // counter to 0; with threshold 20 a check runs on every fourth such call.
            counter += 5;
        } catch (Exception e) {
            e.printStackTrace();
        } 
    }

    @Override
    public void run() {
        if (running) {
            MyLog.d("KtvJarUpdateTask", "The last task is not finished yet. Just return.");
            return;
        }

        // checkUpdate catches its own exceptions, so an ordinary failure still lets the flag be
        // cleared afterward.
        running = true;
        checkUpdate();
        running = false;
    }
}
