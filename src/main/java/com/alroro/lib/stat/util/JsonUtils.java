/*
 * Parses JSON into the given class with a fresh Gson, returning null for empty input or any parse
 * failure.
 */
package com.alroro.lib.stat.util;

import android.text.TextUtils;

import com.google.gson.Gson;

public class JsonUtils {
  public static <T> T fromJson(String json, Class<T> classOfT) {
    if (TextUtils.isEmpty(json)) return null;
    final Gson gson = new Gson();
    try {
      return gson.fromJson(json, classOfT);
    } catch (Exception e) {
      return null;
    }
  }


}
