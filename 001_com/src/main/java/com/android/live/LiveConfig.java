package com.android.live;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.sellator.quavador.analyze.live.utils.LiveDataInfo;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveConfig {

    private static LiveConfig instance;

    private Context context;
    private final String versionFileName = "livecontrolversion.json";
    private final String liveControlFileName = "livecontrol.json";
    private String cacheDirPath;
    private ArrayList liveDataList;


    public ArrayList getLiveDataList() {
        return liveDataList;
    }

    private LiveConfig(Context context) {
        this.context = context;
        cacheDirPath = context.getCacheDir().getAbsolutePath() + File.separator;
        liveDataList = new ArrayList();
    }

    public boolean initialize() {
        String tmpAbsPath = cacheDirPath + "temp/";
        BaseUtils.checkFolderExist(tmpAbsPath, true);

        loadLocalData();
        return true;
    }

    public boolean loadLocalData() {
        try {
            String path = cacheDirPath + liveControlFileName;
            FileInputStream fis = new FileInputStream(path);
            parseLiveData(fis);
            Log.d("LiveConfigure", "load live data list:" + liveDataList.size());
            return true;
        } catch (Exception e) {
            MyLog.d("LiveConfigure", "load local live data failed");
            return false;
        }
    }

    public static LiveConfig getInstance(Context context) {
        synchronized (LiveConfig.class) {
            if (null == instance)
                instance = new LiveConfig(context);
        }

        return instance;
    }

    private boolean parseLiveData(InputStream inputStream) {
        /*
        {"version": 0, "applist": [{"package_name": ..., "app_name": ..., "data_file": ..., "data_version": 0, "data_url": ..., "description": ...}]}
         */
        String jsonStr = "";
        BufferedReader bf = null;
        try {
            try {
                bf = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line = null;
                while ((line = bf.readLine()) != null) {
                    jsonStr += line;
                }
                bf.close();
            } catch (IOException e) {
                // keep whatever was read before the failure
            } catch (Exception e) {
                return false;
            } finally {
                if (bf != null) {
                    try {
                        bf.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (TextUtils.isEmpty(jsonStr))
                return false;

            JSONObject jsonObj = new JSONObject(jsonStr);

            JSONArray appArray = jsonObj.getJSONArray("applist");

            liveDataList.clear();
            for(int i = 0; i < appArray.length(); i++) {
                try {
                    JSONObject mitem = appArray.getJSONObject(i);
                    LiveDataInfo tmpItem = new LiveDataInfo();
                    tmpItem.packageName = mitem.getString("package_name");
                    if(TextUtils.isEmpty(tmpItem.packageName))
                        continue;

                    tmpItem.appName = mitem.getString("app_name");
                    tmpItem.dataFile = mitem.getString("data_file");
                    tmpItem.dataVersion = mitem.getLong("data_version");
                    tmpItem.dataUrl = mitem.getString("data_url");
                    tmpItem.description = mitem.getString("description");

                    liveDataList.add(tmpItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            return true;
        }catch (Exception err) {
            err.printStackTrace();
        }

        return false;
    }
}
