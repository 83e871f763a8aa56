/*
 * Runs a portal update as a JobScheduler job. onStartJob asks the SDK's update service for a
 * non-forced download and returns true, so the job stays running until a result callback calls
 * jobFinished. onStopJob cancels the download in progress and returns true, asking the system to
 * reschedule the job.
 */
package com.brivirex.sdk.portal.otaupdate;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.brivirex.sdk.impl.CandlestickSdkImpl;
import com.brivirex.sdk.internal.async.CallCallback;
import com.brivirex.sdk.internal.async.PortalResult;
import com.brivirex.sdk.internal.result.ApiResult;

import java.util.concurrent.CancellationException;

public class PortalOtaUpdateJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        CandlestickSdkImpl sdk = CandlestickSdkImpl.getInstance(this);
        // If a download is already running, the service hands back that download's result instead
        // of starting another.
        PortalResult download = sdk.getContainer().getPortalOtaUpdateService().downloadLatestVersionIfRequired(false);
        download.subscribe(new CallCallback() {
            @Override
            public final void onComplete() {
                jobFinished(jobParameters, false);
            }

            @Override
            public final void onError(Throwable e) {
                // a CancellationException means the update was skipped or cancelled, so the job is not rescheduled
                boolean reschedule = e != null && !(e instanceof CancellationException);
                jobFinished(jobParameters, reschedule);
            }

            @Override
            public final void onSubscribe(ApiResult result) {
                // ignore
            }
        });

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        CandlestickSdkImpl sdk = CandlestickSdkImpl.getInstance(this);
        sdk.getContainer().getPortalOtaUpdateService().cancelDownloading();
        return true;
    }
}
