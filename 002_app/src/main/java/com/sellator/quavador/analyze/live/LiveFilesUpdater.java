/*
 * Keeps one channel's cached data file in step with a remote release: it reads the remote update
 * descriptor, compares its version with a locally saved copy of the descriptor, and downloads and
 * checks the new package when needed. run() is the entry point and calls performUpdate(), which
 * chains buildUpdateUrl(), needsUpdate(), downloadAndVerify() and a final copy from a temp folder
 * into the live folder. The methods share state through fields: updateUrl is set before
 * needsUpdate() and downloadAndVerify() read it, and downloadFileName is set by
 * downloadAndVerify() before performUpdate() copies the file. setChannel() and setFileName() must
 * be called before run(), or buildUpdateUrl() returns null and nothing happens.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.download.Downloader;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.update.UpdateInfo;
import com.sellator.quavador.update.UpdateInfoProvider;
import com.sellator.quavador.utils.Md5Utils;

import java.io.File;
import java.io.FileInputStream;

public class LiveFilesUpdater implements Runnable {

    /**
     * Used for the package manager, the cache path and downloads; the same instance is passed to
     * every Downloader.
     */
    private Context context;

    /**
     * Cache root with a trailing separator, so the paths below are built by plain concatenation.
     */
    private String cacheDir;
    private String channel;
    private String fileName;
    /**
     * Last path segment of the package URL; set by downloadAndVerify() and later read by
     * performUpdate() to find the temp copy.
     */
    private String downloadFileName;
    /**
     * Local copy of the update descriptor; its version is the one needsUpdate() compares against.
     */
    private String updateFileName;
    /**
     * Re-entry guard checked in run(); performUpdate() is also synchronized.
     */
    private boolean running = false;
    private String updateUrl;


    public LiveFilesUpdater(Context context) {

        this.context = context;
        cacheDir = context.getCacheDir().getAbsolutePath() + File.separator;
        channel = "";
        fileName = "";
        downloadFileName = "";
        updateFileName = "channel_info_update.xml";
    }


    /**
     * Returns the size the downloader reports before the transfer starts, or 0 on any exception.
     * Callers treat a value of 0 or less as a failed download.
     */
    private int downloadFile(Context context, String url, String updateFilePath, int threads, boolean exit) {

        int total = 0;
        try {
            File fileSaveDir = new File(updateFilePath);
            Downloader downloader = new Downloader(context, url, fileSaveDir, threads, exit);
            total = downloader.getFileSize();
            downloader.download(null);
        } catch (Exception e) {
            e.printStackTrace();
            total = 0;
        }
        return total;
    }

    /**
     * True only when the remote version is strictly greater than the saved local one. It returns
     * false early when the app's versionCode is below the remote minimum, with dots removed before
     * parsing: "1.4" becomes 14. If reading the package info fails, it goes on to the version
     * check.
     */
    private boolean needsUpdate() {

        boolean bRet = false;
        try {
            UpdateInfo updateInfo = UpdateInfoProvider.getUpdateInfo(updateUrl);
            if (updateInfo != null) {

                String newVersion = updateInfo.getVersion();
                String AiMinVersion = updateInfo.getMinAiVersion();
                if (!TextUtils.isEmpty(AiMinVersion)) {

                    AiMinVersion = AiMinVersion.replace(".", "");
                }

                int minAiVersionCode = BaseUtils.parseString2Int(AiMinVersion);
                try {
                    PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    if (pi.versionCode < minAiVersionCode) {

                        //当前版本不满足最小版本，直接返回不需要更新
                        return false;
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }



                String version = "";
                // The local descriptor is the one copied into place after the last successful
                // update, so it records the version now installed.
                updateInfo = UpdateInfoProvider.getUpdateInfoLocal(cacheDir + channel + File.separator + updateFileName);
                if (updateInfo != null) {
                    version = updateInfo.getVersion();
                }
                bRet = isVersionNewer(newVersion, version);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * Downloads the package named by the remote descriptor into cacheDir/channel/temp/, waits for
     * it to reach the reported size, and checks its MD5. Only after that check passes does it
     * download the descriptor itself into the same temp folder. A failed check therefore leaves
     * the recorded local version unchanged, and the next run tries again.
     */
    private boolean downloadAndVerify() {

        boolean bOk = false;
        try {
            downloadFileName = "";
            UpdateInfo updateInfo = UpdateInfoProvider.getUpdateInfo(updateUrl);
            if (updateInfo == null) {

                return bOk;
            }
            String requestUrl = updateInfo.getUrl();
            String requestUrlMd5 = updateInfo.getMd5();

            String filePackagePath = cacheDir + channel + "/temp/";

            int iPos = requestUrl.lastIndexOf('/');
            // Takes everything after the last '/'; for ".../pkg/data.bin" the file name is
            // "data.bin".
            downloadFileName = requestUrl.substring(iPos + 1);
            String channelFilePath0 = filePackagePath + downloadFileName;
            // Removes any earlier partial file, so the size poll below cannot match a stale copy.
            BaseUtils.deleteFile(channelFilePath0);
            Thread.sleep(1000);
            int totalSize = downloadFile(context, requestUrl, filePackagePath, 1, true);
            if (totalSize <= 0) {

                return bOk;
            }

            int step = 0;
            int timeout = 100;  //10分钟
            // Polls every 6 s, breaking once the file exists and its size equals totalSize. If the
            // limit is reached, control still falls through to the MD5 check.
            while (step < timeout) {

                Thread.sleep(1000 * 6);
                step += 1;

                String channelFilePath = filePackagePath + downloadFileName;
                File file0 = new File(channelFilePath);
                if (!file0.exists()) {

                    continue;
                }
                FileInputStream fs0 = new FileInputStream(file0);
                int size = fs0.available();
                fs0.close();
                if (size != totalSize) {

                    continue;
                }
                break;
            }

            String channelFilePath = filePackagePath + downloadFileName;
            File file0 = new File(channelFilePath);
            // Both digests are uppercased, so a case difference between the descriptor and the
            // computed hash does not matter.
            String upgradeFilePackageMD5 = Md5Utils.getFileMD5(file0).toUpperCase();
            String requestMD5 = requestUrlMd5.toUpperCase();
            MyLog.d("LiveFilesUpdate", "file package md5:" + upgradeFilePackageMD5 + ", request md5:" + requestMD5);
            // contains() also accepts a descriptor field that holds the digest inside longer text.
            if (requestMD5.contains(upgradeFilePackageMD5)) {

                requestUrl = updateUrl;
                channelFilePath = filePackagePath + updateFileName;
                BaseUtils.deleteFile(channelFilePath);
                Thread.sleep(1000);
                downloadFile(context, requestUrl, filePackagePath, 1, true);
                Thread.sleep(1000 * 5);
                bOk = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bOk;
    }

    /**
     * Returns null unless both channel and fileName are set. The descriptor fetch here only logs
     * on failure; the same URL is returned either way.
     */
    private String buildUpdateUrl() {

        String Url = null;
        if (TextUtils.isEmpty(channel) || TextUtils.isEmpty(fileName)) {

            return Url;
        }

        Url = "http://ad-data.example/apks/preinstall/" + channel + File.separator + updateFileName;

        try {

            UpdateInfo updateInfo = UpdateInfoProvider.getUpdateInfo(Url);
            if (updateInfo == null) {


                MyLog.d("QuavaDor", "got file update channel failed, use default url");
            }

        } catch (Exception e) {
        }

        return Url;
    }

    /**
     * Strips dots and compares the results as longs: "1.2.3" against "1.2.2" gives 123 > 122,
     * which is true.
     */
    private boolean isVersionNewer(String iVersion, String dVersion) {

        if (!TextUtils.isEmpty(iVersion)) {

            iVersion = iVersion.replace(".", "");
        }

        if (!TextUtils.isEmpty(dVersion)) {

            dVersion = dVersion.replace(".", "");
        }

        long iNumber = BaseUtils.parseString2Long(iVersion);
        long dNumber = BaseUtils.parseString2Long(dVersion);
        return iNumber > dNumber;
    }

    /**
     * Skips the whole cycle while the screen is off or there is no network. A missing live file
     * forces a download without any version check.
     */
    public synchronized void performUpdate() {

        try {

            if (!BaseUtils.isScreenOn(context) ||
                    !BaseUtils.isNetworkAvailable(context)) {

                return;
            }

            updateUrl = buildUpdateUrl();
            if (TextUtils.isEmpty(updateUrl)) {

                return;
            }


            boolean bFileNotExist = false;
            try {

                bFileNotExist = !BaseUtils.checkFileIsExist(cacheDir + channel + File.separator + fileName);
            } catch (Exception ee) {


            }

            if (!bFileNotExist && !needsUpdate()) {

                return;
            }

            if (!downloadAndVerify()) {

                return;
            }

            // Old files are deleted before the verified temp copies are put in place. The live
            // file and the descriptor are replaced together, so the recorded version matches the
            // data.
            BaseUtils.deleteFile(cacheDir + channel + File.separator + fileName);
            BaseUtils.deleteFile(cacheDir + channel + File.separator + updateFileName);
            Thread.sleep(3000);
            BaseUtils.copyFile(cacheDir + channel + "/temp/" + downloadFileName,
                    cacheDir + channel + File.separator + fileName);
            BaseUtils.copyFile(cacheDir + channel + "/temp/" + updateFileName,
                    cacheDir + channel + File.separator + updateFileName);
            Thread.sleep(1000);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    @Override
    public void run() {

        // Stops when the app's own versionCode is below a fixed floor.
        int versionCode = BaseUtils.getPackageVersionCode(context, context.getPackageName());
        if (versionCode < 14130) {
            MyLog.e("LiveFilesUpdate", "ai version is too old, please update ai app");
            return;
        }

        if (running) {

            MyLog.d("LiveFilesUpdate", "The last task is not finished yet. Just return.");
            return;
        }

        // performUpdate() catches every Exception itself, so the flag is reset after each normal
        // run.
        running = true;
        performUpdate();
        running = false;
    }
}
