package app.compat;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Facade for reading and writing the SDK preferences. In general access to the preferences from
 * the UI thread are non-blocking, except if the preferences haven't finished loading from disk
 * yet, in which case it could block for a short time.
 */
final public class Prefs {

  /** Instance of the singleton. */
  public static final Prefs instance = new Prefs();

  /** Stores preferences files separately. */
  public final PrefsFile sdkPrefs;
  /**
   * Loaded after the experiments are set up; see PrefsInitTask.
   */
  public final PrefsFile intPrefs;
  public final PrefsFile extPrefs;

  public final PendingQueue preInitQueue;
  public final PendingQueue postInitQueue;

  /** Stores the current state of the initialization. */
  public volatile int state;

  public Prefs() {
    sdkPrefs = new PrefsFile("ab_sdk_pref");
    intPrefs = new PrefsFile("ab_pref_int");
    extPrefs = new PrefsFile("ab_pref_ext");
    preInitQueue = new PendingQueue();
    postInitQueue = new PendingQueue();
    // State 1 is not started, 2 is loading, 3 is ready.
    state = 1;
  }

  /**
   * Helper class that holds the prefs object of one preferences file once it is loaded.
   */
  public final class PrefsFile {
    public final String fileName;
    public volatile PrefsCache prefs;
    /**
     * Released once the cache is attached, so awaitPrefs can return.
     */
    public final CountDownLatch readyLatch = new CountDownLatch(1);

    public PrefsFile(String fileName) {
      this.fileName = fileName;
    }

    // Gets or creates the PrefsCache and connects it to this {@code PrefsFile} instance.
    public static void initialize(PrefsFile prefsFile) {
      String prefFile = prefsFile.fileName;
      Context context = AppContext.getContext();
      HashMap<String, PrefsCache> instances = PrefsCache.instances;
      PrefsCache cache;
      // One cache per file name is shared across PrefsFile objects.
      synchronized (instances) {
        cache = instances.get(prefFile);
        if (cache == null) {
          File dir = new File(context.getFilesDir(), "ab");
          dir.mkdirs();
          File data = new File(dir, prefFile + ".dat");
          cache = new PrefsCache(data);
          if (data.exists()) {
            cache.load();
          } else {
            // See if we should do the import
            File oldFile = new File(new File(context.getFilesDir().getParent(), "shared_prefs"),
                prefFile + ".xml");
            if (oldFile.exists()) {
              // The old SharedPreferences data is imported only when no .dat file exists yet.
              cache.importPrefs(context.getSharedPreferences(prefFile,
                  Context.MODE_PRIVATE));
            }
          }
          instances.put(prefFile, cache);
        }
      }
      prefsFile.prefs = cache;
      prefsFile.readyLatch.countDown();
    }

    /**
     * Returns when the internal prefs object is initialized and the preference data is loaded.
     * While initializing, throws a RuntimeException when interrupted or after a timeout of 1
     * minute.
     *
     * @return Fully initialized preferences, after the data has been loaded.
     */
    public static PrefsCache awaitPrefs(PrefsFile prefsFile) {
      PrefsCache prefs = prefsFile.prefs;
      // Waits only while loading (state 2); before init it returns null at once.
      if (prefs == null && prefsFile.owner().state == 2) {
        try {
          if (!prefsFile.readyLatch.await(1, TimeUnit.MINUTES)) {
            // A timeout is raised as the same exception as an interrupt.
            throw new InterruptedException();
          }
        } catch (InterruptedException e) {
          throw new RuntimeException("Timeout waiting for SharedPreferences to initialize.");
        }
        prefs = prefsFile.prefs;
      }
      return prefs;
    }

    private Prefs owner() {
      return Prefs.this;
    }
  }

  /**
   * Helper class for the two types of pending queue waiting for the initialization.
   */
  public final class PendingQueue {

    public final ArrayList<Runnable> pending;

    public PendingQueue() {
      pending = new ArrayList<Runnable>();
    }

    /**
     * Adds a runnable to the specified queue, unless the prefs are completely initialized.
     *
     * @param queue Queue instance to enqueue to.
     * @param r Runnable to add to the queue.
     * @return true if the runnable was put in the queue, false if it wasn't added.
     */
    public static boolean enqueue(PendingQueue queue, Runnable r) {
      synchronized (queue) {
        // Checking the state under the same lock that drainPending takes keeps a runnable from
        // being queued just after the final drain.
        if (queue.owner().state == 3) {
          return false;
        }
        queue.pending.add(r);
        return true;
      }
    }

    /**
     * Fetches all runnables in the specified queue. This creates a copy of list first with all
     * runnables currently in the list. The copy is returned, and the queue is cleared. This method
     * does NOT call the runnables.
     *
     * @param queue Queue instance to drain
     * @return List containing all runnables that were in the specified queue.
     */
    public static ArrayList<Runnable> drainPending(PendingQueue queue) {
      ArrayList<Runnable> list;
      synchronized (queue) {
        // Copy all pending items to run outside the lock
        list = new ArrayList<Runnable>(queue.pending);
        queue.pending.clear();
      }
      return list;
    }

    private Prefs owner() {
      return Prefs.this;
    }
  }


  /**
   * Applies the given Editor to the preferences: the preferences are stored either using apply
   * (if called from the ui thread) or commit (if called from a background thread).
   * @param prefs Editor to apply (from the UI thread) or commit (from another thread) to save it.
   */
  public static void applyOrCommit(SharedPreferences.Editor prefs) {
    // apply does not block the UI thread, while commit finishes the write before returning.
    if (MainThread.isMainThread()) {
      prefs.apply();
    } else {
      prefs.commit();
    }
  }

  /**
   * Schedules runnable to be executed on the main thread once the preferences are ready. If they
   * are already ready, runs it synchronously when on the main thread, else posts it to the main
   * thread.
   *
   * @param r runnable that uses the preferences file, it does not have to call it in the same
   * thread as it was called from.
   */
  public final void runAfterInit(Runnable r) {
    // Reports an error but keeps going when init was never started.
    ErrorReporter.checkError("AppBrainPrefs init not called", state != 1);
    if (!PendingQueue.enqueue(preInitQueue, r)) {
      MainThread.runOnMainThread(r);
    }
  }

  /**
   * Schedules runnable to be executed once the preference data is available. If it already is,
   * executes asynchronous if on the UI thread, else synchronous.
   *
   * @param r runnable that uses the preferences with data available, it does not have to call it
   * in the same thread as it was called from.
   */
  public final void runAfterReady(Runnable r) {
    ErrorReporter.checkError("AppBrainPrefs init not called", state != 1);
    if (!PendingQueue.enqueue(postInitQueue, r)) {
      if (MainThread.isMainThread()) {
        // The UI thread is not made to do the prefs work itself.
        AsyncTask2.runInBackground(r);
      } else {
        r.run();
      }
    }
  }

  /** @return Preferences instance for SDK preferences. */
  public final PrefsCache getSdkPrefs() {
    return PrefsFile.awaitPrefs(sdkPrefs);
  }

  /** @return Preferences instance for internal app preferences. */
  public final PrefsCache getIntPrefs() {
    return PrefsFile.awaitPrefs(intPrefs);
  }

}
