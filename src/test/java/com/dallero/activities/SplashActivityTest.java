/*
 * Drives the launcher's first run through its two permission requests and checks where it ends up.
 * The first test grants both requests. It then checks that settings and a program were stored and
 * that two periodic jobs were scheduled. It also checks that an alarm clock is due within the next
 * minute. The second test refuses both requests and only checks that the start screen is still
 * reached. In both tests each OK dialog must be answered before the permission answer that follows
 * it, in the same order the app asks.
 */
package com.dallero.activities;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.Context;

import com.dallero.DorsalorApplication;
import com.dallero.data.repository.DataAccess;
import com.dallero.data.repository.ProgramRepository;
import com.dallero.data.repository.SettingRepository;
import com.dallero.host.AppRunner;
import com.dallero.host.Host;
import com.dorsalor.suncoach.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class SplashActivityTest {
    @Test
    public void launcherAsksForStorageThenLocationLoadsSettingsAndShowsStartScreen() {
        Host host = Host.launch();
        String ok = host.app.getString(R.string.button_ok);

        // Storage is asked for first and location second; each request is preceded by an
        // explanation dialog closed with OK.
        host.dialog(ok);
        host.answerPermission(true);
        host.dialog(ok);
        host.answerPermission(true);
        host.until(StartActivity.class, 30000);

        assertTrue(new SettingRepository(DataAccess.Database, host.app, DorsalorApplication.LockDB).hasSettings());
        assertNotNull(new ProgramRepository(DataAccess.Database, host.app, DorsalorApplication.LockDB).getProgram());
        JobScheduler jobs = (JobScheduler) host.app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job with id 3 repeats every 3,600,000 ms, which is one hour, and the job with id 2
        // every 7,200,000 ms, which is two hours.
        assertEquals(3600000L, jobs.getPendingJob(3).getIntervalMillis());
        assertEquals(7200000L, jobs.getPendingJob(2).getIntervalMillis());
        long doseAlarm = ((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getNextAlarmClock().getTriggerTime();
        // The next alarm clock must be strictly in the future and at most 60,000 ms, one minute,
        // ahead of now.
        assertTrue(doseAlarm > System.currentTimeMillis() && doseAlarm <= System.currentTimeMillis() + 60000);
    }

    @Test
    public void refusedStorageAndLocationGoOnToTheStartScreen() {
        Host host = Host.launch();
        String ok = host.app.getString(R.string.button_ok);

        host.dialog(ok);
        host.answerPermission(false);
        host.dialog(ok);
        host.answerPermission(false);
        // Refusing both permissions must not stop the launch; only reaching the start screen is
        // checked.
        host.until(StartActivity.class, 30000);
    }
}
