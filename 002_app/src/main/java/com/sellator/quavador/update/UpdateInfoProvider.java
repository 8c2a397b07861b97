package com.sellator.quavador.update;

import android.util.Xml;

import com.sellator.quavador.log.MyLog;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads an update description (update.xml, *_jar_update.xml, semantic_update.xml) into an
 * UpdateInfo. Each field is the text of the element of the same name, under any root element:
 * name, version, targetVersion, versionName, description, url, md5, minAiVersion, imageUrl,
 * forceUpdate, validDownload. Every getter gives null when the description can't be read.
 */
public class UpdateInfoProvider {
    private static final String TAG = "UpdateInfoProvider";

    public static UpdateInfo getUpdateInfo(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                MyLog.d(TAG, "http " + conn.getResponseCode() + ": " + url);
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                return getUpdateInfo(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            MyLog.e(TAG, "getUpdateInfo " + url + ": " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static UpdateInfo getUpdateInfoLocal(String path) {
        try {
            InputStream in = new FileInputStream(path);
            try {
                return getUpdateInfo(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            MyLog.e(TAG, "getUpdateInfoLocal " + path + ": " + e);
            return null;
        }
    }

    public static UpdateInfo getUpdateInfo(InputStream in) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            UpdateInfo info = new UpdateInfo();
            boolean root = false;
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                if (!root) {
                    root = true;
                    continue;
                }
                String tag = parser.getName();
                String text = parser.nextText().trim();
                if ("name".equals(tag)) {
                    info.name = text;
                } else if ("version".equals(tag)) {
                    info.version = text;
                } else if ("targetVersion".equals(tag)) {
                    info.targetVersion = text;
                } else if ("versionName".equals(tag)) {
                    info.versionName = text;
                } else if ("description".equals(tag)) {
                    info.description = text;
                } else if ("url".equals(tag)) {
                    info.url = text;
                } else if ("md5".equals(tag)) {
                    info.md5 = text;
                } else if ("minAiVersion".equals(tag)) {
                    info.minAiVersion = text;
                } else if ("imageUrl".equals(tag)) {
                    info.imageUrl = text;
                } else if ("forceUpdate".equals(tag)) {
                    info.setForceUpdate(text);
                } else if ("validDownload".equals(tag)) {
                    info.setValidDownload(text);
                }
            }
            return root ? info : null;
        } catch (Exception e) {
            MyLog.e(TAG, "parse: " + e);
            return null;
        }
    }
}
