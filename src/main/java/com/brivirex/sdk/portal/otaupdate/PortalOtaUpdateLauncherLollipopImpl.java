/*
 * Launches portal updates through JobScheduler. The constructor builds one JobInfo that targets
 * PortalOtaUpdateJobService, and each update request schedules it, so the system runs the download
 * once the network condition holds.
 */
package com.brivirex.sdk.portal.otaupdate;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.Objects;

public class PortalOtaUpdateLauncherLollipopImpl implements PortalOtaUpdateLauncher {

    public final JobScheduler scheduler;
    public final JobInfo jobInfo;

    public PortalOtaUpdateLauncherLollipopImpl(Context context) {
        // requireNonNull makes construction fail at once if no JobScheduler can be obtained.
        scheduler = Objects.requireNonNull(ContextCompat.getSystemService(context, JobScheduler.class));
        jobInfo = buildJobInfo(context);
    }

    @Override
    public void updatePortalIfRequired() {
        scheduler.schedule(jobInfo);
    }

    public static JobInfo buildJobInfo(Context context) {
        ComponentName jobService = new ComponentName(context, PortalOtaUpdateJobService.class);
        // The job id is fixed at 0, so scheduling again replaces any pending job with that id
        // rather than adding a second one.
        JobInfo.Builder builder = new JobInfo.Builder(0, jobService);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NOT_ROAMING);
        } else {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        }
        return builder.build();
    }
}
