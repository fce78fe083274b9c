// Stand-in for the transport runtime's JobService (com.google.android.datatransport); a plain
// JobService with no uploads of its own, which CredentialDispatcher kind 19 finishes.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class JobInfoSchedulerService extends JobService {
    /**
     * There is no work to run, so every job is done as it starts.
     */
    @Override // android.app.job.JobService
    public boolean onStartJob(JobParameters params) {
        return false;
    }

    /**
     * Nothing is running, so nothing needs rescheduling.
     */
    @Override // android.app.job.JobService
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
