package com.galneno.controls.objects;

import android.util.Base64;

import com.galneno.controls.statics.ErrorHandler;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with a 128-bit key derived from a key text and a salt by
 * PBKDF2WithHmacSHA1. Encrypted text is the Base64 (NO_WRAP) of the cipher bytes. The same key,
 * salt and iv must be given to decrypt what was encrypted.
 */
public class Encryption {
    private static final String ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final int ITERATIONS = 1000;
    private static final int KEY_LENGTH = 128;

    private final SecretKey secret_key;
    private final byte[] iv;

    private Encryption(SecretKey secret_key, byte[] iv) {
        this.secret_key = secret_key;
        this.iv = iv;
    }

    /**
     * Returns null when the key cannot be derived, for example for a null key or salt, or when the
     * iv is not 16 bytes long.
     */
    public static Encryption getDefault(String key, String salt, byte[] iv) {
        try {
            if (iv == null || iv.length != 16) return null;
            SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_ALGORITHM);
            PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), ITERATIONS, KEY_LENGTH);
            byte[] key_bytes = factory.generateSecret(spec).getEncoded();
            return new Encryption(new SecretKeySpec(key_bytes, "AES"), iv.clone());
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return null;
        }
    }

    /**
     * Encrypts the UTF-8 bytes of the text. Returns null for null text or on failure.
     */
    public String encryptOrNull(String data) {
        try {
            if (data == null) return null;
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, secret_key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return null;
        }
    }

    /**
     * Reverses encryptOrNull. Returns null for null text, text that is not Base64, or text that
     * was not encrypted with the same key, salt and iv (when the padding does not check out).
     */
    public String decryptOrNull(String data) {
        try {
            if (data == null) return null;
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, secret_key, new IvParameterSpec(iv));
            byte[] decrypted = cipher.doFinal(Base64.decode(data, Base64.DEFAULT));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return null;
        }
    }
}
