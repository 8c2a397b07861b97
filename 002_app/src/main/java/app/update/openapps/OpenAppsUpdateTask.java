/*
 * Refreshes the open-apps list cached as openapplist.json. checkForUpdates, reached through run(),
 * picks an update URL for the customer or channel and compares the remote version with the locally
 * saved info file. It then downloads the package into a temp folder, checks its MD5, copies the
 * package and info file into place, and asks SemanticAnalyzeService to reload. checkCounter
 * throttles the work so a full check happens only once it reaches checkInterval. The static
 * running flag stops overlapping run() calls.
 */
package app.update.openapps;

import android.content.Context;
import android.content.Intent;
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

import app.config.AppConstants;

import java.io.File;
import java.io.FileInputStream;

public class OpenAppsUpdateTask implements Runnable {
    private Context context;
    private String dataDir;
    private String updateUrl;
    /**
     * Set by downloadAndVerify to the part of the package URL after the last char code 47.
     * checkForUpdates reads it to find the temp copy.
     */
    private String packageFileName;
    private String updateInfoFileName;
    /**
     * Starts equal to checkInterval, so the first call with the screen on and the network
     * available runs a full check.
     */
    private int checkCounter;
    private int checkInterval;
    /**
     * Static, so it is shared by every instance of this task in the process.
     */
    private static boolean running = false;
    private final String LIST_FILE_NAME = "openapplist.json";
    private boolean enabled = true;

    public OpenAppsUpdateTask(final Context context) {
        this.context = context;
        this.checkCounter = AppConstants.CHECK_INTERVAL;
        this.checkInterval = AppConstants.CHECK_INTERVAL;
        this.dataDir = this.context.getCacheDir().getAbsolutePath() + File.separator;
        this.packageFileName = "";
        this.updateInfoFileName = "open_apps_update.xml";
    }

    /**
     * Returns the size Downloader reports before download(null) is called, or 0 when construction
     * or download throws. The caller treats 0 or less as failure.
     */
    private int downloadFile(final Context context, final String downloadUrl, final String savePath, final int mode, final boolean flag) {
        try {
            final Downloader downloader = new Downloader(context, downloadUrl, new File(savePath), mode, flag);
            final int fileSize = downloader.getFileSize();
            downloader.download(null);
            return fileSize;
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns false when the app's versionCode is below the minimum from the update info, read
     * with its dots removed, so "2.1.0" becomes 210. Otherwise it compares the remote version with
     * the local info file through isVersionNewer, where a missing local file counts as an empty
     * version. If the package lookup throws, the minimum check is skipped.
     */
    private boolean hasNewerVersion() {
        try {
            final UpdateInfo updateInfo = UpdateInfoProvider.getUpdateInfo(this.updateUrl);
            if (updateInfo != null) {
                final String version = updateInfo.getVersion();
                final String minAiVersion = updateInfo.getMinAiVersion();
                int minVersionCode;
                if (TextUtils.isEmpty(minAiVersion)) {
                    minVersionCode = BaseUtils.parseString2Int(minAiVersion);
                } else {
                    minVersionCode = BaseUtils.parseString2Int(minAiVersion.replace(".", ""));
                }
                try {
                    if (this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode < minVersionCode) {
                        return false;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                final UpdateInfo updateInfoLocal = UpdateInfoProvider.getUpdateInfoLocal(this.dataDir + this.updateInfoFileName);
                String localVersion = "";
                if (updateInfoLocal != null) {
                    localVersion = updateInfoLocal.getVersion();
                }
                return this.isVersionNewer(version, localVersion);
            }
        } catch (Exception ex2) {
            ex2.printStackTrace();
        }
        return false;
    }

    private boolean downloadAndVerify() {
        try {
            this.packageFileName = "";
            final UpdateInfo updateInfo = UpdateInfoProvider.getUpdateInfo(this.updateUrl);
            if (updateInfo == null) {
                return false;
            }
            final String url = updateInfo.getUrl();
            final String md5 = updateInfo.getMd5();
            final String tempDir = this.dataDir + "temp/";
            this.packageFileName = url.substring(url.lastIndexOf(47) + 1);
            final int fileSize = this.downloadFile(this.context, url, tempDir, 1, true);
            if (fileSize <= 0) {
                return false;
            }
            // wait until the downloaded package reaches the announced size
            for (int i = 0; i < 100; ++i) {
                // Polls up to 100 times at 6-second intervals, about ten minutes at most, until
                // available() on the temp file equals the announced size. If the sizes never
                // match, the loop simply ends and the MD5 check below decides.
                Thread.sleep(6000L);
                final String filePath = tempDir + this.packageFileName;
                final File packageFile = new File(filePath);
                int available;
                if (!packageFile.exists()) {
                    available = 0;
                } else {
                    final FileInputStream fileInputStream = new FileInputStream(packageFile);
                    available = fileInputStream.available();
                    fileInputStream.close();
                }
                if (available == fileSize) {
                    break;
                }
            }
            final String packagePath = tempDir + this.packageFileName;
            // Both hashes are upper-cased and compared with contains, so the check passes when the
            // request value holds the file hash anywhere within it.
            final String fileMd5 = Md5Utils.getFileMD5(new File(packagePath)).toUpperCase();
            final String requestMd5 = md5.toUpperCase();
            MyLog.d("OpenAppsUpdateTask", "openApps package md5:" + fileMd5 + ", request md5:" + requestMd5);
            if (requestMd5.contains(fileMd5)) {
                final String updateUrl = this.updateUrl;
                // After a hash match, the info file is also fetched into temp, with its old temp
                // copy deleted first, so checkForUpdates can copy it next to the list. The return
                // value of this download is not checked.
                BaseUtils.deleteFile(tempDir + this.updateInfoFileName);
                this.downloadFile(this.context, updateUrl, tempDir, 1, true);
                Thread.sleep(5000L);
                return true;
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Prefers the customer ID and falls back to the BaseUtils channel ID. The channel-specific URL
     * is used only if its update info can be fetched right now; otherwise the default URL is
     * returned.
     */
    private String resolveUpdateUrl() {
        final String customerId = CustomerController.getInstance(this.context).getCustomerId();
        String channelID;
        if (TextUtils.isEmpty(customerId)) {
            channelID = BaseUtils.getChannelID(this.context);
        } else {
            channelID = customerId;
        }
        if (!TextUtils.isEmpty(channelID)) {
            final String url = "http://data.updates.example/apks/voice/openapps/" + channelID + "/open_apps_update.xml";
            try {
                if (UpdateInfoProvider.getUpdateInfo(url) != null) {
                    return url;
                }
                MyLog.d("QuavaDor", "got jar update channel failed, use default url");
            } catch (Exception ex) {
                // ignore
            }
        }
        return "http://data.updates.example/apks/voice/openapps/open_apps_update.xml";
    }

    /**
     * Strips dots and compares the results as longs, so "1.10" against "1.9" becomes 110 against
     * 19 and returns true.
     */
    private boolean isVersionNewer(String remoteVersion, String localVersion) {
        if (!TextUtils.isEmpty(remoteVersion)) {
            remoteVersion = remoteVersion.replace(".", "");
        }
        if (!TextUtils.isEmpty(localVersion)) {
            localVersion = localVersion.replace(".", "");
        }
        final long remoteValue = BaseUtils.parseString2Long(remoteVersion);
        final long localValue = BaseUtils.parseString2Long(localVersion);
        return remoteValue > localValue;
    }

    private void reloadOpenApps(final Context context) {
        final Intent intent = new Intent(context, SemanticAnalyzeService.class);
        final Bundle extras = new Bundle();
        extras.putString("asr.action", "asr.action.reload.open.apps");
        intent.putExtras(extras);
        context.startService(intent);
    }

    public synchronized void checkForUpdates() {
        try {

            // The full work runs only with the screen on and the network available. Otherwise the
            // counter is reset to CHECK_INTERVAL, so the next qualifying call checks at once.
            if (BaseUtils.isScreenOn(this.context)) {
                if (BaseUtils.isNetworkAvailable(this.context)) {
                    if (this.checkCounter >= this.checkInterval) {
                        this.checkCounter = 0;
                        this.updateUrl = resolveUpdateUrl();
                        if (hasNewerVersion() && downloadAndVerify()) {
                            // The old list and info file are removed and, after a pause, replaced
                            // by the temp copies. The temp info file is then deleted so the next
                            // update starts from an empty temp slot.
                            BaseUtils.deleteFile(this.dataDir + LIST_FILE_NAME);
                            BaseUtils.deleteFile(this.dataDir + this.updateInfoFileName);
                            Thread.sleep(3000L);
                            BaseUtils.copyFile(this.dataDir + "temp/" + this.packageFileName, this.dataDir + LIST_FILE_NAME);
                            BaseUtils.copyFile(this.dataDir + "temp/" + this.updateInfoFileName, this.dataDir + this.updateInfoFileName);
                            Thread.sleep(100L);
                            BaseUtils.deleteFile(this.dataDir + "temp/" + this.updateInfoFileName);
                            reloadOpenApps(this.context);
                        }
                    }
                    // Added on every call that gets here, including one that just reset the
                    // counter to 0. With a checkInterval of 30, the counter is 5 after a check and
                    // the next check runs on the sixth call after it.
                    checkCounter += 5;
                    return;
                }
            }
            this.checkCounter = AppConstants.CHECK_INTERVAL;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void run() {
        // Skips this call while an earlier run is still inside checkForUpdates. That method
        // catches Exception itself, so the flag below is cleared after normal failures too.
        if (running) {
            MyLog.d("OpenAppsUpdateTask", "The last task is not finished yet. Just return.");
            return;
        } else {
            running = true;
        }
        checkForUpdates();
        running = false;
    }
}
