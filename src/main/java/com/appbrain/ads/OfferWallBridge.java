/*
 * Exposes methods to the offer wall page's JavaScript and turns its calls into impression logging,
 * click handling and app callbacks. The page passes encoded impression data to
 * setImpressionParams, which checks which listed apps are installed; getShowableOffers waits a
 * bounded time for that result and returns the titles of apps not installed. State goes from
 * initial to impression to sent-log, or to no-tracking, and the impression log built along the way
 * is sent at most once, either right after the impression when tracking is off or on the first
 * click. UI work and callbacks are posted to the main thread.
 */
package com.appbrain.ads;

import android.app.Activity;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.appbrain.KeepClass;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;

import app.ads.AdId;
import app.compat.AsyncTask2;
import app.compat.InstantAppSupport;
import app.compat.ErrorReporter;
import app.compat.MainThread;
import app.compat.Timing;
import app.internal.EventTracker;
import app.internal.RemoteSettings;
import app.proto.AdAsset;
import app.proto.ImpressionLog;

/**
 * Bridge between the offer wall web view and the native Android code.
 */
public class OfferWallBridge implements KeepClass {
  // State of this class.
  private static final int STATE_INITIAL = 1;
  private static final int STATE_IMPRESSION = 2;
  private static final int STATE_SENT_LOG = 3;
  private static final int STATE_NO_TRACKING = 4;

  private final Activity activity;

  private final boolean tracking;
  private final AdId adId;
  /**
   * Collects status, package names, installed count, visible index, closed flag and elapsed time,
   * and is built once in sendLog.
   */
  private final ImpressionLog.Builder logBuilder = ImpressionLog.newBuilder();
  private final OfferWallCallbacks callbacks;

  /**
   * Volatile because JavaScript-interface calls and main-thread runnables read and write it from
   * different threads.
   */
  private volatile int state = STATE_INITIAL;
  /**
   * Published under the ImpressionParams.class monitor by setImpressionParams and read under it in
   * getShowableOffers.
   */
  private ImpressionParams impression = null;
  private long impressionTime;

  @SuppressWarnings("boxing")
  public OfferWallBridge(
      Activity activity, boolean tracking, OfferWallCallbacks callbacks, AdId adId) {
    this.activity = activity;
    this.callbacks = callbacks;
    this.tracking = tracking;
    this.adId = adId;
    SystemClock.elapsedRealtime();
  }

  @SuppressWarnings("boxing")
  @JavascriptInterface
  public void appClicked(final String clickUrl, final String packageName,
      final String clickId, final String impressionId, final int index) {
    MainThread.postToMain(new Runnable() {
      @Override
      public void run() {
        // The click is logged and recorded as an install only if the log may be sent; the callback
        // and URL opening happen either way, with shouldSend passed on in the options.
        boolean shouldSend = canShow();
        if (shouldSend) {
          sendLog();
          EventTracker.getInstance().recordInstall(packageName, clickId, impressionId);
          RemoteSettings.increment("ow_click");
        }
        callbacks.onAdClicked();
        UrlPolicy.Options options = new UrlPolicy.Options(shouldSend, packageName, clickId,
            impressionId, index);
        UrlPolicy.open(activity, clickUrl, options);
      }
    });
  }

  @SuppressWarnings("boxing")
  @JavascriptInterface
  public int getSdkVersion() {
    return 190;
  }

  @JavascriptInterface
  public void showOfferWall() {
    // Run on the main thread.
    MainThread.postToMain(new Runnable() {
      @Override
      public void run() {
        callbacks.onShowOfferWall();
      }
    });
  }

  @SuppressWarnings("boxing")
  @JavascriptInterface
  public void setVisibleAppIndex(final int visibleAppIndex) {
    MainThread.postToMain(new Runnable() {
      @Override
      public void run() {
        // Keeps the largest index reported so far; a smaller later value is ignored.
        if (!logBuilder.hasVisibleAppIndex()
            || visibleAppIndex > logBuilder.getVisibleAppIndex()) {
          logBuilder.setVisibleAppIndex(visibleAppIndex);
        }
      }
    });
  }

  @SuppressWarnings("boxing")
  @JavascriptInterface
  public String getShowableOffers() {
    // Only the first call gets offers; later calls, or calls after setNoTracking, get "false".
    if (state != STATE_INITIAL) {
      return "false";
    }
    ImpressionParams impLocal = null;
    // Wait for a max of 5 seconds.
    int[] ts = new int[] {500, 1100, 2300, 5000};
    // The Timing value picks one of four waits; index 3 gives 5000 ms.
    int waitTimeMillis = ts[Timing.get(Timing.Key.CHECK_WAIT_TIME, 3)];
    long endTime = SystemClock.elapsedRealtime() + waitTimeMillis;
    synchronized (ImpressionParams.class) {
      // The loop re-checks after every wakeup, whether from notifyAll, an interrupt or a spurious
      // wakeup, and stops once the deadline passes with no result.
      while (impression == null) {
        long remainingMillis = endTime - SystemClock.elapsedRealtime();
        if (remainingMillis > 0) {
          try {
            ImpressionParams.class.wait(remainingMillis);
          } catch (InterruptedException e) {
            // Continue and check for spurious wakeups.
          }
        } else {
          break;
        }
      }
      impLocal = this.impression;
    }
    RemoteSettings.increment("ow_imp");

    // Prepare answer to JS.
    String result;
    // ready is false only when decoding failed; the reply is a JSON array such as ["A","B"], or
    // "false" when no usable data arrived in time.
    if (impLocal != null && impLocal.ready) {
      logBuilder.addAllPackageNames(impLocal.missingPackages);
      logBuilder.setInstalledCount(impLocal.installedCount);
      // Return the titles of the apps that are not installed.
      JSONArray titles = new JSONArray();
      for (String title : impLocal.missingTitles) {
        titles.put(title);
      }
      result = titles.toString();
    } else {
      // Taking the inventory was too slow, or errored. Just go ahead.
      logBuilder.addPackageNames("ALL");
      // The page treats "false" as having no filtered list.
      result = "false";
    }
    // Marks the start used by sendLog to compute elapsed time.
    impressionTime = SystemClock.elapsedRealtime();
    state = STATE_IMPRESSION;
    // Without tracking, the log is sent right away.
    if (!tracking && canShow()) {
      // sendLog runs off this thread; it still checks state and canShow itself.
      AsyncTask2.execute(new Runnable() {
        @Override
        public void run() {
          sendLog();
        }
      });
    }
    return result;
  }

  @JavascriptInterface
  public boolean openInBrowser(String url) {
    // Reports true unless UrlPolicy blocks the URL for this activity.
    return !UrlPolicy.isBlocked(activity, Uri.parse(url));
  }

  @JavascriptInterface
  public String getAdIdString() {
    // An empty string tells the page no ad id is set.
    return adId == null ? "" : adId.value;
  }

  /**
   * Parses the impression data given by the JS and checks which of its apps are installed.
   * If this is called twice, the latter call will override the earlier one.
   * If decoding fails, the error status is set.
   */
  @SuppressWarnings("boxing")
  @JavascriptInterface
  public void setImpressionParams(final String impDataString) {
    SystemClock.elapsedRealtime();
    // A Timing value of 1 runs the package check on the main thread; any other value runs it in
    // the background.
    final boolean useUiThread =
        Timing.get(Timing.Key.CHECK_IMPRESSION_METHOD2, 2) == 1;
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        // On failure the status becomes "error", which makes canShow false so no log is sent.
        AdAsset asset = decodeImpData(impDataString);
        ImpressionParams newparams = new ImpressionParams();
        if (asset == null) {
          logBuilder.setStatus("error");
          newparams.ready = false;
        } else {
          // Store impression id in the log.
          logBuilder.setStatus(asset.getImpressionId());
          // Compare each app with local packages.
          for (int i = 0; i < asset.packages.size(); i++) {
            // Titles are read at the same index as packages, so each missing package stays paired
            // with its title.
            String pkg = asset.packages.get(i);
            if (InstantAppSupport.getPackageInfo(pkg) != null) {
              newparams.installedCount++;
            } else {
              newparams.missingPackages.add(pkg);
              newparams.missingTitles.add(asset.titles.get(i));
            }
          }
        }
        // notifyAll wakes a getShowableOffers call waiting for this result; a later call replaces
        // an earlier result.
        synchronized (ImpressionParams.class) {
          impression = newparams;
          ImpressionParams.class.notifyAll();
        }
      }
    };
    if (useUiThread) {
      MainThread.postToMain(runnable);
    } else {
      AsyncTask2.execute(runnable);
    }
  }

  public void setNoTracking() {
    // Makes canShow false, so neither the impression log nor click installs are recorded.
    state = STATE_NO_TRACKING;
  }

  @JavascriptInterface
  public void startDebugLog() {
  }

  @JavascriptInterface
  public void debugLog(String message) {
  }

  @JavascriptInterface
  public void close() {
    MainThread.postToMain(new Runnable() {
      @Override
      public void run() {
        // Sets the closed flag before notifying the app; closing alone does not send the log.
        logBuilder.setClosed(true);
        callbacks.onClose();
      }
    });
  }

  private static AdAsset decodeImpData(String impData) {
    try {
      // A malformed Base64 string throws IllegalArgumentException, and bad gzip or proto data
      // throws IOException; both are reported and give null.
      byte[] compressed = Base64.decode(impData, Base64.DEFAULT);
      return AdAsset.parseFrom(new GZIPInputStream(new ByteArrayInputStream(compressed)));
    } catch (IOException | IllegalArgumentException e) {
      ErrorReporter.reportIllegalState("Error decoding imp data " + e.getMessage());
    }
    return null;
  }

  private boolean canShow() {
    // Sending needs a status from setImpressionParams, and that status must not be "error" or
    // "nosend".
    return state != STATE_NO_TRACKING && logBuilder.hasStatus()
        && !"error".equals(logBuilder.getStatus())
        && !"nosend".equals(logBuilder.getStatus());
  }

  private void sendLog() {
    // No impression has been shown yet, so there is nothing to log.
    if (state == STATE_INITIAL) {
      return;
    }
    // Checking and setting the state under one lock means two concurrent callers send at most one
    // log.
    synchronized (this) {
      if (!canShow()) {
        return;
      }
      if (state == STATE_SENT_LOG) {
        return;
      }
      state = STATE_SENT_LOG;
    }
    if (tracking) {
      long elapsedTime;
      // A zero impressionTime means no impression was timed, so -1 is logged instead.
      if (impressionTime > 0) {
        elapsedTime = SystemClock.elapsedRealtime() - impressionTime;
      } else {
        elapsedTime = -1L;
      }
      logBuilder.setElapsedTime(elapsedTime);
    }
    ImpressionLog log = logBuilder.build();
    new ImpressionDataTask(log).execute();
  }

  private static final class ImpressionParams {
    /**
     * Counts listed packages that resolve to installed package info.
     */
    int installedCount;
    final ArrayList<String> missingPackages = new ArrayList<>();
    final ArrayList<String> missingTitles = new ArrayList<>();
    /** Whether all data is ready in this object to continue. */
    boolean ready = true;
  }

  /**
   * Callbacks for events the bridge encounters.
   */
  public interface OfferWallCallbacks {
    /**
     * Invoked on the main thread when the user clicks an offer, before the click URL is opened.
     */
    void onAdClicked();
    void onClose();
    void onShowOfferWall();
  }
}
