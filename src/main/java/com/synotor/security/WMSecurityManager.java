/*
 * Every public method only chooses the key text, either the stored security key alone or the key
 * joined with a token. It then passes that text to encrypt or decrypt, which share keyFor and the
 * static random source. setSecurityKey must run before any other call, since all four public
 * methods read the static key it stores. The key is process-wide, so changing it affects every
 * later call.
 */
package com.synotor.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of stored values and of the game server's payloads. Uses only JVM classes,
 * so the game-server stand-in can use the same class.
 *
 * Algorithm: AES-256-GCM with a 128-bit tag. The key is SHA-256 of the UTF-8 security key, or,
 * with a token, SHA-256 of the UTF-8 text securityKey + ":" + token. A fresh random 12-byte IV is
 * put in front of the ciphertext, and the whole is returned as standard Base64
 * (java.util.Base64, no line breaks). Encrypting the same text twice gives different results;
 * nothing compares encrypted values.
 *
 * Decrypting text that is not Base64, was made with another key or was changed throws a
 * RuntimeException; PreferencesManager.getSavedValue relies on that to reset a bad value.
 */
public class WMSecurityManager {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * Twelve bytes is the nonce length GCM uses directly; decrypt reads exactly this many bytes
     * back from the front of the input.
     */
    private static final int IV_LENGTH = 12;
    /**
     * The cipher appends the full 16-byte authentication tag to every ciphertext.
     */
    private static final int TAG_BITS = 128;

    /**
     * One generator is shared and reused for every IV.
     */
    private static final SecureRandom random = new SecureRandom();

    private static String securityKey;

    public static void setSecurityKey(String key) {
        securityKey = key;
    }

    public static String encryptString(String data) {
        return encrypt(data, securityKey);
    }

    public static String decryptString(String data) {
        return decrypt(data, securityKey);
    }

    /**
     * The token is null for the session request, which then uses the security key alone.
     */
    public static String encryptStringWithAuth(String data, String token) {
        return encrypt(data, token == null ? securityKey : securityKey + ":" + token);
    }

    public static String decryptStringWithAuth(String data, String token) {
        return decrypt(data, token == null ? securityKey : securityKey + ":" + token);
    }

    private static SecretKeySpec keyFor(String keyText) throws Exception {
        // A SHA-256 digest is always 32 bytes, so key text of any length yields an AES-256 key.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }

    private static String encrypt(String data, String keyText) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // A new IV on every call is required because GCM must not reuse an IV with the same
            // key.
            cipher.init(Cipher.ENCRYPT_MODE, keyFor(keyText), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));

            // The layout is 12 IV bytes followed by the ciphertext with its 16-byte tag, so a
            // 5-byte text gives 12 + 5 + 16 = 33 bytes, or 44 Base64 characters.
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            // Any checked exception from the cipher classes is rethrown unchecked, so callers need
            // no try block.
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    private static String decrypt(String data, String keyText) {
        try {
            byte[] in = Base64.getDecoder().decode(data);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The IV is read from the first 12 bytes of the decoded input.
            cipher.init(Cipher.DECRYPT_MODE, keyFor(keyText), new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
            // doFinal checks the tag before it returns any text, so a changed byte or a wrong key
            // fails here; input shorter than the IV fails even earlier.
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("Decryption failed", e);
        }
    }
}
