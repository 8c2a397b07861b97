/*
 * Compresses a byte array with GZIP entirely in memory. If anything throws, including on a null
 * input, it prints the stack trace and returns null.
 */
package com.android.live;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public abstract class GzipUtils {
    public static byte[] gzipCompress(byte[] bytes) {
        GZIPOutputStream zipStream;
        ByteArrayOutputStream outputStream;
        zipStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            zipStream = new GZIPOutputStream(outputStream);
            zipStream.write(bytes);
            // The GZIP stream is closed before toByteArray so that its trailer reaches the buffer;
            // reading the buffer earlier would give truncated output.
            zipStream.close();
            outputStream.close();
            return outputStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (zipStream != null) {
                try {
                    zipStream.close();
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                }
            }
        }
    }
}
