/*
 * Keeps a process-wide list of live data entries parsed from a cached JSON configure file, and
 * refreshes that cache from a remote server when a newer version is advertised. init creates the
 * temp folder and loads the cached file into the list, which getLiveDataInfo and
 * getLocalLiveDataInfos then read. updateConfigure fetches a remote version description and
 * compares it with the cached version file. When the remote version is newer, it downloads the
 * configure file into temp/, polls until the file reaches the expected size and copies it over the
 * cache, then does the same for the version file. The list changes only when
 * loadLocalLiveDataInfos runs, so an update takes effect after that call or the next init.
 */
package com.sellator.quavador.analyze.live.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.sellator.quavador.base.BaseUtils;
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

import com.sellator.quavador.download.Downloader;

public class LiveConfigureController {
    /**
     * Created lazily by getInstance and shared for the life of the process.
     */
    private static LiveConfigureController instance = null;
    /**
     * Absolute cache directory that always ends in a separator, so file names are appended to it
     * directly.
     */
    private String cacheDir;
    /**
     * Cleared and refilled in place by loadConfigureFromStream, and returned by reference from
     * getLocalLiveDataInfos, so callers see later reloads.
     */
    private ArrayList liveDataInfos;
    private final String configFileName = "livecontrol.json";
    /**
     * Used both as the remote name appended to the root URL and as the cached copy under cacheDir,
     * which holds the local version.
     */
    private final String versionFileName = "livecontrolversion.json";
    private Context context;

    /**
     * Returns the size Downloader reports before the download starts, or 0 if any step throws;
     * updateConfigure compares this size with the file on disk to detect completion.
     */
    private int downloadFile(Context context, String urlString, String rootPath, int mode, boolean force) {
        int size = 0;
        try {
            File file = new File(rootPath);
            Downloader fileDownloader = new Downloader(context, urlString, file, mode, force);
            size = fileDownloader.getFileSize();
            fileDownloader.download(null);
            return size;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Joins all lines as UTF-8 without their line breaks. It returns "" if the file cannot be
     * opened, which makes the JSON parse in updateConfigure throw and leaves the local version at
     * 0.
     */
    private String readFileText(String filePath) {
        String ret = "";
        BufferedReader buffReader = null;
        try {
            FileInputStream fis = new FileInputStream(filePath);
            InputStreamReader reader = new InputStreamReader(fis, "UTF-8");
            buffReader = new BufferedReader(reader);
            String line = "";
            while ((line = buffReader.readLine()) != null) {
                ret += line;
            }
            buffReader.close();
            reader.close();
            fis.close();
        } catch (IOException e) {
            // a read error keeps the text read so far
        } finally {
            // Closing again in finally releases a reader that was opened before an exception; a
            // second close on a BufferedReader has no effect.
            if(buffReader != null) {
                try {
                    buffReader.close();
                } catch (IOException err) {
                    err.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * Returns false when the text is empty, or when the top-level JSON or its "applist" array
     * cannot be parsed; in those cases liveDataInfos keeps its previous entries.
     */
    private boolean loadConfigureFromStream(InputStream stream) {
        String config = null;
        try {
            String text = "";
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    text += line;
                }
                reader.close();
            } catch (IOException e) {
                // a read error keeps the text read so far
            } finally {
                if(reader != null) {
                    try {
                        reader.close();
                    } catch (IOException err) {
                        err.printStackTrace();
                    }
                }
            }
            config = text;
        } catch (Exception e) {
            config = null;
        }
        
        if(TextUtils.isEmpty(config)) {
            return false;
        }

        try {
            JSONObject json = new JSONObject(config);
            JSONArray liveApps = json.getJSONArray("applist");

            // Cleared only after "applist" is found, so a malformed file never empties the list.
            liveDataInfos.clear();

            // Each entry is parsed on its own. One that lacks a required key throws JSONException,
            // is logged and skipped, and the rest still load: three entries where the second has
            // no "data_url" give a list of two.
            for(int i=0; i<liveApps.length(); i++) {
                try {
                    JSONObject appInfo = liveApps.getJSONObject(i);
                    LiveDataInfo liveDataInfo = new LiveDataInfo();
                    
                    liveDataInfo.packageName = appInfo.getString("package_name");
                    // An empty package name drops the entry, so every stored entry has a non-empty
                    // packageName.
                    if(TextUtils.isEmpty(liveDataInfo.packageName)) {
                        continue;
                    }
                    
                    liveDataInfo.appName = appInfo.getString("app_name");
                    liveDataInfo.dataFile = appInfo.getString("data_file");
                    liveDataInfo.dataVersion = appInfo.getLong("data_version");
                    liveDataInfo.dataUrl = appInfo.getString("data_url");
                    liveDataInfo.description = appInfo.getString("description");

                    liveDataInfos.add(liveDataInfo);
                    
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

    /**
     * The class lock makes only the first call construct the instance; the Context passed then is
     * kept, and later arguments are ignored.
     */
    public static LiveConfigureController getInstance(Context context) {
        synchronized (LiveConfigureController.class) {
            if (instance == null) {
                instance = new LiveConfigureController(context);
            }
        }
        return instance;
    }

    private LiveConfigureController(Context context) {
        this.context = context;
        this.cacheDir = context.getCacheDir().getAbsolutePath() + File.separator;
        liveDataInfos = new ArrayList();
    }

    /**
     * A linear search that returns the first entry whose packageName equals pkgName. It returns
     * null for a null or empty name, an empty list or no match, and any exception inside the loop
     * is swallowed.
     */
    public LiveDataInfo getLiveDataInfo(String pkgName) throws Exception {
        LiveDataInfo ret = null;
        
        // do/while(false) lets the guard's break jump straight to the return.
        do {
            if(liveDataInfos == null
            || TextUtils.isEmpty(pkgName)
            || liveDataInfos.size() == 0
            ) {
                break;
            }

            for(int i=0; i<liveDataInfos.size(); i++) {
                try {
                    LiveDataInfo next = (LiveDataInfo) liveDataInfos.get(i);
                    String nextPackage = next.packageName;
                    if(TextUtils.isEmpty(nextPackage)) {
                        continue;
                    }
                    if(pkgName.equals(nextPackage)) {
                        ret = next;
                        break;
                    }
                } catch (Exception e) {
                }
            }

        } while (false);
        
        return ret;
    }

    public ArrayList<LiveDataInfo> getLocalLiveDataInfos() {
        return liveDataInfos;
    }
    
    /**
     * Makes sure cacheDir/temp/ exists for downloads, then loads the cache; it always returns
     * true, even when no cached file exists yet.
     */
    public boolean init() {
        boolean ret = false;

        do {
            BaseUtils.checkFolderExist(cacheDir + "temp/", true);
            loadLocalLiveDataInfos(); 
            ret = true;
        } while (false);

        return ret;
    }

    /**
     * Returns false only when opening the cached file throws, as on a first run before any update.
     * It returns true even if parsing fails, because the parse result is not used for the return
     * value.
     */
    public boolean loadLocalLiveDataInfos() {
        boolean ret = false;
        
        do {
            try {
                String liveConfigFile = cacheDir + configFileName;
				InputStream cacheStream = new FileInputStream(liveConfigFile);
				loadConfigureFromStream(cacheStream);
                Log.d("LiveConfigure", "load live data list:" + liveDataInfos.size());
                ret = true;
            } catch (Exception e) {
                MyLog.d("LiveConfigure", "load local live data failed");
                ret = false;
            }
        } while (false);

        return ret;
    }

    /**
     * Returns true once a new configure file has been copied into the cache. It returns false when
     * the version cannot be fetched, the local version is not older, no URL is given, or the
     * configure download does not finish. It never reloads liveDataInfos itself.
     */
    public boolean updateConfigure() {
        boolean ret = false;

        String url = null;
        String configUrl = null;
        long localVersion = 0;
        long remoteVersion = 0;
		long fileSize = 0;
        boolean needUpdate = true;
        
        do {
            // 1. check remote version
            boolean needContinue = false;
            String config = "";
            try {
                String rootUrl = "http://data.vendor.example/apks/preinstall/default/live/";

                url = rootUrl + versionFileName;

                URL versionFile = new URL(url);
                URLConnection urlConnection = versionFile.openConnection();
                urlConnection.setConnectTimeout(10000);
                InputStream stream = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "utf-8"));
                String line = "";

                while ((line = reader.readLine()) != null) {
                    config += line;
                }
                
                reader.close();
                stream.close();
                
                // Set only after the whole version description was read without an exception.
                needContinue = true;
            } catch (Exception e) {
                e.printStackTrace();
                needContinue = false;
            }

            if(!needContinue) {
                break;
            }

            // a malformed version description leaves the remote version at 0
            try {
                if(!TextUtils.isEmpty(config)) {
                    JSONObject json = new JSONObject(config);
				
                    long version = json.getLong("version");
                    // The description carries "version" and "url"; configUrl is where the
                    // configure file is downloaded from.
                    configUrl = json.getString("url");
                    Log.d("LiveConfigure", "remote ver:" + version + ",url:" + "**");
                    remoteVersion = version;
                }
            } catch (Exception e) {
            }


            // 2. check local version
            try {
                String remoteVersionCacheFile = cacheDir + versionFileName;

                // If there is no cached version file, readFileText gives "", the JSONObject
                // constructor throws, needUpdate stays true and the update goes ahead.
                String localConfigure = readFileText(remoteVersionCacheFile);
    
                JSONObject json = new JSONObject(localConfigure);

                localVersion = json.getLong("version");
                Log.d("LiveConfigure", "local version:" + localVersion);

                // With local 3 and remote 5 the update runs; with 5 and 5 it stops. If the remote
                // version could not be parsed it stays 0, so any cached non-negative local version
                // stops the update.
                if(localVersion >= remoteVersion) {
                    Log.d("LiveConfigure", "don't need update configure");
                    needUpdate = false;
                }
            } catch (Exception e) {

            }

            if(!needUpdate) {
                break;
            }

           
            
            try {
                // 3. download configure file
                if(TextUtils.isEmpty(configUrl)) {
                    break;
                }

                String tempRootPath = cacheDir + "temp/";

                fileSize = downloadFile(
							context, configUrl, tempRootPath,
							1, true);


                if(fileSize <= 0) {
                    break;
                }

                boolean isDownloadCompleted = false;

                // The downloaded file is looked for in temp/ under the last URL segment; a URL
                // ending in "/live/livecontrol.json" gives "livecontrol.json".
                String tempFileName = configUrl.substring(configUrl.lastIndexOf('/')+1);

                // Polls every 6 seconds up to 100 times, so it waits at most 600 seconds for the
                // temp file to reach the size reported when the download started.
                int waitTimes = 100;
                while(waitTimes-- > 0) {
                    Thread.sleep(6000);
                    
                    String tempFileFullPath = tempRootPath + tempFileName;
                    File tempFile = new File(tempFileFullPath);
                    if(tempFile.exists()) {
                        FileInputStream fileInputStream = new FileInputStream(tempFile);
                        // available() on a freshly opened local file serves as its current length.
                        long fileRetSize = fileInputStream.available();
                        fileInputStream.close();
                        if(fileRetSize == fileSize) {
                            isDownloadCompleted = true;
                            break;
                        }
                    }
                }
                if(!isDownloadCompleted) {
                    break;
                }

				// From here the cache holds the new configure file, even if the version file step
				// below fails.
				BaseUtils.deleteFile(cacheDir + configFileName);
				Thread.sleep(100);

				BaseUtils.copyFile(cacheDir + "temp/" + tempFileName,
					cacheDir + configFileName);

				// 4. download new version file
				fileSize = downloadFile(
							context, url, tempRootPath,
							1, true);


                if(fileSize <= 0) {
                    break;
                }

                isDownloadCompleted = false;

                tempFileName = url.substring(url.lastIndexOf('/')+1);

                waitTimes = 100;
                while(waitTimes-- > 0) {
                    Thread.sleep(6000);
                    
                    String tempFileFullPath = tempRootPath + tempFileName;
                    File tempFile = new File(tempFileFullPath);
                    if(tempFile.exists()) {
                        FileInputStream fileInputStream = new FileInputStream(tempFile);
                        long fileRetSize = fileInputStream.available();
                        fileInputStream.close();
                        if(fileRetSize == fileSize) {
                            isDownloadCompleted = true;
                            break;
                        }
                    }
                }

                // the configure file is already updated, so an unfinished version file still counts as success
                if(isDownloadCompleted) {
				    // Once the cached version file holds the remote version, the next call finds
				    // localVersion >= remoteVersion and skips the download.
				    BaseUtils.deleteFile(cacheDir + versionFileName);
				    Thread.sleep(100);

				    BaseUtils.copyFile(cacheDir + "temp/" + tempFileName,
					    cacheDir + versionFileName);
                }

				ret = true;
            } catch (Exception e) {
                // An exception here, including an interrupted sleep, ends the update with false,
                // though the configure file may already have been replaced.
                e.printStackTrace();
            }

        } while (false);

        return ret;
    }
}
