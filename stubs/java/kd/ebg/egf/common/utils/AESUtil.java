// Replaces the EBG framework's AESUtil (kd.ebg.egf.common.utils): encrypts stored passwords with AES
// (javax.crypto), the key taken from the setting ebg.aes.key.
package kd.ebg.egf.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.config.Settings;

public final class AESUtil {

    /** Deterministic on purpose: callers compare a freshly encrypted value with the stored one. */
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private AESUtil() {
    }

    static String settingKey() {
        String key = Settings.get("ebg.aes.key");
        if (key == null || key.isEmpty()) {
            throw new IllegalStateException("The setting ebg.aes.key is missing.");
        }
        return key;
    }

    static byte[] keyBytes(String keyText, int length) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(StandardCharsets.UTF_8));
            return Arrays.copyOf(digest, length);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Cipher cipher(int mode, String keyText) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(keyBytes(keyText == null ? settingKey() : keyText, 16), "AES"));
        return cipher;
    }

    /** Base64 of the AES cipher text; null stays null. */
    public static String encrypt(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            byte[] out = cipher(Cipher.ENCRYPT_MODE, null).doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES encryption failed.", e);
        }
    }

    /** Decrypts what {@link #encrypt(String)} produced; key is the key text to use, null for the setting. */
    public static String unencryptedDesEncrypt(String encrypted, String key) {
        if (encrypted == null || encrypted.isEmpty()) {
            return encrypted;
        }
        try {
            byte[] out = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(encrypted));
            return new String(out, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalArgumentException("The value is not an encrypted text of this key.", e);
        }
    }
}
