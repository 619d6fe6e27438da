// Stand-in for the Getui push SDK (com.igexin, not served by a registry): own small implementation.
package com.igexin.push.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a fixed local key, for values the SDK keeps on the device.
 */
public class EncryptUtils {

    private static final SecretKeySpec KEY = new SecretKeySpec(
            "push-store-key16".getBytes(StandardCharsets.US_ASCII), "AES");

    public static byte[] getBytesEncrypted(byte[] data) {
        return run(Cipher.ENCRYPT_MODE, data);
    }

    public static byte[] getBytesDecrypted(byte[] data) {
        return run(Cipher.DECRYPT_MODE, data);
    }

    private static byte[] run(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, KEY);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
