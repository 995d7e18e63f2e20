/*
 * Makes sure a future start of the AppBrain service is pending, using the same alarm-or-job choice
 * as JobAlarmScheduler.schedule. On the alarm path it resets the alarm to fire right away. On the
 * job path it schedules a zero-delay job only when no pending job targets AppBrainJobService,
 * leaving an existing job and its timing untouched.
 */
package app.internal;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.appbrain.AppBrainJobService;

import app.compat.AppContext;

/**
 * Makes sure that the AppBrain job or alarm is scheduled.
 */
public final class JobSchedulerChecker implements Runnable {
    @Override
    public final void run() {
        boolean forceAlarm = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            RemoteSettings rs = RemoteSettings.Holder.INSTANCE;
            forceAlarm = RemoteSettings.getInt("forcealm", 0) == 1;
        }
        if (forceAlarm) {
            // scheduleAlarm cancels any pending alarm first, so this replaces it with one due
            // immediately.
            JobAlarmScheduler.scheduleAlarm(0);
        } else { // Job scheduling is enabled.
            boolean found = false;
            JobScheduler jobScheduler =
                    (JobScheduler) AppContext.getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
            for (JobInfo info : jobScheduler.getAllPendingJobs()) {
                if (TextUtils.equals(info.getService().getClassName(),
                        AppBrainJobService.class.getName())) {
                    // We found the job.
                    found = true;
                    break;
                }
            }
            if (!found) {
                // There was no pending job. Schedule again.
                JobAlarmScheduler.scheduleJob(0);
            }
        }
    }
}
