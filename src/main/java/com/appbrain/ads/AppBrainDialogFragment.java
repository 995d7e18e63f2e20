/*
 * Shows an AppBrainScreen inside a translucent dialog. screenState builds the screen from the
 * fragment's arguments in onCreateView and receives its lifecycle calls. onResume starts the
 * screen. onPause, onStop and onDestroy try to log an impression, which only counts once the
 * fragment is detached. onSaveInstanceState keeps the start time so a recreated screen can restore
 * it.
 */
package com.appbrain.ads;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.appbrain.AppBrainActivity;

import app.compat.MainThread;

/**
 * Shows an AppBrain screen as a dialog fragment.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public final class AppBrainDialogFragment extends DialogFragment implements
    AppBrainScreen.ScreenHost {

  /**
   * Also read by the dialog's back handler. Its screen is null when creation failed or the screen
   * was handed off to an activity.
   */
  public final AppBrainScreen.ScreenState screenState = new AppBrainScreen.ScreenState();

  @Override
  public boolean isClosed() {
    // A detached fragment counts as closed, which is the condition logImpression waits for.
    return !isAdded();
  }

  @Override
  public boolean isFullScreen() {
    return false;
  }

  @Override
  public boolean handOffToActivity() {
    // Returning true here makes createView return an empty placeholder view instead of building a
    // screen.
    if (MainThread.isActivityGone(getActivity())) {
      AppBrainActivity.start(getActivity(), getArguments());
      return true;
    }
    return false;
  }

  @Override
  public void close() {
    // Allowing state loss lets a screen close the dialog even after the state has been saved.
    dismissAllowingStateLoss();
  }

  @Override
  public Context getContext() {
    return getActivity();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    Dialog dialog = getDialog();
    AppBrainScreen screen = screenState.screen;
    // The base getCustomView returns null, so only screens that override it get re-wrapped.
    View customView = screen == null ? null : screen.getCustomView();
    if (dialog != null && customView != null) {
      // Re-wrapping recomputes the padding from the new configuration's screen width.
      dialog.setContentView(AppBrainScreen.wrapInContainer(customView));
    }

  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The back handler asks the screen first, so a popup ignores back presses during its grace
    // period.
    Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar) {
      @Override
      public void onBackPressed() {
        // Let the current screen consume the back press first.
        if (!screenState.onBackPressed()) {
          super.onBackPressed();
        }
      }
    };
    AdCoordinator.applyWindowStyle(dialog);
    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The view built by createView may be an empty placeholder view; onResume then closes the
    // dialog.
    return AppBrainScreen.wrapInContainer(screenState.createView(this, savedInstanceState));
  }

  @Override
  public void onDestroy() {
    AppBrainScreen screen = screenState.screen;
    if (screen != null) {
      // This only logs if the fragment is no longer added, and impressionLogged keeps it to once
      // across pause, stop and destroy.
      AppBrainScreen.logImpression(screen);
      screen.getScreenName();
      screen.onStop();
    }
    super.onDestroy();
  }

  @Override
  public void onPause() {
    AppBrainScreen screen = screenState.screen;
    if (screen != null) {
      AppBrainScreen.logImpression(screen);
      screen.getScreenName();
      screen.onPause();
    }
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // If no screen was created, this closes the host.
    screenState.onStart();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // createView reads this back from savedInstanceState, so the back-press grace period still
    // counts from the first opening.
    outState.putLong(AppBrainScreen.SAVED_STATE_START_TIME, screenState.startTime);
    AppBrainScreen screen = screenState.screen;
    if (screen != null) {
      screen.onSaveState(outState);
    }
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onStop() {
    AppBrainScreen screen = screenState.screen;
    if (screen != null) {
      AppBrainScreen.logImpression(screen);
    }
    super.onStop();
  }
}
