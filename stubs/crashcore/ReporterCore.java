/*
 * Stand-in for the crash reporter's core: the time the reporting session started and the log
 * controller that writes the session's log lines.
 */
package crashcore;

public final class ReporterCore {
    public final long startTime = System.currentTimeMillis();
    public final LogController controller = new LogController();
}
