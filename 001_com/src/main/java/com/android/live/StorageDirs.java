package com.android.live;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public abstract class StorageDirs {
    public static String getStorageDir(Context context, String path) {
        String folderName = "/titan-" + context.getPackageName();
        if (!"".equals(path)) {
            String dirPath = path + folderName;
            if (ensureWritableDir(dirPath)) {
                return dirPath;
            }
        }
        String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + folderName;
        if (ensureWritableDir(dirPath)) {
            return dirPath;
        }
        return context.getFilesDir().getAbsolutePath();
    }

    private static boolean ensureWritableDir(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            try {
                dir.mkdir();
            } catch (Throwable e) {
            }
        }
        return dir.exists() && dir.canRead() && dir.canWrite() && dir.canExecute();
    }
}
