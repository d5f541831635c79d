/*
 * Level-gated wrapper over android.util.Log: a message is emitted only when its priority is at or
 * above the static level, which starts at Log.ASSERT, so nothing logs until setLevel lowers it.
 * Messages pass through String.format only when arguments are supplied.
 */
package com.alroro.lib.stat.util;

import android.annotation.SuppressLint;
import android.util.Log;

@SuppressLint("SimpleDateFormat")
public class StatLogger {
  private static  int level = Log.ASSERT;
  public static boolean isLoggable(int val) {
    // For example, after setLevel(Log.INFO), INFO, WARN and ERROR pass while DEBUG and VERBOSE are
    // dropped.
    return val >= level;
  }

  public static void setLevel(int level) {
    StatLogger.level = level;
  }

  public static  boolean isDebugEnabled() {
    return Log.DEBUG >= level;
  }

  public static void verbose(String tag, String msg) {
    if (isLoggable(Log.VERBOSE)) {
      Log.v(tag, msg);
    }
  }

  public static void debug(String tag, String msg, Object... args) {
    if (isLoggable(Log.DEBUG)) {
      Log.d(tag, formatMessage(msg, args));
    }
  }

  public static void info(String tag, String msg, Object... args) {
    if (isLoggable(Log.INFO)) {
      Log.i(tag, formatMessage(msg, args));
    }
  }

  public static void warn(String tag, String msg, Object... args) {
    warnWithThrowable(tag, null, msg, args);
  }
  private static String formatMessage(String msg, Object... args) {
    // With no arguments the text is logged verbatim, so a literal % needs no escaping; with
    // arguments, a malformed pattern throws from String.format.
    return args != null && args.length > 0 ? String.format(msg, args) : msg;
  }

  public static void error(String tag, String msg, Object... args) {
    if (isLoggable(Log.ERROR)) {
      Log.e(tag, formatMessage(msg, args));
    }
  }
  public static void warnWithThrowable(String tag, Throwable throwable, String msg, Object... args) {
    if (isLoggable(Log.WARN)) {
      Log.w(tag, formatMessage(msg, args), throwable);
    }
  }

  public static void errorWithThrowable(String tag, Throwable throwable, String msg, Object... args) {
    if (isLoggable(Log.ERROR)) {
      Log.e(tag, formatMessage(msg, args), throwable);
    }
  }

}
