/*
 * Applies a repeating-key XOR to bytes and decodes Base64 text through it into a string. xorBytes
 * changes the given array in place and returns that same array. decryptString decodes, XORs and
 * builds a UTF-8 string, falling back to the platform charset.
 */
package com.android.live;

import java.io.UnsupportedEncodingException;

/**
 * @ClassName XorCipher
 * @Description XOR加密解密工具
 */
public final class XorCipher {
    /**
     * XOR字节数组
     * @param data 字节数组
     * @param key 密钥
     * @return 处理后的数组
     */
    public static byte[] xorBytes(byte[] data, String key) {
        int dataLen = data.length;
        int keyLen = key.length();
        int keyIdx = 0;
        
        for (int i = 0; i < dataLen; i++) {
            // The key index wraps, so with a 5-byte input and key "ab" the key positions used are
            // 0, 1, 0, 1, 0; an empty key makes key.charAt(0) throw.
            if (keyIdx >= keyLen) {
                keyIdx = 0;
            }
            // Only the low 8 bits of each key char affect the result, because of the cast to byte.
            data[i] = (byte) (data[i] ^ key.charAt(keyIdx));
            keyIdx++;
        }
        
        return data;
    }

    /**
     * XOR解密字符串
     * @param encrypted Base64编码的加密字符串
     * @param key 密钥
     * @return 解密后的字符串
     */
    public String decryptString(String encrypted, String key) {
        String result;
        
        try {
            byte[] encryptedBytes = Base64Utils2.decode(encrypted, 2);
            byte[] decryptedBytes = xorBytes(encryptedBytes, key);
            result = new String(decryptedBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The bytes are decoded again because the first array was already XORed in place.
            byte[] encryptedBytes = Base64Utils2.decode(encrypted, 2);
            byte[] decryptedBytes = xorBytes(encryptedBytes, key);
            result = new String(decryptedBytes);
        }

        return result;
    }
}
