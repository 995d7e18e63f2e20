/*
 * Starts the AppBrain service later, through either an AlarmManager alarm or a JobScheduler job.
 * schedule chooses the path: alarms below Android N, or when the remote setting "forcealm" is 1.
 * Both paths first cancel what they scheduled before, and a negative delay only cancels. The job
 * path retries with persistence off and with an adjusted delay before it reports a warning.
 */
package app.internal;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.appbrain.AppBrainJobService;
import com.appbrain.AppBrainService;

import app.compat.AppContext;
import app.compat.InstantAppSupport;
import app.compat.ErrorReporter;

/**
 * Schedules a job or alarm that starts the AppBrain service.
 */
public final class JobAlarmScheduler {
    /**
     * Schedules a job or alarm.
     */
    public static void schedule(long delay) {
        // Below Android N the alarm path is always used, whatever the remote setting says.
        boolean forceAlarm = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            RemoteSettings rs = RemoteSettings.Holder.INSTANCE;
            // Any value other than 1, including a missing setting (default 0), selects the job
            // path.
            forceAlarm = RemoteSettings.getInt("forcealm", 0) == 1;
        }
        if (forceAlarm) {
            scheduleAlarm(delay);
        } else {
            scheduleJob(delay);
        }
    }

    public static void scheduleAlarm(long delay) {
        Context context = AppContext.getContext();
        PendingIntent pi = PendingIntent.getService(context, 0,
                new Intent(context, AppBrainService.class), 0 /* flags */);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The PendingIntent is built with the same request code and intent each time, so cancel
        // removes the previous alarm and at most one is pending.
        alarmManager.cancel(pi);
        if (delay >= 0) {
            // ELAPSED_REALTIME counts from boot and does not wake the device, so the service
            // starts at or after delay ms, once the device is awake.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay,
                    pi);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void scheduleJob(long delay) {
        Context context = AppContext.getContext();
        JobScheduler jobScheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Every pending job whose service is AppBrainJobService is cancelled, whatever its id,
        // before the new one is scheduled.
        for (JobInfo info : jobScheduler.getAllPendingJobs()) {
            if (TextUtils.equals(info.getService().getClassName(),
                    AppBrainJobService.class.getName())) {
                // If we've already scheduled our job, cancel it now.
                jobScheduler.cancel(info.getId());
            }
        }
        // A negative delay means cancel only; no new job is scheduled.
        if (delay < 0) {
            return;
        }

        // Persisted jobs are only requested when this permission is granted.
        boolean hasBootPermission =
                InstantAppSupport.getPackageManager()
                        .checkPermission(
                                Manifest.permission.RECEIVE_BOOT_COMPLETED, context.getPackageName())
                        == PackageManager.PERMISSION_GRANTED;
        Exception err = trySchedule(jobScheduler, delay, hasBootPermission);
        if (err == null) {
            // Scheduling succeeded, we're done.
            return;
        }
        // Persistence is the first thing dropped on failure, because only the first attempt
        // requested it.
        if (hasBootPermission) {
            // Try again without persistence.
            err = trySchedule(jobScheduler, delay, false);
            if (err == null) {
                // Scheduling succeeded, we're done.
                return;
            }
        }
        // One week in milliseconds: 7 × 24 × 3600 × 1000 = 604,800,000.
        long newDelay = 7L * 24L * 3600L * 1000L;
        // The retry applies only to a zero delay or one longer than a week. For example, a delay
        // of 0 becomes 1 ms and 10 days becomes one week, while a failed 3-day delay skips
        // straight to the warning.
        if (delay == 0 || delay > newDelay) {
            if (delay == 0) {
                newDelay = 1;
            }
            // Try again with a delay of one week, or 1 ms instead of zero.
            err = trySchedule(jobScheduler, newDelay, hasBootPermission);
            if (err == null) {
                // Scheduling succeeded, we're done.
                String w = "Scheduling job succeeded, but interval had to be changed to " + newDelay;
                ErrorReporter.reportIllegalState(w);
                return;
            } else if (hasBootPermission) {
                err = trySchedule(jobScheduler, newDelay, false);
                if (err == null) {
                    // Scheduling succeeded, we're done.
                    String w = "Scheduling job succeeded, but interval had to be changed to "
                            + newDelay;
                    ErrorReporter.reportIllegalState(w);
                    return;
                }
            }
        }
        // Reached only when every attempt failed; err holds the exception from the last attempt.
        ErrorReporter.reportWarning("scheduleJob", err);
    }

    /**
     * @returns the exception or null if it was successful
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Exception trySchedule(
            JobScheduler jobScheduler, long delay, boolean persist) {
        Context context = AppContext.getContext();
        try {
            // A job id from SdkSettings is used when set and non-zero; otherwise the fixed
            // fallback id is used.
            Integer jobId = SdkSettings.getInstance().jobId;
            JobInfo.Builder builder =
                    new JobInfo.Builder(
                            jobId != null && jobId.intValue() != 0
                                    ? jobId.intValue()
                                    : 1205629301,
                            new ComponentName(context, AppBrainJobService.class));
            builder.setPersisted(persist);
            builder.setMinimumLatency(delay);
            try {
                // Add some slack for the maximum delay.
                builder.setOverrideDeadline((long) (delay * 1.1 + 1000));
            } catch (Exception e) {
                return e;
            }
            // Any schedule result other than RESULT_SUCCESS is turned into an exception, so
            // callers only need to check for null.
            int result = jobScheduler.schedule(builder.build());
            if (result != JobScheduler.RESULT_SUCCESS) {
                // Any other result counts as a failure.
                return new IllegalStateException("JobScheduler failed: " + result);
            }
            return null;
        } catch (Exception e) {
            return e;
        }
    }
}
