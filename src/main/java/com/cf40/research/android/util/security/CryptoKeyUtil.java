/*
 * Each call derives the same AES-128 key from the SHA-256 digest of a fixed string, so decryptAll
 * can read back what encryptAll wrote in an earlier run. Failures in either direction surface as
 * IllegalStateException.
 */
package com.cf40.research.android.util.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the strings SharedPreferencesUtils stores: AES/CBC with a fresh random IV per value,
 * stored as Base64 of IV followed by the cipher text.
 */
public class CryptoKeyUtil {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private static SecretKeySpec key() throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest("com.cf40.research.android.preferences".getBytes(StandardCharsets.UTF_8));
        // Only the first 16 of the 32 digest bytes are used, giving a 128-bit AES key.
        return new SecretKeySpec(digest, 0, 16, "AES");
    }

    public static String encryptAll(String plain) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new IV on each call means the same plain text encrypts to different output each
            // time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Example: "abc" pads to one 16-byte block, so out holds 32 bytes and the Base64 text
            // is 44 characters; an empty string still yields one full padding block.
            byte[] out = new byte[IV_LENGTH + body.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(body, 0, out, IV_LENGTH, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("encrypt failed", e);
        }
    }

    public static String decryptAll(String encrypted) {
        try {
            byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 16 decoded bytes are the IV and the rest is the cipher text; input shorter
            // than 16 bytes makes IvParameterSpec throw IllegalArgumentException, which is caught
            // below.
            cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("decrypt failed", e);
        }
    }
}
