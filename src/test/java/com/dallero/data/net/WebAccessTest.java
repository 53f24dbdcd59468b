package com.dallero.data.net;

import android.content.Context;

import com.dallero.GlobalConstants;
import com.dallero.data.entity.account.AccountData;
import com.dallero.data.entity.account.UserData;
import com.dallero.data.entity.common.LogonData;
import com.dallero.host.AppRunner;
import com.dallero.utils.UtilsSharedPreferences;
import com.dorsalor.suncoach.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(AppRunner.class)
public class WebAccessTest {
    @Test
    public void signsWithTheAppSecretThenTheSessionSecretAndA401AsksToSignOut() throws Exception {
        Backend.start();
        Context app = RuntimeEnvironment.getApplication();
        WebAccess web = new WebAccess(app);
        int appId = Integer.parseInt(app.getString(R.string.app_id));
        String email = "web-" + System.nanoTime() + "@example.com";
        assertFalse(web.accountExists(email, appId));

        AccountData account = new AccountData();
        account.Email = email;
        account.Password = "pebble-beach";
        UserData user = new UserData();
        user.Name = "Ida";
        user.YearOfBirth = 1990;
        user.SkinType = 2;
        user.SkinTypeDecimal = 2.5;
        web.createAccount(account, user, "02:00:00:00:00:00", "Brand Model", "Android 15", "instance", "fcm", appId);
        assertTrue(web.accountExists(email, appId));
        LogonData logon = web.logon(email, "pebble-beach", appId);
        assertEquals(2.5, web.getAccount(logon.AccessToken, logon.SharedSecret).Users.get(0).SkinTypeDecimal, 0);
        try {
            web.logon(email, "pebble-beech", appId);
            fail();
        } catch (Exception e) {
            assertFalse(new UtilsSharedPreferences(app).getBoolean(GlobalConstants.PREF_KEY_FORCE_LOG_OUT, false));
        }
        try {
            web.getAccount(logon.AccessToken, app.getString(R.string.app_shared_secret));
            fail();
        } catch (Exception e) {
            assertTrue(new UtilsSharedPreferences(app).getBoolean(GlobalConstants.PREF_KEY_FORCE_LOG_OUT, false));
        }
    }
}
