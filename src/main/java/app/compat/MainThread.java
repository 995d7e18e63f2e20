package app.compat;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

/**
 * Utility methods for dealing with the main (UI) thread.
 */
public final class MainThread {
  public static Handler mainHandler = new Handler(Looper.getMainLooper());

  /** Finds the activity that hosts a given context. */
  public static Activity findActivity(Context context) {
    // Walks the base contexts; returns null when the chain reaches a context that is not a
    // ContextWrapper.
    while (!(context instanceof Activity)) {
      if (context instanceof ContextWrapper) {
        context = ((ContextWrapper) context).getBaseContext();
      } else {
        return null;
      }
    }
    return ((Activity) context);
  }

  /**
   * Posts the Runnable to the main thread.
   */
  public static void postToMain(Runnable r) {
    mainHandler.post(r);
  }

  /**
   * Posts the Runnable delayed to the main thread.
   *
   * @param delayMS how long to delay, in milliseconds, before executing r
   */
  public static void postToMainDelayed(Runnable r, long delayMS) {
    mainHandler.postDelayed(r, delayMS);
  }

  /**
   * @return true if this is the main thread.
   */
  public static boolean isMainThread() {
    return Looper.getMainLooper() == Looper.myLooper();
  }

  /**
   * Run the specified runnable on the main thread. Runs synchronously if already on the main
   * thread, otherwise schedules it.
   */
  public static void runOnMainThread(Runnable r) {
    if (isMainThread()) {
      r.run();
    } else {
      mainHandler.post(r);
    }
  }

  /** Returns whether the given activity is gone. */
  public static boolean isActivityGone(Activity activity) {
    // A config change counts as gone, as the activity is about to be rebuilt.
    if (activity.isDestroyed()) {
      return true;
    }
    if (activity.isChangingConfigurations()) {
      return true;
    }
    return activity.isFinishing();
  }

  /** Returns whether this screen is of size large or bigger. */
  public static boolean isLargeScreen(Context context) {
    int screenSize = context.getResources().getConfiguration().screenLayout
        & Configuration.SCREENLAYOUT_SIZE_MASK;
    return screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE
        || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
  }

}
