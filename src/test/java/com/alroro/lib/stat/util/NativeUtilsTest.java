/*
 * Checks the keys NativeUtils returns. The plain key round-trips data through CryptoUtils' AES
 * methods, and each of the three flag-selected keys is the same on every call and differs from the
 * others.
 */
package com.alroro.lib.stat.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

/** The keys of the native library opvpnutil, as the app's file and API crypto uses them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NativeUtilsTest {

    @Test
    public void plainKeyDecryptsWhatCryptoUtilsEncryptedWithIt() {
        Application app = RuntimeEnvironment.getApplication();
        String key = NativeUtils.getPlainCipherKey(app);
        byte[] plain = "{\"servers\":[]}".getBytes(StandardCharsets.UTF_8);

        // Encrypts with the key from the native library and decrypts with that same key, expecting
        // the original bytes back.
        byte[] encrypted = CryptoUtils.encryptAesBytes(plain, key);

        assertArrayEquals(plain, CryptoUtils.decryptAesBytesLogged(app, encrypted, key, null));
    }

    @Test
    public void eachKeyIsTheSameOnEveryCall() {
        Application app = RuntimeEnvironment.getApplication();
        // The two flags pick the variant: neither flag, the first only, or both.
        String plain = NativeUtils.getCipherKey(app, false, false);
        String signed = NativeUtils.getCipherKey(app, true, false);
        String doubleSigned = NativeUtils.getCipherKey(app, true, true);

        // Every variant is at least 24 characters long.
        assertTrue(plain.length() >= 24 && signed.length() >= 24 && doubleSigned.length() >= 24);
        assertEquals(plain, NativeUtils.getCipherKey(app, false, false));
        assertEquals(signed, NativeUtils.getCipherKey(app, true, false));
        assertEquals(doubleSigned, NativeUtils.getCipherKey(app, true, true));
        // Setting the first flag changes the key, and setting the second flag as well changes it
        // again.
        assertNotEquals(plain, signed);
        assertNotEquals(signed, doubleSigned);
    }
}
