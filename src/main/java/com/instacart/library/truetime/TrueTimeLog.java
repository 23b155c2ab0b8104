/*
 * Holds one static flag shared by every caller; debug, info and warn forward to android.util.Log
 * at the matching level only after setEnabled(true), and otherwise drop the message.
 */
package com.instacart.library.truetime;

import android.util.Log;

/** Writes log messages only while logging is enabled. */
class TrueTimeLog {

  private static boolean enabled = false;

  static void debug(String tag, String message) {
    if (enabled) {
      Log.d(tag, message);
    }
  }

  static void info(String tag, String message) {
    if (enabled) {
      Log.i(tag, message);
    }
  }

  static void setEnabled(boolean enabled) {
    TrueTimeLog.enabled = enabled;
  }

  static void warn(String tag, String message) {
    if (enabled) {
      Log.w(tag, message);
    }
  }
}
