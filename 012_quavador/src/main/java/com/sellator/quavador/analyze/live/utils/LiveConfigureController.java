/*
 * Keeps one shared list of per-app live data entries, parsed from a JSON config cached in the
 * app's cache directory and refreshed from a remote server. init creates the temp folder and
 * parses the cached config into the list, and getLiveDataInfo then searches that list by package
 * name. updateConfigure compares a remote version number with the cached version file and, when
 * newer, downloads the config into the temp folder. It waits until the file reaches the expected
 * size, copies it over the cached config, then does the same for the version file. updateConfigure
 * never reparses, so the list changes only when loadLocalLiveDataInfos runs again.
 */
package com.sellator.quavador.analyze.live.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.download.Downloader;
import com.sellator.quavador.log.MyLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveConfigureController {

    private final String configFileName = "livecontrol.json";
    private final String versionFileName = "livecontrolversion.json";
    private Context context;

    /**
     * Always ends with a separator, so file names are appended directly.
     */
    private String cacheDir;

    /**
     * Raw list filled only with LiveDataInfo objects, which is why readers cast each element.
     */
    private ArrayList liveDataInfos;

    private static LiveConfigureController instance;

    private LiveConfigureController(Context context) {
        this.context = context;
        cacheDir = context.getCacheDir().getAbsolutePath() + File.separator;

        liveDataInfos = new ArrayList<LiveDataInfo>();
    }

    /**
     * The class-level lock stops two threads from each building an instance; only the first
     * caller's context is kept and later arguments are ignored.
     */
    public static LiveConfigureController getInstance(Context context) {
        synchronized (LiveConfigureController.class) {
            if (null == instance) {
                instance = new LiveConfigureController(context);
            }
        }

        return instance;
    }

    /**
     * Linear scan returning the first entry whose package name matches exactly. Returns null when
     * the list is empty, the name is empty, or nothing matches. A failure on one element is
     * swallowed and the scan moves on.
     */
    public LiveDataInfo getLiveDataInfo(String packageName) throws Exception {
        LiveDataInfo info = null;

        if (null != liveDataInfos && !TextUtils.isEmpty(packageName)
                && 0 != liveDataInfos.size()) {

            for (int i = 0; i < liveDataInfos.size(); i++) {
                try {
                    LiveDataInfo cur = (LiveDataInfo) liveDataInfos.get(i);

                    String appPackage = cur.packageName;
                    if (!TextUtils.isEmpty(appPackage)
                            && packageName.equals(appPackage)) {
                        info = cur;
                        break;
                    }
                } catch (Exception e) {
                }
            }
        }

        return info;
    }

    /**
     * Hands out the shared list itself, so callers see later reparses and any change they make
     * affects every other caller.
     */
    public ArrayList<LiveDataInfo> getLocalLiveDataInfos() {
        return liveDataInfos;
    }

    /**
     * Returns true even when the cached config is missing or unreadable. The temp folder must
     * exist before updateConfigure downloads into it.
     */
    public boolean init() {
        BaseUtils.checkFolderExist(cacheDir + "temp/", true);

        loadLocalLiveDataInfos();
        return true;
    }

    /**
     * A missing file throws before parsing, so the current list stays as it was. The result is
     * true once the file opens, even if parseLiveDataList then rejects its contents.
     */
    public boolean loadLocalLiveDataInfos() {
        boolean result = false;
        try {
            String filePath = cacheDir + configFileName;
            FileInputStream fis = new FileInputStream(filePath);

            parseLiveDataList(fis);
            Log.d("LiveConfigure", "load live data list:"
                    + liveDataInfos.size());
            result = true;
        } catch (Exception e) {
            MyLog.d("LiveConfigure", "load local live data failed");
        }

        return result;
    }

    private boolean parseLiveDataList(InputStream in) {
        String result = null;
        BufferedReader br = null;

        try {
            // Lines are joined without separators. This is harmless for JSON, because a valid JSON
            // string cannot contain a raw line break.
            br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line = "";
            result = "";
            while ((line = br.readLine()) != null) {
                result += line;
            }

            br.close();
        } catch (IOException e) {
        } finally {
            if (null != br) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // A read error keeps whatever text was read, so only an empty or unreadable file stops
        // here.
        if (TextUtils.isEmpty(result))
            return false;

        try {
            JSONObject jo = new JSONObject(result);

            JSONArray ja = jo.getJSONArray("applist");
            JSONObject jsonObject = null;
            // The old list is cleared only after the top-level object and "applist" have parsed,
            // so a malformed file leaves it intact. A valid file with an empty array empties it.
            liveDataInfos.clear();
            for (int i = 0; i < ja.length(); i++) {
                // An entry that lacks any required field is skipped on its own, and the remaining
                // entries still load. Entries with an empty package name are also dropped.
                try {
                    jsonObject = ja.getJSONObject(i);
                    LiveDataInfo info = new LiveDataInfo();
                    info.packageName = jsonObject.getString("package_name");
                    if (!TextUtils.isEmpty(info.packageName)) {
                        info.appName = jsonObject.getString("app_name");

                        info.dataFile = jsonObject.getString("data_file");
                        info.dataVersion = jsonObject.getLong("data_version");
                        info.dataUrl = jsonObject.getString("data_url");

                        info.description = jsonObject.getString("description");

                        liveDataInfos.add(info);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }

        return true;
    }

    public boolean updateConfigure() {
        boolean updated = false;
        String verUrl = "http://config.example/apks/preinstall/default/live/livecontrolversion.json";
        // With no usable remote answer the version stays 0, so any readable local version wins and
        // nothing is downloaded.
        long lastVersion = 0l;
        String configUrl = null;

        try {
            String lastVersionStr = "";
            URL url = new URL(verUrl);
            URLConnection connection = url.openConnection();
            // Only the connect timeout is bounded; a read that stalls is not limited here.
            connection.setConnectTimeout(10000);
            InputStream in = connection.getInputStream();

            // 将返回值转化成字符串
            BufferedReader reader = new BufferedReader(new InputStreamReader(in,
                    "utf-8"));
            String line = null;
            while ((line = reader.readLine()) != null) {
                lastVersionStr += line;
            }
            reader.close();
            in.close();

            try {
                if (!TextUtils.isEmpty(lastVersionStr)) {
                    JSONObject jo = new JSONObject(lastVersionStr);
                    lastVersion = jo.getLong("version");
                    configUrl = jo.getString("url");
                    Log.d("LiveConfigure", "remote ver:" + lastVersion
                            + ",url:**");
                }
            } catch (Exception e) {
            }

            // ------------------check update with local version file
            try {
                // readFile returns an empty string when the file is missing, and the JSON parse of
                // that fails. The failure is caught, so a missing local version forces an update.
                // Example: local 3 and remote 5 update, while local 5 and remote 5 return false.
                String localVerStr = readFile(cacheDir + versionFileName);

                JSONObject localVersionJo = new JSONObject(localVerStr);
                long localVer = localVersionJo.getLong("version");
                Log.d("LiveConfigure", "local version:" + localVer);

                if (localVer >= lastVersion) {
                    Log.d("LiveConfigure", "don't need update configure");
                    return false;
                }
            } catch (Exception e) {
            }

            // Reached only when the remote answer parsed and the local check neither passed nor
            // returned.
            updated = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // ------------------download update file
            if (!updated || TextUtils.isEmpty(configUrl)) {
                return false;
            }

            // The value is the size the server reports, or 0 when the download setup fails.
            int fileLength = downloadFile(context, configUrl, cacheDir
                    + "temp/", 1, true);
            // The temp file name is the last path segment of the address, for example
            // "x/y/list.json" gives "list.json".
            String tmpFileName = configUrl.substring(configUrl.lastIndexOf('/') + 1);

            boolean isDownloaded = false;
            if (fileLength > 0) {
                // The file is checked every 6 seconds, up to 100 times, so each file can wait
                // about 10 minutes. It counts as complete only when its readable length equals the
                // reported size.
                for (int j = 0; j < 100; j++) {
                    Thread.sleep(6 * 1000);
                    String tmpLocalPath = cacheDir + "temp/" + tmpFileName;
                    File downFile = new File(tmpLocalPath);

                    if (downFile.exists()) {
                        FileInputStream fis = new FileInputStream(downFile);
                        int lengthTmp = fis.available();
                        fis.close();

                        if (lengthTmp == fileLength) {
                            isDownloaded = true;
                            break;
                        }
                    }
                }
            }

            if (!isDownloaded) {
                return false;
            }

            // The old config is deleted before the copy, so a failed copy leaves no cached config
            // until the next update.
            BaseUtils.deleteFile(cacheDir + configFileName);
            Thread.sleep(100);
            BaseUtils.copyFile(cacheDir + "temp/" + tmpFileName, cacheDir
                    + configFileName);

            isDownloaded = false;
            {
                // The version file is fetched only after the config is in place, so an interrupted
                // update leaves the old version number and the next check retries.
                fileLength = downloadFile(
                        context,
                        "http://config.example/apks/preinstall/default/live/livecontrolversion.json",
                        cacheDir + "temp/", 1, true);
                tmpFileName = verUrl.substring(verUrl.lastIndexOf('/') + 1);

                // Returns false here although the new config has already replaced the cached one.
                if (fileLength <= 0) {
                    return false;
                }

                for (int j = 0; j < 100; j++) {
                    Thread.sleep(6 * 1000);
                    String tmpLocalPath = cacheDir + "temp/" + tmpFileName;
                    File downFile = new File(tmpLocalPath);

                    if (downFile.exists()) {
                        FileInputStream fis = new FileInputStream(downFile);
                        int lengthTmp = fis.available();
                        fis.close();

                        if (lengthTmp == fileLength) {
                            isDownloaded = true;
                            break;
                        }
                    }
                }

                // the configuration is already replaced, so a missing version file still counts as updated
                if (isDownloaded) {
                    BaseUtils.deleteFile(cacheDir + versionFileName);
                    Thread.sleep(100);
                    BaseUtils.copyFile(cacheDir + "temp/" + tmpFileName, cacheDir
                            + versionFileName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }

        return true;
    }

    /**
     * The expected size is read before download is called. Callers confirm completion by polling
     * the file's length, not by anything this method returns.
     */
    private int downloadFile(Context context, String urlPath,
                             String localPath, int threadcount, boolean delOldFile) {

        try {
            File saveDir = new File(localPath);
            Downloader loader = new Downloader(context, urlPath, saveDir,
                    threadcount, delOldFile);

            int length = loader.getFileSize();
            loader.download(null);
            return length;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Returns an empty string if the file cannot be opened or read, and partial text if reading
     * fails midway.
     */
    private String readFile(String file) {
        String result = "";
        BufferedReader br = null;

        try {
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            br = new BufferedReader(isr);
            String line = "";
            while ((line = br.readLine()) != null) {
                result += line;
            }

            br.close();
            isr.close();
            fis.close();
        } catch (IOException e) {
        } finally {
            if (null != br) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }
}
