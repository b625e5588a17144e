/*
 * Wraps android.util.Log so that each message is tagged "TRuntime." plus the given tag, and is
 * formatted only when that tag is loggable at the level.
 */
package app.log;

import android.util.Log;

public abstract class TLog {

  public static void debug(String tag, String format, Object arg) {
    String tagFor = tagFor(tag);
    // String.format runs only after the loggability check, so disabled levels pay no formatting
    // cost.
    if (Log.isLoggable(tagFor, Log.DEBUG)) {
      Log.d(tagFor, String.format(format, arg));
    }
  }

  public static void debugArgs(String tag, String format, Object... args) {
    String tagFor = tagFor(tag);
    if (Log.isLoggable(tagFor, Log.DEBUG)) {
      Log.d(tagFor, String.format(format, args));
    }
  }

  public static void error(String tag, String message, Throwable throwable) {
    String tagFor = tagFor(tag);
    if (Log.isLoggable(tagFor, Log.ERROR)) {
      Log.e(tagFor, message, throwable);
    }
  }

  public static void info(String tag, String format, Object arg) {
    String tagFor = tagFor(tag);
    if (Log.isLoggable(tagFor, Log.INFO)) {
      Log.i(tagFor, String.format(format, arg));
    }
  }

  public static void warn(String tag, String format, Object arg) {
    String tagFor = tagFor(tag);
    if (Log.isLoggable(tagFor, Log.WARN)) {
      Log.w(tagFor, String.format(format, arg));
    }
  }

  /**
   * Before API 26, Log.isLoggable throws for tags longer than 23 characters, and this prefix
   * already uses 9 of them.
   */
  private static String tagFor(String tag) {
    return "TRuntime." + tag;
  }
}
