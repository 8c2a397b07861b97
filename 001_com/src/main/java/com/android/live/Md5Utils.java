/*
 * Computes MD5 digests as lowercase 32-character hex strings, either over a file's bytes or over a
 * string encoded in the platform default charset. fileMd5 reports every failure, including a
 * missing file, as an empty string. stringMd5 throws a RuntimeException when the MD5 algorithm is
 * unavailable.
 */
package com.android.live;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Md5Utils {

    public static String fileMd5(String filename) {
        String value = "";

        FileInputStream fis = null;

        try {
            File file = new File(filename);

            if (!file.exists()) {
                return "";
            }

            // Algorithm names are matched case-insensitively by MessageDigest, so "md5" finds the
            // same digest as "MD5".
            MessageDigest md5Digest = MessageDigest.getInstance("md5");
            fis = new FileInputStream(file);
            // The buffer size only sets the read chunk size. The digest is the same for any size
            // because update is given the actual length read.
            byte[] buffer = new byte[63];
            int length = -1;

            while ((length = fis.read(buffer)) != -1) {
                md5Digest.update(buffer, 0, length);
            }

            byte[] md5Bytes = md5Digest.digest();

            StringBuilder hexValue = new StringBuilder();

            for (int i = 0; i < md5Bytes.length; i++) {
                // Masking turns a signed byte into 0 to 255, e.g. -1 becomes 255 and prints as
                // "ff".
                int val = md5Bytes[i] & 0xff;

                // Pads single-digit values so each byte takes two characters, e.g. 10 becomes
                // "0a", keeping the result 32 characters long.
                if (val < 16) {
                    hexValue.append("0");
                }

                hexValue.append(Integer.toHexString(val));
            }

            value = hexValue.toString();
        } catch (Exception e) {
            e.printStackTrace();
            value = "";
        } finally {
            // The stream is closed on every path once it was opened, including after a read error.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return value;
    }


    public static String stringMd5(String str_source) {

        String re_md5 = "";

        try {

            MessageDigest md5 = MessageDigest.getInstance("MD5");

            md5.reset();

            // The hashed bytes depend on the default charset. A null str throws a
            // NullPointerException, which is not caught here.
            md5.
                    update(str_source.
                            getBytes(Charset.defaultCharset()));

            byte[] result = md5.digest();


            re_md5 = bytesToHex(result);


        } catch (NoSuchAlgorithmException e) {


            // Wraps the checked exception so callers need not declare it.
            throw new RuntimeException(e);

        }

        return re_md5;

    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder md5str = new StringBuilder();
        //把数组每一字节换成16进制连成md5字符串
        int digital;
        for (int i = 0; i < bytes.length; i++) {
            digital = bytes[i];

            // Same effect as masking with 0xff: -1 plus 256 gives 255.
            if (digital < 0) {
                digital += 256;
            }
            if (digital < 16) {
                md5str.append("0");
            }
            md5str.append(Integer.toHexString(digital));
        }
        return md5str.toString();
    }
}
