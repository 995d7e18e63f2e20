/*
 * Keeps a tracking map of install records parsed with the InstallRecord parser, and offers a lazy,
 * cached lookup of a package's first install time. CachedInstallTime asks the package manager once
 * per instance and caches the answer, including null when the package is missing or the lookup
 * throws. Unexpected throwables are also reported as an SDK error event, but only when an error
 * handler is set.
 */
package app.internal;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.compat.AppContext;
import app.compat.InstantAppSupport;
import app.proto.InstallRecord;
import app.proto.SdkEvent;

/**
 * In-memory cache for first install time per package.
 */
public final class InstallInfo {
    public static String formatTimeDelta(long time, long delta) {
        // Integer division truncates to whole seconds; for example, time 12345 and delta 999 give
        // "time=12&delta=0".
        return "time=" + time / 1000 + "&delta=" + delta / 1000;
    }

    public final ProtoStorage.InstallTrackingMap<InstallRecord> trackedInstalls =
            new ProtoStorage.InstallTrackingMap<InstallRecord>(InstallRecord.DEFAULT_INSTANCE.parser());

    public static final class CachedInstallTime {
        public final String packageName;
        public boolean fetched = false;
        public Long firstInstallTime;

        public CachedInstallTime(String packageName) {
            this.packageName = packageName;
        }

        public final Long getInstallTime() {
            // fetched is set even after a failed lookup, so a null result is cached and never
            // retried for this instance.
            if (!fetched) {
                PackageInfo pi;
                try {
                    pi = AppContext.getContext().getPackageManager().getPackageInfo(packageName, 0 /* flags */);
                } catch (PackageManager.NameNotFoundException e) {
                    pi = null;
                } catch (Throwable t) {
                    if (InstantAppSupport.errorHandler != null) {
                        EventReporter reporter = EventReporter.getInstance();
                        SdkEvent.Builder event = EventReporter.newEvent(4);
                        String message = t.getMessage();
                        event.copyOnWrite();
                        SdkEvent instance = (SdkEvent) event.instance;
                        // This presence bit marks errorMessage as set in the event message.
                        instance.bitField0 |= 0x10;
                        instance.errorMessage = message;
                        reporter.report(event);
                    }
                    pi = null;
                }
                firstInstallTime = pi == null ? null : Long.valueOf(pi.firstInstallTime);
                fetched = true;
            }
            return firstInstallTime;
        }
    }
}
