package app.internal;

import app.compat.AppContext;

/**
 * Runs the SDK initialization after a settings update.
 */
public final class UpdateRunnable implements Runnable {
    @Override
    public final void run() {
        // Runs on the main thread after a settings update.
        SdkInitializer.INSTANCE.initialize(AppContext.getContext(), false);
    }
}
