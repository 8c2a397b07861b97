/*
 * Periodically checks a remote update XML for a newer video jar, then downloads and verifies it,
 * installs it under the app's files directory and tells the semantic analysis service to reload.
 * run blocks overlapping runs and calls checkAndUpdate, which throttles with counter and threshold
 * and resolves updateUrl. It then calls hasNewerVersion and downloadJar in that order. downloadJar
 * leaves the jar and a fresh XML in a temp folder and records jarFileName, which checkAndUpdate
 * copies into place. That installed XML is what the next version check compares against.
 */
package app.video;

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

public class VideoJarUpdateTask implements Runnable {

    private Context context;
    /**
     * counter grows by 5 per eligible call and a check runs once it reaches threshold; both start
     * at the configured interval, so the first call checks at once.
     */
    private int counter;
    private int threshold;
    /**
     * Files directory plus "/video/"; the installed jar, its XML and the "temp/" download folder
     * all live under it.
     */
    private String baseDir;
    /**
     * Set by downloadJar from the last path segment of the jar URL and read by checkAndUpdate to
     * find the temp copy, so it only holds a usable name after a successful downloadJar.
     */
    private String jarFileName;
    /**
     * Assigned by checkAndUpdate before hasNewerVersion and downloadJar, which both fetch update
     * info from it.
     */
    private String updateUrl;
    private boolean enabled = true;
    private final String jarName = "sharjeckvideo.jar";
    private final String updateXmlName = "video_jar_update.xml";
    private String localUpdateXmlName;

    public VideoJarUpdateTask(Context context) {
        this.context = context;
        threshold = counter = AppConfig.updateCheckInterval;
        baseDir = context.getFilesDir().getAbsolutePath()
                + "/video"
                + File.separator;
        jarFileName = "";
        localUpdateXmlName = "video_jar_update.xml";
    }

    private int downloadFile(Context context, String url, String path,
                             int requestorType, boolean override) {
        int size = 0;
        try {
            File file = null;
            file = new File(path);
            Downloader downloader = null;
            downloader = new Downloader(context, url, file, requestorType, override);
            // The returned size is the expected file size, read from the downloader before the
            // download starts; any exception yields 0, which callers treat as failure.
            size = downloader.getFileSize();
            downloader.download(null);
        } catch (Exception e) {
            e.printStackTrace();
            size = 0;
        }

        return size;
    }

    private boolean hasNewerVersion() {
        boolean hasUpdate = false;
        try {
            UpdateInfo updateInfo = UpdateInfoProvider.getUpdateInfo(updateUrl);
            if (updateInfo != null) {
                String version = updateInfo.getVersion();
                String aiVersion = updateInfo.getMinAiVersion();
                // The minimum app version has its dots removed and is compared as an integer
                // against this app's versionCode; an app below that minimum never reports an
                // update.
                if (!TextUtils.isEmpty(aiVersion)) {
                    aiVersion = aiVersion.replace(".", "");
                }
                int aiVersionCode = BaseUtils.parseString2Int(aiVersion);
                try {
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    int verCode = info.versionCode;
                    if (verCode < aiVersionCode) {
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // localUpdateXmlName equals updateXmlName, so this reads the XML that
                // checkAndUpdate copied in at the last install; when there is none, the local
                // version stays empty.
                UpdateInfo localUpdateInfo = UpdateInfoProvider.getUpdateInfoLocal(baseDir
                        + localUpdateXmlName);
                String currentversion = "";
                if (localUpdateInfo != null) {
                    currentversion = localUpdateInfo.getVersion();
                }
                hasUpdate = isNewerVersion(version, currentversion);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hasUpdate;
    }

    private boolean downloadJar() {
        boolean downloadSuccess = false;
        try {
            jarFileName = "";
            UpdateInfo updateInfo = UpdateInfoProvider.getUpdateInfo(updateUrl);
            if (updateInfo == null) {
                return false;
            }
            String url = updateInfo.getUrl();
            String jarmd5 = updateInfo.getMd5();
            String downloadDir = baseDir + "temp/";
            // The jar file name is the text after the last slash of the download URL.
            jarFileName = url.substring(url.lastIndexOf('/') + 1);

            int size = downloadFile(context,
                    url,
                    downloadDir,
                    1,
                    true);

            if (size <= 0) {
                return false;
            }

            // wait until the downloaded jar reaches the expected size
            int timeout = 100;
            while (timeout-- > 0) {
                Thread.sleep(6000L);
                String file = downloadDir + jarFileName;
                File f = new File(file);
                if (!f.exists()) {
                    continue;
                }
                FileInputStream fis = new FileInputStream(f);
                int fileSize = fis.available();
                fis.close();
                if (fileSize == size) {
                    break;
                }
            }

            String jarmd5Requested = jarmd5;
            String jarPath = downloadDir + jarFileName;
            File file = new File(jarPath);
            String jarmd5Ret = Md5Utils.getFileMD5(file).toUpperCase();
            jarmd5Requested = jarmd5Requested.toUpperCase();
            MyLog.d("VideoJarUpdateTask", "jar package md5:" + jarmd5Ret
                    + ", request md5:" + jarmd5Requested);
            // Both hashes are uppercased, and the computed hash only has to appear somewhere
            // inside the advertised one.
            if (jarmd5Requested.contains(jarmd5Ret)) {
                String scurl = updateUrl;
                String localxmlpath = downloadDir + localUpdateXmlName;

                // The update XML is fetched into the temp folder only after the jar's hash
                // matched, followed by a 5 second pause, so the XML that checkAndUpdate later
                // installs comes from a run whose jar verified.
                BaseUtils.deleteFile(localxmlpath);
                downloadFile(context,
                        scurl,
                        downloadDir,
                        1,
                        true);
                Thread.sleep(5 * 1000L);
                downloadSuccess = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return downloadSuccess;
    }

    private String getUpdateUrl() {
        String ret = CustomerController.getInstance(context).getCustomerId();
        // Falls back from the customer ID to the channel ID; if the per-ID URL yields update info
        // it is used, otherwise, including on any exception, the shared default URL is returned.
        if (TextUtils.isEmpty(ret)) {
            ret = BaseUtils.getChannelID(context);
        }
        if (!TextUtils.isEmpty(ret)) {
            String urlJarUpdate = "http://update-server.example/apks/quavador/jar/" + ret + "/video_jar_update.xml";
            try {
                UpdateInfo u = UpdateInfoProvider.getUpdateInfo(urlJarUpdate);
                if (u != null) {
                    return urlJarUpdate;
                } else {
                    MyLog.d("QuavaDor", "got jar update channel failed, use default url");
                }
            } catch (Exception e) {
            }
        }

        return "http://update-server.example/apks/quavador/jar/" + updateXmlName;
    }

    /**
     * Removes dots and compares the results as long numbers, e.g. remote "2.1.0" becomes 210 and
     * local "2.0.5" becomes 205, so 210 > 205 reports an update.
     */
    private boolean isNewerVersion(String remoteVersion, String localVersion) {
        if (!TextUtils.isEmpty(remoteVersion)) {
            remoteVersion = remoteVersion.replace(".", "");
        }
        if (!TextUtils.isEmpty(localVersion)) {
            localVersion = localVersion.replace(".", "");
        }

        return (BaseUtils.parseString2Long(remoteVersion) > BaseUtils
                .parseString2Long(localVersion));
    }

    private void notifyReload(Context context, String jarPath) {
        Intent intent = new Intent(context, SemanticAnalyzeService.class);
        Bundle bundle = new Bundle();
        bundle.putString("asr.action",
                "asr.action.reload.jar.video");
        bundle.putString("from", jarPath);
        intent.putExtras(bundle);

        context.startService(intent);
    }

    public synchronized void checkAndUpdate() {
        try {
            if (!BaseUtils.isScreenOn(context)
                    || !BaseUtils.isNetworkAvailable(context)) {
                // Resetting to the interval makes the next call with the screen on and the network
                // up check immediately.
                counter = AppConfig.updateCheckInterval;
                return;
            }

            if (counter >= threshold) {
                counter = 0;
                // 1. check update
                updateUrl = getUpdateUrl();
                if (hasNewerVersion()
                        && downloadJar()) {
                    String localJarPath = baseDir + jarName;
                    // The installed jar and XML are deleted, then the temp copies are copied in;
                    // the jar always gets the fixed name sharjeckvideo.jar, whatever the
                    // downloaded name was.
                    BaseUtils.deleteFile(localJarPath);
                    String localxmlpath = baseDir + updateXmlName;
                    BaseUtils.deleteFile(localxmlpath);

                    Thread.sleep(3 * 1000L);

                    String downloadJarPath = baseDir + "temp/"
                            + jarFileName;
                    BaseUtils.copyFile(downloadJarPath, localJarPath);

                    String tempXmlPath = baseDir + "temp/" + localUpdateXmlName;
                    BaseUtils.copyFile(tempXmlPath, localxmlpath);

                    Thread.sleep(1000L);
                    notifyReload(context, baseDir);
                }
            }

            // Example with threshold 60: after a check counter goes 0 then 5, and the next check
            // happens on the twelfth eligible call, when counter has reached 60.
            counter += 5;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean running = false;

    @Override
    public void run() {
        // The static flag skips a run while a run from any instance has not yet cleared it;
        // checkAndUpdate catches its own exceptions, so the flag is reset after each run.
        if (running) {
            MyLog.d("VideoJarUpdateTask", "The last task is not finished yet. Just return.");
            return;
        }
        running = true;
        checkAndUpdate();
        running = false;
    }
}
