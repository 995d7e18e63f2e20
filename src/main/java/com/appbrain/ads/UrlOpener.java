package com.appbrain.ads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import app.internal.EventQueue;
import app.internal.EventTask;
import app.internal.InterstitialOptions;
import app.internal.Registry;
import app.internal.RemoteSettings;
import app.internal.Sdk;

import app.compat.AppContext;

import proto.AdSource;
import proto.AppEvent;

import options.InterstitialBuilderOptions;

/**
 * Opens an url as an offer wall, as an activity of the app or with a view intent,
 * depending on the prefix of the url.
 */
public final class UrlOpener {

  /**
   * @param activity Activity to use, null if application context should be used
   */
  public static void openUrl(Activity activity, String url, int aid) {
    // A null or empty URL does nothing, not even logging.
    if (TextUtils.isEmpty(url)) {
      return;
    }
    // Creates the Registry singleton under the class lock, so concurrent callers create only one.
    synchronized (Registry.class) {
      if (Registry.instance == null) {
        Registry.instance = new Registry();
      }
    }
    if (Sdk.instance.isEnabled()) {
      // Log the alert action unless this is turned off in the remote settings
      if (RemoteSettings.getInt("convoff", 0) == 0) {
        AppEvent.Builder builder = AppEvent.newBuilder();
        builder.setTime(System.currentTimeMillis());
        builder.setName("app_alert_action");
        builder.setCount(1);
        AppEvent event = builder.build();
        EventQueue queue = EventQueue.getInstance();
        EventTask task = new EventTask(queue, event, 10000L);
        // The event is handed to the queue's executor, so openUrl does not wait for it.
        queue.executor.execute(task);
      }
    }
    if (url.startsWith("offerwall://")) {
      InterstitialBuilderOptions builderOptions = new InterstitialBuilderOptions();
      // Only aid identifies the ad; any text after the prefix is ignored.
      builderOptions.setAdId(android.support.v4.media.a_2.d(aid));
      AdCoordinator.showOfferWall(activity,
          new AdCoordinator.ShowRequest(new InterstitialOptions(builderOptions), AdSource.APP_ALERT));
      return;
    }
    Context context = activity == null ? AppContext.context : activity;
    if (url.startsWith("activity://")) {
      Class<?> activityClass = null;
      try {
        activityClass = Class.forName(url.substring(11));
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
        // An unknown class only prints a stack trace and opens nothing.
        return;
      }
      Intent intent = new Intent(context, activityClass);
      if (activity == null) {
        // Without an activity, the application context can only start activities in a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      context.startActivity(intent);
      return;
    }
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(url));
      if (activity == null) {
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      context.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      // Only a missing handler is caught; other failures propagate to the caller.
      Toast.makeText(context, "Couldn't open URL", Toast.LENGTH_SHORT).show();
    }
  }
}
