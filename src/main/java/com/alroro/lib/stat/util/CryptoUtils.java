/*
 * AES helpers in ECB mode with PKCS5 padding, keyed by the first 16 or 24 characters of a seed
 * string converted with the platform default charset, plus an MD5 hex digest. The String variants
 * carry ciphertext as unwrapped Base64, while the byte variants work on raw arrays. Every method
 * reports failure by returning null instead of throwing, and only decryptAesBytesLogged records
 * the cause, to Crashlytics.
 */
package com.alroro.lib.stat.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
  public static final FirebaseCrashlytics logger = FirebaseCrashlytics.getInstance();
  /**
   * Bloody AES decryption
   *
   * @param context  The Context to use
   * @param data     Encrypted data, will be base64 decoded before decryption.
   * @param seedNumber Seed number, most significant 16 bytes are used as AES key
   * @return Null for error, plain data for success
   */
  @SuppressLint("GetInstance")
  public static String decryptAesBase64(Context context, String data, String seedNumber) {
    // Returns null for empty data, invalid Base64, a seed under 16 characters, and any decryption
    // failure such as a wrong key or bad padding.
    if (TextUtils.isEmpty(data)) {
      return null;
    }
    final byte[] encrypted;
    try {
      encrypted = Base64.decode(data, Base64.NO_WRAP);
    } catch (IllegalArgumentException e) {
      return null;
    }
    if (encrypted == null || TextUtils.isEmpty(seedNumber) || seedNumber.length() < 16) {
      return null;
    }
    // Sixteen ASCII characters give a 16-byte AES-128 key; non-ASCII characters change the byte
    // count, so the key no longer has that size.
    char[] aesChars = seedNumber.substring(0, 16).toCharArray();
    String s = null;
    try {
      Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
      SecretKeySpec sks = new SecretKeySpec(String.copyValueOf(aesChars).getBytes(), "AES");
      c.init(Cipher.DECRYPT_MODE, sks);
      byte[] decoded = c.doFinal(encrypted);
      if (decoded != null) {
        // new String replaces malformed UTF-8 sequences rather than rejecting them.
        s = new String(decoded, "UTF-8");
      }
    } catch (Exception ignore) {
    }
    return s;
  }

  /**
   * Bloody AES decryption to bytes
   */
  @SuppressLint("GetInstance")
  public static byte[] decryptAesBase64ToBytes(Context context, String data, String seedNumber) {
    // Same checks and key derivation as decryptAesBase64, but returns the raw plaintext bytes
    // instead of a UTF-8 string.
    if (TextUtils.isEmpty(data)) {
      return null;
    }
    final byte[] encrypted;
    try {
      encrypted = Base64.decode(data, Base64.NO_WRAP);
    } catch (IllegalArgumentException e) {
      return null;
    }
    if (encrypted == null || TextUtils.isEmpty(seedNumber) || seedNumber.length() < 16) {
      return null;
    }
    char[] aesChars = seedNumber.substring(0, 16).toCharArray();
    try {
      Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
      SecretKeySpec sks = new SecretKeySpec(String.copyValueOf(aesChars).getBytes(), "AES");
      c.init(Cipher.DECRYPT_MODE, sks);
      return c.doFinal(encrypted);
    } catch (Exception ignore) {
    }
    return null;
  }

  /**
   * Bloody AES decryption with error logging
   */
  @SuppressLint("GetInstance")
  public static byte[] decryptAesBytesLogged(Context context, byte[] encrypted,
                                              String seedNumber, String key) {
    // Needs 24 seed characters, whose ASCII bytes form an AES-192 key, so ciphertext made with the
    // 16-character methods does not decrypt here. Failures are logged to Crashlytics before null
    // is returned.
    if (encrypted == null || TextUtils.isEmpty(seedNumber) || seedNumber.length() < 24) {
      return null;
    }
    char[] aesChars = seedNumber.substring(0, 24).toCharArray();
    try {
      Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
      SecretKeySpec sks = new SecretKeySpec(String.copyValueOf(aesChars).getBytes(), "AES");
      c.init(Cipher.DECRYPT_MODE, sks);
      return c.doFinal(encrypted);
    } catch (Exception e) {
      logger.log("Exception message = " + e.toString());
    }
    return null;
  }

  /**
   * Bloody AES encryption
   *
   * @param data     Plaintext data
   * @param seedNumber Seed numebr, most significant 16 bytes are used as AES key
   * @return Null for error, base64 (no-wrap) encoded data for success
   */
  @SuppressLint("GetInstance")
  public static String encryptAesBase64(String data, String seedNumber) {
    byte[] b;
    try {
      // data must be non-null: only UnsupportedEncodingException is caught around getBytes, so a
      // null reaches the caller as NullPointerException.
      b = data.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      return null;
    }
    if (TextUtils.isEmpty(seedNumber) || seedNumber.length() < 16) {
      return null;
    }
    char[] aesChars = seedNumber.substring(0, 16).toCharArray();
    try {
      Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
      SecretKeySpec sks = new SecretKeySpec(String.copyValueOf(aesChars).getBytes(), "AES");
      c.init(Cipher.ENCRYPT_MODE, sks);
      // PKCS5 pads up to the next 16-byte block and always adds at least one byte: 10 plaintext
      // bytes give 16 ciphertext bytes (24 Base64 characters), and 16 give 32 (44 characters).
      byte[] encrypted = c.doFinal(b);
      return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    } catch (Exception ignore) {
    }
    return null;
  }

  /**
   * Bloody AES encryption
   *
   * @param data  plaintext data
   * @param seedNumber Seed numebr, most significant 24 bytes are used as AES key
   */
  @SuppressLint("GetInstance")
  public static byte[] encryptAesBytes(byte[] data, String seedNumber) {
    // Counterpart of decryptAesBytesLogged: same 24-character AES-192 key with raw bytes in and
    // out; null data or a short seed returns null.
    if (data == null || TextUtils.isEmpty(seedNumber) || seedNumber.length() < 24) {
      return null;
    }
    char[] aesChars = seedNumber.substring(0, 24).toCharArray();
    try {
      Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
      SecretKeySpec sks = new SecretKeySpec(String.copyValueOf(aesChars).getBytes(), "AES");
      c.init(Cipher.ENCRYPT_MODE, sks);
      return c.doFinal(data);
    } catch (Exception ignore) {
    }
    return null;
  }

  /**
   * Bloody AES encryption
   *
   * @param data Plaintext data
   * @param seedNumber Seed numebr, most significant 16 bytes are used as AES key
   * @return Null for error, base64 with NO_WRAP encoded encrypted data for success
   */
  @SuppressLint("GetInstance")
  public static String encryptBytesBase64(byte[] data, String seedNumber) {
    // Byte-array twin of encryptAesBase64 with the same 16-character key, and its output is
    // readable by decryptAesBase64ToBytes; a null array fails inside doFinal and is turned into
    // null.
    if (TextUtils.isEmpty(seedNumber) || seedNumber.length() < 16) {
      return null;
    }
    char[] aesChars = seedNumber.substring(0, 16).toCharArray();
    try {
      Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
      SecretKeySpec sks = new SecretKeySpec(String.copyValueOf(aesChars).getBytes(), "AES");
      c.init(Cipher.ENCRYPT_MODE, sks);
      byte[] encrypted = c.doFinal(data);
      return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    } catch (Exception ignore) {
    }
    return null;
  }

  /**
   * md5加密原始字符串
   *
   * @param srt 原数据
   */
  public static String md5(String srt) {
    // Hashes the default-charset bytes and emits 32 lowercase hex digits; each byte is masked to
    // 0..255 and left-padded, so 0x0A becomes "0a" and -1 becomes "ff". Empty or null input gives
    // null.
    if (TextUtils.isEmpty(srt)) {
      return null;
    }
    try {
      MessageDigest instance = MessageDigest.getInstance("MD5");
      instance.update(srt.getBytes());
      byte[] digest = instance.digest();
      StringBuilder builder = new StringBuilder();
      for (byte b : digest) {
        String h = Integer.toHexString(0xFF & b);
        while (h.length() < 2)
          h = "0" + h;
        builder.append(h);
      }
      return builder.toString();
    } catch (NoSuchAlgorithmException ignore) {
    }
    return null;
  }

}
