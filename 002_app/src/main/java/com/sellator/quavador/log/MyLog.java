/*
 * Sends each log call to two places. It first writes a line tagged with a level letter, such as
 * [E]tag:msg, to the file kept by the LogUtils singleton. It then passes the same arguments to
 * android.util.Log and returns that call's result. File lines are skipped while LogUtils is
 * disabled, but the system log call still happens.
 */
package com.sellator.quavador.log;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;

public final class MyLog {
    /**
     * These values match the priority constants of android.util.Log.
     */
    public static final int ASSERT = 7;
    public static final int DEBUG = 3;
    public static final int ERROR = 6;
    public static final int INFO = 4;
    public static final int VERBOSE = 2;
    public static final int WARN = 5;

    public static int d(String tag, String msg) {
        LogUtils.getInstance().writeLogsText("[D]"+ tag + ":" + msg);
        return Log.d(tag, msg);
    }

    public static int e(String tag, String msg) {
        LogUtils.getInstance().writeLogsText("[E]"+ tag + ":" + msg);
        return Log.e(tag, msg);
    }

    /**
     * Returns the empty string for null, and also when any throwable in the cause chain is an
     * UnknownHostException. Otherwise it captures tr's full printStackTrace output, causes
     * included, as a string.
     */
    public static String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }
        for (Throwable t = tr; t != null; t = t.getCause()) {
            if (t instanceof UnknownHostException) {
                return "";
            }
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    public static int i(String tag, String msg) {
        LogUtils.getInstance().writeLogsText("[I]"+ tag + ":" + msg);
        return Log.i(tag, msg);
    }

    public static int v(String tag, String msg) {
        LogUtils.getInstance().writeLogsText("[V]"+ tag + ":" + msg);
        return Log.v(tag, msg);
    }

    public static int w(String tag, String msg) {
        LogUtils.getInstance().writeLogsText("[W]"+ tag + ":" + msg);
        return Log.w(tag, msg);
    }

    public static int d(String tag, String msg, Throwable tr) {
        // The trace goes on its own line. With a null tr the trace string is empty, so the file
        // entry ends with a blank line once writeLogsText adds its newline.
        LogUtils.getInstance().writeLogsText("[D]"+ tag + ":" + msg + "\n" + getStackTraceString(tr));
        return Log.d(tag, msg, tr);
    }

    public static int e(String tag, String msg, Throwable tr) {
        LogUtils.getInstance().writeLogsText("[E]"+ tag + ":" + msg + "\n" + getStackTraceString(tr));
        return Log.e(tag, msg, tr);
    }

    public static int i(String tag, String msg, Throwable tr) {
        LogUtils.getInstance().writeLogsText("[I]"+ tag + ":" + msg + "\n" + getStackTraceString(tr));
        return Log.i(tag, msg, tr);
    }

    public static int v(String tag, String msg, Throwable tr) {
        LogUtils.getInstance().writeLogsText("[V]"+ tag + ":" + msg + "\n" + getStackTraceString(tr));
        return Log.v(tag, msg, tr);
    }

    public static int w(String tag, String msg, Throwable tr) {
        LogUtils.getInstance().writeLogsText("[W]"+ tag + ":" + msg + "\n" + getStackTraceString(tr));
        return Log.w(tag, msg, tr);
    }

    public static int w(String tag, Throwable tr) {
        // Unlike the three-argument forms, no newline separates tag and trace, so the trace text
        // starts right after the colon.
        LogUtils.getInstance().writeLogsText("[W]"+ tag + ":" + getStackTraceString(tr));
        return Log.w(tag, tr);
    }
}
