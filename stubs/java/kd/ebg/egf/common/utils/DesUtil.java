// Replaces the EBG framework's DesUtil (kd.ebg.egf.common.utils): encrypts uploaded certificates for storage with
// Triple DES (javax.crypto), the key derived from the setting ebg.aes.key and the tenant id.
package kd.ebg.egf.common.utils;

import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class DesUtil {

    private DesUtil() {
    }

    private static Cipher cipher(int mode, String customId) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        byte[] key = AESUtil.keyBytes(AESUtil.settingKey() + "/" + customId, 24);
        cipher.init(mode, new SecretKeySpec(key, "DESede"));
        return cipher;
    }

    /** Base64 of the encrypted certificate bytes. */
    public static String encryptProxyCert(byte[] content, String customId) {
        try {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, customId).doFinal(content));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Certificate encryption failed.", e);
        }
    }

    /** The certificate bytes back from {@link #encryptProxyCert(byte[], String)}'s text. */
    public static byte[] decryptProxyCert(String encrypted, String customId) {
        try {
            return cipher(Cipher.DECRYPT_MODE, customId).doFinal(Base64.getDecoder().decode(encrypted));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalArgumentException("The value is not an encrypted certificate of this tenant.", e);
        }
    }
}
