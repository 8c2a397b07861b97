/*
 * Streams a download response into a file under a fixed directory and name, reporting progress as
 * it goes. parseResponse hands straight to writeToFile. writeToFile copies the stream in 2048-byte
 * chunks and posts a progress callback per chunk to the request manager's executor.
 */
package com.android.live;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class FileDownloadCallback extends AdDownloadListener {

    private String saveDir;
    private String fileName;

    public FileDownloadCallback(String saveDir, String fileName) {
        this.saveDir = saveDir;
        this.fileName = fileName;
    }

    @Override
    public File parseResponse(com.wellemex.utils.okhttp3.y response, int id) throws IOException {
        return writeToFile(response, id);
    }

    /**
     * 将网络响应写成本地文件
     */
    public File writeToFile(com.wellemex.utils.okhttp3.y response, int id) throws IOException {
        // With a 5000-byte body, progress is reported as 2048/5000≈0.41, 4096/5000≈0.82, then
        // 5000/5000=1.0.
        byte[] buf = new byte[2048];
        InputStream is = null;
        FileOutputStream fos = null;

        try {
            is = response.c().c();
            final long contentLength = response.c().o();
            long sum = 0;

            File dir = new File(saveDir);
            if (!dir.exists()) {
                // The mkdirs result is not checked; if the directory still does not exist, the
                // FileOutputStream constructor throws.
                dir.mkdirs();
            }
            File file = new File(dir, fileName);
            // An existing file with the same name is overwritten from the start.
            fos = new FileOutputStream(file);
            int len = 0;
            while ((len = is.read(buf)) != -1) {
                sum += len;
                // The running total is copied into a fresh local per chunk so each runnable
                // reports the count at its own point in the loop.
                long current = sum;
                fos.write(buf, 0, len);
                // Progress runs on the executor rather than the reading thread, so callbacks can
                // arrive after the file has been returned.
                RequestManager.getDefaultInstance().getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        onProgress(current * 1.0f / contentLength, contentLength, id);
                    }
                });
            }
            fos.flush();
            return file;
        } finally {
            // Both closes are attempted and their errors ignored; an IOException from reading or
            // writing still propagates to the caller after cleanup.
            try {
                response.c().close();
                if (is != null)
                    is.close();
            } catch (IOException e) {
            }
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
            }
        }
    }
}
