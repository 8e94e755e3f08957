/*
 * Encrypts and decrypts strings with AES-256 in CBC mode. Each call derives the key from the
 * password and salt through getKey, uses the IV passed in, and converts between UTF-8 text and
 * Base64 ciphertext. getIV gives a fixed IV for a seed, so the same value, password, salt and seed
 * always produce the same ciphertext.
 */
package ru.ip.server.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Шифрование значений полей алгоритмом AES (CBC, PKCS5): ключ выводится из пароля и соли по
 * PBKDF2, результат кодируется в Base64.
 */
public final class AESUtils {
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final String KEY_FACTORY = "PBKDF2WithHmacSHA256";
    /**
     * Key derivation runs on every encrypt and decrypt call; nothing is cached.
     */
    private static final int KEY_ITERATIONS = 65536;
    private static final int KEY_LENGTH = 256;
    private static final int IV_LENGTH = 16;

    private AESUtils() {
    }

    public static String encrypt(String value, String password, String salt, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(password, salt), new IvParameterSpec(iv));
        return Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * A value that is not Base64 throws IllegalArgumentException.
     */
    public static String decrypt(String encryptedValue, String password, String salt, byte[] iv) throws GeneralSecurityException {
        // Decoding comes first, so bad Base64 fails before any key is derived.
        byte[] encrypted = Base64.getDecoder().decode(encryptedValue);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, getKey(password, salt), new IvParameterSpec(iv));
        return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }

    /**
     * The initialization vector of a record: the first 16 bytes of the SHA-256 of its short name.
     */
    public static byte[] getIV(String seed) throws GeneralSecurityException {
        // String.valueOf turns a null seed into the text "null", so every null seed gets the same
        // IV.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(seed).getBytes(StandardCharsets.UTF_8));
        return Arrays.copyOf(digest, IV_LENGTH);
    }

    private static SecretKeySpec getKey(String password, String salt) throws GeneralSecurityException {
        // A null password or salt likewise becomes "null"; the 256-bit result is a 32-byte key,
        // which selects AES-256.
        PBEKeySpec keySpec = new PBEKeySpec(String.valueOf(password).toCharArray(),
                String.valueOf(salt).getBytes(StandardCharsets.UTF_8), KEY_ITERATIONS, KEY_LENGTH);
        byte[] key = SecretKeyFactory.getInstance(KEY_FACTORY).generateSecret(keySpec).getEncoded();
        return new SecretKeySpec(key, "AES");
    }
}
