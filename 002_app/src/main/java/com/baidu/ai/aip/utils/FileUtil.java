package com.baidu.ai.aip.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileUtil {

    /**
     * Read local file content as string.
     *
     * @param filePath Local file path.
     * @return Local file content(String format).
     * @throws IOException Exception when read file.
     */
    public static String readFileAsString(String filePath) throws IOException {
        File file = new File(filePath);
        if (!file.exists()) {
            throw new FileNotFoundException(filePath);
        }
        // Files over 1 GiB (1024 * 1024 * 1024 = 1,073,741,824 bytes) are rejected, so the int
        // cast of the length below stays in range.
        if (file.length() > 1024 * 1024 * 1024) {
            throw new IOException("File is too large");
        }
        StringBuilder sb = new StringBuilder((int) (file.length()));
        // Create file input stream.
        FileInputStream fis = new FileInputStream(filePath);
        // Define read data from file seg content buffer.
        byte[] buf = new byte[1024];
        int len = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((len = fis.read(buf)) > 0) {
            bos.write(buf, 0, len);
        }
        sb.append(new String(bos.toByteArray()));
        // Close file input stream.
        fis.close();
        // A missing file throws FileNotFoundException before any stream is opened, and an empty
        // file returns an empty string.
        return sb.toString();
    }

    /**
     * Read file.
     *
     * @param filePath local file path.
     * @return byte[] data of file.
     * @throws IOException Exception when read file.
     */
    public static byte[] readFileByBytes(String filePath) throws IOException {
        File file = new File(filePath);
        if (!file.exists()) {
            throw new FileNotFoundException(filePath);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream((int) file.length());
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            short bufSize = 1024;
            byte[] buffer = new byte[bufSize];
            int len1;
            // Only -1 ends the loop, so a read that returns zero bytes just reads again.
            while (-1 != (len1 = in.read(buffer, 0, bufSize))) {
                bos.write(buffer, 0, len1);
            }
            return bos.toByteArray();
        } finally {
            // A failure to close the input is printed rather than thrown, so the output buffer is
            // still closed.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            bos.close();
        }
    }
}
