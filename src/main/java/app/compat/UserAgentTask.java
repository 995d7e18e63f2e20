/*
 * Looks up the user agent through the platform helper and passes it to the callback, which stores
 * it.
 */
package app.compat;

public final class UserAgentTask implements Runnable {
    public final Callback callback;

    public UserAgentTask(StoreCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        final String userAgent = PlatformHelper.getInstance().getUserAgent(AppContext.getContext());
        callback.onResult(userAgent);
    }
}
