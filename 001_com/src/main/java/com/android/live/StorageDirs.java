package com.android.live;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public abstract class StorageDirs {
    public static String getStorageDir(Context context, String path) {
        String d = "/titan-" + context.getPackageName();
        if (!"".equals(path)) {
            String p = path + d;
            if (ensureWritableDir(p)) {
                return p;
            }
        }
        String p = Environment.getExternalStorageDirectory().getAbsolutePath() + d;
        if (ensureWritableDir(p)) {
            return p;
        }
        return context.getFilesDir().getAbsolutePath();
    }

    private static boolean ensureWritableDir(String p) {
        File f = new File(p);
        if (!f.exists()) {
            try {
                f.mkdir();
            } catch (Throwable e) {
            }
        }
        return f.exists() && f.canRead() && f.canWrite() && f.canExecute();
    }
}
