package com.dallero.activities;

import com.dallero.DorsalorApplication;
import com.dallero.data.repository.DataAccess;
import com.dallero.data.repository.SettingRepository;
import com.dallero.host.AppRunner;
import com.dallero.host.Host;
import com.dorsalor.suncoach.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class SplashActivityTest {
    @Test
    public void launcherAsksForStorageThenLocationLoadsSettingsAndShowsStartScreen() {
        Host host = Host.launch();
        String ok = host.app.getString(R.string.button_ok);

        host.dialog(ok);
        host.answerPermission(true);
        host.dialog(ok);
        host.answerPermission(true);
        host.until(StartActivity.class, 30000);

        assertTrue(new SettingRepository(DataAccess.Database, host.app, DorsalorApplication.LockDB).hasSettings());
    }
}
