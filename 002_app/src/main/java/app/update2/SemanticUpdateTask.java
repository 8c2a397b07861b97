/*
 * A periodic job that keeps a downloaded data package in the app cache up to date. On each run
 * with the screen on and a network available, it counts ticks. When a check is due, it fetches a
 * remote update descriptor and compares its version with the cached descriptor's. It then
 * downloads the package into cache/temp/, checks its MD5, unzips it into the cache directory and
 * replaces the cached descriptor with a freshly fetched copy. A static running flag makes
 * overlapping runs return early.
 */
package app.update2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.download.Downloader;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.update.UpdateInfo;
import com.sellator.quavador.update.UpdateInfoProvider;
import com.sellator.quavador.utils.Md5Utils;

import app.device.AppConfig;
import app.device.ZipUtils;

import java.io.File;
import java.io.FileInputStream;

public class SemanticUpdateTask implements Runnable {
    private static final String TAG = "SemanticUpdateTask";
    private Context context = null;
    private int elapsed = 0;
    private int interval = 0;
    private boolean enabled = true;
    private String cacheDir = "";
    private String configFileName = "";
    private String fileName= "";
    private static boolean running = false;

    public SemanticUpdateTask(Context context) {
        this.context = context;
        // elapsed starts equal to interval, so the first eligible run checks at once.
        interval = elapsed = AppConfig.updateCheckInterval;
        cacheDir = context.getCacheDir().getAbsolutePath() + File.separator;
        fileName = "";
        configFileName = "semantic_update.xml";
    }

    /**
     * Returns the size that Downloader reports, or 0 if construction, the size lookup or the
     * download throws. downloadPackage afterwards polls the file until its length matches this
     * size.
     */
    private int downloadFile(Context context, String url, String saveFilePath,
                             int threadNum, boolean deleteOriginalFile) {
        int fileSize = 0;
        try {
            File destFile = new File(saveFilePath);
            Downloader downloader = new Downloader(context, url, destFile, threadNum, deleteOriginalFile);
            fileSize = downloader.getFileSize();
            downloader.download(null);
        } catch (Exception e) {
            e.printStackTrace();
            fileSize = 0;
        }
        return fileSize;
    }

    /**
     * An update is available only when three conditions hold: the remote descriptor exists, the
     * app's versionCode is at least the descriptor's minimum with its dots removed ("1.2.3"
     * becomes 123), and the remote version is newer than the cached descriptor's. A failed package
     * lookup skips the minimum check. A missing local descriptor leaves curVer empty.
     */
    private boolean isUpdateAvailable() {
        try {
            boolean result = false;
            String updateMaster = "http://ad.data.vendor.example/apks/quavador/semantic_update.xml";
            UpdateInfo updateInfo = UpdateInfoProvider.getUpdateInfo(updateMaster);
            if(null != updateInfo) {
                String curVer = "";
                String srcVer = updateInfo.getVersion();
                String minAiVer = updateInfo.getMinAiVersion();

                if(!TextUtils.isEmpty(minAiVer)) {
                    minAiVer = minAiVer.replace(".", "");
                }
                int minVersionCode = BaseUtils.parseString2Int(minAiVer);

                try {
                    PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    if(pi.versionCode < minVersionCode) {
                        return result;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                UpdateInfo localInfo = UpdateInfoProvider.getUpdateInfoLocal((cacheDir + configFileName));
                if(null != localInfo) {
                    curVer = localInfo.getVersion();
                }
                result = isNewerVersion(srcVer, curVer);
            }
            return result;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean downloadPackage() {
        try {
            fileName = "";
            String updateMaster = "http://ad.data.vendor.example/apks/quavador/semantic_update.xml";
            UpdateInfo updateInfo = UpdateInfoProvider.getUpdateInfo(updateMaster);
            if(null == updateInfo) return false;

            String downloadUrl = updateInfo.getUrl();
            String md5 = updateInfo.getMd5();
            String tempDir = cacheDir + "temp/";

            // The file name is the URL's last path segment; for example, ".../pkg_2.zip" gives
            // "pkg_2.zip". checkForUpdate reads this field to locate the archive to unzip.
            fileName = downloadUrl.substring((downloadUrl.lastIndexOf('/') + 1));

            int length = 0;
            // The temp directory is passed as the save path, and the download is then looked up at
            // tempDir + fileName.
            int totalLength = downloadFile(context, downloadUrl, tempDir, 1, true);

            if(0 >= totalLength) return false;

            // wait until the downloaded file reaches the expected size
            int attempts = 100;
            // Polls every 6 seconds, up to 100 times (about 10 minutes), until the file's
            // available() length equals the reported size. A missing file just uses up an attempt.
            // The MD5 check below runs even if the sizes never match.
            while(attempts-- > 0 && (length != totalLength)) {
                Thread.sleep(6000);
                String filePath = tempDir + fileName;
                File file = new File(filePath);
                if (file.exists()) {
                    FileInputStream fis = new FileInputStream(file);
                    length = fis.available();
                    fis.close();
                } else {
                    continue;
                }
            }

            String downloadFilePath = tempDir + fileName;
            String curMd5 = Md5Utils.getFileMD5(new File(downloadFilePath)).toUpperCase();
            md5 = md5.toUpperCase();
            MyLog.d(TAG, "semantic package md5:" + curMd5 + ", request md5:" + md5);
            // Both sides are upper-cased, so letter case does not affect the match. On a match,
            // the remote descriptor is fetched again into temp/ so that checkForUpdate can copy it
            // over the cached one.
            if(md5.contains(curMd5)) {
                String curVersionInfoPath = tempDir + configFileName;
                BaseUtils.deleteFile(curVersionInfoPath);
                downloadFile(context, updateMaster, tempDir, 1, true);
                Thread.sleep(5000);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Removes the dots and compares the results as longs; for example, "1.2.10" against "1.2.9"
     * gives 1210 > 129, so it counts as newer.
     */
    private boolean isNewerVersion(String majorVersion, String currentVersion) {
        if(!TextUtils.isEmpty(majorVersion)) {
            majorVersion = majorVersion.replace(".", "");
        }
        if(!TextUtils.isEmpty(currentVersion)) {
            currentVersion = currentVersion.replace(".", "");
        }
        return BaseUtils.parseString2Long(majorVersion) > BaseUtils.parseString2Long(currentVersion);
    }

    public synchronized void checkForUpdate() {
        try {
            // With the screen off or no network, elapsed is reset to the full interval, so the
            // next eligible run checks immediately.
            if(!BaseUtils.isScreenOn(context) || !BaseUtils.isNetworkAvailable(context)) {
                elapsed = AppConfig.updateCheckInterval;
                return;
            }

            // elapsed grows by 5 per eligible run while interval stays fixed. For example, with
            // interval 60 a check happens every 12 runs: after a check elapsed becomes 5, and runs
            // at 5 through 55 skip.
            if(elapsed >= interval) {
                elapsed = 0;
                if(isUpdateAvailable() && downloadPackage()) {
                    String src = cacheDir + "temp/" + fileName;
                    String dst = cacheDir;
                    // Unpacks the verified archive straight into the cache directory. It then
                    // swaps the cached descriptor for the temp copy fetched in downloadPackage, so
                    // the next isUpdateAvailable compares against the new version, and finally
                    // removes the temp copy.
                    ZipUtils.unzipByPath(src, dst);
                    String configPath = cacheDir + configFileName;
                    BaseUtils.deleteFile(configPath);
                    Thread.sleep(3000);
                    String srcPath = cacheDir + "temp/" + configFileName;
                    String desPath = cacheDir + configFileName;
                    BaseUtils.copyFile(srcPath, desPath);
                    Thread.sleep(100);
                    String deleteTempPath = cacheDir + "temp/" + configFileName;
                    BaseUtils.deleteFile(deleteTempPath);
                }
            }
            elapsed += 5;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // running is static, so while any instance is checking, a run of another instance also
        // returns here.
        if(running) {
            MyLog.d(TAG, "The last task is not finished yet. Just return.");
            return;
        }
        running = true;
        checkForUpdate();
        running = false;
    }
}
