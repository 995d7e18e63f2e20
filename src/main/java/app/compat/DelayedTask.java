/*
 * Passes the wrapped task to AsyncTask2.runInBackground when run, so a delayed main-thread post
 * leads to background work.
 */
package app.compat;

public final class DelayedTask implements Runnable {
    public final Runnable task;

    public DelayedTask(UserAgentTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        AsyncTask2.runInBackground(task);
    }
}
