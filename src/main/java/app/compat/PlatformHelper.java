/*
 * Base of the per-API-level helpers: getInstance picks one subclass for the running SDK and keeps
 * it. The base class supplies shared code for notification builders, the default user agent,
 * screen state and instant-app detection.
 */
package app.compat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Constructor;

@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
public class PlatformHelper {

    public static Api18Compat instance;

    public static volatile Boolean instantAppCache;

    /**
     * Returns the singleton instance for the running API level.
     *
     * @return Singleton instance
     */
    public static synchronized PlatformHelper getInstance() {
        // Created once under the class lock: P and up, O and up, KITKAT_WATCH and up, else
        // Api18Compat. For example, SDK 27 gets Api26Compat.
        if (instance == null) {
            instance = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? new Api28Compat() :
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Api26Compat() :
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? new Api20Compat()
                    : new Api18Compat();
        }
        return instance;
    }

    public int getLayoutFlags() {
        throw new NullPointerException();
    }

    public int getStatusFlags() {
        throw new NullPointerException();
    }

    public void enableHardwareAcceleration(Activity activity) {
        throw new NullPointerException();
    }

    public void pauseWebView(WebView wv) {
        throw new NullPointerException();
    }

    /**
     * Resumes a WebView.
     * @param wv the WebView to resume.
     */
    public void resumeWebView(WebView wv) {
        throw new NullPointerException();
    }

    public Notification.Builder createNotificationBuilder(Activity activity) {
        return new Notification.Builder(activity);
    }

    public Notification createNotification(Activity activity, String title, String text, PendingIntent intent) {
        throw new NullPointerException();
    }

    public Point getDisplaySize(Context context) {
        throw new NullPointerException();
    }

    public void setNotificationChannel(Activity app, String channelId, String channelName) {
        // Notification channels are new in Android O, so we do nothing
    }

    public Handler createHandler(Looper looper) {
        throw new NullPointerException();
    }

    /**
     * Builds a WebSettings through its declared (Context, WebView) constructor with a null WebView
     * to read the user-agent string, and restores accessibility in finally. Any Throwable,
     * including one from reflection, falls back to the http.agent system property.
     */
    public String getUserAgent(Context context) {
        try {
            final Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(
                    Context.class, WebView.class);
            constructor.setAccessible(true);
            try {
                return constructor.newInstance(context, null).getUserAgentString();
            } finally {
                constructor.setAccessible(false);
            }
        } catch (Throwable t) {
            return System.getProperty("http.agent");
        }
    }

    /**
     * Returns 0 when the power manager can't be read (the failure is reported), 1 when the screen
     * is off and 2 when it is on.
     */
    public int getScreenState(Context context) {
        boolean screenOff = false;
        final PowerManager pm;
        try {
            pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            screenOff = !pm.isScreenOn();
        } catch (Throwable t) {
            ErrorReporter.reportWarning("Problem getting screenflags from pm", t);
            return 0;
        }
        return screenOff ? 1 : 2;
    }

    /**
     * True when the context's class loader can load the runtime class; only ClassNotFoundException
     * gives false.
     */
    public boolean isInstantApp(Context context) {
        try {
            final ClassLoader cl = context.getClassLoader();
            cl.loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
