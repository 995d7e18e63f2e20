/*
 * Turns a throwable and its cause chain into one line and passes it to the static listener, at
 * level 2 for warnings and 3 for errors. The check methods report only when their predicate is
 * false. Exceptions thrown by the listener are swallowed.
 */
package app.compat;

import android.text.TextUtils;

import config.AppLogListener;

public final class ErrorReporter {
  public static LogListener listener;

  public static String describe(Throwable e) {
    // For an IOException caused by a NullPointerException, this yields "java.io.IOException: ... <
    // java.lang.NullPointerException".
    StringBuilder sb = new StringBuilder(e.toString());
    while (e.getCause() != null) {
      e = e.getCause();
      sb.append(" < ").append(e.toString());
    }
    return sb.toString();
  }

  public static void reportIllegalState(String message) {
    reportWarning("", new IllegalStateException(message));
  }

  public static void reportWarning(String message, Throwable t) {
    // A null or empty message leaves just the description, with no leading space.
    if (!TextUtils.isEmpty(message)) {
      message = message + ' ' + describe(t);
    } else {
      message = describe(t);
    }
    // With no listener set, the text is built and then dropped.
    if (listener != null) {
      try {
        ((AppLogListener) listener).log(2, message);
      } catch (Throwable e2) {
        // Ignore, catch exceptions in the logListener
      }
    }
  }

  public static void checkWarning(String message, boolean predicate) {
    if (!predicate) {
      reportIllegalState(message);
    }
  }

  public static void reportErrorMessage(String message) {
    reportError("", new IllegalStateException(message));
  }

  public static void reportError(String message, Throwable t) {
    String log;
    if (!TextUtils.isEmpty(message)) {
      log = message + ' ' + describe(t);
    } else {
      log = describe(t);
    }
    if (listener != null) {
      try {
        ((AppLogListener) listener).log(3, log);
      } catch (Throwable e2) {
        // Ignore, catch exceptions in the logListener
      }
    }
  }

  public static void checkError(String message, boolean predicate) {
    if (!predicate) {
      reportErrorMessage(message);
    }
  }

  /** Receiver of the reported log messages. */
  public interface LogListener {}
}
