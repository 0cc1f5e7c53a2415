/*
 * Encrypts and decrypts short strings with an AES-GCM key kept in the Android Keystore under a
 * fixed alias, creating that key on first use. Both public methods fetch the key through key().
 * Both return an empty string on any failure, so callers cannot tell a failure from empty input.
 * The encrypted form is Base64 text that carries its own IV, so decrypt needs only that string.
 */
package com.tallavio.zhiji;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class SecureStore {
    private static final String ALIAS = "tallavio_zhiji_api";
    private SecureStore() {}

    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore provider must be loaded before it can be queried, and it takes no
        // input stream.
        ks.load(null);
        // A key is generated only when the alias is absent; later calls reuse it. If the key is
        // ever removed, a new one is made and earlier ciphertexts no longer decrypt.
        if (!ks.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                    ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build();
            generator.init(spec);
            generator.generateKey();
        }
        return (SecretKey) ks.getKey(ALIAS, null);
    }

    // Output layout before Base64: [iv length (1 byte)][iv][ciphertext + tag].
    public static String encrypt(String plain) {
        if (plain == null || plain.isEmpty()) return "";
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the cipher generates a fresh random one on each call, and it
            // is read back on the next line.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] iv = cipher.getIV();
            byte[] data = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[1 + iv.length + data.length];
            // The IV length is stored in the first byte so decrypt can split the IV from the
            // ciphertext.
            out[0] = (byte) iv.length;
            System.arraycopy(iv, 0, out, 1, iv.length);
            System.arraycopy(data, 0, out, 1 + iv.length, data.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) { return ""; }
    }

    public static String decrypt(String encrypted) {
        if (encrypted == null || encrypted.isEmpty()) return "";
        try {
            byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
            // The first byte gives the IV length; the rest after the IV is ciphertext with its
            // authentication tag.
            int ivLength = in[0];
            byte[] iv = new byte[ivLength];
            byte[] data = new byte[in.length - 1 - ivLength];
            System.arraycopy(in, 1, iv, 0, ivLength);
            System.arraycopy(in, 1 + ivLength, data, 0, data.length);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag length is used, matching the default tag the cipher appended when
            // encrypting.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            // doFinal checks the tag, so altered data or a different key throws and the method
            // returns an empty string.
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) { return ""; }
    }
}
