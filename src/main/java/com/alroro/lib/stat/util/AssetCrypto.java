package com.alroro.lib.stat.util;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okio.BufferedSource;
import okio.Okio;

/**
 * Reads assets stored as raw AES/ECB/PKCS5 bytes (see {@link CryptoUtils#decryptAesBytesLogged}:
 * the first 24 characters of the key).
 */
public class AssetCrypto {

    /**
     * The asset's UTF-8 text; null when it is missing, unreadable or does not decrypt.
     */
    public static String readEncryptedAsset(Context context, String fileName, String key) {
        try (BufferedSource source = Okio.buffer(Okio.source(context.getAssets().open(fileName)))) {
            byte[] data = CryptoUtils.decryptAesBytesLogged(context, source.readByteArray(), key, null);
            return data != null ? new String(data, StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
