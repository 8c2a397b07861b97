package com.sellator.quavador.download;

import android.content.Context;

import com.sellator.quavador.log.MyLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL into a folder, under the last part of the URL's path. The constructor asks the
 * server for the length (and throws when it can't); download() then fetches the file and returns
 * when it is complete. The threads count is taken for the callers' sake: one connection is used.
 */
public class Downloader {
    private static final String TAG = "Downloader";
    private final String downloadUrl;
    private final File saveFile;
    private int fileSize = 0;
    private int downloadSize = 0;

    public Downloader(Context context, String downloadUrl, File fileSaveDir, int threadNum, boolean deleteOld) throws Exception {
        this.downloadUrl = downloadUrl;
        if (!fileSaveDir.exists()) {
            fileSaveDir.mkdirs();
        }
        String path = new URL(downloadUrl).getPath();
        this.saveFile = new File(fileSaveDir, path.substring(path.lastIndexOf('/') + 1));
        if (deleteOld && saveFile.exists()) {
            saveFile.delete();
        }
        HttpURLConnection conn = open();
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new RuntimeException("server response " + conn.getResponseCode() + ": " + downloadUrl);
            }
            fileSize = conn.getContentLength();
            if (fileSize <= 0) {
                throw new RuntimeException("unknown file size: " + downloadUrl);
            }
        } finally {
            conn.disconnect();
        }
    }

    private HttpURLConnection open() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        return conn;
    }

    public int getFileSize() {
        return fileSize;
    }

    /** Returns the number of bytes written; the listener (may be null) hears the running total. */
    public int download(DownloadProgressListener listener) throws Exception {
        HttpURLConnection conn = open();
        try {
            InputStream in = conn.getInputStream();
            FileOutputStream out = new FileOutputStream(saveFile);
            try {
                byte[] buffer = new byte[8192];
                int len;
                downloadSize = 0;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    downloadSize += len;
                    if (listener != null) {
                        listener.onDownloadSize(downloadSize);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            conn.disconnect();
        }
        MyLog.d(TAG, "downloaded " + downloadSize + "/" + fileSize + " " + saveFile);
        return downloadSize;
    }
}
