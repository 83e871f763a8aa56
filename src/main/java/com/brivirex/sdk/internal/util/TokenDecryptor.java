package com.brivirex.sdk.internal.util;

import android.util.Base64;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the refresh token's {@code ep} claim (the phone number): base64url of a 12-byte IV
 * followed by the AES/GCM ciphertext with a 128-bit tag. The key is the first 16 bytes of the
 * SHA-256 of "candlestick.sdk.endpoint".
 */
public final class TokenDecryptor {
    private static final String KEY_SEED = "candlestick.sdk.endpoint";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private TokenDecryptor() {
    }

    @NonNull
    public static String decrypt(@NonNull String encrypted) throws GeneralSecurityException {
        byte[] data;
        try {
            data = Base64.decode(encrypted, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Bad encoding.", e);
        }
        if (data.length <= IV_LENGTH) {
            throw new GeneralSecurityException("Value too short.");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(StandardCharsets.UTF_8));
        SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }
}
