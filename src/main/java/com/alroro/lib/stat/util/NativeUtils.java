/*
 * Bridges to a native library loaded at class initialization and wraps its key routine in three
 * lazily cached getters, one per signed and doubleSigned combination. Each getter is synchronized
 * on the class, so the native call runs once per process once it returns a non-empty value. Java
 * helpers expose package metadata: version code and name with fallbacks, and a Base64 SHA-1 digest
 * of the signing certificate chosen by SDK level through verifyAppSignature.
 */
package com.alroro.lib.stat.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Keep;

import java.security.MessageDigest;

public class NativeUtils {
  private static String cipherKey;


  static {
    // If loading fails here, class initialization fails, and every later use of NativeUtils throws
    // NoClassDefFoundError.
    System.loadLibrary("opvpnutil");
    // An additional library is loaded only on API level 16.
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
      System.loadLibrary("jbcrypto");
    }
  }

  private static String signedCipherKey;

  public static synchronized String getSignedCipherKey(Context context) {
    // An empty or null native result is not cached, so the next call retries the native routine.
    if (TextUtils.isEmpty(signedCipherKey)) {
      signedCipherKey = getCipherKey(context, true, false);
    }
    return signedCipherKey;
  }

  private static String doubleSignedCipherKey;
  public static synchronized String getDoubleSignedCipherKey(Context context) {
    if (TextUtils.isEmpty(doubleSignedCipherKey)) {
      doubleSignedCipherKey = getCipherKey(context, true, true);
    }
    return doubleSignedCipherKey;
  }

  public static synchronized String getPlainCipherKey(Context context) {
    if (TextUtils.isEmpty(cipherKey)) {
      cipherKey = getCipherKey(context, false, false);
    }
    return cipherKey;
  }

  public static native void jniclose(int fdint);

  public static native String[] getIfconfig() throws IllegalArgumentException;

  public static native String getNativeAPI();

  public static native String getCipherKey(Context context, boolean signed, final boolean doubleSigned);

  /**
   * Pre-P path: SHA-1 of the certificate bytes, Base64-encoded with DEFAULT flags, which append a
   * newline that trim removes. A 20-byte digest never encodes empty, so the first signature
   * decides. Any failure gives null.
   */
  @SuppressLint("PackageManagerGetSignatures")
  private static String getSha1SignatureLegacy(Context context) {
    try {
      final PackageManager pm = context.getPackageManager();
      PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
      Signature[] signatures = packageInfo.signatures;
      for (Signature signature : signatures) {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(signature.toByteArray());
        String digest = Base64.encodeToString(md.digest(), Base64.DEFAULT);
        if (!TextUtils.isEmpty(digest)) {
          return digest.trim();
        }
      }
    } catch (Throwable ignore) {
    }

    return null;
  }

  private static String getSha1SignatureModern(Context context) {
    try {
      final PackageManager pm = context.getPackageManager();
      PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),
          PackageManager.GET_SIGNING_CERTIFICATES);

      final SigningInfo info = packageInfo.signingInfo;
      // With several signers the current signer set is used; with one signer the rotation history
      // is used, and its first entry is hashed.
      final Signature[] signatures = info.hasMultipleSigners() ?
          info.getApkContentsSigners() : info.getSigningCertificateHistory();

      for (Signature signature : signatures) {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(signature.toByteArray());
        String digest = Base64.encodeToString(md.digest(), Base64.DEFAULT);
        if (!TextUtils.isEmpty(digest)) {
          return digest.trim();
        }
      }
    } catch (Throwable ignore) {
    }

    return null;
  }

  @Keep
  public static int getVersionCode(Context context) {

    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    } catch (Throwable ignore) {
      return 0;
    }
  }

  @Keep
  public static String getVersionName(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (Throwable ignore) {
      return "invalid";
    }
  }

  /**
   * Returns the certificate digest from the SigningInfo path on P and later or the legacy
   * signatures path before it, or null; it compares the digest with nothing.
   */
  @Keep
  public static String verifyAppSignature(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      return getSha1SignatureModern(context);
    } else {
      return getSha1SignatureLegacy(context);
    }
  }
}
