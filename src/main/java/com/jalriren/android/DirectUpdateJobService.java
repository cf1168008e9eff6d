/*
 * Runs the direct update check as a scheduled job, but not for Play Store installs.
 */
package com.jalriren.android;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class DirectUpdateJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        if (DirectUpdateSupport.isPlayStoreInstall(this)) return false;
        DirectUpdateSupport.checkAsync(this, true, result ->
                jobFinished(params, !result.success));
        // The job stays running until the callback; a failed check asks for a reschedule.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // When the job is stopped early, it asks to be rescheduled.
        return true;
    }
}
