package com.appbrain.ads;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.internal.ClickTracker;
import app.internal.DeviceConfig;
import app.internal.RemoteSettings;
import app.internal.Sdk;

import app.compat.AppContext;
import app.compat.ErrorReporter;
import app.compat.MainThread;
import app.compat.PlatformHelper;

import util.ConcatUtils;

/**
 * Base class of the different in-app screens.
 */
public abstract class AppBrainScreen {
  public interface ScreenHost {
    Activity getActivity();

    Bundle getArguments();

    boolean handOffToActivity();

    boolean isClosed();

    boolean isFullScreen();

    void close();
  }

  public static final class ScreenState {
    public ScreenHost host;
    public AppBrainScreen screen;
    public long startTime;

    public View createView(ScreenHost h, Bundle savedInstanceState) {
      host = h;
      if (!Sdk.instance.isEnabled()) {
        // With the SDK off, the failure is tracked as 2 and an empty view shows; onStart then
        // closes the host.
        ClickTracker.track(getScreenId(host), 2);
        screen = null;
        return new View(host.getActivity());
      }
      // When the host takes over by itself, no screen is created here.
      if (h.handOffToActivity()) {
        screen = null;
        return new View(host.getActivity());
      }
      // The "screen" argument picks the type; an unknown or missing name falls through to null.
      String screenName = h.getArguments().getString("screen");
      AppBrainScreen created;
      if ("interstitial".equals(screenName)) {
        created = new InterstitialScreen(h);
      } else if ("offerwall".equals(screenName)) {
        created = new OfferwallFragment(h);
      } else if ("app_popup".equals(screenName)) {
        created = new AdCardView(h);
      } else if ("redirect".equals(screenName)) {
        created = new RedirectScreen(h);
      } else {
        created = null;
      }
      this.screen = created;
      if (created == null) {
        ClickTracker.track(getScreenId(host), 2);
        this.screen = null;
        return new View(host.getActivity());
      }
      View view;
      // Any exception while building the view is reported and treated like a null view, so the
      // host shows an empty one.
      try {
        view = created.createView(h.getArguments(), savedInstanceState);
      } catch (Exception e) {
        ErrorReporter.reportWarning("Creating AppBrainScreen", e);
        view = null;
      }
      if (view == null) {
        ClickTracker.track(getScreenId(host), 2);
        this.screen = null;
        return new View(host.getActivity());
      }
      // Only a fresh start records the time and tracks an open as 1; a restore keeps the saved
      // time so the open is not counted twice.
      if (savedInstanceState == null) {
        this.startTime = SystemClock.elapsedRealtime();
        ClickTracker.track(getScreenId(h), 1);
      } else {
        this.startTime = savedInstanceState.getLong(SAVED_STATE_START_TIME);
      }
      return view;
    }

    /**
     * Returns true if the back press is consumed by the screen, false if the host should handle
     * it.
     */
    public boolean onBackPressed() {
      AppBrainScreen screen = this.screen;
      if (screen == null) {
        // If we have no screen, close regardless
        return false;
      }
      if (screen.onBackPressed()) {
        // Some screens consume the back press themselves.
        return true;
      }
      if (screen.isPopup()) {
        // Don't close on back press if in grace period
        if (SystemClock.elapsedRealtime() < startTime
            + RemoteSettings.getInt("bbt", DEFAULT_DISALLOW_BACK_TIME)) {
          return true;
        }
        return false;
      }
      return false;
    }

    public void onStart() {
      AppBrainScreen screen = this.screen;
      if (screen != null) {
        screen.getScreenName();
        screen.onStart();
      } else {
        // A missing screen is expected only when the SDK is disabled; either way the host is
        // closed.
        ErrorReporter.checkError("Resume AppBrainScreen without screen set while SDK enabled",
            !Sdk.instance.isEnabled());
        host.close();
      }
    }
  }

  private static final int DEFAULT_DISALLOW_BACK_TIME = 3000;
  /* package */static final String SAVED_STATE_START_TIME = "StartTime";

  public final ContextThemeWrapper themeWrapper;

  public final ScreenHost host;
  public boolean impressionLogged;

  public AppBrainScreen(ScreenHost h) {
    this.host = h;
    Activity activity = h.getActivity();
    // Screens use the light device default theme, whatever the host's theme is.
    themeWrapper = new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault_Light);
    getScreenName();
  }

  public static RelativeLayout wrapInContainer(View view) {
    // Apply minimum width
    view.setMinimumWidth(AppContext.dpToPx(288.0f));

    // Apply border if set in settings
    FrameLayout borderedView = null;

    DeviceConfig config = DeviceConfig.getInstance();
    int style = config.borderStyle;
    // Border styles 0 and 1 draw no border; other styles take their width from the style.
    if (style != 0 && style != 1) {
      int color = DeviceConfig.getInstance().borderColor;
      int width = AppContext.dpToPx(ConcatUtils.borderWidthDp(style));
      ViewGroup.MarginLayoutParams borderLayout = new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
      borderLayout.setMargins(width, width, width, width);
      GradientDrawable borderDrawable = new GradientDrawable();
      borderDrawable.setStroke(width, color);
      // The corner radius is a quarter of the stroke width, so 8 px gives 2 px.
      borderDrawable.setCornerRadius(width / 4.0f);
      borderedView = new FrameLayout(view.getContext());
      PlatformHelper.getInstance().setBackground(borderedView, borderDrawable);
      borderedView.addView(view, borderLayout);
    }

    if (borderedView == null) {
      // Without a border, round the corners of the view's own background
      Drawable drawable = view.getBackground();
      if (drawable instanceof LayerDrawable) {
        LayerDrawable layerDrawable = (LayerDrawable) drawable;
        // For a layered background, only the first layer gets rounded corners.
        if (layerDrawable.getNumberOfLayers() > 0) {
          drawable = layerDrawable.getDrawable(0);
        }
      }
      if (drawable instanceof ColorDrawable) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(((ColorDrawable) drawable).getColor());
        // A plain color cannot be rounded, so it is replaced by a gradient of the same color.
        PlatformHelper.getInstance().setBackground(view, gradientDrawable);
        drawable = gradientDrawable;
      }
      if (drawable instanceof GradientDrawable) {
        ((GradientDrawable) drawable).setCornerRadius(AppContext.dpToPx(2.0f));
      }
    }

    // Apply padding
    int padding = 8;
    // Padding is 8 dp on small screens, 16 dp from a 360 dp smallest width and 32 dp on large
    // screens.
    if (MainThread.isLargeScreen(view.getContext())) {
      padding = 32;
    } else if (view.getContext().getResources().getConfiguration().smallestScreenWidthDp >= 360) {
      padding = 16;
    }
    int paddingPx = AppContext.dpToPx(padding);
    RelativeLayout container = AdCoordinator.createContainer(
        borderedView != null ? borderedView : view, null);
    container.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
    return container;
  }

  public static void logImpression(AppBrainScreen screen) {
    // The closed check together with the flag logs each screen's impression at most once, as event
    // 3.
    if (!screen.impressionLogged && screen.isHostClosed()) {
      screen.impressionLogged = true;
      ClickTracker.track(getScreenId(screen.host), 3);
    }
  }

  public static int getScreenId(ScreenHost host) {
    // A missing "aid" argument gives -1.
    return host.getArguments().getInt("aid", -1);
  }

  /**
   * Returns the view to show again after a configuration change, or null.
   */
  public View getCustomView() {
    return null;
  }

  /**
   * Called when the host saves its state.
   */
  public void onSaveState(Bundle outState) {
  }

  /**
   * Returns true for popup screens, which consume back presses for a short grace period after
   * being opened.
   */
  public boolean isPopup() {
    // Only ad card screens are popups.
    return this instanceof AdCardView;
  }

  public abstract String getScreenName();

  /**
   * Returns true if the screen consumes back presses.
   */
  public boolean onBackPressed() {
    return false;
  }

  /** Creates and returns the view. */
  public abstract View createView(Bundle arguments, Bundle savedInstanceState);

  /** Called when the host resumes. */
  public void onStart() {
  }

  /** Called when the host pauses. */
  public void onPause() {
  }

  /** Called when the host is destroyed. */
  public void onStop() {
  }

  /**
   * Returns true if the host of this view is closed, or false if it is
   * still open.
   */
  public final boolean isHostClosed() {
    return host.isClosed();
  }

  /** Closes the host unless it is already closed. */
  public void closeHost() {
    // Prevents closing a host twice.
    if (!isHostClosed()) {
      host.close();
    }
  }

  /** Returns the host's activity. */
  public final Activity getHostActivity() {
    return host.getActivity();
  }
}
