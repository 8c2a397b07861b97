/*
 * Decrypts Base64 AES ciphertext into UTF-8 text using a key taken from a string, and prepends a
 * fixed prefix to strings.
 */
package app.mqtt;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.kobjects.base64.Base64;

public abstract class CryptoUtil {

    public static String decrypt(String encrypted, String key) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        Key aesKey = toAesKey(key);
        // Plain "AES" leaves mode and padding to the provider's default, so the encrypting side
        // must use the same one.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, aesKey);
        byte[] decrypt = Base64.decode(encrypted);
        return new String(cipher.doFinal(decrypt), StandardCharsets.UTF_8);
    }

    /**
     * Key bytes come from the platform default charset; AES needs 16, 24 or 32 of them, otherwise
     * init throws InvalidKeyException.
     */
    private static Key toAesKey(String plainKey) {
        return new SecretKeySpec(plainKey.getBytes(), "AES");
    }

    public static String addPrefix(String apl) {
        return "XXXXXXXX" + apl;
    }
}
