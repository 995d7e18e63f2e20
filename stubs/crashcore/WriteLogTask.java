/*
 * Stand-in for the crash reporter's log write task, run on LogController.backgroundWorker.
 */
package crashcore;

public final class WriteLogTask implements Runnable {
    private final LogController controller;
    private final long timestamp;
    private final String message;

    public WriteLogTask(LogController controller, long timestamp, String message) {
        this.controller = controller;
        this.timestamp = timestamp;
        this.message = message;
    }

    @Override
    public void run() {
        controller.write(timestamp, message);
    }
}
