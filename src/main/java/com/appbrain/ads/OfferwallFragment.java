/*
 * Shows an offerwall web page in a WebView as a screen inside a host. createView reads the options
 * and ad source from the argument bundle, picks the base server URL, starts computing the page URL
 * in the background, and builds a WebView with a JavaScript bridge and a loading overlay.
 * urlProvider builds the URL once by packing screen and ad details into an event message, which
 * encodeParams compresses and encodes as a single data parameter. loadOfferwall loads that URL at
 * once if it is ready, or after a background task computes it. The overlay is hidden on load
 * progress or after a fixed delay.
 */
package com.appbrain.ads;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import app.internal.ClickTracker;
import internal.EventLogger;
import app.internal.InterstitialOptions;
import app.internal.RemoteSettings;
import app.internal.ServerConfigs;
import app.internal.Strings;
import app.internal.ViewCounter;

import app.compat.AppContext;
import app.compat.AppInfo;
import app.compat.AsyncTask2;
import app.compat.ErrorReporter;
import app.compat.LazyValue;
import app.compat.MainThread;
import app.compat.PlatformHelper;
import app.compat.Prefs;
import app.compat.PrefsCache;
import app.compat.ValueProvider;
import app.compat.WebViewHelper;

import logging.LogEvent;
import events.AdSource;
import events.EventProto;
import codec.ProtoCodec;
import codec.ProtoConfig;
import wire.ProtoMessage;
import ids.AdId;

/** An interstitial that shows an offerwall. */
public final class OfferwallFragment extends AppBrainScreen {
  /**
   * Shared by every instance; encodeParams uses it to prepare each message builder before it is
   * serialized.
   */
  public static final ProtoCodec codec = new ProtoCodec(new ProtoConfig());

  /**
   * Sources for which isPopup reports true; the set is unmodifiable, so callers cannot change it.
   */
  public static final Set<AdSource> skipSources = Collections
      .unmodifiableSet(new HashSet<AdSource>(Arrays.asList(AdSource.SKIPPED_INTERSTITIAL, AdSource.DIRECT,
          AdSource.USER_COMEBACK_INTERSTITIAL_EVENT,
          AdSource.ACTIVITY_STARTED_INTERSTITIAL_EVENT)));

  /**
   * Kept from createView so that urlProvider, which may run on a background thread, can read the
   * bt and bo values later.
   */
  public Bundle arguments;
  public final long creationTime = SystemClock.elapsedRealtime();
  public String baseUrl;
  public WebView webView;
  public InterstitialOptions options;
  public boolean pageLoaded = false;
  public OfferWallBridge jsInterface;
  public LinearLayout loadingLayout;
  public AdSource source;
  /**
   * Computes the offerwall URL once and caches it. createView must set arguments, options, source
   * and baseUrl before the first get(), since the provider reads all four.
   */
  public final LazyValue urlProvider = new LazyValue(new ValueProvider() {
    @Override
    public final Object get() {
      EventProto.Builder builder = EventProto.newBuilder();
      int orientation = themeWrapper.getResources().getConfiguration().orientation;
      // copyOnWrite is called before each change to the builder's instance, and the matching
      // bitField bit marks the field as present in the message.
      builder.copyOnWrite();
      EventProto event = (EventProto) builder.instance;
      event.bitField |= 0x20;
      event.orientation = orientation;
      builder.copyOnWrite();
      event = (EventProto) builder.instance;
      event.bitField |= 2;
      event.source = source.number;
      // bt is only written when the bundle holds a value other than the -1 default, so a missing
      // key leaves the field unset.
      int bt = arguments.getInt("bt", -1);
      if (bt != -1) {
        builder.copyOnWrite();
        event = (EventProto) builder.instance;
        event.bitField |= 4;
        event.bt = bt;
      }
      if (arguments.containsKey("bo")) {
        boolean bo = arguments.getBoolean("bo");
        builder.copyOnWrite();
        event = (EventProto) builder.instance;
        event.bitField |= 8;
        event.bo = bo;
      }
      AdId adId = options.adId;
      if (adId != null) {
        builder.copyOnWrite();
        event = (EventProto) builder.instance;
        event.bitField |= 0x40;
        event.adId = adId.value;
      }

      // The mode is appended to any custom analytics string, so a custom value of abc in full
      // screen gives abc&full, and an empty one gives just full.
      String mode;
      if (host.isFullScreen()) {
        mode = "full";
      } else {
        mode = "frag";
      }
      String customAnalytics = options.customAnalytics;
      builder.setAnalytics(!TextUtils.isEmpty(customAnalytics) ? customAnalytics + "&" + mode : mode);

      // The separator depends on whether baseUrl already has a query. For example, a base without
      // a question mark becomes base?data=..., and a base with one becomes base&data=....
      StringBuilder url = new StringBuilder().append(baseUrl).append(!baseUrl.contains("?") ? "?" : "&");
      LogEvent logEvent = builder.build();
      EventLogger logger = viewTracker;
      String result = url.append(encodeParams(logger.wrap(logEvent, "ow", logger.provider.get(logger.state, true))))
          .toString();
      if (logger.state == null) {
        List list = Collections.EMPTY_LIST;
      }
      return result;
    }
  });

  public final ViewCounter viewTracker;

  public OfferwallFragment(ScreenHost host) {
    super(host);
    Math.random();
    Double.parseDouble(Prefs.Reader.of(Prefs.INSTANCE.settings).getString("log_offerwall_chance", "0.0"));
    // Serves as the event logger that wraps the event under the ow tag when urlProvider builds the
    // URL.
    viewTracker = new ViewCounter(0);
  }

  @Override
  public final View createView(Bundle bundle, Bundle savedState) {
    // Returns null, so no view is shown, when the bundle has no intlop options or when no WebView
    // can be created.
    this.arguments = bundle;
    options = (InterstitialOptions) bundle.getSerializable("intlop");
    if (options == null) {
      ErrorReporter.error("Can't show offerwall without options");
      return null;
    }
    source = AdSource.forNumber(bundle.getInt("src", -1));
    // The NO_PLAY_STORE source loads from a separate server. That source also switches the bridge
    // to no tracking further down.
    baseUrl = (source == AdSource.NO_PLAY_STORE ? ServerConfigs.noGooglePlayServer : ServerConfigs.offerWallServer)
        .toString();
    // Starts computing the URL early on a background thread, so that the first loadOfferwall call
    // below may find it ready.
    AsyncTask2.runAsync(new Runnable() {
      @Override
      public final void run() {
        urlProvider.get();
      }
    });
    webView = WebViewHelper.createWebView(themeWrapper);
    if (webView == null) {
      return null;
    }
    // The bridge's onClose closes the host. The network error page relies on this through its
    // Cancel button, which calls adApi.close().
    jsInterface = new OfferWallBridge(getHostActivity(), true, new OfferWallBridge.OfferWallCallbacks() {
      @Override
      public final void onShowOfferWall() {
        ErrorReporter.warn("AdJavaScriptInterface.showOfferWall() called from offerwall");
      }

      @Override
      public final void onAdClicked() {
        ClickTracker.report(AppBrainScreen.getScreenId(host), 4);
      }

      @Override
      public final void onClose() {
        closeHost();
      }
    }, options.adId);

    if (source == AdSource.NO_PLAY_STORE) {
      jsInterface.setNoTracking();
    }

    // Clear the WebView cache when the last clear is more than three days ago.
    PrefsCache prefsCache = Prefs.INSTANCE.cache();
    // Worked cases: with no stored time (0) nothing is cleared and now is stored. Four days after
    // the last clear, the cache is cleared and now is stored. One day after, now is reset to
    // lastClear, so nothing is written. If the clock is behind lastClear, now is stored without
    // clearing.
    long now = System.currentTimeMillis();
    long lastClear = prefsCache.getLong("last_cache_clear", 0L);
    if (lastClear != 0L && now >= lastClear) {
      if (now > 259200000L + lastClear) {
        webView.clearCache(true);
      } else {
        now = lastClear;
      }
    }
    if (now != lastClear) {
      synchronized (prefsCache) {
        // The new time goes into the pending map under the cache lock. The version is bumped, and
        // a flush is scheduled 100 ms later only if none is already pending.
        prefsCache.pending.put("last_cache_clear", now);
      }
      prefsCache.version.incrementAndGet();
      if (prefsCache.flushScheduled.compareAndSet(false, true)) {
        MainThread.postDelayed(new PrefsCache.FlushTask(prefsCache), 100L);
      }
    }

    WebViewHelper.configure(webView);
    WebSettings webSettings = webView.getSettings();
    webSettings.setSupportZoom(false);
    webSettings.setSavePassword(false);
    webSettings.setSaveFormData(false);
    webSettings.setBlockNetworkImage(false);
    webSettings.setLoadsImagesAutomatically(true);
    webSettings.setDefaultTextEncodingName("UTF-8");

    // Exposed to page scripts as adApi. The error page below calls it by that name.
    webView.addJavascriptInterface(jsInterface, "adApi");
    webView.setWebChromeClient(new OfferwallChromeClient());
    webView.setBackgroundColor(Color.TRANSPARENT);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Once the host is closed, every navigation is blocked by reporting it as handled.
        if (isHostClosed()) {
          return true;
        }
        // Relative paths, pages under baseUrl and data URLs stay in the WebView. Anything else is
        // tried as a market link, then as an external link. If neither handles it, false is
        // returned and the WebView loads it itself.
        if (url.startsWith("/") || url.startsWith(baseUrl) || url.startsWith("data:")) {
          return false;
        }
        Uri uri = Uri.parse(url);
        return UrlPolicy.openMarketLink(getHostActivity(), uri) || UrlPolicy.openExternalLink(getHostActivity(), uri);
      }

      @Override
      public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The error page is shown when the host is closed or the network is available. Otherwise
        // the user gets a short toast and the screen closes.
        if (isHostClosed() || AdCoordinator.isNetworkAvailable()) {
          // Escape the url for the href attribute and for the percent-decoding done by loadData.
          String safeUrl = failingUrl == null ? null
              : TextUtils.htmlEncode(failingUrl).replace("%", "%25").replace("#", "%23");
          // Colors are written as %23 because loadData percent-decodes the content, so %23444 is
          // rendered as #444.
          String error = "<html><body style=\"color: %23444; background-color: %23fff\">" +
              "<h2>There was a network error.</h2>" +
              "<p>Please check your internet connection and <a href=\"" + safeUrl + "\"> click here to " +
              "try again</a>.</p>" +
              "<p><button onclick=\"adApi.close()\">Cancel</button></p>" +
              "</body></html>";
          view.loadData(error, "text/html", "utf-8");
        } else {
          Toast.makeText(themeWrapper, "You are not connected to the internet", Toast.LENGTH_SHORT).show();
          closeHost();
        }
      }
    });
    webView.setVerticalScrollBarEnabled(true);
    webView.setHorizontalScrollBarEnabled(false);

    // Created before the first loadOfferwall call because the load runnable posts its hide task on
    // this layout.
    loadingLayout = new LinearLayout(themeWrapper);
    // Loads only if the background computation has already finished; otherwise it does nothing and
    // waits for the second call below.
    loadOfferwall(false);

    LinearLayout layout = loadingLayout;
    int padding = AppContext.dpToPx(16.0F);
    GradientDrawable gd = new GradientDrawable();
    gd.setColor(0x88000000);
    gd.setCornerRadius(padding);
    ProgressBar progressBar = new ProgressBar(themeWrapper);
    progressBar.setIndeterminate(true);
    // setIndeterminateTintList exists only from Lollipop on, so older devices keep the default
    // spinner color.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      progressBar.setIndeterminateTintList(ColorStateList.valueOf(0xffcccccc));
    }
    TextView textView = new TextView(themeWrapper);
    // The app name is shortened to at most 25 characters under the spinner.
    textView.setText(Strings.truncate(AppInfo.get().name, 25));
    textView.setTextColor(0xffcccccc);
    textView.setPadding(0, padding, 0, 0);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setGravity(Gravity.CENTER_HORIZONTAL);
    layout.setBackground(gd);
    layout.setPadding(padding, padding, padding, padding);
    layout.addView(progressBar, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    layout.addView(textView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    RelativeLayout contentLayout = AdCoordinator.createLayout(webView, loadingLayout);

    // With loadWhenReady true, a URL that is still not computed is built in the background and
    // loaded when ready. If it is already loaded, pageLoaded makes this a no-op.
    loadOfferwall(true);
    return contentLayout;
  }

  @Override
  public final String getScreenName() {
    return "offerwall";
  }

  @Override
  public final boolean onBackPressed() {
    // Back first walks the WebView history. Only when there is none does it return false, so the
    // host handles the press.
    if (webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    return false;
  }

  @Override
  public final void onStart() {
    // JavaScript is turned off in onStop, so it is turned on again here.
    webView.getSettings().setJavaScriptEnabled(true);
    PlatformHelper.get().resumeWebView(webView);
  }

  @Override
  public final void onPause() {
    // jsInterface may be null when createView returned before creating the bridge, hence the check
    // before sending its log.
    PlatformHelper.get().pauseWebView(webView);
    if (jsInterface != null) {
      jsInterface.sendLog();
    }
  }

  @Override
  public final void onStop() {
    // JavaScript is disabled on stop; onStart turns it back on.
    webView.getSettings().setJavaScriptEnabled(false);
  }

  @Override
  public final boolean isPopup() {
    // A null source, as when the src key is absent or unknown, is not in the set, so false is
    // returned.
    return skipSources.contains(source);
  }

  /**
   * @param loadWhenReady
   *          If true and the url is not computed yet, it is computed in the
   *          background and the page is loaded afterwards.
   */
  public final void loadOfferwall(boolean loadWhenReady) {
    // Skips reloading once a synchronous load has set pageLoaded.
    if (pageLoaded) {
      return;
    }
    final Runnable loadRunnable = new Runnable() {
      @Override
      public final void run() {
        webView.loadUrl((String) urlProvider.get());
        // Hides the overlay 2.5 seconds after the load starts, even if progress never passes the
        // threshold.
        loadingLayout.postDelayed(new Runnable() {
          @Override
          public final void run() {
            if (!isHostClosed() && loadingLayout.getVisibility() != View.GONE) {
              loadingLayout.setVisibility(View.GONE);
            }
          }
        }, 2500L);
      }
    };
    // Only the synchronous path sets pageLoaded. The background path runs the same load from
    // onPostExecute on the UI thread.
    if (urlProvider.initialized) {
      loadRunnable.run();
      pageLoaded = true;
    } else if (loadWhenReady) {
      new AsyncTask2() {
        @Override
        public final Object doInBackground() {
          urlProvider.get();
          return null;
        }

        @Override
        public final void onPostExecute(Object result) {
          loadRunnable.run();
        }
      }.execute(new Void[0]);
    }
  }

  /**
   * Serializes the message, gzips it, and encodes it as URL-safe Base64 without padding or line
   * breaks, so it can sit in a query string as data=....
   */
  public static String encodeParams(ProtoMessage.ProtoMessageBuilder builder) {
    codec.prepare(builder);
    byte[] serialized = ((ProtoMessage) builder.build()).toByteArray();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Any exception is ignored, so the result then holds only the bytes written so far, possibly
    // none.
    try {
      GZIPOutputStream gzipOut = new GZIPOutputStream(out);
      gzipOut.write(serialized);
      gzipOut.flush();
      gzipOut.close();
    } catch (Exception e) {
      // Ignore
    }
    return "data=" + Base64.encodeToString(out.toByteArray(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }

  public final class OfferwallChromeClient extends WebChromeClient {
    /**
     * The threshold is read from remote settings, defaulting to 20. With that default, progress 21
     * hides the overlay and 20 does not.
     */
    public final int progressThreshold = RemoteSettings.getInt("ophs", 20);

    @Override
    public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
      // Confirms every JavaScript alert at once and returns true, so no alert dialog is ever
      // shown.
      result.confirm();
      return true;
    }

    @Override
    public final void onProgressChanged(WebView view, final int newProgress) {
      if (newProgress > progressThreshold) {
        // The hide is posted to the main thread and checks again that the host is open and the
        // overlay still visible.
        MainThread.post(new Runnable() {
          @Override
          public final void run() {
            if (!isHostClosed() && loadingLayout.getVisibility() != View.GONE) {
              loadingLayout.setVisibility(View.GONE);
            }
          }
        });
      }
      super.onProgressChanged(view, newProgress);
    }

    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
      consoleMessage.sourceId();
      consoleMessage.lineNumber();
      consoleMessage.message();
      // Returning true marks each console message as handled.
      return true;
    }
  }
}
