/*
 * Forwards each application-not-responding error reported by the ANR watchdog to Crashlytics as a
 * recorded, non-fatal exception.
 */
package net.garvovel.QuickSearch.app;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public final class AnrListener implements ANRWatchDog.ANRListener {
  @Override
  public final void onAppNotResponding(ANRError error) {
    FirebaseCrashlytics.getInstance().recordException(error);
  }
}
