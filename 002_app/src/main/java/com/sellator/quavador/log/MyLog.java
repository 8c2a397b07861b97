package com.sellator.quavador.log;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;

/**
 * Each call writes to logcat and also hands a "[X]tag:message" line to LogUtils, which drops it
 * unless file logging is enabled. The level constants have the same values as android.util.Log's.
 */
public final class MyLog {
    public static final int ASSERT = 7;
    public static final int DEBUG = 3;
    public static final int ERROR = 6;
    public static final int INFO = 4;
    public static final int VERBOSE = 2;
    public static final int WARN = 5;

    public static int d(String str, String str2) {
        LogUtils.getInstance().writeLogsText("[D]"+ str + ":" + str2);
        return Log.d(str, str2);
    }

    public static int e(String str, String str2) {
        LogUtils.getInstance().writeLogsText("[E]"+ str + ":" + str2);
        return Log.e(str, str2);
    }

    /**
     * Returns an empty string for null and for any throwable whose cause chain holds an
     * UnknownHostException. Such failures then add only a trailing newline to the file line.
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

    public static int i(String str, String str2) {
        LogUtils.getInstance().writeLogsText("[I]"+ str + ":" + str2);
        return Log.i(str, str2);
    }

    public static int v(String str, String str2) {
        LogUtils.getInstance().writeLogsText("[V]"+ str + ":" + str2);
        return Log.v(str, str2);
    }

    public static int w(String str, String str2) {
        LogUtils.getInstance().writeLogsText("[W]"+ str + ":" + str2);
        return Log.w(str, str2);
    }

    public static int d(String str, String str2, Throwable tr) {
        LogUtils.getInstance().writeLogsText("[D]"+ str + ":" + str2 + "\n" + getStackTraceString(tr));
        return Log.d(str, str2, tr);
    }

    public static int e(String str, String str2, Throwable tr) {
        LogUtils.getInstance().writeLogsText("[E]"+ str + ":" + str2 + "\n" + getStackTraceString(tr));
        return Log.e(str, str2, tr);
    }

    public static int i(String str, String str2, Throwable tr) {
        LogUtils.getInstance().writeLogsText("[I]"+ str + ":" + str2 + "\n" + getStackTraceString(tr));
        return Log.i(str, str2, tr);
    }

    public static int v(String str, String str2, Throwable tr) {
        LogUtils.getInstance().writeLogsText("[V]"+ str + ":" + str2 + "\n" + getStackTraceString(tr));
        return Log.v(str, str2, tr);
    }

    public static int w(String str, String str2, Throwable tr) {
        LogUtils.getInstance().writeLogsText("[W]"+ str + ":" + str2 + "\n" + getStackTraceString(tr));
        return Log.w(str, str2, tr);
    }

    /**
     * There is no message part here, so the stack trace follows "tag:" directly.
     */
    public static int w(String str, Throwable tr) {
        LogUtils.getInstance().writeLogsText("[W]"+ str + ":" + getStackTraceString(tr));
        return Log.w(str, tr);
    }
}
