/*
 * Adds the notification channel and instant-app checks that need API 26, on top of the Api20Compat
 * chain.
 */
package app.compat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/** API specific method(s) for Android API 26. */
@TargetApi(Build.VERSION_CODES.O)
public class Api26Compat extends Api20Compat {
  @Override
  public final Notification.Builder createNotificationBuilder(Activity activity) {
    // The channel id must match the one created in createNotificationChannel2, or notifications
    // built here have no channel to post to.
    return new Notification.Builder(activity, "appbrain_channel");
  }

  @Override
  public final void createNotificationChannel2(Activity activity, String title,
      String description) {
    // Low importance means notifications on this channel make no sound.
    NotificationChannel channel = new NotificationChannel("appbrain_channel", title,
        NotificationManager.IMPORTANCE_LOW);
    channel.setDescription(description);
    NotificationManager mgr = activity.getSystemService(NotificationManager.class);
    mgr.createNotificationChannel(channel);
  }

  @Override
  public final boolean isInstantApp2(Context context) {
    // The context argument is not used; the answer comes from the InstantAppSupport singleton.
    return InstantAppSupport.getInstance().isInstantApp();
  }
}
