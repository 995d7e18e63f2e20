package app.internal;

import android.content.Context;
import android.content.Intent;

import app.compat.AppContext;

/**
 * Runnable that launches another application.
 */
public final class LaunchAppRunnable implements Runnable {
    public final String packageName;

    public LaunchAppRunnable(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public final void run() {
        // The context is read directly here, but the launch intent uses getContext().
        Context context = AppContext.context;
        Intent intent = null;
        try {
            // Failures are swallowed; a null intent (no launcher activity) means nothing is
            // started.
            intent = AppContext.getContext().getPackageManager().getLaunchIntentForPackage(packageName);
        } catch (Exception e) {
            // Ignored, the app is not launched.
        }
        if (intent != null) {
            try {
                // Needed because the start may come from a non-activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                // Ignored, the app could not be started.
            }
        }
    }
}
