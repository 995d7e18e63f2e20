/*
 * Loads the three preference files in order and derives the experiment bits from the SDK
 * preferences. It then marks Prefs as ready (state 3) and releases the queued runnables: pre-init
 * ones run on the main thread, post-init ones on the calling thread.
 */
package app.compat;

import android.os.Looper;

import hashing.Hashing;

import java.security.SecureRandom;

/**
 * Runnable for initializing {@link Prefs}. It loads the SDK preferences, sets up the experiment
 * bits, then loads the app preferences and runs the runnables waiting for the initialization.
 */
public final class PrefsInitTask implements Runnable {
  public final Prefs prefs;

  public PrefsInitTask(Prefs prefs) {
    this.prefs = prefs;
  }

  @Override
  public final void run() {
    Prefs.PrefsFile.initialize(prefs.sdkPrefs);
    // This must follow the SDK prefs initialization, since it reads prefs.sdkPrefs.prefs directly.
    setupExperiments(prefs.sdkPrefs.prefs, AppContext.getContext().getPackageName());
    // This runs after setupExperiments has filled Timing.bits and released Timing.latch.
    if (Timing.getValue(Timing.Key.ASYNC_HANDLER, 2) == 1) {
      MainThread.mainHandler = PlatformHelper.getInstance()
          .createHandler(Looper.getMainLooper());
    }
    Prefs.PrefsFile.initialize(prefs.intPrefs);
    Prefs.PrefsFile.initialize(prefs.extPrefs);
    // State 3 is set before draining, so enqueue calls that see it return false and run their
    // runnable directly.
    prefs.state = 3;
    MainThread.postToMain(new Runnable() {
      @Override
      public final void run() {
        for (Runnable r : Prefs.PendingQueue.drainPending(prefs.preInitQueue)) {
          r.run();
        }
      }
    });
    for (Runnable r : Prefs.PendingQueue.drainPending(prefs.postInitQueue)) {
      r.run();
    }
  }

  private static void setupExperiments(PrefsCache prefs, String packageName) {
    boolean hasExperiments;
    synchronized (prefs) {
      // A pending unsaved change counts too, so the id is not generated twice.
      hasExperiments = prefs.values.containsKey("expbits")
          || prefs.changes.containsKey("expbits");
    }
    if (!hasExperiments) {
      long id = Timing.id = Hashing.hash(packageName +
          Long.toHexString(new SecureRandom().nextLong()));
      PrefsEditor ed = new PrefsEditor(prefs);
      ed.putLong("expbits", id);
      ed.apply();
    } else {
      Timing.id = prefs.getLong("expbits", -1L);
    }
    // Derive a hash per experiment key from the experiment id.
    Timing.bits = new long[Timing.Key.values().length];
    String idHex = Long.toHexString(Timing.id);
    for (int i = 0; i < Timing.bits.length; i++) {
      if (Timing.Key.values()[i].enabled) {
        // Keys that are not enabled keep bit value 0. For an id of 255 and key 2, "ff2" is hashed.
        Timing.bits[i] = Hashing.hash(idHex + Integer.toString(i));
      }
    }
    Timing.latch.countDown();
  }
}
