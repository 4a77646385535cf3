/*
 * Hex-encodes MD5 digests and AES-encrypts UTF-8 text into Base64 without line breaks. The key
 * helper uses the first 16 hex characters of an MD5 as the AES key. Security exceptions are
 * rethrown unchecked.
 */
package com.lordavia.crypto.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * MD5 digests and AES-128 (ECB, PKCS5 padding, Base64 output) for the CMCC requests.
 */
public class CryptoUtils {
    public static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking makes the byte unsigned and %02x pads it, so 0x0a gives "0a" and the
                // result is always 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String md5HexFast(String text) {
        return md5Hex(text);
    }

    public static String encryptAes(String plain, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The key's UTF-8 bytes must be 16, 24 or 32 long, or init fails with an
            // IllegalStateException.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encryptAesWithMd5Key(String appKey, String plain) {
        // App key first, plain text second; sixteen hex characters are sixteen ASCII bytes, an
        // AES-128 key.
        return encryptAes(plain, md5Hex(appKey).substring(0, 16));
    }
}
