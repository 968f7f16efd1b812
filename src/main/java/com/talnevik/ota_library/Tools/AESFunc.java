package com.talnevik.ota_library.Tools;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 decryption of firmware files with the key the library stores.
 */
public class AESFunc {
    /**
     * Decrypts data, a whole number of 16-byte blocks, in ECB mode without padding; the result is
     * as long as the input. Null when it cannot be decrypted.
     */
    public static byte[] decryptPack(byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            Log.w("AESFunc", e.toString());
            return null;
        }
    }
}
