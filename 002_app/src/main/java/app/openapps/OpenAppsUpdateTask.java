/*
 * Periodically checks a remote update descriptor for a newer open-app list. When one is found, it
 * downloads the list into a temp folder under the cache directory, verifies its MD5, copies the
 * list and the descriptor into place, and asks SemanticAnalyzeService to reload. run() calls
 * checkForUpdate() and uses a static flag to avoid overlapping runs. checkForUpdate() does network
 * work only when the screen is on, the network is up and a counter has reached its threshold. It
 * sets updateUrl through resolveUpdateUrl() before hasNewerVersion() and
 * downloadAndVerifyPackage() read it, and the latestFileName set during download names the file
 * that is later copied into place.
 */
package app.openapps;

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

import app.device.AppConfig;

import java.io.File;
import java.io.FileInputStream;

public class OpenAppsUpdateTask implements Runnable {
    private Context context;
    private String updateUrl;
    /**
     * This is the installed list's name under cacheDir; the downloaded list keeps its remote name
     * in temp/ and is copied over this one.
     */
    private final String listFileName = "openapplist.json";
    private String updateInfoFileName;
    private String cacheDir;
    private String latestFileName;
    private boolean active = true;
    /**
     * checkCounter grows by 5 per eligible call and triggers a check once it reaches
     * checkThreshold. Both start at AppConfig.updateCheckInterval, so the first eligible call
     * checks at once.
     */
    private int checkCounter, checkThreshold;
    /**
     * The flag is static, so it is shared by every instance and makes run() return early while any
     * instance is inside checkForUpdate.
     */
    private static boolean running = false;

    public OpenAppsUpdateTask(Context context) {
        this.context = context;
        this.checkThreshold = this.checkCounter = AppConfig.updateCheckInterval;
        this.cacheDir = context.getCacheDir().getAbsolutePath() + File.separator;
        this.latestFileName = "";
        this.updateInfoFileName = "open_apps_update.xml";
    }

    /**
     * Returns the size reported by Downloader, or 0 when construction or download throws; callers
     * treat 0 or less as failure. The size is read before download() is called, which is why
     * downloadAndVerifyPackage polls the file afterwards.
     */
    private int downloadFile(Context context, String filePath, String localPath, int startPos, boolean isContinue) {
        int fileSize = 0;
        try {
            Downloader downloader = new Downloader(context, filePath, new File(localPath), startPos, isContinue);
            fileSize = downloader.getFileSize();
            downloader.download(null);
        } catch (Exception e) {
            e.printStackTrace();
            fileSize = 0;
        }
        return fileSize;
    }

    private boolean hasNewerVersion() {
        boolean ret = false;
        try {
            UpdateInfo updateInfo = UpdateInfoProvider.getUpdateInfo(this.updateUrl);
            if (updateInfo != null) {
                String latestVersion = updateInfo.getVersion();
                String minAiVersion = updateInfo.getMinAiVersion();
                // Dots are stripped before parsing, so a minimum of "1.4.1" becomes 141 and is
                // compared directly with the installed versionCode; a lower installed code stops
                // the update.
                int aiVersion = BaseUtils.parseString2Int(TextUtils.isEmpty(minAiVersion) ? minAiVersion : minAiVersion.replace(".", ""));
                try {
                    int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    if (versionCode < aiVersion) {
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The descriptor last installed in cacheDir gives the current version; when there
                // is none, "" is passed as the old version.
                UpdateInfo curUpdateInfo = UpdateInfoProvider.getUpdateInfoLocal(this.cacheDir + this.updateInfoFileName);
                String version = curUpdateInfo != null ? curUpdateInfo.getVersion() : "";
                ret = isVersionNewer(latestVersion, version);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    private boolean downloadAndVerifyPackage() {
        boolean ret = false;
        try {
            this.latestFileName = "";
            UpdateInfo updateInfo = UpdateInfoProvider.getUpdateInfo(this.updateUrl);
            if (updateInfo == null) {
                return false;
            }
            String listUrl = updateInfo.getUrl();
            String listMd5 = updateInfo.getMd5();
            String tempDir = this.cacheDir + "temp/";
            // The local name is the last URL path segment, so ".../lists/apps_v3.json" gives
            // "apps_v3.json", the name checkForUpdate later copies from temp/.
            this.latestFileName = listUrl.substring(listUrl.lastIndexOf('/') + 1);

            int totalSize = downloadFile(this.context, listUrl, tempDir, 1, true);
            if (totalSize <= 0) {
                return false;
            }
            int localSize;
            // The loop polls every 6 s for at most 100 rounds, about 10 minutes, comparing
            // available() with the reported size. The MD5 check below runs whether or not the
            // sizes matched.
            int waitCount = 0;
            // wait until the downloaded file reaches the reported size
            while (waitCount < 100) {
                Thread.sleep(6000);
                waitCount++;
                File f = new File(tempDir + this.latestFileName);
                if (!f.exists()) continue;
                FileInputStream fileInputStream = new FileInputStream(f);
                localSize = fileInputStream.available();
                fileInputStream.close();
                if (localSize == totalSize) break;
            }
            String localPath = tempDir + this.latestFileName;
            String fileMd5 = Md5Utils.getFileMD5(new File(localPath)).toUpperCase();
            String updateFileMd5 = listMd5.toUpperCase();
            MyLog.d("OpenAppsUpdateTask", "openApps package md5:" + fileMd5 + ", request md5:" + updateFileMd5);
            // Both hashes are upper-cased, so letter case never decides the match, and the test is
            // a substring check against the descriptor's md5 field.
            if (updateFileMd5.contains(fileMd5)) {
                ret = true;
            } else {
                return false;
            }
            // After verification, the descriptor itself is fetched into temp/ so checkForUpdate
            // can install it next to the list; any stale temp copy is removed first.
            BaseUtils.deleteFile(tempDir + this.updateInfoFileName);
            downloadFile(this.context, updateUrl, tempDir, 1, true);
            Thread.sleep(5000);
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    private String resolveUpdateUrl() {
        String channelId = CustomerController.getInstance(this.context).getCustomerId();
        if (TextUtils.isEmpty(channelId)) {
            channelId = BaseUtils.getChannelID(this.context);
        }
        if (!TextUtils.isEmpty(channelId)) {
            // A per-channel descriptor is used only if it can be fetched and parsed; the channel
            // is the customer id, or the build channel id when that is empty.
            String channelUrl = "http://update.example/apks/quavador/openapps/" + channelId + "/" + this.updateInfoFileName;
            try {
                final UpdateInfo testUpdateInfo = UpdateInfoProvider.getUpdateInfo(channelUrl);
                if (testUpdateInfo == null) {
                    MyLog.d("QuavaDor", "got jar update channel failed, use default url");
                } else {
                    return channelUrl;
                }
            } catch (Exception e) {
            }
        }
        // The shared descriptor is the fallback, also used when the channel lookup throws or no
        // channel id exists.
        return "http://update.example/apks/quavador/openapps/" + this.updateInfoFileName;
    }

    /**
     * Versions are compared as whole numbers after removing dots: "1.2.3" becomes 123 and beats
     * "1.2.2" (122), while equal versions give false.
     */
    private boolean isVersionNewer(String newVersion, String oldVersion) {
        if (!TextUtils.isEmpty(newVersion)) {
            newVersion = newVersion.replace(".", "");
        }
        if (!TextUtils.isEmpty(oldVersion)) {
            oldVersion = oldVersion.replace(".", "");
        }
        return BaseUtils.parseString2Long(newVersion) > BaseUtils.parseString2Long(oldVersion);
    }

    /**
     * Sends the reload action to SemanticAnalyzeService so it rereads the newly installed list.
     */
    private void notifyAppListReload(Context context) {
        Intent intent = new Intent(context, SemanticAnalyzeService.class);
        Bundle bundle = new Bundle();
        bundle.putString("asr.action", "asr.action.reload.open.apps");
        intent.putExtras(bundle);
        context.startService(intent);
    }

    public synchronized void checkForUpdate() {
        try {
            // While the screen is off or offline, the counter is reset to the interval so the next
            // eligible call checks at once.
            if (!BaseUtils.isScreenOn(this.context) || !BaseUtils.isNetworkAvailable(this.context)) {
                this.checkCounter = AppConfig.updateCheckInterval;
                return;
            }
            // With an interval of 60, each call adds 5, so after the first check a new one happens
            // on every 12th eligible call.
            if (this.checkCounter >= this.checkThreshold) {
                this.checkCounter = 0;
                this.updateUrl = resolveUpdateUrl();
                if (hasNewerVersion()) {
                    if (downloadAndVerifyPackage()) {
                        // The old list and descriptor are removed before copying from temp/. The
                        // descriptor is copied after the list, and it is what hasNewerVersion
                        // compares against next time.
                        BaseUtils.deleteFile(this.cacheDir + this.listFileName);
                        BaseUtils.deleteFile(this.cacheDir + this.updateInfoFileName);
                        Thread.sleep(3000);
                        BaseUtils.copyFile(this.cacheDir + "temp/" + this.latestFileName, this.cacheDir + this.listFileName);
                        BaseUtils.copyFile(this.cacheDir + "temp/" + this.updateInfoFileName, this.cacheDir + this.updateInfoFileName);
                        Thread.sleep(100);
                        // Only the temp descriptor is deleted; the list's temp copy stays in
                        // temp/.
                        BaseUtils.deleteFile(this.cacheDir + "temp/" + this.updateInfoFileName);
                        notifyAppListReload(this.context);
                    }
                }
            }
            // This runs on every eligible call, including the one that just checked and reset the
            // counter to 0.
            this.checkCounter += 5;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        if(running) {
            MyLog.d("OpenAppsUpdateTask", "The last task is not finished yet. Just return.");
            return;
        }
        running = true;
        checkForUpdate();
        running = false;
    }
}
