/*
 * Scheduled job that starts LeService and then returns false to report it is done. onStopJob also
 * returns false, so the job does not ask to be rescheduled.
 */
package io.renlatra.tag;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

public class LeJobService extends JobService {

    public LeJobService() {
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Intent i = new Intent(this, LeService.class);
        startService(i);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
