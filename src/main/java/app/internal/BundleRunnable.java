/*
 * Clears the legacy timestamp through TimestampMigration only when constructed with a null bundle;
 * with a non-null bundle, run does nothing.
 */
package app.internal;

import android.os.Bundle;

/**
 * Calls TimestampMigration.clearLegacyTimestamp when no bundle was given.
 */
public final class BundleRunnable implements Runnable {
    public final Bundle bundle;

    public BundleRunnable(Bundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public final void run() {
        if (bundle == null) {
            TimestampMigration.clearLegacyTimestamp();
        }
    }
}
