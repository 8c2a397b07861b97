/*
 * Computes MD5 digests as lowercase hex, either over a file's bytes or over a string. getFileMD5
 * pads a BigInteger to 32 hex digits, while getMD5 builds two digits per byte with toHexString,
 * and both give the same text for the same bytes.
 */
package com.sellator.quavador.utils;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    // convert byte to 16进制
    private static String toHexString(byte[] b) {
        StringBuilder hexString = new StringBuilder();
        for (int i = 0, len = b.length; i < len; i++) {
            int v = b[i];
            // Bytes are signed, so -1 becomes 255 and prints as "ff", and the zero pad below makes
            // 10 print as "0a" rather than "a".
            if (v < 0) {
                v += 256;
            }
            if (v < 16) {
                hexString.append("0");
            }
            hexString.append(Integer.toHexString(v));
        }
        return hexString.toString();
    }


    public static String getFileMD5(File file) {
        // Directories and missing paths return null, as does any read or digest failure caught
        // below.
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest;
        FileInputStream in;
        byte[] buffer = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Signum 1 keeps the digest positive, and %032x restores the leading zeros that BigInteger
        // drops, so the result is always 32 characters.
        BigInteger bigInt = new BigInteger(1, digest.digest());
        return String.format("%032x", bigInt);
    }

    /**
     * 返回md5
     *
     * @param message message
     * @return md5
     */
    public static String getMD5(String message) {
        String md5 = "";
        try {
            // 创建一个提供信息摘要算法的对象，初始化为md5算法对象
            MessageDigest md = MessageDigest.getInstance("MD5");
            // 计算后获得字节数组
            byte[] bytes = md.digest(message.getBytes());
            // 把数组每一字节换成16进制连成md5字符串
            md5 = toHexString(bytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }
}
