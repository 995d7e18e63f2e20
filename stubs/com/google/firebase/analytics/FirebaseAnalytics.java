/*
 * Stand-in for Firebase Analytics. Nothing is sent anywhere: while collection is enabled, each
 * event and screen is written to Android's log (tag "FirebaseAnalytics").
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    /**
     * Starts false, so nothing is logged until enabled, whereas Firebase collects by default.
     */
    private boolean collectionEnabled;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) Log.i("FirebaseAnalytics", name + " " + params);
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        if (collectionEnabled) Log.i("FirebaseAnalytics", "screen " + activity.getClass().getSimpleName() + ": " + screenName);
    }
}
