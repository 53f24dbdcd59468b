/*
 * Runs two of the app's scheduled jobs by id on a signed-up account and checks what each one
 * leaves in the shared preferences. The job with id 2 must store the app-version value again after
 * it is removed. The job with id 3 must clear the flag that asks plan-your-day to load new UV
 * data. Each job works asynchronously, so the test waits after running it.
 */
package com.dallero.domain.services.common;

import com.dallero.GlobalConstants;
import com.dallero.host.AppRunner;
import com.dallero.host.Flows;
import com.dallero.host.Host;
import com.dallero.utils.UtilsSharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class DorsalorJobServiceTest {
    @Test
    public void jobsRefetchTheSettingsAndHandTheUvDataToPlanYourDay() throws Exception {
        Host host = Flows.startScreen();
        Flows.signUp(host, "jobs-" + System.nanoTime() + "@example.com", "sunshine1", "Anna", 34, 3);
        UtilsSharedPreferences prefs = new UtilsSharedPreferences(host.app);
        // Removing the value first shows that the job fetched it and did not merely leave an old
        // one in place.
        prefs.remove(GlobalConstants.PREF_KEY_APP_VERSION_ANDROID);
        host.runJob(2);
        host.settle(3000);
        assertTrue(prefs.contains(GlobalConstants.PREF_KEY_APP_VERSION_ANDROID));

        // a new place was chosen: plan-your-day reloads once the UV job has run
        prefs.putBoolean(GlobalConstants.PREF_KEY_LOAD_NEW_UV_DATA, true);
        host.runJob(3);
        host.settle(2000);
        // The default of true makes a missing key fail, so the flag must really have been stored
        // as false.
        assertFalse(prefs.getBoolean(GlobalConstants.PREF_KEY_LOAD_NEW_UV_DATA, true));
    }
}
