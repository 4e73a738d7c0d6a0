/*
 * Encrypts one string with DES and returns it as lowercase hex. There is one static method and no
 * state.
 */
package com.talletia.feedback.sdk;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES for the client info sent to the feedback portal. The key's first 8 bytes are used; the
 * result is hex, so it goes into the URL query as it is.
 */
public class DESCodec {

    public static String encrypt(String plain, String key) throws Exception {
        // DESKeySpec reads the first 8 bytes of the key's UTF-8 form and throws if there are
        // fewer.
        SecretKey secretKey = SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(key.getBytes("UTF-8")));
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new SecureRandom());
        // PKCS5 padding rounds up to the next multiple of 8 and always adds at least one byte: 5
        // bytes become 8, and 8 become 16.
        byte[] data = cipher.doFinal(plain.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            // Masking with 0xff gives two hex digits per byte, so -1 becomes "ff".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
