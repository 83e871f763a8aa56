/*
 * Encrypts and decrypts single text values with a lazily loaded AES key, keeping ciphertexts and
 * the key in two separate preferences files. Both public methods are synchronized, so the cached
 * key is only touched by one thread at a time. Each key() call reuses the cached key, loads the
 * stored one, or generates and stores a new one, which wipes the value file. Reads turn any format
 * or decryption failure into null, while writes turn an encryption failure into
 * IllegalStateException.
 */
package com.brivirex.sdk.internal.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivirex.sdk.internal.common.JsonSerializer;
import com.brivirex.sdk.utils.Logger;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Text values kept encrypted at rest: each value is stored as Base64 of a 12-byte IV followed by
 * its AES/GCM ciphertext, with the key name as associated data. The AES key is made once and kept
 * in a private preferences file of its own.
 */
public class SecurePreferencesStorage {
    private static final String TAG = "SecurePreferencesStorage";
    public static final String PREFERENCES_NAME = "candlestick.sdk.secure-preferences";
    public static final String KEY_PREFERENCES_NAME = "candlestick.sdk.secure-preferences.key";
    private static final String KEY_ENTRY = "aes-key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * The IV length fixes the prefix that getString splits off. A stored value must be longer than
     * this to hold any ciphertext.
     */
    private static final int IV_LENGTH = 12;
    /**
     * doFinal appends a 16-byte tag. For example, "hi" gives 2 + 16 = 18 bytes, plus the 12-byte
     * IV makes 30 bytes, stored as 40 Base64 characters.
     */
    private static final int TAG_BITS = 128;

    public final SharedPreferences preferences;
    public final SharedPreferences keyPreferences;
    public final Logger logger;
    private final SecureRandom random = new SecureRandom();
    /**
     * Set on the first successful key() call and reused afterwards. It is only read or written
     * inside the synchronized methods.
     */
    private SecretKey secretKey;

    public SecurePreferencesStorage(@NonNull Context context, @NonNull Logger logger, @NonNull JsonSerializer serializer) {
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        this.keyPreferences = context.getSharedPreferences(KEY_PREFERENCES_NAME, Context.MODE_PRIVATE);
        this.logger = logger;
    }

    /** The decrypted value under key, or null when there is none or it cannot be decrypted. */
    @Nullable
    public synchronized String getString(@NonNull String key) {
        String stored = preferences.getString(key, null);
        if (stored == null) {
            return null;
        }
        try {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            // Twelve bytes or fewer can hold no ciphertext at all, so such a value is reported as
            // a decryption failure.
            if (data.length <= IV_LENGTH) {
                throw new GeneralSecurityException("Value too short.");
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            // The key name is bound as associated data, so a value copied under another key fails
            // the tag check and reads as null.
            cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // IllegalArgumentException covers stored text that is not valid Base64. The bad entry
            // is left in place, and each later read logs again and returns null.
            logger.e(TAG, "Failed to decrypt '" + key + "'.", e);
            return null;
        }
    }

    /** Encrypts and stores the value at once; a null value removes the key. */
    public synchronized void putString(@NonNull String key, @Nullable String value) {
        SharedPreferences.Editor editor;
        if (value == null) {
            editor = preferences.edit().remove(key);
        } else {
            try {
                byte[] iv = new byte[IV_LENGTH];
                // A fresh random IV is drawn for every write, so storing the same value twice
                // gives different stored text.
                random.nextBytes(iv);
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
                cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
                byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
                byte[] data = ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array();
                editor = preferences.edit().putString(key, Base64.encodeToString(data, Base64.NO_WRAP));
            } catch (GeneralSecurityException e) {
                // Unlike a failed read, a failed encryption throws, and nothing is committed for
                // this key.
                throw new IllegalStateException("Failed to encrypt '" + key + "'.", e);
            }
        }
        if (!editor.commit()) {
            logger.w(TAG, "Failed to store '" + key + "'.");
        }
    }

    private SecretKey key() throws GeneralSecurityException {
        if (secretKey != null) {
            return secretKey;
        }
        String stored = keyPreferences.getString(KEY_ENTRY, null);
        if (stored != null) {
            byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
            // Only 16- or 32-byte keys are accepted. Any other length falls through to generating
            // a new 256-bit key.
            if (bytes.length == 32 || bytes.length == 16) {
                secretKey = new SecretKeySpec(bytes, "AES");
                return secretKey;
            }
            logger.w(TAG, "Stored key is malformed; making a new one.");
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256, random);
        SecretKey generated = generator.generateKey();
        // The new key is committed before any value is encrypted with it. If it cannot be stored,
        // the call fails rather than encrypting with a key that would be gone after a restart.
        if (!keyPreferences.edit()
                .putString(KEY_ENTRY, Base64.encodeToString(generated.getEncoded(), Base64.NO_WRAP))
                .commit()) {
            throw new GeneralSecurityException("Failed to store the key.");
        }
        // Values sealed with a lost key can no longer be read.
        preferences.edit().clear().commit();
        // Cached only after the old values are cleared, so later calls skip both file reads.
        secretKey = generated;
        return secretKey;
    }
}
