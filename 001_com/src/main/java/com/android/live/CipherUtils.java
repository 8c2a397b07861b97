/*
 * Does symmetric encryption with two process-wide Cipher objects. The static initializer builds
 * both from a constant algorithm name and key when the class loads. encrypt and decrypt each pass
 * a whole buffer through one of them with doFinal. Callers get null whenever a step fails.
 */
package com.android.live;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * 对称加密工具类
 *
 */
public abstract class CipherUtils {

    /** 加密算法 */
    public static final String ALGORITHM = EncodedConstants.encodedTextW;

    /** 密钥 */
    public static final String SECRET_KEY = EncodedConstants.encodedTextY;

    /** 用于加密的Cipher */
    public static Cipher encryptCipher = null;

    /** 用于解密的Cipher */
    public static Cipher decryptCipher = null;

    static {
        try {
            // The key bytes come from the platform default charset and are passed to SecretKeySpec
            // unchanged.
            byte[] secretKeyByte = SECRET_KEY.getBytes();
            SecretKeySpec spec = new SecretKeySpec(secretKeyByte, ALGORITHM);

            encryptCipher = Cipher.getInstance(ALGORITHM);
            encryptCipher.init(Cipher.ENCRYPT_MODE, spec);

            decryptCipher = Cipher.getInstance(ALGORITHM);
            decryptCipher.init(Cipher.DECRYPT_MODE, spec);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
    }

    /**
     * 解密
     *
     * @param encryptData
     * 密文
     * @return 解密后数据
     */
    public static String decrypt(byte[] encryptData) {
        try {
            // doFinal processes the whole input and resets the cipher, so the same instance can
            // serve the next call.
            byte[] decryptData = decryptCipher.doFinal(encryptData);
            // The plaintext bytes are decoded with the platform default charset, so encrypt and
            // decrypt must agree on it.
            return new String(decryptData, Charset.defaultCharset());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 加密
     *
     * @param plaintextData
     * 待加密的数据
     * @return 加密后的数据
     */
    public static byte[] encrypt(byte[] plaintextData) {
        try {
            byte[] encryptData = encryptCipher.doFinal(plaintextData);
            return encryptData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
