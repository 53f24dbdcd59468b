/*
 * Job entry point that reads the TYPE extra and, for DOWNLOAD_SETTINGS or DOWNLOAD_UV_DATA, starts
 * DorsalorService with that type set as the intent category. DOSE_ALARM and unknown types start
 * nothing.
 */
package com.dallero.domain.services.common;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import com.dallero.utils.Utils;

public class DorsalorJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        String requestType = params.getExtras().getString("TYPE");

        Utils.log("Start job " + requestType);

        // A missing TYPE extra leaves the job doing nothing beyond the log line.
        if (requestType != null) {
            if (requestType.equals("DOWNLOAD_SETTINGS")) {
                Intent startServiceIntent = new Intent(getBaseContext(), DorsalorService.class);
                startServiceIntent.addCategory("DOWNLOAD_SETTINGS");
                // From Android O on, an app in the background must start services as foreground
                // services, so the newer call is used there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getBaseContext().startForegroundService(startServiceIntent);
                } else {
                    getBaseContext().startService(startServiceIntent);
                }
            } else if (requestType.equals("DOSE_ALARM")) {
                // Dose alarm jobs start nothing
            } else if (requestType.equals("DOWNLOAD_UV_DATA")) {
                Intent startServiceIntent = new Intent(getBaseContext(), DorsalorService.class);
                startServiceIntent.addCategory("DOWNLOAD_UV_DATA");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getBaseContext().startForegroundService(startServiceIntent);
                } else {
                    getBaseContext().startService(startServiceIntent);
                }
            }
        }

        // The work is handed to DorsalorService, so the job ends here. Returning false means it is
        // not retried.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false tells the system not to reschedule the job when it is stopped.
        return false;
    }

}
