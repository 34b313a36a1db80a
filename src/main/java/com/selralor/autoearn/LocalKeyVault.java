package com.selralor.autoearn;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Keeps the PROXIES.SX API key only on this phone: AES/GCM under a key that lives in
 * AndroidKeyStore, with the IV and ciphertext in the app's private preferences. The plain key is
 * written nowhere.
 */
final class LocalKeyVault {
    private static final String STORE = "AndroidKeyStore";
    private static final String ALIAS = "eclipse_autoearn_api_key";
    private static final String IV = "iv", CIPHERTEXT = "ciphertext";

    private LocalKeyVault() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("local_key_vault", Context.MODE_PRIVATE);
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore store = KeyStore.getInstance(STORE);
        store.load(null);
        return store;
    }

    static boolean hasKey(Context context) {
        return prefs(context).contains(CIPHERTEXT);
    }

    /** Accepts only "psx_" followed by at least one more character; anything else keeps nothing. */
    static void save(Context context, String key) throws Exception {
        if (key.length() <= 4 || !key.startsWith("psx_")) {
            throw new IllegalArgumentException("The key must look like psx_...");
        }
        KeyStore store = keyStore();
        SecretKey secret = (SecretKey) store.getKey(ALIAS, null);
        if (secret == null) {
            // Made once, inside AndroidKeyStore; it never leaves it.
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, STORE);
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build());
            secret = generator.generateKey();
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secret);
        byte[] sealed = cipher.doFinal(key.getBytes(StandardCharsets.UTF_8));
        prefs(context).edit()
                .putString(IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .putString(CIPHERTEXT, Base64.encodeToString(sealed, Base64.NO_WRAP))
                .commit();
    }

    /** Removes the kept ciphertext and deletes the AndroidKeyStore entry. */
    static void clear(Context context) throws Exception {
        prefs(context).edit().remove(IV).remove(CIPHERTEXT).commit();
        keyStore().deleteEntry(ALIAS);
    }
}
