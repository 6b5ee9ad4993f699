package com.connectsdk.samsung.crypto;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AES of the H/J TV's socket messages: the session key from the PIN pairing, in ECB mode with
 * the transformation the caller names (the code passes AES/ECB/PKCS5Padding).
 */
public class AES2 {

    public static byte[] encryptECBv2(byte[] key, String plain, String transformation) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] decryptECBv2(byte[] key, byte[] data, String transformation) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }
}
