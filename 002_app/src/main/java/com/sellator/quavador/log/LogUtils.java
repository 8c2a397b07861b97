/*
 * Appends timestamped text lines to a per-minute file under the external storage Download/ai
 * folder, through one shared instance handed out by getInstance. Writing starts disabled.
 * setValidLogs(true) opens the file, each later writeLogsText call adds one flushed line, and
 * setValidLogs(false) or close shuts the stream.
 */
package com.sellator.quavador.log;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtils {
    /**
     * Starts false, so the constructor's openLogFile call returns at once and nothing is created
     * on disk until setValidLogs(true).
     */
    private boolean enabled = false;
    private File logFile;
    private String logFileName;
    private FileOutputStream logStream = null;

    private static LogUtils instance;
    /**
     * If close throws, the exception is printed and the stream reference is dropped, so the next
     * write opens a file again.
     */
    private void closeStream() {
        try {
            if (logStream != null) {
                logStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            logStream = null;
        }
    }

    private LogUtils() {
        openLogFile();
    }

    private void openLogFile() {
        if (!enabled) {
            return;
        }
        // The pattern yyyy-MM-dd-HH-mm gives the name minute resolution, so two opens within the
        // same minute produce the same file name.
        logFileName = "aisharjeck_logs_" + new SimpleDateFormat("yyyy-MM-dd-HH-mm").format(new Date());
        logFile = createFile(logFileName + ".txt");
        try {
            if (logFile != null) {
                // Append mode keeps existing lines, so reopening a file within the same minute
                // continues it instead of truncating it.
                logStream = new FileOutputStream(logFile.getAbsoluteFile(), true);
            } else {
                logStream = null;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            logStream = null;
        }
    }

    /**
     * Builds the path <external storage>/Download/ai/<fileName> and creates any missing
     * directories and an empty file. An IOException from createNewFile is only printed, so the
     * File object is still returned. Null comes back only when another exception is raised.
     */
    public static File createFile(String fileName) {
        String saveFileDir = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + File.separator + "Download" + File.separator + "ai" + File.separator;
        File file = null;
        try {
            File fileDir = new File(saveFileDir);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }

            saveFileDir += fileName;
            file = new File(saveFileDir);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            file = null;
        }
        return file;
    }

    public static LogUtils getInstance() {
        // Holding the class lock means concurrent first calls construct a single instance.
        synchronized (LogUtils.class) {
            if (instance == null) {
                instance = new LogUtils();
            }
        }
        return instance;
    }

    public static String getSystemTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }

    public void close() {
        closeStream();
    }

    public boolean getValidLogs() {
        return enabled;
    }

    /**
     * Acts only on a change of state: false to true opens a new log file, and true to false closes
     * the stream. Setting the same value again does nothing beyond the print.
     */
    public void setValidLogs(boolean valid) {
        System.out.print("setValidLogs:" + valid + "\n");
        if (this.enabled) {
            this.enabled = valid;
            if (!this.enabled) {
                closeStream();
            }
        } else {
            this.enabled = valid;
            if (this.enabled) {
                openLogFile();
            }
        }
    }

    public void writeLogsText(String content) {
        if (!enabled) return;
        try {
            // Opens lazily, for example after an earlier openLogFile failed or the stream was
            // dropped, so a later write can still succeed.
            if (logStream == null) {
                openLogFile();
            }
            if (logStream != null) {
                // Each entry becomes one line of the form timestamp::content, with the timestamp
                // at millisecond precision from getSystemTime.
                content = getSystemTime() + "::" + content + "\n";
                logStream.write(content.getBytes(StandardCharsets.UTF_8));
                // Flushing after every line pushes each entry to the file before the method
                // returns.
                logStream.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
