/*
 * Scheduled job that sends the io.renlatra.tag.startscan broadcast, the same one AMService sends
 * for "ble" alarms. It returns false because no work continues after the broadcast.
 */
package io.renlatra.tag;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

public class LeScanService extends JobService {

    public LeScanService() {
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Intent i = new Intent("io.renlatra.tag.startscan");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendBroadcast(i);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
