/*
 * Keeps a downloadable jar and its XML update descriptor current in a "general" folder under the
 * app's files directory. run refuses to overlap with itself, and checkAndUpdate throttles checks
 * with a counter. When a check is due, it resolves the descriptor URL, compares the online version
 * with the local descriptor, downloads the jar into a temp folder and verifies its MD5. It then
 * swaps the jar and descriptor into place and asks a service to reload the jar. updateUrl and
 * downloadedFileName are set by one step and read by the next, so these steps must run in this
 * order.
 */
package general.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.download.Downloader;
import com.sellator.quavador.general.GeneralJarService;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.update.UpdateInfo;
import com.sellator.quavador.update.UpdateInfoProvider;
import com.sellator.quavador.utils.Md5Utils;

import app.device.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class GeneralJarUpdateTask implements Runnable {
    private final String jarFileName;
    private final String defaultUpdateInfoName;
    private Context context;
    private boolean enabled;
    /**
     * Grows by 5 on every checkAndUpdate call, and a check runs once it reaches threshold. With a
     * threshold of 30, the calls after a check see 5, 10, 15, 20, 25 and then 30, so every sixth
     * call checks.
     */
    private int counter;
    /**
     * Last part of the jar URL after its final slash; checkAndUpdate copies this file out of
     * temp/.
     */
    private String downloadedFileName;
    private int threshold;
    private String jarDir;
    private String localUpdateInfoName;
    private String updateUrl;

    /**
     * Static, so it is shared by all instances; run returns early while it is true.
     */
    private static boolean updating;

    public GeneralJarUpdateTask(Context context) {
        this.jarFileName = "aigeneral.jar";
        this.enabled = true;
        this.defaultUpdateInfoName = "general_jar_update.xml";
        this.context = context;
        this.threshold = AppConfig.updateCheckInterval;
        // Starting at threshold makes the first eligible call check at once.
        this.counter = this.threshold;
        // Ends with a separator, so file names are appended directly.
        this.jarDir = context.getFilesDir().getAbsolutePath() + "/general" + File.separator;
        this.downloadedFileName = "";
        this.localUpdateInfoName = "general_jar_update.xml";
    }
    /**
     * Returns the size the downloader reports, or 0 on any failure. downloadAndVerify then polls
     * the file until it reaches this size.
     */
    private int downloadFile(Context context, String url, String downloadPath, int threadNum, boolean deleteOld) {
        try {
            Downloader mDownloader = new Downloader(context, url, new java.io.File(downloadPath), threadNum, deleteOld);
            int size = mDownloader.getFileSize();
            mDownloader.download(null);
            return size;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * True only when the app meets the descriptor's minimum version and the online version is
     * numerically above the locally stored one.
     */
    private boolean checkUpdateAvailable() {
        try {
            UpdateInfo onlineInfo = UpdateInfoProvider.getUpdateInfo(updateUrl);
            boolean available = false;
            if (onlineInfo != null) {
                String onlineVersion = onlineInfo.getVersion();
                String minAiVersionNeeded = onlineInfo.getMinAiVersion();
                if (!TextUtils.isEmpty(minAiVersionNeeded)) {
                    // Dots are removed before parsing, so "1.2.3" becomes 123. That number is
                    // compared with the package versionCode, not its version name.
                    minAiVersionNeeded = minAiVersionNeeded.replace(".", "");
                }
                int versionNeeded = BaseUtils.parseString2Int(minAiVersionNeeded);
                int versionCodeNow;
                try {
                    PackageManager pm = context.getPackageManager();
                    PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                    versionCodeNow = pi.versionCode; // this is the versionCode, not the showing version
                    if (versionCodeNow < versionNeeded) {
                        return false;
                    }
                } catch (Exception e) {
                    // If package info cannot be read, the minimum-version gate is skipped and the
                    // version comparison still runs.
                    e.printStackTrace();
                }
                // check local update info
                UpdateInfo localInfo = UpdateInfoProvider.getUpdateInfoLocal(jarDir + localUpdateInfoName);
                String currentVersion = "";
                if (localInfo != null) {
                    currentVersion = localInfo.getVersion();
                }
                available = isVersionNewer(onlineVersion, currentVersion);
            }
            return available;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Fetches the descriptor again, downloads its jar into temp/, waits for the size to match,
     * then compares MD5s.
     */
    private boolean downloadAndVerify() {
        try {
            downloadedFileName = "";
            UpdateInfo onlineInfo = UpdateInfoProvider.getUpdateInfo(updateUrl);
            if (onlineInfo == null) {
                return false;
            }
            String downloadSrcUrl = onlineInfo.getUrl();
            String md5 = onlineInfo.getMd5();
            String downloadPath = jarDir + "temp/";
            downloadedFileName = downloadSrcUrl.substring(downloadSrcUrl.lastIndexOf('/') + 1);

            int size = downloadFile(context, downloadSrcUrl, downloadPath, 1, true);
            if (size <= 0) {
                return false;
            }
            // wait until the downloaded file reaches the expected size
            int count = 0;
            // Polls at most 100 times at 6-second intervals, about ten minutes. If the size never
            // matches, the MD5 check still runs on whatever file is present.
            while (count < 100) {
                Thread.sleep(6000);
                count++;
                String srcJarPath = downloadPath + downloadedFileName;
                File srcJarFile = new File(srcJarPath);
                if (!srcJarFile.exists()) {
                    continue;
                }

                InputStream inputStream = new FileInputStream(srcJarFile);
                // available() on a freshly opened stream is used here as the file's byte count.
                int fileSize = inputStream.available();
                inputStream.close();

                if (fileSize == size) {
                    break;
                }
            }
            String jarFilePath = downloadPath +  downloadedFileName;
            String jarMd5 = Md5Utils.getFileMD5(new File(jarFilePath)).toUpperCase();
            String md5Req = md5.toUpperCase();
            MyLog.d("GJarUpdateTask", "jar package md5:" + jarMd5 + ", request md5:" + md5Req);
            // The required value only has to contain the computed hash; both are uppercased first,
            // so case does not matter.
            if (md5Req.contains(jarMd5)) {
                String localUpdateSrcUrl = updateUrl;
                String localInfoPath = downloadPath + localUpdateInfoName;
                // The descriptor is deleted and fetched again into temp/ so that checkAndUpdate
                // can copy it alongside the new jar.
                BaseUtils.deleteFile(localInfoPath);
                downloadFile(context, localUpdateSrcUrl, downloadPath, 1, true);
                Thread.sleep(5000);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses the customer ID, or the channel ID when there is none, to build a specific descriptor
     * URL. That URL is kept only if its descriptor can be fetched; otherwise the shared path is
     * returned.
     */
    private String getUpdateUrl() {
        String customerId = CustomerController.getInstance(context).getCustomerId();
        if (TextUtils.isEmpty(customerId)) {
            customerId = BaseUtils.getChannelID(context);
        }
        if (!TextUtils.isEmpty(customerId)) {
            String updateUrl = "http://ad.data.vendor.example/apks/quavador/jar/" + customerId + "/" + defaultUpdateInfoName;
            try {
                UpdateInfo updateInfo = UpdateInfoProvider.getUpdateInfo(updateUrl);
                if (updateInfo != null) {
                    return updateUrl;
                } else {
                    MyLog.d("QuavaDor", "got jar update channel failed, use default url");
                }
            } catch (Exception e) {
            }
        }
        return "http://ad.data.vendor.example/apks/quavador/jar/" + defaultUpdateInfoName;
    }

    /**
     * Strips the dots and compares the results as longs: "1.2.4" against "1.2.3" gives 124 > 123,
     * so true; equal versions give false.
     */
    private boolean isVersionNewer(String onlineVer, String currentVer) {
        if (!TextUtils.isEmpty(onlineVer)) {
            onlineVer = onlineVer.replace(".", "");
        }
        if (!TextUtils.isEmpty(currentVer)) {
            currentVer = currentVer.replace(".", "");
        }
        long onlineVerLong = BaseUtils.parseString2Long(onlineVer);
        long currentVerLong = BaseUtils.parseString2Long(currentVer);
        return (onlineVerLong > currentVerLong);
    }

    /**
     * Starts the service with an action extra asking it to reload the jar, passing the jar
     * directory as "from".
     */
    private void sendReloadIntent(Context context, String jarDir) {
        Intent service = new Intent(context, GeneralJarService.class);
        Bundle bundle = new Bundle();
        bundle.putString("asr.action", "asr.action.reload.jar.general");
        bundle.putString("from", jarDir);
        service.putExtras(bundle);
        context.startService(service);
    }

    public synchronized void checkAndUpdate() {
        try {
            // Screen off or no network skips the work and resets counter, so the next eligible
            // call checks straight away.
            if (!BaseUtils.isScreenOn(context) || !BaseUtils.isNetworkAvailable(context)) {
                counter = AppConfig.updateCheckInterval;
                return;
            }
            if (counter >= threshold) {
                counter = 0;
                // Must run before the two checks below, which both read updateUrl.
                updateUrl = getUpdateUrl();
                if (checkUpdateAvailable()) {
                    if (downloadAndVerify()) {
                        // The installed jar and descriptor are deleted first, then the temp copies
                        // are copied in under the fixed names.
                        BaseUtils.deleteFile(jarDir + jarFileName);
                        BaseUtils.deleteFile(jarDir + defaultUpdateInfoName);
                        Thread.sleep(3000);
                        String downloadJarPath = jarDir + "temp/";
                        BaseUtils.copyFile(downloadJarPath + downloadedFileName, jarDir + jarFileName);
                        BaseUtils.copyFile(downloadJarPath + localUpdateInfoName, jarDir + defaultUpdateInfoName);
                        Thread.sleep(1000);
                        // Reload is requested only after both files are copied into place.
                        sendReloadIntent(context, jarDir);
                    }
                }
            }
            // Runs on every call that passes the screen and network guard, including the call that
            // just checked.
            counter += 5;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // A run that overlaps one in progress returns at once.
        if (updating) {
            MyLog.d("GJarUpdateTask", "The last task is not finished yet. Just return.");
            return;
        }
        updating = true;
        checkAndUpdate();
        // checkAndUpdate catches its own exceptions, so ordinary failures still reach this line
        // and clear the flag.
        updating = false;
    }
}
